package net.brileria.passmobile.net;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.SyncRes;
import net.brileria.passmobile.SyncStep;
import net.brileria.passmobile.SyncStepContainer;
import net.brileria.passmobile.global.GlobalInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSxChannel {


	private boolean syncJson = true;
	public String _currentAppJSONDirPath = "";
	public String _currentAppJSONAttachmentsDirPath = "";
	public String _currentAppAttachmentsDirPath = "";

	private class RequestResponse {
		public static final int OUTPUT_TYPE_FILE = 2;
		public static final int OUTPUT_TYPE_STRING = 1;
		public String outputDirPath;
		public String outputFileName;
		public String outputFilePath;
		public String outputString;
		public int outputType;
		public MSxRequest request;
		public MSxResponse response;
	}

	public interface EventListener {
		public void onEvent(String logger, Event event);
	}


	private void passGetArchivio(String url, String siglaAzienda, boolean apriAzienda,
								 String data, String app, String archiviAppChecksum, String archivio,
								 String archivioChecksum,
								 RequestResponse reqResp, SyncStepContainer syncStepContainer)   {
		String command = "GetArchivio";
		SyncStep step = null;
		try   {
			// The company code and date are sent only when preRequest returns false.
			boolean specificaAzienda = !preRequest(syncStepContainer, false);

			MSxRequest req = new MSxRequest();
			req.setCommand(command);
			// Version 3 is requested when only non-empty fields are to be synced, otherwise
			// version 2.
			if (Preferences.getInstance().isSyncOnlyNotEmptyFields())
				req.setVersione(3);
			else
				req.setVersione(2);
			req.addArgument("CodiceApp", app);
			req.addArgument("ChkApp", archiviAppChecksum);
			req.addArgument("CodiceArch", archivio);
			req.addArgument("ChkArch", archivioChecksum);
			if (specificaAzienda)   {
				req.addArgument("SiglaAzienda", getSiglaAzienda());
				req.addArgument("Data", getDataAzienda());
			}
			String body = req.getJsonString();
			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + body);


			// The step is registered before the request so that a failure can be recorded on it.
			// When syncJson is false, step stays null and that null is passed to
			// handleExceptionIdSessione.
			if (syncJson)   {
				step = new SyncStep(SyncStep.VALUE_TYPE_REQUEST, command, "Download record tabella", null);
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSteps().size());
			}

			MSxResponse response = postJsonString(url, req);
			if (!response.isError())  {
				String hr = response.getHTTPResponse();

				String resultString = response.getResultString();
				if (syncJson)   {
					SyncRes res = new SyncRes(true, "", null, null);
					step.setRes(res);
				}
				// Only the file output type saves the response. It goes under a subfolder named
				// after the archive in lowercase.
				if (reqResp.outputType == RequestResponse.OUTPUT_TYPE_FILE)  {

					log('d', "PM_MSxChannel", "Risposta a " + command + ": " + hr + " "
							+ resultString.length() + " caratteri\n" + resultString);

					String fileNameJson = getFileNameForResponseJson(new String[]{command, archivio});
					String filePathJson = writeByteArrayToFileInDir(resultString.getBytes("utf-8"), fileNameJson, getPathInDirJson(new String[]{archivio}));
					reqResp.outputFilePath = filePathJson;
				}
			} else   {
				if (syncJson)   {
					SyncRes res = new SyncRes(false, response.getErrorString(true), null, null);
					step.setRes(res);
				}
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
		} catch (Exception ex)   {
			throw handleExceptionIdSessione(ex, syncStepContainer, step);
		}
    }

	/**
	 * The whole name is lowercased. Example: prefix "response" with {"GetFile","CLI","2"} gives
	 * "response_getfile_cli_2.json".
	 */
	private String _getFileName(String pref, String[] words, String suff) {
		StringBuffer s = new StringBuffer();
		s.append(pref);
		for (int i = 0; i < words.length; i++) {
			s.append("_" + words[i]);
		}
		s.append("." + suff);
		return s.toString().toLowerCase();
	}

	/**
	 * Costruisce il nome di un file json con prefisso "native"
	 * @param words la sequenza di parole chiave da mettere nel nome del file
	 */
	public String getFileNameForNativeJson(String[] words) {
		return _getFileName("native", words, "json");
	}

	/**
	 * Costruisce il nome di un file usato per serializzare una MSxRequest
	 * @param words la sequenza di parole chiave da mettere nel nome del file
	 */
	private String getFileNameForRequestJson(String[] words) {
		return _getFileName("request", words, "json");
	}

	/**
	 * Costruisce il nome di un file usato per serializzare una MSxResponse
	 * @param words la sequenza di parole chiave da mettere nel nome del file
	 */
	public String getFileNameForResponseJson(String[] words) {
		return _getFileName("response", words, "json");
	}

	/**
	 * Costruisce il percorso di cartella dove salvare i vari file json dell'applicazione corrente,
	 * aggiungendo alla cartella json della app le sottocartelle indicate, in minuscolo
	 */
	public String getPathInDirJson(String[] DirJsonPaths) {
		// Subfolder names are lowercased to match the lowercase file names. Example: {"CLI"} gives
		// the JSON folder followed by "/cli".
		StringBuilder sPercorsoInDirJson = new StringBuilder();
		sPercorsoInDirJson.append(_currentAppJSONDirPath);
		for (int i= 0; i < DirJsonPaths.length; i++)  {
			String DirJsonPath = DirJsonPaths[i];
			sPercorsoInDirJson.append(File.separator + DirJsonPath.toLowerCase());
		}
		return sPercorsoInDirJson.toString();
	}
    private void passGetVarGenerali(String url, String siglaAzienda, boolean apriAzienda, String data)  {
    	String command = "GetVarGenerali";
    	try   {
    		boolean specificaAzienda = !preRequest(false);

    		MSxRequest req = new MSxRequest();
            req.setCommand(command);
            if (specificaAzienda)   {
	            req.addArgument("SiglaAzienda", getSiglaAzienda());
	            req.addArgument("Data", getDataAzienda());
            }

            String body = req.getJsonString();
	        log('d', "PM_MSxChannel", "----------");
	        log('d', "PM_MSxChannel", "Richiesta:\n" + body);

	        MSxResponse response = postJsonString(url, req);
            if (!response.isError())  {
                String hr = response.getHTTPResponse();
                String resultString = response.getResultString();

				log('d', "PM_MSxChannel", "Risposta a " + command + ": " + hr + " "
						+ resultString.length() + " caratteri\n" + resultString);

				String fileNameJson = getFileNameForResponseJson(new String[]{command});
				// This response is saved directly in the app's JSON folder, not in a subfolder.
				writeByteArrayToFileInDir(resultString.getBytes("utf-8"), fileNameJson, _currentAppJSONDirPath);
            } else   {
	            logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
            }
    	} catch (Exception ex)   {
			throw handleExceptionIdSessione(ex, null, null);
    	}
    }
	/**
	 * Ritorna il percorso assoluto locale dell'allegato a partire dal suo percorso assoluto
	 * sul gestionale
	 */
	public String getClientAbsolutePathFromGestAbsolutePath(String getAbsolutePath) {
		// The relative part keeps the file name and is rooted at the app's attachments folder.
		String path = _currentAppAttachmentsDirPath + File.separator + getClientRelativePathFromGestAbsolutePath(getAbsolutePath, true);
		return path;
	}
	public String getClientRelativePathFromGestAbsolutePath(String gestAbsolutePath, boolean withFileName) {
		String clientRelativePath = "";

		String dirAziendaGest = getSiglaAzienda();

		String fileSeparatorGest = "";
		// A path containing any "/" is split only on "/", otherwise only on "\". StringTokenizer
		// drops empty segments, so leading or doubled separators add nothing.
		if (gestAbsolutePath.indexOf("/") >= 0) {
			fileSeparatorGest = "/";
		} else {
			fileSeparatorGest = "\\";
		}
		StringTokenizer st = new StringTokenizer(gestAbsolutePath, fileSeparatorGest);
		ArrayList subPaths = new ArrayList();
		while (st.hasMoreTokens()) {
			subPaths.add(st.nextToken());
		}
		// senza nome file si salta l'ultimo elemento del percorso
		boolean canJump = false;
		if (!withFileName) {
			canJump = true;
		}
		// Walks the path from the last segment backwards and stops at the first segment equal to
		// the company code, ignoring case. Example: "C:\dati\ABC\foto\a.jpg" with code "abc" gives
		// "foto/a.jpg", or "foto" without the file name. If the code is absent, all segments are
		// kept.
		for (int i = subPaths.size() - 1; i >= 0; i--) {
			if (canJump) {
				canJump = false;
				continue;
			} else {
				String subPath = (String) subPaths.get(i);
				if (subPath.toLowerCase().equals(dirAziendaGest.toLowerCase())) {
					break;
				} else {
					if (clientRelativePath.isEmpty()) {
						clientRelativePath = subPath;
					} else {
						clientRelativePath = subPath + File.separator + clientRelativePath;
					}
					continue;
				}

			}
		}
		return clientRelativePath;
	}

	/**
	 * Ritorna il percorso assoluto del file dato il percorso relativo a partire dalla cartella
	 * degli allegati
	 * @param relativePath
	 */
	public String getAttachmentAbsolutePathFromRelativePath(String relativePath) {
		return _currentAppAttachmentsDirPath + File.separator + relativePath;
	}

	/**
	 * Verifica che il percorso relativo indicato ricada nella cartella degli allegati
	 */
	private boolean isInAttachmentsDir(String relativePath) throws IOException {
		File base = new File(_currentAppAttachmentsDirPath + File.separator).getCanonicalFile();
		File target = new File(getAttachmentAbsolutePathFromRelativePath(relativePath)).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling folder whose name only starts with the
		// attachments folder name from passing the prefix test. Canonical paths resolve ".." and
		// links first, so an Id such as "../x" is rejected. The attachments folder itself never
		// matches.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getPath().startsWith(basePath);
	}
	/**
	 * Scrive la stringa content su un file di testo
	 * @param content la stringa da scrivere
	 * @param textFile il file in cui scrivere
	 */
	public void writeStringToFile(String content, File textFile) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(textFile));
			writer.write(content);
			writer.flush();
			writer.close();
		} catch(Exception e) {
		}
	}

	/**
	 * Restituisce il contenuto di un file testuale come stringa
	 * @param textFile il file da leggere
	 */
	public String readFileAsString(File textFile) {
		// Returns null if the file cannot be read. Lines are joined with "\n" and a trailing
		// newline is dropped, so a checksum read back carries no line ending.
		String result = null;
		try {

			BufferedReader reader = new BufferedReader(new FileReader(textFile));
			StringBuilder sb = new StringBuilder();
			for (;;) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} catch(Exception e) {
		}
		return result;
	}

	/**
	 * Trasforma un elenco di file in un formato json, pronto per essere spedito con una GetFile
	 * al gestionale.
	 * @param files l'elenco dei file da comunicare al server
	 * @return l'elenco dei file in formato json
	 */
	private String filesToJson(ArrayList files) {
		JSONArray elencoFile = new JSONArray();
		for (int i = 0; i < files.size(); i++) {
			MxDBObject archFile = (MxDBObject) files.get(i);
			String[] propertyNames = archFile.getPropertyNames();
			for (int j = 0; j < propertyNames.length; j++) {



				JSONObject jsonEntry = new JSONObject();
				try {
					String percorso = (String) archFile.getPropertyValue(propertyNames[j]);

					String id = getClientRelativePathFromGestAbsolutePath(percorso, true);
					boolean exists = new File(getAttachmentAbsolutePathFromRelativePath(id)).exists();
					String length = "" + new File(getAttachmentAbsolutePathFromRelativePath(id)).length();

					// legge il valore del file con checksum
					File checksumFile = new File(getAttachmentAbsolutePathFromRelativePath
							(id + ".chk"));
					// "0" is sent when no checksum file exists. Chk and Len are sent only for
					// files present locally, and Len is sent as a string.
					String checksum = "0";
					if (checksumFile.exists()) {
						checksum = readFileAsString(checksumFile);
					}
					jsonEntry.put("Id", id);
					jsonEntry.put("Percorso", percorso);
					jsonEntry.put("Esiste", exists);
					if (exists) {
						jsonEntry.put("Chk", checksum);
						jsonEntry.put("Len", length + "");
					}
				} catch (Exception ex) {
				} finally {
					// Added in finally, so every property produces an entry, even one left partly
					// filled when building it failed.
					elencoFile.put(jsonEntry);
				}
			}
		}
		return elencoFile.toString();
	}

	/**
	 * Scarica un array di file allegati con una getFile a blocchi
	 */
	private void passGetFileUsingBlocks(String codiceArchivio, ArrayList files, int numAllegatiPerRecord, String nomeUtenteOperazione,
										EventListener listener) {
		final int sizeBlock = 10;
		// Ceiling division. With 25 files there are 3 blocks, the last holding 5.
		int numBlocks = files.size() / sizeBlock;
		if (files.size() % sizeBlock != 0) {
			numBlocks++;
		}
		logAlways('d', "PM_MSxChannel", "Numero file: " + files.size() + " da richiedere a blocchi di " + sizeBlock + " file"  + " => numero blocchi: " + numBlocks);
		int currentBlock = 0;
		int total = 0;
		int totalDownload = 0;
		int totalDelete = 0;
		boolean isLessThanLimit = true;
		long totalTimeBlock = 0;
		for (int b = 0; b < numBlocks && isLessThanLimit; b++) {
			long startTimeBlock = System.currentTimeMillis();
			ArrayList subSetFilePaths = new ArrayList();
			currentBlock =  b + 1;

			// Block b takes indices b*10 up to b*10+9, clipped to the list size. For 25 files,
			// block 2 takes indices 20 to 24.
			for (int i = 0; i < sizeBlock && (b * sizeBlock + i) < files.size(); i++) {
				subSetFilePaths.add(files.get(b * sizeBlock + i));
			}
			log('d', "PM_MSxChannel", "Blocco " + currentBlock + ": " + subSetFilePaths.size());


			// Counts attachments rather than records, so the progress message compares against
			// files.size() * numAllegatiPerRecord.
			total += subSetFilePaths.size() * numAllegatiPerRecord;
			String jsonElencoFile = filesToJson(subSetFilePaths);
			String sPercorsoDirJson;
			String fileNameJson;
			// Without an archive code, the block number alone distinguishes the response files.
			// Both branches save in the JSON attachments folder.
			if (codiceArchivio == null || codiceArchivio.isEmpty()) {
				sPercorsoDirJson = _currentAppJSONAttachmentsDirPath;
				fileNameJson = getFileNameForResponseJson(new String[]{"GetFile", "" + (currentBlock)});
			}
			else {
				sPercorsoDirJson = _currentAppJSONAttachmentsDirPath;
				fileNameJson = getFileNameForResponseJson(new String[]{"GetFile", codiceArchivio, "" + (currentBlock)});
			}
			long startTimeBlockNetwork = System.currentTimeMillis();
			String filePathJson = passGetFile(jsonElencoFile, fileNameJson, sPercorsoDirJson);

			long stopTimeBlockNetwork = System.currentTimeMillis();
			long diffTimeBlockNetwork = stopTimeBlockNetwork - startTimeBlockNetwork;
			android.util.Log.e("PM_MSxChannel", "Tempo di rete blocco di (" + sizeBlock + ") file: " + diffTimeBlockNetwork + " ms");
			File fileJson = new File(filePathJson);
			try  {
				FileReader fileReader = new FileReader(fileJson);
				BufferedReader bufReader = new BufferedReader(fileReader);
				JsonReader jsonReader = new JsonReader(bufReader);
				jsonReader.beginObject();


				String name;
				while (jsonReader.hasNext()) {
					name = jsonReader.nextName();
					if (name.equals("ElencoFile")) {
						jsonReader.beginArray();
						while(jsonReader.hasNext()) {
							jsonReader.beginObject();
							String id = "";
							boolean esiste = true;
							String chk = "";
							String contenuto = "";
							StringBuilder contenutoBuffer = new StringBuilder();
							while (jsonReader.hasNext()) {
								name = jsonReader.nextName();
								if (name.equals("Id")) {
									id = jsonReader.nextString();
								} else if (name.equals("Esiste")) {
									esiste = jsonReader.nextBoolean();
								} else if (name.equals("Chk")) {
									chk = jsonReader.nextString();
								} else if (name.equals("Len")) {
									jsonReader.nextString();
								} else if (name.equals("Contenuto")) {
									if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
										// Only this branch streams chunks straight to disk. If
										// "Id" arrives after "Contenuto", id is still empty here,
										// so the chunks are buffered and written after endObject
										// instead.
										if (id.length() > 0 && isInAttachmentsDir(id)) {
											// scrive su file
											String pathFileContenuto = _currentAppAttachmentsDirPath + File.separator + id;
											BufferedOutputStream outputStreamContenuto = new BufferedOutputStream(new FileOutputStream(pathFileContenuto));
											jsonReader.beginArray();
											while(jsonReader.hasNext()) {
												String base64Chunk = jsonReader.nextString();
												outputStreamContenuto.write(
														Base64.decode(base64Chunk, Base64.DEFAULT));
											}
											jsonReader.endArray();
											outputStreamContenuto.flush();
											outputStreamContenuto.close();

											// scrive chk su file
											if (chk.length() > 0) {
												String filePath = getAttachmentAbsolutePathFromRelativePath(id + ".chk");
												writeStringToFile(chk, new File(filePath));
												totalDownload++;
											}
										} else {
											// Chunks are concatenated and decoded once at line
											// 477. When the Id is rejected by isInAttachmentsDir,
											// the buffered content is never written.
											jsonReader.beginArray();
											while(jsonReader.hasNext()) {
												String base64Chunk = jsonReader.nextString();
												contenutoBuffer.append(base64Chunk);
											}
											contenuto = contenutoBuffer.toString();
											jsonReader.endArray();
										}
									} else {
										contenuto = jsonReader.nextString();
									}
								} else {
									jsonReader.skipValue();
								}
							}
							jsonReader.endObject();

							if (id.length() > 0 && isInAttachmentsDir(id)) {
								if (contenuto.length() > 0) {
									byte[] contenutoFileAllegato = MxDBBase64.decodeToByteArray(contenuto);
									writeByteArrayToFileInDir(contenutoFileAllegato, id, _currentAppAttachmentsDirPath);
									// scrive chk su file
									if (chk.length() > 0) {
										String filePath = getAttachmentAbsolutePathFromRelativePath(id + ".chk");
										writeStringToFile(chk, new File(filePath));
										totalDownload++;
									}
								} else {
									// file non più esistente sul gestionale: cancella la copia locale
									if (!esiste) {
										String pathFileAllegato = _currentAppAttachmentsDirPath + File.separator + id;
										File fileAllegato = new File(pathFileAllegato);
										try {
											if (fileAllegato.exists()) {
												fileAllegato.delete();
												totalDelete++;
											}
											File chkFile = new File(getAttachmentAbsolutePathFromRelativePath(id + ".chk"));
											if (chkFile.exists()) {
												chkFile.delete();
											}
										} catch (Exception ex) {
											android.util.Log.e("PM_MSxChannel", "Eccezione cancellazione file allegato " + fileAllegato.getName() + ": " + ex.getMessage());
										}
									}
								}
							}
						}
						jsonReader.endArray();
					} else {
						jsonReader.skipValue();
					}
				}
				jsonReader.endObject();
				fileReader.close();
				String msg = nomeUtenteOperazione + " eseguiti: " + (total) + " di " + (files.size() * numAllegatiPerRecord)  + "";
				msg += " (Download eseguiti: " + totalDownload + ")";

				if (totalDelete > 0) {
					android.util.Log.e("PM_MSxChannel", "Cancellazioni eseguite: " + totalDelete);
				}

				long diffTimeBlock = System.currentTimeMillis() - startTimeBlock;
				android.util.Log.e("PM_MSxChannel", "Tempo di elaborazione blocco di (" + sizeBlock + ") file: " + diffTimeBlock + " ms");
				totalTimeBlock += diffTimeBlock;
				callEventListener(listener, "START_SYNC_ATTACH_ARCH_OP", msg, null);
				// Checked only after a whole block is processed, so a stop request takes effect at
				// block boundaries. The exception is caught below and wrapped again.
				if (AppManager.getInstance().isSyncStoppedByUser()) {
					RuntimeException ex = new RuntimeException("Interruzione utente");
					throw new MSxNetworkException(ex);
				}
			} catch (Exception ex) {
				throw new MSxNetworkException(ex);
			}

		}
		long totalSecondsBlock = totalTimeBlock / 1000;
		android.util.Log.e("PM_MSxChannel", "Tempo di elaborazione di (" + files.size() + ") file: " + totalTimeBlock + " ms (" + totalSecondsBlock + " s)");
	}

	/**
	 * Richiede al gestionale i file indicati con il comando GetFile e salva la risposta su file
	 * @param jsonElencoFile la stringa con l'elenco dei file in formato json
	 * @param responseFileName il nome del file in cui salvare la risposta
	 * @param responseDirPath la cartella in cui salvare la risposta
	 * @return il percorso del file con la risposta
	 */
	private String passGetFile(String jsonElencoFile, String responseFileName, String responseDirPath) {

		String url = getUrl();
		getSiglaAzienda();
    	getDataAzienda();

    	String command = "GetFile";
        try   {
			MSxRequest req = new MSxRequest();
	        req.setCommand(command);
	        // Below this gestionale version, the request keeps MSxRequest's own default version.
	        if (GlobalInfo.GEST_VERSION_CODE_LAST_ACCESS >= 63300) {
				req.setVersione(2);
			}
	        req.addArgument("SiglaAzienda", getSiglaAzienda());
	        req.addArgument("Data", getDataAzienda());
	        req.addArgument("ElencoFile", jsonElencoFile);


	        log('d', "PM_MSxChannel", "========== Preparazione richiesta file");
			req.getJsonString();
			logAlways('d', "PM_MSxChannel", "========== Inizio richiesta file");
	        MSxResponse response = postJsonString(url, req);
			logAlways('d', "PM_MSxChannel", "========== Fine richiesta file");
	        if (!response.isError())  {
	       	 	response.getHTTPResponse();
	       		// The response body is copied from its result path into the given folder. The
	       		// returned path is the copy.
	       		MFileHandler.copy(response.getResultPath(), responseDirPath + File.separator + responseFileName);
				return responseDirPath + File.separator + responseFileName;
	        } else   {
	            logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
	       }
        } catch (Exception ex)   {
        	throw new MSxNetworkException(ex);
        }
    }
}
