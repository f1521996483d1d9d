package net.brileria.passmobile.net;
import android.util.Log;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.JsonManager;
import net.brileria.passmobile.MSxValue;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.SyncRes;
import net.brileria.passmobile.SyncStep;
import net.brileria.passmobile.SyncStepContainer;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSxChannel {

	private boolean _apriAzienda = true;
	private boolean _chiudiAzienda = false;
	
	private boolean syncJson = true;
	
	/**
	 * outputType chooses between keeping the result as a string or writing it to outputFileName
	 * inside outputDirPath.
	 */
	private class RequestResponse {
		public MSxRequest request;
		public MSxResponse response;
		public static final int OUTPUT_TYPE_STRING = 1;
		public static final int OUTPUT_TYPE_FILE = 2;
		public int outputType;
		public String outputString;
		public String outputDirPath;
		public String outputFileName;
		public String outputFilePath;
	}

	private static boolean isLogEnabled() {
		return Preferences.getInstance().getLogEnabled();
	}
	
	/**
	 * An unrecognised level falls back to debug. Unlike log, this writes even when logging is
	 * disabled in Preferences.
	 */
	private static void logAlways(char verboseLevel, String tag, String msg) {
		
		// debug level
		if (verboseLevel == 'd')
			Log.d(tag, msg);
		else
		// error level	
		if (verboseLevel == 'e')
			Log.e(tag, msg);
		else
		// info level	
		if (verboseLevel == 'i')
			Log.i(tag, msg);
		else
			
		// verbose level
		if (verboseLevel == 'v')
			Log.v(tag, msg);
		else
			
		// warn level
		if (verboseLevel == 'w')
			Log.w(tag, msg);
		else
			
		// default level
			Log.d(tag, msg);

	}
	
	private static void log(char verboseLevel, String tag, String msg) {
		
		boolean logEnabled = isLogEnabled();
		if (!logEnabled)
			return;
	
		logAlways(verboseLevel, tag, msg);
		
	}
	

	public interface EventListener {
		 void onEvent(String eventType, Event event);
	}
	
	
	/* COMANDI */

	// ApriAzienda
	public void apriAzienda(SyncStepContainer syncStepContainer) {

		MSxRequest request = null;
		MSxResponse response = null;
		SyncStep step = null;
		
		try {

			String command = "ApriAzienda";
			request = new MSxRequest();
			request.setCommand(command);
			request.addArgument("SiglaAzienda", getSiglaAzienda());
			request.addArgument("Data", getDataAzienda());

			String jsonString = request.getJsonString();

			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);

			if( syncJson && syncStepContainer != null ) {
				// The step gets an empty SyncRes before the request. This lets _handleException
				// mark it failed if postJsonString throws.
				step = new SyncStep(SyncStep.VALUE_TYPE_REQUEST, "Apertura azienda", "", null);
				step.setRes( new SyncRes() );
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize( syncStepContainer.getSteps().size() );
			}			
			response = postJsonString(getUrl(), request);
						
			log('d', "PM_MSxChannel", "Risposta:\n" + response);
			log('d', "PM_MSxChannel", "----------");

			if (response.isError()) {
				log('d', "PM_MSxChannel", "apriAzienda() terminato con errore");
				if( syncJson && syncStepContainer != null ) {
					SyncRes syncRes = new SyncRes(Boolean.valueOf(false), response.getErrorString(true), null, null);
					step.setRes( syncRes );
				}
					
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			} else {
				log('d', "PM_MSxChannel", "apriAzienda() terminato con successo");	
				
				if( syncJson && syncStepContainer != null ) {				
					SyncRes syncRes = new SyncRes(Boolean.valueOf(true), "", null, null);
					step.setRes( syncRes );
				}					
			}

		} catch (Exception e) {
			throw _handleException(e, syncStepContainer, step, false);
		}
	}
	/**
	 * Every failure is wrapped in MSxNetworkException. The current step is marked failed only if
	 * it already holds a SyncRes. Otherwise the failure is only logged.
	 */
	private MSxNetworkException _handleException(Throwable e, SyncStepContainer syncStepContainer, SyncStep step, boolean idSessVariato) {
		
		MSxNetworkException ex = new MSxNetworkException( e );
		if(idSessVariato)
			ex.setIdSessioneVariato();
		
		if( syncJson && syncStepContainer != null ) {
			if( step != null ) {
				if( step.getRes() != null ) {
					step.getRes().setSuccess(false);
					step.getRes().setErrorMessage(ex.getErrorMessage());
				}
				else {
					log('e', "PM_MSxChannel", "Response null in gestione eccezione");
				}
			}
			else {
				log('e', "PM_MSxChannel", "Step null in gestione eccezione");
			}
			
		}			
		logAlways('e', "PM_MSxChannel", Log.getStackTraceString(ex));
		
		return ex;
	}

	// ChiudiAzienda
	public void chiudiAzienda() {
		MSxRequest request = null;
		MSxResponse response = null;
		
			request = new MSxRequest();
			request.setCommand("ChiudiAzienda");

			String jsonString = request.getJsonString();

			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);
			
			// No error check follows. A failed close is logged, not thrown, while exceptions from
			// postJsonString propagate.
			response = postJsonString(getUrl(), request);	
			

			log('d', "PM_MSxChannel", "Risposta:\n" + response);
			log('d', "PM_MSxChannel", "----------");
	
	}

	/**
	 * The signature image and its sibling PDF are deleted before the stored name mapping. A
	 * failure there is only logged, so the files are removed regardless.
	 */
	public void deleteFileSign(String pathFirma) {
		File file = new File(pathFirma);
		if(file.exists())
			file.delete();
		file = new File(pathFirma.replace(".jpg", ".pdf"));
		if(file.exists())
			file.delete();
		try {
			JsonManager.deleteNomeSprixFromFileSign(pathFirma);
		} catch (Exception e) {
			Log.e("PM_MSxChannel",e.getMessage());
		}
	}
	
	public void sendFileSign(String pathFirma, EventListener eventListener) throws RuntimeException {
		MSxRequest request = null;
		MSxResponse response = null;
		try {
			String nomeFile = pathFirma.substring(pathFirma.lastIndexOf(File.separator)+1);
			String[] nomeFileSplit = nomeFile.split("_");
			// parti del nome file: nome documento, ..., classe, sigla, serie, numero, data[, cod cliente]
			int doc_numero = 0;
			int doc_serie = 0;
			String doc_cliente = "";
			String doc_sigla = "";
			String doc_data = "";
			int doc_classe = 0;
			String doc_nomedocumento = "";
			int associa = 0;
			// Seven parts: name, an unused part, class, sigla, serie, numero, date plus ".jpg".
			// For example "Doc_A_3_OC_1_42_D.jpg" gives class 3, sigla OC, serie 1, numero 42 and
			// date D. Only the 7- and 8-part forms link the file to a document.
			if(nomeFileSplit.length == 7) {
				doc_data = nomeFileSplit[nomeFileSplit.length-1].replace(".jpg", "");
				// A non-numeric part throws NumberFormatException, which reaches the caller
				// wrapped in a RuntimeException.
				doc_numero = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-2]);
				doc_serie = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-3]);
				doc_sigla = nomeFileSplit[nomeFileSplit.length-4];
				doc_classe = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-5]);
				doc_nomedocumento = nomeFileSplit[nomeFileSplit.length-7];
				associa = 1;
			}
			else if(nomeFileSplit.length == 8) {
				doc_cliente = nomeFileSplit[nomeFileSplit.length-1].replace(".jpg", "");
				doc_data = nomeFileSplit[nomeFileSplit.length-2];
				doc_numero = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-3]);
				doc_serie = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-4]);
				doc_sigla = nomeFileSplit[nomeFileSplit.length-5];
				doc_classe = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-6]);
				doc_nomedocumento = nomeFileSplit[nomeFileSplit.length-8];
				associa = 1;
				
			}
			else if (nomeFileSplit.length == 3) {
				doc_classe = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-1].replace(".jpg", ""));
				doc_nomedocumento = nomeFileSplit[nomeFileSplit.length-3];
			}
			else {
				throw new RuntimeException("Formato nome file non valido");
			}
			//se il campo associato = 1, controllo se sono riuscito a inviare l'ordine (in caso il nuovo numero ordine almeno che sia rinumerazione)
			if(associa == 1) {
				controlloApp controllo = controlloApp.getInstance();
				// A linked document that failed to sync blocks the upload. The file stays on the
				// device.
				if(controllo.isDocumentoinErrore(doc_numero, doc_serie, doc_sigla)) {
					throw new RuntimeException("Documento associato non sincronizzato, il file non è stato trasferito " + nomeFile);
				}
				String nuovo_numero = controllo.getNumeroOrdineDopoSincronizzazione(doc_numero, doc_serie, doc_sigla);
				//se ho un nuovo numero ordine, significa che ho una riclassificazione del numero ordine, ora l'ordine esiste come firma
				if(nuovo_numero.compareTo("") != 0)
					try {
						doc_numero = Integer.parseInt(nuovo_numero);
					} catch(Exception e) {
						// numero non valido: si mantiene quello originale
					}
			}
			preRequest(true);
			// costruzione richiesta
			request = new MSxRequest();
			request.setCommand("SendFileSign");
			request.addArgument("DataDocuvisionAnno", Calendar.getInstance().get(Calendar.YEAR));
			// Calendar.MONTH is zero-based, so January is sent as 1.
			request.addArgument("DataDocuvisionMese", Calendar.getInstance().get(Calendar.MONTH)+1);
			request.addArgument("DataDocuvisionGiorno", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			request.addArgument("CategoriaDocumento", doc_classe);
			if(associa == 0)
				request.addArgument("ChiaveDocumento", "");
			else
				request.addArgument("ChiaveDocumento", doc_sigla + ";" + doc_serie + ";" + doc_numero + ";" + doc_data);
			request.addArgument("CodClienteDocumento", doc_cliente);
			request.addArgument("SiglaDocumento", doc_sigla);
			String nomeSprix = JsonManager.getNomeSprixFromFileSign(nomeFile.replace(".jpg", ""));
			// A stored document name, looked up by the file name without ".jpg", replaces the name
			// taken from the file.
			if(nomeSprix.compareTo("") != 0) {
				doc_nomedocumento = nomeSprix;
			}
			request.addArgument("NomeDocumento", doc_nomedocumento);
			request.addArgument("AssociaDocumento", associa);
			request.addArgument("DocumentoByte64Firma", GlobalUtils.documentoFirmaToByte64String(pathFirma,false));
			request.addArgument("DocumentoByte64Doc", GlobalUtils.documentoFirmaToByte64String(pathFirma.replace("jpg", "pdf"),true));
			request.setVersione(1);

			String jsonString = request.getJsonString();
			GlobalUtils.log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);
			
			// chiamata al server e ricezione risposta	
			response = postJsonString(getUrl(), request);
			GlobalUtils.log('d', "PM_MSxChannel", "Risposta:" + response);
			
			// gestione risposta
			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando SendFileSign non eseguito a causa di un errore");
				String eventValue = "Errore file " + nomeFile;
				// The listener is told about the failure before the exception is thrown, so the UI
				// can show which file failed.
				callEventListener(eventListener, "START_SYNC_DOCUMENTI_FIRMA_OP", eventValue, null);
				throw new RuntimeException(response.getErrorString(true));
			}
			else {
				response.getHTTPResponse();
				String resultString = response.getResultString();
				JSONObject jsonObject = new JSONObject(resultString);
				String errore = jsonObject.getString("Errore");
				// The HTTP call can succeed while the server still reports a failure in "Errore".
				// An empty value means the transfer succeeded. A missing key makes getString
				// throw.
				if(errore.compareTo("") != 0) {
					String eventValue = "Errore file " + nomeFile;
					callEventListener(eventListener, "START_SYNC_DOCUMENTI_FIRMA_OP", eventValue, null);
					throw new RuntimeException(errore);
				}
				postRequest();
				String eventValue = "Trasferito file " + nomeFile;
				callEventListener(eventListener, "START_SYNC_DOCUMENTI_FIRMA_OP", eventValue, null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public void sendGPSData(double latitude, double longitude, String address, String localita) throws RuntimeException {
		MSxRequest request = null;
		MSxResponse response = null;
		try {
			preRequest(true);
			// costruzione richiesta
			request = new MSxRequest();
			request.setCommand("SendGPSData");
			Date data = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(data);
			String lOra = "";
			int ore = cal.get(Calendar.HOUR_OF_DAY);
			int minuti = cal.get(Calendar.MINUTE);
			int secondi = cal.get(Calendar.SECOND);
			// Each field is zero-padded to two digits, e.g. 9:05:07 becomes "09:05:07".
			if(ore < 10)
				lOra = "0" + ore;
			else
				lOra = ore + "";
			if(minuti < 10)
				lOra = lOra + ":0" + minuti + ":";
			else
				lOra = lOra + ":" + minuti + ":";
			if(secondi < 10)
				lOra = lOra + "0" + secondi;
			else
				lOra = lOra + "" + secondi;			
			
			request.addArgument("Data", getDataAzienda());
			SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
			String lDataStr = dt.format(data);
			request.addArgument("DataInvio", lDataStr);
			request.addArgument("OraInvio", lOra);
			request.addArgument("SiglaAzienda", getSiglaAzienda());
			MSxInstallation.Login login = AppManager.getInstance().getCurrentLogin();
			// Without a current login, an empty user and id "0" are sent.
			if(login != null) {
				request.addArgument("Utente", login.getUtentePass());
				request.addArgument("IdUtente", "" + login.getIdUtentePass());						
			}
			else {
				request.addArgument("Utente", "");
				request.addArgument("IdUtente", "0");
			}
			request.addArgument("Latitudine", "" + latitude);
			request.addArgument("Longitudine", "" + longitude);
			request.addArgument("Indirizzo", "" + address);
			request.addArgument("Localita", "" + localita);
			request.addArgument("NomeApp", "" + GlobalInfo.APP_NAME);
			request.addArgument("CodiceApp", "" + GlobalInfo.APP_CODE);
			request.setVersione(1);

			String jsonString = request.getJsonString();
			GlobalUtils.log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);
			
			// chiamata al server e ricezione risposta	
			response = postJsonString(getUrl(), request);
			GlobalUtils.log('d', "PM_MSxChannel", "Risposta:" + response);
			
			// l'esito della risposta non viene gestito
			if (response.isError()) {
			}
				// postRequest runs whether or not the server reported an error.
				postRequest();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	private ArrayList jsonResponseListaAppToList(String jsonResponse) {
		
		ArrayList list = new ArrayList();

		try {

			final String chkAppNameInsideJSON = "ChkAppMobile";
			//array
			JSONObject jsonObj = new JSONObject(jsonResponse);
			
			// A response without "ListaApp" yields an empty list rather than an error.
			JSONArray jsonArr = jsonObj.optJSONArray("ListaApp");
			if (jsonArr != null)
			{
				int arrLen = jsonArr.length();
				
				log('d', "PM_MSxChannel", "Numero elementi array ListaApp: " + arrLen );
				
				for (int i=0; i<arrLen; i++)
				{
					JSONObject item = jsonArr.getJSONObject(i);
					
					MxDBObject obj = new MxDBObject();
					
					Iterator<String> itemKeys = item.keys();
					while (itemKeys.hasNext()) {
						
						String name = (String) itemKeys.next();
						Object value = item.get( name );

						// VersioneApp is stored as a string even when the JSON holds a number.
						if( name.equals("VersioneApp") )
							value = value.toString();
						
						// The server's ChkAppMobile field is stored under the name ChkApp.
						if( name.equals(chkAppNameInsideJSON) )
							name = "ChkApp";
						
						MSxValue val = new MSxValue();
						val.name = name;
						val.value = value;
						val.userName = val.name;
						
						obj.setPropertyValue(name, val);
						
					}
					
					list.add(obj);

				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return list;
	}
	
	
	public ArrayList passGetListaAppSprixMobile() {

		MSxRequest request = null;
		MSxResponse response = null;
		ArrayList r = new ArrayList();

		try {

			// The company data is added only when preRequest reports that no company was opened.
			boolean addAziendaData = !preRequest(false);
			
			request = new MSxRequest();
			String command = "GetListaAppSprixMobile";
			request.setCommand( command );
			request.setVersione(2);
			if( addAziendaData ) {
				request.addArgument("SiglaAzienda", getSiglaAzienda());
				request.addArgument("Data", getDataAzienda());
			}
			
			
			
			String jsonString = request.getJsonString();

			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);

			response = postJsonString(getUrl(), request);

			log('d', "PM_MSxChannel", "Risposta:\n" + response);
			log('d', "PM_MSxChannel", "----------");

			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}

			
			response.getHTTPResponse();
			String resultString = response.getResultString();
			
			r = jsonResponseListaAppToList(resultString);

			postRequest();

		} catch (Exception e) {
			throw handleExceptionIdSessione(e, null, null);
		}

		return r;

	}
	
	private boolean preRequest(boolean forceApriAzienda)
	{
		return preRequest(null,forceApriAzienda);
	}
	
	private boolean preRequest(SyncStepContainer syncStepContainer, boolean forceApriAzienda)
	{
		// The company is opened when the flag is set or the caller forces it. Only then is the
		// session id marked as the start of the sync.
		if( _apriAzienda || forceApriAzienda ) {
			apriAzienda(syncStepContainer);
		}
		
		getInstance().setIdSessioneInizioSinc();
		
		// Callers negate this. When it returns false they add SiglaAzienda and Data to each
		// request themselves.
		return _apriAzienda;
	}	
		
	private void postRequest()
	{
		// The company is closed only when _chiudiAzienda is set. Otherwise it stays open across
		// commands.
		if( _chiudiAzienda )
			chiudiAzienda();		
	}
	
	// GetCampiArchivio: scarica i record di un archivio e, se richiesto, li salva su file
	private void passGetCampiArchivio(String urlString, String siglaAzienda, boolean apriAzienda, String dataAzienda,
			String app, String chkApp, String archivio, String chkArchivio, JSONArray jsonChiavi,
			JSONArray jsonCampiAggiunti, RequestResponse rr, SyncStepContainer syncStepContainer) {

		MSxRequest request = null;
		MSxResponse response = null;
		SyncStep step = null;

		try {

			boolean addAziendaData = !preRequest(syncStepContainer, false);

			request = new MSxRequest();
			String command = "GetCampiArchivio";
			request.setCommand( command );
			request.addArgument("CodiceApp", app);
			request.addArgument("ChkApp", chkApp);
			request.addArgument("CodiceArch", archivio);
			request.addArgument("ChkArch", chkArchivio);
			if( addAziendaData ) {
				request.addArgument("SiglaAzienda", getSiglaAzienda());
				request.addArgument("Data", getDataAzienda());
			}
			if( jsonCampiAggiunti != null && jsonCampiAggiunti.length() > 0 )
				request.addArgument("ElencoCampi", jsonCampiAggiunti);
			if( jsonChiavi != null && jsonChiavi.length() > 0 )
				request.addArgument("ElencoChiavi", jsonChiavi);

			String jsonString = request.getJsonString();

			log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);

			if( syncJson ) {
				// This step gets no SyncRes until a response arrives, so an exception from
				// postJsonString leaves it without a result. syncStepContainer is not null-checked
				// here, so it must be supplied while syncJson is true.
				step = new SyncStep(SyncStep.VALUE_TYPE_REQUEST, command, "Download record tabella", null);
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize( syncStepContainer.getSteps().size() );
			}

			response = postJsonString(urlString, request);

			if (response.isError()) {
				if( syncJson ) {
					SyncRes syncRes = new SyncRes(Boolean.valueOf(false), response.getErrorString(true), null, null);
					step.setRes( syncRes );
				}

				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
			else {
				String httpResponse = response.getHTTPResponse();
				String resultString = response.getResultString();

				if( syncJson ) {
					SyncRes syncRes = new SyncRes(Boolean.valueOf(true), "", null, null);
					step.setRes( syncRes );
				}

				// With file output, the result is written as UTF-8 bytes. The written path is
				// stored in rr.outputFilePath for the caller.
				if( rr.outputType == RequestResponse.OUTPUT_TYPE_FILE ) {
					log('d', "PM_MSxChannel", "Risposta a GetCampiArchivio: " + httpResponse + " " + resultString.length() + " caratteri\n" + resultString);
					String filePathJson = writeByteArrayToFileInDir(resultString.getBytes("utf-8"), rr.outputFileName, rr.outputDirPath);
					rr.outputFilePath = filePathJson;
				}
			}

		} catch (Exception e) {
			throw _handleException(e, syncStepContainer, step, false);
		}
	}
 	
}
