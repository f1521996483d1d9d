/*
 * Holds the key list for one archive. creaChiaviArchivioLetturaScritturaBidirect asks the runtime
 * to produce the archive's key list as a JSON file at the path given to the constructor, reads
 * that file back, and keeps its "ElencoChiavi" array. Meanwhile the state moves from DaIniziare to
 * InCorso and ends at Terminata or Errore.
 */
package net.brileria.passmobile.creazioneChiaviSync;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.net.MSxChannel;

import org.json.JSONArray;
import org.json.JSONObject;

public class singolaChiaveSync{
	
	private MSxChannel instance;
	private String msPercorsoFileJsonElencoChiavi;
	private JSONArray melencoChiavi;
	private String mnomeArchivio;
	/**
	 * Volatile because managerCreazioneChiaviSync runs the generation on its own thread while
	 * other callers poll getStato.
	 */
	private volatile statoGenerazioneChiavi mstato;
	
	singolaChiaveSync(String nomeArchivio, String sPercorsoFileJsonElencoChiavi){
		instance = MSxChannel.getInstance();
		this.mnomeArchivio = nomeArchivio;	
		this.msPercorsoFileJsonElencoChiavi = sPercorsoFileJsonElencoChiavi;
		this.mstato = statoGenerazioneChiavi.DaIniziare;
	}
	
	public String getNomeArchivio(){
		return this.mnomeArchivio;
	}
	
	public statoGenerazioneChiavi getStato()
	{
		return this.mstato;
	}
	/**
	 * Stays null unless the state reached Terminata, since the array is assigned just before that
	 * state is set.
	 */
	public JSONArray getElencoChiavi(){
		return this.melencoChiavi;
	}
	
	
	public void creaChiaviArchivioLetturaScritturaBidirect()
	{
		this.mstato = statoGenerazioneChiavi.InCorso;
		
		// The read below opens this same path, so the file must exist when this call returns or
		// the state ends as Errore.
		MxRuntime.getRuntime().sync_getElencoChiaviArchiviApp(this.mnomeArchivio, false, "RL", "ElencoChiavi", "", this.msPercorsoFileJsonElencoChiavi);


		BufferedInputStream  is = null;
		String jsonChiavi = null;
		try {
			is = new BufferedInputStream(new FileInputStream(new File(this.msPercorsoFileJsonElencoChiavi)));
			jsonChiavi = instance.loadJSONFromAsset(is,"utf-8");
			is.close();
			JSONObject elenco = new JSONObject(jsonChiavi);
			this.melencoChiavi = elenco.getJSONArray("ElencoChiavi");
			this.mstato = statoGenerazioneChiavi.Terminata;
		} catch (Exception e) {
			this.mstato = statoGenerazioneChiavi.Errore;
		}

	}
}
