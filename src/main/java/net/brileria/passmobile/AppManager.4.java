package net.brileria.passmobile;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
	
	public List _installations = new ArrayList<>();
	
	public void inizializzaAppInfo() {
		
		
		//prendo info dall'appinfo per il PM
		if (GlobalSettings.APPINFO_PATH != null) {
			//Prendo la data ultimo aggiornamento dal file appinfo (se esiste)
			File appInfoFile = new File(GlobalSettings.APPINFO_PATH);
			if (appInfoFile.exists()) {
				// The file's modification time is taken as the app's last update time and stored
				// in the preferences as a formatted date.
				GlobalInfo.APP_LAST_UPD_DATA_LONG = appInfoFile.lastModified();
				
				Date date = new Date(GlobalInfo.APP_LAST_UPD_DATA_LONG);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				Preferences.getInstance().getInnerPreferences().put(GlobalInfo.PREF_JSON_LAST_APP_UPD_N, GlobalUtils.getStringFromCalendar(cal, true, false));
			}
		}
		
		// Each property of the parsed INI is one section, and sections are routed by name prefix.
		// An unknown prefix is ignored.
		MxDBObject appInfo = new MSxObjectBuilder().createFromIni(GlobalSettings.APPINFO_PATH);
		String[] appInfoSections = appInfo.getPropertyNames();
		
		ArrayList sprixNames = new ArrayList();
		ArrayList sprixFilesNames = new ArrayList();
		ArrayList sprixOrdersMenu = new ArrayList();
		ArrayList extSprixNames = new ArrayList();
		ArrayList extSprixFilesNames = new ArrayList();
		ArrayList extCollageNames = new ArrayList();
		ArrayList extCollageFilesNames = new ArrayList();
		String controlloAppName = "";
		String controlloAppFileName = "";
		boolean order = false;
		boolean orderUsingSectionNumber = false;
		for (int j = 0; j<appInfoSections.length; j++) {
			MxDBObject section = (MxDBObject)appInfo.getPropertyValue(appInfoSections[j]);
			if (section.getName().startsWith("ID")) {
				GlobalInfo.APP_NAME = (String)section.getPropertyValue(GlobalInfo.APP_NAME_N);
				GlobalInfo.APP_VERSION = (String)section.getPropertyValue(GlobalInfo.APP_VERSION_N);
				GlobalInfo.APP_PROD = (String)section.getPropertyValue(GlobalInfo.APP_PROD_N);
				GlobalInfo.APP_CODE = (String)section.getPropertyValue(GlobalInfo.APP_CODE_N);
				GlobalInfo.APP_CHK = (String)section.getPropertyValue(GlobalInfo.APP_CHK_N);
				// Kept non-null so later equals() comparisons of the check code never receive
				// null.
				if (GlobalInfo.APP_CHK == null) GlobalInfo.APP_CHK = "";
			}
			if (section.getName().startsWith("SprixMobile_")) {
				String sprixName = (String)section.getPropertyValue("Nome");
				
				String sprixFileName = (String)section.getPropertyValue("NomeFile");
				String sprixOrderMenu = "";
				if (section.getPropertyValue("OrdinamentoMenu") != null)
					sprixOrderMenu = (String)section.getPropertyValue("OrdinamentoMenu");
	
				// The three sprix lists are appended together, so index i refers to the same
				// section in each of them.
				sprixNames.add(sprixName);
				sprixFilesNames.add(sprixFileName);
				// A missing OrdinamentoMenu gives order 0. A non-numeric value makes parseInt
				// throw and aborts the whole initialization.
				int ordermenu = 0;
				if (sprixOrderMenu.compareTo("") != 0)
					ordermenu = Integer.parseInt(sprixOrderMenu);
				sprixOrdersMenu.add(ordermenu);
				
			} else if (section.getName().startsWith("EstensioneSprixMobile_")) {
				String sprixName = (String)section.getPropertyValue("Nome");
				String sprixFileName = (String)section.getPropertyValue("NomeFile");
				
				extSprixNames.add(sprixName);
				extSprixFilesNames.add(sprixFileName);
				
			} else if (section.getName().startsWith("EstensioneCollageMobile_")) {
				String extCollageName = (String)section.getPropertyValue("Nome");
				String extCollageFileName = (String)section.getPropertyValue("NomeFile");
				
				extCollageNames.add(extCollageName);
				extCollageFilesNames.add(extCollageFileName);
	
			} else if (section.getName().startsWith("CollageControlloMobile_")) {
				// If several CollageControlloMobile_ sections exist, the last one read wins. With
				// none, both values stay empty strings.
				controlloAppName = (String)section.getPropertyValue("Nome");
				controlloAppFileName = (String)section.getPropertyValue("NomeFile");
			}
			
		}
		
		String sprixNamesArray[] = new String[sprixNames.size()];
		String sprixFilesNamesArray[] = new String[sprixFilesNames.size()];
		if (order) {
			if (orderUsingSectionNumber) {
				for (int i = 0; i<sprixNames.size(); i++) {
					String sprixName = (String)sprixNames.get(i);
					String sprixFileName = (String)sprixFilesNames.get(i);
				}
			}
				
			GlobalInfo.SPRIX_NAME_LIST = sprixNames;
			GlobalInfo.SPRIX_FILE_NAME_LIST = sprixFilesNames;
			GlobalInfo.EXTSPRIX_NAME_LIST = extSprixNames;
			GlobalInfo.EXTSPRIX_FILE_NAME_LIST = extSprixFilesNames;
			GlobalInfo.EXTCOLLAGE_NAME_LIST = extCollageNames;
			GlobalInfo.EXTCOLLAGE_FILE_NAME_LIST = extCollageFilesNames;
			GlobalInfo.CONTROLLOAPP_NAME = controlloAppName;
			GlobalInfo.CONTROLLOAPP_FILE_NAME = controlloAppFileName;
			
		} else {
			// The lists are published by reference, so GlobalInfo holds these same instances and
			// not copies.
			GlobalInfo.SPRIX_NAME_LIST = sprixNames;
			GlobalInfo.SPRIX_FILE_NAME_LIST = sprixFilesNames;
			GlobalInfo.EXTSPRIX_NAME_LIST = extSprixNames;
			GlobalInfo.EXTSPRIX_FILE_NAME_LIST = extSprixFilesNames;
			GlobalInfo.EXTCOLLAGE_NAME_LIST = extCollageNames;
			GlobalInfo.EXTCOLLAGE_FILE_NAME_LIST = extCollageFilesNames;
			
			GlobalInfo.SPRIX_FILE_ORDER_MENU = sprixOrdersMenu;
			GlobalInfo.CONTROLLOAPP_NAME = controlloAppName;
			GlobalInfo.CONTROLLOAPP_FILE_NAME = controlloAppFileName;
		}
		
		//Imposto DB_PATH con nome e path del database
		GlobalSettings.DB_PATH = GlobalSettings.APP_PATH+File.separator+"database"+File.separator+GlobalInfo.getAppCodeComplete().toLowerCase()+".db";
		
	}
	

	
	
	public void syncAppWithChecks(final Runnable afterSyncRunnable, final ProgressView syncProgress) {

		final Runnable syncRunnable = new Runnable() { 
			private boolean isDismissed = false;
			
			@Override
			public void run() {
				AppManager.this.syncApp(afterSyncRunnable, syncProgress);
			}
				
		};
		
		//Verifico se è possibile connettersi alla rete
		Boolean reteIsOn = checkNetwork();
		if (reteIsOn) {
			boolean userAtHome = getInstance().getIsUserAtHome();
			if (userAtHome) {
				updateAppWithChecks(syncRunnable, afterSyncRunnable, syncRunnable, afterSyncRunnable, null, null, syncProgress);
				
			} else { //Utente non in home
				// Outside the home screen the user must confirm first, because syncing drops
				// unsaved edits.
				DialogView alertSyncHomeDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Attenzione", "Proseguendo con la sincronizzazione eventuali modifiche non salvate verranno perse", false, false);
				alertSyncHomeDialog.setPositiveButton("Prosegui", new Runnable() {
					
					@Override
					public void run() {
						//Vado in home
						GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp().pressBtnHome();
						
						//Sincronizzo
						updateAppWithChecks(syncRunnable, afterSyncRunnable, syncRunnable, afterSyncRunnable, null, null, syncProgress);
						
					}
					
				});
				// Cancelling still runs afterSyncRunnable, so the caller's follow-up happens even
				// without a sync.
				alertSyncHomeDialog.setNegativeButton("Annulla", new Runnable() {
					
					@Override
					public void run() {
						afterSyncRunnable.run();
					}
					
				});
				alertSyncHomeDialog.show();
			}
		} else {
			DialogView noNetworkDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Connessione di rete assente", "Connettersi ad una rete WI-FI o attivare la connessione dati e riprovare", false, false);
			noNetworkDialog.setPositiveButton("Riprova", new Runnable() {

				@Override
				public void run() {
					if (afterSyncRunnable != null) {
						// Retry runs the follow-up and then presses the sync button again, which
						// restarts this whole check.
						GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(afterSyncRunnable);
						GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp().pressBtnSync(null);
					}
				}
				
			});
			noNetworkDialog.setNegativeButton("Annulla", new Runnable() {

				@Override
				public void run() {
					if (afterSyncRunnable != null)
						GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(afterSyncRunnable);
				}
				
			});
			noNetworkDialog.setDetailsButton("Rete", new Runnable() {
				
				@Override
				public void run() {
					if (afterSyncRunnable != null)
						GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(afterSyncRunnable);
					// Opens the Wi-Fi settings after posting the follow-up.
					GuiHandler.getInstance().getInnerAppActivity().startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				}
			});
			noNetworkDialog.show();
		}
		
	}


	
	/**
	 * This method checks if there is a newer version of the app on the server
	 * @return true if there is a newer version of the app on the server, false if the app is aligned with the server
	 * @throws Exception
	 */
	public boolean checkNewUpdateAppAvailability() throws Exception {
	
		// Every failure, including the "not on server" one below, leaves this method wrapped in
		// MSxNetworkException.
		try {
			boolean useTest = true;
			
			List remoteListaApp = new ArrayList();
			boolean isAppDaAggiornare = false;
			if (useTest) {
				isAppDaAggiornare = MSxChannel.getInstance().passTestAggiornamentoApp();
			} else {
				remoteListaApp = getRemoteListApp();
			}
			String localAppCode = GlobalInfo.getAppCodeComplete();
			String localAppName = GlobalInfo.getAppName();
			String localChkCode = GlobalInfo.getAppChk();
			
			try {
			if (!useTest)
				isAppDaAggiornare = isAppToUpdate(remoteListaApp, localAppCode,localChkCode);
	    	if (isAppDaAggiornare)
	    		Log.e(LOG_TAG,localAppCode+" non è aggiornata");
	    	else {
	    		Log.e(LOG_TAG,localAppCode+" è aggiornata");
	    	}
	    	return isAppDaAggiornare;
			} catch (Exception e) {
        		// Any failure while comparing with the server list, such as "App non presente", is
        		// reported as the app being absent from the server.
        		Log.e(LOG_TAG,localAppCode+" non è presente sul server");
        		throw new Exception("'" + localAppName + "'"+" non è presente sul server");
			}
			
		} catch (Exception e) {
			Log.d(AppManager.LOG_TAG, Log.getStackTraceString(e));
			throw new MSxNetworkException(e);
		}
			
	}
	
	/**
	 * 
	 * @param afterUpdateOkRunnable
	 * @param afterUpdateErrorRunnable
	 * @param showUpdateOkDialog
	 * @param syncProgress progress usato per visualizzare l'avanzamento della sincronizzazione
	 * @return true once the update download has been started
	 * @throws Exception
	 */
	public Boolean updateApp(final Runnable afterUpdateOkRunnable, final Runnable afterUpdateErrorRunnable, final boolean showUpdateOkDialog, final ProgressView syncProgress) throws Exception {
		
        // Declared outside the try so the catch can dismiss it.
        ProgressView progress = null;
        
		try {
			if (syncProgress != null) {
				// The sync progress is hidden while the download progress shows, and it is shown
				// again on END_GET_APP with the data-update title.
				syncProgress.dismiss();
				syncProgress.setTitle("Aggiornamento dati");
				syncProgress.setMsg("Aggiornamento dati in corso...");
			}
			
			final String progressTitle = "Aggiornamento '" + GlobalInfo.getAppName() + "'";
			progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity(),
					progressTitle, "Aggiornamento in corso...");
			progress.show();
	        
	        final ProgressView progressFinal = progress;
			
		
			String codiceApp = GlobalInfo.getAppCodeComplete();
			
			MSxChannel.EventListener eventListener = new MSxChannel.EventListener() {
									
				@Override
				public void onEvent(String eventName, final MSxChannel.Event event) {
					
					// Order matters below: the runtime is initialised before app paths are
					// resolved, and inizializzaAppInfo runs before the app fields are copied from
					// GlobalInfo.
					if (eventName.equals("END_GET_APP")) { 
						
						progressFinal.dismiss();
						
						if (syncProgress != null)
							syncProgress.show();
						
						//Inizializzo il runtime con installazione attiva ed app attiva
						final MxRuntime runtime = MxRuntime.getRuntime();
	
						//Lancio il processo di IMPORT dei files scaricati in zip
						AppManager.getInstance().initRuntimeForArc(runtime);
						
						MSxInstallation.App currentApp = AppManager.getInstance().getApp();
						currentApp.getInnerState();
						
						//Get update json path
						String updateJsonPath = AppManager.this.getApp().getPathFromFileName("update.json");
						
						//Update ARC with updatejson
						MxRuntime.getRuntime().getStatusArchiviMARC(updateJsonPath);
	
						//Leggo il file json di aggiornamento
						if (new File(updateJsonPath).exists()) {
							try {
								BufferedInputStream inputStream = new BufferedInputStream((new FileInputStream(new File(updateJsonPath))));
							    String jsonString = MSxChannel.getInstance().readInputStreamAsString(inputStream, "utf-8", -1);
					            inputStream.close();
					                
					            Log.d(LOG_TAG, jsonString);
					            //TODO controllare se i dati sono coerenti con update.json
					            
							} catch (Exception e) {
								// A read failure escapes the listener as an unchecked exception.
								throw new RuntimeException(e);
							}
						}
							
							String title = progressTitle;
							
							final ErrorView updResDialog = new ErrorView(GuiHandler.getInstance().getInnerAppActivity(), 
																	title, "Aggiornamento terminato con successo");
							
							updResDialog.setOKRunnable(new Runnable() {
								
								@Override
								public void run() {
									if (afterUpdateOkRunnable != null)
										GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(afterUpdateOkRunnable);
								}
							});
							
							// afterUpdateOkRunnable runs exactly once. It comes from the dialog's
							// OK when the dialog is shown, and from the end of this branch
							// otherwise.
							if (showUpdateOkDialog)
								updResDialog.show();
							
							//Reinizializzo l'app
							
							AppManager.this.inizializzaAppInfo();
							
							//Aggiorno i dati sull'app
							
							currentApp.setNome(GlobalInfo.APP_NAME);
							// The previous version must be saved before setVersione overwrites it.
							currentApp.setVersionePrec(currentApp.getVersione());
							currentApp.setVersione(GlobalInfo.APP_VERSION);
							currentApp.setCodice(GlobalInfo.getAppCodeComplete());
							currentApp.setChkApp(GlobalInfo.APP_CHK);
							
							// The app list is updated before it is written to file.
							AppManager.getInstance().addCurrentAppToAppList();
							
							AppManager.getInstance().getApp().setAggiornata(true);
							
							controlloApp.getInstance().eseguiEventoModificaApp();
							
							try {
								AppManager.getInstance().saveInstInfoToFile();
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
							
							//rigenero il menu delle app 
							GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp().refreshMenuSprix();
							
							if (!showUpdateOkDialog && afterUpdateOkRunnable != null) {
								GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(afterUpdateOkRunnable);
							}
					} else if (eventName.equals("ERROR_GET_APP")) {
						
								progressFinal.dismiss();
								
								Runnable okRunnable = new Runnable() {
									public void run() {
										
									}
								};
								String suffixTitle = progressTitle;
								ErrorView errorView = createErrorViewForException(GuiHandler.getInstance().getInnerAppActivity(), (Exception)event.result, okRunnable, suffixTitle);
								errorView.show();
								
								if (afterUpdateErrorRunnable != null) {
									GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(afterUpdateErrorRunnable);
								}
						
					}
						
					
				}
			};
			// Forms, handles and the runtime are torn down before the download starts, so nothing
			// keeps using the old database.
			GuiHandler.getInstance().destroyAllForms();
			MxRuntime.getRuntime().removeAllHandles();

			//Rendo non valido il database
			MxRuntime.getRuntime().destroy();

			downloadApp(GlobalSettings.APP_PATH, codiceApp, eventListener);
			
			// True only means the download was started. Success or failure arrives later through
			// the listener.
			return true;
		} catch (Exception e) {
			if (progress != null)
				progress.dismiss();
			
			// The cause is dropped here. Callers see only this generic message.
			throw new Exception("Aggiornamento fallito");
		}
	}
	
	
	/**
	 * elimina le app 
	 *
	 */
	public void clearApps() {
		((MSxInstallation.Azienda)((MSxInstallation.Login)((MSxInstallation)_installations.get(0)).getLogins().get(0)).getAziende().get(0)).clearApps();
		((MSxInstallation.Azienda)((MSxInstallation.Login)((MSxInstallation)_installations.get(0)).getLogins().get(0)).getAziende().get(0)).clearUnionApps();
	}
	
	/**
	 * The first entry whose CodiceApp matches decides the result. An equal ChkApp means up to date
	 * (false), and a different one means an update is needed (true). When no entry matches, this
	 * throws.
	 */
	private boolean isAppToUpdate(List listaApp, String appCode, String chkApp) {
		for (int i = 0; i<listaApp.size(); i++) {
			MxDBObject app = (MxDBObject)listaApp.get(i);
			MSxValue codice = (MSxValue)app.getPropertyValue("CodiceApp");
			if (codice.value.equals(appCode)) {
				String chk = (String)((MSxValue)app.getPropertyValue("ChkApp")).value;
				if (chk.equals(chkApp))
					return false;
				else
					return true;
			}
		}
		throw new RuntimeException("App non presente");
	}
	
	/**
	 * The check runs on a background thread, and every callback is posted to the activity's UI
	 * thread.
	 */
	public void checkNewUpdateAppAvailabilityWithChecks(final String suffixTitle, final Runnable finallyRunnable, final Runnable errorRunnable, final Runnable noNetworkRunnable, final Runnable okRunnable, final boolean esciAppOnError) {
		final Activity activity = GuiHandler.getInstance().getInnerAppActivity();
		
		//Verifico se è possibile connettersi alla rete
		Boolean reteIsOn = checkNetwork();
		if (reteIsOn) {
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						boolean isAppDaAggiornare = AppManager.getInstance().checkNewUpdateAppAvailability();
						// The flag is set on the background thread before any callback is posted.
						AppManager.getInstance().getApp().setAggiornata(!isAppDaAggiornare);
						
						if (okRunnable != null) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									okRunnable.run();
								}
							});
						}
					} catch (final Exception e) {
						//Mostro messaggio errore
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ErrorView errorView = createErrorViewForException(activity, e, errorRunnable, suffixTitle);
								errorView.show();
							}
						});
						// The finally block still runs after this return. Since its post is queued
						// after the error post, finallyRunnable runs after the error view.
						return;
					} finally {
						if (finallyRunnable != null) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									finallyRunnable.run();
								}
							});
						}
					}
				}
			});
			thread.start();
		} else {
			DialogView noNetworkDialog = new DialogView(activity, "Connessione di rete assente", "Connettersi ad una rete WI-FI o attivare la connessione dati e riprovare", false, false);
			noNetworkDialog.setPositiveButton("Riprova", new Runnable() {
				
				@Override
				public void run() {
					// Here finallyRunnable runs synchronously on the dialog's thread before the
					// check is restarted.
					if (finallyRunnable != null)
						finallyRunnable.run();
					checkStateAppWithProgress(null, esciAppOnError);
				}
			});
			noNetworkDialog.setNegativeButton("Annulla", new Runnable() {
				
				@Override
				public void run() {
					if (finallyRunnable != null)
						finallyRunnable.run();
					if (noNetworkRunnable != null)
						noNetworkRunnable.run();
				}
			});
			noNetworkDialog.show();
		}
	}
	
}
