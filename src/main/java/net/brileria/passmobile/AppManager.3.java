package net.brileria.passmobile;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import net.brileria.passmobile.activity.ListAppActivity;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.LeftMenuInnerApp;
import net.brileria.passmobile.gui.ProgressView;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

public class AppManager
{
	public static String LOG_TAG = "PM_AppManager";
	
	public MSxInstallation.App _app = null;
	
	private SyncPhases syncPhases = null;
	
	public void eseguiAppOnline() {
		String progressTitle = "Connessione '"+getInstance().getApp().getNome()+"'";
		final ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), progressTitle, "Connessione in corso...");
        progress.show();
        try {
        	// Application Sprix (Download dell'applicazione)
        	String appOnlinePath = GlobalSettings.APP_PATH + "_online";
    		downloadApp(appOnlinePath, _app.getCodice(),
		    new MSxChannel.EventListener() {
		        public void onEvent(String eventName, MSxChannel.Event event){
		            // Only END_GET_APP and ERROR_GET_APP are handled; any other event leaves the
		            // progress shown.
		            if(eventName.compareTo("END_GET_APP")==0){
		            	progress.dismiss();
		            	Preferences.getInstance().loadInnerPreference(true);
		            	inizializzaAppInfo();
		            	// Aggiorna riga app corrispondente in innerstate e instinfo
		            	MSxInstallation.App currentApp = getInstance().getApp();
		            	currentApp.setNome(GlobalInfo.APP_NAME);
		            	currentApp.setVersione(GlobalInfo.APP_VERSION);
		            	currentApp.setCodice(GlobalInfo.getAppCodeComplete());
		            	currentApp.setChkApp(GlobalInfo.APP_CHK);
		            	currentApp.setInnerState("I");
		            	Preferences.getInstance().saveInnerState();
		            	getInstance().addCurrentAppToAppList();
		            	AppManager.getInstance().getApp().setAggiornata(true);
		                try {
		                	// An IOException here is rethrown unchecked, so the runtime, title and
		                	// menu steps below are skipped.
		                	getInstance().saveInstInfoToFile();
		                } catch (IOException ioe) {
		                    throw new RuntimeException(ioe);
		                }
		                // If the runtime cannot start, the error is shown and OK returns to the
		                // app list; title and menu are set only on success.
		                boolean errore = false;
		                try {
		                    MxRuntime.getRuntime();
		                } catch(Exception e) {
		                	errore = true;
			        		ErrorView ev = new ErrorView(GuiHandler.getInstance().getInnerAppActivity(), "Errore", e.getMessage());
			    			String stackTraceString = e.getStackTrace().toString();
			    			ev.setOKRunnable(new Runnable() {
			    			    public void run() {
			    			    	// Torno alla lista applicazioni
			    			        esciApp();
			    			    }
			    			});
			    			ev.show();
		                }
		                if(!errore) {
		                	GuiHandler.getInstance().getInnerAppActivity().setTitle(GlobalInfo.APP_NAME);
		            		LeftMenuInnerApp leftMenuInnerApp = GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp();
		            		// The left menu is refreshed if it exists, otherwise created.
		            		if(leftMenuInnerApp != null) {
		            			leftMenuInnerApp.refreshMenuSprix();
		            		} else
		            			GuiHandler.getInstance().getInnerAppActivity().createLeftMenu();
		                }
		            } else if(eventName.compareTo("ERROR_GET_APP")==0){
		            	progress.dismiss();
		            	Runnable okRunnable = new Runnable() {
					    	    public void run() {
					    	    	esciApp();
					    	    }
				    	};
						Log.e(LOG_TAG, "Errore esecuzione app online");
						String suffixTitle = progressTitle;
						// Asynchronous download failures arrive here with the exception in
						// event.result; OK leaves the app.
						ErrorView ev = createErrorViewForException(GuiHandler.getInstance().getInnerAppActivity(), (Exception)event.result, okRunnable, suffixTitle);
		        		ev.show();
					   	Log.e(LOG_TAG, "Errore esecuzione app online: "+ev);
		            }
		        }
	        }
			);
		} catch (Exception e) {
			// Only failures thrown synchronously by downloadApp reach this block; they surface as
			// a RuntimeException with a fixed message.
			if(progress != null)
				progress.dismiss();
			Log.e(LOG_TAG, "Eccezione durante errore esecuzione app online: " + e);
			throw new RuntimeException("Download fallito");
        }
	}
    
	public void inizializzaApp() {
		// Derives every per-app path from the download dir and the lower-cased app code, e.g. dir
		// "/d", code "ABC" gives APP_PATH "/d/abc", app.info "/d/abc/app.info", sync
		// "/d/abc/sync.json", preferences "/d/abc/abc.json". For an online app "%2fonline" is
		// plain text in the name, so APP_PATH is the single folder "/d/abc%2fonline". Run this
		// before eseguiApp, installaApp or eseguiAppOnline, which read these GlobalSettings.
		String appPath = MSxChannel.getInstance()._appDownloadDirPath + File.separator + _app.getCodice().toLowerCase();
		if (_app.isOnline)
			appPath += "%2fonline";
		GlobalSettings.APP_PATH = appPath;
		
		GlobalSettings.APPINFO_PATH = GlobalSettings.APP_PATH+File.separator+"app.info";
		// Reset to an empty map on every app switch, so nothing from the previous app carries
		// over.
		GlobalSettings.MARC_PATH = new HashMap<String, String>();
		
		GlobalSettings.SYNC_JSON_PATH=GlobalSettings.APP_PATH+File.separator+"sync.json";
		GlobalSettings.INNERAPP_PREFERENCES_PATH = GlobalSettings.APP_PATH+File.separator+_app.getCodice().toLowerCase()+".json";
	}
	
	public void eseguiApp(boolean showUpdateDialog, boolean showUninstallDialog, boolean execRestore, boolean showCheckStateAppBlockedDialog, boolean showCheckStateAppWarningDialog) {
		// Preparazione dell'applicazione
		MSxChannel.getInstance().updateAppDirs(new File(GlobalSettings.APP_PATH), false);
        loadAppInnerPreferences(true);
    	inizializzaAppInfo();
		syncPhases = new SyncPhases();
		// Without sync.json the sync phases stay as freshly built.
		if(new File(GlobalSettings.SYNC_JSON_PATH).exists()) {
			syncPhases.fromJSON(GlobalSettings.SYNC_JSON_PATH);
		}
		// A restore rewrites the app and app list, then pushes the app check to the channel.
		if(execRestore) {
			getInstance().updateAppAndAppList(false, false, true);
			MSxChannel.getInstance().setChkApp(getApp().getChkApp());
		}
	  	MxRuntime runtime = MxRuntime.getRuntime();
	  	AppManager.getInstance().initRuntimeForArc(runtime);
    	// At most one dialog is shown, in this priority: blocked, warning, update, uninstall.
    	if(showCheckStateAppBlockedDialog) {
    		showCheckStateAppBlockedDialog(null);
    	} else if(showCheckStateAppWarningDialog){
    		showCheckStateAppWarningDialog(null);
    	} else if((!showCheckStateAppBlockedDialog) && (!showCheckStateAppWarningDialog)) {
            if(showUpdateDialog) {
    			DialogView wantUpdateDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Nuova versione disponibile", "Vuoi aggiornare '"+GlobalInfo.APP_NAME+"'?", false, false);
    	        wantUpdateDialog.setPositiveButton("Aggiorna", new Runnable() {
    	            public void run() {
    	            	// Aggiorna dati //
    	    			try {
    	    				// Once the update succeeds, a data sync follows with its own progress,
    	    				// which r dismisses.
    	    				Runnable afterUpdateOkRunnable = new Runnable() {
  	    	        		    public void run() {
									ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity(), "Aggiornamento dati", "Aggiornamento dati in corso...");
									progress.show();
									Runnable r = new Runnable() {
										public void run() {
											progress.dismiss();
										}
									};
									getInstance().syncApp(r, progress);
  	    	        		    }
  	    	        		};
  	    	        		getInstance().updateApp(afterUpdateOkRunnable, null, true, null);
    	    			} catch(final Exception e) {
    					   	String msg = e.getMessage();
    			            GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
    			            	public void run() {
    			    				ErrorView ev = new ErrorView(GuiHandler.getInstance().getInnerAppActivity(), "Errore", msg);
    			        			ev.setOKRunnable(new Runnable() {
    			        			    public void run() {
    			        			    }
    			        			});
    			        			ev.show();
    			            	}
    			            });
    	    			} 
    	            }
    	        });
    	        wantUpdateDialog.setNegativeButton("Annulla", new Runnable() {
    	            public void run() {
    	            }
    	        });
    	        wantUpdateDialog.show();
    		} else {
                if(showUninstallDialog) {
                	DialogView wantUninstallDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), getInstance().getApp().getNome(), "Non è più disponibile sul server. Vuoi disinstallare ora?", false, false);
            		wantUninstallDialog.setPositiveButton("Disinstalla", new Runnable() {
            		    public void run() {
            		    	try {
            		        	// Uninstall
            		    		getInstance().disinstallaApp(GlobalSettings.APP_PATH, getInstance().getApp());
        						// Torno alla lista
            		    		getInstance().esciApp();
            				} catch(final Exception e) {
            		    	   	String msg = e.getMessage();
            		            GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
            		            	public void run() {
            		    				ErrorView ev = new ErrorView(GuiHandler.getInstance().getInnerAppActivity(), "Errore", msg);
            		        			ev.setOKRunnable(new Runnable() {
            		        			    public void run() {
            		        			    }
            		        			});
            		        			ev.show();
            		            	}
            		            });
            				}
            		    }
            		});
            		wantUninstallDialog.setNegativeButton("Annulla", new Runnable() {
            		    public void run() {
            		    	// Torno alla lista
	        		    	getInstance().esciApp();
            		    }
            		});
            		wantUninstallDialog.show();
                }
    		}
    	}
	}

	/**
	 * The progress closes through finallyRunnable. Errors and no network leave the app only when
	 * esciAppOnError is set. Any exception thrown while starting the check is rethrown unchecked.
	 */
	private void checkStateAppWithProgress(Runnable okRunnable, boolean esciAppOnError) {
		try {
			String progressMessage = "Controllo in corso...";
			ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity(), "Controllo stato", progressMessage);
			progress.show();
			Runnable finallyRunnable = new Runnable() {
				public void run() {
					progress.dismiss();
				}
			};
			Runnable errorRunnable = new Runnable() {
				public void run() {
					if(esciAppOnError)
						getInstance().esciApp();
				}
			};
			Runnable noNetworkRunnable = new Runnable() {
				public void run() {
					if(esciAppOnError)
						getInstance().esciApp();
				}
			};
			getInstance().checkNewUpdateAppAvailabilityWithChecks("Controllo stato", finallyRunnable, errorRunnable, noNetworkRunnable, okRunnable, esciAppOnError);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void showCheckStateAppBlockedDialog(Runnable okRunnable) {
		String message = "App in stato di blocco. Motivo: "+getInstance().getAppMotivoBlocco();
		String title = "App bloccata";
		// Blocked passes true: cancelling or a failed check leaves the app. Warning passes false,
		// so the user stays.
		showCheckStateAppDialog(message, title, okRunnable, true);
	}

	public void showCheckStateAppWarningDialog(Runnable okRunnable) {
		String message = "App con warning. Motivo: "+getInstance().getAppMotivoWarning();
		String title = "App con warning";
		showCheckStateAppDialog(message, title, okRunnable, false);
	}

	public void showCheckStateAppDialog(String msgPrefix, String title, Runnable okRunnable, boolean esciAppOnError) {
		String msg = msgPrefix;
		msg += "\n\nVuoi controllare lo stato di '"+getInstance().getApp().getNome()+"'?";
		DialogView appBlockedDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), title, msg, false, false);
		appBlockedDialog.setPositiveButton("Controlla", new Runnable() {
			public void run() {
				checkStateAppWithProgress(okRunnable, esciAppOnError);
			}
		});
		appBlockedDialog.setNegativeButton("Annulla", new Runnable() {
			public void run() {
				if(esciAppOnError)
					getInstance().esciApp();
			}
		});
		appBlockedDialog.show();
	}

	public void showCheckStateInstallationBlockedDialog(Runnable okRunnable) {
		String message = "Installazione in stato di blocco. Motivo: "+getInstance().getCurrentInstallation().getMotivoBlocco();
		String title = "Installazione bloccata";
		showCheckStateInstallationDialog(message, title, okRunnable, true);
	}

	public void showCheckStateInstallationDialog(String msgPrefix, String title, Runnable okRunnable, boolean esciInstOnError) {
		String msg = msgPrefix;
		msg += "\n\nVuoi controllare lo stato dell'installazione "+getInstance().getCurrentInstallation().idinst+"?";
		// Uses the current activity and esci(), not the inner app activity and esciApp, because it
		// concerns the installation rather than one app.
		DialogView instBlockedDialog = new DialogView(GuiHandler.getInstance().getCurrentActivity(), title, msg, false, false);
		instBlockedDialog.setPositiveButton("Controlla", new Runnable() {
			public void run() {
				checkStateInstWithProgress(okRunnable, esciInstOnError);
			}
		});
		instBlockedDialog.setNegativeButton("Annulla", new Runnable() {
			public void run() {
				if(esciInstOnError)
					getInstance().esci();
			}
		});
		instBlockedDialog.show();
	}

	/**
	 * The check runs only while the app list activity is in front; otherwise nothing happens.
	 */
	private void checkStateInstWithProgress(Runnable okRunnable, boolean esciInstOnError) {
		try {
			Runnable errorRunnable = new Runnable() {
				public void run() {
					if(esciInstOnError)
						getInstance().esci();
				}
			};
			// Il controllo passa per l'aggiornamento della lista app
			if(GuiHandler.getInstance().getCurrentActivity() instanceof ListAppActivity) {
				((ListAppActivity)GuiHandler.getInstance().getCurrentActivity()).refreshAppListWithChecks("Controllo stato", errorRunnable, false);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void loadAppInnerPreferences(boolean useDefault) {
		Preferences.getInstance().loadInnerPreference(true);
		// Applies the configuration for the current installation's server version and id after the
		// inner preferences are loaded.
		GlobalUtils.setConfigurationUsingVersioneGestServer(getCurrentInstallation().pxpver, getCurrentInstallation().idinst);
	}

	public void installaApp(Runnable afterInstallOkRunnable) {
		boolean installaAppFromNetwork = true;
		// Marks an installation in progress before the download starts.
		controlloApp.getInstance().setInstallazione();
		if(installaAppFromNetwork) {
			String progressTitle = "Installazione '"+getInstance().getApp().getNome()+"'";
			final ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), progressTitle, "Installazione in corso...");
			progress.show();
			try {
				// Unlike eseguiAppOnline, the download goes into APP_PATH itself.
				downloadApp(GlobalSettings.APP_PATH, _app.getCodice(),
				new MSxChannel.EventListener() {
					public void onEvent(String eventName, MSxChannel.Event event){
						if(eventName.compareTo("END_GET_APP")==0){
							progress.dismiss();
							String s = GlobalSettings.APP_PATH;
							loadAppInnerPreferences(true);
							inizializzaAppInfo();
							// Aggiorna riga app corrispondente in innerstate e instinfo
							MSxInstallation.App currentApp = getInstance().getApp();
							currentApp.setNome(GlobalInfo.APP_NAME);
							currentApp.setVersione(GlobalInfo.APP_VERSION);
							currentApp.setCodice(GlobalInfo.getAppCodeComplete());
							currentApp.setChkApp(GlobalInfo.APP_CHK);
							currentApp.setInnerState("I");
							Preferences.getInstance().saveInnerState();
							getInstance().addCurrentAppToAppList();
							AppManager.getInstance().getApp().setAggiornata(true);
							try {
								getInstance().saveInstInfoToFile();
							} catch (IOException ioe) {
								throw new RuntimeException(ioe);
							}
							boolean errore = false;
							try {
								MxRuntime runtime = MxRuntime.getRuntime();
								// The runtime is set up for Arc here as part of the install.
								getInstance().initRuntimeForArc(runtime);
							} catch(Exception e) {
								errore = true;
								ErrorView ev = new ErrorView(GuiHandler.getInstance().getInnerAppActivity(), "Errore", e.getMessage());
								String stackTraceString = e.getStackTrace().toString();
								ev.setOKRunnable(new Runnable() {
									public void run() {
										// Torno alla lista applicazioni
										esciApp();
									}
								});
								ev.show();
							}
							if(!errore) {
								GuiHandler.getInstance().getInnerAppActivity().setTitle(GlobalInfo.APP_NAME);
								LeftMenuInnerApp leftMenuInnerApp = GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp();
								if(leftMenuInnerApp != null) {
									leftMenuInnerApp.refreshMenuSprix();
								} else
									GuiHandler.getInstance().getInnerAppActivity().createLeftMenu();
								// afterInstallOkRunnable runs only after a successful download and
								// runtime start, never on a download error.
								afterInstallOkRunnable.run();
							}
						} else if(eventName.compareTo("ERROR_GET_APP")==0){
							progress.dismiss();
							Runnable okRunnable = new Runnable() {
								public void run() {
									esciApp();
								}
							};
							String suffixTitle = progressTitle;
							ErrorView ev = createErrorViewForException(GuiHandler.getInstance().getInnerAppActivity(), (Exception)event.result, okRunnable, suffixTitle);
							ev.show();
						}
					}
				}
				);
			} catch (Exception e1) {
				if(progress != null)
					progress.dismiss();
				throw new RuntimeException("Download fallito");
			}
		} else {
			// Installazione da assets
			MSxChannel.getInstance().updateAppDirs(new File(GlobalSettings.APP_PATH), false);
			String sNomeFile = "app.info";
			String sPercorsoFileSuAssets = GlobalSettings.ASSET_PATH + sNomeFile;
			String sPercorsoAppInfoDir = GlobalSettings.APP_PATH;
			try {
				new File(sPercorsoAppInfoDir).mkdirs();
				// An existing app.info is kept, never overwritten from assets.
				if(!new File(GlobalSettings.APPINFO_PATH).exists()) {
					copyAssetToDirectory(GuiHandler.getInstance().getInnerAppActivity(), sPercorsoFileSuAssets, GlobalSettings.APPINFO_PATH);
				}
			} catch(Exception e1) {
				Log.e("SPRIX", "ERRORE: " + Log.getStackTraceString(e1));
			}
		}
	}

	/**
	 * A null or empty appPath deletes nothing and leaves the app list and inst info untouched. For
	 * "/d/abc" the leftovers are "/d/abc.bak", "/d/abc.zip" and "/d/abc.zip.bak".
	 */
	public void disinstallaApp(String appPath, MSxInstallation.App appToUninstall) {
		// The runtime is torn down before any file of the app is removed.
		if(MxRuntime.getRuntime().isArcInitialized()) {
			MxRuntime.getRuntime().destroy();
		}
		if((appPath != null) && (!appPath.isEmpty())) {
			File appFolder = new File(appPath);
			File appBakFolder = new File(appFolder.getAbsolutePath() + ".bak");
			File zip = new File(appPath + ".zip");
			File zipBak = new File(zip.getAbsolutePath() + ".bak");
			boolean existsAppFolder = false;
			boolean removedAppFolder = false;
			if(new File(appPath).exists())
				existsAppFolder = true;
			if(existsAppFolder) {
				boolean renameBeforeDeleteDirectory = false;
				if(!renameBeforeDeleteDirectory) {
					removedAppFolder = MFileHandler.deleteDirectory(appFolder);
					// A folder still on disk after deletion aborts the uninstall before the app
					// list is touched.
					if(appFolder.exists())
						throw new RuntimeException("Disinstallazione: la directory " + appFolder + " non e' stata cancellata");
				} else {
					File appFolderRenamed = new File(appFolder.getAbsolutePath() + System.currentTimeMillis());
					boolean renamed = appFolder.renameTo(appFolderRenamed);
					if(!renamed)
						throw new RuntimeException("Disinstallazione: la directory " + appFolder + " non e' stata rinominata in " + appFolderRenamed);
					removedAppFolder = MFileHandler.deleteDirectory(appFolderRenamed);
					if(appFolderRenamed.exists())
						throw new RuntimeException("Disinstallazione: la directory " + appFolderRenamed + " non e' stata cancellata");
				}
			}
			// The list and inst info change only if there was no folder or deleteDirectory
			// reported it removed.
			if((!existsAppFolder) || (existsAppFolder && removedAppFolder)) {
				if(appToUninstall != null) {
					// Stato 1: l'app viene tolta del tutto dalla lista, altrimenti resta come non installata
					if(appToUninstall.getState() == 1) {
						getInstance().removeAppFromAppList(appToUninstall, true);
					} else {
						appToUninstall.setAggiornata(false);
						appToUninstall.setOrigine("R");
						appToUninstall.setInnerState("NI");
						getInstance().removeAppFromAppList(appToUninstall, false);
					}
				}
				try {
					// Inst info is written after the list change and before the leftovers are
					// deleted; an IOException stops it there, unchecked.
					getInstance().saveInstInfoToFile();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				if(appBakFolder.exists())
					MFileHandler.deleteDirectory(appBakFolder);
				if(zip.exists())
					zip.delete();
				if(zipBak.exists())
					zipBak.delete();
			}
		}
	}

}
