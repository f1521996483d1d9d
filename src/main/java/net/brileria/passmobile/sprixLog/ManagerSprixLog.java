package net.brileria.passmobile.sprixLog;

import java.util.ArrayList;

import net.brileria.passmobile.Information.ManagerInformation;

/**
 * In-memory log shared by the process. Rows are kept in insertion order and filtered by
 * mlivelloMax only when counted or read.
 */
public class ManagerSprixLog
{
	public static ManagerSprixLog instance = null;

	public static ManagerSprixLog getInstance()
	{
		if (instance == null)
		{
			instance = new ManagerSprixLog();
		}

		return instance;
	}
	private ArrayList<RigaSprixLog> mrighe = new ArrayList<RigaSprixLog>();
	private boolean  mabilitato=false;

	// \brief Livello massimo di logging.
	private LivelloMessaggio mlivelloMax = LivelloMessaggio.Errore;

	public void cambialivello(LivelloMessaggio liv)
	{
		mlivelloMax = liv;
	}

	/** ritorna TRUE se sono abilitati anche i messaggi di errore */
	public boolean isErroriabilitati()
	{
		return mlivelloMax==LivelloMessaggio.Errore;
	}
	
	public void setAbilitato(boolean abil){
		mabilitato=abil;
		// Disabling discards every stored row and enables ManagerInformation.
		if (mabilitato==false){
			reset();
			ManagerInformation.getInstance().setAbilitato(true);
		}
	}
	
	public boolean isAbilitato(){
		return mabilitato;
	}
	
	
	public void reset(){
		mrighe.clear();
	}
	
	/**
	 * testo must not be null.
	 */
	public void aggiungiRiga(String testo,LivelloMessaggio livello){
		
		// sostituisco le sequenze "\n" letterali con veri ritorni a capo
		String testoFinale=testo.replace("\\n", "\n");
		RigaSprixLog riga =new RigaSprixLog(testoFinale,livello);
		mrighe.add(riga);
	}
	
	
	/// \brief Verifica se il livello è minore o uguale a quello provvisto.
	/// \param livello livello da controllare
	/// \return TRUE se è minore o uguale a quello provvisto, altrimenti FALSE.
	private boolean isLivelloMinore(LivelloMessaggio livello, LivelloMessaggio livelloMax)
	{
		// Ranking is Normale < Warning < Errore, and a row passes when its level is at or below
		// the max. Max Errore passes everything, while max Normale passes only Normale.
		if (livello == LivelloMessaggio.Normale)

			return true;
		
		if (livello == LivelloMessaggio.Warning)

			return livelloMax == LivelloMessaggio.Warning || livelloMax == LivelloMessaggio.Errore;
		
		if (livello == LivelloMessaggio.Errore)
			
			return livelloMax == LivelloMessaggio.Errore;

		// Reached only when livello is null.
		return false;
	}
	
	public int getNumeroRigheTotali(){
		int cont=0;
		for (int i=0;i<mrighe.size();i++){
			RigaSprixLog riga=mrighe.get(i);
			
			if (isLivelloMinore(riga.getLivello(), this.mlivelloMax)==true)
				cont++;					
		}
		
		
		return cont;
	}

	/**
	 * Counts rows of exactly this level and ignores mlivelloMax.
	 */
	public int getNumeroRighe(LivelloMessaggio liv){
		int cont=0;
		for (int i=0;i<mrighe.size();i++){
			RigaSprixLog riga=mrighe.get(i);
			if (riga.getLivello()==liv)
				cont++;					
		}
		
		return cont;
	}
	
	/**
	 * The index counts only rows passing the filter, matching getNumeroRigheTotali. Example: rows
	 * Normale, Errore, Warning with max Warning give a total of 2, and getRiga(1) is the Warning
	 * row. Past the end it returns null.
	 */
	public RigaSprixLog getRiga(int indice){
		int cont=0;
		for (int i=0;i<mrighe.size();i++){
			RigaSprixLog log=mrighe.get(i);
			if (isLivelloMinore(log.getLivello(),this.mlivelloMax)==true){
				if (cont==indice)
					return log;
				cont++;
				}
			}
		
		return null;
	}
	
	
	

}
