package net.brileria.passmobile;

import android.app.Activity;
import android.os.FileObserver;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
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
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import net.brileria.passmobile.activity.ListAppActivity;
import net.brileria.passmobile.activity.MainActivity;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

import org.json.JSONObject;

/**
 * Handles the installation and configuration files, the syserr and sync state files,
 * and the password and user-related settings of the current login.
 */
public class AppManager {
    /**
     * Steps of a run in order: start, after the initial sync, after the sprix execution, after the
     * final sync.
     */
    public static final int STATO_INIZIALE = 0;
    public static final int STATO_DOPO_SINCRONIZZAZIONE_INIZIALE = 1;
    public static final int STATO_DOPO_ESECUZIONE_SPRIX = 2;
    public static final int STATO_DOPO_SINCRONIZZAZIONE_FINALE = 3;

    /**
     * Installation steps in the order they are completed: server, login, company, app.
     */
    public static final int STATO_INSTALLAZIONE_START = 0;
    public static final int STATO_INSTALLAZIONE_POST_SETSERVER = 1;
    public static final int STATO_INSTALLAZIONE_POST_SETLOGIN = 2;
    public static final int STATO_INSTALLAZIONE_POST_SETAZIENDA = 3;
    public static final int STATO_INSTALLAZIONE_POST_SETAPP = 4;

    public static final int APP_REMOTECONTROL_CHECK_OK = 1;
    public static final int APP_REMOTECONTROL_CHECK_WARNING = 2;
    public static final int APP_REMOTECONTROL_CHECK_BLOCK = 3;

    public static final int APP_REMOTECONTROL_DAYS_WARNING = 3;
    public static final int APP_REMOTECONTROL_DAYS_BLOCK = 7;

    public MSxInstallation.App _app;

    private MainActivity _activity;
    private ListAppActivity _listAppActivity;
    private MSxChannel _channel;
    private int stato = STATO_INIZIALE;
    private int statoInstallazione = STATO_INSTALLAZIONE_START;
    private MSxInstallation _currentInstallation;
    private MSxInstallation.Azienda _azienda;
    private MSxInstallation.SottoAzienda _sottoAzienda;
    private MSxInstallation.Login _currentLogin;
    private SyncPhases syncPhases;
    public static String LOG_TAG = "PM_AppManager";
    public static AppManager instance;
    private Boolean _isSincronizzaInizialeOk = false;
    private Boolean _isUserAtHome = false;
    public List _installations = new ArrayList();
    private boolean isSyncStoppedByUser = false;
    JSONObject _datiOutput = null;
    boolean _isSprixRequestToServer = false;
    String _etichettaSprixRequestToServer = "";

    private AppManager() {
        super();
    }

    /**
     * The single instance is created lazily on the first call.
     */
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }

        return instance;
    }

    public long getConfigFileVersion() throws IOException {
        return _getConfigFileVersion(GlobalSettings.INST_JSON_PATH);
    }

    public long getConfigFileAziendaVersion() throws IOException {
        return _getConfigFileVersion(GlobalSettings.INST_AZIENDA_JSON_PATH);
    }

    public long _getConfigFileVersion(String path) throws IOException {
        // Stays -1 when the file does not exist or has no top-level "versione" key.
        long version = -1;
        if (new File(path).exists()) {
            FileInputStream in = new FileInputStream(path);
            InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
            JsonReader reader = new JsonReader(inSR);
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("versione"))
                    version = reader.nextLong();
                else reader.skipValue();
            }
            reader.endObject();
            reader.close();
        }

        return version;
    }

    public boolean loadInstallationsListFromFile(long versione, boolean locale) throws IOException {
        return loadInstallationsListFromFile(versione, locale, GlobalSettings.INST_JSON_PATH);
    }

    public boolean loadInstallationsListFromFile(long versione, boolean locale, String path) throws IOException {
        boolean result = false;
        if (new File(path).exists()) {
            FileInputStream in = new FileInputStream(path);
            InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
            JsonReader reader = new JsonReader(inSR);
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    // The version passed in decides the format. Below INST_JSON_CIPHER_MIN_VERSION
                    // "installazioni" is read in plain text at the top level. From that version on
                    // it is inside the encrypted "contenuto". saveInstInfoToFile always writes the
                    // encrypted form.
                    if (versione < GlobalSettings.INST_JSON_CIPHER_MIN_VERSION) {
                        String name = reader.nextName();
                        if (name.equals("installazioni")) {
                            _installations = JsonManager.readInstallationArray(reader);
                        } else {
                            reader.skipValue();
                        }
                    }
                    else {
                        String name = reader.nextName();
                        if (name.equals("contenuto")) {
                            String contenuto = reader.nextString();
                            if(contenuto != null && contenuto.length() > 0){
                                try {
                                    byte[] barray = contenuto.getBytes();
                                    ByteArrayInputStream bais = new ByteArrayInputStream(barray);
                                    Base64InputStream bin = new Base64InputStream(bais, Base64.DEFAULT);
                                    // The cipher comes from getCipher(locale, false), while the
                                    // save builds it with true. The same locale flag must be used
                                    // for both, or the content will not decode.
                                    CipherInputStream cin = new CipherInputStream(bin, IdManager.getInstance(null).getCipher(locale, false));
                                    InputStreamReader intSR = new InputStreamReader(cin, "UTF-8");
                                    JsonReader rc = new JsonReader(intSR);

                                    rc.beginObject();
                                    while (rc.hasNext()) {
                                        String _name = rc.nextName();
                                        if (_name.equals("id")) {
                                            String id = rc.nextString();
                                            // A differing id is only logged, and loading continues
                                            // with the file's data.
                                            Log.e(LOG_TAG, "Controllo id: " + GlobalInfo.APPMANAGER_INST_ID.equals(id));
                                        } else if (_name.equals("nome")) {
                                            GlobalInfo.APPMANAGER_INST_NAME = rc.nextString();
                                        } else if (_name.equals("installazioni")) {
                                            // The whole list is replaced. If the key is absent,
                                            // _installations keeps its previous contents.
                                            _installations = JsonManager.readInstallationArray(rc);
                                        } else {
                                            rc.skipValue();
                                        }
                                    }
                                    rc.endObject();
                                }
                                catch(Exception e){
                                    // Any failure in decoding, decrypting or parsing the content
                                    // surfaces as a RuntimeException rather than an IOException.
                                    throw new RuntimeException("Errore lettura contenuto JSON", e);
                                }
                            }
                        } else {
                            reader.skipValue();
                        }
                    }
                }
                reader.endObject();
                result = true;
            } catch (Exception e) {
                throw e;
            }
            reader.close();
        }
        return result;
    }

    /**
     * Riempie l'utente loggato con le date e i giorni di scadenza della password letti dal runtime
     * e salva il file di configurazione.
     */
    public void readDatePasswordUtente() {
        MxRuntime runt = MxRuntime.getRuntime();
        // The configuration file is saved even when no user is logged in. In that case the data is
        // written unchanged.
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
            // An IO failure while saving is rethrown unchecked, so callers do not need to catch
            // IOException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Visualizza, se la data attuale supera la data di scadenza della password
     * (sottraendo i giorni di preavviso),
     * un messaggio di warning sulla modifica della password
     */
    public void visualizzaMessaggioModificaPassword() {
        MSxInstallation.Login login = getCurrentLogin();

        boolean visualizzaMessaggio = false;

        if (login != null) {
            // quindi se l'utente è loggato...
            if (!login.isAmministratoreUno()) //se l'utente loggato corrisponde all'amministratore non si effettua alcun controllo
            {
                // A fixed expiry date takes precedence. The computed expiry is used only when it
                // is empty.
                if (login.getDataScadenzaPasswordFissa().compareTo("") == 0) {
                    //se la dataScadenzaPasswordFissa è vuota devo calcolare in base alla data ultima modifica password e ai giorni preavviso scadenza
                    if (login.getggScadenzaPassworddaUltimaModifica() <= 0) {
                        //se i giorni di scadenza dall'ultima modifica della password sono vuoti non effettuo alcun controllo
                    } else {
                        if (login.getDataUltimaModificaPassword().compareTo("") == 0) {
                            //se la data ultima modifica password è vuota non effettuo alcun controllo
                        } else {
                            //parsiamo data ultima modifica password più i giorni di scadenza meno quelli di preavviso utilizzando calendar
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                            Calendar dataScadenza = Calendar.getInstance();

                            try {
                                // If the date does not parse, the calendar keeps the current time
                                // and the offsets apply from today.
                                dataScadenza.setTime(sdf.parse(login.getDataUltimaModificaPassword()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // With 90 expiry days and 10 days' notice, the warning starts after
                            // midnight of day 80 from the last change.
                            dataScadenza.add(Calendar.DATE, login.getggScadenzaPassworddaUltimaModifica());
                            dataScadenza.add(Calendar.DATE, -login.getggPreavvisoScadenzaPassword());

                            // breve attesa prima di leggere la data attuale
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {}

                            //confronto con la data di oggi
                            if (new java.util.Date().after(dataScadenza.getTime()))
                                visualizzaMessaggio = true;

                            if (visualizzaMessaggio) {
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

                    Calendar datascadenzafissa = Calendar.getInstance();

                    try {
                        datascadenzafissa.setTime(sdf.parse(login.getDataScadenzaPasswordFissa()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // With 5 days' notice the warning starts 5 days before the fixed expiry date.
                    datascadenzafissa.add(Calendar.DATE, -login.getggPreavvisoScadenzaPassword());

                    // breve attesa prima di leggere la data attuale
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {}

                    //confronto con la data di oggi
                    if (new java.util.Date().after(datascadenzafissa.getTime()))
                        visualizzaMessaggio = true;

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
        // Requires a logged-in user, because getCurrentLogin is used without a null check.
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
        // Requires a logged-in user, like readIdUtente.
        AppManager.getInstance().getCurrentLogin().setIsAmministratoreUno(MxRuntime.getRuntime().isAmministratoreUno());
        try {
            getInstance().saveInstInfoToFile();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void saveInstInfoToFile() throws IOException {
        String path = GlobalSettings.INST_JSON_PATH;
        // The main file is written first, so the copy below always reflects the data just saved.
        saveInstInfoToFile( GlobalSettings.INST_JSON_CIPHER, path);
        // Copio il file nella seconda locazione predefinita, se la sua cartella esiste.
        if(new File(GlobalSettings.INST_AZIENDA_JSON_PATH).getParentFile() != null &&
                new File(GlobalSettings.INST_AZIENDA_JSON_PATH).getParentFile().exists()){
            // The copy is made only when the folder of the second path already exists. Otherwise
            // just the main file is updated.
            MFileHandler.copy(GlobalSettings.INST_JSON_PATH, GlobalSettings.INST_AZIENDA_JSON_PATH);
        }
    }

    public String readConfigFileAsString(){
        return readConfigFileAsString(GlobalSettings.INST_JSON_CIPHER, GlobalSettings.INST_JSON_PATH);
    }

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
                while((ch = rc.read()) != -1)
                    sb.append((char)ch);
                jo.put("contenuto", new JSONObject(sb.toString()));

                // Returns the file pretty-printed with an indent of 3, with "contenuto" replaced
                // by its decrypted JSON object. Without content, the original object is returned
                // compact.
                return jo.toString(3);
            }

            return jo.toString();
        }
        catch(Exception e){
            // Read, decrypt and JSON errors all reach the caller unchecked.
            throw new RuntimeException(e);
        }
    }

    private void saveInstInfoToFile(boolean locale, String path) throws IOException {
        // Opening the stream truncates the existing file before any content is written.
        OutputStream out = new FileOutputStream(path);
        OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
        JsonWriter writer = new JsonWriter(outSW);
        writer.setIndent("   ");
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
        writer.name("versione").value(GlobalInfo.APPMANAGER_VERSION_CODE);
        // contenuto: {
        JsonWriter old_writer = writer;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // NO_WRAP keeps the Base64 on one line. The loaders decode with Base64.DEFAULT, which
        // accepts it.
        Base64OutputStream bout = new Base64OutputStream(bos, Base64.NO_WRAP);
        Cipher cipher = IdManager.getInstance(null).getCipher(locale, true);
        CipherOutputStream cout = new CipherOutputStream(bout, cipher);
        OutputStreamWriter outSW2 = new OutputStreamWriter(cout, "UTF-8");
        JsonWriter writer2 = new JsonWriter(outSW2);
        writer2.setIndent("   ");
        writer = writer2;

        // BEGIN CIFRATO
        // numero casuale di un blocco del cifrario
        writer.beginObject();
        // A random block of the cipher's block size is written as the first field, so each save
        // starts the encrypted content with fresh data. The loaders skip "sr" through skipValue.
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
        // Closing the inner writer flushes the cipher's final block and the Base64 padding into
        // bos. Reading bos before this would store truncated content that cannot be decrypted.
        writer.close();
        // }
        writer = old_writer;
        // Only the Base64 text of the encrypted object goes to disk. The outer file stays plain
        // JSON holding just "versione" and "contenuto", so _getConfigFileVersion can read the
        // version without the cipher.
        writer.name("contenuto").value(new String(bos.toString()));
        writer.endObject();
        writer.close();
    }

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

    public void showSyserrDialogThenFinishActivity(final Activity activity){
        try {
            // The syserr path is reset from this activity before any read. If getExternalFilesDir
            // returns null, the resulting exception is only logged and the activity is not
            // finished.
            GlobalSettings.SYSERR_JSON_PATH = activity.getExternalFilesDir(null).getAbsolutePath() + File.separator + "syserr.json";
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
                // When the file is missing or not marked to show, the activity closes without a
                // dialog.
                activity.finish();
            }
        }
        catch(Exception e){
            Log.e(LOG_TAG, "Errore lettura file syserr: " + Log.getStackTraceString(e));
        }
    }

    public void saveSyserrInfoToFile(String title, String syserrMessage, String detail, Boolean toShow) throws IOException {
        OutputStream out = new FileOutputStream(GlobalSettings.SYSERR_JSON_PATH);
        OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
        JsonWriter writer = new JsonWriter(outSW);
        writer.setIndent("   ");
        // The file is overwritten on every save, so it holds only the last error.
        JsonManager.writeSyserrMessage(writer, title, syserrMessage, detail, toShow);
        writer.close();
    }

    public String getSyserrMsgFromFile(boolean A_CAPO) throws IOException {
        // An empty string is returned when the syserr file does not exist.
        String err = "";
        if (new File(GlobalSettings.SYSERR_JSON_PATH).exists()) {
            FileInputStream in = new FileInputStream(GlobalSettings.SYSERR_JSON_PATH);
            InputStreamReader inSR = new InputStreamReader(in, "UTF-8");
            JsonReader reader = new JsonReader(inSR);
            try {
                err = JsonManager.readSyserrMessage(reader);
                if(A_CAPO) {
                    String s = err;
                    // Each "|" becomes a blank line, so a message "a|b" displays as two
                    // paragraphs.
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

    public Boolean getSyserrToShowFromFile() throws IOException {
        // A missing file counts as nothing to show.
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

    public void saveSyncInfoToFile(SyncPhases appSyncPhase) throws IOException {
        OutputStream out = new FileOutputStream(GlobalSettings.SYNC_JSON_PATH);
        OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
        JsonWriter writer = new JsonWriter(outSW);
        writer.setIndent("   ");
        // Overwrites the sync file with the current phases on each call.
        appSyncPhase.toJSON(writer);
        writer.close();
    }

    public MSxInstallation createInstallation() {
        MSxInstallation instInfo = new MSxInstallation();
        // The id is one past the current list size: with 3 installations the new one gets 4. It is
        // not added to _installations here, so two calls before adding give the same id.
        instInfo.id = this._installations.size() + 1;
        return instInfo;
    }

}
