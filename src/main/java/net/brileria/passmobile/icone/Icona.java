/*
 * Holds a pair of strings, a drawable file name and its Sprix icon code, readable through getters
 * after construction.
 */
package net.brileria.passmobile.icone;

public class Icona {
	
	private String mNomeFile = "";
	private String mCodiceSprix = "";
	
	Icona(String nome, String codiceSprix){
		this.mNomeFile = nome;
		this.mCodiceSprix = codiceSprix;
	}
	
	public String getCodiceSprix(){
		return this.mCodiceSprix;
	}
	
	public String getNomeFile(){
		return this.mNomeFile;
	}
	
	
}
