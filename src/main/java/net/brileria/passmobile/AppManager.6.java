package net.brileria.passmobile;
import android.util.Log;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.ProgressView;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;
import net.brileria.passmobile.net.MSxNetworkException;

public class AppManager {

    public static String LOG_TAG = "PM_AppManager";

	private int stato = 0;

    private SyncPhases syncPhases;

    /**
     * Builds the list of MARC archives to sync from the rows in _list, works out the progress step
     * count, and starts the channel sync with a listener that reports the outcome. onDone is
     * always posted to the UI thread, either after END_SYNC_MULTI_ARCH or at once when the inner
     * state does not allow a sync.
     */
    private void sync(
		final List _list, 
		final ArrayList archiviAggiuntiOConCampiAggiunti, 
		final Runnable onDone,
        final SyncPhases oldSyncPhases,
        ProgressView _syncProgress) {

        controlloApp.getInstance().reset();

		ArrayList archiviToSync = new ArrayList();
		ArrayList nomiArchiviToSync = new ArrayList();
        ArrayList pathArchiviToSync = new ArrayList();
		
		String nomeArchivioToSync = null;
		String chkArchivioToSync = null;
		String dataUltSyncArchivioToSync = null;
        String isFirstSync = null;
		
		String pathDB = null;
		
		Calendar calInizioSinc = Calendar.getInstance();
		String dataUltimaSincSaved = (String)Preferences.getInstance().getInnerPreferences().get(
			GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N
		);
		
		String dataUltimaSinc = GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(dataUltimaSincSaved);
		
        pathDB = MSxChannel.getInstance()._currentDatabaseDirPath + File.separator + GlobalInfo.getAppCodeComplete().toLowerCase() + ".db";

		File fDB = new File(pathDB);

		// With no local database the stored last-sync date is reset to the default, so the next
		// sync starts from scratch.
		if (fDB.exists() == false) {			
			//se il DB non esiste si forza la procedura di sincronizzazione a partire da GlobalInfo.PREF_APP_LAST_SYNC_DATA_DEFAULT
			dataUltimaSinc = GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(GlobalInfo.PREF_APP_LAST_SYNC_DATA_DEFAULT);			
			Preferences.getInstance().setLastSync(GlobalInfo.PREF_APP_LAST_SYNC_DATA_DEFAULT, true);			
		}

		int count = _list.size();

		String tipo = null;
		String nomeUtenteArchivio = null;
		
		for (int i = 0; i < count; i++) {			
            MxDBObject row = (MxDBObject)_list.get(i);            
            nomeArchivioToSync = (String)row.getPropertyValue("NomeFile");
            // NomeFile must be non-null and end in ".marc"; the five-character suffix is cut
            // blindly, so a name shorter than that throws.
            nomeArchivioToSync = nomeArchivioToSync.substring(0, nomeArchivioToSync.length() - ".marc".length());
            nomeArchivioToSync = nomeArchivioToSync.toUpperCase();

            // Each archive takes its start date from the previous sync phases. An archive never
            // synced before gets fourteen zeros in YYYYMMDDhhmmss form.
            dataUltimaSinc = oldSyncPhases.getDataInizioSyncServer(nomeArchivioToSync, "00000000000000");
                        
            chkArchivioToSync = (String)row.getPropertyValue("ChkFile");
            dataUltSyncArchivioToSync = dataUltimaSinc;
            isFirstSync = "true";
            tipo = (String)row.getPropertyValue("_Tipo");
            nomeUtenteArchivio = (String)row.getPropertyValue("Nome");
                        
            // Field order is fixed: 0 archive name, 1 checksum, 2 last sync date, 3 first-sync
            // flag, 4 type, 5 user-visible name. The listener reads index 0 for logging and index
            // 5 for the progress text.
            archiviToSync.add(new String[] {nomeArchivioToSync, chkArchivioToSync, dataUltSyncArchivioToSync, isFirstSync, tipo, nomeUtenteArchivio});
			nomiArchiviToSync.add(nomeArchivioToSync);
            pathArchiviToSync.add(MSxChannel.getInstance()._currentAppDirPath + File.separator + nomeArchivioToSync.toLowerCase() + ".marc");
            // MARC_PATH is keyed by the upper-case name, while the file name on disk is
            // lower-case.
            GlobalSettings.MARC_PATH.put(nomeArchivioToSync, MSxChannel.getInstance()._currentAppDirPath + File.separator + nomeArchivioToSync.toLowerCase() + ".marc");
        }

        syncPhases = new SyncPhases(
            "",
            "",
            new ArrayList<SyncStepContainer>(),
            new ArrayList<SyncStepContainer>(),
            new ArrayList<SyncStepContainer>());

		final MSxInstallation.App currentApp = getApp();
		boolean downloadAttachments = false;
		final boolean hasDownloadFiles = haArchiviConAllegati(archiviToSync);
		
		// In inner state "U" attachments are never downloaded, whatever the preference says.
		if ("U".equals(currentApp.getInnerState())) {
			downloadAttachments = false;
		}
		else {			
			downloadAttachments = Preferences.getInstance().isDownloadAttachmentsEnabled();
		}

		// Gli allegati si scaricano solo se abilitati e se ci sono archivi con allegati
		downloadAttachments = downloadAttachments && hasDownloadFiles;
		
		int totaleStepFirmaDocumenti = 0;
		
            List<String> listaStoreDocumentiFirma = MSxChannel.getInstance().getFilesDocumentiFirma();
            totaleStepFirmaDocumenti = (listaStoreDocumentiFirma != null && listaStoreDocumentiFirma.size() > 0) ? 1 : 0;
            final int totaleStepFirmaDocumentiFinal = totaleStepFirmaDocumenti;

	        // Must match the number of START_ events that advance currentNumberOfStep: one per
	        // archive, one pre-archive step, one attachment step when enabled, one signature step
	        // when documents exist. Example: 3 archives, attachments on, signature documents
	        // present gives 3 + 1 + 1 + 1 = 6.
	        final int totalSteps = 
	        	downloadAttachments == true ? 
	        			archiviToSync.size() + 1 + 1 + totaleStepFirmaDocumentiFinal : 
	        				archiviToSync.size() + 1 + 0 + totaleStepFirmaDocumentiFinal;
	        
	        final ProgressView syncProgress = _syncProgress;
	        
	        MSxChannel.EventListener listener = new MSxChannel.EventListener() {
				
				// Only archive errors, pre-archive errors and unknown events set isOk false.
				// Warnings and attachment or signature failures set it true with hasWarning. A
				// later event therefore decides the final value.
				private boolean isOk = true;
                private boolean hasWarning = false;
                private boolean isAppBlocked = false;
                private MSxNetworkException appBlockedException = null;

                private int currentNumberOfStep = 0;
				
				private Object resultPreArch = null;
				private ArrayList results = new ArrayList();
				private Object resultPostArch = null;				
				
				@Override
				public void onEvent(String name, MSxChannel.Event event) {

					Object object = event.object;

					// The start time is written to the sync JSON at once, so it is on disk even if
					// the sync never reaches its end event.
					if (name.equals("START_SYNC_MULTI_ARCH")) {						
						
						Calendar calInizioSincEvent = Calendar.getInstance();
						String calInizioSincDDMMYYYY = GlobalUtils.getStringFromCalendar(calInizioSincEvent, true, false);
						String calInizioSincYYYYMMDD = GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(calInizioSincDDMMYYYY);						
						syncPhases.setDataInizioSync(calInizioSincYYYYMMDD);						
						syncPhases.toJSON(GlobalSettings.SYNC_JSON_PATH);
					}
					else if (name.equals("END_SYNC_MULTI_ARCH")) {

						Calendar calFineSinc = Calendar.getInstance();
						String calFineSincDDMMYYYY = GlobalUtils.getStringFromCalendar(calFineSinc, true, false);
						String calFineSincYYYYMMDD = GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(calFineSincDDMMYYYY);
						syncPhases.setDataFineSync(calFineSincYYYYMMDD);							

						// Se la sincronizzazione è andata a buon fine si aggiorna l'innerState
						String title = null;
						String message = null;
						
						if (isOk) {
							// Sync types 1 and 2 are reported as a synchronization; any other type
							// is a data update.
							if (currentApp.getSyncType() != 1 && currentApp.getSyncType() != 2) {
								
								title = "Aggiornamento dati";
								if (hasWarning == false) {
									message = "Aggiornamento dati terminato con successo";	
								} else {									
									message = "Aggiornamento dati terminato con successo";
								}								
							}
							else {
							
								title = "Sincronizzazione";
								
								if (hasWarning == false) {
									message = "Sincronizzazione terminata con successo";	
								} else {									
									if (currentApp.getSyncType() == 1) {
										message = "Sincronizzazione terminata con successo";	
									} 
									else {
										message = "Sincronizzazione terminata con errori";
									}									
								}
								
								// Only sync types 1 and 2 store the last-sync date. The date
								// stored is the moment sync() was called, not the end time.
								Preferences.getInstance().setLastSync(GlobalUtils.getStringFromCalendar(calInizioSinc, true, false), true);
							}

							syncPhases.setSyncMsg(message);
							syncPhases.toJSON(GlobalSettings.SYNC_JSON_PATH);
							
							String innerState = getApp().getInnerState();
							
							// Only a successful run moves IDS to IDV and UDS to UDV. After a
							// failure the state stays IDS or UDS, which still passes the check
							// before sincronizzaArchivio.
							if (innerState.equals("IDS")) {								
								getApp().setInnerState("IDV");
								Preferences.getInstance().saveInnerState();
							}
							else if (innerState.equals("UDS")) {								
								getApp().setInnerState("UDV");
								Preferences.getInstance().saveInnerState();
							}

							//Controllo se devo cancellare il file update.json
							String pathUpdateFile = getApp().getPathFromFileName("update.json");
							
							// update.json is removed only after a successful run.
							if (new File(pathUpdateFile).exists() == true) {
								new File(pathUpdateFile).delete();
							}							
						} 						
						else {
							
							if (currentApp.getSyncType() != 1 && currentApp.getSyncType() != 2) {
								title = "Aggiornamento dati";
								message = "Aggiornamento dati terminato con errori";
							}
							else {
								title = "Sincronizzazione";
								message = "Sincronizzazione terminata con errori";
							}

							syncPhases.setSyncMsg(message);
							syncPhases.toJSON(GlobalSettings.SYNC_JSON_PATH);
													
							boolean showOldReport = false;
							
							if (showOldReport) {								
								if (resultPreArch != null) {
									message += ":\n";
									message += "\n" + ((Object[])resultPreArch)[0].toString() + " ok? " + ((Object[])resultPreArch)[1].toString();
								}
								
								for (int i = 0; i < results.size(); i++) {
									
									if (i == 0) {
										if (resultPreArch == null) {
											message += ":\n";	
										}
										else {
											message += "\n";
										}
									}
									else {
										message += "\n";
									} 
									
									message += "\n" + ((Object[])results.get(i))[0].toString() + " ok? " + ((Object[])results.get(i))[1].toString();
									
									if (((Object[])results.get(i))[2] instanceof Exception) {
										message += " (" + ((Exception)((Object[])results.get(i))[2]).getMessage() + ")";
									}								
								}
							}
						}

						Runnable okRunnable = null;

                        // When the server reported the app as blocked, the error view is shown
                        // only after the result dialog is confirmed.
                        if (isAppBlocked) {

                            okRunnable = new Runnable() {

                                @Override
                                public void run() {

                                    ErrorView errorView = AppManager.this.createErrorViewForException(GuiHandler.getInstance().getInnerAppActivity(), appBlockedException, null, "Sincronizzazione");
                                    errorView.show();
                                }
                            };
                        }

                        // Esegui eventuale SPRIX POST-SYNC
                        controlloApp.getInstance().eseguiEventoPostSync();

						DialogView syncResultDialog = GuiHandler.getInstance().getSyncResultDialog(title, message, okRunnable);
						
						// User data is reread only when a result dialog was obtained.
						if (syncResultDialog != null) {							
							syncResultDialog.show();
							readIdUtente();
							readIsAmministratoreUno();
							readDatePasswordUtente();
						}
						
						// Runs in every outcome, successful or not.
						GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(onDone);
						
					}
					else if (name.equals("START_SYNC_PRE_ARCH")) {
						
						currentNumberOfStep++;
						
						if (syncProgress != null) {
							syncProgress.setDetailMsg((object != null ? (String)object : "?") + " (" + currentNumberOfStep + " di " + totalSteps + ")");
						}
					}
					else if (name.equals("END_SYNC_PRE_ARCH")) {
						// Result tuples are {object, ok flag, result}.
						resultPreArch = new Object[]{event.object, new Boolean(true), event.result};
					}
					else if (name.equals("ERROR_SYNC_PRE_ARCH")) {
						this.isOk = false;						
						resultPreArch = new Object[]{event.object, new Boolean(false), event.result};						
						Log.e("PassMobile", "Eccezione durante sincronizzazione: " + Log.getStackTraceString((Exception)event.result));						
					}
					else if (name.equals("START_SYNC_SINGLE_ARCH")) {

						currentNumberOfStep++;

						String nomeArchivio = "?";
						
						if (object != null) { 
							nomeArchivio = ((String[])object)[0];
						}
						
						if (syncProgress != null) {
							String strToShow = "?";
							
							if (object != null) {
								strToShow = ((String[])object)[5];								
							}
							
							syncProgress.setDetailMsg((object != null ? strToShow : "?") + " (" + currentNumberOfStep + " di " + totalSteps + ")");
						}
						
						Log.e("PassMobile", "Inizio sincronizzazione archivio: " + nomeArchivio);
					}
					else if (name.equals("END_SYNC_SINGLE_ARCH")) {

						String nomeArchivio = "?";
						
						if (object != null) {
							nomeArchivio = ((String[])object)[0];
						}
						
						Log.e("PassMobile", "Fine sincronizzazione archivio: " + nomeArchivio);
						results.add(new Object[]{nomeArchivio, new Boolean(true), event.result});
					}
					else if (name.equals("ERROR_SYNC_SINGLE_ARCH")) {

						String nomeArchivio = "?";
						
						if (object != null) {
							nomeArchivio = ((String[])object)[0];
						}						
						
						String msg = "Errore sincronizzazione archivio: " + nomeArchivio;
						Log.e("PassMobile", msg);
						results.add(new Object[]{nomeArchivio, new Boolean(false), event.result});
						
						this.isOk = false;

                        if (event.result instanceof MSxNetworkException) {

                            MSxNetworkException ex = (MSxNetworkException)event.result;

                            // A non-empty block reason marks the event consumed and keeps the
                            // exception for the error view shown at the end. getAppBlockedReason
                            // must not return null.
                            if (ex.getAppBlockedReason().length() > 0) {

                                event.isConsumed = true;

                                this.isAppBlocked = true;
                                this.appBlockedException = ex;
                            }
                        }
					}
					else if (name.equals("WARNING_SYNC_SINGLE_ARCH")) {

                        String nomeArchivio = "?";

                        if (object != null) {
                            nomeArchivio = ((String[])object)[0];
                        }

                        String msg = "Warning sincronizzazione archivio: " + nomeArchivio;
                        Log.e("PassMobile", msg);
                        results.add(new Object[]{nomeArchivio, new Boolean(true), event.result});

                        this.isOk = true;
                        hasWarning = true;

                    }
					else if (name.equals("START_SYNC_SINGLE_ARCH_OP")) {
						if (syncProgress != null) {
							syncProgress.setSubDetailMsg((object != null ? (String)object : "?"));
						}
					}					
					else if (name.equals("START_SYNC_ATTACH_ARCH")) {

						currentNumberOfStep++;

						if (syncProgress != null) {
							syncProgress.showStopButton();
							syncProgress.setDetailMsg((object != null ? (String)object : "?") + " (" + currentNumberOfStep + " di " + totalSteps + ")");
						}						
					}
					else if (name.equals("START_SYNC_ATTACH_ARCH_OP")) {
						
						if (syncProgress != null) {
							syncProgress.setSubDetailMsg((object != null ? (String)object : "?"));
						}						
					}					
					else if (name.equals("END_SYNC_ATTACH_ARCH")) {
						resultPostArch = new Object[]{event.object, new Boolean(true), event.result};
					}
					else if (name.equals("ERROR_SYNC_ATTACH_ARCH")) {                        
						
						// A failed attachment download still counts as a successful sync, reported
						// with a warning.
						this.isOk = true;
                        hasWarning = true;

						resultPostArch = new Object[]{event.object, new Boolean(false), event.result};
						Log.e("PassMobile", "Eccezione durante sincronizzazione: " + Log.getStackTraceString((Exception)event.result));						
					}
					else if (name.equals("STOP_SYNC_ATTACH_ARCH")) {
						
						// A user stop of the attachment download is treated like an attachment
						// error: success with a warning.
						this.isOk = true;
                        hasWarning = true;

						resultPostArch = new Object[]{event.object, new Boolean(false), event.result};
						Log.e("PassMobile", "Sincronizzazione interrotta dall'utente");
					}
                    else if (name.equals("START_SYNC_DOCUMENTI_FIRMA")) {
                        
                        currentNumberOfStep++;
                        
                        if (syncProgress != null) {
                            syncProgress.setDetailMsg((object != null ? (String)object : "?") + " (" + currentNumberOfStep + " di " + totalSteps + ")");
                        }                      
                    }
                    else if (name.equals("START_SYNC_DOCUMENTI_FIRMA_OP")) {

                        if (syncProgress != null) {
                            syncProgress.setSubDetailMsg((object != null ? (String)object : "?"));
                        }
                    }
                    else if (name.equals("END_SYNC_DOCUMENTI_FIRMA")) {
                        resultPostArch = new Object[]{event.object, new Boolean(true), event.result};
                    }
                    else if (name.equals("ERROR_SYNC_DOCUMENTI_FIRMA")) {
                        
                        this.isOk = true;
                        hasWarning = true;
                        
                        resultPostArch = new Object[]{event.object, new Boolean(false), event.result};
                        Log.e("PassMobile", "Eccezione durante sincronizzazione: " + Log.getStackTraceString((Exception)event.result));                     
                    }
                    else {                        
						// Any event name not listed above marks the sync as failed.
						String msg = "Evento non gestito: " + name;
						this.isOk = false;
						
						Log.e("PassMobile", "Eccezione durante sincronizzazione: " + msg);						
					}					
				}
			};

            String innerState = currentApp.getInnerState();
            MxRuntime runtime = MxRuntime.getRuntime();

            // The archive runtime is initialised once and reused by later calls.
            if (!runtime.isArcInitialized()) {
                initRuntimeForArc(runtime);
            }

            //
            // Creo gli archivi MARC
            //
            if (nomiArchiviToSync.size() > 0) {

                if (innerState.equals("I") || innerState.equals("U")) {

                    try {

                        runtime.creaArchiviMARC();

                        if (innerState.equals("I")) {

                            currentApp.setInnerState("IDS");
                            Preferences.getInstance().saveInnerState();

                        } else  if (innerState.equals("U")) {

                            currentApp.setInnerState("UDS");
                            Preferences.getInstance().saveInnerState();
                        }
                    }
                    finally {
                        // Runs even when creaArchiviMARC throws. In that case the state is saved
                        // unchanged and the exception propagates out of sync().
                        Preferences.getInstance().saveInnerState();
                    }
                }

            }
            // Non ci sono archivi MARC su cui fare Sync
            // quindi controlliamo l'innerstate e facciamo
            // partire il giro di chiamate
            else {
                //Se lo stato è I si imposta IDS, se è U si imposta UDS
                if (innerState.equals("I") || innerState.equals("U")) {

                    if (innerState.equals("I")) {

                        currentApp.setInnerState("IDS");
                        Preferences.getInstance().saveInnerState();

                    } else  if (innerState.equals("U")) {

                        currentApp.setInnerState("UDS");
                        Preferences.getInstance().saveInnerState();
                    }
                }
            }			
			
            int syncType = currentApp.getSyncType();
			innerState = currentApp.getInnerState();

			// Only the four data states start a sync; any other state just calls onDone.
			if (innerState.equals("IDS") ||
				innerState.equals("UDS") ||
				innerState.equals("IDV") ||
				innerState.equals("UDV")) {

				MSxChannel.getInstance().sincronizzaArchivio(
					syncType,
					archiviToSync,
					archiviAggiuntiOConCampiAggiunti,
					downloadAttachments,
                    listener,
                    syncPhases
				);
			}
			else {
				GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(onDone);				
			}
		
	}
	
	/**
	 * Shows a message naming the sprix and the file and executes nothing.
	 */
	public void eseguiSprixOnline(String sNomeSprix, String sNomeFile, boolean isExtSprix) {

		GuiHandler.getInstance().getInnerAppActivity().vimsgMobileJava(1L, "TODO esecuzione Sprix online '" + sNomeSprix + "' " + sNomeFile);
	}

    /**
     * Initialises the archive and sprix runtimes on first use, loads the sprix file, hides the
     * form and fires START_SPRIX. stato becomes 2 only if every step succeeds. Any exception is
     * logged and shown under the START_SPRIX label, and stato is left unchanged.
     */
    public void eseguiSprix(String sNomeSprix, String sNomeFile, boolean isExtSprix, ArrayList nomiExtCollage, ArrayList pathExtCollage, int ordinamentoSprix) {

		try {

			AppManager.getInstance().setIsUserAtHome(false);

            MxRuntime runtime = MxRuntime.getRuntime();

            if (!runtime.isArcInitialized()) {
                initRuntimeForArc(runtime);
            }

            if (!runtime.isSprixInitialized()) {
                initRuntimeForSprix(runtime, nomiExtCollage, pathExtCollage,false);
            }
			
			File f = getApp().getSprixPathFromFileName(sNomeFile);
			
			// A missing file is turned into an exception so it reaches the error display below.
			if (f.exists() == false) {
				throw new RuntimeException("Il file " + f.getAbsolutePath() + " non esiste");
			}			
			
			MxRuntime.getRuntime().loadSprix(
				sNomeSprix,
				f.getAbsolutePath(),
				isExtSprix,
				ordinamentoSprix
			);

			int numChild = GuiHandler.getInstance().getInnerAppActivity().getLayoutForForm().getChildCount();

			// Every current child of the form layout is hidden before START_SPRIX runs.
			for (int i = 0; i < numChild; i++) {
				GuiHandler.getInstance().getInnerAppActivity().getLayoutForForm().getChildAt(i).setVisibility(View.GONE);
			}
			
			MxRuntime.getRuntime().eseguiEventoSprixCollage("START_SPRIX", "", 0);

			this.stato = 2;			

		} 
		catch (Exception ex) {
			
			Log.e("SPRIX", "ERRORE: " + Log.getStackTraceString(ex));
			
			MxRuntime.getRuntime().showErrorAfterExecLabelSprix(
				MxRuntime.getLabelFromEvent("START_SPRIX", "", true),
				"Errore esecuzione '" + sNomeSprix + "':\n\n" + ex.getMessage(),
				null
			);								
		}		
	}

    /**
     * Writes every property of every app to the log at error level, one line per property,
     * numbering apps from 1.
     */
    private void logListaApp(List listaApp) {

        for (int i = 0; i < listaApp.size(); i++) {

            MxDBObject app = (MxDBObject)listaApp.get(i);
            String[] props = app.getPropertyNames();

            Log.e(LOG_TAG, "App " + (i + 1) + ": ");

            for (int j = 0; j < props.length; j++) {
                Log.e(LOG_TAG, props[j] + " = " + app.getPropertyValue(props[j]));
            }
        }
    }
}
