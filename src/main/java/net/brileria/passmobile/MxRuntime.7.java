package net.brileria.passmobile;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.gui.GuiHandler;

public class MxRuntime {

    // Handle nativo dell'oggetto Runtime
    private long _nativeHandle;
    /**
     * This is passed to GuiHandler when checking which Sprix form Collage Mobile is waiting on.
     */
    private long _nativeSprixHandle;

    // Wrapper
    private MxRuntimeNative _native = new MxRuntimeNative();

    private boolean _isArcInitialized = false;
    private boolean _isSprixInitialized = false;
    private boolean _isSprixLoaded = false;

    /**
     * Of these fields, only sPathStoragePersistent is read in this class. The others are passed in
     * separately.
     */
    public static class PathSet {
        public String sPercorsoDBDirTemp = "";
        public String sPercorsoDBDirLog = "";
        public String sPercorsoDB = "";
        public String sPercorsoAppDirTemp = "";
        public String sPercorsoSprixDirTemp = "";
        public String sPercorsoLOG = "";
        public String sPathStoragePersistent = "";
        public String sPathStorageTemporary = "";
    }

    /**
     * Values are read back by position and cast to the stored type. Reading a double where a
     * string was stored throws ClassCastException, and an index past size() throws
     * IndexOutOfBoundsException.
     */
    public static class ValParList {
        ArrayList _values = new ArrayList();

        public int size() {
            return _values.size();
        }

        public void clear() {
            _values.clear();
        }

        private void put(Object o) {
            _values.add(o);
        }

        public void putString(String s) {
            put(s);
        }

        public void putDouble(double d) {
            put(Double.valueOf(d));
        }

        private Object get(int index) {
            Object value = _values.get(index);
            return value;
        }

        public String getString(int index) {
            Object value = get(index);
            String valueString = (String)value;
            return valueString;
        }

        /**
         * Unboxing here throws if the element is null.
         */
        public double getDouble(int index) {
            Object value = get(index);
            Double valueDouble = (Double)value;
            return valueDouble;
        }

        private class ValPar {
            String type;
            Object value;
        }

    }

    // SRVSYNCDOC(_NCHAR, _NCHAR, _NCHAR)
    public void SRVSYNCDOC(long lpm, ValParList parValues, ValVarStructList structValues) {
        String chiaveDoc = parValues.getString(0);
        String codiceConto = parValues.getString(1);
        String nomeEtichetta = parValues.getString(2);
        boolean withPrintDoc = true;
        // The print type is read from struct variable 2152 at indexes 0,0,0. The document is
        // always requested with printing.
        String printType = structValues.getString(2152, 0, 0, 0);

        getSpxHandler().srvsyncdoc(lpm, chiaveDoc, codiceConto, nomeEtichetta, withPrintDoc, printType);
    }

    // SRVCALL(_NCHAR, _KEYW, _KEYW)
    public void SRVCALL(long lpm, ValParList parValues, ValVarStructList structValues) {
        String nomeCollage = parValues.getString(0);
        String nomeEtichettaCollage = parValues.getString(1);
        String nomeEtichettaAlternativa = parValues.getString(2);
        // The input JSON is packed before the call and cleared after it, so the next SRVCALL does
        // not start from stale input.
        String jsonInput = getStrJsonDatiInputSRVCALL();
        getSpxHandler().srvcall(lpm, nomeCollage, nomeEtichettaCollage, nomeEtichettaAlternativa, jsonInput);
        clearJsonDatiInputSRVCALL();
    }

    // ITERARC(_MSTR, _MSTR)
    public void ITERARC(long lpm, ValParList parValues, ValVarStructList structValues) {
        String nomeArchivio = parValues.getString(0);
        String userIterarcId = parValues.getString(1);
        StringBuilder errorHandle = new StringBuilder();
        // On failure errorHandle holds the reason, which is appended to the message in 2015, and
        // 2014 is set to 1.
        Handle handle = createHandle(lpm, 1, 1, userIterarcId, errorHandle);
        if (handle != null)
            getSpxHandler().iterarc(handle._id, nomeArchivio);
        else {
            structValues.putDouble(2014, 1D);
            structValues.putString(2015, "Impossibile creare handle di tipo ITERARC. " + errorHandle.toString());
        }
    }

    // VISUALIZZAFILE(_VALO, _NCHAR)
    public void VISUALIZZAFILE(long lpm, ValParList parValues, ValVarStructList structValues) {
        // The editor type arrives as a double and is truncated toward zero, so 2.9 becomes 2.
        int tipoEditor = (int)parValues.getDouble(0);
        String pathFile = parValues.getString(1);
        getSpxHandler().visualizzafile(lpm, tipoEditor, pathFile);
    }

    // ACQUISISCIFILE(_NCHAR)
    public void ACQUISISCIFILE(long lpm, ValParList parValues, ValVarStructList structValues) {
        String nomeEtichetta = parValues.getString(0);
        getSpxHandler().acquisiscifile(lpm, nomeEtichetta);
    }

    // argumentIsOID: WGET su id numerico, altrimenti WGETOID su codice oggetto
    public void WGET(long lpm, ValParList parValues, ValVarStructList structValues, boolean argumentIsOID) {
        Exception e = null;
        String objCod = null;
        int id;
        Handle handle;
        // WGET takes a numeric handle id, and WGETOID maps an object code to an id first. Both
        // then go through the same handle lookup.
        if (argumentIsOID) {
            id = (int)parValues.getDouble(0);
            handle = getHandleById(id);
        }
        else {
            objCod = parValues.getString(0);
            id = getIdByUserId(objCod);
            handle = getHandleById(id);
        }

        // Every path fills all four outputs before logging: 1918 is the numeric value, 1919 the
        // string value, 1920 the error code (0 or -1) and 1921 the message.
        if (handle == null) {
            structValues.putDouble(1918, 0D);
            structValues.putString(1919, "");
            structValues.putDouble(1920, -1D);
            if (argumentIsOID)
                structValues.putString(1921, "Handle non esistente: " + id);
            else
                structValues.putString(1921, "Codice oggetto non esistente: \"" + objCod + "\"");
            logError(lpm, "WGET", structValues, 1920, 1921, "_ERRWOP", "_ERRWOP$", e);
        }
        else {
            // Controllo abilitazione
            try {
                if (argumentIsOID) {
                    checkIstrOnHandle(handle, lpm, 244);
                }
                else {
                    checkIstrOnHandle(handle, lpm, 271);
                }
            }
            catch(Exception ex) {
                e = ex;
                structValues.putDouble(1918, 0D);
                structValues.putString(1919, "");
                structValues.putDouble(1920, -1D);
                structValues.putString(1921, "Impossibile recuperare proprietà. " + e.getMessage());
                if (argumentIsOID)
                    logError(lpm, "WGET", structValues, 1920, 1921, "_ERRWOP", "_ERRWOP$", e);
                else
                    logError(lpm, "WGETOID", structValues, 1920, 1921, "_ERRWOP", "_ERRWOP$", e);
                // Returning here keeps logError from being called a second time at the end of the
                // branch.
                return;
            }

            if (argumentIsOID) {
                // WGET: valore della proprietà
                try {
                    String prop = structValues.getString(1914);
                    Object value = getSpxHandler().getProp((Prop)handle._object, prop, 0, 0, 0);
                    if (value == null) {
                        // Proprietà non trovata
                        structValues.putDouble(1918, 0D);
                        structValues.putString(1919, "");
                        structValues.putDouble(1920, -1D);
                        structValues.putString(1921, "Impossibile recuperare proprietà");
                    } else {
                        // Both value slots are reset before one is filled, so a value from an
                        // earlier call of the other type is not left behind.
                        structValues.putDouble(1918, 0D);
                        structValues.putString(1919, "");
                        if (value instanceof Number) {
                            Double vd = (Double)value;
                            structValues.putDouble(1918, vd);
                        }
                        else if (value instanceof String) {
                            String vs = (String)value;
                            structValues.putString(1919, vs);
                        }
                        else {
                            // Values of other types end up in the catch below, which sets -1 and
                            // the exception text.
                            throw new RuntimeException("Tipo non gestito: " + value.getClass());
                        }
                        structValues.putDouble(1920, 0D);
                        structValues.putString(1921, "");
                    }
                }
                catch(Exception ex) {
                    e = ex;
                    structValues.putDouble(1918, 0D);
                    structValues.putString(1919, "");
                    structValues.putDouble(1920, -1D);
                    structValues.putString(1921, exceptionToString(e));
                }
                // This is called on success too, with e null and 1920 set to 0.
                logError(lpm, "WGET", structValues, 1920, 1921, "_ERRWOP", "_ERRWOP$", e);
            }
            else {
                // WGETOID: id dell'oggetto
                if (handle != null) {
                    // _VALO
                    structValues.putDouble(1918, handle._id);
                    // The id goes into the numeric slot, and the string slot is cleared.
                    structValues.putString(1919, "");
                    // _ERRWOP
                    structValues.putDouble(1920, 0D);
                    structValues.putString(1921, "");
                }
                else {
                    structValues.putDouble(1918, 0D);
                    structValues.putString(1919, "");
                    structValues.putDouble(1920, -1D);
                    structValues.putString(1921, "Codice oggetto non esistente: \"" + objCod + "\"");
                }
                logError(lpm, "WGETOID", structValues, 1920, 1921, "_ERRWOP", "_ERRWOP$", e);
            }
        }
    }

    //Gestisco le istruzioni che vengono chiamate su handle specifiche
    public void checkIstrOnHandle(Handle handle, long lpm, int idIstruzione) {
        // Throws a RuntimeException carrying the reason, which WGET and WSET append to their own
        // message. A null handle passes without error. An object created by Sprix Mobile and used
        // by Sprix Mobile is always allowed.
        boolean ok = true;
        String error = "Non specificato";

        if (handle != null) {
            boolean isObjectCreatedByCollage = isHModuleCollage(handle._hModule);
            boolean isIstrCalledByCollage = isHModuleCollage(lpm);

            // A Sprix Mobile instruction on an object created by Collage Mobile is rejected
            // whatever the instruction id.
            if (isObjectCreatedByCollage && !isIstrCalledByCollage) {
                ok = false;
                error = "Istruzione Sprix Mobile su oggetto creato da Collage Mobile";
            }
            else if (!isObjectCreatedByCollage && isIstrCalledByCollage) {
                // Istruzioni di Collage ammesse (whitelist) in base al tipo di handle
                if (handle._type == 2) {
                    // Type 2 handles accept only ids 244, 245 and 271, the ids that WGET, WSET and
                    // WGETOID pass in.
                    switch (idIstruzione) {
                        case 244:
                        case 245:
                        case 271:
                            ok = true;
                            break;
                        default:
                            ok = false;
                            break;
                    }
                }
                else if (handle._type == 1) {
                    // Type 1 handles do not accept 245, so a WSET from Collage Mobile on such a
                    // handle is rejected.
                    switch (idIstruzione) {
                        // Controllo che il form per cui faccio la showform sia effettivamente il form sprix su cui mi sono messo in attesa in Collage Mobile
                        case 237:
                            // 237 is allowed only when the handle id equals the form that Collage
                            // Mobile is waiting on for this module.
                            int idFormPermitted = GuiHandler.getInstance().getIDFormSprixForShowFormInCollage(_nativeSprixHandle, lpm);
                            if (idFormPermitted == handle._id) {
                                ok = true;
                            }
                            else {
                                ok = false;
                            }
                            break;
                        case 244:
                        case 271:
                            ok = true;
                            break;
                        default:
                            ok = false;
                            break;
                    }
                }
                else {
                    // A handle of any other type rejects every Collage Mobile instruction.
                    ok = false;
                }

                if (!ok)
                    error = "Istruzione Collage Mobile su oggetto creato da Sprix Mobile e di tipo non ammesso";
            }
            else if (isObjectCreatedByCollage && isIstrCalledByCollage) {
                // Controllo che l'istruzione sia richiamata da Collage Mobile e sia sullo stesso Collage che ha generato l'handle
                if (handle._hModule != lpm) {
                    // The module that created the handle must be the same one that calls, so one
                    // Collage Mobile cannot use another's objects.
                    ok = false;
                    error = "Istruzione Collage Mobile su oggetto creato da un altro Collage Mobile";
                }
            }
            if (!ok) {
                throw new RuntimeException(error);
            }
        }
    }

    public void WSET(long lpm, ValParList parValues, ValVarStructList structValues) {
        Exception exception = null;
        // The id arrives as a double and is truncated to int.
        int id = (int)parValues.getDouble(0);
        Handle handle = getHandleById(id);

        // Controllo abilitazione
        try {
            checkIstrOnHandle(handle, lpm, 245);
        }
        catch(Exception e) {
            structValues.putDouble(1918, 0D);
            structValues.putString(1919, "");
            structValues.putDouble(1920, -1D);
            structValues.putString(1921, "Impossibile impostare proprietà. " + e.getMessage());
            logError(lpm, "WSET", structValues, 1920, 1921, "_ERRWOP", "_ERRWOP$", exception);
            return;
        }

        try {
            String propName = structValues.getString(1914);
            // A null result means the name is not a known struct variable. This is allowed only on
            // a handle of category 2, type 1, and the value is then taken as a string from 1919.
            MxRuntimeNative.IVS ivs = MxRuntimeNative.getVarStruSprixFromName(propName);
            if (ivs == null) {
                // Proprietà non di struttura ammessa solo su handle di tipo 2/1
                if (handle == null || handle._category != 2 || handle._type != 1) {
                    throw new RuntimeException("Variabile di struttura non valida: " + propName);
                }
                getSpxHandler().setProp((Prop)handle._object, propName, 0, 0, 0, structValues.getString(1919));
            }
            else if (ivs.type == 2) {
                // A struct variable of type 2 is numeric, so its value comes from 1918. Any other
                // type comes from 1919.
                getSpxHandler().setProp((Prop)handle._object, propName, 0, 0, 0, structValues.getDouble(1918));
            }
            else {
                getSpxHandler().setProp((Prop)handle._object, propName, 0, 0, 0, structValues.getString(1919));
            }
        }
        catch(Exception e) {
            // On failure only the error pair is written. 1918 and 1919 keep whatever the caller
            // put there.
            exception = e;
            structValues.putDouble(1920, -1D);
            structValues.putString(1921, e.getMessage());
        }
        logError(lpm, "WSET", structValues, 1920, 1921, "_ERRWOP", "_ERRWOP$", exception);
    }

    public void WCALL(long lpm, ValParList parValues, ValVarStructList structValues) {

        String funzione = parValues.getString(0);
        int id = (int)parValues.getDouble(1);
        Handle handle = getHandleById(id);

        // Determino la categoria
        boolean isFunzioneList = false;
        boolean isFunzioneForm = false;
        boolean isFunzioneInput = false;
        boolean isFunzioneDialog = false;

        int varStruErrNum;
        int varStruErrStr;

        // The function name picks which error variable pair receives the result. A name not in any
        // list returns at once and writes nothing.
        List funzioniTypeList = Arrays.asList("REFRESHLIST");
        List funzioniTypeForm = Arrays.asList("PRINTFORM", "CLOSEFORM", "OPENMENU", "SENDGPSDATA", "GETGPSDATA");
        List funzioniTypeInput = Arrays.asList("FOCUSINPUT", "SETERROR");
        List funzioniTypeDialog = Arrays.asList();

        if (funzioniTypeList.contains(funzione)) {
            isFunzioneList = true;
            varStruErrNum = 1892;
            varStruErrStr = 1893;
        }
        else if (funzioniTypeForm.contains(funzione)) {
            isFunzioneForm = true;
            varStruErrNum = 1870;
            varStruErrStr = 1871;
        }
        else if (funzioniTypeInput.contains(funzione)) {
            isFunzioneInput = true;
            varStruErrNum = 1876;
            varStruErrStr = 1877;
        }
        else if (funzioniTypeDialog.contains(funzione)) {
            isFunzioneDialog = true;
            varStruErrNum = 2071;
            varStruErrStr = 2072;
        }
        else
            return;

        boolean isHandleList = false;
        boolean isHandleForm = false;
        boolean isHandleInput = false;
        boolean isHandleDialog = false;

        // Determino la categoria dell'oggetto a cui faccio riferimento
        if (handle != null && handle._category == 1) {
            switch (handle._type) {
                case 1:
                    isHandleForm = true;
                    break;
                case 2:
                    isHandleInput = true;
                    break;
                case 3:
                    isHandleList = true;
                    break;
                case 4:
                    isHandleDialog = true;
                    break;
                default:
                    break;
            }
        }

        // Controllo abilitazione
        StringBuilder errorCheck = new StringBuilder();
        if (!checkIstruzione(lpm, 247, "WCALL", errorCheck)) {
            structValues.putDouble(varStruErrNum, -1D);
            structValues.putString(varStruErrStr, errorCheck.toString());
            // The result is written to structValues and also pushed into the Sprix runtime, on
            // both the failure path and the normal path.
            setVarStruSprixDouble(lpm, varStruErrNum, 0, 0, 0, structValues.getDouble(varStruErrNum));
            setVarStruSprixString(lpm, varStruErrStr, 0, 0, 0, structValues.getString(varStruErrStr));
        } else {
            if (handle != null) {
                boolean isHandleValidoPerFunzione = false;
                if (isFunzioneList && isHandleList)
                    isHandleValidoPerFunzione = true;
                else if (isFunzioneForm && isHandleForm)
                    isHandleValidoPerFunzione = true;
                else if (isFunzioneInput && isHandleInput)
                    isHandleValidoPerFunzione = true;
                else if (isFunzioneDialog && isHandleDialog)
                    isHandleValidoPerFunzione = true;

                if (isHandleValidoPerFunzione) {
                    try {
                        // Success is written only after call returns, so an exception overwrites
                        // nothing but the error pair.
                        getSpxHandler().call(handle._object, parValues, structValues);
                        structValues.putDouble(varStruErrNum, 0D);
                        structValues.putString(varStruErrStr, "");
                    } catch (Exception e) {
                        structValues.putDouble(varStruErrNum, -1D);
                        structValues.putString(varStruErrStr, e.getMessage());
                    }
                } else {
                    // Handle non valido
                    structValues.putDouble(varStruErrNum, -1D);
                    structValues.putString(varStruErrStr, "Handle non valido: " + id);
                }
            } else {
                // These three functions may run with no handle, and the call receives a null
                // object. This branch writes no error pair itself, so the copy below sends
                // whatever the call left in structValues.
                if (funzione.compareTo("OPENMENU")==0 || funzione.compareTo("SENDGPSDATA")==0 || funzione.compareTo("GETGPSDATA")==0)
                    getSpxHandler().call(null, parValues, structValues);
                else {
                    // Handle non esistente
                    structValues.putDouble(varStruErrNum, -1D);
                    structValues.putString(varStruErrStr, "Handle non esistente: " + id);
                }
            }
            setVarStruSprixDouble(lpm, varStruErrNum, 0, 0, 0, structValues.getDouble(varStruErrNum));
            setVarStruSprixString(lpm, varStruErrStr, 0, 0, 0, structValues.getString(varStruErrStr));
        }
    }

    /**
     * The handle must not be null.
     */
    public boolean isHandleOfTypeSpecified(Handle handle, int category, int type) {
        return handle._category == category && handle._type == type;
    }

    public boolean isArcInitialized() {
        return _isArcInitialized;
    }

    public boolean isSprixInitialized() {
        return _isSprixInitialized;
    }

    public boolean isSprixLoaded() { return _isSprixLoaded; }

    /**
     * The steps must run in this order: init, log, temp dirs, storage, DB, then each archive and
     * finalizeMARC. If any step throws, _isArcInitialized stays false.
     */
    public void eseguiInizializzazioneArc(String sPercorsoDBDirTemp, String sPercorsoDBDirLog,
                                          String sPercorsoDB, ArrayList nomiArchivi,
                                          ArrayList pathArchivi, boolean logEnabled,
                                          String sPercorsoAppDirTemp,
                                          String sPercorsoSprixDirTemp,
                                          String sPercorsoLOG, PathSet paths) {
        File sPercorsoLOG_File = new File(sPercorsoDB);

        // Init: versione passmobile dell'APP
        init(GlobalInfo.APPMANAGER_VERSION_CODE, AppManager.getInstance().getCurrentInstallation().pxpver);

        // Se dev'essere generato il log allora lo abilito
        if (logEnabled)
            setLog(true);
        else
            setLog(false);

        // Temporanei
        setTempDir(sPercorsoAppDirTemp, sPercorsoDBDirTemp, sPercorsoSprixDirTemp, sPercorsoLOG);

        // Memorizzazione persistente
        setStorageDirs(paths.sPathStoragePersistent);

        // Descrizione archivi
        boolean logSQL = (logEnabled ? true : false);
        setDB(sPercorsoDB, sPercorsoDBDirLog, logSQL);

        // nomiArchivi and pathArchivi are parallel lists. pathArchivi needs at least as many
        // entries as nomiArchivi, or get(i) throws.
        for (int i = 0; i < nomiArchivi.size(); i++) {
            String sNomeMarc = (String)nomiArchivi.get(i);
            String sPercorsoFileMarc = (String)pathArchivi.get(i);

            addMARC(sNomeMarc, sPercorsoFileMarc);
        }

        // This runs after every addMARC, even when the list is empty.
        finalizeMARC();

        _isArcInitialized = true;
    }

    /**
     * nomiExtCollage and pathExtCollage are parallel lists, with the same length rule as the
     * archive lists.
     */
    public void eseguiInizializzazioneExtCollage(ArrayList nomiExtCollage, ArrayList pathExtCollage, boolean isCollageControlloApp) {
        // Estensioni Collage (Collage private)
        for (int i = 0; i < nomiExtCollage.size(); i++) {
            String sNomeExtCollage = (String) nomiExtCollage.get(i);
            String sPercorsoFileExtCollage = (String) pathExtCollage.get(i);

            addCollage(sNomeExtCollage, sPercorsoFileExtCollage, isCollageControlloApp);
        }
    }

    public void setLogEnabled(boolean enabled) {
        // Before archive initialization the call does nothing. Afterwards, exceptions are only
        // logged and do not reach the caller.
        if (isArcInitialized()) {
            //Attivo o disattivo i log Sprix
            try {
                setLog(enabled);
                setDBLog(enabled);
            } catch (Exception e) {
                Log.e("MxRuntime", "Eccezione log: " + e.getMessage());
            }
        }
    }

    public void eseguiInizializzazioneSprix(String dataAzienda, String varGeneraliPath, int livelloLicenzaApp) {
        setVarGeneraliAzienda(dataAzienda, varGeneraliPath);

        // Sincronizzazione campi solo non vuoti
        setGestioneSoloCampiNonVuoti(Preferences.getInstance().isSyncOnlyNotEmptyFields());

        setLivelloLicenzaApp(livelloLicenzaApp);

        // This is set only after all three setters return without throwing.
        _isSprixInitialized = true;
    }

    // Metodo che esegue il pack delle variabili di struttura specifiche per Sprix Mobile
    public String getStrJsonDatiInputSRVCALL() {
        String strRet = _native.getStrJsonDatiInputSRVCALL(_nativeHandle);
        if (strRet==""){
            throw new RuntimeException("" + getErroreStringa());
        }
        return strRet;
    }

    public void clearJsonDatiInputSRVCALL() {
        _native.clearJsonDatiInputSRVCALL(_nativeHandle);
    }

    /**
     * Returns "" on success. On a non-zero code it either throws or returns "(code) message", for
     * example "(3) ..." when the code is 3.
     */
    public String setJsonDatiOutputSRVCALL(String strPathJsonObjRemVar_Out, boolean throwError) {
        int iRet = _native.setJsonDatiOutputSRVCALL(_nativeHandle, strPathJsonObjRemVar_Out);
        String s = "";
        if (iRet != 0) {
            if (throwError)
                throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
            else
                s = "(" + iRet + ") " + getErroreStringa();
        }
        return s;
    }

    public void clearJsonDatiOutputSRVCALL() {
        _native.clearJsonDatiOutputSRVCALL(_nativeHandle);
    }

    public void formJsonToHtml(String inputJsonPath, String inputHEADPath, String outputHTMLPath) {
        int iRet = _native.formJsonToHtml(_nativeHandle, inputJsonPath, inputHEADPath, outputHTMLPath);
        if (iRet != 0) {
            throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
        }
    }

    public void processJsonWithFiles(String sPercorsoJsonInput, String sNomeTagFile, String sPercorsoDirOutput, String sNomeJsonOutput) {
        // This call takes no runtime handle, and its error message has only the code.
        int iRet = _native.processJsonWithFiles(sPercorsoJsonInput, sNomeTagFile, sPercorsoDirOutput, sNomeJsonOutput);
        if (iRet != 0) {
            throw new RuntimeException("(" + iRet + ")");
        }
    }

    public String getGooglemapsGeolocalUrl(String sQueryLink, String sIndirizzo, String sLocalita, String sProvincia, String sCAP, String sISONazione, String sNazione) {
        return _native.getGooglemapsGeolocalUrl(_nativeHandle, sQueryLink, sIndirizzo, sLocalita, sProvincia, sCAP, sISONazione, sNazione);
    }

    public void createJsonSuRecordMMPerSRVSYNCDOC(long lpm, String sGetMM, String sCodConto, int iLivelloDipendenza, boolean bSoloCreatiEModifDaLocale, String sNomeFileJsonOutput) {
        int iRet = _native.createJsonSuRecordMMPerSRVSYNCDOC(_nativeHandle, lpm, sGetMM, sCodConto, iLivelloDipendenza, bSoloCreatiEModifDaLocale, sNomeFileJsonOutput);
        if (iRet != 0)
            throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
    }

    public int getNumDocPerSRVSYNCDOC(String sCodiceArchivio, String sChiaveRecord) {
        int numDoc = _native.getNumDocPerSRVSYNCDOC(_nativeHandle, sCodiceArchivio, sChiaveRecord);

        // Only a positive count is valid. Zero or a negative code throws with that code in
        // brackets.
        if (numDoc > 0)
            return numDoc;
        else
            throw new RuntimeException("(" + numDoc + ") " + getErroreStringa());
    }

    public String getSprixLogFilePath() { return _native.getSprixLogFilePath(_nativeHandle); }

    public void resetSprixLogFile() { _native.resetSprixLogFile(_nativeHandle); }

    /**
     * The three int arguments are indexes. WGET and WSET always pass 0,0,0.
     */
    public interface Prop {
        public Object getProp(String propertyName, int val1, int val2, int val3);
        public void setProp(String propertyName, int val1, int val2, int val3, Object value);
    }
}
