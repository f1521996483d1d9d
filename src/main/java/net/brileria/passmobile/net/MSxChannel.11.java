package net.brileria.passmobile.net;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.SyncPhases;
import net.brileria.passmobile.SyncReport;
import net.brileria.passmobile.SyncRes;
import net.brileria.passmobile.SyncStep;
import net.brileria.passmobile.SyncStepContainer;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.controlloApp.controlloAppTipoOperazione;
import net.brileria.passmobile.creazioneChiaviSync.managerCreazioneChiaviSync;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;

/**
 * Runs the multi-phase archive sync on a worker thread and reports progress through EventListener
 * events. The cursor and database fields are shared with closeDb so it can close what
 * execQueryOnDbForARTI last opened.
 */
public class MSxChannel {

	public String _currentDatabaseDirPath = "";

	private SQLiteCursor _cursor;
	private SQLiteDatabase _db;
	private boolean syncJson = true;

	public interface EventListener {
		public void onEvent(String event, Event data);
	}

	/**
	 * Opens the database at the given path, runs the query and returns one MxDBObject per row,
	 * holding only the columns whose value is neither null nor empty. The cursor and database are
	 * closed before returning.
	 */
	private ArrayList execQueryOnDbForARTI(String documentiDbFilePath, String sql) {

		ArrayList allMxDBObject = new ArrayList();

		_db = GlobalUtils.openDatabase(documentiDbFilePath);
		_cursor = (SQLiteCursor) _db.rawQuery(sql, null);
		int rowsLength = 0;

		while (_cursor.moveToNext()) {

			rowsLength++;
			MxDBObject row = new MxDBObject();

			int columnsLength = _cursor.getColumnCount();
			for (int c = 0; c < columnsLength; c++) {
				String value = _cursor.getString(c);
				// escludo i valori nulli o vuoti
				if (value == null || value.equals(""))
					continue;

				row.setPropertyValue(_cursor.getColumnName(c), value);
			}

			// A row whose columns are all null or empty is dropped, so the list size counts only
			// rows with at least one value.
			if (!row.isEmpty())
				allMxDBObject.add(row);
		}
		_cursor.close();
		_db.close();

		return (allMxDBObject);
	}

	/**
	 * Both handles are set together, so a non-null cursor is taken to mean the database was opened
	 * too.
	 */
	public void closeDb() {
		if (_cursor != null) {
			_cursor.close();
			_db.close();
		}
	}

	/**
	 * Returns right away; all results come through listener events. Each entry of archivi is a
	 * String[] read as name, check, last sync date, old-format date, type and user name. Each
	 * entry of archiviAggiuntiOConCampiAggiunti is an Object[] of name and field list.
	 */
	public void sincronizzaArchivio(int syncType, ArrayList archivi, ArrayList archiviAggiuntiOConCampiAggiunti,
			boolean enableDownloadAttachments, EventListener listener, SyncPhases syncPhases) {

		final String url = getUrl();
		final String siglaAzienda = getSiglaAzienda();
		final String dataAzienda = getDataAzienda();
		final String codiceApp = getCodiceApp();
		final String chkApp = getChkApp();

		// Key generation runs on the calling thread and finishes before the worker thread starts.
		if(GlobalSettings.isEseguiGenerazioneChiavi) {
			managerCreazioneChiaviSync.getInstance().creaGenerazioneChiavi(archivi, syncType);
		}

		Thread t = new Thread() {
			public void run() {

				callEventListener(listener, "START_SYNC_MULTI_ARCH", null, null);

				// inizio fase 1: sincronizzazione variabili generali
				SyncStepContainer syncPhase1VarGenerali= null;
				ArrayList<SyncStep> syncPhase1StepsVarGenerali= null;
				// With syncJson off, every phase container and step stays null, so each use of
				// them is wrapped in the same check.
				if(syncJson) {
					Calendar calInizioSincPhase1= Calendar.getInstance();
					String calInizioSincDDMMYYYYPhase1= GlobalUtils.getStringFromCalendar(calInizioSincPhase1, true, false);
					String calInizioSincYYYYMMDDPhase1= GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(calInizioSincDDMMYYYYPhase1);
					syncPhase1VarGenerali= new SyncStepContainer("VarGenerali", "Variabili generali", "", calInizioSincYYYYMMDDPhase1, "", "", "", 0, null);
					syncPhase1StepsVarGenerali= new ArrayList<SyncStep>();
					syncPhase1VarGenerali.setSteps(syncPhase1StepsVarGenerali);
					syncPhases.getPreArchSyncPhase().add(syncPhase1VarGenerali);
				}

				// These flags record how far phase 1 got, so the catch block puts the error on the
				// step that failed.
				boolean isPhase1Ok= false;
				boolean isPhase1Step1Ok= false;
				boolean isPhase1Step2Ok= false;

				try {
					SyncStep stepGetVarGenerali= null;
					SyncStep stepSetVarGeneraliAzienda= null;
					try {
						callEventListener(listener, "START_SYNC_PRE_ARCH", "Variabili generali", null);
						if(syncJson) {
							stepGetVarGenerali= new SyncStep(SyncStep.VALUE_TYPE_REQUEST, "GetVarGenerali", "", null);
							stepGetVarGenerali.setDescription("Download variabili generali");
							syncPhase1StepsVarGenerali.add(stepGetVarGenerali);
							syncPhase1VarGenerali.setSize(syncPhase1VarGenerali.getSize() + 1);
						}
						passGetVarGenerali(url, siglaAzienda, true, dataAzienda);
						isPhase1Step1Ok= true;
						if(syncJson) {
							stepGetVarGenerali.setRes(new SyncRes(Boolean.valueOf(true), null, null, null));
						}

						// setVarGeneraliAzienda reads the JSON response saved by
						// passGetVarGenerali, so the download must come first.
						String fileNameJson= getFileNameForResponseJson(new String[]{"GetVarGenerali"});
						String filePathJson= getInstance().getPathInDirJson(new String[]{fileNameJson});
						String dataArchFormat= GlobalUtils.getDataYYYYMMDDFromDDMMYYYY(getInstance().getDataAzienda());
						if(syncJson) {
							stepSetVarGeneraliAzienda= new SyncStep(SyncStep.VALUE_TYPE_NATIVE, "setVarGeneraliAzienda", "", null);
							syncPhase1StepsVarGenerali.add(stepSetVarGeneraliAzienda);
							syncPhase1VarGenerali.setSize(syncPhase1VarGenerali.getSize() + 1);
						}
						MxRuntime.getRuntime().setVarGeneraliAzienda(dataArchFormat, filePathJson);
						MxRuntime.getRuntime().setGestioneSoloCampiNonVuoti(Preferences.getInstance().isSyncOnlyNotEmptyFields());
						isPhase1Step2Ok= true;
						if(syncJson) {
							stepSetVarGeneraliAzienda.setRes(new SyncRes(Boolean.valueOf(true), null, null, null));
						}
						callEventListener(listener, "END_SYNC_PRE_ARCH", "VarGenerali", null);
						isPhase1Ok= true;
					} catch (Exception e) {
						callEventListener(listener, "ERROR_SYNC_PRE_ARCH", "VarGenerali", e);
						if(!isPhase1Step1Ok) {
							if (e instanceof MSxNetworkException) {
								stepGetVarGenerali.setRes(new SyncRes(Boolean.valueOf(false), ((MSxNetworkException)e).getErrorMessage(), null, null));
							} else {
								String errMsg;
								// Messages containing "json load" get a retry hint, with the
								// original message appended in parentheses.
								if(e.getMessage() != null && e.getMessage().contains("json load")) {
									errMsg= "Errore: comunicazione con il server interrotta. Ripetere la sincronizzazione";
									errMsg+= "\n (" + e.getMessage() + ")";
								} else {
									errMsg= e.getMessage();
								}
								stepGetVarGenerali.setRes(new SyncRes(Boolean.valueOf(false), errMsg, null, null));
							}
						} else if(!isPhase1Step2Ok) {
							if (e instanceof MSxNetworkException) {
								stepSetVarGeneraliAzienda.setRes(new SyncRes(Boolean.valueOf(false), ((MSxNetworkException)e).getErrorMessage(), null, null));
							} else {
								String errMsg;
								if(e.getMessage() != null && e.getMessage().contains("json load")) {
									errMsg= "Errore: comunicazione con il server interrotta. Ripetere la sincronizzazione";
									errMsg+= "\n (" + e.getMessage() + ")";
								} else {
									errMsg= e.getMessage();
								}
								stepSetVarGeneraliAzienda.setRes(new SyncRes(Boolean.valueOf(false), errMsg, null, null));
							}
						}
					}
				}
				finally {
					// The end time is recorded even when phase 1 fails.
					if(syncJson) {
						Calendar calFinePhase1= Calendar.getInstance();
						String calInizioYYYYMMDDPhase1= GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(GlobalUtils.getStringFromCalendar(calFinePhase1, true, false));
						syncPhase1VarGenerali.setDataFine(calInizioYYYYMMDDPhase1);
					}
				}

				if(syncJson) {
					syncPhases.toJSON(GlobalSettings.SYNC_JSON_PATH);
				}

				// Set when a listener consumes an archive error event. It stops the remaining
				// archives and skips phases 2.5 and 3.
				boolean isPhase2Interrupted= false;

				// se la fase 1 e' andata a buon fine sincronizzo i singoli archivi
				if(isPhase1Ok) {
					String nomeArchivio;
					String chkArchivio;
					String dataUltSinc;
					String tipo;
					String nomeUtenteArchivio;
					String dataAppoSystemOldFormat;
					for (int a = 0; a < archivi.size(); a++) {
						String[] archivio = (String[]) archivi.get(a);
						nomeArchivio = archivio[0];
						chkArchivio = archivio[1];
						dataUltSinc = archivio[2];
						dataAppoSystemOldFormat= archivio[3];
						tipo = archivio[4];
						nomeUtenteArchivio = archivio[5];

						callEventListener(listener, "START_SYNC_SINGLE_ARCH", archivio, null);

						SyncStepContainer syncPhase2Arch= null;
						if(syncJson) {
							Calendar calInizioSincSingleArch= Calendar.getInstance();
							String calInizioSincYYYYMMDDSingleArch= GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(GlobalUtils.getStringFromCalendar(calInizioSincSingleArch, true, false));
							syncPhase2Arch= new SyncStepContainer(nomeArchivio, nomeUtenteArchivio, tipo, calInizioSincYYYYMMDDSingleArch, "", "", "", 0, null);
							ArrayList<SyncStep> stepsSingleArch= new ArrayList<SyncStep>();
							syncPhases.getArchSyncPhase().add(syncPhase2Arch);
						}

						try {
							boolean hasWarning= false;
							try {
								log('d', "PM_MSxChannel", "Sincronizzazione archivio: " + nomeArchivio + " tipo: " + tipo);
								// Type "A" archives sync in both directions for sync types 1 and
								// 2. For type 3 only archives listed as added or with added fields
								// are synced. Type "T" archives are read-only for types 1 to 3.
								if (tipo.equals("A")) {
									if (syncType == 2) {
										passSincArchivioLetturaScritturaBidirect(url, siglaAzienda, true, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, dataUltSinc, syncPhase2Arch, listener);
										// verifico se ho dei warning per l'archivio
										for (SyncReport sr : syncPhase2Arch.getSyncReportList()) {
											int kel = sr.getKeyErrorLen();
											if (kel > 0) {
												callEventListener(listener, "WARNING_SYNC_SINGLE_ARCH", archivio, null);
												hasWarning = true;
												break;
											}
										}
									}
									else if (syncType == 1) {
										passSincArchivioLetturaScritturaBidirect(url, siglaAzienda, true, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, dataUltSinc, syncPhase2Arch, listener);
										// verifico se ho dei warning per l'archivio
										for (SyncReport sr : syncPhase2Arch.getSyncReportList()) {
											int kel = sr.getKeyErrorLen();
											if (kel > 0) {
												callEventListener(listener, "WARNING_SYNC_SINGLE_ARCH", archivio, null);
												hasWarning = true;
												break;
											}
										}
									}
									else if (syncType == 3) {
										boolean isArchivioAggiunto = false;
										boolean isArchivioConCampiAggiunti = false;
										ArrayList campiAggiunti = new ArrayList();

										Object[] aca;
										String nomeArchivioAggiunto;
										ArrayList arrCampiAggiunti;
										// An entry with an empty field list marks a whole added
										// archive. A non-empty list marks an archive with added
										// fields, and the last matching entry supplies them. If
										// both kinds match, the whole-archive bidirectional sync
										// wins.
										for (int i = 0; i < archiviAggiuntiOConCampiAggiunti.size(); i++) {
											aca = (Object[]) archiviAggiuntiOConCampiAggiunti.get(i);
											nomeArchivioAggiunto = (String) aca[0];
											if (nomeArchivioAggiunto.equals(nomeArchivio)) {
												arrCampiAggiunti = (ArrayList) aca[1];
												if (arrCampiAggiunti.size() == 0) {
													isArchivioAggiunto = true;
												} else {
													isArchivioConCampiAggiunti = true;
													campiAggiunti = arrCampiAggiunti;
												}
											}
										}
										if (isArchivioAggiunto || isArchivioConCampiAggiunti) {
											if (isArchivioAggiunto) {
												passSincArchivioLetturaScritturaBidirect(url, siglaAzienda, true, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, dataUltSinc, syncPhase2Arch, listener);
											} else {
												passSincArchivioLetturaScritturaUnidirect(url, siglaAzienda, true, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, dataUltSinc, syncType, campiAggiunti, syncPhase2Arch, listener);
											}
											// verifico se ho dei warning per l'archivio
											for (SyncReport sr : syncPhase2Arch.getSyncReportList()) {
												int kel = sr.getKeyErrorLen();
												if (kel > 0) {
													callEventListener(listener, "WARNING_SYNC_SINGLE_ARCH", archivio, null);
													hasWarning = true;
													break;
												}
											}
										}
									} else
										throw new RuntimeException("Tipo sincronizzazione non gestito: " + syncType);
								} else if (tipo.equals("T")) {
									if ((syncType == 1) || (syncType == 2) || (syncType == 3)) {
										passSincArchivioSolaLettura(url, siglaAzienda, true, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, dataUltSinc, syncPhase2Arch);
									} else
										throw new RuntimeException("Tipo sincronizzazione non gestito: " + syncType);
								} else
									throw new RuntimeException("Tipo archivio non gestito: " + tipo);

								// An archive skipped under type 3 still gets END_SYNC_SINGLE_ARCH.
								if (!hasWarning)
									callEventListener(listener, "END_SYNC_SINGLE_ARCH", archivio, null);
							}
							catch (MSxNetworkException e) {
								Event event = callEventListener(listener, "ERROR_SYNC_SINGLE_ARCH", archivio, e);
								// Only MSxNetworkException is caught per archive. Other exceptions
								// leave run, skipping later phases and END_SYNC_MULTI_ARCH.
								if (event.isConsumed) {
									isPhase2Interrupted= true;
									break;
								}
							}
						}
						finally {
							// This also runs on the break above, so an interrupted archive still
							// gets its end time and the report is written.
							if(syncJson) {
								Calendar calFineSincSingleArch= Calendar.getInstance();
								String calInizioSincYYYYMMDDSincArch= GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(GlobalUtils.getStringFromCalendar(calFineSincSingleArch, true, false));
								syncPhase2Arch.setDataFine(calInizioSincYYYYMMDDSincArch);
								syncPhases.toJSON(GlobalSettings.SYNC_JSON_PATH);
							}
						}
					}
				}

				// inizio fase 2.5 - invio file di firme
				if(isPhase1Ok && !isPhase2Interrupted &&
						 (syncType != 3)) {
					// Signature files are not sent for sync type 3. A null or empty list skips
					// phase 2.5 with no container.
					List<String> listFilesDocumentiFirma= getFilesDocumentiFirma();
					if ((listFilesDocumentiFirma != null) && (listFilesDocumentiFirma.size() > 0)) {
						SyncStepContainer syncPhase25= null;
						ArrayList<SyncStep> syncPhase25Steps= null;
						if(syncJson) {
							String dataInizioPhase25= getCurrentDateNowForSyncJson();
							syncPhase25= new SyncStepContainer("Documenti firma", "Documenti firma ", "", dataInizioPhase25, "", "", "", 0, null);
							syncPhase25Steps= new ArrayList<SyncStep>();
							syncPhase25.setSteps(syncPhase25Steps);
							syncPhases.getPostArchSyncPhase().add(syncPhase25);
						}

						try {
							try {
								callEventListener(listener, "START_SYNC_DOCUMENTI_FIRMA", "Documenti firma ", null);
								callEventListener(listener, "START_SYNC_DOCUMENTI_FIRMA_OP", "Trasferimento documenti firma: " + listFilesDocumentiFirma.size(), null);
								String error = "";
								// A file is deleted only after it has been sent. A failure is
								// registered with controlloApp and the loop goes on. All messages
								// are joined with newlines and thrown once at the end.
								for (int i = 0; i < listFilesDocumentiFirma.size(); i++) {
									try {
										sendFileSign(listFilesDocumentiFirma.get(i), listener);
										deleteFileSign( listFilesDocumentiFirma.get(i));
									} catch (Throwable e) {
										if (error.compareTo("") != 0)
											error += "\n";
										String errore;
										if (e instanceof MSxNetworkException)
											errore= ((MSxNetworkException)e).getErrorMessage();
										else
											errore= e.getMessage();
										String pathLocale= listFilesDocumentiFirma.get(i);
										// With no separator in the path, lastIndexOf gives -1 and
										// the whole path is used as the name.
										String nomeFileLocale= pathLocale.substring(pathLocale.lastIndexOf(File.separator) + 1);
										controlloApp.getInstance().addPostSyncAppErrorSign(nomeFileLocale, errore, "SIGN", controlloAppTipoOperazione.INS);
										error += errore;
									}
								}
								// gli errori dei singoli invii vengono segnalati alla fine
								if (error.compareTo("") != 0)
									throw new RuntimeException(error);
								callEventListener(listener, "END_SYNC_DOCUMENTI_FIRMA", "Documenti firma ", null);
							}
							catch (Throwable e) {
								callEventListener(listener, "ERROR_SYNC_DOCUMENTI_FIRMA",	"Documenti firma ", e);
								if(syncJson) {
									// Phase 2.5 adds no step of its own, so a generic step is
									// created to carry the error. The message is set on the last
									// step.
									if(syncPhase25Steps.size() == 0) {
										SyncStep stepGeneric= new SyncStep(SyncStep.VALUE_TYPE_GENERIC, "Documenti firma", "Documenti firma ", null);
										syncPhase25Steps.add(stepGeneric);
										syncPhase25.setSize(syncPhase25.getSize() + 1);
									}
									if(syncPhase25Steps.size() > 0) {
										String errorMessage;
										if (e instanceof MSxNetworkException) {
											errorMessage= ((MSxNetworkException)e).getErrorMessage();
										} else {
											errorMessage= e.getMessage();
										}
										syncPhase25Steps.get(syncPhase25Steps.size() - 1).setRes(new SyncRes(Boolean.valueOf(false), errorMessage, null, null));
									}
								}
							}
						}
						finally {
							if(syncJson) {
								String dataFinePhase25= getCurrentDateNowForSyncJson();
								syncPhase25.setDataFine(dataFinePhase25);
							}
						}
					}
				}

				// inizio fase 3 - download immagini
				String nomeArchivio;
				if(isPhase1Ok && !isPhase2Interrupted &&
						enableDownloadAttachments) {

					// The report is written even if an error escapes the attachment loop.
					try {
						String[] archivio;
						for (int a = 0; a < archivi.size(); a++) {
							archivio = (String[]) archivi.get(a);
							nomeArchivio = archivio[0];
							String nomeUtenteArchivio = archivio[5];

							SyncStepContainer syncPhase3= null;
							ArrayList<SyncStep> syncPhase3Steps= null;
							SyncStep stepGetFile= null;
							String nomePasso= null;
							String nomeUtentePasso= null;
							// allegati
							if (nomeArchivio.equals("ARTI")) {
								// Attachments are downloaded only for the ARTI archive.
								nomePasso= "Immagini" + nomeArchivio;
								nomeUtentePasso= "Immagini " + nomeUtenteArchivio;
								if(syncJson) {
									String dataInizioPhase3= getCurrentDateNowForSyncJson();
									syncPhase3= new SyncStepContainer(nomePasso, nomeUtentePasso, "", dataInizioPhase3, "", "", "", 0, null);
									syncPhase3Steps= new ArrayList<SyncStep>();
									syncPhase3.setSteps(syncPhase3Steps);
									syncPhases.getPostArchSyncPhase().add(syncPhase3);
								}
								try {
									callEventListener(listener, "START_SYNC_ATTACH_ARCH", nomeUtentePasso, null);
									MxDBObject campiPathFile = AppManager.getInstance().getCampiPathFile(nomeArchivio);
									if (campiPathFile != null) {
										// The query is built only when the path fields belong to
										// exactly one table.
										if (campiPathFile.getPropertyNames().length == 1) {
											String nomeTabella = campiPathFile.getPropertyNames()[0];
											ArrayList nomiColonne = (ArrayList) campiPathFile.getPropertyValue(nomeTabella);
											if (nomiColonne.size() > 0) {
												nomiColonne= filterARTIColumnNames(nomiColonne);
												// For columns [A, B] and table T this builds "SELECT
												// A, B FROM T".
												String sql = "SELECT";
												for (int c = 0; c < nomiColonne.size(); c++) {
													if (c > 0)
														sql += ",";
													sql += " ";
													sql += nomiColonne.get(c);
												}
												sql += " FROM " + nomeTabella;
												// For example, directory D and app code "XY" give
												// D/xy.db.
												String documentiDbFilePath = getInstance()._currentDatabaseDirPath + File.separator + codiceApp.toLowerCase() + ".db";
												ArrayList list = execQueryOnDbForARTI(documentiDbFilePath, sql);
												// creo le sottocartelle locali degli allegati
												HashMap<String, String> mapSubDirRelativePaths = new HashMap<String, String>();
												String filePath, subDirRelativePath;
												String key;
												MxDBObject doc;
												String[] keys;
												for (int i = 0; i < list.size(); i++) {
													doc = (MxDBObject) list.get(i);
													keys = doc.getPropertyNames();
													for (int j = 0; j < keys.length; j++) {
														key = keys[j];
														filePath = (String) doc.getPropertyValue(key);
														subDirRelativePath = getClientRelativePathFromGestAbsolutePath(filePath, false);
														if (!mapSubDirRelativePaths.containsKey(subDirRelativePath))
															mapSubDirRelativePaths.put(subDirRelativePath, subDirRelativePath);
													}
												}
												keys = mapSubDirRelativePaths.keySet().toArray(new String[0]);
												for (int k = 0; k < keys.length; k++) {
													key = keys[k];
													subDirRelativePath = mapSubDirRelativePaths.get(key);
													createAppAttachmentsSubDirs(subDirRelativePath);
												}
												/*
												 * publish del result per specificare a priori quanti
												 * allegati sono da sincronizzare
												 */
												int numAllegati = list.size() * nomiColonne.size();
												callEventListener(listener, "START_SYNC_ATTACH_ARCH_OP", "Controlli immagini: " + numAllegati, null);
												// sync blocchi
												if(syncJson) {
													stepGetFile= new SyncStep(SyncStep.VALUE_TYPE_REQUEST, "GetFile", "", null);
													stepGetFile.setDescription("Download file");
													syncPhase3Steps.add(stepGetFile);
													syncPhase3.setSize(syncPhase3.getSize() + 1);
												}
												passGetFileUsingBlocks(nomeArchivio, list, nomiColonne.size(), "Controlli immagini", listener);
												if(syncJson) {
													stepGetFile.setRes(new SyncRes(Boolean.valueOf(true), null, null, null));
												}
											}
										} // campiPathFile.getPropertyNames().length == 1
									}
									callEventListener(listener, "END_SYNC_ATTACH_ARCH", nomeUtentePasso, null);
								}
								catch (Throwable e) {
									callEventListener(listener, "ERROR_SYNC_ATTACH_ARCH", nomeUtentePasso, e);
									if(syncJson) {
										// Same as phase 2.5: if no step exists yet, a generic one
										// is added to hold the error.
										if(syncPhase3Steps.size() == 0) {
											SyncStep stepGeneric= new SyncStep(SyncStep.VALUE_TYPE_GENERIC, nomePasso, nomeUtentePasso, null);
											syncPhase3Steps.add(stepGeneric);
											syncPhase3.setSize(syncPhase3.getSize() + 1);
										}
										if(syncPhase3Steps.size() > 0) {
											String errorMessage;
											if (e instanceof MSxNetworkException) {
												errorMessage= ((MSxNetworkException) e).getErrorMessage();
											} else {
												errorMessage= e.getMessage();
											}
											syncPhase3Steps.get(syncPhase3Steps.size() - 1).setRes(new SyncRes(Boolean.valueOf(false), errorMessage, null, null));
										}
									}
								}
								finally {
									if(syncJson) {
										String dataFinePhase3= getCurrentDateNowForSyncJson();
										syncPhase3.setDataFine(dataFinePhase3);
									}
								}
							}
						}
					}
					finally {
						if(syncJson) {
							syncPhases.toJSON(GlobalSettings.SYNC_JSON_PATH);
						}
					}
				}

				// Sent after all phases, including when phase 1 failed or phase 2 was interrupted.
				callEventListener(listener, "END_SYNC_MULTI_ARCH", null, null);
			}
		};

		t.start();
	}

}
