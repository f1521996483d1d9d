package net.brileria.passmobile.net;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import net.brileria.passmobile.global.GlobalUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Channel to the sync server: builds the JSON command for one archive, posts it, saves the
 * response JSON under the archive's folder, and then updates the local archive data from that
 * saved file.
 */
public class MSxChannel {

	// Cartella temporanea dell'applicazione, utilizzata per i file delle stampe
	public String _currentAppTempDirPath = "";
	// Cartella dell'applicazione, utilizzata per conservare i json delle risposte putKey/NewKey/AutoKey
	public String _currentAppSprixJSONDirPath = "";
	/**
	 * When true, each local step is also recorded in the SyncStepContainer, so its result can be
	 * reported.
	 */
	private boolean syncJson = true;
	// Helper class to manage the PutKey, NewKey or AutoKey command
	public class PutOrNewOrAutoKey {
		
		public static final int UNDEFINED = 0;
		public static final int PUT_KEY = 1;
		public static final int NEW_KEY = 2;
		public static final int AUTO_KEY = 3;
		
		private int command = UNDEFINED;

		/**
		 * "R" and "L" both map to PutKey. Any other code leaves UNDEFINED, for which all three
		 * is-methods return false. A null creatoDa throws NullPointerException.
		 */
		public PutOrNewOrAutoKey(String creatoDa) {
			if(creatoDa.equals("R") || creatoDa.equals("L"))
				command = PUT_KEY;
			else if (creatoDa.equals("A"))
				command = NEW_KEY;	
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

	public interface EventListener {

		void onEvent(String activityBarHelp, Event event);

	}

	
	@SuppressWarnings("unused")
	private List<MxDBObject> _sprixPutOrNewOrAutoKeyArchivio(
			Sync sync,
			PutOrNewOrAutoKey command,  
			boolean stampa, 
			String tipoStampa,
			boolean isDocumenti,
			String sJsonChiaviConDati) {
		
		try {

			// Invia al server le chiavi con i dati (NewKey, AutoKey o PutKey), salva la risposta
			// in un file json e aggiorna di conseguenza i dati locali dell'archivio.

			getUrl();
			String siglaAzienda = getSiglaAzienda();
			String data = getDataAzienda();
			String codiceApp = getCodiceApp();
			String chkApp = getChkApp();
			String codiceArchivio = sync.codiceArchivio;
			String chkArchivio = sync.chkArchivio;
			
			//-------------------------------------------------------------------------
			
			String command2 = "";

			if (command.isNewKey())
				command2 = "NewKeyArchivio";
			else
				if (command.isAutoKey())
					command2 = "AutoKeyArchivio";
				else 
					command2 = "PutKeyArchivio";
			
			//-------------------------------------------------------------------------

			// Creo il comando JSON
			MSxRequest req = new MSxRequest();
			req.setCommand(command2);

			// la versione dipende dal comando e dalla sincronizzazione dei soli campi non vuoti
			if (command.isNewKey()) {
				if (Preferences.getInstance().isSyncOnlyNotEmptyFields()) {
					req.setVersione(4);
				} else {
					req.setVersione(3); 
				}
			} else if (command.isAutoKey()) {
				req.setVersione(3);
			} else {
				if (Preferences.getInstance().isSyncOnlyNotEmptyFields()) {
					req.setVersione(5);
				} else {
					req.setVersione(4);
				}
			}

			req.addArgument("SiglaAzienda", siglaAzienda);
			req.addArgument("Data", data);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("ChkApp", chkApp);
			req.addArgument("CodiceArch", codiceArchivio);
			req.addArgument("ChkArch", chkArchivio);

			if (command2.equals("PutKeyArchivio")) {
			}

			// AutoKey never sends Stampa, so the server returns no print for it.
			if (command.isPutKey() || command.isNewKey()) {
				if (stampa) {
					req.addArgument("Stampa", true);
					req.addArgument("TipoStampa", tipoStampa);
				} else {
					req.addArgument("Stampa", false);	
				}

			}

			JSONArray jsonArrayChiaviConDati = new JSONArray(sJsonChiaviConDati);
			jsonArrayChiaviConDati.length();

			req.addArgument("ElencoChiavi", jsonArrayChiaviConDati);

			String chiaveDocOriginale = "";
			if(isDocumenti) {

				// For documents the array must hold at least one element with a "Chiave" field,
				// otherwise getJSONObject/getString throw. That key is kept as a fallback in case
				// the server gives no new key.
				JSONObject jDocDaSincronizzare = jsonArrayChiaviConDati.getJSONObject(0);
				chiaveDocOriginale = jDocDaSincronizzare.getString("Chiave");
			}

			req.getJsonString();

			
			
			MSxResponse response = postJsonString(getUrl(), req);

			if (response.isError()) {

				logAlways('e', "PM_MSxChannel" , "Comando "+command2+" non eseguito a causa di un errore");
				throw new MSxNetworkException(response);

			} else {

				log('d', "PM_MSxChannel" ,"Comando "+command2+" eseguito con successo");

				response.getHTTPResponse();

				String r = response.getResultString();
				JSONObject jsonResponse = new JSONObject(r);

				JSONArray jaElencoChiavi = jsonResponse.optJSONArray("ElencoChiavi");
				JSONArray jaErroriChiavi = jsonResponse.optJSONArray("ErroriChiavi");

				int numeroElencoChiavi = jaElencoChiavi == null ? 0 : jaElencoChiavi.length();
				int numeroErroriChiavi = jaErroriChiavi == null ? 0 : jaErroriChiavi.length();

				// The response is written to disk before the local update, because the runtime
				// calls below read the keys from that file path and not from the string.
				String sPercorsoDirJson = _currentAppSprixJSONDirPath + File.separator + codiceArchivio;
				String fileNameJson = getFileNameForResponseJson(new String[] {
					command2, 
					codiceArchivio, 
					"ElencoChiavi"
				});
				String sPercorsoFileJsonElencoChiavi = writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);

				if(command.isNewKey()) {

					controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.NEW);
					MxRuntime.getRuntime().sync_UpdateChiaviMetadatiApp(codiceArchivio, 2, "ElencoChiavi", "ErroriChiavi", sPercorsoFileJsonElencoChiavi, "");
				} else {
					if(command.isAutoKey()) {
						controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.NEW);
						MxRuntime.getRuntime().sync_putDatiArchiviApp(codiceArchivio, false, true, "ElencoChiavi", sPercorsoFileJsonElencoChiavi);
					} else {
						// PutKey
						controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.VAR);
						MxRuntime.getRuntime().sync_UpdateChiaviMetadatiApp(codiceArchivio, 1, "ElencoChiavi", "ErroriChiavi", sPercorsoFileJsonElencoChiavi, "");	
					}
				}

				// Runs only after addPostSyncApp has queued this response, so the event sees the
				// current operation.
				controlloApp.getInstance().eseguiEventoPostSync();

				ArrayList<MxDBObject> list = new ArrayList<MxDBObject>();
				MxDBObject o = new MxDBObject();
				// A result counts as success only with exactly one accepted key and no errors, or
				// with an empty response. With exactly one error only ErroreChiave is filled. In
				// any other mix the returned object has no ErroreChiave property at all.
				if (numeroElencoChiavi + numeroErroriChiavi == 1 && numeroElencoChiavi == 1 ||
						numeroElencoChiavi == 0 && numeroErroriChiavi == 0) {

					o.setPropertyValue("ErroreChiave", "");
					
					if(isDocumenti) {

						String chiaveDocFinale = "";
						if (numeroElencoChiavi == 1) {
							JSONObject jDocSincronizzato = jaElencoChiavi.getJSONObject(0);

							chiaveDocFinale = jDocSincronizzato.optString("ChiaveNuova");
						}

						// An empty or missing "ChiaveNuova" means the key is unchanged, so the
						// document number is looked up with the original key.
						String cCHiaveFinaleDaUtilizzare = chiaveDocFinale.isEmpty() ? chiaveDocOriginale : chiaveDocFinale;
						int numDoc = MxRuntime.getRuntime().getNumDocPerSRVSYNCDOC(codiceArchivio, cCHiaveFinaleDaUtilizzare);
						o.setPropertyValue("NumDoc", numDoc);

					}

					if(stampa) {

						JSONArray jaElencoStampe = jsonResponse.optJSONArray("ElencoStampe");
						JSONArray jaErroriStampe = jsonResponse.optJSONArray("ErroriStampe");

						int numeroElencoStampe = jaElencoStampe == null ? 0 : jaElencoStampe.length();
						int numeroErroriStampe = jaErroriStampe == null ? 0 : jaErroriStampe.length();

						if (numeroElencoStampe + numeroErroriStampe == 1 && numeroElencoStampe == 1) {

							// preparo la stampa
							String timeStampWithOnlyNumbers = GlobalUtils.getTimeStampWithOnlyNumbers();
							int index = 0;
							// With index 0 the file name is "stp1_" + timestamp + ".pdf", for
							// example stp1_<digits>.pdf in the temp folder.
							String pathFileStampa = _currentAppTempDirPath + File.separator + "stp" + (index + 1) + "_" + timeStampWithOnlyNumbers + ".pdf";

							o.setPropertyValue("ErroreStampa", "");
							
							JSONObject jStampa = jaElencoStampe.getJSONObject(index); // c'e' una sola stampa
							Object fileContentInBase64 = jStampa.opt("FileStampaPdf");
							// il pdf arriva in piu' chunk base64
							boolean isFileStampaPdfPresente = false;

							// Only an array of base64 chunks is decoded, each chunk separately and
							// appended in order. Any other form of FileStampaPdf leaves
							// PathFileStampa empty.
							if (fileContentInBase64 instanceof JSONArray) {
								
								BufferedOutputStream outputStreamContenuto = new BufferedOutputStream(new FileOutputStream(pathFileStampa));
								JSONArray base64chunks = (JSONArray) fileContentInBase64;

								for(int i = 0; i < base64chunks.length(); i++) {
									outputStreamContenuto.write(Base64.decode(base64chunks.getString(i), Base64.DEFAULT));
								}
								outputStreamContenuto.flush();
								outputStreamContenuto.close();
								isFileStampaPdfPresente = true;
							}

							if(isFileStampaPdfPresente) {
								o.setPropertyValue("PathFileStampa", pathFileStampa);
							} else {
								o.setPropertyValue("PathFileStampa", "");
							}
						} else {
							// A single print error is reported in ErroreStampa. Any other count
							// leaves ErroreStampa unset.
							if (numeroElencoStampe + numeroErroriStampe == 1 && numeroErroriStampe == 1) {
								o.setPropertyValue("ErroreStampa", jaErroriStampe.getJSONObject(0).optString("Errore"));
							}
						}
					}

				} else {
					if (numeroElencoChiavi + numeroErroriChiavi == 1 && numeroErroriChiavi == 1) {
						String errore = jaErroriChiavi.getJSONObject(0).optString("Errore");
						errore += " (" + codiceArchivio + " " + jaErroriChiavi.getJSONObject(0).optString("Chiave") + ")";
						o.setPropertyValue("ErroreChiave", errore);
					} 
				}
				list.add(o);
				
				return list;
			}

		} catch (Exception e) {
			// Every failure, including the server error thrown above, leaves through
			// _handleException with no step to mark.
			throw _handleException(e, null, null, false);
		}

	}


	/**
	 * Deletes on the server the keys listed in the "PxpDel" array of the given file, then removes
	 * locally the keys returned in the response's ElencoChiavi. Both the request body and the
	 * response are saved as JSON files under the archive's folder.
	 */
	private void _passSincArchivioPxpDel(
			Sync sync,
			String sPercorsoJsonChiaviDaCancellare
			) {

		getUrl();
		getSiglaAzienda();
		getDataAzienda();
		String codiceApp = getCodiceApp();
		getChkApp();
		String codiceArchivio = sync.codiceArchivio;
		String nomeArchivio = codiceArchivio;

		try {

			String command = "DelKeyArchivio";

			// The file is read in full as UTF-8 (-1 sets no length limit).
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(
					new File(sPercorsoJsonChiaviDaCancellare)));
			String jsonChiaviDaCancellare = 
					readInputStreamAsString(is, "utf-8", -1);
			is.close();

			JSONObject json = new JSONObject(jsonChiaviDaCancellare);
			JSONArray elencoChiavi = json.getJSONArray("PxpDel");

			MSxRequest req = new MSxRequest();
			req.setCommand(command);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("CodiceArch", sync.codiceArchivio);
			req.addArgument("ElencoChiavi", elencoChiavi);

			String body = req.getJsonString();

			// scrivo il body
			String sPercorsoDirJson = getPathInDirJson(new String[] {
				codiceArchivio	
			});
			String fileNameJson = getFileNameForRequestJson(new String[] {
				command, 
				codiceArchivio
			});
			writeByteArrayToFileInDir(body.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);


			MSxResponse response = postJsonString(getUrl(), req);
			if (response.isError()) {
				logAlways('e', "PM_MSxChannel" , "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);

			} else {

				log('d', "PM_MSxChannel" ,"Comando "+command+" eseguito con successo");
				response.getHTTPResponse();
				String r = response.getResultString();

				// scrivo la response (json delle chiavi da cancellare localmente)
				fileNameJson = getFileNameForResponseJson(new String[] {
					command, 
					codiceArchivio,
					"PxpDel"
				});
				String sPercorsoJsonChiaviDaCancellareLocalmente = writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);
				controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.DEL);
				MxRuntime.getRuntime().sync_delDatiArchiviApp(nomeArchivio, false, "ElencoChiavi", "ErroriChiavi", sPercorsoJsonChiaviDaCancellareLocalmente);

			}

		} catch (Exception e) {
			throw _handleException(e, null, null, false);
		}

	}


	private void _passSincArchivioAppDel(
			Sync sync,
			String sPercorsoJsonChiaviDaCancellare,
			String sNomeArrayChiaviDaCancellare,
			SyncStepContainer syncStepContainer
		) {

		// Only these two array names are accepted. This is checked before any step is created or
		// any data is touched.
		if (!(sNomeArrayChiaviDaCancellare.equals("AppDel") || sNomeArrayChiaviDaCancellare.equals("AppDelAnno"))) {
			throw new RuntimeException("Nome array non gestito: " + sNomeArrayChiaviDaCancellare);
		}

		String codiceArchivio = sync.codiceArchivio;
		String nomeArchivio = codiceArchivio;

		SyncStep step = null;

		try {

			if (syncJson) {
				step = new SyncStep(SyncStep.VALUE_TYPE_NATIVE, "sync_delDatiArchiviApp", "", null);
				// The step is labelled "AppDel" for both accepted array names.
				step.setKeySet("AppDel");
				step.setRes(new SyncRes());
				syncStepContainer.getSteps().add(step);
				// The container size is kept equal to the number of steps after each add.
				syncStepContainer.setSize(syncStepContainer.getSteps().size());
			}

			MxRuntime.getRuntime().sync_delDatiArchiviApp(nomeArchivio, true, sNomeArrayChiaviDaCancellare, "", sPercorsoJsonChiaviDaCancellare);

			// step is null when syncJson is false, so it is only touched under the same flag.
			if(syncJson) {
				step.getRes().setSuccess(true);
			}

		} catch (Exception e) {

			// step may be null here, either when syncJson is false or when creating the step
			// failed.
			throw _handleException(e, syncStepContainer, step, false);

		}

	}

	private void _passSincArchivioAppVar(
			Sync sync,
			JSONArray appVar, int appVarLen,
			SyncStepContainer syncStepContainer,
			EventListener listener
			) {

		// Whole-record pass: true with null campi means full keys, unlike the field-level AppVar
		// pass below.
		_passGetKeyOrCampiArchivio(
			appVar, 
			appVarLen, 
			"AppVar", 
			sync.codiceArchivio, 
			sync.chkArchivio,
			true,
			null,
			syncStepContainer,
			listener
		);

	}


	private void _passSincArchivioAppIns(
			Sync sync,
			JSONArray appIns, int appInsLen,
			SyncStepContainer syncStepContainer,
			EventListener listener
			) {

		_passGetKeyOrCampiArchivio(
			appIns,
			appInsLen,
			"AppIns",
			sync.codiceArchivio,
			sync.chkArchivio,
			true,
			null,
			syncStepContainer,
			listener
		);

	}


	private void _passSincArchivioAppVarCampi(
			JSONArray appVarCampi, int appVarCampiLen,
			JSONArray campi,
			String codiceArchivio, String chkArchivio,
			SyncStepContainer syncStepContainer,
			EventListener listener
			) {

		// Same "AppVar" set as the whole-record pass, but limited to the given fields.
		_passGetKeyOrCampiArchivio(
				appVarCampi, 
				appVarCampiLen, 
				"AppVar", 
				codiceArchivio, 
				chkArchivio, 
				false, // da campi
				campi, 
				syncStepContainer, 
				listener
		);

	}


}
