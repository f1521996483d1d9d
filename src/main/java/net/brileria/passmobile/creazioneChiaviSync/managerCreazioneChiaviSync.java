package net.brileria.passmobile.creazioneChiaviSync;

import java.util.ArrayList;
import java.util.List;

import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxRequest;

/**
 * Singleton that queues one key-generation job per archive. Only the head of the list runs, in its
 * own thread. creaProssimoArchivio removes the finished head and starts the next job.
 */
public class managerCreazioneChiaviSync {
	private String mcodiceApp;
	private String mchkApp;

	public static managerCreazioneChiaviSync instance;

	private List<singolaChiaveSync> mArrayChiavi = new ArrayList<singolaChiaveSync>();
	private MSxChannel mchinstance;

	public static managerCreazioneChiaviSync getInstance() {
		if (instance == null) {
			instance = new managerCreazioneChiaviSync();
		}

		return instance;
	}

	managerCreazioneChiaviSync() {
		mchinstance = MSxChannel.getInstance();
	}
	

	public boolean isGenerazioneInErrore(String nomeArchivio)
	{
		singolaChiaveSync sing = getSingolaChiave(nomeArchivio);
		// An archive with no queued job counts as in error.
		return (sing == null || sing.getStato() == statoGenerazioneChiavi.Errore) ? true:false;
	}

	/***
	 * Serve a controllare se il thread per la generazione della chiave per nomeArchivio e' terminato
	 * @param nomeArchivio
	 * @return TRUE se il thread e' terminato altrimenti FALSE
	 */
	public boolean isGenerazioneTerminata(String nomeArchivio)
	{
		singolaChiaveSync sing = getSingolaChiave(nomeArchivio);
		// An archive with no queued job also counts as terminated, so an unknown name reads as
		// both finished and failed. Check isGenerazioneInErrore as well.
		return (sing == null || sing.getStato() == statoGenerazioneChiavi.Terminata) ? true:false;
	}


	/***
	 * Prende l'elenco degli archivi sincronizzabili e fa partire il thread di creazione chiavi solo del primo archivio
	 */
	public void creaGenerazioneChiavi(ArrayList archivi, int syncType) {
		if (GlobalSettings.isEseguiGenerazioneChiavi)
		{
			//eseguo la creazione delle chiavi negli altri casi, se necessario
			this.mcodiceApp = this.mchinstance.getCodiceApp();
			this.mchkApp = this.mchinstance.getChkApp();

			for (int i = 0; i < archivi.size(); i++) {				
				// Each entry must be a String[] with at least six elements. Index 5 is read even
				// though it is not used, so a shorter array throws ArrayIndexOutOfBoundsException.
				String[] archivio = (String[])archivi.get(i);
				String nomeArchivio = archivio[0];
				String campo1 = archivio[1];
				String campo2 = archivio[2];
				String tipo = archivio[4];
				String campo5 = archivio[5];
				
				// Only type "A" archives get a job, and only when syncType is 1 or 2.
				if (tipo.equals("A") && (syncType == 2 || syncType == 1))
					creapassSincArchivioLetturaScritturaBidirect(nomeArchivio);
			}
			// Only the first queued job is started here. Later ones start only when
			// creaProssimoArchivio is called with the finished name.
			this.creaPrimoArchivioInThread();
		}
	}

	/***
	 * Crea un thread per la generazione delle chiavi del primo archivio dell'array
	 */
	private void creaPrimoArchivioInThread()
	{
		Thread creazioneChiavi = new Thread() {
			@Override
			public void run() {
				// With an empty list the thread ends without doing anything.
				if ( mArrayChiavi.size() > 0)
				{
					//chiamo il primo
					mArrayChiavi.get(0).creaChiaviArchivioLetturaScritturaBidirect();
				}
			}
		};

		creazioneChiavi.start();
	}

	private singolaChiaveSync getSingolaChiave(String nomeArchivio)
	{
		singolaChiaveSync sing = null;

		for (int i = 0; i < mArrayChiavi.size(); i++)
		{
			// Names must match exactly. The first match wins, so a name queued twice only ever
			// reaches its first entry.
			if(mArrayChiavi.get(i).getNomeArchivio().compareTo(nomeArchivio) == 0){
				sing = mArrayChiavi.get(i);
				break;
			}
		}
		return sing;			
	}

	/***
	 * Rimuove nomeArchivioPrec dall'array e avvia la generazione delle chiavi del prossimo archivio.
	 * Se nomeArchivioPrec non e' presente svuota l'array
	 * @param nomeArchivioPrec
	 */

	public void creaProssimoArchivio(String nomeArchivioPrec)
	{
		int indice = -1;
		for (int i = 0; i < mArrayChiavi.size(); i++)
		{
			if(mArrayChiavi.get(i).getNomeArchivio().compareTo(nomeArchivioPrec) == 0)
			{
				indice = i;
				break;
			}
		}
		// An unknown name drops every pending job instead of starting the next one.
		if (indice > -1)
		{
			// Removing the finished entry makes the next one index 0, which is what
			// creaPrimoArchivioInThread starts.
			this.mArrayChiavi.remove(indice);
			this.creaPrimoArchivioInThread();
		}
		else
			//resetto l'array
			this.mArrayChiavi.clear();
	}



	/***
	 * Fornisce la MSxRequest per la sincronizzazione tramite socket per l'archivio nomeArchivio.
	 * Prende tutti gli elementi dalla singola chiave dell'archivio.
	 * Ricordarsi di chiamare isGenerazioneTerminata prima di chiamare il getRequest
	 * @param nomeArchivio
	 * @param mdataUltimaSinc
	 * @param chkArchivio
	 * @return MSxRequest per la sincronizzazione di nomeArchivio o null se non esiste la singolachiave per nomearchivio
	 */
	public MSxRequest getRequest(String nomeArchivio, String mdataUltimaSinc, String chkArchivio)
	{
		MSxRequest mreq = null;
		singolaChiaveSync sing = getSingolaChiave(nomeArchivio);
		if (sing != null){
			mreq = new MSxRequest();
			String command = "InizioSincArchivio";
			mreq.setCommand(command);
			mreq.setVersione(2);
			mreq.addArgument("CodiceApp", mcodiceApp);
			mreq.addArgument("ChkApp", mchkApp);

			mreq.addArgument("CodiceArch", nomeArchivio);
			mreq.addArgument("ChkArch", chkArchivio);

			String dataDaUsarePerSinc = mdataUltimaSinc;
			mreq.addArgument("DataUltSinc", dataDaUsarePerSinc);
			// getElencoChiavi is null until generation has finished successfully.
			mreq.addArgument("ElencoChiavi", sing.getElencoChiavi());
		}
		return mreq;
	}

	/***
	 * Aggiunge all'array la singola chiave per l'archivio nomeArchivio
	 * con il percorso del file json dell'elenco chiavi
	 */
	public void creapassSincArchivioLetturaScritturaBidirect(String nomeArchivio) {
		String command = "InizioSincArchivio";

		String sNomeFileJsonElencoChiavi = mchinstance.getFileNameForNativeJson(new String[] {"elencochiavi",command, nomeArchivio});
		String sPercorsoFileJsonElencoChiavi = mchinstance.getPathInDirJson(new String[] {nomeArchivio, sNomeFileJsonElencoChiavi});

		singolaChiaveSync sing = new singolaChiaveSync(nomeArchivio,sPercorsoFileJsonElencoChiavi);
		// Nothing stops duplicates: calling this twice with the same name queues two entries.
		mArrayChiavi.add(sing);
	}
}
