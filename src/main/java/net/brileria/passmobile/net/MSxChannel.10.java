package net.brileria.passmobile.net;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.SyncRes;
import net.brileria.passmobile.SyncStep;
import net.brileria.passmobile.SyncStepContainer;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.controlloApp.controlloAppTipoOperazione;
import net.brileria.passmobile.creazioneChiaviSync.managerCreazioneChiaviSync;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSxChannel
{
    public interface EventListener
    {
        public void onEvent(String name, Event e);
    }

    private boolean _apriAzienda = true;
    private boolean syncJson = true;

	/**
	 * Synchronizes one archive in both directions. It sends InizioSincArchivio, applies the change
	 * sets the server returns, pushes locally auto-created keys and closes with FineSincArchivio.
	 * Any failure is rethrown through handleExceptionIdSessione.
	 */
	private void passSincArchivioLetturaScritturaBidirect(String urlString,
			String siglaAzienda, boolean apriAzienda, String dataAzienda, String app, String chkApp, String archivio, String chkArchivio, String dataUltimaSinc, SyncStepContainer syncStepContainer, EventListener listener) {
		SyncStep step = null;
		String keyType = SyncStep.VALUE_KEYTYPE_MANUAL;
		try
		{
			boolean addAzienda=false;
			// When preRequest returns false, the company code and date must travel inside
			// InizioSincArchivio itself.
			if(!preRequest(syncStepContainer, false))
				addAzienda = true; 

			MSxRequest req = new MSxRequest();
			String command = "InizioSincArchivio";
			req.setCommand(command);
			req.setVersione(2);
			req.addArgument("CodiceApp",app);
			req.addArgument("ChkApp", chkApp);
			req.addArgument("CodiceArch", archivio);
			String nomeArchivio = archivio;
			req.addArgument("ChkArch", chkArchivio);

			if(addAzienda)
			{
				// Passaggio SiglaAzienda e Data
				req.addArgument("SiglaAzienda",getSiglaAzienda());
				req.addArgument("Data",getDataAzienda());
			}

            String dataDaUsarePerSinc = dataUltimaSinc;
            req.addArgument("DataUltSinc", dataDaUsarePerSinc);
            if(syncJson)
            {
                syncStepContainer.setDataUltimaSyncServer(dataDaUsarePerSinc);
            }
            // Clears the archive's JSON folder first so files left by an earlier run are never
            // read as this run's key lists.
            MFileHandler.deleteFilesInDirectory(new File(getPathInDirJson(new String[]{nomeArchivio})),false);
            String sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[]{"elencochiavi",command,nomeArchivio});
            String sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[]{nomeArchivio,sNomeFileJsonElencoChiavi});
            Log.e("PM_MSxChannel","Percorso file json elenco chiavi: "+ sPercorsoFileJsonElencoChiavi);
            log('d',"PM_MSxChannel", "Recupero chiavi create da Brileria: "+nomeArchivio+" "+sPercorsoFileJsonElencoChiavi);

            if (syncJson) {
                step = new SyncStep();
                step.setName("sync_getElencoChiaviArchiviApp");
                step.setType(SyncStep.VALUE_TYPE_NATIVE);
                step.setKeyType(keyType);
                step.setRes(new SyncRes());
                syncStepContainer.getSteps().add(step);
                syncStepContainer.setSize(syncStepContainer.getSize() + 1);
            }

            // The key-list step is marked successful at once; a failure later surfaces on
            // whichever step is current.
            if (syncJson)
                step.getRes().setSuccess(true);

            // When background key generation is enabled, its result can replace the request built
            // above. Keys are read natively here only when it is disabled, failed, or ended in
            // error.
            boolean eseguiGenChiavi = true;
            if (GlobalSettings.isEseguiGenerazioneChiavi)
            {
                managerCreazioneChiaviSync instMgSync = managerCreazioneChiaviSync.getInstance();
                if (!instMgSync.isGenerazioneInErrore(nomeArchivio)) {
                    if (!instMgSync.isGenerazioneTerminata(nomeArchivio)) {
                        // Attende la fine della generazione chiavi in corso
                        while (!instMgSync.isGenerazioneTerminata(nomeArchivio)) {
                            Thread.sleep(200);
                            if (instMgSync.isGenerazioneInErrore(nomeArchivio))
                                break;
                        }
                        if (!instMgSync.isGenerazioneInErrore(nomeArchivio))
                        {
                            eseguiGenChiavi = false;
                            // Replaces req entirely, so the arguments added earlier (CodiceApp,
                            // ChkApp, SiglaAzienda and the rest) are not carried over.
                            req = instMgSync.getRequest(nomeArchivio,dataUltimaSinc, chkArchivio);
                        }
                    } else
                    {
                        eseguiGenChiavi = false;
                        req = instMgSync.getRequest(nomeArchivio,dataUltimaSinc, chkArchivio);
                    }
                }
                // Runs whether generation succeeded or failed, so the manager always moves on past
                // this archive.
                instMgSync.creaProssimoArchivio(nomeArchivio);
            }
            if (eseguiGenChiavi)
            {
                MxRuntime.getRuntime().sync_getElencoChiaviArchiviApp(nomeArchivio, false, "RL","ElencoChiavi","", sPercorsoFileJsonElencoChiavi);
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
                String jsonChiavi = readInputStreamAsString(is, "utf-8", -1);
                is.close();
                // Iterazione chiavi
                JSONObject json = new JSONObject(jsonChiavi);
                JSONArray elencoChiavi = json.getJSONArray("ElencoChiavi");
                req.addArgument("ElencoChiavi", elencoChiavi);
            }

			// Taken before the post so it can be compared with the server's start time and with
			// the response time.
			Calendar dataRichiestaInizioSincLatoClient = new GregorianCalendar();
			String logRichiestaInizioSinc = "RichiestaInizioSinc time: "+MLogger.getCurrentTime();
			
			// Invio
			if(syncJson)
			{
				step = new SyncStep();
				step.setName(command);
				step.setDescription("Inizio sincronizzazione");
				step.setType(SyncStep.VALUE_TYPE_REQUEST);
				step.setKeyType(keyType);
				step.setRes(new SyncRes());
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSize()+1);
			}
			MSxResponse response = postJsonString(urlString,req);
			
			Calendar dataRispostaInizioSincLatoClient = new GregorianCalendar();
			
			// Verifica
			log('d',"PM_MSxChannel", logRichiestaInizioSinc);
			log('d',"PM_MSxChannel", "RispostaInizioSinc time: "+MLogger.getCurrentTime());
			log('d',"PM_MSxChannel", "Risposta:\n"+response);
			log('d',"PM_MSxChannel", "----------");
			if(response.isError())
			{
				logAlways('e',"PM_MSxChannel", "Comando "+command+" non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
		    String hr = response.getHTTPResponse();
		    String r = response.getResultString();

			if(syncJson)
				step.getRes().setSuccess(true);

			log('d',"PM_MSxChannel", "Risposta JSON a InizioSincArchivio: "+hr+" "+r.length()+" caratteri\n"+r);

			String sPercorsoDirJson = getPathInDirJson(new String[]{archivio});
			// The raw response is written to disk because the AppDel, Pxp and AppVarChiave
			// handlers read it from sPercorsoJson rather than from the parsed object.
			String fileNameJson = getFileNameForResponseJson(new String[]{command,archivio}); // command = "InizioSincArchivio"
			writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);
			String sPercorsoJson = sPercorsoDirJson + File.separator + fileNameJson;

			JSONObject json = new JSONObject(r);

			// DataInizioSinc
			String dataInizioSinc = json.optString("DataInizioSinc");
			if(syncJson)
			{
				syncStepContainer.setDataInizioSyncServer(dataInizioSinc);
			}
			// DataInizioSinc is read as fixed positions: year in chars 0-3, month 4-5, day 6-7,
			// hour 8-9, minute 10-11, second 12-13. A missing value becomes "" from optString, and
			// substring then throws. The exception ends the sync through the catch below.
			int year = new Integer(dataInizioSinc.substring(0,4));
			int month = new Integer(dataInizioSinc.substring(4,6));
			int day = new Integer(dataInizioSinc.substring(6,8));
			int hour = new Integer(dataInizioSinc.substring(8,10));
			int minute = new Integer(dataInizioSinc.substring(10,12));
			int second = new Integer(dataInizioSinc.substring(12,14));
			Calendar dataInizioSincLatoServer = new GregorianCalendar();
			dataInizioSincLatoServer.set(Calendar.DATE, day);
			// Calendar months are zero-based, so server month 1 becomes 0.
			dataInizioSincLatoServer.set(Calendar.MONTH, month - 1);
			dataInizioSincLatoServer.set(Calendar.YEAR, year);
			dataInizioSincLatoServer.set(Calendar.HOUR_OF_DAY, hour);
			dataInizioSincLatoServer.set(Calendar.MINUTE, minute);
			dataInizioSincLatoServer.set(Calendar.SECOND, second);

			// Diff fra i clock di client/server in ms
			long millisInizioSincLatoClient = dataRichiestaInizioSincLatoClient.getTimeInMillis();
			long millisInizioSincLatoServer = dataInizioSincLatoServer.getTimeInMillis();
			// A positive value means the client clock is ahead. For example, a client at 10:00:05
			// and a server at 10:00:02 give 3000 ms (3.0 s).
			long diffMillis = millisInizioSincLatoClient - millisInizioSincLatoServer;
			double diffSeconds = (diffMillis/1000.0);
			logAlways('d',"PM_MSxChannel", "timeClient - timeServer = "+diffMillis+" ms ("+diffSeconds+" s)");

			// Tempo in secondi impiegato per il giro di rete
			double networkDiffSeconds = (dataRispostaInizioSincLatoClient.getTimeInMillis() - dataRichiestaInizioSincLatoClient.getTimeInMillis())/1000.0;
			logAlways('d',"PM_MSxChannel", "timeRisposta -  timeRichiesta = "+networkDiffSeconds+" secondi");

// Chiavi PxpIns
			JSONArray pxpIns = json.optJSONArray("PxpIns");

// Chiavi PxpVar
			JSONArray pxpVar = json.optJSONArray("PxpVar");

// Chiavi PxpDel
			JSONArray pxpDel = json.optJSONArray("PxpDel");

// Chiavi AppIns
			JSONArray appIns = json.optJSONArray("AppIns");

// Chiavi AppVar
			JSONArray appVar = json.optJSONArray("AppVar");

// Chiavi AppDel
			JSONArray appDel = json.optJSONArray("AppDel");

// Chiavi AppVarChiave
			JSONArray appVarChiave = json.optJSONArray("AppVarChiave");

// Chiavi AppDelAnno
			JSONArray appDelAnno = json.optJSONArray("AppDelAnno");

// Chiavi PxpInsNoAbil
			JSONArray pxpInsNoAbil = json.optJSONArray("PxpInsNoAbil");

// Chiavi PxpVarNoAbil
			JSONArray pxpVarNoAbil = json.optJSONArray("PxpVarNoAbil");

// Chiavi PxpDelNoAbil
			JSONArray pxpDelNoAbil = json.optJSONArray("PxpDelNoAbil");

			// optJSONArray yields null for an absent set, which counts as zero keys and skips that
			// set.
			int pxpInsLen = (pxpIns==null) ? 0 : pxpIns.length();
			int pxpVarLen = (pxpVar==null) ? 0 : pxpVar.length();
			int pxpDelLen = (pxpDel==null) ? 0 : pxpDel.length();

			int appInsLen = (appIns==null) ? 0 : appIns.length();
			int appVarLen = (appVar==null) ? 0 : appVar.length();
			int appDelLen = (appDel==null) ? 0 : appDel.length();
			int appVarChiaveLen = (appVarChiave==null) ? 0 : appVarChiave.length();
			int appDelAnnoLen = (appDelAnno==null) ? 0 : appDelAnno.length();

			int pxpInsNoAbilLen = (pxpInsNoAbil==null) ? 0 : pxpInsNoAbil.length();
			int pxpVarNoAbilLen = (pxpVarNoAbil==null) ? 0 : pxpVarNoAbil.length();
			int pxpDelNoAbilLen = (pxpDelNoAbil==null) ? 0 : pxpDelNoAbil.length();

			log('d',"PM_MSxChannel", "Numero chiavi PxpIns: "+pxpInsLen);
			log('d',"PM_MSxChannel", "Numero chiavi PxpVar: "+pxpVarLen);
			log('d',"PM_MSxChannel", "Numero chiavi PxpDel: "+pxpDelLen);

			log('d',"PM_MSxChannel", "Numero chiavi AppIns: "+appInsLen);
			log('d',"PM_MSxChannel", "Numero chiavi AppVar: "+appVarLen);
			log('d',"PM_MSxChannel", "Numero chiavi AppDel: "+appDelLen);
			log('d',"PM_MSxChannel", "Numero chiavi AppVarChiave: "+appVarChiaveLen);
			log('d',"PM_MSxChannel", "Numero chiavi AppDelAnno: "+appDelAnnoLen);

			log('d',"PM_MSxChannel", "Numero chiavi PxpInsNoAbil: "+pxpInsNoAbilLen);
			log('d',"PM_MSxChannel", "Numero chiavi PxpVarNoAbil: "+pxpVarNoAbilLen);
			log('d',"PM_MSxChannel", "Numero chiavi PxpDelNoAbil: "+pxpDelNoAbilLen);

			Sync sync = new Sync();
			sync.codiceArchivio = archivio;
            sync.dataUltimaSinc = dataDaUsarePerSinc;

            // Sets are applied in a fixed order: mobile inserts, updates, yearly updates, deletes
            // and yearly deletes first, then server inserts, updates and deletes.
            if(appInsLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Inserimenti mobile: "+appInsLen,null);
				Date start = new Date();
				sync.currentSet = "AppIns";
				_passSincArchivioAppIns(sync, appIns, appInsLen, syncStepContainer, listener); //livello 1
				double seconds = (new Date().getTime()-start.getTime())/1000.0;
				logAlways('d',"PM_MSxChannel", "Scaricati e inseriti "+appInsLen+" record "+archivio+" in "+seconds+" secondi");
			}

			if(appVarLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Modifiche mobile: "+appVarLen,null);
				sync.currentSet = "AppVar";
				_passSincArchivioAppVar(sync, appVar, appVarLen, syncStepContainer, listener); //livello 1a
			}

			if(appVarChiaveLen>0)
			{
				// Leggo chiavi
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Modifiche mobile gestione annuale: "+appVarChiaveLen,null);

				sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[]{"elencochiavi",command,nomeArchivio,"AppVarChiave"});
				sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[]{nomeArchivio,sNomeFileJsonElencoChiavi});
				// Yearly-archive keys are converted natively from the response file into a
				// separate file. Only a non-empty converted list goes through the update handler.
				MxRuntime.getRuntime().sync_UpdateChiaviMetadatiApp(nomeArchivio, 3,"AppVarChiave","",sPercorsoJson,sPercorsoFileJsonElencoChiavi);
				BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
				String jsonAppVarChiaviNativo = readInputStreamAsString(is,"utf-8",-1);
				is.close();
				JSONObject jsonAppVarChiaveNativo = new JSONObject(jsonAppVarChiaviNativo);
				JSONArray appVarChiaveNativo = jsonAppVarChiaveNativo.optJSONArray("AppVarChiave");
				int appVarChiaveNativoLen = (appVarChiaveNativo==null) ? 0 : appVarChiaveNativo.length();
				if(appVarChiaveNativoLen>0)
				{
					sync.currentSet = "AppVarChiave";
					_passSincArchivioAppVar(sync, appVarChiaveNativo, appVarChiaveNativoLen, syncStepContainer, listener); //livello 1a
				}
			}

			if(appDelLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Cancellazioni mobile: "+appDelLen,null);
				// The deleted keys are registered with controlloApp before the delete handler
				// runs.
				controlloApp.getInstance().addPostSyncApp(appDel,sync.codiceArchivio,controlloAppTipoOperazione.DEL);
				sync.currentSet = "AppDel";
				_passSincArchivioAppDel(sync, sPercorsoJson, sync.currentSet, syncStepContainer);
			}

			if(appDelAnnoLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Cancellazioni mobile gestione annuale: "+appDelAnnoLen,null);
				sync.currentSet = "AppDelAnno";
				_passSincArchivioAppDel(sync, sPercorsoJson, sync.currentSet, syncStepContainer);
			}

			if(pxpInsLen>0)
			{                    
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Inserimenti server: "+pxpInsLen,null);
				sync.currentSet = "PxpIns";
				_passSincArchivioPxpIns(sync, sPercorsoJson, syncStepContainer);                     
			}
			if(pxpVarLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Modifiche server: "+pxpVarLen,null);
				sync.currentSet = "PxpVar";
				_passSincArchivioPxpVar(sync, sPercorsoJson, syncStepContainer);
			}
			if(pxpDelLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Cancellazioni server: "+pxpDelLen,null);
				sync.currentSet = "PxpDel";
				_passSincArchivioPxpDel(sync, sPercorsoJson);
			}

			// The "_auto" suffix keeps this file apart from the first key list written for the
			// same command.
			sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[]{"elencochiavi",command+"_auto",nomeArchivio});
			sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[]{nomeArchivio,sNomeFileJsonElencoChiavi});
			log('d',"PM_MSxChannel", "Recupero chiavi create in automatico: "+nomeArchivio+" "+sPercorsoFileJsonElencoChiavi);
			// Keys created automatically on the device are collected only after all server sets
			// are applied.
			MxRuntime.getRuntime().sync_getElencoChiaviArchiviApp(nomeArchivio, true, "A","ElencoChiavi","", sPercorsoFileJsonElencoChiavi);
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
			String jsonChiavi = readInputStreamAsString(is,"utf-8",-1);
			is.close();
			// Iterazione chiavi
			JSONObject json1 = new JSONObject(jsonChiavi);
			JSONArray elencoChiavi = json1.optJSONArray("ElencoChiavi");
			if (elencoChiavi == null)
				elencoChiavi = new JSONArray();

			log('d',"PM_MSxChannel", "Numero chiavi create localmente con AUTO: "+elencoChiavi.length());
			if(elencoChiavi.length()>0)
			{
				int pxpNewLen = elencoChiavi.length();
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Inserimenti auto server: "+pxpNewLen,null);
				String sPercorsoJsonChiaviDaLeggere = sPercorsoFileJsonElencoChiavi;
				sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[]{"elencochiavi","newkeyarchivio",nomeArchivio,"PxpNew"});
				sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[]{nomeArchivio,sNomeFileJsonElencoChiavi});
				log('d',"PM_MSxChannel", "File delle chiavi auto: "+sPercorsoJsonChiaviDaLeggere+" file dei dati auto: "+sPercorsoFileJsonElencoChiavi);
				// The key file read here and the data file written here are different paths, which
				// the log above records.
				MxRuntime.getRuntime().sync_getElencoDatiArchiviApp(nomeArchivio,true, "ElencoChiavi", sPercorsoJsonChiaviDaLeggere,"ElencoChiavi", "", sPercorsoFileJsonElencoChiavi);

				_passNewKeyArchivio(sync,sPercorsoFileJsonElencoChiavi,syncStepContainer);
			}

			// ARTI and PREZ get extra autocoding handling only when the installation's pxpver
			// reaches GEST_VERSION_CODE_MIN_PER_ARTISTRU.
			if (nomeArchivio.equals("ARTI") &&
							(AppManager.getInstance().getCurrentInstallation().pxpver >= GlobalInfo.GEST_VERSION_CODE_MIN_PER_ARTISTRU))
			{
				sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[]{"elencochiavi",command+"_autocod",nomeArchivio});
				sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[]{nomeArchivio,sNomeFileJsonElencoChiavi});
				log('d',"PM_MSxChannel", "Recupero chiavi create con autocodifica: "+nomeArchivio+" "+sPercorsoFileJsonElencoChiavi);
				MxRuntime.getRuntime().sync_getElencoChiaviAutocodArchiviApp(nomeArchivio, "ElencoChiavi", sPercorsoFileJsonElencoChiavi);

				is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
				jsonChiavi = readInputStreamAsString(is,"utf-8",-1);
				is.close();
				// Iterazione chiavi
				JSONObject json2 = new JSONObject(jsonChiavi);
				elencoChiavi = json2.optJSONArray("ElencoChiavi");
				if (elencoChiavi == null)
					elencoChiavi = new JSONArray();

				log('d',"PM_MSxChannel", "Numero chiavi create con autocodifica: "+elencoChiavi.length());
				if (elencoChiavi.length() > 0)
				{
					int pxpAtcLen = elencoChiavi.length();
					callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Inserimenti autocod server: "+pxpAtcLen,null);
					_passAutoKeyArchivio(sync,sPercorsoFileJsonElencoChiavi,syncStepContainer);
				}
			}
			else if (nomeArchivio.equals("PREZ") &&
                (AppManager.getInstance().getCurrentInstallation().pxpver >= GlobalInfo.GEST_VERSION_CODE_MIN_PER_ARTISTRU))
			{
				MxRuntime.getRuntime().sync_controllaCancellaChiaviAutocodPREZ();
			}

			MSxRequest req1 = new MSxRequest();
			command = "FineSincArchivio";
			req1.setCommand(command);
			req1.addArgument("CodiceApp",app);
			req1.addArgument("CodiceArch", archivio);
			// Unlike the start request, company data depends on _apriAzienda, not on the
			// preRequest result.
			if(!_apriAzienda)
			{
				// Passaggio SiglaAzienda e Data
				req1.addArgument("SiglaAzienda",getSiglaAzienda());
				req1.addArgument("Data",getDataAzienda());
			}
			if(syncJson)
			{
				step = new SyncStep();
				step.setName(command);
				step.setDescription("Fine sincronizzazione");
				step.setType(SyncStep.VALUE_TYPE_REQUEST);
				step.setKeyType(SyncStep.VALUE_KEYTYPE_MANUAL);
				step.setRes(new SyncRes());
				syncStepContainer.getSteps().add(step);
				// Size is reset to the list length here, where earlier steps increment it.
				syncStepContainer.setSize(syncStepContainer.getSteps().size());

			}
			// Invio
			response = postJsonString(urlString,req1);

	       	// Verifica
	   		log('d',"PM_MSxChannel", "Risposta:\n"+response);
	   		log('d',"PM_MSxChannel", "----------");
	   		if(response.isError())
	   			throw new MSxNetworkException(response);

			if(syncJson)
				step.getRes().setSuccess(true);

			// Reached only after FineSincArchivio succeeds; any exception skips it.
			postRequest();
		}
		catch(Exception e)
		{
			// step is the last one added, so its success flag stays false when the failure
			// happened during that step. It is null when syncJson is off.
			throw handleExceptionIdSessione(e, syncStepContainer, step);
		}              
	}

}
