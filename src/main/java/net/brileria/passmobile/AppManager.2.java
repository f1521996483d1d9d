package net.brileria.passmobile;

import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.LeftMenuInnerApp;
import net.brileria.passmobile.gui.ProgressView;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

/**
 * Drives the inner app's life cycle: download or update with a backup and rollback around it, lock
 * and expiry checks persisted to the installation file, and teardown of forms, runtime and
 * preferences.
 */
public class AppManager {

    public static String LOG_TAG = "PM_AppManager";
    /**
     * Must be set before inizializzaAppOld runs, which takes the app directory name from its code.
     */
    public MSxInstallation.App _app;

    /**
     * pathApps is the app directory itself, not its parent. With "/d/abc" the backup is
     * "/d/abc.bak", the zip "/d/abc.zip" and the zip backup "/d/abc.zip.bak". In update mode, data
     * from the backup is copied into the new directory on a worker thread before the caller hears
     * END_GET_APP. On ERROR_GET_APP the backup is renamed back and the earlier state is restored.
     */
    public void downloadApp(String pathApps, String codiceApp, MSxChannel.EventListener listener) {
        // The app comes from the shared instance, not from _app.
        MSxInstallation.App app = AppManager.getInstance().getApp();
        String stato = app.getInnerState();
        String statoPrecUpdate = stato;
        boolean bUpdate;
        // Every inner state except "NI" counts as an update and goes through backup and rollback.
        // A null state throws here.
        if (stato.equals("NI")) {
            bUpdate = false;
        } else {
            bUpdate = true;
        }

        String pathApp = pathApps;
        File dirApp = new File(pathApp);
        File dirAppBak = new File(pathApp + ".bak");
        File fileZip = new File(pathApp + ".zip");
        File fileZipBak = new File(fileZip.getAbsolutePath() + ".bak");

        if (bUpdate) {
            // Faccio il backup dell'app corrente
            boolean bRemaneDir = true;
            boolean bRemaneZip = true;
            if (dirApp.exists()) {
                if (dirAppBak.exists()) {
                    // A failed delete is ignored. The old backup then stays in place, and the
                    // rename below can fail, which aborts the download.
                    if (!MFileHandler.deleteDirectory(dirAppBak)) {
                        // Un errore nella rimozione del vecchio backup viene ignorato
                    }
                }
                bRemaneDir = dirApp.renameTo(dirAppBak);
                Log.e(LOG_TAG, "Rename directory " + dirApp + " to " + dirAppBak + ": " + bRemaneDir);
            }
            if (fileZip.exists()) {
                if (fileZipBak.exists()) {
                    if (!fileZipBak.delete()) {
                        // Un errore nella rimozione del vecchio backup viene ignorato
                    }
                }
                bRemaneZip = fileZip.renameTo(fileZipBak);
                Log.e(LOG_TAG, "Rename zip " + fileZip + " to " + fileZipBak + ": " + bRemaneZip);
            }
            boolean bRename = (bRemaneDir && bRemaneZip);
            Log.e(LOG_TAG, "Rename directory e zip: " + bRemaneDir + " " + bRemaneZip);
            // The throw happens before MSxChannel is asked for the app, so no download starts when
            // the backup is incomplete.
            if (!bRename) {
                throw new RuntimeException("Download non eseguito a causa di un errore durante esecuzione backup");
            }
            if (bRename) {
                // Aggiorno info app
                app.setInnerState("UC");
                Preferences.getInstance().saveInnerState();
            }
        }

        // Esecuzione download attuale
        ArrayList<MSxChannel.EventListener> listenerList = new ArrayList<MSxChannel.EventListener>();
        // Captured by the anonymous listener below.
        boolean finalBUpdate = bUpdate;
        MSxChannel.EventListener copyDB = new MSxChannel.EventListener() {
            @Override
            public void onEvent(String eventName, MSxChannel.Event object) {
                // In update mode only these three events reach the caller. Any other event name is
                // dropped here.
                if (eventName.equals("START_GET_APP")) {
                    listener.onEvent(object.eventName, object);
                }
                // Se finalBUpdate ==true, copia le vecchie informazioni
                else if (eventName.equals("END_GET_APP")) {

                    // The copies run off the calling thread. The caller gets END_GET_APP only
                    // after all of them have been tried.
                    Thread t = new Thread() {

                        @Override
                        public void run() {
                            boolean bErrori = false;
                            // "UD" is saved before any copy starts.
                            getApp().setInnerState("UD");
                            Preferences.getInstance().saveInnerState();
                            // Each item below is copied from the backup only if it exists there. A
                            // failure sets bErrori and the next item is still copied.
                            File pathOldDB = new File(dirAppBak.getAbsolutePath() + File.separator + "database" + File.separator + codiceApp.toLowerCase() + ".db");
                            File pathNewDB = new File(pathApp + File.separator + "database" + File.separator + codiceApp.toLowerCase() + ".db");

                            if (pathOldDB.exists()) {
                                if(!pathNewDB.getParentFile().exists()) {
                                    pathNewDB.getParentFile().mkdirs();
                                }
                                try {
                                    MFileHandler.copy(pathOldDB.getAbsolutePath(), pathNewDB.getAbsolutePath());
                                } catch (Exception e) {
                                    bErrori = true;
                                    Log.e(LOG_TAG, "Errore copia database: " + e.getMessage());
                                }
                            }

                            File pathOldDBAttachments = new File(dirAppBak.getAbsolutePath() + File.separator + "database" + File.separator + "attachments");
                            File pathNewDBAttachments = new File(pathApp + File.separator + "database" + File.separator + "attachments");

                            if (pathOldDBAttachments.exists()) {
                                if(!pathNewDBAttachments.getParentFile().exists()) {
                                    pathNewDBAttachments.getParentFile().mkdirs();
                                }
                                try {
                                    MFileHandler.copyDirectory(pathOldDBAttachments, pathNewDBAttachments);
                                } catch (Exception e) {
                                    bErrori = true;
                                    Log.e(LOG_TAG, "Errore copia allegati database: " + e.getMessage());
                                }
                            }

                            File pathOldSign = new File(dirAppBak.getAbsolutePath() + File.separator + GlobalSettings.FOLDER_DOCUMENTI_FIRMA);
                            File pathNewSign = new File(pathApp + File.separator + GlobalSettings.FOLDER_DOCUMENTI_FIRMA);
                            if (pathOldSign.exists()) {
                                if(!pathNewSign.getParentFile().exists()) {
                                    pathNewSign.getParentFile().mkdirs();
                                }
                                try {
                                    MFileHandler.copyDirectory(pathOldSign, pathNewSign);
                                } catch (Exception e) {
                                    bErrori = true;
                                    Log.e(LOG_TAG, "Errore copia file firma: " + e.getMessage());
                                }
                            }

                            File pathOldSprixStorage = new File(dirAppBak.getAbsolutePath() + File.separator + "storage");
                            File pathNewSprixStorage = new File(pathApp + File.separator + "storage");
                            if (pathOldSprixStorage.exists()) {
                                if(!pathNewSprixStorage.getParentFile().exists()) {
                                    pathNewSprixStorage.getParentFile().mkdirs();
                                }
                                try {
                                    MFileHandler.copyDirectory(pathOldSprixStorage, pathNewSprixStorage);
                                } catch (Exception e) {
                                    bErrori = true;
                                    Log.e(LOG_TAG, "Errore copia storage sprix: " + e.getMessage());
                                }
                            }

                            File pathOldConfiguration = new File(dirAppBak.getAbsolutePath() + File.separator + codiceApp.toLowerCase() + ".json");
                            File pathNewConfiguration = new File(pathApp + File.separator + codiceApp.toLowerCase() + ".json");
                            if (pathOldConfiguration.exists()) {
                                if(!pathNewConfiguration.getParentFile().exists()) {
                                    pathNewConfiguration.getParentFile().mkdirs();
                                }
                                try {
                                    MFileHandler.copy(pathOldConfiguration.getAbsolutePath(), pathNewConfiguration.getAbsolutePath());
                                } catch (Exception e) {
                                    bErrori = true;
                                    Log.e(LOG_TAG, "Errore copia file di configurazione: " + e.getMessage());
                                }
                            }

                            File pathOldSync = new File(dirAppBak.getAbsolutePath() + File.separator + "sync.json");
                            File pathNewSync = new File(pathApp + File.separator + "sync.json");
                            if (pathOldSync.exists()) {
                                if(!pathNewSync.getParentFile().exists()) {
                                    pathNewSync.getParentFile().mkdirs();
                                }
                                try {
                                    MFileHandler.copy(pathOldSync.getAbsolutePath(), pathNewSync.getAbsolutePath());
                                } catch (Exception e) {
                                    bErrori = true;
                                    Log.e(LOG_TAG, "Errore copia file di stato sincronizzazione: " + e.getMessage());
                                }
                            }

                            File pathOldGetVarGenerali = new File(dirAppBak.getAbsolutePath() + File.separator + "json" + File.separator + "response_getvargenerali.json");
                            File pathNewGetVarGenerali = new File(pathApp + File.separator + "json" + File.separator + "response_getvargenerali.json");
                            if (pathOldGetVarGenerali.exists()) {
                                if(!pathNewGetVarGenerali.getParentFile().exists()) {
                                    pathNewGetVarGenerali.getParentFile().mkdirs();
                                }
                                try {
                                    MFileHandler.copy(pathOldGetVarGenerali.getAbsolutePath(), pathNewGetVarGenerali.getAbsolutePath());
                                } catch (Exception e) {
                                    bErrori = true;
                                    Log.e(LOG_TAG, "Errore copia file di variabili generali: " + e.getMessage());
                                }
                            }

                            File pathOldImpostazioniLista = new File(dirAppBak.getAbsolutePath() + File.separator + "ImpostazioniLista.json");
                            File pathNewImpostazioniLista = new File(pathApp + File.separator + "ImpostazioniLista.json");
                            // No parent is created here, because the target sits directly in
                            // pathApp.
                            if (pathOldImpostazioniLista.exists()) {
                                try {
                                    MFileHandler.copy(pathOldImpostazioniLista.getAbsolutePath(), pathNewImpostazioniLista.getAbsolutePath());
                                } catch (Exception e) {
                                    bErrori = true;
                                    Log.e(LOG_TAG, "Errore copia file impostazioni lista: " + e.getMessage());
                                }
                            }

                            // The state becomes "U" only when every copy succeeded. Otherwise it
                            // stays "UD".
                            if (!bErrori) {
                                // Aggiorno info app
                                MSxInstallation.App app = AppManager.getInstance().getApp();
                                app.setInnerState("U");
                                Preferences.getInstance().saveInnerState();
                            }

                            // The caller is notified on the UI thread whether or not copies
                            // failed, with the original event object.
                            GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    listener.onEvent(object.eventName, object);
                                }
                            });
                        }
                    };
                    t.start();
                } else if (eventName.equals("ERROR_GET_APP")) {
                    // In caso di aggiornamento devo ripristinare la versione precedente
                    if (finalBUpdate) {
                        Log.d("ERROR_GET_APP", "Occorre ripristinare l'app");
                        boolean bRestoreDir = true;
                        boolean bRestoreZip = true;
                        // Only the items that exist are renamed back. The results are logged but
                        // not checked, and the state and the caller are updated either way.
                        if (dirAppBak.exists()) {
                            bRestoreDir = dirAppBak.renameTo(dirApp);
                            Log.e(LOG_TAG, "Rename directory " + dirAppBak + " to " + dirApp + ": " + bRestoreDir);
                        }
                        if (fileZipBak.exists()) {
                            bRestoreZip = fileZipBak.renameTo(fileZip);
                            Log.e(LOG_TAG, "Rename zip " + fileZipBak + " to " + fileZip + ": " + bRestoreZip);
                        }

                        Log.e(LOG_TAG, "Rename directory e zip: " + bRestoreDir + " " + bRestoreZip);
                        // Restores the state read on entry, from before "UC" was set.
                        app.setInnerState(statoPrecUpdate);
                        Preferences.getInstance().saveInnerState();
                    }
                    listener.onEvent(object.eventName, object);
                }
            }
        };

        // On a first install the caller's listener gets every event directly, and no data copy
        // step runs.
        if (bUpdate) {
            listenerList.add(copyDB);
        } else {
            listenerList.add(listener);
        }

        MSxChannel.getInstance().getApp(codiceApp, app.isOnline, listenerList);
    }

    public boolean isAppInstallata() {
        // Counts as installed only when both the directory and app.info exist.
        return (new File(GlobalSettings.APP_PATH).exists()) && (new File(GlobalSettings.APPINFO_PATH).exists());
    }

    public boolean isAppInLista() {
        // Matches the full app code against the "CodiceApp" field of the company's app list.
        boolean isAppInASList = isAppInLista(GlobalInfo.getAppCodeComplete(), "CodiceApp", AppListToMxDBObjectList(getInstance().getAzienda().getApps()));
        return isAppInASList;
    }

    /**
     * Does something only for a restore from the file system with neither install nor update. It
     * refreshes the app from GlobalInfo, adds it to the list, resets its state and saves the file.
     * IOException is rethrown unchecked.
     */
    public void updateAppAndAppList(boolean afterInstall, boolean afterUpdate, boolean afterRestoreFromFileSystem) {
        if (!afterInstall && !afterUpdate) {
            if (afterRestoreFromFileSystem) {
                // Aggiorno i dati dell'app con quelli di app.info
                MSxInstallation.App app = AppManager.getInstance().getApp();
                app.setNome(GlobalInfo.APP_NAME);
                app.setVersione(GlobalInfo.APP_VERSION);
                app.setCodice(GlobalInfo.getAppCodeComplete());
                app.setChkApp(GlobalInfo.APP_CHK);
                AppManager.getInstance().addCurrentAppToAppList();
                AppManager.getInstance().getApp().resetState();
                try {
                    AppManager.getInstance().saveInstInfoToFile();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public boolean isAppOnline() {
        // Returns false when no app is set. The other isApp* checks dereference getApp() without
        // this guard.
        return AppManager.getInstance().getApp() != null ? AppManager.getInstance().getApp().isOnline : false;
    }

    public boolean isAppOffline() {
        return !isAppOnline();
    }

    public boolean isAppDaAggiornare() {
        return AppManager.getInstance().getApp().getState() == 2;
    }

    public boolean isAppDaDisinstallare() {
        return AppManager.getInstance().getApp().getState() == 1;
    }

    public boolean isAppDaInstallare() {
        return AppManager.getInstance().getApp().getState() == 4;
    }

    public boolean isAppBloccata() {
        return getApp().isBloccata();
    }

    public long getAppGiorniDaUltimoControlloRemoto() {
        long giorni = getApp().getGiorniDaUltimoControlloRemoto();
        return giorni;
    }

    // Restituisce 1 se ok, 2 se warning, 3 se bloccata
    public int checkAppUltimoControllo(boolean saveChanges) {
        // Thresholds on days since the last remote check: 7 or more gives 3, 3 to 6 gives 2, fewer
        // gives 1. For example, 5 days gives 2 with the warning "Ultimo controllo stato di 5
        // giorni fa". If the day count throws, the result is 3.
        int state = 1;
        boolean gg_ok = true;
        long gg=0l;
        try {
            gg = AppManager.getInstance().getAppGiorniDaUltimoControlloRemoto();
        } catch (Exception e) {
            gg_ok = false;
        }
        // The warning is cleared on every call, so a previous warning does not survive a result of
        // 1 or 3.
        getApp().setMotivoWarning("");
        if (gg_ok) {
            if (gg >= 7l) {
                state = 3;
            } else if (gg >= 3l) {
                state = 2;
            }
        } else {
            state = 3;
        }

        // This method only ever locks. It never clears a lock when the result drops back to 1.
        if (state == 3) {
            boolean changed = false;
            if (gg_ok) {
                changed = getApp().setBloccata(true, "Ultimo controllo stato di " + gg + " giorni fa", false, "");
            } else {
                changed = getApp().setBloccata(true, "Ultimo controllo stato non disponibile", false, "");
            }
            // The file is written only when asked and when setBloccata reports a change, so
            // repeated checks on a locked app do not rewrite it.
            if (saveChanges && changed) {
                try {
                    AppManager.getInstance().saveInstInfoToFile();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

        } else if (state == 2) {
            getApp().setMotivoWarning("Ultimo controllo stato di " + gg + " giorni fa");
        }
        return state;
    }

    /**
     * Locks the app when its licence is expired, and never unlocks. The return value does not
     * depend on saveChanges.
     */
    public boolean checkIsAppScaduta(boolean saveChanges) {
        boolean scaduta = getApp().isScaduta();
        if (scaduta) {
            boolean changed = getApp().setBloccata(true, "Licenza scaduta in locale", false, "");
            if (saveChanges && changed) {
                try {
                    AppManager.getInstance().saveInstInfoToFile();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return scaduta;
    }

    public String getAppMotivoBlocco() {
        return getApp().getMotivoBlocco();
    }

    public String getAppMotivoWarning() {
        return getApp().getMotivoWarning();
    }

    /**
     * Same rule as checkIsAppScaduta, applied to the current installation.
     */
    public boolean checkIsInstallationScaduta(boolean saveChanges) {
        boolean scaduta = getCurrentInstallation().isScaduta();
        if (scaduta) {
            boolean changed = getCurrentInstallation().setBloccata(true, "Licenza scaduta in locale", false);
            if (saveChanges && changed) {
                try {
                    AppManager.getInstance().saveInstInfoToFile();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return scaduta;
    }

    public boolean isInstallationBloccata() {
        boolean bloccata = getCurrentInstallation().isBloccata();
        return bloccata;
    }

    public void inizializzaAppOld() {
        // Paths derive from the download directory and the lower-cased code. Code "ABC" gives
        // ".../abc", ".../abc/app.info", ".../abc/sync.json" and ".../abc/abc.json". MARC_PATH is
        // reset to an empty map.
        String _appDirName = MSxChannel.getInstance()._appDownloadDirPath + File.separator + _app.getCodice().toLowerCase();

        GlobalSettings.APP_PATH = _appDirName;
        GlobalSettings.APPINFO_PATH = GlobalSettings.APP_PATH + File.separator + "app.info";
        GlobalSettings.MARC_PATH = new HashMap<>();
        GlobalSettings.SYNC_JSON_PATH = GlobalSettings.APP_PATH + File.separator + "sync.json";
        GlobalSettings.INNERAPP_PREFERENCES_PATH = GlobalSettings.APP_PATH + File.separator + _app.getCodice().toLowerCase() + ".json";

        File dir = new File(_appDirName);
        // If the directory and app.info are both present, the app is loaded locally. Otherwise it
        // is downloaded, and set up in the END_GET_APP callback.
        if (dir.exists() && (new File(GlobalSettings.APPINFO_PATH).exists())) {
            MSxChannel.getInstance().updateAppDirs(dir, false);

            try {
                if (!(new File(GlobalSettings.APP_PATH).exists())) {
                    (new File(GlobalSettings.APP_PATH)).mkdirs();
                }
            } catch (Exception ex) {
                Log.e("SPRIX", "ERRORE: " + Log.getStackTraceString(ex));
            }
            // Copia app.info dagli assets se manca
            String sNomeFile = "app.info";
            String sPercorsoFileSuAssets = GlobalSettings.ASSET_PATH + sNomeFile;
            String sPercorsoAppInfoDir = GlobalSettings.APP_PATH;
            try {
                (new File(sPercorsoAppInfoDir)).mkdirs();
                if (!(new File(GlobalSettings.APPINFO_PATH).exists())) {
                    AppManager.copyAssetToDirectory(GuiHandler.getInstance().getInnerAppActivity(), sPercorsoFileSuAssets, GlobalSettings.APPINFO_PATH);
                }
            } catch (Exception ex) {
                Log.e("SPRIX", "ERRORE: " + Log.getStackTraceString(ex));
            }
            // Caricamento preferenze
            Preferences.getInstance().loadInnerPreference(true);

            //caricamento dati app
            inizializzaAppInfo();

            // Relies on GlobalInfo having been filled by inizializzaAppInfo just above.
            boolean isAppInASList = isAppInLista(GlobalInfo.getAppCodeComplete(), "CodiceApp", AppListToMxDBObjectList(getInstance().getAzienda().getApps()));
            if (!isAppInASList) {
                // Aggiorno i dati dell'app con quelli di app.info
                MSxInstallation.App app = AppManager.getInstance().getApp();
                app.setNome(GlobalInfo.APP_NAME);
                app.setVersione(GlobalInfo.APP_VERSION);
                app.setCodice(GlobalInfo.getAppCodeComplete());
                app.setChkApp(GlobalInfo.APP_CHK);
                AppManager.getInstance().addCurrentAppToAppList();
                AppManager.getInstance().getApp().resetState();
                try {
                    AppManager.getInstance().saveInstInfoToFile();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            MxRuntime runtime = MxRuntime.getRuntime();

            // The runtime is set up last, after the app info has been saved.
            AppManager.getInstance().initRuntimeForArc(runtime);

        } else {
            // The progress view is dismissed on END_GET_APP, on ERROR_GET_APP, or when downloadApp
            // throws straight away, for example on a failed backup.
            final ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), "Aggiornamento", "Aggiornamento in corso...");
            progress.show();
            try {
                // GlobalSettings.APP_PATH was set above, so the download targets that directory.
                downloadApp(GlobalSettings.APP_PATH, _app.getCodice(), new MSxChannel.EventListener() {
                    public void onEvent(String eventName, MSxChannel.Event object) {
                        // ERROR_GET_APP only dismisses the progress view. No local setup runs for
                        // it.
                        if (eventName.equals("END_GET_APP")) {
                            progress.dismiss();
                            String _appDirName = GlobalSettings.APP_PATH;

                            Preferences.getInstance().loadInnerPreference(true);

                            // Caricamento dati app
                            inizializzaAppInfo();

                            // Aggiorno i dati dell'app con quelli di app.info
                            MSxInstallation.App app = AppManager.getInstance().getApp();
                            app.setNome(GlobalInfo.APP_NAME);
                            app.setVersione(GlobalInfo.APP_VERSION);
                            app.setCodice(GlobalInfo.getAppCodeComplete());
                            app.setChkApp(GlobalInfo.APP_CHK);
                            // Marks the app "I" and as updated, then saves, before the runtime is
                            // set up.
                            app.setInnerState("I");
                            Preferences.getInstance().saveInnerState();
                            AppManager.getInstance().addCurrentAppToAppList();
                            AppManager.getInstance().getApp().setAggiornata(true);
                            try {
                                AppManager.getInstance().saveInstInfoToFile();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }

                            MxRuntime runtime = MxRuntime.getRuntime();
                            AppManager.getInstance().initRuntimeForArc(runtime);

                            // Set activity title
                            GuiHandler.getInstance().getInnerAppActivity().setTitle(GlobalInfo.APP_NAME);

                            // Abilito menu SPRIX
                            LeftMenuInnerApp leftMenuInnerApp = GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp();
                            // Refreshes the existing left menu, or builds one if the activity has
                            // none yet.
                            if (leftMenuInnerApp != null) {
                                leftMenuInnerApp.refreshMenuSprix();
                            } else {
                                GuiHandler.getInstance().getInnerAppActivity().createLeftMenu();
                            }
                        } else if (eventName.equals("ERROR_GET_APP")) {
                            progress.dismiss();
                        }
                    }
                });
            } catch (Exception e) {
                // Any synchronous failure is rethrown with a fixed message.
                if (progress != null) {
                    progress.dismiss();
                }
                throw new RuntimeException("Download fallito");
            }

        }
    }

    /**
     * Order: forms first, then runtime handles, then the sprix unload, which only runs when
     * SPRIX_PATH is non-empty.
     */
    public void resetInnerApp() {

        GuiHandler.getInstance().destroyAllForms();

        MxRuntime.getRuntime().removeAllHandles();

        if (GlobalSettings.SPRIX_PATH != null && !GlobalSettings.SPRIX_PATH.isEmpty()) {
            MxRuntime.getRuntime().unloadSprix();
        }

        setIsUserAtHome(true);
    }

    /**
     * The runtime is destroyed only after forms and handles are gone and the user is no longer at
     * home.
     */
    public void destroyInnerApp() {

        resetInnerApp();

        setIsUserAtHome(false);

        MxRuntime.getRuntime().destroy();
    }

    /**
     * The activity is finished last, after the runtime, the menu handle and the inner preferences
     * have been released.
     */
    public void esciApp() {

        destroyInnerApp();

        LeftMenuInnerApp leftMenuInnerApp = GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp();
        if (leftMenuInnerApp != null) {
            leftMenuInnerApp.removeHandleMenu();
        }

        Preferences.getInstance().unloadInnerPreferences();

        GuiHandler.getInstance().getInnerAppActivity().finish();
    }

    /**
     * The channel is stopped on a separate thread and its exceptions are swallowed.
     * GEST_VERSION_CODE_LAST_ACCESS is reset only if stop did not throw. The rest runs at once
     * without waiting for the stop.
     */
    public void esci() {

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    MSxChannel.getInstance().stop();
                    GlobalInfo.GEST_VERSION_CODE_LAST_ACCESS = GlobalInfo.GEST_VERSION_CODE_LAST_ACCESS_DEFAULT;
                } catch (Exception ex) {
                }
            }
        };
        t.start();

        AppManager.getInstance().resetStateAllApps();

        // Svuoto l'elenco unione delle app e chiudo l'eventuale lista app
        AppManager.getInstance().getAzienda().setUnionApps(new ArrayList<>());
        if (this.getListAppActivity() != null) {
            this.getListAppActivity().finish();
        }
    }

}
