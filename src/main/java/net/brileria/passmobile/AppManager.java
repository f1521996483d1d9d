/*
 * Holds the client's shared state in a lazily created singleton (installation, login, azienda,
 * current inner app) and runs the inner app's life: it reads and writes the encrypted installation
 * JSON and the syserr and sync files, downloads or updates apps with a backup and rollback, and
 * saves the outcome of lock, expiry and update checks back to disk. Many flows are asynchronous: a
 * progress or dialog view is shown, MSxChannel or a thread does the work, and callbacks return
 * through runOnUiThread, advance innerState through Preferences and run the caller's Runnables.
 * Each selection setter raises statoInstallazione, and updateChannel pushes into MSxChannel only
 * what that level allows. Sprix requests enter through the nested SpxHandler, which forwards to
 * GuiHandler or to private methods that answer through runtime variables and a Sprix label.
 */
package net.brileria.passmobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.CharBuffer;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.activity.ListAppActivity;
import net.brileria.passmobile.activity.MainActivity;
import net.brileria.passmobile.activity.SignActivity;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.gui.Form;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.LeftMenuInnerApp;
import net.brileria.passmobile.gui.MImagePreview;
import net.brileria.passmobile.gui.ProgressView;
import net.brileria.passmobile.gui.WDialogView;
import net.brileria.passmobile.gui.WFormView;
import net.brileria.passmobile.gui.WInputView;
import net.brileria.passmobile.gui.WListComponentView;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;
import net.brileria.passmobile.net.MSxNetworkException;

import org.json.JSONObject;

/**
 * Handles the installation and configuration files, the syserr and sync state files,
 * and the password and user-related settings of the current login.
 *
 * Drives the inner app's life cycle: download or update with a backup and rollback around it, lock
 * and expiry checks persisted to the installation file, and teardown of forms, runtime and
 * preferences.
 *
 * Central entry point for update checks, network checks, the sync progress view, sync start and
 * runtime initialization; the methods call back into the shared instance through getInstance().
 *
 * This class holds the current installation, login, azienda and app, and pushes them into
 * MSxChannel according to statoInstallazione.
 *
 * Holds the current selection chain of installation, login, azienda and app. Other code reaches it
 * through AppManager.getInstance(), so its state is shared by every caller.
 */
public class AppManager {
    /**
     * Steps for the private stato field; within this class only eseguiSprix assigns it, setting 2
     * once a script has started.
     */
    public static final int STATO_INIZIALE = 0;
    public static final int STATO_DOPO_SINCRONIZZAZIONE_INIZIALE = 1;
    public static final int STATO_DOPO_ESECUZIONE_SPRIX = 2;
    public static final int STATO_DOPO_SINCRONIZZAZIONE_FINALE = 3;

    /**
     * Levels of statoInstallazione. Each selection setter sets its own level
     * (setCurrentInstallation 1, setCurrentLogin 2, setAzienda 3, setApp 4, or 3 again for a null
     * app), and updateChannel compares with >=, so a higher level also pushes everything below it.
     */
    public static final int STATO_INSTALLAZIONE_START = 0;
    public static final int STATO_INSTALLAZIONE_POST_SETSERVER = 1;
    public static final int STATO_INSTALLAZIONE_POST_SETLOGIN = 2;
    public static final int STATO_INSTALLAZIONE_POST_SETAZIENDA = 3;
    public static final int STATO_INSTALLAZIONE_POST_SETAPP = 4;

    /**
     * Return values of checkAppUltimoControllo, which compares the days since the last remote
     * check with two thresholds.
     */
    public static final int APP_REMOTECONTROL_CHECK_OK = 1;
    public static final int APP_REMOTECONTROL_CHECK_WARNING = 2;
    public static final int APP_REMOTECONTROL_CHECK_BLOCK = 3;

    /**
     * Same values as the literals 3 and 7 used inside checkAppUltimoControllo; that method does
     * not read these constants, so changing them here does not move its thresholds.
     */
    public static final int APP_REMOTECONTROL_DAYS_WARNING = 3;
    public static final int APP_REMOTECONTROL_DAYS_BLOCK = 7;

    /**
     * Public field, so it can be assigned without setApp; such an assignment leaves
     * statoInstallazione unchanged and updateChannel then ignores the app if the level is below 4.
     */
    public MSxInstallation.App _app;

    /**
     * Both activities are only stored and returned by their setters and getters;
     * visualizzaMessaggioModificaPassword and esci rely on the list activity being registered.
     */
    private MainActivity _activity;
    private ListAppActivity _listAppActivity;
    /**
     * Set at the end of updateChannel to the channel it just configured.
     */
    private MSxChannel _channel;
    private int stato = STATO_INIZIALE;
    /**
     * Changed only by setCurrentInstallation, setCurrentLogin, setAzienda and setApp; read by
     * updateChannel and getCurrentState.
     */
    private int statoInstallazione = STATO_INSTALLAZIONE_START;   // Lo stato attuale dell'installazione
    private MSxInstallation _currentInstallation;
    private MSxInstallation.Azienda _azienda;
    private MSxInstallation.SottoAzienda _sottoAzienda;
    private MSxInstallation.Login _currentLogin;
    /**
     * Replaced by eseguiApp with an object filled from sync.json, and again by sync with an empty
     * object for the new run; the sync listener writes start time, end time and result message
     * into it and saves it to SYNC_JSON_PATH.
     */
    private SyncPhases syncPhases;
    public static String LOG_TAG = "PM_AppManager";
    /**
     * Created on the first getInstance call; public, so code such as sprixVisualizzaFile also
     * reaches it directly.
     */
    public static AppManager instance;
    private Boolean _isSincronizzaInizialeOk = false;
    /**
     * Set true by resetInnerApp and false by destroyInnerApp and eseguiSprix; sync and update ask
     * the user to confirm losing unsaved changes and press home when it is false.
     */
    private Boolean _isUserAtHome = false;
    /**
     * Whole installation list; loadInstallationsListFromFile replaces it, saveInstInfoToFile
     * writes it, and createInstallation numbers new entries from its size.
     */
    public List<MSxInstallation> _installations = new ArrayList();
    /**
     * Cleared when getSyncProgressView builds a progress view and set by that view's Interrompi
     * button.
     */
    private boolean isSyncStoppedByUser = false;
    JSONObject _datiOutput = null;
    /**
     * Busy guard for sprixExecCollageServer: true from the START event of a server call until its
     * END or ERROR event, while the next field keeps that call's label for the refusal message.
     */
    boolean _isSprixRequestToServer = false;
    String _etichettaSprixRequestToServer = "";

    /**
     * Private so that instances come only from getInstance.
     */
    private AppManager() {
        super();
    }

    /**
     * Lazily creates the single instance; there is no locking, so the first call is made on one
     * thread.
     */
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }

        return instance;
    }

    /**
     * Version of the installation file at the root path, or -1 when the file does not exist.
     */
    public long getConfigFileVersion() throws IOException {
        return _getConfigFileVersion(GlobalSettings.INST_JSON_PATH);
    }

    /**
     * Version of the copy saved beside the azienda apps, or -1 when it does not exist.
     */
    public long getConfigFileAziendaVersion() throws IOException {
        return _getConfigFileVersion(GlobalSettings.INST_AZIENDA_JSON_PATH);
    }

    /**
     * Streams only the top-level keys and keeps the number under versione, skipping every other
     * value, so the encrypted contenuto is never decoded here. Returns -1 when the file is missing
     * or has no versione key. Malformed JSON surfaces as an exception from JsonReader.
     */
    public long _getConfigFileVersion(String path) throws IOException {
        long version = -1;
        if (new File(path).exists()) {
            FileInputStream in = new FileInputStream(path);
            InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
            JsonReader reader = new JsonReader(inSR);
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    // If versione appears more than once, the last value read wins.
                    if (reader.nextName().equals("versione"))
                        version = reader.nextLong();
                    else reader.skipValue();
                }
                reader.endObject();
            } finally {
                // Closing the JsonReader also closes the reader and file stream beneath it.
                reader.close();
            }
        }

        return version;
    }

    /**
     * Reads the root installation file; pass the value from getConfigFileVersion as versione.
     */
    public boolean loadInstallationsListFromFile(long versione, boolean locale) throws IOException {
        return loadInstallationsListFromFile(versione, locale, GlobalSettings.INST_JSON_PATH);
    }

    /**
     * Replaces _installations with the list stored in path and returns true, or returns false
     * without touching it when the file is missing. versione chooses the format: below
     * INST_JSON_CIPHER_MIN_VERSION the installazioni array sits in clear at top level; from that
     * version on the data is inside contenuto as Base64 of the encrypted object that
     * saveInstInfoToFile writes. locale is handed to IdManager to choose the cipher.
     */
    public boolean loadInstallationsListFromFile(long versione, boolean locale, String path) throws IOException {
        boolean result = false;
        if (new File(path).exists()) {
            FileInputStream in = new FileInputStream(path);
            InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
            JsonReader reader = new JsonReader(inSR);
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    // The format test is repeated for each key with the same versione, so one file
                    // is always read wholly in one format.
                    if (versione < GlobalSettings.INST_JSON_CIPHER_MIN_VERSION) {
                        String name = reader.nextName();
                        if (name.equals("installazioni")) {
                            // JsonManager builds the list; other top-level keys, versione
                            // included, are skipped.
                            _installations = JsonManager.readInstallationArray(reader);
                        } else {
                            reader.skipValue();
                        }
                    }
                    else {
                        String name = reader.nextName();
                        if (name.equals("contenuto")) {
                            String contenuto = reader.nextString();
                            // An empty contenuto leaves _installations as it was, while the method
                            // still returns true.
                            if(contenuto != null && contenuto.length() > 0){
                                try {
                                    // Base64 text is plain ASCII, so the default charset turns it
                                    // into the same bytes.
                                    byte[] barray = contenuto.getBytes();
                                    ByteArrayInputStream bais = new ByteArrayInputStream(barray);
                                    Base64InputStream bin = new Base64InputStream(bais, Base64.DEFAULT);
                                    // Decoding runs in reverse order of saving: Base64 text is
                                    // decoded, then decrypted with the cipher IdManager gives for
                                    // reading, then parsed as UTF-8 JSON.
                                    CipherInputStream cin = new CipherInputStream(bin, IdManager.getInstance(null).getCipher(locale, false));
                                    InputStreamReader intSR = new InputStreamReader(cin, "UTF-8");
                                    JsonReader rc = new JsonReader(intSR);

                                    rc.beginObject();
                                    while (rc.hasNext()) {
                                        String _name = rc.nextName();
                                        if (_name.equals("id")) {
                                            String id = rc.nextString();
                                            // The stored id is only compared with
                                            // APPMANAGER_INST_ID and the result logged; a mismatch
                                            // does not stop the load.
                                            Log.e(LOG_TAG, "Controllo id: " + GlobalInfo.APPMANAGER_INST_ID.equals(id));
                                        } else if (_name.equals("nome")) {
                                            // The stored nome overwrites the global installation
                                            // name for the rest of the session.
                                            GlobalInfo.APPMANAGER_INST_NAME = rc.nextString();
                                        } else if (_name.equals("installazioni")) {
                                            _installations = JsonManager.readInstallationArray(rc);
                                        } else {
                                            // Other inner keys, such as the random sr block
                                            // written on save, are skipped.
                                            rc.skipValue();
                                        }
                                    }
                                    rc.endObject();
                                }
                                catch(Exception e){
                                    // Any failure inside contenuto (bad Base64, failed decryption,
                                    // bad JSON) is rethrown unchecked, so callers see a
                                    // RuntimeException rather than an IOException.
                                    throw new RuntimeException("Errore lettura contenuto JSON", e);
                                }
                            }
                        } else {
                            reader.skipValue();
                        }
                    }
                }
                reader.endObject();
                // Becomes true only after the whole outer object has been read.
                result = true;
            } catch (Exception e) {
                throw e;
            } finally {
                reader.close();
            }
        }
        return result;
    }

    /**
     * Riempie l'utente loggato con le date e i giorni di scadenza della password letti dal runtime
     * e salva il file di configurazione.
     */
    public void readDatePasswordUtente() {
        // Copies the password dates and the expiry and notice day counts from the runtime into the
        // current login, then saves the installation file; with no login the save still runs and
        // rewrites the file unchanged.
        MxRuntime runt = MxRuntime.getRuntime();
        MSxInstallation.Login login = getInstance().getCurrentLogin();
        if (login != null) {
            login.setDataUltimaModificaPassword(runt.getDataUltimaModificaPasswordVarGenerali());
            login.setDataScadenzaPasswordFissa(runt.getDataScadenzaPasswordFissaVarGenerali());
            login.setggPreavvisoScadenzaPassword(runt.getggPreavvisoScadenzaPassword());
            login.setggScadenzaPassworddaUltimaModifica(runt.getggScadenzaPassworddaUltimaModifica());
        }
        try {
            getInstance().saveInstInfoToFile();
        } catch (IOException ex) {
            // An IOException while saving is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Visualizza, se la data attuale supera la data di scadenza della password
     * (sottraendo i giorni di preavviso),
     * un messaggio di warning sulla modifica della password
     */
    public void visualizzaMessaggioModificaPassword() {
        // Two rules, chosen by whether a fixed expiry date is set. Without one, the deadline is
        // the last change date plus ggScadenzaPassworddaUltimaModifica days; with one, the fixed
        // date is used. In both cases the notice days are subtracted and the message appears once
        // now is past that moment. Example: last change on day D, 90 days of validity, 10 days of
        // notice: the dialog shows from D+80 on. Dates are yyyyMMdd strings; the administrator is
        // never checked.
        MSxInstallation.Login login = getCurrentLogin();

        boolean visualizzaMessaggio = false;

        if (login != null) {
            // quindi se l'utente è loggato...
            if (!login.isAmministratoreUno()) //se l'utente loggato corrisponde all'amministratore non si effettua alcun controllo
            {
                // compareTo against an empty string is an emptiness test, so the getter must
                // return a non-null string here.
                if (login.getDataScadenzaPasswordFissa().compareTo("") == 0) {
                    //se la dataScadenzaPasswordFissa è vuota devo calcolare in base alla data ultima modifica password e ai giorni preavviso scadenza
                    if (login.getggScadenzaPassworddaUltimaModifica() <= 0) {
                        //se i giorni di scadenza dall'ultima modifica della password sono vuoti non effettuo alcun controllo
                    } else {
                        // With validity days set but no last change date, nothing is checked.
                        if (login.getDataUltimaModificaPassword().compareTo("") == 0) {
                            //se la data ultima modifica password è vuota non effettuo alcun controllo
                        } else {
                            //parsiamo data ultima modifica password più i giorni di scadenza meno quelli di preavviso utilizzando calendar
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                            // Starts at now; if parsing fails the exception is only printed and
                            // the calendar keeps today, so the deadline is then counted from
                            // today.
                            Calendar dataScadenza = Calendar.getInstance();

                            try {
                                dataScadenza.setTime(sdf.parse(login.getDataUltimaModificaPassword()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Adds the validity days and then subtracts the notice days; Calendar
                            // carries over month and year ends, so 25 days after the 20th of a
                            // month land in the next month.
                            dataScadenza.add(Calendar.DATE, login.getggScadenzaPassworddaUltimaModifica());
                            dataScadenza.add(Calendar.DATE, -login.getggPreavvisoScadenzaPassword());

                            // breve attesa prima di leggere la data attuale
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {}

                            //confronto con la data di oggi
                            if (new java.util.Date().after(dataScadenza.getTime()))
                                visualizzaMessaggio = true;

                            // Set only when now is strictly after the threshold; since the parsed
                            // date is at midnight, the message starts from the threshold day
                            // itself.
                            if (visualizzaMessaggio) {
                                // The message text comes from the login, and the dialog is
                                // attached to the list activity registered with
                                // setListAppActivity.
                                final DialogView dialog = new DialogView(getListAppActivity(), "Attenzione",
                                        login.getMessaggioModificaPassword(), false, false);
                                dialog.setPositiveButton("Ok", new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                } else {
                    //se la dataScadenzaPasswordFissa esiste uso quella per controllare la scadenza
                    //parsiamo la data di scadenza password fissa meno i giorni di preavviso
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                    // Fixed expiry branch: the threshold is the fixed date minus the notice days,
                    // and the last change date is ignored. Example: fixed date F with 15 notice
                    // days warns from F-15.
                    Calendar datascadenzafissa = Calendar.getInstance();

                    try {
                        datascadenzafissa.setTime(sdf.parse(login.getDataScadenzaPasswordFissa()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Only the notice days are subtracted here; the validity day count plays no
                    // part once a fixed date exists.
                    datascadenzafissa.add(Calendar.DATE, -login.getggPreavvisoScadenzaPassword());

                    // breve attesa prima di leggere la data attuale
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {}

                    //confronto con la data di oggi
                    if (new java.util.Date().after(datascadenzafissa.getTime()))
                        visualizzaMessaggio = true;

                    // This branch shows the expiry message of the login, not the change message
                    // used in the other branch.
                    if (visualizzaMessaggio) {
                        //visualizza messaggio secondo la scadenza della password
                        final DialogView dialog = new DialogView(getListAppActivity(), "Attenzione",
                                login.getMessaggioScadenzaPassword(), false, false);
                        dialog.setPositiveButton("Ok", new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    }
                }
            }
        }
    }

    /**
     * Riempie l'utente loggato con l'id dell'utente letto dal runtime
     * e salva il file di configurazione.
     */
    public void readIdUtente() {
        // Assumes a current login is set; a null login fails with a NullPointerException before
        // anything is saved.
        AppManager.getInstance().getCurrentLogin().setIdUtentePass(MxRuntime.getRuntime().getIdUtenteVarGenerali());
        try {
            getInstance().saveInstInfoToFile();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Riempie l'utente loggato con l'indicazione se è l'amministratore, letta dal runtime,
     * e salva il file di configurazione.
     */
    public void readIsAmministratoreUno() {
        // Like readIdUtente, this needs a current login and saves the whole installation file
        // after setting one flag.
        AppManager.getInstance().getCurrentLogin().setIsAmministratoreUno(MxRuntime.getRuntime().isAmministratoreUno());
        try {
            getInstance().saveInstInfoToFile();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the encrypted installation file at the root path, then copies it to the azienda path
     * when that path's folder exists, so both places hold the same content.
     */
    public void saveInstInfoToFile() throws IOException {
        String path = GlobalSettings.INST_JSON_PATH;
        // INST_JSON_CIPHER is passed as the locale flag that selects the cipher in IdManager;
        // readConfigFileAsString passes the same flag to read the file back.
        saveInstInfoToFile( GlobalSettings.INST_JSON_CIPHER, path);
        // Copio il file nella seconda locazione predefinita, se la sua cartella esiste.
        if(new File(GlobalSettings.INST_AZIENDA_JSON_PATH).getParentFile() != null &&
                new File(GlobalSettings.INST_AZIENDA_JSON_PATH).getParentFile().exists()){
            // The copy replaces the whole file, so getConfigFileAziendaVersion then reports the
            // same version as the root file.
            MFileHandler.copy(GlobalSettings.INST_JSON_PATH, GlobalSettings.INST_AZIENDA_JSON_PATH);
        }
    }

    /**
     * Returns the root installation file as JSON text with contenuto decrypted and expanded into
     * an object.
     */
    public String readConfigFileAsString(){
        return readConfigFileAsString(GlobalSettings.INST_JSON_CIPHER, GlobalSettings.INST_JSON_PATH);
    }

    /**
     * Parses the outer object and, when contenuto is non-empty, replaces it with the decrypted
     * inner object and returns the text indented by 3 spaces; otherwise returns the outer object
     * on one line. Any failure, a missing file included, is rethrown unchecked.
     */
    private String readConfigFileAsString(boolean locale, String path){
        try {
            String stringa_file = readStringAsFile(path);

            JSONObject jo = new JSONObject(stringa_file);
            String contenuto = jo.optString("contenuto");

            if(contenuto != null && contenuto.length() > 0) {
                byte[] barray = contenuto.getBytes();
                ByteArrayInputStream bais = new ByteArrayInputStream(barray);
                Base64InputStream bin = new Base64InputStream(bais, Base64.DEFAULT);
                CipherInputStream cin = new CipherInputStream(bin, IdManager.getInstance(null).getCipher(locale, false));
                InputStreamReader intSR = new InputStreamReader(cin, "UTF-8");
                BufferedReader rc = new BufferedReader(intSR);
                StringBuffer sb = new StringBuffer();
                int ch = 0;
                // Reads one char at a time until end of stream, so the whole inner JSON is held in
                // memory before parsing.
                while((ch = rc.read()) != -1)
                    sb.append((char)ch);
                // The decrypted text must itself be a JSON object, or JSONObject throws and the
                // caller gets a RuntimeException.
                jo.put("contenuto", new JSONObject(sb.toString()));

                return jo.toString(3);
            }

            return jo.toString();
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Overwrites path with {versione, contenuto}, where contenuto is one-line Base64 of the
     * encrypted inner object {sr, id, nome, installazioni}. The order matters: the inner writer is
     * closed before bos is read, since closing flushes the CipherOutputStream's final block and
     * the Base64 tail. FileOutputStream truncates the file on open, so a failure partway leaves it
     * incomplete.
     */
    private void saveInstInfoToFile(boolean locale, String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
        JsonWriter writer = new JsonWriter(outSW);
        writer.setIndent("   ");
        // A reference to the live list, not a copy, so the list must not change while it is
        // written.
        List installationsList = this._installations;
        /*
        {
            "versione": X,
            "contenuto": cifrato in Base64 {
                ...,
                installazioni: [...]
            }
        }
         */
        // int versione
        writer.beginObject();
        // The app's own version code is stored, which getConfigFileVersion later returns to choose
        // the read format.
        writer.name("versione").value(GlobalInfo.APPMANAGER_VERSION_CODE);
        // contenuto: {
        JsonWriter old_writer = writer;
        // old_writer keeps the outer writer while writer points at the encrypted inner stream; the
        // two are swapped back after the inner object is closed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // NO_WRAP keeps the Base64 on one line so it fits in one JSON string; reading with
        // Base64.DEFAULT accepts it.
        Base64OutputStream bout = new Base64OutputStream(bos, Base64.NO_WRAP);
        // The second argument is true on this write path and false on both read paths; the same
        // locale flag must be used on both sides.
        Cipher cipher = IdManager.getInstance(null).getCipher(locale, true);
        CipherOutputStream cout = new CipherOutputStream(bout, cipher);
        OutputStreamWriter outSW2 = new OutputStreamWriter(cout, "UTF-8");
        JsonWriter writer2 = new JsonWriter(outSW2);
        writer2.setIndent("   ");
        writer = writer2;

        // BEGIN CIFRATO
        // numero casuale di un blocco del cifrario
        writer.beginObject();
        // A random value of one cipher block is written first, as hex under sr, so the encrypted
        // text differs between saves of the same data; readers skip it.
        SecureRandom srand = new SecureRandom();
        byte[] rand_bytes = new byte[cipher.getBlockSize()];
        srand.nextBytes(rand_bytes);
        writer.name("sr").value(GlobalUtils.byteArrayToHexString(rand_bytes));
        // String id
        writer.name("id").value(GlobalInfo.APPMANAGER_INST_ID);
        // String nome
        writer.name("nome").value(GlobalInfo.APPMANAGER_INST_NAME);
        // installazioni: []
        writer.name("installazioni");
        JsonManager.writeInstallationArray(writer, installationsList);
        writer.endObject();
        // Closing here pushes the last cipher block and the Base64 tail into bos before bos is
        // read.
        writer.close();
        // }
        writer = old_writer;
        // bos holds only ASCII Base64, so converting it with the default charset loses nothing.
        writer.name("contenuto").value(new String(bos.toString()));
        writer.endObject();
        writer.close();
    }

    /**
     * Reads the file as text with the default charset into one buffer sized by the file's length
     * in bytes.
     */
    private String readStringAsFile(String path) throws IOException {
        //Get the text file
        BufferedReader reader = new BufferedReader(new FileReader(new File(path)));

        //Read text from file
        int num = (int)new File(path).length();
        CharBuffer cb = null;
        int c = 0;
        if (c != -1) {
            cb = CharBuffer.allocate(num);
            reader.read(cb);
        }
        reader.close();

        String ret = new String(cb.array());
        return ret;
    }

    FileObserver _directoryObserver = null;

    /**
     * Points SYSERR_JSON_PATH at syserr.json in the activity's external files folder, reads
     * message, detail and the show flag, and shows the error; closing it finishes the activity.
     * When the flag is false the activity finishes at once. Before showing, the file is rewritten
     * with a null title and the flag false. Any exception is only logged, and the activity then
     * stays open.
     */
    public void showSyserrDialogThenFinishActivity(final Activity activity){
        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the resulting
            // exception falls into the catch below and is only logged.
            GlobalSettings.SYSERR_JSON_PATH = activity.getExternalFilesDir(null).getAbsolutePath() + File.separator + "syserr.json";
            // true turns each | in the message into a blank line between parts.
            String errMsg = getInstance().getSyserrMsgFromFile(true);
            final String errDetail = getInstance().getSyserrDetailFromFile();
            final Boolean toShow = getInstance().getSyserrToShowFromFile();
            final ErrorView edv = new ErrorView(activity, "Errore", errMsg);
            final Runnable okAction = new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            };
            edv.setOKRunnable(okAction);
            // The details button exists only for a non-empty detail; its dialog reuses okAction,
            // so closing either dialog finishes the activity.
            if(errDetail != null && errDetail.length() > 0) {
                edv.setDetailsRunnable(new Runnable() {
                    @Override
                    public void run() {
                        final ErrorView edv = new ErrorView(activity, "Dettaglio errore", errDetail);
                        edv.setOKRunnable(okAction);
                        edv.show();
                    }
                });
            }
            if(toShow) {
                // Resetto la visibilità per non rischiare di far vedere la stessa cosa all'infinito.
                getInstance().saveSyserrInfoToFile(null, errMsg, errDetail, false);
                edv.show();
            }
            else {
                activity.finish();
            }
        }
        catch(Exception e){
            Log.e(LOG_TAG, "Errore lettura file syserr: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Overwrites SYSERR_JSON_PATH with the four values in JsonManager's layout; the three getters
     * below read them back, one file pass each.
     */
    public void saveSyserrInfoToFile(String title, String syserrMessage, String detail, Boolean toShow) throws IOException {
        OutputStream out = new FileOutputStream(GlobalSettings.SYSERR_JSON_PATH);
        OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
        JsonWriter writer = new JsonWriter(outSW);
        writer.setIndent("   ");
        JsonManager.writeSyserrMessage(writer, title, syserrMessage, detail, toShow);
        writer.close();
    }

    /**
     * Returns an empty string when the file is missing. With A_CAPO each | becomes two newlines:
     * a|b gives a, a blank line, then b.
     */
    public String getSyserrMsgFromFile(boolean A_CAPO) throws IOException {
        String err = "";
        if (new File(GlobalSettings.SYSERR_JSON_PATH).exists()) {
            FileInputStream in = new FileInputStream(GlobalSettings.SYSERR_JSON_PATH);
            InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
            JsonReader reader = new JsonReader(inSR);
            try {
                err = JsonManager.readSyserrMessage(reader);
                if(A_CAPO) {
                    String s = err;
                    s = s.replace("|", "\n\n");
                    err = s;
                }
            } catch (Exception e) {
                throw e;
            }
            reader.close();
        }
        return err;
    }

    /**
     * Empty string when the file is missing; every call opens and parses the file again.
     */
    public String getSyserrDetailFromFile() throws IOException {
        String errDetail = "";
        if (new File(GlobalSettings.SYSERR_JSON_PATH).exists()) {
            FileInputStream in = new FileInputStream(GlobalSettings.SYSERR_JSON_PATH);
            InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
            JsonReader reader = new JsonReader(inSR);
            try {
                errDetail = JsonManager.readSyserrDetail(reader);
            } catch (Exception e) {
                throw e;
            }
            reader.close();
        }
        return errDetail;
    }

    /**
     * false when the file is missing, so showSyserrDialogThenFinishActivity then just finishes the
     * activity.
     */
    public Boolean getSyserrToShowFromFile() throws IOException {
        Boolean toShow = false;
        if (new File(GlobalSettings.SYSERR_JSON_PATH).exists()) {
            FileInputStream in = new FileInputStream(GlobalSettings.SYSERR_JSON_PATH);
            InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
            JsonReader reader = new JsonReader(inSR);
            try {
                toShow = JsonManager.readSyserrToShow(reader);
            } catch (Exception e) {
                throw e;
            }
            reader.close();
        }
        return toShow;
    }

    /**
     * Overwrites SYNC_JSON_PATH with the given phases as JSON indented by three spaces.
     */
    public void saveSyncInfoToFile(SyncPhases appSyncPhase) throws IOException {
        OutputStream out = new FileOutputStream(GlobalSettings.SYNC_JSON_PATH);
        OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
        JsonWriter writer = new JsonWriter(outSW);
        writer.setIndent("   ");
        appSyncPhase.toJSON(writer);
        writer.close();
    }

    /**
     * The new installation is numbered one past the current list size, so a list of 3 gives id 4;
     * it is not added to _installations here.
     */
    public MSxInstallation createInstallation() {
        MSxInstallation instInfo = new MSxInstallation();
        instInfo.id = this._installations.size() + 1;
        return instInfo;
    }

    /**
     * Downloads codiceApp into pathApps through MSxChannel.getApp. innerState NI means a first
     * install and listener gets the events unchanged. Any other state is an update: folder and zip
     * are renamed to .bak, the state becomes UC, and a wrapping listener copies user data out of
     * the backup on success or renames the backup back on error. Returns once the request is
     * queued; results come only through listener. Throws when the backup rename fails.
     */
    public void downloadApp(String pathApps, String codiceApp, MSxChannel.EventListener listener) {
        MSxInstallation.App app = AppManager.getInstance().getApp();
        // Install state is read from the current app, while codiceApp names the files and the
        // request.
        String stato = app.getInnerState();
        String statoPrecUpdate = stato;
        boolean bUpdate;
        if (stato.equals("NI")) {
            bUpdate = false;
        } else {
            bUpdate = true;
        }

        String pathApp = pathApps;
        File dirApp = new File(pathApp);
        // Backup names come from suffixes: folder X becomes X.bak and X.zip becomes X.zip.bak.
        File dirAppBak = new File(pathApp + ".bak");
        File fileZip = new File(pathApp + ".zip");
        File fileZipBak = new File(fileZip.getAbsolutePath() + ".bak");

        if (bUpdate) {
            // Faccio il backup dell'app corrente
            boolean bRemaneDir = true;
            boolean bRemaneZip = true;
            boolean bDirSpostata = false;
            if (dirApp.exists()) {
                if (dirAppBak.exists()) {
                    // An old backup is removed first because renameTo onto an existing folder can
                    // fail.
                    if (!MFileHandler.deleteDirectory(dirAppBak)) {
                        // Un errore nella rimozione del vecchio backup viene ignorato
                    }
                }
                // A missing folder keeps bRemaneDir true, so it does not block the update.
                bRemaneDir = dirApp.renameTo(dirAppBak);
                bDirSpostata = bRemaneDir;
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
            // Both moves must succeed, a missing item counting as success. If the zip move fails
            // after the folder moved, the folder is renamed back before throwing, and the state
            // stays unchanged.
            boolean bRename = (bRemaneDir && bRemaneZip);
            Log.e(LOG_TAG, "Rename directory e zip: " + bRemaneDir + " " + bRemaneZip);
            if (!bRename) {
                if (bDirSpostata) {
                    dirAppBak.renameTo(dirApp);
                }
                throw new RuntimeException("Download non eseguito a causa di un errore durante esecuzione backup");
            }
            if (bRename) {
                // Aggiorno info app
                app.setInnerState("UC");
                // UC is saved before the download starts, so a download cut short is recorded in
                // the persisted state.
                Preferences.getInstance().saveInnerState();
            }
        }

        // Esecuzione download attuale
        ArrayList<MSxChannel.EventListener> listenerList = new ArrayList<MSxChannel.EventListener>();
        // Effectively final copy of bUpdate so the anonymous listener can read it.
        boolean finalBUpdate = bUpdate;
        // Wrapper used only for updates. START_GET_APP is passed on; END_GET_APP starts a thread
        // that copies data from the backup; ERROR_GET_APP restores the backup. Other event names
        // are not forwarded to listener.
        MSxChannel.EventListener copyDB = new MSxChannel.EventListener() {
            @Override
            public void onEvent(String eventName, MSxChannel.Event object) {
                if (eventName.equals("START_GET_APP")) {
                    listener.onEvent(object.eventName, object);
                }
                // Se finalBUpdate ==true, copia le vecchie informazioni
                else if (eventName.equals("END_GET_APP")) {

                    // Copies run off the delivering thread because whole folders may be copied;
                    // the final call to listener is posted to the inner app activity's UI thread.
                    Thread t = new Thread() {

                        @Override
                        public void run() {
                            boolean bErrori = false;
                            // UD marks the copy phase; only a copy with no errors moves on to U,
                            // so a failed copy leaves UD saved.
                            getApp().setInnerState("UD");
                            Preferences.getInstance().saveInnerState();
                            // Each item follows one pattern: copy only if it is in the backup,
                            // create the parent folder if needed, and on failure log and set
                            // bErrori without stopping the other copies. Items: the app database
                            // named after codiceApp in lower case, its attachments folder, the
                            // signature documents, the storage folder, the app preference JSON,
                            // sync.json, the general variables response and
                            // ImpostazioniLista.json.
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
                            // This item alone creates no parent folder, because it sits directly
                            // in the app folder that the download made.
                            if (pathOldImpostazioniLista.exists()) {
                                try {
                                    MFileHandler.copy(pathOldImpostazioniLista.getAbsolutePath(), pathNewImpostazioniLista.getAbsolutePath());
                                } catch (Exception e) {
                                    bErrori = true;
                                    Log.e(LOG_TAG, "Errore copia file impostazioni lista: " + e.getMessage());
                                }
                            }

                            // listener gets END_GET_APP whether or not copying succeeded; the
                            // saved innerState, U or UD, records the difference.
                            if (!bErrori) {
                                // Aggiorno info app
                                MSxInstallation.App app = AppManager.getInstance().getApp();
                                app.setInnerState("U");
                                Preferences.getInstance().saveInnerState();
                            }

                            // Requires GuiHandler to hold an inner app activity; listener then
                            // runs on its UI thread.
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
                        // Update only: renames .bak items back when present, then restores the
                        // state read before the update began (statoPrecUpdate) even if a rename
                        // failed, and forwards the error to listener.
                        Log.d("ERROR_GET_APP", "Occorre ripristinare l'app");
                        boolean bRestoreDir = true;
                        boolean bRestoreZip = true;
                        // If the download left a folder at the original path, renameTo can fail;
                        // the result is only logged.
                        if (dirAppBak.exists()) {
                            bRestoreDir = dirAppBak.renameTo(dirApp);
                            Log.e(LOG_TAG, "Rename directory " + dirAppBak + " to " + dirApp + ": " + bRestoreDir);
                        }
                        if (fileZipBak.exists()) {
                            bRestoreZip = fileZipBak.renameTo(fileZip);
                            Log.e(LOG_TAG, "Rename zip " + fileZipBak + " to " + fileZip + ": " + bRestoreZip);
                        }

                        Log.e(LOG_TAG, "Rename directory e zip: " + bRestoreDir + " " + bRestoreZip);
                        app.setInnerState(statoPrecUpdate);
                        Preferences.getInstance().saveInnerState();
                    }
                    listener.onEvent(object.eventName, object);
                }
            }
        };

        // Updates go through the wrapper; first installs hand the caller's listener to the channel
        // unchanged.
        if (bUpdate) {
            listenerList.add(copyDB);
        } else {
            listenerList.add(listener);
        }

        // The current app's isOnline flag travels with the request; the list holds exactly one
        // listener.
        MSxChannel.getInstance().getApp(codiceApp, app.isOnline, listenerList);
    }

    /**
     * Installed means both the app folder and its app.info exist at the current APP_PATH and
     * APPINFO_PATH, which inizializzaApp sets.
     */
    public boolean isAppInstallata() {
        return (new File(GlobalSettings.APP_PATH).exists()) && (new File(GlobalSettings.APPINFO_PATH).exists());
    }

    /**
     * Looks for the complete code read from app.info among the azienda's apps, converted to
     * MxDBObject rows and matched on CodiceApp.
     */
    public boolean isAppInLista() {
        boolean isAppInASList = isAppInLista(GlobalInfo.getAppCodeComplete(), "CodiceApp", AppListToMxDBObjectList(getInstance().getAzienda().getApps()));
        return isAppInASList;
    }

    /**
     * Acts only for a restore from file system that is neither after install nor after update:
     * copies name, version, code and check from app.info into the current app, adds or replaces it
     * in the azienda list, resets its state and saves. Any other flag combination does nothing.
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

    /**
     * A null current app counts as offline.
     */
    public boolean isAppOnline() {
        return AppManager.getInstance().getApp() != null ? AppManager.getInstance().getApp().isOnline : false;
    }

    public boolean isAppOffline() {
        return !isAppOnline();
    }

    /**
     * Each of these three compares the current app's getState with a fixed code: 2 here, 1 and 4
     * below. disinstallaApp also reads code 1 and then drops the app from both lists.
     */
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
        // Any exception while reading the day count counts as a block. Examples: 2 days gives 1; 5
        // days gives 2 with a warning reason; 7 or more gives 3 and blocks the app. The warning
        // reason is cleared first, so an OK result never keeps an old one. With saveChanges the
        // file is rewritten only when setBloccata reports a change.
        int state = 1;
        boolean gg_ok = true;
        long gg=0l;
        try {
            gg = AppManager.getInstance().getAppGiorniDaUltimoControlloRemoto();
        } catch (Exception e) {
            gg_ok = false;
        }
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

        if (state == 3) {
            boolean changed = false;
            if (gg_ok) {
                // The block reason records the day count, so 9 days gives a reason naming 9 days
                // ago.
                changed = getApp().setBloccata(true, "Ultimo controllo stato di " + gg + " giorni fa", false, "");
            } else {
                changed = getApp().setBloccata(true, "Ultimo controllo stato non disponibile", false, "");
            }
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
     * If the license has expired locally, marks the app blocked with a fixed reason and saves when
     * asked and something changed; returns the expiry flag. It never unblocks.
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
     * Same rule for the current installation: expiry blocks it, saving only when asked and the
     * block is new.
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

    /**
     * Sets the global paths for the current app, then either prepares an app found on disk (folder
     * and app.info present) or downloads it behind a progress dialog. The paths are set first
     * because Preferences, inizializzaAppInfo and initRuntimeForArc read them.
     */
    public void inizializzaAppOld() {
        String _appDirName = MSxChannel.getInstance()._appDownloadDirPath + File.separator + _app.getCodice().toLowerCase();

        GlobalSettings.APP_PATH = _appDirName;
        GlobalSettings.APPINFO_PATH = GlobalSettings.APP_PATH + File.separator + "app.info";
        // MARC_PATH starts empty; sync fills it again for each archive.
        GlobalSettings.MARC_PATH = new HashMap<>();
        GlobalSettings.SYNC_JSON_PATH = GlobalSettings.APP_PATH + File.separator + "sync.json";
        GlobalSettings.INNERAPP_PREFERENCES_PATH = GlobalSettings.APP_PATH + File.separator + _app.getCodice().toLowerCase() + ".json";

        File dir = new File(_appDirName);
        if (dir.exists() && (new File(GlobalSettings.APPINFO_PATH).exists())) {
            // The channel learns the app folder before anything is read from it.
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

            // An app found on disk but missing from the azienda list is added with the values from
            // app.info, its state reset, and saved.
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

            AppManager.getInstance().initRuntimeForArc(runtime);

        } else {
            // No folder or no app.info: the app is downloaded. END and ERROR events dismiss the
            // progress, as does an exception while starting the request.
            final ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), "Aggiornamento", "Aggiornamento in corso...");
            progress.show();
            try {
                downloadApp(GlobalSettings.APP_PATH, _app.getCodice(), new MSxChannel.EventListener() {
                    public void onEvent(String eventName, MSxChannel.Event object) {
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
                if (progress != null) {
                    progress.dismiss();
                }
                // The original exception is not kept; the caller gets only 'Download fallito'.
                throw new RuntimeException("Download fallito");
            }

        }
    }

    /**
     * Returns the inner app to its home: destroys all forms, releases runtime handles, unloads a
     * Sprix if SPRIX_PATH is set and marks the user at home. The runtime itself stays alive.
     */
    public void resetInnerApp() {

        GuiHandler.getInstance().destroyAllForms();

        MxRuntime.getRuntime().removeAllHandles();

        // A null or empty SPRIX_PATH means no script is loaded, so nothing is unloaded.
        if (GlobalSettings.SPRIX_PATH != null && !GlobalSettings.SPRIX_PATH.isEmpty()) {
            MxRuntime.getRuntime().unloadSprix();
        }

        setIsUserAtHome(true);
    }

    /**
     * Like resetInnerApp but also destroys the runtime; the at-home flag ends false.
     */
    public void destroyInnerApp() {

        resetInnerApp();

        setIsUserAtHome(false);

        // Forms and handles are already gone when the runtime is destroyed.
        MxRuntime.getRuntime().destroy();
    }

    /**
     * Full exit from the inner app: tears down forms, handles and runtime, drops the left menu's
     * handle, unloads the app preferences and finishes the inner app activity last.
     */
    public void esciApp() {

        destroyInnerApp();

        LeftMenuInnerApp leftMenuInnerApp = GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp();
        if (leftMenuInnerApp != null) {
            leftMenuInnerApp.removeHandleMenu();
        }

        // Preferences are unloaded after the runtime is destroyed and before the activity
        // finishes.
        Preferences.getInstance().unloadInnerPreferences();

        GuiHandler.getInstance().getInnerAppActivity().finish();
    }

    /**
     * Leaves the installation: a background thread stops the channel and resets the last-access
     * version, ignoring errors, while the calling thread resets every app's state, empties the
     * union list and finishes the list activity. The two parts run without any order between them.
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

        // Acts on the current azienda, which must be set.
        AppManager.getInstance().resetStateAllApps();

        // Svuoto l'elenco unione delle app e chiudo l'eventuale lista app
        AppManager.getInstance().getAzienda().setUnionApps(new ArrayList<>());
        // The list activity is closed only when one is registered.
        if (this.getListAppActivity() != null) {
            this.getListAppActivity().finish();
        }
    }
	
	/**
	 * Downloads the app into APP_PATH with _online appended and, on success, loads preferences and
	 * app.info, records the app as installed (I) and up to date, saves, and refreshes or creates
	 * the left menu. A failure to get the runtime, or a download error, shows an error whose OK
	 * exits the app.
	 */
	public void eseguiAppOnline() {
		String progressTitle = "Connessione '"+getInstance().getApp().getNome()+"'";
		final ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), progressTitle, "Connessione in corso...");
        progress.show();
        try {
        	// Application Sprix (Download dell'applicazione)
        	String appOnlinePath = GlobalSettings.APP_PATH + "_online";
    		// downloadApp backs up this _online folder first when the current app is not in state
    		// NI.
    		downloadApp(appOnlinePath, _app.getCodice(),
		    new MSxChannel.EventListener() {
		        public void onEvent(String eventName, MSxChannel.Event event){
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
		                	getInstance().saveInstInfoToFile();
		                } catch (IOException ioe) {
		                    throw new RuntimeException(ioe);
		                }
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
						ErrorView ev = createErrorViewForException(GuiHandler.getInstance().getInnerAppActivity(), (Exception)event.result, okRunnable, suffixTitle);
		        		ev.show();
					   	Log.e(LOG_TAG, "Errore esecuzione app online: "+ev);
		            }
		        }
	        }
			);
		} catch (Exception e) {
			if(progress != null)
				progress.dismiss();
			Log.e(LOG_TAG, "Eccezione durante errore esecuzione app online: " + e);
			throw new RuntimeException("Download fallito");
        }
	}
    
	/**
	 * Sets the global paths for the current app: a folder named by the lower-case code under the
	 * download folder, with %2fonline appended for online apps, plus app.info, sync.json and the
	 * preference JSON inside it. Example: offline code ABC gives <download>/abc. eseguiApp,
	 * installaApp and the sync methods read these paths.
	 */
	public void inizializzaApp() {
		String appPath = MSxChannel.getInstance()._appDownloadDirPath + File.separator + _app.getCodice().toLowerCase();
		// The suffix is appended literally, so the online folder is a sibling named abc%2fonline
		// rather than a subfolder.
		if (_app.isOnline)
			appPath += "%2fonline";
		GlobalSettings.APP_PATH = appPath;
		
		GlobalSettings.APPINFO_PATH = GlobalSettings.APP_PATH+File.separator+"app.info";
		GlobalSettings.MARC_PATH = new HashMap<String, String>();
		
		GlobalSettings.SYNC_JSON_PATH=GlobalSettings.APP_PATH+File.separator+"sync.json";
		GlobalSettings.INNERAPP_PREFERENCES_PATH = GlobalSettings.APP_PATH+File.separator+_app.getCodice().toLowerCase()+".json";
	}
	
	/**
	 * Starts an installed app: gives the channel its folders, loads preferences and app.info,
	 * reloads sync phases, optionally restores the app's list entry from app.info, and initialises
	 * the archives. Then at most one dialog appears, checked in this order: blocked, warning,
	 * update offer, uninstall offer.
	 */
	public void eseguiApp(boolean showUpdateDialog, boolean showUninstallDialog, boolean execRestore, boolean showCheckStateAppBlockedDialog, boolean showCheckStateAppWarningDialog) {
		// Preparazione dell'applicazione
		MSxChannel.getInstance().updateAppDirs(new File(GlobalSettings.APP_PATH), false);
        loadAppInnerPreferences(true);
    	inizializzaAppInfo();
		// A fresh SyncPhases replaces the field, filled from sync.json when present.
		syncPhases = new SyncPhases();
		if(new File(GlobalSettings.SYNC_JSON_PATH).exists()) {
			syncPhases.fromJSON(GlobalSettings.SYNC_JSON_PATH);
		}
		if(execRestore) {
			getInstance().updateAppAndAppList(false, false, true);
			// After a restore the channel gets the check code now held by the app.
			MSxChannel.getInstance().setChkApp(getApp().getChkApp());
		}
	  	MxRuntime runtime = MxRuntime.getRuntime();
	  	AppManager.getInstance().initRuntimeForArc(runtime);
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
    	    				// On Aggiorna, updateApp runs; its success Runnable then starts a data
    	    				// sync behind its own progress, dismissed when the sync ends.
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
  	    	        		// With showUpdateOkDialog true, the success dialog's OK posts
  	    	        		// afterUpdateOkRunnable, so the sync starts only after the user closes
  	    	        		// it.
  	    	        		getInstance().updateApp(afterUpdateOkRunnable, null, true, null);
    	    			} catch(final Exception e) {
    					   	// Only exceptions thrown while starting the update land here; download
    					   	// errors come through updateApp's listener.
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
                	// Disinstalla removes the folder and list entry through disinstallaApp and
                	// leaves the app; Annulla also leaves the app.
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
	 * Runs an update-availability check behind a progress view; the finally Runnable dismisses it,
	 * and errors or a missing network leave the app only when esciAppOnError is set.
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

	/**
	 * Blocked apps leave the app when the check is refused or fails; warnings, below, keep the app
	 * open either way.
	 */
	public void showCheckStateAppBlockedDialog(Runnable okRunnable) {
		String message = "App in stato di blocco. Motivo: "+getInstance().getAppMotivoBlocco();
		String title = "App bloccata";
		showCheckStateAppDialog(message, title, okRunnable, true);
	}

	public void showCheckStateAppWarningDialog(Runnable okRunnable) {
		String message = "App con warning. Motivo: "+getInstance().getAppMotivoWarning();
		String title = "App con warning";
		showCheckStateAppDialog(message, title, okRunnable, false);
	}

	/**
	 * Controlla runs the check with progress; Annulla exits the app only when esciAppOnError is
	 * set.
	 */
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

	/**
	 * Installation variant: the dialog leaves the whole installation through esci, not only the
	 * app.
	 */
	public void showCheckStateInstallationBlockedDialog(Runnable okRunnable) {
		String message = "Installazione in stato di blocco. Motivo: "+getInstance().getCurrentInstallation().getMotivoBlocco();
		String title = "Installazione bloccata";
		showCheckStateInstallationDialog(message, title, okRunnable, true);
	}

	public void showCheckStateInstallationDialog(String msgPrefix, String title, Runnable okRunnable, boolean esciInstOnError) {
		String msg = msgPrefix;
		msg += "\n\nVuoi controllare lo stato dell'installazione "+getInstance().getCurrentInstallation().idinst+"?";
		// Built on GuiHandler's current activity rather than the inner app activity.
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
	 * Acts only when the current activity is the app list: it refreshes the list with checks and
	 * leaves the installation on error when asked. From any other activity nothing happens;
	 * okRunnable is not passed on.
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

	/**
	 * Loads the app preferences and applies the configuration matching the server version and
	 * idinst of the current installation, which must be set.
	 */
	public void loadAppInnerPreferences(boolean useDefault) {
		Preferences.getInstance().loadInnerPreference(true);
		GlobalUtils.setConfigurationUsingVersioneGestServer(getCurrentInstallation().pxpver, getCurrentInstallation().idinst);
	}

	/**
	 * Registers the install with controlloApp, then downloads the app into APP_PATH. On success
	 * preferences and app.info are loaded, the app is recorded as installed (I) and up to date,
	 * saved, the archives initialised, the menu refreshed and afterInstallOkRunnable run. A
	 * runtime error shows an error that exits the app, and afterInstallOkRunnable then does not
	 * run.
	 */
	public void installaApp(Runnable afterInstallOkRunnable) {
		boolean installaAppFromNetwork = true;
		// controlloApp is told about the install before the download starts.
		controlloApp.getInstance().setInstallazione();
		if(installaAppFromNetwork) {
			String progressTitle = "Installazione '"+getInstance().getApp().getNome()+"'";
			final ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), progressTitle, "Installazione in corso...");
			progress.show();
			try {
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
							// event.result is cast to Exception; the error view's OK exits the
							// app.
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
				if(!new File(GlobalSettings.APPINFO_PATH).exists()) {
					copyAssetToDirectory(GuiHandler.getInstance().getInnerAppActivity(), sPercorsoFileSuAssets, GlobalSettings.APPINFO_PATH);
				}
			} catch(Exception e1) {
				Log.e("SPRIX", "ERRORE: " + Log.getStackTraceString(e1));
			}
		}
	}

	/**
	 * Destroys an initialised runtime first, then deletes the app folder and throws if it still
	 * exists. Once the folder is gone, an app in state 1 is dropped from both lists; any other app
	 * stays in the union list as origin R, not installed (NI) and not up to date, and leaves only
	 * the azienda list. The file is saved, then the .bak folder, zip and zip.bak are deleted. A
	 * null or empty path does nothing.
	 */
	public void disinstallaApp(String appPath, MSxInstallation.App appToUninstall) {
		if(MxRuntime.getRuntime().isArcInitialized()) {
			MxRuntime.getRuntime().destroy();
		}
		// Nothing below runs for a null or empty path, not even the list update.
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
					getInstance().saveInstInfoToFile();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// Backups and zips are removed only after the list has been saved.
				if(appBakFolder.exists())
					MFileHandler.deleteDirectory(appBakFolder);
				if(zip.exists())
					zip.delete();
				if(zipBak.exists())
					zipBak.delete();
			}
		}
	}
	
	/**
	 * Reads app.info at APPINFO_PATH into GlobalInfo: an ID section gives name, version, APP_PROD,
	 * code and check, and prefixed sections fill the Sprix, extension Sprix and extension collage
	 * lists or set the control app. It also stores the file's modification time as the last update
	 * date in the app preferences and sets DB_PATH to database/<complete code in lower case>.db
	 * under APP_PATH. Lists are rebuilt on each call.
	 */
	public void inizializzaAppInfo() {
		
		
		//prendo info dall'appinfo per il PM
		if (GlobalSettings.APPINFO_PATH != null) {
			//Prendo la data ultimo aggiornamento dal file appinfo (se esiste)
			File appInfoFile = new File(GlobalSettings.APPINFO_PATH);
			if (appInfoFile.exists()) {
				// The app.info timestamp is used as the last update time and stored as text via
				// getStringFromCalendar.
				GlobalInfo.APP_LAST_UPD_DATA_LONG = appInfoFile.lastModified();
				
				Date date = new Date(GlobalInfo.APP_LAST_UPD_DATA_LONG);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				Preferences.getInstance().getInnerPreferences().put(GlobalInfo.PREF_JSON_LAST_APP_UPD_N, GlobalUtils.getStringFromCalendar(cal, true, false));
			}
		}
		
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
			// startsWith, so any section whose name begins with ID counts, and a later one
			// overwrites earlier values.
			if (section.getName().startsWith("ID")) {
				GlobalInfo.APP_NAME = (String)section.getPropertyValue(GlobalInfo.APP_NAME_N);
				GlobalInfo.APP_VERSION = (String)section.getPropertyValue(GlobalInfo.APP_VERSION_N);
				GlobalInfo.APP_PROD = (String)section.getPropertyValue(GlobalInfo.APP_PROD_N);
				GlobalInfo.APP_CODE = (String)section.getPropertyValue(GlobalInfo.APP_CODE_N);
				GlobalInfo.APP_CHK = (String)section.getPropertyValue(GlobalInfo.APP_CHK_N);
				// A missing check becomes empty so later equals calls on it do not fail.
				if (GlobalInfo.APP_CHK == null) GlobalInfo.APP_CHK = "";
			}
			// Sections are matched by prefix and kept in their app.info order. OrdinamentoMenu
			// must parse as an integer or parseInt throws; a missing one counts as 0.
			if (section.getName().startsWith("SprixMobile_")) {
				String sprixName = (String)section.getPropertyValue("Nome");
				
				String sprixFileName = (String)section.getPropertyValue("NomeFile");
				String sprixOrderMenu = "";
				if (section.getPropertyValue("OrdinamentoMenu") != null)
					sprixOrderMenu = (String)section.getPropertyValue("OrdinamentoMenu");
	
				sprixNames.add(sprixName);
				sprixFilesNames.add(sprixFileName);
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
				// Only the last CollageControlloMobile_ section is kept.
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
	

	
	
	/**
	 * Entry point for a user sync. Without network a dialog offers Riprova (runs afterSyncRunnable
	 * and presses the sync button again), Annulla, or Wi-Fi settings. With network an update check
	 * runs first through updateAppWithChecks: no update needed or a successful update runs
	 * syncRunnable; a refused or failed update runs only afterSyncRunnable.
	 */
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
				// At home the check starts at once; away from home the user first confirms losing
				// unsaved changes and home is pressed.
				updateAppWithChecks(syncRunnable, afterSyncRunnable, syncRunnable, afterSyncRunnable, null, null, syncProgress);
				
			} else { //Utente non in home
				// Annulla still runs afterSyncRunnable so the caller can restore its UI.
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
	
		try {
			boolean useTest = true;
			
			List remoteListaApp = new ArrayList();
			boolean isAppDaAggiornare = false;
			if (useTest) {
				// The channel answers whether the current app needs updating.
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
	    	// Every failure, including the not-on-server message built below, leaves wrapped in
	    	// MSxNetworkException by the outer catch.
	    	return isAppDaAggiornare;
			} catch (Exception e) {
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
		
        // Destroys all forms, removes handles and destroys the runtime, then downloads the app. On
        // END_GET_APP archives are reinitialised, MARC status refreshed from update.json, app.info
        // reread, the old version kept in versionePrec, the control app's change event fired, the
        // app saved and the menu rebuilt. afterUpdateOkRunnable runs from the success dialog's OK
        // when shown, otherwise right away. Returns true once the download is queued.
        ProgressView progress = null;
        
		try {
			// The sync progress is hidden during the update and shown again on END_GET_APP with
			// new texts; on error it stays hidden.
			if (syncProgress != null) {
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
							
							if (showUpdateOkDialog)
								updResDialog.show();
							
							//Reinizializzo l'app
							
							AppManager.this.inizializzaAppInfo();
							
							//Aggiorno i dati sull'app
							
							currentApp.setNome(GlobalInfo.APP_NAME);
							// versionePrec keeps the version held before this update.
							currentApp.setVersionePrec(currentApp.getVersione());
							currentApp.setVersione(GlobalInfo.APP_VERSION);
							currentApp.setCodice(GlobalInfo.getAppCodeComplete());
							currentApp.setChkApp(GlobalInfo.APP_CHK);
							
							AppManager.getInstance().addCurrentAppToAppList();
							
							AppManager.getInstance().getApp().setAggiornata(true);
							
							// The control app's change event runs before the installation file is
							// saved.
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
			// These run before downloadApp; an exception here is reported as 'Aggiornamento
			// fallito' and no download starts.
			GuiHandler.getInstance().destroyAllForms();
			MxRuntime.getRuntime().removeAllHandles();

			//Rendo non valido il database
			MxRuntime.getRuntime().destroy();

			downloadApp(GlobalSettings.APP_PATH, codiceApp, eventListener);
			
			return true;
		} catch (Exception e) {
			if (progress != null)
				progress.dismiss();
			
			// The cause is not kept; callers see only the fixed message.
			throw new Exception("Aggiornamento fallito");
		}
	}
	
	
	/**
	 * elimina le app 
	 *
	 */
	public void clearApps() {
		// Works on the first installation's first login's first azienda, not the current
		// selection; an empty list at any level throws IndexOutOfBoundsException.
		_installations.get(0).getLogins().get(0).getAziende().get(0).clearApps();
		_installations.get(0).getLogins().get(0).getAziende().get(0).clearUnionApps();
	}
	
	/**
	 * Finds appCode among CodiceApp values; returns false if its ChkApp equals chkApp, true if it
	 * differs, and throws when the code is absent. Example: local check A against remote B gives
	 * true.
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
	 * With network, checks on a background thread, stores the answer in the app's aggiornata flag
	 * and posts okRunnable; an error posts an error view whose OK runs errorRunnable.
	 * finallyRunnable is posted in both cases. Without network, Riprova starts a fresh check with
	 * progress and Annulla runs noNetworkRunnable.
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
						// The return inside catch still runs finally, so finallyRunnable is posted
						// after an error too.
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
					if (finallyRunnable != null)
						finallyRunnable.run();
					// The retry passes a null okRunnable, so the caller's okRunnable does not run
					// on that path.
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


    /**
     * Asks the channel on a background thread whether an update exists. If so, a dialog offers it,
     * warning about unsaved changes when the user is away from home; if not,
     * updateNotNeededRunnable runs, or an 'up to date' alert when it is null. Errors show an error
     * view and post afterUpdateErrorRunnable. resetCheckUpdate is posted after a successful check,
     * finallyRunnable always.
     */
    public void updateAppWithChecks(final Runnable updateNotNeededRunnable, final Runnable updateRefusedRunnable,
                                    final Runnable afterUpdateOkRunnable, final Runnable afterUpdateErrorRunnable, final Runnable finallyRunnable, final Runnable resetCheckUpdate,
                                    final ProgressView syncProgress) {

        // Without network all three dialog buttons post updateRefusedRunnable, and Rete also opens
        // Wi-Fi settings.
        Boolean reteIsOn = checkNetwork();
        if (reteIsOn){
            final Context context = GuiHandler.getInstance().getInnerAppActivity();
            Thread thread = new Thread(new Runnable() {

                public void run() {
                    try {
                        boolean update = AppManager.getInstance().checkNewUpdateAppAvailability();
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
                                        // With a sync progress the text explains that the sync
                                        // cannot continue without the update.
                                        dialogMessage = "La sincronizzazione non può proseguire perché occorre eseguire l'aggiornamento.\n" + dialogMessage;
                                    }
                                    DialogView newVersionAvailableDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Nuova versione disponibile", dialogMessage, false, false);
                                    newVersionAvailableDialog.setPositiveButton("Aggiorna", new Runnable() {
                                        public void run() {
                                            try {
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
                                                final String msg = e.getMessage();
                                                GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {

                                                    public void run() {
                                                        // Errors thrown while starting the update are shown
                                                        // with a plain AlertDialog on the captured context.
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
                                // Runs directly on this background thread, unlike the other
                                // callbacks here, which are posted to the UI thread.
                                updateNotNeededRunnable.run();
                            }
                        }
                        Log.e(LOG_TAG, "updateCurrentApp OK");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "updateCurrentApp " + Log.getStackTraceString(e));
                        final Exception ex = e;
                        GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {

                            public void run() {
                                String suffixTitle = "Controllo aggiornamento";
                                ErrorView errorView = AppManager.this.createErrorViewForException(GuiHandler.getInstance().getInnerAppActivity(), ex, null, suffixTitle);
                                errorView.show();
                            }
                        });
                        GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {

                            public void run() {
                                if (afterUpdateErrorRunnable != null) {
                                    afterUpdateErrorRunnable.run();
                                }
                            }
                        });

                    }
                    finally {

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
     * Runs runnableNetworkOn at once when connected. Offline with showRetry, runnableNetworkOff
     * runs immediately and the dialog offers Riprova (runnableRetry), Annulla and Wi-Fi settings;
     * without showRetry it runs only when Ok is pressed. Off network runnableNetworkOff must not
     * be null.
     */
    public void execNetworkRequestWithChecks(final Runnable runnableNetworkOn, final Runnable runnableNetworkOff, final Runnable runnableRetry, boolean showRetry) {
        boolean isNetworkOn = checkNetwork();
        if (isNetworkOn) {
            runnableNetworkOn.run();
        } else {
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
     * True when any network of type WIFI or MOBILE reports connected, otherwise false; other types
     * are ignored. Uses the current activity, which must be set.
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
     * Flattens the preferred chain: each preferred installation, then its preferred logins, each
     * followed by that login's preferred aziende. Example: one preferred installation with one
     * preferred login and azienda gives [installation, login, azienda]; a non-preferred login
     * hides its aziende.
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
     * Clears the stop flag and gives the view an Interrompi button that sets it; the flag is
     * readable through isSyncStoppedByUser.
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

        SyncPhases syncPhases = new SyncPhases("", "", new ArrayList<SyncStepContainer>(), new ArrayList<SyncStepContainer>(), new ArrayList<SyncStepContainer>());
        if (new File(GlobalSettings.SYNC_JSON_PATH).exists()) {
            syncPhases.fromJSON(GlobalSettings.SYNC_JSON_PATH);
        }
        MSxInstallation.App appMobile = getApp();
        // Channel code and check are set from the current app before syncing.
        MSxChannel.getInstance().setCodiceApp(appMobile.getCodice());
        MSxChannel.getInstance().setChkApp(appMobile.getChkApp());
        List<MxDBObject> archiviInOrdine = getInstance().getArchiviInOrdine();

        ArrayList archiviAggiuntiOConCampiAggiunti = new ArrayList();
        String innerState = appMobile.getInnerState();
        if ((innerState.equals("I")) || (innerState.equals("IDS"))) {

            // first install: every archive, in order, with an empty list of added fields
            for (MxDBObject object : archiviInOrdine) {
                String nomeArchivioToSync = (String) object.getPropertyValue("NomeFile");
                // The archive code is the file name without .marc in upper case: clienti.marc
                // gives CLIENTI.
                nomeArchivioToSync = nomeArchivioToSync.substring(0, nomeArchivioToSync.length() - ".marc".length()).toUpperCase();
                archiviAggiuntiOConCampiAggiunti.add(new Object[] {nomeArchivioToSync,new ArrayList()});
            }

        } else if ((innerState.equals("IDV")) || (innerState.equals("UDV"))) {
            // nothing added: the list stays empty
        } else if ((innerState.equals("U")) || (innerState.equals("UDS"))) {
            archiviAggiuntiOConCampiAggiunti = readUpdateJson();
        } else {
            throw new RuntimeException("Sincronizzazione non effettuabile. Stato: " + innerState);
        }
        getInstance().sync(archiviInOrdine, archiviAggiuntiOConCampiAggiunti, r, syncPhases, syncProgress);

    }


    /**
     * Only when the archives are not yet initialised: passes the ordered archive codes and their
     * .marc paths in the channel's current app folder, the database named after the lower-case
     * complete code, and the temp, log and storage folders. Later calls do nothing.
     */
    public void initRuntimeForArc(MxRuntime runtime) {
        if (!runtime.isArcInitialized()) {
            List archiviInOrdine = getInstance().getArchiviInOrdine();
            ArrayList nomiArchiviToSync = new ArrayList();
            ArrayList pathArchiviToSync = new ArrayList();
            int count = archiviInOrdine.size();
            for (int i = 0; i < count; i++) {
                String nomeArchivioToSync = (String) ((MxDBObject) archiviInOrdine.get(i)).getPropertyValue("NomeFile");
                nomeArchivioToSync = nomeArchivioToSync.substring(0, nomeArchivioToSync.length() - ".marc".length()).toUpperCase();
                nomiArchiviToSync.add(nomeArchivioToSync);
                pathArchiviToSync.add(MSxChannel.getInstance()._currentAppDirPath + File.separator + nomeArchivioToSync.toLowerCase() + ".marc");
            }
            boolean logEnabled = Preferences.getInstance().getLogEnabled();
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


    /**
     * Resolves every extension collage file and throws for the first missing one before touching
     * the runtime; then initialises Sprix with the azienda date, general variables path and
     * license level, and the extension collages. Example: two names with the second file missing
     * throws and neither init call runs.
     */
    public void initRuntimeForSprix(MxRuntime runtime, ArrayList nomiExtCollage, ArrayList nomiFileExtCollage, boolean isControlloApp) {

        String dataArchFormat = getInstance().getApp().getDataAziendaYYYYMMDD();
        String varGeneraliPath = getInstance().getApp().getVarGeneraliPath();
        int livelloLicenzaApp = getInstance().getApp().getLivelloLicenza();
        ArrayList pathExtCollage = new ArrayList();
        for (int i = 0; i < nomiFileExtCollage.size(); i++) {
            String sNomeFile = (String) nomiFileExtCollage.get(i);
            File f = getInstance().getApp().getExtCollagePathFromFileName(sNomeFile);
            if (!f.exists()) {
                throw new RuntimeException("Il file " + f.getAbsolutePath() + " non esiste");
            } else {
                pathExtCollage.add(f.getAbsolutePath());
            }
        }
        runtime.eseguiInizializzazioneSprix(dataArchFormat, varGeneraliPath, livelloLicenzaApp);
        runtime.eseguiInizializzazioneExtCollage(nomiExtCollage, pathExtCollage, isControlloApp);

    }


    public void setLog(MxRuntime runtime) {
    }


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
                Preferences.getInstance().saveInnerState();
            }
        }
    }


    /**
     * Each entry is a String array whose first item is the archive code; only the code ARTI counts
     * as an archive with attachments.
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

    private void sync(
		final List _list, 
		final ArrayList archiviAggiuntiOConCampiAggiunti, 
		final Runnable onDone,
        final SyncPhases oldSyncPhases,
        ProgressView _syncProgress) {

        // controlloApp is reset at the start of each sync.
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
		String dataUltimaSincSaved = Preferences.getInstance().getInnerPreferences().get(
			GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N
		);
		
		String dataUltimaSinc = GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(dataUltimaSincSaved);
		
        pathDB = MSxChannel.getInstance()._currentDatabaseDirPath + File.separator + GlobalInfo.getAppCodeComplete().toLowerCase() + ".db";

		File fDB = new File(pathDB);

		// Without the database file the saved last sync date is reset to the default.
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
            nomeArchivioToSync = nomeArchivioToSync.substring(0, nomeArchivioToSync.length() - ".marc".length());
            nomeArchivioToSync = nomeArchivioToSync.toUpperCase();

            // Each archive's start date comes from the previous run's phases, or 14 zeros when
            // that run has none for it.
            dataUltimaSinc = oldSyncPhases.getDataInizioSyncServer(nomeArchivioToSync, "00000000000000");
                        
            chkArchivioToSync = (String)row.getPropertyValue("ChkFile");
            dataUltSyncArchivioToSync = dataUltimaSinc;
            isFirstSync = "true";
            tipo = (String)row.getPropertyValue("_Tipo");
            nomeUtenteArchivio = (String)row.getPropertyValue("Nome");
                        
            // Row layout read by index elsewhere: 0 code, 1 check, 2 last sync date, 3 first-sync
            // flag (always "true" here), 4 type from the MARC ID section, 5 user-visible name. The
            // listener reads 0 and 5, haArchiviConAllegati reads 0.
            archiviToSync.add(new String[] {nomeArchivioToSync, chkArchivioToSync, dataUltSyncArchivioToSync, isFirstSync, tipo, nomeUtenteArchivio});
			nomiArchiviToSync.add(nomeArchivioToSync);
            pathArchiviToSync.add(MSxChannel.getInstance()._currentAppDirPath + File.separator + nomeArchivioToSync.toLowerCase() + ".marc");
            // MARC_PATH maps each code to its .marc file, e.g. CLIENTI to <app
            // folder>/clienti.marc.
            GlobalSettings.MARC_PATH.put(nomeArchivioToSync, MSxChannel.getInstance()._currentAppDirPath + File.separator + nomeArchivioToSync.toLowerCase() + ".marc");
        }

        // The field gets a fresh object for this run; oldSyncPhases only supplied the dates.
        syncPhases = new SyncPhases(
            "",
            "",
            new ArrayList<SyncStepContainer>(),
            new ArrayList<SyncStepContainer>(),
            new ArrayList<SyncStepContainer>());

		final MSxInstallation.App currentApp = getApp();
		boolean downloadAttachments = false;
		final boolean hasDownloadFiles = haArchiviConAllegati(archiviToSync);
		
		// Attachments are never downloaded in state U; elsewhere the preference decides, and an
		// archive with attachments must also be present.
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

	        // One step per archive, one fixed extra step, one more when attachments are
	        // downloaded, and one when signature documents are waiting. Example: 4 archives,
	        // attachments on, 2 signature files: 4+1+1+1 = 7.
	        final int totalSteps = 
	        	downloadAttachments == true ? 
	        			archiviToSync.size() + 1 + 1 + totaleStepFirmaDocumentiFinal : 
	        				archiviToSync.size() + 1 + 0 + totaleStepFirmaDocumentiFinal;
	        
	        final ProgressView syncProgress = _syncProgress;
	        
	        // Listener for every event of one run; its fields live for that run. START events
	        // advance currentNumberOfStep and show "name (n di total)" on the progress; results
	        // collects each archive's outcome.
	        MSxChannel.EventListener listener = new MSxChannel.EventListener() {
				
				// Only archive errors, pre-archive errors and unknown events set isOk false.
				// Warnings and attachment or signature failures only set hasWarning, so an
				// earlier failure is kept.
				private boolean isOk = true;
                private boolean hasWarning = false;
                private boolean isAppBlocked = false;
                // Set when an archive error carries an app-block reason; the exception is shown
                // after the result dialog's OK.
                private MSxNetworkException appBlockedException = null;

                private int currentNumberOfStep = 0;
				
				private Object resultPreArch = null;
				private ArrayList results = new ArrayList();
				private Object resultPostArch = null;				
				
				@Override
				public void onEvent(String name, MSxChannel.Event event) {

					Object object = event.object;

					if (name.equals("START_SYNC_MULTI_ARCH")) {						
						
						// The start time is stored in yyyyMMddhhmmss form and sync.json is saved
						// at once.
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
						
						// On success the message depends on the sync type: types 1 and 2 read as a
						// sync, others as a data update. With warnings, type 1 still reports
						// success while type 2 reports errors.
						if (isOk) {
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
								
								// Only types 1 and 2 store a last sync date, and the value is the
								// time sync was called, not this END event's time.
								Preferences.getInstance().setLastSync(GlobalUtils.getStringFromCalendar(calInizioSinc, true, false), true);
							}

							syncPhases.setSyncMsg(message);
							syncPhases.toJSON(GlobalSettings.SYNC_JSON_PATH);
							
							String innerState = getApp().getInnerState();
							
							// IDS becomes IDV and UDS becomes UDV only on success; after an error
							// the state stays IDS or UDS, which syncApp still accepts.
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
							
							// update.json is deleted only after a successful run, so a failed run
							// keeps the list of changed archives for the next try.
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

                        // The block exception is shown only after the result dialog's OK.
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

						// GuiHandler may return null; then no dialog is shown and user id, admin
						// flag and password data are not refreshed.
						DialogView syncResultDialog = GuiHandler.getInstance().getSyncResultDialog(title, message, okRunnable);
						
						if (syncResultDialog != null) {							
							syncResultDialog.show();
							// Each of these three saves the installation file, so it is written
							// three times here.
							readIdUtente();
							readIsAmministratoreUno();
							readDatePasswordUtente();
						}
						
						// onDone always runs at the end, whatever the outcome.
						GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(onDone);
						
					}
					else if (name.equals("START_SYNC_PRE_ARCH")) {
						
						currentNumberOfStep++;
						
						if (syncProgress != null) {
							// object is the step label; a null label shows "?".
							syncProgress.setDetailMsg((object != null ? (String)object : "?") + " (" + currentNumberOfStep + " di " + totalSteps + ")");
						}
					}
					else if (name.equals("END_SYNC_PRE_ARCH")) {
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
								// Index 5 is the archive's user name for the progress; index 0,
								// the code, goes to the logs.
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

                            // An app-block reason marks the event consumed and keeps the exception
                            // for the error view after the result dialog.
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
							// The stop button appears only once attachment download starts.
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
						
						// A failed attachment download does not fail the sync by itself; it is
						// reported with a warning.
                        hasWarning = true;

						resultPostArch = new Object[]{event.object, new Boolean(false), event.result};
						Log.e("PassMobile", "Eccezione durante sincronizzazione: " + Log.getStackTraceString((Exception)event.result));						
					}
					else if (name.equals("STOP_SYNC_ATTACH_ARCH")) {
						
						// A user stop of the attachment download is treated like an attachment
						// error: reported with a warning.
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
                        
                        hasWarning = true;
                        
                        resultPostArch = new Object[]{event.object, new Boolean(false), event.result};
                        Log.e("PassMobile", "Eccezione durante sincronizzazione: " + Log.getStackTraceString((Exception)event.result));                     
                    }
                    else {                        
						// Unknown event names count as failure.
						String msg = "Evento non gestito: " + name;
						this.isOk = false;
						
						Log.e("PassMobile", "Eccezione durante sincronizzazione: " + msg);						
					}					
				}
			};

            String innerState = currentApp.getInnerState();
            MxRuntime runtime = MxRuntime.getRuntime();

            // Archives are initialised before any MARC file is created.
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

                    // With no archives the states still advance, so the request below goes out
                    // with an empty list.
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

			// Only these four states reach the channel; any other ends the run at once with
			// onDone.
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
	
	public void eseguiSprixOnline(String sNomeSprix, String sNomeFile, boolean isExtSprix) {

		GuiHandler.getInstance().getInnerAppActivity().vimsgMobileJava(1L, "TODO esecuzione Sprix online '" + sNomeSprix + "' " + sNomeFile);
	}

    /**
     * Starts a Sprix script: marks the user away from home, initialises archives and Sprix when
     * needed, loads the script file, hides every view in the form layout and fires START_SPRIX.
     * Any failure, such as a missing script file, is logged and shown through the runtime's error
     * for the START_SPRIX label instead of being thrown.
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
			
			if (f.exists() == false) {
				throw new RuntimeException("Il file " + f.getAbsolutePath() + " non esiste");
			}			
			
			MxRuntime.getRuntime().loadSprix(
				sNomeSprix,
				f.getAbsolutePath(),
				isExtSprix,
				ordinamentoSprix
			);

			// Existing children are hidden, not removed, before the script starts.
			int numChild = GuiHandler.getInstance().getInnerAppActivity().getLayoutForForm().getChildCount();

			for (int i = 0; i < numChild; i++) {
				GuiHandler.getInstance().getInnerAppActivity().getLayoutForForm().getChildAt(i).setVisibility(View.GONE);
			}
			
			MxRuntime.getRuntime().eseguiEventoSprixCollage("START_SPRIX", "", 0);

			// stato 2 records that a script has been started.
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
     * Logs every property of every app row, numbering apps from 1.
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

    // <editor-fold desc="Gestione Path *******************************************************************************************">
    public void createPaths() {
        // inizializzo i percorsi dei file
        GlobalSettings.INST_JSON_PATH = this.getPathInsideRoot("passmobile.json");
        // The installation file has two homes, under the root and under the download folder;
        // saveInstInfoToFile mirrors the first into the second. inizializzaApp and
        // showSyserrDialogThenFinishActivity later replace the sync and syserr paths set here.
        GlobalSettings.INST_AZIENDA_JSON_PATH = this.getPathInsideAzienda("passmobile.json");
        GlobalSettings.SYSERR_JSON_PATH = this.getPathInsideRoot("syserr.json");
        GlobalSettings.SYNC_JSON_PATH = this.getPathInsideRoot("sync.json");
    }

    public String getRootPath() {
        return MSxChannel.getInstance()._rootDirPath;
    }

    public String getPathInsideRoot(String nomeFile) {
        return MSxChannel.getInstance()._rootDirPath + File.separator + nomeFile;
    }

    /**
     * Without a download folder the bare file name is returned, which Java resolves against the
     * process's working folder.
     */
    public String getPathInsideAzienda(String nomeFile) {
        String pathFile = "";
        if ((MSxChannel.getInstance()._appDownloadDirPath != null) && (MSxChannel.getInstance()._appDownloadDirPath.length() > 0)) {
            pathFile = MSxChannel.getInstance()._appDownloadDirPath + File.separator + nomeFile;
        } else {
            pathFile= nomeFile;
        }
        return pathFile;
    }

    // </editor-fold desc="Gestione Path *******************************************************************************************">

    // <editor-fold desc="Aggiorna Canale *******************************************************************************************">
    public void updateChannel() {
        // Pushes the selection into MSxChannel level by level. Level 1 and up: URL, and for live
        // installations the domain with MxServer cleared, otherwise an empty domain and host:port
        // when both are known. Level 2 and up: credentials (OS ones only when not live), cookies
        // and listeners that save session and server changes. Level 3: azienda code, date and the
        // app folder; level 4: app code, check and a license listener. Example: level 2 skips the
        // azienda and app parts.
        MSxChannel channel = MSxChannel.getInstance();
        AppManager app = AppManager.getInstance();
        MSxInstallation.Azienda azienda = app.getAzienda();
        MSxInstallation.App appSprix = app.getApp();

        // Level 1 needs _currentInstallation set, as setCurrentInstallation does.
        if (statoInstallazione >= 1) {
            channel.setUrl(_currentInstallation.getUrl());
            if (_currentInstallation.isLive) {
                channel.setDominio(_currentInstallation.dominio);
                channel.setServerMx(""); // elimino l'info dopo il cambiamento di app
            } else {
                channel.setDominio("");
                // Controllo se ho le informazioni del MxServer
                if (_currentInstallation.indirizzoMxServer.length() > 0 && _currentInstallation.portaMxServer >= 0) {
                    channel.setServerMx(_currentInstallation.indirizzoMxServer + ":" + _currentInstallation.portaMxServer);
                } else {
                    channel.setServerMx(""); // elimino l'info dopo il cambiamento di app
                }
            }
        }

        // Level 2 and up needs _currentLogin set as well.
        if (statoInstallazione >= 2) {
            channel.setUtentePass(_currentLogin.getUtentePass());
            channel.setPasswordPass(_currentLogin.getPasswordPass());

            if (!_currentInstallation.isLive) {
                channel.setUtenteSO(_currentLogin.getUtenteSO());
                channel.setPasswordSO(_currentLogin.getPasswordSO());
            }

            // Aggiornamento sessione HTTP (cookies)
            channel.loadCookie(_currentLogin.getHostHTTP(), _currentLogin.getAuthenticationHTTP(), _currentLogin.getCookieHTTP(), false);

            // Each cookie change is copied into the login and saved at once; an empty cookie also
            // clears IdSess.
            channel.setCookieListener(new MSxChannel.CookieChangeListener() {
                public void onCookieChange(final MSxChannel.CookieChangeEvent event) {
                    Log.e(LOG_TAG, "CookieChange '???'");

                    _currentLogin.setHostHTTP(event.host);
                    _currentLogin.setAuthenticationHTTP(event.authorization);
                    _currentLogin.setCookieHTTP(event.newCookie);
                    if (event.newCookie.equals("")) {
                        // Se il cookie e' vuoto, c'era una sessione che scade
                        // in questo caso invalido anche l'informazione IdSess, che altrimenti
                        // riutilizzerei alla prossima richiesta, mentre la corretta aprioristica
                        // e' di usare solo il cookie, rinunciando temporaneamente all'ID di sessione.
                        _currentLogin.setIdSess("");
                    }
                    try {
                        AppManager.getInstance().saveInstInfoToFile();
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });

            channel.setSrvChangeListener(new MSxChannel.SrvChangeListener() {
                public void onSrvChange(final MSxChannel.SrvChangeEvent event) {
                    boolean isChanged = false;
                    boolean isPxpVerChanged = false;
                    // |= still calls every setter after the first change, so all fields are
                    // updated; isPxpVerChanged captures only the first.
                    isChanged |= AppManager.this.getCurrentInstallation().setPxpVer(event.pxpver);
                    isPxpVerChanged = isChanged;
                    isChanged |= AppManager.this.getCurrentInstallation().setScadSap(event.scadsap);
                    isChanged |= AppManager.this.getCurrentInstallation().setIdInst(event.idinst);

                    isChanged |= AppManager.this.getCurrentInstallation().setBloccata(event.bloccata,event.motivoBlocco,true);

                    // Single | so setIdSess runs even when isChanged is already true.
                    if (isChanged | AppManager.this.getCurrentLogin().setIdSess(event.idsess)) {
                        try {
                            AppManager.this.saveInstInfoToFile();
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }

                    // A new server version reapplies the configuration only while an app is
                    // selected.
                    if (isPxpVerChanged && AppManager.this.getApp() != null) {
                        GlobalUtils.setConfigurationUsingVersioneGestServer(AppManager.this.getCurrentInstallation().pxpver, AppManager.this.getCurrentInstallation().idinst);
                    }
                }
            });
        }

        // Needs the azienda set; its nome is sent as the azienda code.
        if (statoInstallazione >= 3) {
            channel.setSiglaAzienda(azienda.nome);
            channel.setDataAzienda(azienda.data);
        }

        if (statoInstallazione >= 4) {
            channel.setCodiceApp(appSprix.getCodice());
            channel.setChkApp(appSprix.getChkApp());

            channel.setAppChangeListener(new MSxChannel.AppChangeListener() {
                public void onAppChange(final MSxChannel.AppChangeEvent event) {
                    // The listener captures appSprix, the app current when updateChannel ran;
                    // after changing app, updateChannel must run again.
                    String oldInfo = appSprix.getInfo();

                    boolean isChanged = false;
                    isChanged |= appSprix.setLicenza(event.dataScadenza,event.livelloLicenza,"");
                    isChanged |= appSprix.setBloccata(event.bloccata,event.motivoBlocco,true,"");
                    if (isChanged) {
                        String newInfo = appSprix.getInfo();
                        Log.e(LOG_TAG, "Cambiamento stato App " + appSprix.getCodice() + ": " + oldInfo +  " -> " +  newInfo);
                        try {
                            AppManager.this.saveInstInfoToFile();
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            });
        }

        // creo la directory dell'azienda se non esiste
        if (statoInstallazione >= 3) {
            // Creates the azienda's app folder once the channel knows azienda and date.
            channel.createAppDir(false);
        }

        _channel = channel;
    }

    // </editor-fold desc="Aggiorna Canale *******************************************************************************************">

    // <editor-fold desc="Gestione cambiamento stato remoto *******************************************************************************************">
    public void updateAndSaveAppRemoteChanges(List<MSxInstallation.App> remoteApps) {
        // Copies block state and license from the remote list onto local apps with the same code
        // and saves once if any app changed. Remote apps with no local match are ignored.
        boolean isChanged = false;

        List<MSxInstallation.App> localApps = this.getListApp();
        for (int i = 0; i < localApps.size(); i++) {
            MSxInstallation.App localApp = localApps.get(i);

            for (int j = 0; j < remoteApps.size(); j++) {
                MSxInstallation.App remoteApp = remoteApps.get(j);
                if (localApp.getCodice().equals(remoteApp.getCodice())) {
                    boolean isAppChanged = false;
                    String oldInfo = localApp.getInfo();

                    isAppChanged |= localApp.setBloccata(remoteApp.isBloccata(),remoteApp.getMotivoBlocco(),true,"");
                    isAppChanged |= localApp.setLicenza(remoteApp.getDataScadenza(),remoteApp.getLivelloLicenza(),"");
                    if (isAppChanged) {
                        String newInfo = localApp.getInfo();
                        Log.e(LOG_TAG, "Cambiamento stato App " + localApp.getCodice() + ": " + oldInfo +  " -> " +  newInfo);
                    }

                    isChanged |= isAppChanged;

                    // Codes are expected to be unique, so only the first remote match is used.
                    break;
                }
            }
        }

        if (isChanged) {
            try {
                AppManager.getInstance().saveInstInfoToFile();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    // </editor-fold desc="Gestione cambiamento stato remoto *******************************************************************************************">


    // <editor-fold desc="App *******************************************************************************************">
    public List<MSxInstallation.App> getRemoteListApp() throws Exception {
        List<MSxInstallation.App> appSprix = MSxChannel.getInstance().passGetListaAppSprixMobile();
        return appSprix;
    }

    public List<MSxInstallation.App> getListApp() {
        return _azienda.getApps();
    }

    // </editor-fold desc="App *******************************************************************************************">

    // <editor-fold desc="Firma *******************************************************************************************">
    public void getFileSignFromName(MxRuntime.ValVarStructList valVarStructSource) {
        // Looks up the signature image for the name in Sprix variable 2937 and writes back either
        // its relative path (FOLDER_DOCUMENTI_FIRMA/<name>.jpg) into 2948 with 2936 empty, or an
        // empty 2948 with the error text in 2936, then fires ON_GETSIGN. When the current form has
        // no module, nothing is written and no event fires.
        String nomeAnagrafico = valVarStructSource.getString(2937, 0, 0, 0);
        String nomeFile = "";
        String errorMessage = "";

        if (nomeAnagrafico.compareTo("") == 0) {
            errorMessage = "Variabile _SNFILEDOC$ vuota";
        }
        // Backslashes are doubled before the lookup.
        nomeAnagrafico=nomeAnagrafico.replace("\\", "\\\\");
        if (errorMessage.compareTo("") == 0) {
            try {
                nomeFile = JsonManager.getNomeFileSignFromNomeSprix(nomeAnagrafico);
            } catch (Exception err) {
                errorMessage = err.getMessage();
            }
            if (errorMessage.compareTo("") == 0 && nomeFile.compareTo("") == 0){
                errorMessage = "File firma non trovato";
            }

        }

        if(errorMessage.compareTo("") == 0) {
            nomeFile = nomeFile + ".jpg";
            nomeFile = GlobalSettings.FOLDER_DOCUMENTI_FIRMA + File.separator + nomeFile;
        }

        MxRuntime runtime = MxRuntime.getRuntime();
        long hPlugin = runtime.getHModuleById(GuiHandler.getInstance().getCurrentFormView().getHandleId());
        if (hPlugin != 0) {
            if(errorMessage.compareTo("") != 0) {
                runtime.setVarStruSprixString(hPlugin, 2948,0, 0, 0, "");
                runtime.setVarStruSprixString(hPlugin, 2936,0, 0, 0, errorMessage);
            } else {
                runtime.setVarStruSprixString(hPlugin, 2948,0, 0, 0, nomeFile);
                runtime.setVarStruSprixString(hPlugin, 2936,0, 0, 0, "");
            }

            runtime.eseguiEventoSprixCollage("ON_GETSIGN", "", 0, false, true, false);
        }
    }

    /**
     * Deletes the image and the PDF of the same name (.jpg replaced by .pdf) in the current app's
     * signature folder; failures are only logged.
     */
    public void deleteFileSign(String nomeFile) {

        File fileSign = new File(MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath(),nomeFile);
        if(fileSign.exists()) {
            if(!fileSign.delete()) {
                Log.d(LOG_TAG, "File firma non cancellato");
            }
        }
        File filepdfSign = new File(MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath(),nomeFile.replace(".jpg", ".pdf"));
        if(filepdfSign.exists()) {
            if(!filepdfSign.delete()) {
                Log.d(LOG_TAG, "File documento firma non cancellato");
            }
        }
    }

    /**
     * Opens SignActivity with title, PDF path and sync flag as extras; without a current activity
     * nothing happens.
     */
    public void getSign(String titolo, String docpdf, boolean sincronizza) {
        Activity activity = GuiHandler.getInstance().getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, SignActivity.class);
            // Definisco i PARAMETRI da passare
            intent.putExtra("titolo", titolo);
            intent.putExtra("docpdf", docpdf);
            intent.putExtra("sincronizza", sincronizza);
            activity.startActivity(intent);
        }
    }

    // </editor-fold desc="Firma *******************************************************************************************">

    // <editor-fold desc="Sincronizzazione *******************************************************************************************">
    public List<MxDBObject> getLocalListApp() {
        return AppListToMxDBObjectList(getListApp());
    }

    /**
     * Single row describing the current app, with the field names the other list methods use.
     */
    public List<MxDBObject> getLocalListApp_Test() throws Exception {
        //// TEST AppSprix ////
        List<MxDBObject> propList = new ArrayList<>();

        MxDBObject propertyList = new MxDBObject();

        MSxValue v = new MSxValue();

        v.name = "NomeApp";
        v.value = _app.getNome();
        v.userName = "Nome";
        propertyList.setPropertyValue(v.name, v);

        v = new MSxValue();
        v.name = "VersioneApp";
        v.value = _app.getVersione();
        v.userName = "Versione";
        propertyList.setPropertyValue(v.name, v);

        v = new MSxValue();
        v.name = "CodiceApp";
        v.value = _app.getCodice();
        v.userName = "Codice";
        propertyList.setPropertyValue(v.name, v);

        v = new MSxValue();
        v.name = "ChkApp";
        v.value = _app.chkApp;
        v.userName = "Chk";
        propertyList.setPropertyValue(v.name, v);

        propList.add(propertyList);

        return propList;
    }

    /**
     * Linear search on the named field; every row must have it, or a NullPointerException is
     * thrown.
     */
    private static MxDBObject getAppInLista(String idApp, String nomeCampoInTemplate, List<MxDBObject> lista) {
        for(int i=0; i< lista.size(); i++) {
            MxDBObject app = lista.get(i);

            MSxValue v = (MSxValue)app.getPropertyValue(nomeCampoInTemplate);
            String codiceApp = (String)v.value;
            if (codiceApp.equals(idApp)) {
                return app;
            }
        }
        return null;
    }

    private static boolean isAppInLista(String idApp, String nomeCampoInTemplate, List<MxDBObject> lista) {
        for(int i=0; i< lista.size(); i++) {
            MxDBObject app = lista.get(i);

            MSxValue v = (MSxValue)app.getPropertyValue(nomeCampoInTemplate);
            String codiceApp = (String)v.value;
            if (codiceApp.equals(idApp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the code is found and its check field equals chkApp; the first row with the
     * code decides.
     */
    private static boolean isAppInListaAndAggiornata(String idApp, String nomeCampoIDInTemplate, String chkApp, String nomeCampoCHKInTemplate, List<MxDBObject> lista) {
        for(int i=0; i< lista.size(); i++) {
            MxDBObject app = lista.get(i);

            MSxValue v = (MSxValue)app.getPropertyValue(nomeCampoIDInTemplate);
            String codiceApp = (String)v.value;
            if (codiceApp.equals(idApp)) {
                v = (MSxValue)app.getPropertyValue(nomeCampoCHKInTemplate);
                String propriedadChkApp = (String)v.value;
                return (propriedadChkApp.equals(chkApp));
            }
        }
        return false;
    }

    /**
     * Merges local and remote rows into unioneApp and tags each with _OrigineApp: LR in both, L
     * local only, R remote only. Common rows take the remote expiry, license level, block flag and
     * reason, get _BloccoRemoto and today as _DataControlloRemoto, and _AggiornataApp true when
     * checks match. Result order: common up to date, common outdated, common blocked, local
     * blocked, local only, remote only; remote-only blocked rows are not added. Rows are changed
     * in place.
     */
    public static void getUnionListaApp(List<MxDBObject> appLocali, List<MxDBObject> appRemote,  String nomeCampoIDInTemplate, String nomeCampoCHKInTemplate, List<MxDBObject> unioneApp) {
        List<MxDBObject> appLocaliEsclusive = new ArrayList<MxDBObject>();
        List<MxDBObject> appLocaliBloccate = new ArrayList<MxDBObject>();
        List<MxDBObject> appRemoteEsclusive = new ArrayList<MxDBObject>();
        List<MxDBObject> appRemoteBloccate = new ArrayList<MxDBObject>();
        List<MxDBObject> appComuniAggiornate = new ArrayList<MxDBObject>();
        List<MxDBObject> appComuniNONAggiornate = new ArrayList<MxDBObject>();
        List<MxDBObject> appComuniBloccate = new ArrayList<MxDBObject>();

        // AppLocali (Caso: L, R, LR)
        for(int i = 0; i< appLocali.size(); i++) {
            MxDBObject app = appLocali.get(i);

            boolean isAppLocaleComune = false;
            // controllo se l'app locale è anche App Remota
            MSxValue v = new MSxValue();
            v.name = "_OrigineApp";
            v.userName = "Origine";
            MSxValue vNomeApp = (MSxValue)app.getPropertyValue(nomeCampoIDInTemplate);
            String codiceLocaleApp = (String)vNomeApp.value;
            if (isAppInLista(codiceLocaleApp, nomeCampoIDInTemplate, appRemote)) {
                Log.d(LOG_TAG, "App locale " + codiceLocaleApp + " presente nelle App remote");
                isAppLocaleComune = true;
                v.value = "LR";
            } else {
                Log.d(LOG_TAG, "App locale " + codiceLocaleApp + " non presente nelle App remote");
                MSxValue vBloccata = (MSxValue)app.getPropertyValue("Bloccata");
                // Bloccata must be present as a boolean in local-only rows, or the cast fails.
                boolean isAppBloccata = (boolean)vBloccata.value;
                if(isAppBloccata) {
                    appLocaliBloccate.add(app);
                } else {
                    appLocaliEsclusive.add(app);
                }
                v.value = "L";
            }
            app.setPropertyValue(v.name,v);

           // Controllo se è stato aggiornato
            MSxValue vCHKApp = (MSxValue)app.getPropertyValue(nomeCampoCHKInTemplate);
            String chkLocaleApp = (String)vCHKApp.value;
            if (isAppLocaleComune) {

                v = new MSxValue();
                v.name = "_AggiornataApp";
                v.userName = "Aggiornata";

                MxDBObject appRemota = AppManager.getAppInLista(codiceLocaleApp, nomeCampoIDInTemplate, appRemote);
                MSxValue vDataScadenzaApp = (MSxValue)appRemota.getPropertyValue("DataScadenza");
                String dataScadenzaAppRemota = (String)vDataScadenzaApp.value;
                MSxValue vLivelzoLicenzaApp = (MSxValue)appRemota.getPropertyValue("LivelloLicenza");
                int livelloLicenzaAppRemota = (int)vLivelzoLicenzaApp.value;
                MSxValue vBloccataApp = (MSxValue)appRemota.getPropertyValue("Bloccata");
                boolean isAppRemotaBloccata = (boolean)vBloccataApp.value;

                String motivoBloccoAppRemota = "";
                MSxValue vMotiloBloccoApp = (MSxValue)appRemota.getPropertyValue("MotivoBlocco");
                if(vMotiloBloccoApp != null) {
                    motivoBloccoAppRemota = (String)vMotiloBloccoApp.value;
                }

                MSxValue vDataScadenza = new MSxValue();
                vDataScadenza.name = "DataScadenza";
                vDataScadenza.value = dataScadenzaAppRemota;
                app.setPropertyValue(vDataScadenza.name,vDataScadenza);

                MSxValue vLivelloLicenza = new MSxValue();
                vLivelloLicenza.name = "LivelloLicenza";
                vLivelloLicenza.value = livelloLicenzaAppRemota;
                app.setPropertyValue(vLivelloLicenza.name,vLivelloLicenza);

                MSxValue vAppBloccata = new MSxValue();
                vAppBloccata.name = "Bloccata";
                vAppBloccata.value = isAppRemotaBloccata;
                app.setPropertyValue(vAppBloccata.name,vAppBloccata);

                MSxValue vMotivoBlocco = new MSxValue();
                vMotivoBlocco.name = "MotivoBlocco";
                vMotivoBlocco.value = motivoBloccoAppRemota;
                app.setPropertyValue(vMotivoBlocco.name,vMotivoBlocco);

                MSxValue vBloccoRemoto = new MSxValue();
                vBloccoRemoto.name = "_BloccoRemoto";
                vBloccoRemoto.value = true;
                app.setPropertyValue(vBloccoRemoto.name,vBloccoRemoto);

                // Today in yyyyMMdd form is recorded as the date of the last remote check.
                Date todayDate = new Date();
                SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd");
                String todayString=formatter.format(todayDate);
                MSxValue vDataControlloRemoto = new MSxValue();
                vDataControlloRemoto.name = "_DataControlloRemoto";
                vDataControlloRemoto.value = todayString;
                app.setPropertyValue(vDataControlloRemoto.name,vDataControlloRemoto);

                if (isAppInListaAndAggiornata(codiceLocaleApp, nomeCampoIDInTemplate, chkLocaleApp, nomeCampoCHKInTemplate, appRemote)) {
                    v.value = true;
                    if(isAppRemotaBloccata) {
                        appComuniBloccate.add(app);
                    } else {
                        appComuniAggiornate.add(app);
                    }
                } else {
                    v.value = false;
                    if(isAppRemotaBloccata){
                        appComuniBloccate.add(app);
                    } else {
                        appComuniNONAggiornate.add(app);
                    }

                }
                app.setPropertyValue(v.name,v);

            } else {
                v = new MSxValue();
                v.name = "_AggiornataApp";
                v.userName = "Aggiornata";
                v.value = false;
                app.setPropertyValue(v.name,v);
            }
        }

        // appRemote esclusive (Caso: R)
        for(int i = 0; i< appRemote.size(); i++) {
            MxDBObject app = appRemote.get(i);
            MSxValue vNomeApp = (MSxValue)app.getPropertyValue(nomeCampoIDInTemplate);
            String codiceRemotetApp = (String)vNomeApp.value;
            if(!isAppInLista(codiceRemotetApp,nomeCampoIDInTemplate,appLocali)) {
                MSxValue v = new MSxValue();
                v.name = "_OrigineApp";
                v.userName = "Origine";
                Log.d(LOG_TAG, "App remota " + codiceRemotetApp + " non presente nelle App locali");

                MSxValue vBloccata = (MSxValue)app.getPropertyValue("Bloccata");
                boolean isAppBloccata = (boolean)vBloccata.value;
                if(isAppBloccata) {
                    appRemoteBloccate.add(app);
                } else {
                    appRemoteEsclusive.add(app);
                }
                v.value = "R";
                app.setPropertyValue(v.name,v);

                MSxValue vBloccoRemoto = new MSxValue();
                vBloccoRemoto.name = "_BloccoRemoto";
                vBloccoRemoto.value = true;
                app.setPropertyValue(vBloccoRemoto.name,vBloccoRemoto);

                Date todayDate = new Date();
                SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd");
                String todayString=formatter.format(todayDate);
                MSxValue vDataControlloRemoto = new MSxValue();
                vDataControlloRemoto.name = "_DataControlloRemoto";
                vDataControlloRemoto.value = todayString;
                app.setPropertyValue(vDataControlloRemoto.name,vDataControlloRemoto);
            }
        }
        // Compongo la lista di ritorno
        unioneApp.addAll(appComuniAggiornate);
        unioneApp.addAll(appComuniNONAggiornate);
        unioneApp.addAll(appComuniBloccate);
        unioneApp.addAll(appLocaliBloccate);
        unioneApp.addAll(appLocaliEsclusive);
        unioneApp.addAll(appRemoteEsclusive);
    }

    /**
     * Keeps letters and digits, Unicode ones included, and writes every other char as its UTF-8
     * bytes in %XX form. Example: "a b/c" gives a%20b%2Fc, or a%20b%2fc with useLowerCase.
     */
    public static String percentEncode(String value, String encoding, boolean useLowerCase) {
        try {
            char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
            if (useLowerCase) {
                HEX_DIGITS = "0123456789abcdef".toCharArray();
            }
            StringBuilder result = new StringBuilder();

            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (!Character.isLetterOrDigit(ch)) {
                    // la codifica usata e' sempre UTF-8, indipendentemente da encoding
                    byte[] bytes = value.substring(i,i+1).getBytes("utf-8");
                    for (byte ic : bytes) {
                        result.append('%');
                        // ic is a signed byte; masking before the shift keeps both indexes in
                        // 0..15, so byte 0xC3 gives C then 3.
                        result.append(HEX_DIGITS[(ic & 0xf0) >> 4]);
                        result.append(HEX_DIGITS[ic & 0xf]);
                    }
                } else {
                    result.append(value.substring(i,i+1));
                }
            }
            return result.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean getIsSincronizzaInizialeOk() {
        return _isSincronizzaInizialeOk;
    }

    /**
     * First app of the current azienda marked preferred, or null.
     */
    public MSxInstallation.App getAppPreferita() {

        MSxInstallation.Azienda az = getAzienda();

        for (Object app:az.getApps()) {
            if (((MSxInstallation.App) app).isPreferita())
                return (MSxInstallation.App) app;
        }

        return null;
    }

    /**
     * Reads the archive's MARC ini and collects NomeColonna of each Tabella_1_Campo_ section whose
     * TipoColonna is PATHFILE, grouped under the Nome of Tabella_1. Returns null when there is
     * none; two such fields give {table: [col1, col2]}.
     */
    public MxDBObject getCampiPathFile(String arcName) {
        MxDBObject o = null;

        String marcPath = AppManager.getInstance().getApp().getMarcPathFromArcName(arcName);

        MxDBObject marc = new MSxObjectBuilder().createFromIni(marcPath);
        String[] marcSections = marc.getPropertyNames();
        for (int j = 0; j < marcSections.length; j++) {
            MxDBObject section = (MxDBObject)marc.getPropertyValue(marcSections[j]);
            if (section.getName().startsWith("Tabella_1_Campo_")) {
                MxDBObject sectionCampo = section;
                String tipoColonna = (String)section.getPropertyValue("TipoColonna");
                if (tipoColonna.equals("PATHFILE")) {
                    String nomeTabella = (String)((MxDBObject)marc.getPropertyValue("Tabella_1")).getPropertyValue("Nome");
                    String nomeColonna = (String)sectionCampo.getPropertyValue("NomeColonna");
                    if (o == null)
                        o = new MxDBObject();
                    ArrayList nomiColonne = (ArrayList)o.getPropertyValue(nomeTabella);
                    if (nomiColonne == null)
                        nomiColonne = new ArrayList();
                    nomiColonne.add(nomeColonna);
                    o.setPropertyValue(nomeTabella, nomiColonne);
                }
            }
        }

        return o;
    }

    /**
     * Collects app.info's ArchivioMobile_ sections, marks each selected with last sync
     * 00000000000000 and adds _Tipo from its MARC ID section, then orders them by the archive
     * order of the app at APP_PATH, matching codes derived from the file name. Sections absent
     * from that order are dropped.
     */
    public List getArchiviInOrdine() {

        String appInfoFilePath = GlobalSettings.APP_PATH + File.separator + "app.info";
        MxDBObject app = new MSxObjectBuilder().createFromIni(appInfoFilePath);
        List files = new ArrayList();

        String[] appFiles = app.getPropertyNames();
        for (int i = 0; i < appFiles.length; i++) {
            MxDBObject file = (MxDBObject) app.getPropertyValue(appFiles[i]);
            Log.e("PassMobile", "App file name: " + file.getName());
            if (file.getName().startsWith("ArchivioMobile_")) {
                file.setPropertyValue("_Selected", true);
                files.add(file);
                file.setPropertyValue("_DataUltimaSinc", "00000000000000");
                String marcFilePath = GlobalSettings.APP_PATH + File.separator + (String) file.getPropertyValue("NomeFile");
                Log.e("PassMobile", "File marc: " +  marcFilePath);
                MxDBObject marc = new MSxObjectBuilder().createFromIni(marcFilePath);
                String[] marcSections = marc.getPropertyNames();
                for (int j = 0; j < marcSections.length; j++) {
                    MxDBObject section = (MxDBObject)marc.getPropertyValue(marcSections[j]);
                    if (section.getName().equals("ID")) {
                        String tipoMarc = (String)section.getPropertyValue("Tipo");
                        Log.e("PassMobile", "File marc " + file.getName() + ": tipo " +  tipoMarc);
                        file.setPropertyValue("_Tipo", tipoMarc);
                    }
                }
            }
        }

        // The order comes from the app description at APP_PATH, not from app.info's section order.
        MSxInstallation.App appMobile = MSxInstallation.App.createFromPath(GlobalSettings.APP_PATH);
        List archiviInOrdine = appMobile.getArchiviInOrdine();
        List filesInOrdine = new ArrayList();
        for (int j = 0; j < archiviInOrdine.size(); j++) {
            MSxInstallation.App.Archivio archivio = (MSxInstallation.App.Archivio)archiviInOrdine.get(j);
            for (int i = 0; i < files.size(); i++) {
                MxDBObject file = (MxDBObject) files.get(i);
                String nomeFile = (String) file.getPropertyValue("NomeFile");
                String codiceArchivio = nomeFile.substring(0, nomeFile.length() - ".marc".length()).toUpperCase();
                if (archivio.codice.equals(codiceArchivio)) {
                    filesInOrdine.add(file);
                    break;
                }
            }
        }

        return filesInOrdine;
    }

    /**
     * Copies an asset to filePath one byte at a time through buffered streams, replacing any
     * existing file. On IOException both streams are closed and the exception rethrown.
     */
    public static void copyAssetToDirectory(Context ctx, String assetPath, String filePath) throws IOException {
        AssetManager assetManager = ctx.getResources().getAssets();

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            int value;
            in = new BufferedInputStream(assetManager.open(assetPath));

            // Open the destination file as the output stream
            out = new BufferedOutputStream(new FileOutputStream(filePath));

            // Transfer bytes from the input file to the output file
            do {
                value = in.read();
                if (value != -1) {
                    out.write(value);
                } else {
                    break;
                }
            } while (true);

            // Close the streams
            in.close();
            out.close();
        } catch (IOException e) {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            throw e;
        }
    }

    /**
     * True only in IDV and UDV, the states a successful sync leaves.
     */
    public boolean isSincronizzaOk() {
        boolean isOk = false;

        String innerState = getApp().getInnerState();
        if ((innerState.equals("IDV")) || (innerState.equals("UDV")))
            isOk = true;

        return isOk;
    }

    /**
     * Ritorna lo stato attuale dell'installazione:
     *    0 = nessun dato salvato, 1 = installazione, 2 = login, 3 = azienda, 4 = app.
     **/

    public int getCurrentState() {
        return statoInstallazione;
    }

    public MSxInstallation getCurrentInstallation() {
        return _currentInstallation;
    }

    /**
     * Sets level 1 even when a login or azienda was selected; their fields stay but updateChannel
     * no longer pushes them.
     */
    public void setCurrentInstallation(MSxInstallation _installation) {
        this._currentInstallation = _installation;
        statoInstallazione = 1;
    }

    public MSxInstallation.Login getCurrentLogin() {
        return _currentLogin;
    }

    public void setCurrentLogin(MSxInstallation.Login _login) {
        this._currentLogin = _login;
        statoInstallazione = 2;
    }

    public MSxInstallation.Azienda getAzienda() {
        return _azienda;
    }

    public void setAzienda(MSxInstallation.Azienda _azienda) {
        this._azienda = _azienda;
        statoInstallazione = 3;
    }

    public MSxInstallation.SottoAzienda getSottoAzienda() { return _sottoAzienda; }

    public void setSottoAzienda(MSxInstallation.SottoAzienda _sottoAzienda) {
        this._sottoAzienda = _sottoAzienda;
    }

    public MSxInstallation.App getApp() {
        return _app;
    }

    /**
     * A null app lowers the level to 3, so updateChannel stops pushing app data.
     */
    public void setApp(MSxInstallation.App _app) {
        this._app = _app;

        if (_app != null) {
            statoInstallazione = 4;
        } else {
            statoInstallazione = 3;
        }
    }

    /**
     * Index of the app with the same code in the azienda's list, or -1.
     */
    public int getAppIndexInAppList(MSxInstallation.App app) {
        int i = 0;
        int pos = -1;
        String appCode = app.getCodice();

        for (Object app1:_azienda.getApps()) {
            if (((MSxInstallation.App) app1).getCodice().equals(appCode)) {
                pos = i;
                break;
            }
            i++;
        }

        return pos;
    }

    public int getAppIndexInAppUnionList(MSxInstallation.App app) {
        int i = 0;
        int pos = -1;
        String appCode = app.getCodice();

        for (Object app1:_azienda.getUnionApps()) {
            if (((MSxInstallation.App) app1).getCodice().equals(appCode)) {
                pos = i;
                break;
            }
            i++;
        }

        return pos;
    }

    public void resetStateAllApps() {
        for (Object app1:_azienda.getApps()) {
            ((MSxInstallation.App) app1).resetState();
        }
    }

    /**
     * Replaces the entry with the same code or appends, so this method never adds a second entry
     * for one code.
     */
    public void addCurrentAppToAppList() {
        int pos = getAppIndexInAppList(_app);
        if (pos == -1)
           _azienda.getApps().add(_app);
        else
           _azienda.getApps().set(pos, _app);
    }

    public void removeCurrentAppFromAppList() {
       if (_app != null) {
            int pos = getAppIndexInAppList(_app);
            if (pos != -1)
                _azienda.getApps().remove(pos);

            // Rimozione applicazione anche dalla UnionList
           if (_azienda.getUnionApps() != null && _azienda.getUnionApps().size() > 0) {
               pos = getAppIndexInAppUnionList(_app);
               if (pos != -1)
                   _azienda.getUnionApps().remove(pos);
           }
       }
    }

    /**
     * Always removes from the azienda list; from the union list only when removeFromUnionList is
     * true, so an uninstalled app can remain visible there.
     */
    public void removeAppFromAppList(MSxInstallation.App appToUninstall, boolean removeFromUnionList) {
        if (appToUninstall != null) {
            int pos = getAppIndexInAppList(appToUninstall);
            if (pos != -1)
                _azienda.getApps().remove(pos);

            // Rimozione applicazione anche dalla UnionList
            if (_azienda.getUnionApps() != null && _azienda.getUnionApps().size() > 0) {
                pos = getAppIndexInAppUnionList(appToUninstall);
                if (pos != -1 && removeFromUnionList)
                    _azienda.getUnionApps().remove(pos);
            }
        }
    }

    public List MxDBObjectListToAppList(List objList) {
        List appList = new ArrayList();

        for (Object o: objList) {
            MxDBObject obj = (MxDBObject)o;
            MSxInstallation.App app = MxDBObjectToApp(obj);
            appList.add(app);
        }

        return appList;
    }

    /**
     * Required fields: CodiceApp, NomeApp, ChkApp, VersioneApp, DataScadenza, LivelloLicenza,
     * Bloccata, _BloccoRemoto, _DataControlloRemoto, _OrigineApp; a missing one throws.
     * MotivoBlocco defaults to empty and _AggiornataApp to false.
     */
    public MSxInstallation.App MxDBObjectToApp(MxDBObject obj) {
        MSxInstallation.App app = new MSxInstallation.App();
        app.setCodice(((MSxValue)obj.getPropertyValue("CodiceApp")).value.toString());
        app.setNome(((MSxValue)obj.getPropertyValue("NomeApp")).value.toString());
        app.setChkApp(((MSxValue)obj.getPropertyValue("ChkApp")).value.toString());
        app.setVersione(((MSxValue)obj.getPropertyValue("VersioneApp")).value.toString());
        app.setDataScadenza((String)(((MSxValue) obj.getPropertyValue("DataScadenza")).value));
        app.setLivelloLicenza((Integer)(((MSxValue) obj.getPropertyValue("LivelloLicenza")).value));
        app.setBloccata(((Boolean)(((MSxValue) obj.getPropertyValue("Bloccata")).value)).booleanValue());
        if (((MSxValue) obj.getPropertyValue("MotivoBlocco")) != null)
            app.setMotivoBlocco(((MSxValue)obj.getPropertyValue("MotivoBlocco")).value.toString());
        else
            app.setMotivoBlocco("");
        app.setBloccoRemoto((Boolean)(((MSxValue) obj.getPropertyValue("_BloccoRemoto")).value));
        app.setDataControlloRemoto((String)(((MSxValue) obj.getPropertyValue("_DataControlloRemoto")).value));
        app.setOrigine(((MSxValue)obj.getPropertyValue("_OrigineApp")).value.toString());
        if (((MSxValue) obj.getPropertyValue("_AggiornataApp")) != null)
            app.setAggiornata((Boolean)((MSxValue)obj.getPropertyValue("_AggiornataApp")).value);
        else
            app.setAggiornata(false);


        return app;
    }

    public List AppListToMxDBObjectList(List appList) {
        List objList = new ArrayList();

        for (Object o: appList) {
            MSxInstallation.App app = (MSxInstallation.App)o;
            MxDBObject obj = AppToMxDBObject(app);
            objList.add(obj);
        }

        return objList;
    }

    /**
     * Inverse of MxDBObjectToApp: every field is written, so rows built here read back through it.
     */
    public MxDBObject AppToMxDBObject(MSxInstallation.App app) {
        MxDBObject obj = new MxDBObject();

        MSxValue codiceVal = new MSxValue();
        codiceVal.name = "CodiceApp";
        codiceVal.value = app.getCodice();
        obj.setPropertyValue(codiceVal.name, codiceVal);

        MSxValue nomeVal = new MSxValue();
        nomeVal.name = "NomeApp";
        nomeVal.value = app.getNome();
        obj.setPropertyValue(nomeVal.name, nomeVal);

        MSxValue chkVal = new MSxValue();
        chkVal.name = "ChkApp";
        chkVal.value = app.getChkApp();
        obj.setPropertyValue(chkVal.name, chkVal);

        MSxValue versioneVal = new MSxValue();
        versioneVal.name = "VersioneApp";
        versioneVal.value = app.getVersione();
        obj.setPropertyValue(versioneVal.name, versioneVal);

        MSxValue scadenzaVal = new MSxValue();
        scadenzaVal.name = "DataScadenza";
        scadenzaVal.value = app.getDataScadenza();
        obj.setPropertyValue(scadenzaVal.name, scadenzaVal);

        MSxValue licenzaVal = new MSxValue();
        licenzaVal.name = "LivelloLicenza";
        licenzaVal.value = app.getLivelloLicenza();
        obj.setPropertyValue(licenzaVal.name, licenzaVal);

        MSxValue bloccataVal = new MSxValue();
        bloccataVal.name = "Bloccata";
        bloccataVal.value = app.isBloccata();
        obj.setPropertyValue(bloccataVal.name, bloccataVal);

        MSxValue motivoVal = new MSxValue();
        motivoVal.name = "MotivoBlocco";
        motivoVal.value = app.getMotivoBlocco();
        obj.setPropertyValue(motivoVal.name, motivoVal);

        MSxValue bloccoRemotoVal = new MSxValue();
        bloccoRemotoVal.name = "_BloccoRemoto";
        bloccoRemotoVal.value = app.isBloccoRemoto();
        obj.setPropertyValue(bloccoRemotoVal.name, bloccoRemotoVal);

        MSxValue dataControlloVal = new MSxValue();
        dataControlloVal.name = "_DataControlloRemoto";
        dataControlloVal.value = app.getDataControlloRemoto();
        obj.setPropertyValue(dataControlloVal.name, dataControlloVal);

        MSxValue origineVal = new MSxValue();
        origineVal.name = "_OrigineApp";
        origineVal.value = app.getOrigine();
        obj.setPropertyValue(origineVal.name, origineVal);

        MSxValue aggiornataVal = new MSxValue();
        aggiornataVal.name = "_AggiornataApp";
        aggiornataVal.value = app.getAggiornata();
        obj.setPropertyValue(aggiornataVal.name, aggiornataVal);

        return obj;
    }

    /**
     * Reads update.json into rows {code, field list}: each name in ElencoMARCAggiunti gives a row
     * with no fields, each object in ElencoMARCVariati a row with its added or changed fields. A
     * missing file gives an empty list; a read error is swallowed and the rows read so far are
     * returned.
     */
    private ArrayList readUpdateJson() {
        String pathUpdateFile = getApp().getPathFromFileName("update.json");
        ArrayList editedArch = new ArrayList();

        boolean exists = (new File(pathUpdateFile)).exists();
        try {
            if (exists) {
                FileInputStream in = new FileInputStream(pathUpdateFile);
                InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
                JsonReader reader = new JsonReader(inSR);
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("ElencoMARCAggiunti")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            String nomeMarc = reader.nextString();
                            ArrayList<String> listEditedFields = new ArrayList<>();
                            Object[] editedMarc = new Object[]{nomeMarc, listEditedFields};
                            editedArch.add(editedMarc);
                        }
                        reader.endArray();
                    } else if (name.equals("ElencoMARCVariati")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            String nomeMarc = "";
                            Object[] editedMarc = null;
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String objName = reader.nextName();
                                if (objName.equals("NomeMARC"))
                                    nomeMarc = reader.nextString();
                                else if (objName.equals("ElencoCampiAggiunti")) {
                                    ArrayList<String> listEditedFields = new ArrayList<>();
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        listEditedFields.add(reader.nextString());
                                    }
                                    reader.endArray();
                                    // NomeMARC must come before the field lists in each object, or
                                    // no row is made; when both lists appear, the later one
                                    // replaces the earlier.
                                    if (nomeMarc.length() > 0)
                                        editedMarc = new Object[]{nomeMarc, listEditedFields};
                                } else if (objName.equals("ElencoCampiVariati")) {
                                    ArrayList<String> listEditedFields = new ArrayList<>();
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        listEditedFields.add(reader.nextString());
                                    }
                                    reader.endArray();
                                    if (nomeMarc.length() > 0)
                                        editedMarc = new Object[]{nomeMarc, listEditedFields};
                                } else
                                    reader.skipValue();

                            }
                            reader.endObject();
                            if (editedMarc != null)
                                editedArch.add(editedMarc);
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();
                reader.close();
            }
        }
        catch (Exception e) {
        }

        return editedArch;
    }

    public SyncPhases getSyncPhases() {
        return syncPhases;
    }

    public void setSyncStoppedByUser(boolean b) {
        isSyncStoppedByUser = b;
    }

    public boolean isSyncStoppedByUser() {
        return isSyncStoppedByUser;
    }

    /**
     * Whole log as text with a newline after each line; empty when there is no log path or file;
     * on read error the error message is returned instead.
     */
    public String getSprixLogFileContent() {
        String fileContent = "";
        String sprixLogPath = MxRuntime.getRuntime().getSprixLogFilePath();

        if (!sprixLogPath.equals("")) {
            StringBuilder text = new StringBuilder();
            try {
                boolean exists = (new File(sprixLogPath)).exists();
                if (exists) {
                    BufferedReader br = new BufferedReader(new FileReader(sprixLogPath));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                }
            } catch (IOException e) {
                Log.e("SettingsView", "Error reading file: " + e.getMessage());
                return e.getMessage();
            }
            fileContent = text.toString();
        }
        return fileContent;
    }

    public MainActivity getMainActivity() {
        return _activity;
    }

    public void setMainActivity(MainActivity _activity) {
        this._activity = _activity;
    }

    public ListAppActivity getListAppActivity() {
        return _listAppActivity;
    }

    public void setListAppActivity(ListAppActivity activity) {
        this._listAppActivity = activity;
    }

    public Boolean getIsUserAtHome() { return _isUserAtHome; }

    public void setIsUserAtHome(Boolean isUserAtHome) {
        this._isUserAtHome = isUserAtHome;
    }

    /**
     * Same reading as the Sprix log: empty for a missing file, the error message on failure.
     */
    public String readAJason(String filePath) {
        String fileContent = "";
        // READ JASON FILE
        StringBuilder text = new StringBuilder();
        try {
            boolean exists = (new File(filePath)).exists();
            if (exists) {
                BufferedReader br = new BufferedReader(new FileReader(filePath));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            }
        } catch (IOException e) {
            Log.e("SettingsView", "Error reading file: " + e.getMessage());
            return e.getMessage();
        }
        fileContent = text.toString();

        return fileContent;
    }

    /**
     * Builds, without showing, an error view with a details button when detail text exists. For
     * MSxNetworkException, message and detail come from it and block reasons are appended: an
     * installation block makes OK leave the app when inside one and then the installation, an app
     * block makes OK leave the app. Other throwables use getMessage and the stack trace.
     * okRunnable runs before those exits.
     */
    public ErrorView createErrorViewForException(final Activity activity, Throwable e,
                                                 Runnable okRunnable, String suffixTitle) {
        String errorDetailTitle = "Dettaglio errore";
        String errorMessageTitle = "Errore";

        // Only the first char of the suffix is lowered, so "Controllo stato" gives the title
        // "Errore controllo stato".
        if ((suffixTitle != null) && (!suffixTitle.isEmpty()) && (suffixTitle.length() >= 1)) {
            suffixTitle = Character.toLowerCase(suffixTitle.charAt(0)) + suffixTitle.substring(1, suffixTitle.length());
            errorMessageTitle = "Errore " + suffixTitle;
            errorDetailTitle = "Dettaglio errore " + suffixTitle;
        }

        final String errorDetail;
        String errorMessage;

        // Vediamo se si tratta di eccezione di tipo network, che possiamo cercare
        // di interpretare ragionevolmente
        boolean exitOnOk = false;
        boolean exitInst = false;
        if (e instanceof MSxNetworkException) {
            errorMessage = ((MSxNetworkException)e).getErrorMessage();
            errorDetail = ((MSxNetworkException)e).getErrorDetail();

            // Vediamo anche se abbiamo bloccato la procedura d'installazione
            String exitOnOkReason = ((MSxNetworkException)e).getInstBlockedReason();
            if (exitOnOkReason.length() > 0) {
                exitOnOk = true;
                errorMessage += "\n\nStato Installazione: " + exitOnOkReason;
                exitInst = true;
            }
            exitOnOkReason = ((MSxNetworkException)e).getAppBlockedReason();
            if (exitOnOkReason.length() > 0) {
                exitOnOk = true;
                errorMessage += "\n\nStato App: " + exitOnOkReason;
            }
        } else {
            errorMessage = e.getMessage();
            errorDetail = Log.getStackTraceString(e);
        }
        final boolean exitOnOkFinal = exitOnOk;
        final boolean exitInstFinal = exitInst;
        final Runnable okRunnableFinal = new Runnable() {
            @Override
            public void run() {
                if (okRunnable != null) okRunnable.run();
                if (exitOnOkFinal) {
                    if (exitInstFinal) {
                        // Dobbiamo uscire dall'installazione
                        if (GuiHandler.getInstance().getCurrentActivity() instanceof InnerAppActivity) {
                            // Dobbiamo prima uscire dall'app
                            AppManager.getInstance().esciApp();
                        }
                        AppManager.getInstance().esci();
                    } else {
                        // Dobbiamo solo uscire dall'app
                        AppManager.getInstance().esciApp();
                    }
                }
            }
        };

        final String errorDetailTitleFinal = errorDetailTitle;
        final String errorDetailFinal = errorDetail;
        ErrorView ev = new ErrorView(activity, errorMessageTitle, errorMessage);
        ev.setOKRunnable(okRunnableFinal);
        // The details dialog shares the OK action, so either dialog's OK triggers the same exits.
        if ((errorDetail != null) && (!errorDetail.isEmpty())) {
            ev.setDetailsRunnable(new Runnable() {
                @Override
                public void run() {
                    ErrorView edv = new ErrorView(activity, errorDetailTitleFinal, errorDetailFinal);
                    edv.setOKRunnable(okRunnableFinal);
                    edv.show();
                }
            });
        }

        return ev;
    }
	
	public SpxHandler getSpxHandler(){
		return SpxHandler.getInstance();
	}


	
	/*
	 * Sincronizzazione documento con o senza stampa
	 * @param chiaveDoc. Chiave del documento da sincronizzare.
	 * @param codiceConto. Codice conto del documento.
	 */
	private void sprixSincDoc(final long lpm, String chiaveDoc, String codiceConto, final String nomeEtichetta, final boolean withPrintDoc, String printType) {
		
		// Asks the channel to sync one document, optionally printing, and reports to module lpm:
		// on any error 2130 becomes 1 and 2131 the message, on success both are cleared, 2088 gets
		// the document number and 2132 the print file name copied into the Sprix temp folder.
		// Outputs are cleared before the request. Every event except START then fires the label; a
		// missing label throws after clearing.
		final String nomeEtichettaLocaleFinal = nomeEtichetta;
		
		final boolean esisteEtichettaLocale = MxRuntime.getRuntime().esisteLabelSprix(nomeEtichettaLocaleFinal);
		
		
		controlloApp.getInstance().reset();

		MSxChannel.EventListener sincArchivioListener = new MSxChannel.EventListener() {

			private ProgressView progress = null;

			@Override
			public void onEvent(String eventName, MSxChannel.Event event) {

				boolean restart = true;

				// START opens a progress view and does not fire the label.
				if (eventName.equals("START_SPRIX_SYNC_DOC")) {
					
					String title;
					String message;
					
					if (withPrintDoc)
						title = "Sincronizzazione con stampa";
					else
						title = "Sincronizzazione";
					
					if (withPrintDoc)
						message = "Sincronizzazione con stampa in corso...";
					else	
						message = "Sincronizzazione in corso...";
					
					progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), 
							GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), title, message);
					
					progress.show();

					restart = false;

				} 
				else if (eventName.equals("END_SPRIX_SYNC_DOC")) {
					
					if (progress != null) {
						progress.dismiss();
						progress = null;
					}

					@SuppressWarnings("unchecked")
					List<MxDBObject> result = (List<MxDBObject>) event.result;
					// Only a one-record result is read; any other size fires the label with the
					// outputs still cleared.
					if (result.size() == 1) {
						MxDBObject record = result.get(0);

						String erroreChiave = (String) record.getPropertyValue("ErroreChiave");
						
						boolean isErroreChiave = false;
						if (erroreChiave != null && !erroreChiave.equals(""))
							isErroreChiave = true;
						
						String erroreStampa = "";
						String pathFileStampa = "";
						boolean isErroreStampa = false;
						if (withPrintDoc) {
							erroreStampa = (String) record.getPropertyValue("ErroreStampa");
							pathFileStampa = (String) record.getPropertyValue("PathFileStampa");
							
							if (erroreStampa != null && !erroreStampa.equals(""))
								isErroreStampa = true;
						}
						
						if (!isErroreChiave && !isErroreStampa) {
							//Altrimenti se non ci sono errori
							
							if ((pathFileStampa != null) && pathFileStampa.equals("")) {
							}
								
							//Ripulisco le altre vars
							MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 0);
							MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0,  "");
							
							try {
								//Se ho fatto la stampa, mi copio da etichetta il PrintFileName
								if (pathFileStampa != null && pathFileStampa.length() > 0) {
									
									//Copiamo il file nella directory temporanea di Sprix
									
									String nomeFileStampaInSprixTempDir = new File(pathFileStampa).getName();							
									// The print file keeps its name in the Sprix temp folder, and
									// the Sprix gets only that name.
									String pathFileStampaInSprixTempDir = MSxChannel.getInstance()._currentAppSprixTempDirPath + File.separator + nomeFileStampaInSprixTempDir;
									
									MFileHandler.copy(pathFileStampa, pathFileStampaInSprixTempDir);
									
									//Assegno nome file stampa
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 2132, 0, 0, 0, nomeFileStampaInSprixTempDir);
								}
								else {
									//Ripulisco la variabile
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 2132, 0, 0, 0,  "");
								}
								//Assegno NumDoc
								Integer numDoc = (Integer) record.getPropertyValue("NumDoc");
								if (numDoc != null)
									MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2088, 0, 0, 0, numDoc.intValue());
							}
							catch (Exception e) {
								//Imposto l'errore
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
								MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, e.getMessage());
							}
							
						}
						else {
							//Se c'è l'errore di chiave
							if (isErroreChiave) {
								//Imposto l'errore
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
								MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, erroreChiave);
							}
							else  //Se c'è solo l'errore di stampa
								if (isErroreStampa) {
									//Imposto l'errore
									MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, erroreStampa);
								}
						}				
					}
				} 
				else if (eventName.equals("ERROR_SPRIX_SYNC_DOC")) {
					
					if (progress != null) {
						progress.dismiss();
						progress = null;
					}
					
					String errorMessage;
					try {
						Exception result = (Exception) event.result;
						// Other exceptions are wrapped in MSxNetworkException only to reuse its
						// message text.
						if (result instanceof MSxNetworkException) {
							MSxNetworkException msxc = (MSxNetworkException) result;
							errorMessage = msxc.getErrorMessage();
						} else {
							MSxNetworkException msxc = new MSxNetworkException(result);
							errorMessage = msxc.getErrorMessage();
						}
						
						MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, errorMessage);
					} catch (Exception e) {
						if (e instanceof MSxNetworkException) {
							MSxNetworkException msxc = (MSxNetworkException) e;
							errorMessage = msxc.getErrorMessage();
						} else {
							MSxNetworkException msxc = new MSxNetworkException(e);
							errorMessage = msxc.getErrorMessage();
						}
						
						MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, errorMessage);
					}
				}
				else {
					//Imposto l'errore
					MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1);
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0, "Evento non gestito: " + eventName);
				}


				if (restart) {
					// progress is already null after END or ERROR, so this dismiss matters only
					// for unknown events.
					if (progress != null) {
						progress.dismiss();
					}
					
					MxRuntime.getRuntime().eseguiEventoSprixCollage(nomeEtichettaLocaleFinal, "", 0, false, true, false);
				}

			}

		};

		ArrayList<MSxChannel.EventListener> listeners = new ArrayList<MSxChannel.EventListener>();
		listeners.add(sincArchivioListener);
		
		//Inizializzo le vars di output
		MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 0);
		MxRuntime.getRuntime().setVarStruSprixString(lpm, 2131, 0, 0, 0,  "");
		MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2088, 0, 0, 0, 0);
		MxRuntime.getRuntime().setVarStruSprixString(lpm, 2132, 0, 0, 0,  "");

		// The label is checked after the outputs are cleared, so a missing label still leaves them
		// reset.
		if (esisteEtichettaLocale == false)
			throw new RuntimeException("Etichetta '" +  nomeEtichettaLocaleFinal + "' non trovata");
		else
			MSxChannel.getInstance().sprixSincArchivi(lpm, chiaveDoc, codiceConto, withPrintDoc, printType, listeners);
	}

	
	
	/**
	 * Esecuzione di un collage sul server. <br/>
	 * 
	 * @param nomeCollage
	 *          {@link String}: codice che identifica il collage sul server.
	 * @param nomeEtichettaCollage
	 *          {@link String}: nome etichetta Sprix del collage selezionato  
	 * @param nomeEtichettaAlternativa
	 *          {@link String}: nome etichetta Sprix alternativa da utilizzare se non vuota  
	 */
	private void sprixExecCollageServer(final long lpm, String nomeCollage, String nomeEtichettaCollage, String nomeEtichettaAlternativa, String jsonInput) {
		
		// The local label is the alternative name when given, else the collage label, upper case.
		// On error 2090 gets the category and 2091 the message; after END or ERROR the label fires
		// if it exists, its run time is logged, and the runtime's output JSON is cleared either
		// way. An extension code is sent when the running module is an extension.
		String nomeEtichettaLocale = nomeEtichettaCollage.toUpperCase();
		if (!nomeEtichettaAlternativa.isEmpty())
			nomeEtichettaLocale = nomeEtichettaAlternativa.toUpperCase();
		
		final String nomeEtichettaLocaleFinal = nomeEtichettaLocale;

		
		final boolean esisteEtichettaLocale = MxRuntime.getRuntime().esisteLabelSprix(nomeEtichettaLocaleFinal);
		
		
		MSxChannel.EventListener execCollageServer = new MSxChannel.EventListener() {
		
			private ProgressView progress = null;
			
			@Override
			public void onEvent(String eventName, MSxChannel.Event event) {
				
				boolean restart = true;
				// START sets the busy flag and shows a progress with no title, dim or background.
				if (eventName.equals("START_EXEC_SPRIX_SERVER")) {
					
					_isSprixRequestToServer = true;
					_etichettaSprixRequestToServer = nomeEtichettaCollage;

					String title = "";
					String message = "";

					progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), 
							GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), title, message);
					progress.setNoUseDimBehind();
					progress.setNoUseBackgroundDrawable();
					progress.show();
					progress.setWidthMatchHeight();
					
					restart = false;
				} 
				else if (eventName.equals("END_EXEC_SPRIX_SERVER")) {
					_isSprixRequestToServer = false;
					_etichettaSprixRequestToServer = "";
					if (progress != null) {
						progress.dismiss();
						progress = null;
					}
					String result = (String) event.result;

				} 
				else if (eventName.equals("ERROR_EXEC_SPRIX_SERVER")) {

					_isSprixRequestToServer = false;
					_etichettaSprixRequestToServer = "";

					String errorMessage;
					int errorCategory;
					try {
						if (progress != null) {
							progress.dismiss();
							progress = null;
						}
						
						Exception result = (Exception) event.result;
						
						if (result instanceof MSxNetworkException) {
							MSxNetworkException msxc = (MSxNetworkException) result;
							errorMessage = msxc.getErrorMessage();
							errorCategory = msxc.getErrorCategoryForSprix(1);
						} else {
							MSxNetworkException msxc = new MSxNetworkException(result);
							errorMessage = msxc.getErrorMessage();
							errorCategory = msxc.getErrorCategoryForSprix(1);
						}
						
						MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2090, 0, 0, 0, errorCategory);
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 2091, 0, 0, 0, errorMessage);

					} 
					catch (Throwable ex) {
						if (ex instanceof MSxNetworkException) {
							MSxNetworkException msxc = (MSxNetworkException) ex;
							errorMessage = msxc.getErrorMessage();
							errorCategory = msxc.getErrorCategoryForSprix(1);
						} else {
							MSxNetworkException msxc = new MSxNetworkException(ex);
							errorMessage = msxc.getErrorMessage();
							errorCategory = msxc.getErrorCategoryForSprix(1);
						}
						
						MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2090, 0, 0, 0, errorCategory);
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 2091, 0, 0, 0, errorMessage);

					}
				}

				if (restart) {
					if (progress != null) {
						progress.dismiss();
					}
					

					Date startEventoSprixCollage = new Date();
					
					if (esisteEtichettaLocale) {
						MxRuntime.getRuntime().eseguiEventoSprixCollage(nomeEtichettaLocaleFinal, "", 0, false, true, false);
					
						Date stopEventoSprixCollage = new Date();
						double timeEventoSprixCollage = stopEventoSprixCollage.getTime() - startEventoSprixCollage.getTime();
					
						String message = "Esecuzione etichetta lettura JSON da Sprix: " + timeEventoSprixCollage + " ms";
						Log.e(LOG_TAG, message);
					
						//Svuoto il JSON
						MxRuntime.getRuntime().clearJsonDatiOutputSRVCALL();
					}
					else {
						//Svuoto il JSON
						MxRuntime.getRuntime().clearJsonDatiOutputSRVCALL();
					}
				}
			}
		};
		
		ArrayList<MSxChannel.EventListener> listeners = new ArrayList<MSxChannel.EventListener>();
		listeners.add(execCollageServer);

		
		final String pathObserved = MSxChannel.getInstance()._currentDatabaseTempDirPath;
		// observer sulla directory temporanea del database (creato ma non avviato)
		new FileObserver(pathObserved) {
		  @Override
		  public void onEvent(int event, String file) {
		    Log.e(LOG_TAG, "***** FileObserver ***** " + event + " " + file + " " + pathObserved);
		  }
		};

		
		//Svuoto il JSON
		MxRuntime.getRuntime().clearJsonDatiOutputSRVCALL();
		
		//Inizializzo le vars di output
		MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2090, 0, 0, 0, 0);
		MxRuntime.getRuntime().setVarStruSprixString(lpm, 2091, 0, 0, 0,  "");
		
		// A call made while another is between START and END or ERROR is refused.
		if (_isSprixRequestToServer)
			throw new RuntimeException("Chiamata remota già in esecuzione (" + _etichettaSprixRequestToServer + ")");
		else {
			if (esisteEtichettaLocale == false)
				throw new RuntimeException("Etichetta '" +  nomeEtichettaLocale + "' non trovata");
			else {
				
				//Gestione estensione in uso..
				String codiceAppEstensione = "";
				boolean isEstensioneSprixMobile = MxRuntime.getRuntime().isEstensioneSprixMobile();
				if (isEstensioneSprixMobile)
					codiceAppEstensione = MxRuntime.getRuntime().getCodiceAppEstensione();
				
				
				MSxChannel.getInstance().sprixExecCollageServer(nomeCollage, nomeEtichettaCollage, codiceAppEstensione, jsonInput, listeners);
				
			}
		}
	}

	
	
	/*
	 * Esecuzione dell'etichetta Sprix di iterazione per ogni record dell'archivio
	 */
	private void sprixIterarc(int handleId, final String nomeArchivio) {
		
		// Runs the ITER or ITERFILTER labels over an archive in blocks of 100 records on a worker
		// thread, with a stoppable progress updated each second, then fires ITEREND on the UI
		// thread. Before ITEREND, 2014 and 2015 get 100 and a user-stop text, 0 and empty on
		// success, or 1 and the message on error; then the handle is removed, progress dismissed
		// and the iterator freed.
		final Handle handle = MxRuntime.getRuntime().getHandleById(handleId);
		final long lpm = handle._hModule;
		final String userIdIterarc = handle._userId;

		// etichette di gestione iteratore
		final String sEtichettaSprixIterFetch = MxRuntime.getLabelFromEvent("ITER", userIdIterarc);
		final String sEtichettaSprixIterFiltroDati = MxRuntime.getLabelFromEvent("ITERFILTER", userIdIterarc);
		final String sEtichettaSprixIterEnd = MxRuntime.getLabelFromEvent("ITEREND", userIdIterarc);

		final boolean esisteEtichettaSprixIterFetch = MxRuntime.getRuntime().esisteLabelSprix(sEtichettaSprixIterFetch);
		final boolean esisteEtichettaSprixIterFiltroDati = MxRuntime.getRuntime().esisteLabelSprix(sEtichettaSprixIterFiltroDati);
		final boolean esisteEtichettaSprixIterEnd = MxRuntime.getRuntime().esisteLabelSprix(sEtichettaSprixIterEnd);

		// The archive must be known to the app; this is checked before the labels.
		final MxDBObject marc = getApp().getMarcFromArcName(nomeArchivio);
		if (marc == null){
			throw new RuntimeException("Archivio mobile '" + nomeArchivio + "' non trovato");
		}
		
		// l'iteratore richiede ITER o ITERFILTER, e ITEREND
		boolean eseguiIteratore = false;
		// Needs ITEREND plus ITER or ITERFILTER, otherwise the else branch throws naming the
		// missing labels.
		if ((esisteEtichettaSprixIterFetch || esisteEtichettaSprixIterFiltroDati) && esisteEtichettaSprixIterEnd) {
			eseguiIteratore = true;
		}

		if (eseguiIteratore) {
			
			// preparo oggetti vari per trattamento "asincrono" dell'iteratore
			final long iterHandle = handleId;
			MxRuntime.getRuntime().iterarcPrepare(iterHandle);
			final MxRuntime.ListExtension iterarcExtension = MxRuntime.getRuntime().getIterarcExtension(iterHandle);			
			// One-item arrays let the threads and the UI callback share flags.
			final boolean[] isRichiestaStopUtente = new boolean[1];
			final Exception[] exception = new Exception[1];
			final boolean[] isFinished = new boolean[1];
			final boolean[] isProgressShowed = new boolean[1];

			String title = "Elaborazione archivio";
			String message = "Elaborazione archivio in corso... ";
			final ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(),
									GuiHandler.getInstance().getInnerAppActivity().getApplicationContext(), title, message);
			
			// gestore sul click del bottone di stop
			Runnable stopRunnable = new Runnable() {
					@Override
					public void run() {
						isRichiestaStopUtente[0] = true;
						// The user-stop flag is set before the iterator is asked to stop.
						iterarcExtension.stopAndSleepUntilStopped(false);
					} // run
					};
					
			progress.setNoUseDimBehind();
			progress.setStopButton("Interrompi", stopRunnable);
			progress.setHideStopButtonOnShow(false);
			progress.setProgressDeterminate();
			
			// creo thread che interroga l'iteratore
			final Thread threadExtension = new Thread() {
				@Override
				public void run() {
					// numero di record elaborati per blocco
					final int numeroRecordPerBlocco = 100;
					try {
						// iterarcStart runs the whole iteration on this thread; an exception is
						// kept for the end report.
						MxRuntime.getRuntime().iterarcStart(iterHandle, lpm, nomeArchivio, sEtichettaSprixIterFetch, sEtichettaSprixIterFiltroDati, numeroRecordPerBlocco);
					} catch (Exception e) {
						exception[0] = e;
					}

					GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isFinished[0] = true;

							// A user stop counts only when the iterator also reports writing
							// stopped; otherwise the kept exception decides.
							if (isRichiestaStopUtente[0] && iterarcExtension.isScritturaStoppata()) {
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm,
										2014, 0, 0, 0, 100);
								MxRuntime.getRuntime().setVarStruSprixString(lpm,
										2015, 0, 0, 0, "Interruzione utente");
							} else if (exception[0] == null) {
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm,
										2014, 0, 0, 0, 0);
								MxRuntime.getRuntime().setVarStruSprixString(lpm,
										2015, 0, 0, 0, "");
							} else {
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm,
										2014, 0, 0, 0, 1);
								MxRuntime.getRuntime().setVarStruSprixString(lpm,
										2015, 0, 0, 0, exception[0].getMessage());
							}

							MxRuntime.getRuntime().eseguiEventoSprixCollage("ITEREND", userIdIterarc, handleId);
							Handle handle = MxRuntime.getRuntime().getHandleById(handleId);
							if (handle != null) {
								MxRuntime.getRuntime().removeHandle(handle);
							}
							if (isProgressShowed[0]) {
								progress.dismiss();
							}
							iterarcExtension.resetIsRun();
							MxRuntime.getRuntime().iterarcFree(iterHandle);
						} // run()
					});
				}
			};
			
			final Thread threadProgress = new Thread() {
				@Override
				public void run() {
					// Polls once a second until the run is finished, terminated or stopped,
					// posting the percent to the progress.
					int progressUpdateTime = 1000; // ms
					while (true) {
						try {
							Thread.sleep(progressUpdateTime);
							if (isFinished[0] || iterarcExtension.isScritturaTerminata() || iterarcExtension.isScritturaStoppata()) {
								return;
							} else {
								iterarcExtension.getNumRecordTotali();
								iterarcExtension.getNumRecordProcessati();
								final int percent = iterarcExtension.getPercentNumRecordProcessati(110);

								GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isProgressShowed[0]) {
											progress.show();
											isProgressShowed[0] = true;
										}
										progress.setProgressValue(percent);
									}
								});
							}
						} catch (Exception e) {
						}
					}
				}
			};

			// all'apertura della progress avvio i thread di lettura e di avanzamento
			Runnable showRunnable = new Runnable() {
				// Threads start only once the progress is shown, after the current form's
				// background threads are stopped.
				@Override
				public void run() {
					// stop del form thread durante il caricamento
					WFormView form = GuiHandler.getInstance().getCurrentFormView();
					if (form != null) {
						form.stopBackgroundThreads();
					}
					threadExtension.start();
					threadProgress.start();
				} // run()
			};
			progress.setRunnableOnShow(showRunnable);
			// The run flag is set before showing, because showing starts the threads.
			iterarcExtension.setIsRun();
			progress.show();
			isProgressShowed[0] = true;
		} else { // if (eseguiIteratore) -else
			String msg = "Etichette non trovate: ";
			boolean unaEtichettaInserita = false;
			if (!esisteEtichettaSprixIterFetch && !esisteEtichettaSprixIterFiltroDati) {
				msg += "'" + sEtichettaSprixIterFetch + "', '" + sEtichettaSprixIterFiltroDati + "'";
				unaEtichettaInserita = true;
			}
			if (!esisteEtichettaSprixIterEnd){
				if (unaEtichettaInserita)
					msg += ", ";
				msg += "'" + sEtichettaSprixIterEnd + "'";
			}
			throw new RuntimeException(msg);
		} // if/else eseguiIteratore
	}

	////////////////////////////////////////////////////////////////////////////////////
	private void sprixAcquisisciFile(final long lpm, final String nomeEtichetta) {
		// verifica parametri ------------------------------------------------------------------
		boolean esisteEtichetta = ((MxRuntime.getRuntime().esisteLabelSprix(nomeEtichetta)) );
		// Shows a list of capture sources; picking one starts its intent and, on return, copies
		// the chosen file into the Sprix temp folder and writes its name to 2151, or an error text
		// to 1050, then fires the label. Cancelling the list clears both and also fires the label.
		// The label must exist, or it throws before any dialog.
		if (!esisteEtichetta)
			throw new RuntimeException("Etichetta '"+ nomeEtichetta +"' non trovata");

		// crea dialog -------------------------------------------------------------------------
		Activity context = GuiHandler.getInstance().getInnerAppActivity();
		final DialogView dialogListView = new DialogView(context, null, null, true, false);

		// popola dialog di lista dispositivi di acquisizione ------------------------
		// custom view
		final LinearLayout dialogListCustomView = new LinearLayout(context);
		LinearLayout.LayoutParams dialogListLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogListCustomView.setLayoutParams(dialogListLayoutLP);
		dialogListCustomView.setOrientation(LinearLayout.VERTICAL);

		// tipoFile 0 is used both for the list and for the intent lookup, so list rows and device
		// codes stay in step.
		final int tipoFile = 0;
		final ArrayList dispositiviDiAcquisizione = getDispositiviDiAcquisizione(tipoFile);
		ArrayList nomiDispositiviDiAcquisizione = new ArrayList();
		for (int i=0 ; i < dispositiviDiAcquisizione.size() ; i++)
			nomiDispositiviDiAcquisizione.add(((Object[])dispositiviDiAcquisizione.get(i))[1]);
		// icone dispositivi di acquisizione
		final ArrayList iconeDispositiviDiAcquisizione = new ArrayList();
		for (int i=0 ; i < dispositiviDiAcquisizione.size() ; i++)
			iconeDispositiviDiAcquisizione.add(((Object[])dispositiviDiAcquisizione.get(i))[3]);

		final ListView listView = new ListView(context);
		// Rows are built by hand, a gray-tinted icon beside the name, with a ViewHolder in the tag
		// so recycled rows skip creation.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nomiDispositiviDiAcquisizione){
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ImageView i; TextView t;
				if(null == convertView)
				{
					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					i = new ImageView(context);
					t = new TextView(context);
					// la view restituita da super non viene usata
					View sv = super.getView(position, convertView, parent);
					if (sv != null && sv instanceof TextView) {
					}
					t.setTextAppearance(layout.getContext(), android.R.style.TextAppearance_Medium);
					int padding = GlobalUtils.dp2px(context, 8);
					t.setPadding(padding, padding, padding, padding);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					layout.addView(i, lp);
					layout.addView(t, lp);
					// hold the views to avoid findViewById
					ViewHolder viewHolder = new ViewHolder(layout, i, t);
					convertView = layout;
					convertView.setTag(viewHolder);
				}
				else
				{
					// get the views instead of recreating them
					ViewHolder viewHolder = (ViewHolder)convertView.getTag();
					i = viewHolder.imageView;
					t = viewHolder.textView;
				}
				Drawable d = GuiHandler.getInstance().getInnerAppActivity().getResources().getDrawable((Integer)iconeDispositiviDiAcquisizione.get(position));
				int iconColor = GuiHandler.getInstance().getInnerAppActivity().getResources().getColor(R.color.colorGrayAndroid);
				d.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
				i.setImageDrawable(d);
				t.setText((String)nomiDispositiviDiAcquisizione.get(position));
				return convertView;
			}

			class ViewHolder
			{
				public ViewGroup layout;
				public TextView textView;
				public ImageView imageView;
				ViewHolder(ViewGroup layout, ImageView imageView, TextView textView)
				{
					this.layout = layout;
					this.textView = textView;
					this.imageView = imageView;
				}
			}
		};
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
				// Copia file - ogni file acquisito viene copiato in sprixTemp

				dialogListView.dismiss();

				try {
					final Runnable endRunnable = new Runnable() {
						public void run() {
							// imposta inizialmente come risposta evento valori vuoti
							// in maniera da non leggere mai valori precedentemente impostati
							MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "");
							MxRuntime.getRuntime().setVarStruSprixString(lpm, 2151, 0, 0, 0, "");
							Object[] returnValue = new Object[2];
							returnValue[0] = InnerAppActivity.getMxIntent().getReturnIntentValue();
							returnValue[1] = new Integer(InnerAppActivity.getMxIntent().getReturnIntentResultCode());
							int resultCode = ((Integer)returnValue[1]).intValue();

							// A cancelled result leaves both variables empty and still fires the
							// label.
							if (resultCode != Activity.RESULT_CANCELED) {
								String path = (String) returnValue[0];
								if (path == null || path.equals("")) {
									String message = "Errore impostazione percorso file acquisito";
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, message);
								} else {
									try {

										// genera nome file
										String nomeFileInSprixTempDir = new File(path).getName();

										String pathFileInSprixTempDir = MSxChannel.getInstance()._currentAppSprixTempDirPath + File.separator + nomeFileInSprixTempDir;
										Log.e(LOG_TAG, "Copia file acquisito: " + path + " -> " + pathFileInSprixTempDir);

										if (path.startsWith("content://")) {
											ContentResolver contentResolver = GuiHandler.getInstance().getInnerAppActivity().getContentResolver();
											Uri uri = Uri.parse(path);
											MFileHandler.copyInputStream(contentResolver.openInputStream(uri), pathFileInSprixTempDir);
										} else {
											MFileHandler.copy(path, pathFileInSprixTempDir);
										}

										MxRuntime.getRuntime().setVarStruSprixString(lpm, 2151, 0, 0, 0, nomeFileInSprixTempDir);

									} catch (Exception e) {
										String message = e.getMessage();
										MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, message);
									}
								}
							}
							MxRuntime.getRuntime().eseguiEventoSprixCollage(nomeEtichetta, "", 0, false, true, false);
						}
					};

					// position is 0-based and device codes 1-based, so the first row is code 1.
					eseguiAcquisizioneFile((position + 1), tipoFile, endRunnable);

				} catch (Exception e) {
					String message = e.getMessage();
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, message);
					MxRuntime.getRuntime().eseguiEventoSprixCollage(nomeEtichetta, "", 0, false, true, false);
				}
			}
		});
		dialogListCustomView.addView(listView);
		dialogListView.setView(dialogListCustomView);

		dialogListView.setCancelable(true);
		dialogListView.setCancelableOnTouchOutside(false);
		dialogListView.setOnCancelRunnable(new Runnable() {
			public void run() {
				// imposta outputVar vuoto
				MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "");
				MxRuntime.getRuntime().setVarStruSprixString(lpm, 2151, 0, 0, 0, "");
				// esegui evento con eventuali condizioni impostate
				MxRuntime.getRuntime().eseguiEventoSprixCollage(nomeEtichetta, "", 0, false, true, false);
			}
		});
		dialogListView.show();
	}

	////////////////////////////////////////////////////////////////////////////////////
	public void eseguiAcquisizioneFile(
			int codiceDispositivo,
			int tipoFile,
			Runnable endRunnable) {

		// Starts the capture; the real path arrives later to endRunnable through the activity's
		// MxIntent.
		try {
			String[] path_and_isTemporaneo = acquisisciFile(codiceDispositivo, tipoFile, endRunnable);
			String path = path_and_isTemporaneo[0];
			Boolean isFileTemporaneo = path_and_isTemporaneo[1].equals("true") ? true : false;
		} catch (Exception e) {
			throw e;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	private String[] acquisisciFile(int codiceDispositivo, int tipoFile, Runnable endRunnable) {
		// Returns right after starting the activity; the path part stays empty and only the
		// temp-file flag comes from the chosen intent.
		String path = ""; Boolean isTemporaneo = false;
		String isTemporaneoString = isTemporaneo.toString().toLowerCase();

		// esegui intent
		MxIntent mxIntent = getMxIntentDiAcquisizione(codiceDispositivo, tipoFile);
		invokeMxIntent(mxIntent, endRunnable);

		isTemporaneoString = new Boolean(mxIntent.isTempFile()).toString().toLowerCase();

		return new String[] {path, isTemporaneoString};
	}

	////////////////////////////////////////////////////////////////////////////////////
	private void invokeMxIntent(MxIntent mxIntent, Runnable endRunnable) {

		// Stores intent, request code and endRunnable in the activity's shared MxIntent, from
		// which endRunnable later reads the result. startActivityForResult returns before the
		// other activity finishes, so values read right after belong to no result of this request.
		MxIntent intentWithReturnValue = InnerAppActivity.getMxIntent();
		Object returnValue[] = new Object[2];
		// imposta oggetto intent corrente
		intentWithReturnValue.setInvocationIntent(mxIntent.getInvocationIntent(), mxIntent.getInvocationIntentRequestCode(), "");
		// imposta il codice alla fine dell'intent
		intentWithReturnValue.setEndRunnable(endRunnable);
		// esegui l'intent
		GuiHandler.getInstance().getInnerAppActivity().startActivityForResult(mxIntent.getInvocationIntent(), mxIntent.getInvocationIntentRequestCode());
		// recupera valori di ritorno
		returnValue[0] = intentWithReturnValue.getReturnIntentValue();
		returnValue[1] = new Integer(intentWithReturnValue.getReturnIntentResultCode());
	}

	////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Restituisce l'intent di acquisizione del dispositivo indicato
	 */
	private MxIntent getMxIntentDiAcquisizione(int codiceDispositivo, int tipoFile) {
		// Maps a 1-based device code to an intent: 1 camera to a new jpg in the app temp folder,
		// marked temporary; 2 gallery image pick; 3 memory card content of image type. Codes
		// outside 1..3 throw; gallery and memory card first require the read storage permission.
		ArrayList dispositivi = getDispositiviDiAcquisizione(tipoFile);

		// mxIntent da restituire
		MxIntent mxIntent = null;

		if ( (codiceDispositivo <= 0) || (codiceDispositivo > dispositivi.size()) )
			throw new RuntimeException("Codice dispositivo di acquisizione '" + codiceDispositivo + "' sconosciuto");

		Object[] dispositivo = (Object[]) dispositivi.get(codiceDispositivo -1);

		// controllo che il dispositivo sia non null
		if (dispositivo != null) {
			String nomeDispositivo = (String)dispositivo[1];
			if (nomeDispositivo.equalsIgnoreCase("Fotocamera")) {
				// fotocamera
				mxIntent = new MxIntent();
				Intent intent = new Intent();
				int requestCode = 1; String requestName = "";

				mxIntent.setInvocationIntent(intent, requestCode, requestName);
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

				String nomeDirectory = MSxChannel.getInstance()._currentAppTempDirPath;
				String tempFileName = "acq_" + mxIntent.getInvocationIntentRequestNameNoSpaces() + "_" + GlobalUtils.getTimeStampWithOnlyNumbers() + ".jpg";
				String imageFilePath = nomeDirectory + File.separator + tempFileName;
				// The camera writes to the given URI; from Android N the grant flags let the
				// camera app read and write it.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, GlobalUtils.getUriFromFile(new File(imageFilePath)));

				// aggiungi permessi di lettura e scrittura uri
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// imposta istanza come file temporaneo
				mxIntent.setIsTempFile(true);
			} else if (nomeDispositivo.equalsIgnoreCase("Galleria")) {
				// galleria
				checkReadExternalStorage(nomeDispositivo, true);
				mxIntent = new MxIntent();
				Intent intent = new Intent();
				int requestCode = 2; String requestName = "";

				mxIntent.setInvocationIntent(intent, requestCode, requestName);
				intent.setAction(Intent.ACTION_PICK);
				intent.setType("image/*");
			} else if (nomeDispositivo.equalsIgnoreCase("Scheda di memoria")) {
				// memoria di massa
				checkReadExternalStorage(nomeDispositivo, true);
				mxIntent = new MxIntent();
				Intent intent = new Intent();
				int requestCode = 3; String requestName = "";
				mxIntent.setInvocationIntent(intent, requestCode, requestName);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			}
		}

		if (mxIntent != null)
			return mxIntent;
		throw new RuntimeException("Errore con dispositivo di acquisizione '" + codiceDispositivo + "'");
	}

	////////////////////////////////////////////////////////////////////////////////////
	public File[] getAvailableFilesDirs() {
		// Internal files folder first, then each external files folder, with placeholders for
		// unavailable ones.
		ArrayList files = new ArrayList();
		Activity activity = GuiHandler.getInstance().getCurrentActivity();

		// files dir interna
		File filesDirInternal = activity.getFilesDir();
		files.add(filesDirInternal);

		// external files dirs
		File[] externalFiles = getExternalFilesDirs(null);
		for (int i =0; i < externalFiles.length; i++)
			files.add(externalFiles[i]);

		File filesArray[] = (File[])files.toArray(new File[0]);
		return filesArray;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public File[] getExternalFilesDirs(StringBuilder sb) {
		// recupera le external files dir e ne scrive le informazioni nel log (e in sb, se presente)
		File[] externalFiles = ContextCompat.getExternalFilesDirs(GuiHandler.getInstance().getCurrentActivity(), null);
		// Each folder is logged with its removable and emulated status (from Lollipop on, "?"
		// before), and appended to sb on separate lines when sb is given.
		int nr_dirs = ((externalFiles == null) ? 0 : externalFiles.length);
		Log.e(LOG_TAG, "getExternalFilesDirs: " + nr_dirs);
		for(int i = 0; i < nr_dirs ; i++) {
			File dir = externalFiles[i];
			String removableMountedVolume = "?", emulatedWhenWithoutMountedVolume = "?";
			String log = (i+1) +". ";
			if(dir != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					removableMountedVolume = "" + Environment.isExternalStorageRemovable(dir);
					emulatedWhenWithoutMountedVolume = "" + Environment.isExternalStorageEmulated(dir);
				}
				log += dir.getAbsolutePath() +
						" (removable: " + removableMountedVolume +
						", emulated: " + emulatedWhenWithoutMountedVolume + ")";
			} else {
				log+= dir;
			}
			Log.e(LOG_TAG, log);
			if (sb != null) {
				if (i > 0)
					sb.append("\n");
				sb.append(log);
			}
		}

		// sostituisce le directory null con un segnaposto
		for (int i = 0; i < externalFiles.length; i++) {
			// Null entries, for unavailable storage, become File("/<null>"), so callers can
			// iterate without null checks.
			if (externalFiles[i] == null) {
				externalFiles[i] = new File("/<"+ "null" +">");
			}
		}
		return externalFiles;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public boolean checkReadExternalStorage(String nomeDispositivo, boolean throwException) {
		// Checks the permission only, without requesting it; throws with the device name when
		// asked, else returns false.
		int permStatus = ContextCompat.checkSelfPermission(GuiHandler.getInstance().getInnerAppActivity(),
				"android.permission.READ_EXTERNAL_STORAGE");
		if(permStatus != PackageManager.PERMISSION_GRANTED) {
			Log.e(LOG_TAG, "Permission android.permission.READ_EXTERNAL_STORAGE: " + permStatus);
			if (throwException)
				throw new RuntimeException("Accesso a "+ nomeDispositivo +" non consentito. Controllare autorizzazioni applicazione");
			return false;
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public boolean checkWriteExternalStorage(String nomeDispositivo, boolean throwException) {
		int permStatus = ContextCompat.checkSelfPermission(GuiHandler.getInstance().getInnerAppActivity(),
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if(permStatus != PackageManager.PERMISSION_GRANTED) {
			Log.e(LOG_TAG, "Permission android.permission.WRITE_EXTERNAL_STORAGE: " + permStatus);
			if (throwException)
				throw new RuntimeException("Accesso a "+ nomeDispositivo +" non consentito. Controllare autorizzazioni applicazione");
			return false;
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Restituisce i dispositivi di acquisizione
	 */
	private ArrayList getDispositiviDiAcquisizione(int tipoFile) {
		// Always the same three entries [code, name, empty Intent, icon] numbered 1 to 3 in this
		// order; tipoFile only passes through getMIMETypesFromTipoFile, which throws for values
		// other than 0 and 1.
		ArrayList dispositivi = new ArrayList();
		String[] mimeLabels = getMIMETypesFromTipoFile(tipoFile);
		int codiceDispositivo = 1;

		// --- fotocamera -----------------------------
		Object[] fotocamera = new Object[4];
		// codice
		fotocamera[0] = new Integer(codiceDispositivo++);
		// nome dispositivo
		fotocamera[1] = "Fotocamera";
		Intent intentFotocamera = new Intent();
		fotocamera[2] = intentFotocamera;
		// icona
		fotocamera[3] = R.drawable.ic_photo_camera_black_24px;
		dispositivi.add(fotocamera);

		// --- galleria -----------------------------
		Object[] galleria = new Object[4];
		// codice
		galleria[0] = new Integer(codiceDispositivo++);
		// nome dispositivo
		galleria[1] = "Galleria";
		Intent intentGalleria = new Intent();
		galleria[2] = intentGalleria;
		// icona
		galleria[3] = R.drawable.ic_photo_library_black_24px;
		dispositivi.add(galleria);

		// --- scheda di memoria -----------------------------
		Object[] schedaMemoria = new Object[4];
		// codice
		schedaMemoria[0] = new Integer(codiceDispositivo++);
		// nome dispositivo
		schedaMemoria[1] = "Scheda di memoria";
		Intent intentSchedaMemoria = new Intent();
		schedaMemoria[2] = intentSchedaMemoria;
		// icona
		schedaMemoria[3] = R.drawable.ic_sd_storage_black_24px;
		dispositivi.add(schedaMemoria);

		return dispositivi;
	}

	/**
	 * ritorna la lista delle stringhe MIME supportate a seconda del tipo file (0 = file, 1 = immagine)
	 */
	private String[] getMIMETypesFromTipoFile(int tipoFile) {
		ArrayList mimeLabels = new ArrayList();
		if (tipoFile == 0) {
			mimeLabels.add("*/*");
		} else if (tipoFile == 1) {
			mimeLabels.add("image/*");
		} else
			throw new RuntimeException("Tipo file sconosciuto: " + tipoFile);
		String[] mimeTypes = (String[]) mimeLabels.toArray(new String[0]);
		return mimeTypes;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public DialogView listaAnteprimaImmagineImagePreview(String localPathFile, Drawable defaultDrawable, Runnable cancelRunnable)
	{
		// Image dialog with a zoomable preview; the file is loaded when it exists, subsampled to
		// the screen's largest side, else defaultDrawable is shown.
		Activity context = GuiHandler.getInstance().getInnerAppActivity();
		final DialogView dialogView = new DialogView(context, "Immagine", null, true, false);
		final MImagePreview imagePreview = new MImagePreview(context, context);
		final FrameLayout contentView = new FrameLayout(context);
		imagePreview.setZoomListener(new MImagePreview.ZoomListener() {
			private ViewGroup oldParent; // parent corrente dell'anteprima [FrameLayout, ScrollView]

			public void zoomChanged(int oldZoom, int newZoom)
			{
				oldParent = (ViewGroup) imagePreview.getParent();
				oldParent.removeView(imagePreview);
				// At zoom 32 the preview moves into nested vertical and horizontal scroll views;
				// at other zooms it sits directly in the frame.
				if(newZoom == 32) {
					ScrollView scrollV = new ScrollView(context);
					scrollV.addView(imagePreview);
					HorizontalScrollView scrollH = new HorizontalScrollView(context);
					scrollH.addView(scrollV);
					contentView.addView(scrollH);
				}
				else
					contentView.addView(imagePreview);
			}
		});
		contentView.addView(imagePreview);
		dialogView.setView(contentView);

		imagePreview.setBackgroundColor(Color.WHITE);
		// COLOR_BACKGROUND is static, so every MImagePreview gets it, not only this one.
		MImagePreview.COLOR_BACKGROUND = Color.WHITE;

		dialogView.setCancelable(true);
		dialogView.setCancelableOnTouchOutside(false);
		dialogView.setOnCancelRunnable(cancelRunnable);

		final Runnable setMatchParentRunnable = new Runnable() {
			public void run() {
				dialogView.setMatchParent();
				dialogView.setPaddingBottomEqualsToPaddingLeft();
				imagePreview.setImagePreviewToZoomMin();
			}
		};
		dialogView.show();
		// Size and zoom are applied right after show.
		setMatchParentRunnable.run();

		if (new File(localPathFile).exists() && new File(localPathFile).isFile())
			imagePreview.loadImageFromFileWithSubsampling(localPathFile, dialogView.getScreenMaxDimension());
		else
			imagePreview.setDrawable(defaultDrawable);

		return dialogView;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public DialogView listaAnteprimaImmagine(String localPathFile, Drawable defaultDrawable, Runnable cancelRunnable)
	{
		// Plain variant: one ImageView, centered inside, sized to the parent, loading the file by
		// URI or falling back to defaultDrawable.
		Activity context = GuiHandler.getInstance().getInnerAppActivity();
		final DialogView dialogView = new DialogView(context, "Immagine", null, true, false);

		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		ScrollView scrollView = new ScrollView(context);
		scrollView.setFillViewport(true);

		dialogView.setView(imageView);
		imageView.setBackgroundColor(Color.WHITE);

		dialogView.setCancelable(true);
		dialogView.setCancelableOnTouchOutside(false);
		dialogView.setOnCancelRunnable(cancelRunnable);

		dialogView.show();
		dialogView.setMatchParent();

		if (new File(localPathFile).exists() && new File(localPathFile).isFile())
			imageView.setImageURI(GlobalUtils.getUriFromFile(new File(localPathFile), false));
		else
			imageView.setImageDrawable(defaultDrawable);

		return dialogView;
	}

	/**
	 * Compares canonical paths, so .. segments and symlinks are resolved first. The base gets a
	 * trailing separator, so /data/app does not contain /data/application/x. An IOException counts
	 * as outside.
	 */
	private static boolean isInsideDir(String baseDir, String filePath) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Shows the image in a WebView with zoom controls inside a tiny HTML page whose img source is
	 * the file URI; when the file is missing nothing is loaded.
	 */
	public DialogView listaAnteprimaImmagineWebView(String localPathFile, Drawable realImage, Runnable cancelRunnable) {
		Activity innerActivity = GuiHandler.getInstance().getInnerAppActivity();
		String imgViewTitle = "Immagine";
		String imgViewMsg = null;
		DialogView imgView = new DialogView(innerActivity,
											imgViewTitle,
											imgViewMsg,
											true,
											false);
		final WebView webView = new WebView(innerActivity);
		webView.setWebViewClient(new WebViewClient() {});
		webView.getSettings().setAllowFileAccess(true);

		//other settings
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		Uri uriFileImg = GlobalUtils.getUriFromFile(new File(localPathFile), false);
		String imageStr = "image.jpg";
		String htmlDocument = "<html><head><style>img{  }</style></head><body><img src='" + imageStr + "'></img></body></html>";
		// The image.jpg placeholder becomes the file URI.
		htmlDocument = htmlDocument.replace(imageStr, uriFileImg.toString());

		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imgView.setView((View) webView);
		webView.setBackgroundColor(0xFFFFFFFF);
		imgView.setCancelable(true);
		imgView.setCancelableOnTouchOutside(false);
		imgView.setOnCancelRunnable(cancelRunnable);
		imgView.show();
		imgView.setMatchParent();
		if (new File(localPathFile).exists() && new File(localPathFile).isFile()) {
			webView.loadDataWithBaseURL(null, htmlDocument, "text/html", "utf-8", null);
		}
		return imgView;
	}

	/**
	 * Opens an existing file with ACTION_VIEW and a MIME type from its extension; errors are
	 * ignored.
	 */
	private void listaVisualizzaFile(String pathFile) {
		File f = new File(pathFile);
		if (f.exists()) {
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			try {
				String mimeType = null;
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(f.toURI().toURL().toString()));
				Uri uriFile = GlobalUtils.getUriFromFile(new File (pathFile));
				newIntent.setDataAndType(uriFile, mimeType);
				GuiHandler.getInstance().getInnerAppActivity().startActivity(newIntent);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Maps a Sprix path to a local one. Null or empty is returned as is. A drive path like C:\x,
	 * or one starting with /, goes through the channel's mapping. ~ is relative to the app temp
	 * folder and must stay inside it, else empty. A path with $ goes to convertPathCartellaDati,
	 * empty on error. A bare name with no separator goes to the Sprix temp folder; anything else
	 * is empty. Example: ~out/a.pdf gives <temp>/out/a.pdf.
	 */
	public String getClientAbsolutePathFromFilePath(String path) {
		String clientAbsolutePath;

		// A drive path needs more than 3 chars, so "C:\" alone is not treated as one.
		if (path == null || path.length() == 0)
			clientAbsolutePath = path;
		else if (path.length() > 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' && path.charAt(2) == '\\')
			clientAbsolutePath = MSxChannel.getInstance().getClientAbsolutePathFromGestAbsolutePath(path); // path in cartella doc web
		else if (path.startsWith("/"))
			clientAbsolutePath = MSxChannel.getInstance().getClientAbsolutePathFromGestAbsolutePath(path); // path in cartella doc web
		else if (path.startsWith("~")) {
			clientAbsolutePath = MSxChannel.getInstance()._currentAppTempDirPath + File.separator + path.substring(1, path.length()); // path in cartella temp locale
			if (!isInsideDir(MSxChannel.getInstance()._currentAppTempDirPath, clientAbsolutePath))
				clientAbsolutePath = "";
		}
		else if (path.indexOf('$') != -1) {
			clientAbsolutePath = "";
			try {
				clientAbsolutePath = convertPathCartellaDati(path);

			} catch (Exception e) {

			}
		}
		else {
			// si fa il check su simbolo / e \\ perche' sul client si arriva nel caso in cui namefile non abbia un prefisso(path o ~) di conseguenza si aggiunge il path della temp locale
			clientAbsolutePath = (path.indexOf("/") == -1 && path.indexOf("\\") == -1)? MSxChannel.getInstance()._currentAppSprixTempDirPath + File.separator + path : ""; // se c'è / o \\ si tratta di un path non riconosciuto al momento, si ritorna stringa vuota
		}
		return clientAbsolutePath;
	}

	public void beep() {
		// Plays a 250 ms DTMF tone on the music stream at volume 100 of 100; the generator is
		// created on first use and kept.
		if (_toneGenerator == null)
			_toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
		_toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, 250);
	}

	private ToneGenerator _toneGenerator = null;

	/**
	 * Resolves path like getClientAbsolutePathFromFilePath, except that errors go to variable 1050
	 * and paths in the signature folder are looked up by file name in the current app's signature
	 * folder. Native requests use path as given. Opens the file with ACTION_VIEW and a MIME type
	 * from its extension; a non-empty titleFormSign also opens SignActivity first.
	 */
	public void sprixVisualizzaFile(long lpm, int tipoEditor, String path, boolean isNativeRequest, String titleFormSign, boolean sincronizzaSign) {
		String clientAbsolutePath = path;
		if(!isNativeRequest) {
			if (path == null || path.length() == 0) {
				MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "File non specificato");
				return;
			}

			if (path.contains(GlobalSettings.FOLDER_DOCUMENTI_FIRMA)) {
				// Only the last part after the separator is kept, so a/<folder>/doc.pdf looks up
				// doc.pdf; if that file is missing the path is used as given.
				String[] splitStr = path.split(File.separator);

				if (splitStr.length > 1) {
					File fileToView = new File(MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath(), splitStr[splitStr.length - 1]);

					if (fileToView.exists()) {
						clientAbsolutePath = fileToView.getAbsolutePath();
					}
				}
			}
			else if (path.length() > 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' && path.charAt(2) == '\\')
				clientAbsolutePath = MSxChannel.getInstance().getClientAbsolutePathFromGestAbsolutePath(path); // path in cartella doc web
			else if (path.startsWith("/"))
				clientAbsolutePath = MSxChannel.getInstance().getClientAbsolutePathFromGestAbsolutePath(path); // path in cartella doc web
			else if (path.startsWith("~")) {
				clientAbsolutePath = MSxChannel.getInstance()._currentAppTempDirPath + File.separator + path.substring(1, path.length()); // path in cartella temp locale
				if (!isInsideDir(MSxChannel.getInstance()._currentAppTempDirPath, clientAbsolutePath)) {
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "File non accessibile");
					return;
				}
			}
			else if (path.indexOf('$') != -1) {
				try {
					clientAbsolutePath = convertPathCartellaDati(path);
				} catch (Exception e) {
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, e.getMessage());
					return;
				}
			}
			else {
				// si fa il check su simbolo / e \\ perche' sul client si arriva nel caso in cui namefile non abbia un prefisso(path o ~) di conseguenza si aggiunge il path della temp locale
				if (path.indexOf("/") == -1 && path.indexOf("\\") == -1)
					clientAbsolutePath = MSxChannel.getInstance()._currentAppSprixTempDirPath + File.separator + path; // si tratta nel caso in cui viene passato come parametro namefile
				else {
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "File non accessibile");
					return;
				}
			}

			Log.e(LOG_TAG, "VISUALIZZAFILE: " + path + " -> " + clientAbsolutePath);
		}

		File f = new File(clientAbsolutePath);
		if (f.exists()) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);

			try {
				MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						GuiHandler.getInstance().getInnerAppActivity().startActivity(intent);
					}
				};

				String mimeType = null;

				String fileUrl = MimeTypeMap.getFileExtensionFromUrl(f.toURI().toURL().toString());
				// The extension is lowered so names like A.PDF still get a type.
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileUrl.toLowerCase());

				Uri uriFile = GlobalUtils.getUriFromFile(new File(clientAbsolutePath));
				intent.setDataAndType(uriFile, mimeType);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// startActivity for the viewer follows at once, so both SignActivity and the
				// viewer are started.
				if(titleFormSign.compareTo("") != 0)
					instance.getSign(titleFormSign, clientAbsolutePath, sincronizzaSign);

				GuiHandler.getInstance().getInnerAppActivity().startActivity(intent);

			} catch (Exception ex) {
				String msgErr = ex.getMessage();
				if (!isNativeRequest)
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, msgErr);
			}
		}
		else {
			if (!isNativeRequest)
				MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "Il file non esiste");
		}
	}

	/**
	 * Turns every backslash into the platform separator; a path without backslashes is returned
	 * unchanged.
	 */
	public String convertFileSeparator(String path) {
		char fileSeparatorWindows = '\\';
		char fileSeparator = File.separator.charAt(0);
		if (path.indexOf(fileSeparatorWindows) != -1)
			return path.replace(fileSeparatorWindows, fileSeparator);
		return path;
	}

	/**
	 * Maps name$rest to <app folder>/name.mbindati/rest with backslashes converted. The data
	 * folder must exist inside the app folder and the result must stay inside it, or it throws.
	 * Example: docs$sub\a.txt gives <app>/docs.mbindati/sub/a.txt, while docs$..\..\x throws. Only
	 * the first $ counts; a path without $ is returned unchanged.
	 */
	public String convertPathCartellaDati(String path) {
		String retStr = path;
		char tagRoot = '$';
		int tagRootPos = path.indexOf(tagRoot);
		if (tagRootPos != -1) {
			String nameCartellaDati = path.substring(0, tagRootPos);
			String pathFile = convertFileSeparator(path.substring(tagRootPos + 1, path.length()));

			String currentCartellaDatiDir = MSxChannel.getInstance()._currentAppDirPath;
			String pathCartellaDati = currentCartellaDatiDir + File.separator + nameCartellaDati + ".mbindati";
			if(MxRuntime.getRuntime().isCurrentModuleSprix() && MxRuntime.getRuntime().isEstensioneSprixMobile()) {
				// caso client Sprix Mobile non ancora gestito
			}
			File f = new File(pathCartellaDati);
			if(!f.exists() || !f.isDirectory())
				throw new RuntimeException("La cartella dati '" + nameCartellaDati + "' non esiste  ('" + pathCartellaDati + "')");
			if (!isInsideDir(currentCartellaDatiDir, pathCartellaDati))
				throw new RuntimeException("La cartella dati '" + nameCartellaDati + "' non accessibile");
			retStr = pathFile.startsWith(File.separator) ? pathCartellaDati + pathFile : pathCartellaDati + File.separator + pathFile;
			if (!isInsideDir(pathCartellaDati, retStr))
				throw new RuntimeException("File non accessibile");
		}

		return retStr;
	}

	public void showDialogFragment(WInputView.StrutturaArticoloDialogFragment newDialogFragment) {
		// Darkens the focused view with black at alpha 31 of 255 until the fragment's show
		// Runnable clears it, then shows the fragment tagged by its class name. A focused view is
		// required, since getCurrentFocus returns null otherwise.
		Activity activity = GuiHandler.getInstance().getCurrentActivity();
		final FragmentManager fm = activity.getFragmentManager();
		final String tag = newDialogFragment.getClass().getName();

		final View viewToOverlay = activity.getCurrentFocus();
		ColorDrawable overlayHover = new ColorDrawable(0xFF000000);
		overlayHover.setAlpha(31);
		overlayHover.setBounds(0,
				0,
				viewToOverlay.getWidth(),
				viewToOverlay.getHeight());
		viewToOverlay.getOverlay().add(overlayHover);
		newDialogFragment.setShowRunnable(new Runnable() {
			@Override
			public void run() {
				viewToOverlay.getOverlay().clear();
			}
		});

		newDialogFragment.show(fm, tag);
	}

	public class fieldObj {
		ArrayList fields;
		String name;
	}

	/**
	 * Adapter that builds a new LinearLayout with a TextView for each row, without view reuse.
	 */
	public class TestListAdapter extends ArrayAdapter<String> {
		ArrayList<String> items;

		public TestListAdapter(Context context, ArrayList<String> values) {
			super(context, 0, values );
			items = values;
		}

		public int getCount(){
			return super.getCount();

		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			LinearLayout lay = new LinearLayout(GuiHandler.getInstance().getInnerAppActivity());
			TextView t = new TextView(GuiHandler.getInstance().getInnerAppActivity());
			t.setText(getItem(pos));
			lay.addView(t);
			return lay;
		}

		public String getItem(int pos) {
			return items.get(pos);
		}
	}

	/**
	 * Lazily created singleton receiving Sprix calls: GUI requests go to GuiHandler, while
	 * srvsyncdoc, srvcall, visualizzafile, acquisiscifile and iterarc reach AppManager's private
	 * methods, which the nesting allows.
	 */
	static class SpxHandler implements ISpxHandler{
		private AppManager getAppManager() {return AppManager.getInstance(); }
		private GuiHandler getGuiHandler() {
			return GuiHandler.getInstance();
		}

		private SpxHandler(){
		}

		private static SpxHandler _instance = null;

		public static SpxHandler getInstance(){
			if(_instance == null)
				_instance = new SpxHandler();
			return _instance;
		}

		@Override
		public void createSign(MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().createSign(valParList, valVarStructList);
		}

		@Override
		public void createGrafici(Handle handle, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().createGrafici(handle, valParList, valVarStructList);
		}

		@Override
		public WFormView createForm(int lpm, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			return getGuiHandler().createForm(lpm, valParList, valVarStructList);
		}

		@Override
		public void printFormOption(Form formComponent, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().printFormOption(formComponent, valParList, valVarStructList);
		}

		@Override
		public void showForm(Form formComponent, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().showForm(formComponent, valParList, valVarStructList);
		}

		@Override
		public ArrayList<Integer> destroyForm(Form formComponent, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			return getGuiHandler().destroyForm(formComponent, valParList, valVarStructList);
		}

		@Override
		public WInputView createInput(int lpm, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			return getGuiHandler().createInput(lpm, valParList, valVarStructList);
		}

		@Override
		public void vimsgMobileJava(long ltipo, String sMsg) {
			getGuiHandler().vimsgMobileJava(ltipo, sMsg);
		}

		@Override
		public void vimsgMobileJava(long ltipo, String title, String sMsg, Runnable onOkRunnable) {
			getGuiHandler().vimsgMobileJava(ltipo, title, sMsg, onOkRunnable);
		}

		@Override
		public Object getProp(MxRuntime.Prop prop, String propNome, int lpm, int lpm1, int lpm2) {
			return getGuiHandler().getProp(prop, propNome, lpm, lpm1, lpm2);
		}

		@Override
		public void setProp(MxRuntime.Prop prop, String propNome, int lpm, int lpm1, int lpm2, Object value) {
			getGuiHandler().setProp(prop, propNome, lpm, lpm1, lpm2, value);
		}

		@Override
		public WListComponentView createList(int lpm, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			return getGuiHandler().createList(lpm, valParList, valVarStructList);
		}

		@Override
		public WDialogView createDialog(int lpm, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			return getGuiHandler().createDialog(lpm, valParList, valVarStructList);
		}

		@Override
		public void showDialog(WDialogView componentView, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().showDialog(componentView, valParList, valVarStructList);
		}

		@Override
		public void call(Object obj, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().call(obj, valParList, valVarStructList);
		}

		@Override
		public void srvsyncdoc(long lpm, String chiaveDoc, String codiceConto, String nomeEtichetta, boolean conStampaDoc, String tipoStampa) {
			getAppManager().sprixSincDoc(lpm, chiaveDoc, codiceConto, nomeEtichetta, conStampaDoc, tipoStampa);
		}

		@Override
		public void srvcall(long lpm, String nomeCollage, String nomeEtichettaSprix, String nomeEtichetta, String jsonInput) {
			getAppManager().sprixExecCollageServer(lpm, nomeCollage, nomeEtichettaSprix, nomeEtichetta, jsonInput);
		}

		@Override
		public void visualizzafile(long lpm, int tipoEditor, String path) {
			// Sprix calls are never native and never open the signature form.
			getAppManager().sprixVisualizzaFile(lpm, tipoEditor, path, false, "", false);
		}

		@Override
		public void acquisiscifile(long lpm, String uri) {
			getAppManager().sprixAcquisisciFile(lpm, uri);
		}

		@Override
		public void iterarc(int lpm, String nomeArchivio) {
			getAppManager().sprixIterarc(lpm, nomeArchivio);
		}

		/**
		 * Fixes the extra print arguments to empty, true and false.
		 */
		public void printForm(Form formComponent, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().printForm(formComponent, valParList, valVarStructList, "", true, false);
		}

		@Override
		public void enableGuiChangeListener() {
			getGuiHandler().enableGuiChangeListener();
		}

		@Override
		public void disableGuiChangeListener() {
			getGuiHandler().disableGuiChangeListener();
		}
	}
}
