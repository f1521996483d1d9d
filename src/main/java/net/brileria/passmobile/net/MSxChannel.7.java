package net.brileria.passmobile.net;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.SyncRes;
import net.brileria.passmobile.SyncStep;
import net.brileria.passmobile.SyncStepContainer;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.controlloApp.controlloAppTipoOperazione;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends archive key lists to the server, one command per method. When syncJson is set, each
 * request is recorded as a SyncStep, and each server response is written under the archive's JSON
 * directory before local data is updated.
 */
public class MSxChannel {
	
	/**
	 * Gates every SyncStep registration and result update. When false, step stays null, and null
	 * is what _handleException receives.
	 */
	private boolean syncJson=true;
	
	/**
	 * Maps the creatoDa code to a key command: "R" or "L" give PUT_KEY, "A" gives NEW_KEY, "C"
	 * gives AUTO_KEY. Any other code leaves UNDEFINED, so all three checks return false. A null
	 * code throws NullPointerException at the first equals.
	 */
	public class PutOrNewOrAutoKey {
		public static final int UNDEFINED = 0;
		public static final int PUT_KEY = 1;
		public static final int NEW_KEY = 2;
		public static final int AUTO_KEY = 3;
		
		private int command = UNDEFINED;
		
		public PutOrNewOrAutoKey(String creatoDa) {
			if (creatoDa.equals("R") || creatoDa.equals("L")) {
				command = PUT_KEY;
			}
			else if (creatoDa.equals("A")) {
				command = NEW_KEY;
			}
			else if (creatoDa.equals("C")) {
				command = AUTO_KEY;
			}
		}
		
		public boolean isPutKey() {
			return command == PUT_KEY;
		}
		public boolean isNewKey() {
			return command == NEW_KEY;
		}
		public boolean isAutoKey() {
			return command == AUTO_KEY;
		}
	}
	
	
	/**
	 * Uploads keys with AutoKeyArchivio at a fixed version 3. The file must hold an object with an
	 * "ElencoChiavi" array, otherwise getJSONArray throws and the failure goes through
	 * _handleException.
	 */
	private void _passAutoKeyArchivio(Sync sync, String sPercorsoFileJsonElencoChiavi,
			SyncStepContainer syncStepContainer)
	{
		final String sNomeArrayChiaviDaLeggere = "PxpAtc";
		
		String url = getUrl();
		getSiglaAzienda();
		getDataAzienda();
		String codiceApp = getCodiceApp();
		getChkApp();
		String codiceArchivio = sync.codiceArchivio;

		String command = "AutoKeyArchivio";
		SyncStep step = null;

		try {

			BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
			String jsonChiavi = readInputStreamAsString(is, "utf-8", -1);
			is.close();
			JSONObject json = new JSONObject(jsonChiavi);
			JSONArray elencoChiavi = json.getJSONArray("ElencoChiavi");

			MSxRequest req = new MSxRequest();

			req.setCommand(command);
			req.setVersione(3);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("CodiceArch", sync.codiceArchivio);
			req.addArgument("ElencoChiavi", elencoChiavi);

			// Registra lo step di sincronizzazione
			if (syncJson){
				step = new SyncStep();
				step.setName(command);
				step.setDescription("Upload record chiavi autocod");
				step.setType(SyncStep.VALUE_TYPE_REQUEST);
				step.setKeyType(SyncStep.VALUE_KEYTYPE_AUTOCOD);
				step.setRes(new SyncRes());
				step.setKeySet(sNomeArrayChiaviDaLeggere);
				step.setKeySetLen(elencoChiavi.length());
				// Size is kept by incrementing here, while _passPutKeyArchivio sets it from
				// getSteps().size(). The two agree only if every add goes with one of these
				// updates.
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSize()+1);
			}
			// Esegui comando
			MSxResponse response = postJsonString(url, req);

			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
			// Recupero i valori da brileria
			String r = response.getResultString();
			JSONObject o = new JSONObject(r);
			// A response without "ElencoChiavi" or "ErroriChiavi" counts as zero keys instead of
			// failing.
			JSONArray elencoChiaviConSuccesso = o.optJSONArray("ElencoChiavi");
			if(elencoChiaviConSuccesso == null) {
				elencoChiaviConSuccesso = new JSONArray();
			}
			JSONArray elencoChiaviConErrore = o.optJSONArray("ErroriChiavi");
			if(elencoChiaviConErrore == null) {
				elencoChiaviConErrore = new JSONArray();
			}

			String sPercorsoDirJson = getPathInDirJson(new String[] { codiceArchivio });
			String fileNameJson = getFileNameForResponseJson(new String[] { command, codiceArchivio, sNomeArrayChiaviDaLeggere });
			// Salva la risposta su file
			writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);
				
			// This path must name the file just written, because sync_putDatiArchiviApp reads the
			// keys back from it.
			String sPercorsoFileJson = sPercorsoDirJson + File.separator + fileNameJson;
			if (syncJson) {
				step.getRes().setPath(sPercorsoFileJson);
				step.getRes().setNumChiaviOk(elencoChiaviConSuccesso.length());
				step.getRes().setNumChiaviConErrore(elencoChiaviConErrore.length());
			}

			// Aggiorna i dati dell'archivio su db
			MxRuntime.getRuntime().sync_putDatiArchiviApp(codiceArchivio, false, true, "ElencoChiavi", sPercorsoFileJson);

		} catch (Exception e) {
			// Every exception, including the MSxNetworkException above, is rethrown as the value
			// _handleException returns, together with the current step (null if none was
			// registered yet).
			throw _handleException(e, syncStepContainer, step, false);
		}
	}
	
	private void _passNewKeyArchivio(Sync sync, String sPercorsoFileJsonElencoChiavi,
			SyncStepContainer syncStepContainer)
	{
		final String sNomeArrayChiaviDaLeggere = "PxpNew";
		
		String url = getUrl();
		getSiglaAzienda();
		getDataAzienda();
		String codiceApp = getCodiceApp();
		getChkApp();
		String codiceArchivio = sync.codiceArchivio;
		String nomeArchivio = codiceArchivio;

		String command = "NewKeyArchivio";
		SyncStep step = null;

		try {
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
			String jsonChiavi = readInputStreamAsString(is, "utf-8", -1);
			is.close();
			JSONObject json = new JSONObject(jsonChiavi);
			JSONArray elencoChiavi = json.getJSONArray("ElencoChiavi");

			MSxRequest req = new MSxRequest();

			req.setCommand(command);
			// The same preference moves PutKeyArchivio from version 4 to 5, so both commands must
			// change together.
			if (Preferences.getInstance().isSyncOnlyNotEmptyFields()) {
				req.setVersione(4); // invia solo i campi non vuoti
			}
			else {
				req.setVersione(3);
			}
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("CodiceArch", sync.codiceArchivio);
			req.addArgument("Stampa", false);
			req.addArgument("ElencoChiavi", elencoChiavi);

			req.getJsonString();

			// Registra lo step di sincronizzazione
			if (syncJson) {
				step = new SyncStep();
				step.setName(command);
				step.setDescription("Upload record chiavi auto");
				step.setType(SyncStep.VALUE_TYPE_REQUEST);
				step.setKeyType(SyncStep.VALUE_KEYTYPE_AUTO);
				step.setRes(new SyncRes());
				step.setKeySet(sNomeArrayChiaviDaLeggere);
				step.setKeySetLen(elencoChiavi.length());
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSize() + 1);
			}

			// Esegui comando
			MSxResponse response = postJsonString(url, req);

			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
			log('d', "PM_MSxChannel", "Comando " + command + " eseguito con successo");

			response.getHTTPResponse();
			// Recupero i valori da brileria
			String r = response.getResultString();
			JSONObject o = new JSONObject(r);
			JSONArray elencoChiaviConSuccesso = o.optJSONArray("ElencoChiavi");
			if(elencoChiaviConSuccesso == null) {
				elencoChiaviConSuccesso = new JSONArray();
			}
			JSONArray elencoChiaviConErrore = o.optJSONArray("ErroriChiavi");
			if(elencoChiaviConErrore == null) {
				elencoChiaviConErrore = new JSONArray();
			}

			String sPercorsoDirJson = getPathInDirJson(new String[] { codiceArchivio });
			String fileNameJson = getFileNameForResponseJson(new String[] { command, codiceArchivio, sNomeArrayChiaviDaLeggere });
			// Salva la risposta su file
			writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);
			// The response text is recorded as a NEW operation as received, even when ErroriChiavi
			// is not empty.
			controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.NEW);

			// NewKeyArchivio passes 2 to the metadata update below, while PutKeyArchivio passes 1.
			String sPercorsoFileJson = sPercorsoDirJson + File.separator + fileNameJson;
			if (syncJson) {
				step.getRes().setPath(sPercorsoFileJson);
				step.getRes().setNumChiaviOk(elencoChiaviConSuccesso.length());
				step.getRes().setNumChiaviConErrore(elencoChiaviConErrore.length());
			}
            
			// Aggiorna Chiavi metadati su db
			MxRuntime.getRuntime().sync_UpdateChiaviMetadatiApp(nomeArchivio, 2, "ElencoChiavi", "ErroriChiavi", sPercorsoFileJson, "");

		} catch (Exception e) {
			throw _handleException(e, syncStepContainer, step, false);
		}

	}
	
	/**
	 * Works in two phases: a native extraction of the keys for the array name into a file, then
	 * the upload of that list. Only "PxpVar" and "PxpIns" are accepted; anything else throws
	 * before any step is registered.
	 */
	private void _passPutKeyArchivio(Sync sync, String sPercorsoJsonChiaviDaLeggere, String sNomeArrayChiaviDaLeggere,
			SyncStepContainer syncStepContainer)
	{
		if ( (! sNomeArrayChiaviDaLeggere.equals("PxpVar")) && (! sNomeArrayChiaviDaLeggere.equals("PxpIns")) ) {
			throw new RuntimeException("Nome array non gestito: " + sNomeArrayChiaviDaLeggere);
		}
		
		String url = getUrl();
		getSiglaAzienda();
		getDataAzienda();
		String codiceApp = getCodiceApp();
		getChkApp();
		String codiceArchivio = sync.codiceArchivio;
		String nomeArchivio = codiceArchivio;

		String command = "PutKeyArchivio";
		SyncStep step = null;
		
		try {
			// The file name includes the array name, so PxpIns and PxpVar for the same archive
			// never share an extraction file.
			String sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[] { "elencochiavi", command, nomeArchivio, sNomeArrayChiaviDaLeggere });
			String sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[] { nomeArchivio, sNomeFileJsonElencoChiavi });
			 
			log('d', "PM_MSxChannel", "Prima di Recupero valori chiavi create da Brileria con valori modificati localmente: " + nomeArchivio
					+ " " + sNomeArrayChiaviDaLeggere
					+ " json input: " + sPercorsoJsonChiaviDaLeggere
					+ " json output: " + sPercorsoFileJsonElencoChiavi);

			if (syncJson) {
				// This native step is marked successful only after sync_getElencoDatiArchiviApp
				// returns. If that call throws, this step is the one handed to _handleException.
				step = new SyncStep(SyncStep.VALUE_TYPE_NATIVE, "sync_getElencoDatiArchiviApp", "", null);
				step.setKeyType(SyncStep.VALUE_KEYTYPE_MANUAL);
				step.setKeySet(sNomeArrayChiaviDaLeggere);
				step.setRes(new SyncRes());
				syncStepContainer.getSteps().add(step);
				// Size is taken from the list length here instead of being incremented.
				syncStepContainer.setSize(syncStepContainer.getSteps().size());
			}

			MxRuntime.getRuntime().sync_getElencoDatiArchiviApp(nomeArchivio, false, sNomeArrayChiaviDaLeggere, sPercorsoJsonChiaviDaLeggere,
					"ElencoChiavi", "", sPercorsoFileJsonElencoChiavi);
			if (syncJson) step.getRes().setSuccess(true);

			log('d', "PM_MSxChannel", "Dopo Recupero valori chiavi create da Brileria con valori modificati localmente: " + nomeArchivio
					+ " " + sPercorsoFileJsonElencoChiavi);

			BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
			String jsonChiavi = readInputStreamAsString(is, "utf-8", -1);
			is.close();
			JSONObject json = new JSONObject(jsonChiavi);
			JSONArray elencoChiavi = json.getJSONArray("ElencoChiavi");
			
			MSxRequest req = new MSxRequest();

			req.setCommand(command);
			if (Preferences.getInstance().isSyncOnlyNotEmptyFields()) {
				req.setVersione(5); // invia solo i campi non vuoti
			}
			else {
				req.setVersione(4);
			}
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("CodiceArch", sync.codiceArchivio);
			boolean isInserimento = false;
			// Inserimento is true only for PxpIns. The same flag picks INS or VAR for controlloApp
			// below.
			if (sNomeArrayChiaviDaLeggere.equals("PxpIns")) {
				isInserimento = true;
			}
			req.addArgument("Inserimento", isInserimento);
			req.addArgument("Stampa", false);
			req.addArgument("ElencoChiavi", elencoChiavi);

			req.getJsonString();
			// Registra lo step di sincronizzazione
			if (syncJson) {
				// Reassigning step leaves the native step with only its success flag. The path and
				// counts below go to this request step.
				step = new SyncStep(SyncStep.VALUE_TYPE_REQUEST, command, "", null);
				step.setKeySet(sNomeArrayChiaviDaLeggere);
				step.setRes(new SyncRes());
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSteps().size());
			}

			// Esegui comando
			MSxResponse response = postJsonString(url, req);

			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
			log('d', "PM_MSxChannel", "Comando " + command + " eseguito con successo");
			// Success is set before the response is parsed, so a later parse or file error reaches
			// _handleException with this step already marked successful.
			if (syncJson) step.getRes().setSuccess(true);

			// Recupero i valori da brileria
            response.getHTTPResponse();
			String r = response.getResultString();
			JSONObject o = new JSONObject(r);
			JSONArray chiaviConValore = o.optJSONArray("ElencoChiavi");
			if(chiaviConValore == null) {
				chiaviConValore = new JSONArray();
			}
			JSONArray chiaviConErrore = o.optJSONArray("ErroriChiavi");
			if(chiaviConErrore == null) {
				chiaviConErrore = new JSONArray();
			}
			int numeroChiaviConValore = chiaviConValore.length();
			int numeroChiaviConErrore = chiaviConErrore.length();
			int numeroChiaviTotali = numeroChiaviConValore + numeroChiaviConErrore;
			
			String sPercorsoDirJson = getPathInDirJson(new String[] { codiceArchivio });
			String fileNameJson = getFileNameForResponseJson(new String[] { command, codiceArchivio, sNomeArrayChiaviDaLeggere });
			writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);
			// Registra le operazioni in controlloApp
            if (isInserimento) {
                controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.INS);
            } else {
                controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.VAR);
            }
			// From here the variable points to the saved server response, not the extracted
			// request list, and the metadata update below reads this file.
			sPercorsoFileJsonElencoChiavi = sPercorsoDirJson + File.separator + fileNameJson;
			if (syncJson) {
				step.getRes().setPath(sPercorsoFileJsonElencoChiavi);
				step.getRes().setNumChiaviOk(numeroChiaviConValore);
				step.getRes().setNumChiaviConErrore(numeroChiaviConErrore);
			}
            
			// Aggiorna Chiavi metadati su db
			MxRuntime.getRuntime().sync_UpdateChiaviMetadatiApp(nomeArchivio, 1, "ElencoChiavi", "ErroriChiavi", sPercorsoFileJsonElencoChiavi, "");

		} catch (Exception e) {
			throw _handleException(e, syncStepContainer, step, false);
		}
	}
	
	/**
	 * Uploads keys of inserted records through PutKeyArchivio with Inserimento true.
	 */
	private void _passSincArchivioPxpIns(Sync sync, String sPercorsoJsonChiaviDaLeggere,
			SyncStepContainer syncStepContainer)
	{
		_passPutKeyArchivio(sync, sPercorsoJsonChiaviDaLeggere, "PxpIns", syncStepContainer);
	}

	/**
	 * Uploads keys of changed records through PutKeyArchivio with Inserimento false.
	 */
	private void _passSincArchivioPxpVar(Sync sync, String sPercorsoJsonChiaviDaLeggere,
			SyncStepContainer syncStepContainer)
	{
		_passPutKeyArchivio(sync, sPercorsoJsonChiaviDaLeggere, "PxpVar", syncStepContainer);
	}

	/**
	 * Runs a named label of a collage on the server. Unlike the pass* commands, this request
	 * carries SiglaAzienda, Data and ChkApp. Returns the result path when returnPathFile is true,
	 * otherwise the result text.
	 */
	private String _sprixExecCollageServer(String nomeCollage, String nomeEtichetta,
			String codiceAppEstensione, String jsonInput, boolean returnPathFile)
	{
		String command = "EseguiEticCollageRemoto";
		try {
			String url = getUrl();
			String siglaAzienda = getSiglaAzienda();
			String dataAzienda = getDataAzienda();
			String codiceApp = getCodiceApp();
			String chkApp = getChkApp();

			MSxRequest req = new MSxRequest();
			req.setCommand(command);
			req.setVersione(2);
			req.addArgument("SiglaAzienda", siglaAzienda);
			req.addArgument("Data", dataAzienda);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("ChkApp", chkApp);
			// Il codice app estensione e' facoltativo
			if ((codiceAppEstensione != null) && (codiceAppEstensione.length() > 0)) {
				req.addArgument("CodiceAppEst", codiceAppEstensione);
			}
			req.addArgument("NomeCollage", nomeCollage);
			req.addArgument("NomeEtichetta", nomeEtichetta);
			// Null or empty input becomes "{}", so DatiInput is always a JSON object. Any other
			// text must parse as an object, or the exception is handled below.
			String jsonInputText = ((jsonInput == null) || jsonInput.isEmpty()) ? "{}" : jsonInput;
			JSONObject json = new JSONObject(jsonInputText);
			req.addArgument("DatiInput", json);
			req.getJsonString();
			MSxResponse response = postJsonString(url, req);

            response.getHTTPResponse();
			Log.e("PM_MSxChannel", "Risposta a " + command);
			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}

			return returnPathFile ? response.getResultPath() : response.getResultString();

		} catch (Throwable e) {
			logAlways('e', "PM_MSxChannel", "Il comando " + command + " ha sollevato una eccezione");
			throw _handleException(e, null, null, false);
		}
	}

	/**
	 * Delegates unchanged to _sprixPutOrNewOrAutoKeyArchivio.
	 */
	private List<MxDBObject> _sprixSincArchivio(final Sync sync, final PutOrNewOrAutoKey cmd, boolean withPrint,
												final String printType, boolean isDoc, final String sJsonChiaviConDati)
	{
		List<MxDBObject> result = _sprixPutOrNewOrAutoKeyArchivio(sync, cmd, withPrint, printType, isDoc, sJsonChiaviConDati);
		return result;
	}
	
	private ArrayList jsonResponsePutKeyArchivioSprixToList(String jsonString)
	{
		ArrayList list = new ArrayList();
		try {
			JSONObject json = new JSONObject(jsonString);
			json.optJSONArray("ElencoChiavi");
			json.optJSONArray("ErroriChiavi");
			json.optJSONArray("ElencoStampe");
			json.optJSONArray("ErroriStampe");

		} catch (Exception e) {
			// Ignore
		}
		return list;
	}
	
	/**
	 * Sends TestSincRecArchivio with the archive check code. sJsonChiaviConDati must be JSON array
	 * text; otherwise the parse exception goes to _handleException. The response is only logged at
	 * debug level and is neither returned nor saved.
	 */
	private void _sprixTestSincRecArchivio(Sync sync, String sJsonChiaviConDati)
	{
		try {			
			getUrl();
			String siglaAzienda = getSiglaAzienda();
			String dataAzienda = getDataAzienda();
			String codiceApp = getCodiceApp();
			String chkApp = getChkApp();
			String codiceArchivio = sync.codiceArchivio;
			String chkArchivio = sync.chkArchivio;

			String command = "TestSincRecArchivio";

			MSxRequest req = new MSxRequest();
			req.setCommand(command);
			req.setVersione(1);
			req.addArgument("SiglaAzienda", siglaAzienda); 
			req.addArgument("Data", dataAzienda);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("ChkApp", chkApp);
			req.addArgument("CodiceArch", codiceArchivio);
			req.addArgument("ChkArch", chkArchivio);
			// Array text such as "[]" still sends the request with an empty ElencoChiavi.
			JSONArray jsonArrayChiaviConDati = new JSONArray(sJsonChiaviConDati);
			req.addArgument("ElencoChiavi", jsonArrayChiaviConDati);
            MSxResponse response = postJsonString(getUrl(), req);
            if (response.isError()) {
            	logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
            }
            log('d', "PM_MSxChannel", "Comando " + command + " eseguito con successo");
            response.getHTTPResponse();
            // Recupero i valori da brileria
            String r = response.getResultString();
			log('d', "PM_MSxChannel", "Risposta: " + r);
           
        } catch (Exception e) {
        	throw _handleException(e, null, null, false);
        }
	}
}
