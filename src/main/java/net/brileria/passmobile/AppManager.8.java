package net.brileria.passmobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.activity.ListAppActivity;
import net.brileria.passmobile.activity.MainActivity;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MSxInstallation;
import net.brileria.passmobile.net.MSxNetworkException;

/**
 * Holds the current selection chain of installation, login, azienda and app. Other code reaches it
 * through AppManager.getInstance(), so its state is shared by every caller.
 */
public class AppManager {

    /**
     * Only the setters below move this value: installation sets 1, login 2, azienda 3, and app
     * sets 4, or drops back to 3 when the app is null. The fields already set at deeper levels are
     * not cleared, and setSottoAzienda never changes the state.
     */
    private int statoInstallazione = 0;   // Lo stato attuale dell'installazione
    private MSxInstallation    _currentInstallation;
    private MSxInstallation.Login   _currentLogin;
    private MSxInstallation.Azienda _azienda;
    public MSxInstallation.App     _app;
    private SyncPhases syncPhases;

    private Boolean _isSincronizzaInizialeOk = false;
    private Boolean _isUserAtHome = false;

    public Boolean getIsSincronizzaInizialeOk() {
        return _isSincronizzaInizialeOk;
    }

    /**
     * The first app flagged preferita wins, and null means none is flagged. An azienda must
     * already be set.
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
     * Maps the table name from section Tabella_1 to the list of its column names whose TipoColonna
     * is PATHFILE. Only sections named "Tabella_1_Campo_..." are scanned. It returns null, not an
     * empty object, when no such column exists.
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
                    // Stores the list back so that a list created just above is kept. For an
                    // existing list this rewrites the same reference.
                    o.setPropertyValue(nomeTabella, nomiColonne);
                }
            }
        }

        return o;
    }

    /**
     * Builds the archive file list from app.info under GlobalSettings.APP_PATH. Each entry is a
     * section whose name starts with "ArchivioMobile_", tagged with _Selected, _DataUltimaSinc and
     * _Tipo, then reordered below.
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
                    // _Tipo comes from the "Tipo" key of the marc file's ID section. If there is
                    // no ID section, the file keeps no _Tipo.
                    if (section.getName().equals("ID")) {
                        String tipoMarc = (String)section.getPropertyValue("Tipo");
                        Log.e("PassMobile", "File marc " + file.getName() + ": tipo " +  tipoMarc);
                        file.setPropertyValue("_Tipo", tipoMarc);
                    }
                }
            }
        }

        MSxInstallation.App appMobile = MSxInstallation.App.createFromPath(GlobalSettings.APP_PATH);
        List archiviInOrdine = appMobile.getArchiviInOrdine();
        List filesInOrdine = new ArrayList();
        // The result follows the order of appMobile's archive list, not app.info. Files whose code
        // matches no archive are dropped. Each archive takes only the first matching file.
        for (int j = 0; j < archiviInOrdine.size(); j++) {
            MSxInstallation.App.Archivio archivio = (MSxInstallation.App.Archivio)archiviInOrdine.get(j);
            for (int i = 0; i < files.size(); i++) {
                MxDBObject file = (MxDBObject) files.get(i);
                String nomeFile = (String) file.getPropertyValue("NomeFile");
                // Derives the archive code by cutting the last five characters and upper-casing
                // the rest, e.g. "clienti.marc" gives "CLIENTI". A NomeFile shorter than five
                // characters throws StringIndexOutOfBoundsException.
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
     * The destination is truncated and overwritten. out.close() also flushes the buffered output,
     * so skipping it loses the tail of the copy. On IOException both streams are closed and the
     * exception is rethrown.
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
     * True only for inner states "IDV" and "UDV". Needs a current app.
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

    private MSxInstallation.SottoAzienda _sottoAzienda;
    public MSxInstallation.SottoAzienda getSottoAzienda() { return _sottoAzienda; }

    public void setSottoAzienda(MSxInstallation.SottoAzienda _sottoAzienda) {
        this._sottoAzienda = _sottoAzienda;
    }

    public MSxInstallation.App getApp() {
        return _app;
    }

    public void setApp(MSxInstallation.App _app) {
        this._app = _app;

        if (_app != null) {
            statoInstallazione = 4;
        } else {
            statoInstallazione = 3;
        }
    }

    /**
     * Matches apps by codice, not by identity, and returns the first index found, or -1. Needs
     * _azienda to be set.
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

    /**
     * Iterates the union list without a null check, so callers check getUnionApps() for null
     * before calling.
     */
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
     * Replacing the entry with the same codice keeps at most one entry per codice in the list.
     */
    public void addCurrentAppToAppList() {
        int pos = getAppIndexInAppList(_app);
        if (pos == -1)
           _azienda.getApps().add(_app);
        else
           _azienda.getApps().set(pos, _app);
    }

    /**
     * Does nothing when no current app is set. The union list is searched only when it exists and
     * is non-empty.
     */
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
     * Always removes the app from the app list. It is removed from the union list only when
     * removeFromUnionList is true.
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
     * MotivoBlocco and _AggiornataApp are optional and default to "" and false. Every other key
     * must be present, or a NullPointerException is thrown. DataScadenza must hold a String,
     * LivelloLicenza an Integer and Bloccata a Boolean, or the cast fails.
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
     * The inverse of MxDBObjectToApp, so the key names in both methods must stay identical. All
     * keys are written, including the optional ones.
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
     * Returns a list of Object[]{marcName, List<String> fields}. An archive in ElencoMARCAggiunti
     * gets an empty field list. For ElencoMARCVariati, {"NomeMARC":"X","ElencoCampiVariati":["A"]}
     * gives ["X", ["A"]]. A missing file gives an empty list.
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
                                    // NomeMARC must come before the field arrays in the same
                                    // object, otherwise nomeMarc is still empty and the entry is
                                    // dropped. If both field arrays are present, only the later
                                    // one is kept.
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

    private boolean isSyncStoppedByUser = false;

    public void setSyncStoppedByUser(boolean b) {
        isSyncStoppedByUser = b;
    }

    public boolean isSyncStoppedByUser() {
        return isSyncStoppedByUser;
    }

    /**
     * Returns "" when no log path is set or the file is missing, and returns the exception message
     * on a read error. Each line is rejoined with '\n', including a trailing one.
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
                }
            } catch (IOException e) {
                Log.e("SettingsView", "Error reading file: " + e.getMessage());
                return e.getMessage();
            }
            fileContent = text.toString();
        }
        return fileContent;
    }

    private MainActivity _activity;

    public MainActivity getMainActivity() {
        return _activity;
    }

    public void setMainActivity(MainActivity _activity) {
        this._activity = _activity;
    }

    private ListAppActivity _listAppActivity;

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
     * Same contract as getSprixLogFileContent: "" for a missing file, and the exception message on
     * a read error.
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
            }
        } catch (IOException e) {
            Log.e("SettingsView", "Error reading file: " + e.getMessage());
            return e.getMessage();
        }
        fileContent = text.toString();

        return fileContent;
    }

    /**
     * Builds the error dialog. For an MSxNetworkException the message gets the blocked reasons
     * appended, and pressing OK may leave the app or the whole installation.
     */
    public ErrorView createErrorViewForException(final Activity activity, Throwable e,
                                                 Runnable okRunnable, String suffixTitle) {
        String errorDetailTitle = "Dettaglio errore";
        String errorMessageTitle = "Errore";

        // Only the first letter of the suffix is lowered, e.g. "Sincronizzazione" becomes "Errore
        // sincronizzazione".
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
            // Both reasons are read with length(), so they must be non-null. If both are
            // non-empty, exitInst stays true and the installation exit below wins.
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
                // The caller's runnable always runs before any exit, including when no exit is
                // needed.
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
        // The details button appears only when there is detail text. The details dialog shares the
        // same OK runnable, so closing it triggers the same exit as the main dialog.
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



}
