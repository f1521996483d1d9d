/*
 * Immutable log entry pairing message text with its LivelloMessaggio, created by
 * ManagerSprixLog.aggiungiRiga.
 */
package net.brileria.passmobile.sprixLog;

public class RigaSprixLog {
	
	//variabili private
	private String mtesto;
	private LivelloMessaggio mlivello;
			

	RigaSprixLog(String testo,LivelloMessaggio livello){
		mtesto=testo;
		mlivello=livello;
	}
		
	public String getTesto(){
		return mtesto;
	}
	
	public LivelloMessaggio getLivello(){
		return mlivello;
	}

}
