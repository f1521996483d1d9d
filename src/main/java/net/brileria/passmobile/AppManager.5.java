package net.brileria.passmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.ProgressView;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

/**
 * Central entry point for update checks, network checks, the sync progress view, sync start and
 * runtime initialization; the methods call back into the shared instance through getInstance().
 */
public class AppManager {

    public static String LOG_TAG = "PM_AppManager";

    /**
     * Raw list; getInstallazionePreferita casts every element to MSxInstallation, so anything else
     * stored here makes it throw ClassCastException.
     */
    public List _installations = new ArrayList();


    /**
     * The availability check runs on a new worker thread. The dialogs and most callbacks are
     * posted to the inner app activity's UI thread. Any Runnable may be null. When syncProgress is
     * not null, the prompt says the sync cannot continue without the update, and syncProgress is
     * passed on to updateApp.
     */
    public void updateAppWithChecks(final Runnable updateNotNeededRunnable, final Runnable updateRefusedRunnable,
                                    final Runnable afterUpdateOkRunnable, final Runnable afterUpdateErrorRunnable, final Runnable finallyRunnable, final Runnable resetCheckUpdate,
                                    final ProgressView syncProgress) {

        Boolean reteIsOn = checkNetwork();
        if (reteIsOn){
            // Taken on the calling thread and used later by the AlertDialog builders inside the
            // posted runnables.
            final Context context = GuiHandler.getInstance().getInnerAppActivity();
            Thread thread = new Thread(new Runnable() {

                public void run() {
                    try {
                        boolean update = AppManager.getInstance().checkNewUpdateAppAvailability();
                        // Posted before the result dialog. UI-thread posts run in the order they
                        // are queued, so the reset always happens before the dialog appears.
                        if (resetCheckUpdate != null) {
                            GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    resetCheckUpdate.run();
                                }
                            });
                        }
                        if (update) {
                            GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    String dialogMessage = "Vuoi aggiornare '" + GlobalInfo.APP_NAME + "'?";
                                    if (syncProgress != null) {
                                        dialogMessage = "La sincronizzazione non può proseguire perché occorre eseguire l'aggiornamento.\n" + dialogMessage;
                                    }
                                    DialogView newVersionAvailableDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Nuova versione disponibile", dialogMessage, false, false);
                                    newVersionAvailableDialog.setPositiveButton("Aggiorna", new Runnable() {
                                        public void run() {
                                            try {
                                                // Outside the home screen the user is warned first
                                                // that unsaved changes will be lost. Accepting
                                                // presses the home button before updateApp is
                                                // called.
                                                if (AppManager.getInstance().getIsUserAtHome()) {
                                                    AppManager.getInstance().updateApp(afterUpdateOkRunnable, afterUpdateErrorRunnable, true, syncProgress);
                                                } else {
                                                    DialogView alertSyncHomeDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Attenzione", "Proseguendo con l'aggiornamento eventuali modifiche non salvate verranno perse", false, false);
                                                    alertSyncHomeDialog.setPositiveButton("Aggiorna", new Runnable() {
                                                        public void run() {
                                                            GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp().pressBtnHome();
                                                            try {
                                                                AppManager.getInstance().updateApp(afterUpdateOkRunnable, afterUpdateErrorRunnable, true, syncProgress);
                                                            } catch (Exception e) {

                                                                ErrorView ev = new ErrorView(GuiHandler.getInstance().getInnerAppActivity(), "Errore", e.getMessage());
                                                                ev.setOKRunnable(new Runnable() {

                                                                    public void run() {
                                                                    }
                                                                });
                                                                ev.show();

                                                            }
                                                        }
                                                    });
                                                    // Cancelling the warning reports through
                                                    // afterUpdateErrorRunnable, not
                                                    // updateRefusedRunnable, so callers see it as a
                                                    // failed update.
                                                    alertSyncHomeDialog.setNegativeButton("Annulla", new Runnable() {
                                                        public void run() {
                                                            if (afterUpdateErrorRunnable != null) {
                                                                afterUpdateErrorRunnable.run();
                                                            }
                                                        }
                                                    });
                                                    alertSyncHomeDialog.show();
                                                }
                                            } catch (Exception e) {
                                                // Only the message is kept. A null message gives a
                                                // dialog with no text.
                                                final String msg = e.getMessage();
                                                GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {

                                                    public void run() {
                                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                                        dialogBuilder.setTitle("Errore");
                                                        dialogBuilder.setMessage(msg);
                                                        Dialog errDialog = dialogBuilder.create();
                                                        errDialog.show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    newVersionAvailableDialog.setNegativeButton("Annulla", new Runnable() {

                                        public void run() {
                                            if (updateRefusedRunnable != null) {
                                                updateRefusedRunnable.run();
                                            }
                                        }
                                    });
                                    newVersionAvailableDialog.show();
                                }
                            });
                        } else {
                            // With no callback, the user is told the app is up to date. Unlike
                            // every other callback, updateNotNeededRunnable runs directly on the
                            // worker thread.
                            if (updateNotNeededRunnable == null) {
                                GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {

                                    public void run() {
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                        dialogBuilder.setTitle("Aggiornamento");
                                        dialogBuilder.setMessage("'" + GlobalInfo.APP_NAME + "' è aggiornata all'ultima versione");
                                        dialogBuilder.setPositiveButton("Ok", null);
                                        Dialog d = dialogBuilder.create();
                                        d.setCanceledOnTouchOutside(false);
                                        d.show();
                                    }
                                });

                            } else {
                                updateNotNeededRunnable.run();
                            }
                        }
                        Log.e(LOG_TAG, "updateCurrentApp OK");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "updateCurrentApp " + Log.getStackTraceString(e));
                        // Copied into a final local so the anonymous Runnable can read it.
                        final Exception ex = e;
                        GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {

                            public void run() {
                                String suffixTitle = "Controllo aggiornamento";
                                ErrorView errorView = AppManager.this.createErrorViewForException(GuiHandler.getInstance().getInnerAppActivity(), ex, null, suffixTitle);
                                errorView.show();
                            }
                        });
                        // Queued after the error view, so afterUpdateErrorRunnable runs after the
                        // error is already showing.
                        GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {

                            public void run() {
                                if (afterUpdateErrorRunnable != null) {
                                    afterUpdateErrorRunnable.run();
                                }
                            }
                        });

                    }
                    finally {

                            // Posted last, so it runs after any result or error dialog has been
                            // shown, but before the user answers it.
                            GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    if (finallyRunnable != null) {
                                        finallyRunnable.run();
                                    }
                                }
                            });

                    }
                }
            });
            thread.start();

        } else {

            // With no network nothing is started, and every button, including "Riprova", ends in
            // updateRefusedRunnable. The caller must retry by itself.
            final DialogView noNetworkDialog = new DialogView(
                    GuiHandler.getInstance().getInnerAppActivity(),
                    "Connessione di rete assente",
                    "Connettersi ad una rete WI-FI o attivare la connessione dati e riprovare",
                    false,
                    false
            );

            noNetworkDialog.setPositiveButton("Riprova", new Runnable() {

                public void run() {
                    if (updateRefusedRunnable != null) {
                        GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(updateRefusedRunnable);
                    }
                }
            });
            noNetworkDialog.setNegativeButton("Annulla", new Runnable() {
                public void run() {
                    if (updateRefusedRunnable != null) {
                        GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(updateRefusedRunnable);
                    }
                }
            });

            // Opens the system Wi-Fi settings after queueing the refused callback.
            noNetworkDialog.setDetailsButton("Rete", new Runnable() {
                public void run() {
                    if (updateRefusedRunnable != null) {
                        GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(updateRefusedRunnable);
                    }
                    GuiHandler.getInstance().getInnerAppActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

                }
            });
            noNetworkDialog.show();

        }
    }



    /**
     * runnableNetworkOn must not be null when a network is up. runnableNetworkOff must not be null
     * when it is down. runnableRetry may be null.
     */
    public void execNetworkRequestWithChecks(final Runnable runnableNetworkOn, final Runnable runnableNetworkOff, final Runnable runnableRetry, boolean showRetry) {
        boolean isNetworkOn = checkNetwork();
        if (isNetworkOn) {
            runnableNetworkOn.run();
        } else {
            // With a retry offered, the "off" callback runs at once, before the dialog is shown.
            // Without one, it runs only when the user presses "Ok".
            if (showRetry) {
                runnableNetworkOff.run();
            }
            final Activity currentActivity = GuiHandler.getInstance().getCurrentActivity();
            DialogView noNetworkDialog = new DialogView(
                    currentActivity,
                    "Connessione di rete assente",
                    "Connettersi ad una rete WI-FI o attivare la connessione dati e riprovare",
                    false,
                    false
            );
            if (showRetry) {
                noNetworkDialog.setPositiveButton("Riprova", new Runnable() {
                    public void run() {
                        if (runnableRetry != null) {
                            runnableRetry.run();
                        }
                    }
                });
                noNetworkDialog.setNegativeButton("Annulla", new Runnable() {
                    public void run() {
                    }
                });
                noNetworkDialog.setDetailsButton("Rete", new Runnable() {
                    public void run() {
                        // Same action string as Settings.ACTION_WIFI_SETTINGS.
                        String settings = "android.settings.WIFI_SETTINGS";
                        currentActivity.startActivity(new Intent(settings));
                    }
                });
            } else {
                noNetworkDialog.setPositiveButton("Ok", new Runnable() {
                    public void run() {
                        runnableNetworkOff.run();
                    }
                });
            }
            noNetworkDialog.show();
        }
    }


    /**
     * True if at least one network whose type name is "WIFI" or "MOBILE" (case ignored) is
     * connected. Other types, such as Ethernet, are not counted.
     */
    public Boolean checkNetwork(){
        boolean fallback = false;
        boolean isWifiConnected = false;
        boolean isMobileConnected = false;
        ConnectivityManager cm =
                (ConnectivityManager)GuiHandler.getInstance().getCurrentActivity().getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
        int i = 1;
        for(NetworkInfo netInfo : networkInfo){
            String typeName = netInfo.getTypeName();
            if(typeName.equalsIgnoreCase("WIFI")){
                if(netInfo.isConnected()){
                    isWifiConnected = true;
                }
            } else {
                if (typeName.equalsIgnoreCase("MOBILE")) {
                    if (netInfo.isConnected()) {
                        isMobileConnected = true;
                    }
                }
            }
            i++;
        }
        return isWifiConnected || isMobileConnected ? true:fallback;

    }


    /**
     * Flat list, in walk order: each preferred installation, then each of its preferred logins,
     * each login followed by its preferred aziende. Logins and aziende of a non-preferred
     * installation are never included. Several preferred items at one level are all appended.
     */
    public ArrayList<Object> getInstallazionePreferita(){
        ArrayList<Object> array = new ArrayList<Object>();
        for(Object inst:_installations){
            if(((MSxInstallation)inst).isPreferita()){
                array.add(inst);
                for(Object log: ((MSxInstallation) inst).getLogins()){
                    if(((MSxInstallation.Login)log).isPreferita()){
                        array.add(log);
                        for(Object az: ((MSxInstallation.Login) log).getAziende()){
                            if(((MSxInstallation.Azienda)az).isPreferita()){
                                array.add(az);
                            }
                        }
                    }
                }
            }
        }
        return array;

    }

    public void checkWiFi() {
        WifiManager wm = (WifiManager) GuiHandler.getInstance().getCurrentActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wm.getConnectionInfo().getIpAddress();
    }


    /**
     * Each new view clears the stop flag. Only its "Interrompi" button sets it back to true.
     */
    public ProgressView getSyncProgressView(Activity activity,Context context) {

        ProgressView progress = new ProgressView(activity, context, "Sincronizzazione", "Sincronizzazione in corso...");
        setSyncStoppedByUser(false);
        Runnable stopRunnable = new Runnable() {

            public void run() {
                setSyncStoppedByUser(true);
            }
        };
        progress.setStopButton("Interrompi", stopRunnable);
        return progress;
    }


    public void syncApp(Runnable r, ProgressView syncProgress) {

        // Empty phases unless a saved sync JSON exists, in which case they are loaded from it.
        SyncPhases syncPhases = new SyncPhases("", "", new ArrayList<SyncStepContainer>(), new ArrayList<SyncStepContainer>(), new ArrayList<SyncStepContainer>());
        if (new File(GlobalSettings.SYNC_JSON_PATH).exists()) {
            syncPhases.fromJSON(GlobalSettings.SYNC_JSON_PATH);
        }
        MSxInstallation.App appMobile = getApp();
        // The channel must carry the app code and check value before sync starts.
        MSxChannel.getInstance().setCodiceApp(appMobile.getCodice());
        MSxChannel.getInstance().setChkApp(appMobile.getChkApp());
        List<MxDBObject> archiviInOrdine = getInstance().getArchiviInOrdine();

        ArrayList archiviAggiuntiOConCampiAggiunti = new ArrayList();
        String innerState = appMobile.getInnerState();
        if ((innerState.equals("I")) || (innerState.equals("IDS"))) {

            // first install: every archive, in order, with an empty list of added fields
            for (MxDBObject object : archiviInOrdine) {
                String nomeArchivioToSync = (String) object.getPropertyValue("NomeFile");
                // NomeFile must end in ".marc". For example "clienti.marc" becomes "CLIENTI". A
                // name shorter than five characters makes substring throw.
                nomeArchivioToSync = nomeArchivioToSync.substring(0, nomeArchivioToSync.length() - ".marc".length()).toUpperCase();
                archiviAggiuntiOConCampiAggiunti.add(new Object[] {nomeArchivioToSync,new ArrayList()});
            }

        } else if ((innerState.equals("IDV")) || (innerState.equals("UDV"))) {
            // nothing added: the list stays empty
        } else if ((innerState.equals("U")) || (innerState.equals("UDS"))) {
            // "IDS" and "UDS" share branches with "I" and "U", so a sync retried after prepareArch
            // has moved the state still picks the same archive list.
            archiviAggiuntiOConCampiAggiunti = readUpdateJson();
        } else {
            // Any other state, including "" or an unknown code, stops the sync here with the state
            // in the message.
            throw new RuntimeException("Sincronizzazione non effettuabile. Stato: " + innerState);
        }
        getInstance().sync(archiviInOrdine, archiviAggiuntiOConCampiAggiunti, r, syncPhases, syncProgress);

    }


    public void initRuntimeForArc(MxRuntime runtime) {
        // Runs at most once per runtime. Later calls leave the already initialized runtime
        // unchanged.
        if (!runtime.isArcInitialized()) {
            List archiviInOrdine = getInstance().getArchiviInOrdine();
            ArrayList nomiArchiviToSync = new ArrayList();
            ArrayList pathArchiviToSync = new ArrayList();
            int count = archiviInOrdine.size();
            for (int i = 0; i < count; i++) {
                String nomeArchivioToSync = (String) ((MxDBObject) archiviInOrdine.get(i)).getPropertyValue("NomeFile");
                nomeArchivioToSync = nomeArchivioToSync.substring(0, nomeArchivioToSync.length() - ".marc".length()).toUpperCase();
                nomiArchiviToSync.add(nomeArchivioToSync);
                // Built at the same index as the name, from the lowercased name. For example
                // "CLIENTI" gives <app dir>/clienti.marc.
                pathArchiviToSync.add(MSxChannel.getInstance()._currentAppDirPath + File.separator + nomeArchivioToSync.toLowerCase() + ".marc");
            }
            boolean logEnabled = Preferences.getInstance().getLogEnabled();
            // Database file is the full app code, lowercased, plus ".db".
            String pathDB = MSxChannel.getInstance()._currentDatabaseDirPath + File.separator + GlobalInfo.getAppCodeComplete().toLowerCase() + ".db";
            String sPercorsoAppDirTemp = MSxChannel.getInstance()._currentAppTempDirPath;
            String sPercorsoSprixDirTemp = MSxChannel.getInstance()._currentAppSprixTempDirPath;
            String sPercorsoLOG = MSxChannel.getInstance()._currentAppLOGDirPath;
            MxRuntime.PathSet paths = new MxRuntime.PathSet();
            paths.sPathStoragePersistent = MSxChannel.getInstance()._currentAppStoragePersistentDirPath;
            paths.sPathStorageTemporary = MSxChannel.getInstance()._currentAppStorageTemporaryDirPath;
            runtime.eseguiInizializzazioneArc(MSxChannel.getInstance()._currentDatabaseTempDirPath, MSxChannel.getInstance()._currentDatabaseLogDirPath, pathDB, nomiArchiviToSync, pathArchiviToSync, logEnabled, sPercorsoAppDirTemp, sPercorsoSprixDirTemp, sPercorsoLOG, paths);
        }
    }


    public void initRuntimeForSprix(MxRuntime runtime, ArrayList nomiExtCollage, ArrayList nomiFileExtCollage, boolean isControlloApp) {

        String dataArchFormat = getInstance().getApp().getDataAziendaYYYYMMDD();
        String varGeneraliPath = getInstance().getApp().getVarGeneraliPath();
        int livelloLicenzaApp = getInstance().getApp().getLivelloLicenza();
        ArrayList pathExtCollage = new ArrayList();
        // Every extension file is checked before either runtime init call. A missing file throws
        // with its absolute path and leaves the runtime uninitialized. pathExtCollage keeps the
        // order of nomiFileExtCollage.
        for (int i = 0; i < nomiFileExtCollage.size(); i++) {
            String sNomeFile = (String) nomiFileExtCollage.get(i);
            File f = getInstance().getApp().getExtCollagePathFromFileName(sNomeFile);
            if (!f.exists()) {
                throw new RuntimeException("Il file " + f.getAbsolutePath() + " non esiste");
            } else {
                pathExtCollage.add(f.getAbsolutePath());
            }
        }
        // Sprix initialization comes before the extension collage setup.
        runtime.eseguiInizializzazioneSprix(dataArchFormat, varGeneraliPath, livelloLicenzaApp);
        runtime.eseguiInizializzazioneExtCollage(nomiExtCollage, pathExtCollage, isControlloApp);

    }


    public void setLog(MxRuntime runtime) {
    }


    /**
     * Creates the MARC archives only when there is something to sync and the state is exactly "I"
     * or "U". On success, "I" moves to "IDS" and "U" to "UDS", so a later call does not create
     * them again.
     */
    private void prepareArch(List nomiArchiviToSync) {
        MSxInstallation.App currentApp = getApp();
        String innerState = currentApp.getInnerState();
        MxRuntime runtime = MxRuntime.getRuntime();
        if (!runtime.isArcInitialized()) {
            initRuntimeForArc(runtime);
        }
        if (nomiArchiviToSync.size() > 0 && (innerState.equals("I") || innerState.equals("U"))) {
            try {
                runtime.creaArchiviMARC();
                if (innerState.equals("I")) {
                    currentApp.setInnerState("IDS");
                    Preferences.getInstance().saveInnerState();
                } else if (innerState.equals("U")) {
                    currentApp.setInnerState("UDS");
                    Preferences.getInstance().saveInnerState();
                }
            } catch (Exception e) {
                // a failed creation leaves the state unchanged
            } finally {
                // Saves the state whether creation succeeded or not.
                Preferences.getInstance().saveInnerState();
            }
        }
    }


    /**
     * Every element must be a String[] whose first entry is an archive name. Only "ARTI" counts.
     * An empty list returns false.
     */
    public static boolean haArchiviConAllegati(ArrayList archivi) {
        boolean haArchiviConAllegati = false;
        for (int i = 0; i < archivi.size(); i++) {
            if (((String[]) archivi.get(i))[0].equals("ARTI")) {
                haArchiviConAllegati = true;
                break;
            }
        }
        return haArchiviConAllegati;
    }


}
