package net.brileria.passmobile;

import android.util.JsonReader;
import android.util.Log;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MxRuntime {
    private HashMap _listExtensions = new HashMap();

    /**
     * Stops every registered extension one after another in HashMap order, which is unspecified,
     * so each may wait up to about 500 ms. Null entries are only logged.
     */
    public void stopListExtensionsAndSleepUntilStopped() {
        Log.e("MxRuntime", "--- stopListExtensionsAndSleepUntilStopped: " + Thread.currentThread() + " ---");
        Iterator it = _listExtensions.entrySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            long listHandle = ((Long) pair.getKey()).longValue();
            ListExtension listExt = (ListExtension) pair.getValue();

            // Fa si che stoppi le estensioni
            if (listExt != null) {
                // i + 1 gives a one-based position in the log.
                Log.e("MxRuntime", "stopListExtensionsAndSleepUntilStopped " + (i + 1) + ": " + listExt._listHandler);
                listExt.stopAndSleepUntilStopped();
            } else {
                Log.e("MxRuntime", "stopListExtensionsAndSleepUntilStopped " + (i + 1) + ": " + listExt);
            }

            i++;
        }
        Log.e("MxRuntime", "----------");
    }

    /**
     * Wraps one runtime handle. Every getter rereads its slot from the runtime before returning,
     * so two calls can see different values. Slots: 0 total, 1 processed, 2 written, 3 finished, 4
     * stopped, 5 stop requested, 6 interruption code. A flag is true only when its slot holds
     * exactly 1.
     */
    public static class ListExtension {
        public static final int TYPE_LIST = 1;
        public static final int TYPE_ITERARC = 2;
        public static final int TIME_SLEEP_CHECK_STOP = 50;
        private MxRuntime _runtime;
        private long _listHandler;
        /**
         * STOP_DELAY is in milliseconds. The loop breaks when the count goes past STOP_ATTEMPTS,
         * before sleeping, so the worst case is 100 sleeps of 5 ms, about 500 ms plus the time
         * spent on state reads.
         */
        private int STOP_DELAY = 5, STOP_ATTEMPTS = 100;
        private int _numRecordTotali, _numRecordProcessati, _numRecordScritti;
        private boolean _isScritturaTerminata, _isScritturaStoppata, _isScritturaDaStoppare, _isScritturaInterrotta;
        private int _codiceScritturaInterrotta;
        private int OK = 0, TRUE = 1;
        private String _stringaScritturaInterrotta;
        /**
         * Only TYPE_LIST and TYPE_ITERARC are handled. With any other type the reads leave the
         * fields at their defaults (0 and false) and the stop request writes nothing.
         */
        private int _type = TYPE_LIST;
        private boolean _isCursorSprixFillArchTableExtStarted = false;
        private boolean _isrun = false;

        public ListExtension(MxRuntime runtime, long listHandler) {
            _runtime = runtime;
            _listHandler = listHandler;
        }

        public ListExtension(MxRuntime runtime, long listHandler, int type) {
            this(runtime, listHandler);
            _type = type;
        }

        public boolean isRun() {
            return _isrun;
        }

        public void setIsRun() {
            _isrun = true;
        }

        public void resetIsRun() {
            _isrun = false;
        }

        public void setCursorSprixFillArchTableExtStarted() {
            _isCursorSprixFillArchTableExtStarted = true;
        }

        public boolean isCursorSprixFillArchTableExtStarted() {
            return _isCursorSprixFillArchTableExtStarted;
        }

        public long getListHandle() {
            return _listHandler;
        }

        public String toString() {
            return getClass().getName() + " listHandle: " + _listHandler;
        }

        /**
         * checkListExtension runs before any slot is read. The interruption read may also fetch
         * the error text.
         */
        private void _readState() {
            // check
            _runtime.checkListExtension(this);

            readNumRecordTotali();
            readNumRecordProcessati();
            readNumRecordScritti();
            readIsScritturaTerminata();
            readIsScritturaStoppata();
            readIsScritturaInterrotta();
            readIsScritturaDaStoppare();
        }

        /**
         * Always returns true; every caller ignores the result.
         */
        private boolean check() {
            return true;
        }

        private int readNumRecordTotali() {
            check();
            if (_type == TYPE_LIST) _numRecordTotali = _runtime.leggiValoreStatoStopTabExt(_listHandler, 0);
            else if (_type == TYPE_ITERARC) _numRecordTotali = _runtime.leggiValoreStatoStopIterArc(_listHandler, 0);
            return _numRecordTotali;
        }

        private int readNumRecordProcessati() {
            check();
            if (_type == TYPE_LIST) _numRecordProcessati = _runtime.leggiValoreStatoStopTabExt(_listHandler, 1);
            else if (_type == TYPE_ITERARC) _numRecordProcessati = _runtime.leggiValoreStatoStopIterArc(_listHandler, 1);
            return _numRecordProcessati;
        }

        private int readNumRecordScritti() {
            check();
            if (_type == TYPE_LIST) _numRecordScritti = _runtime.leggiValoreStatoStopTabExt(_listHandler, 2);
            else if (_type == TYPE_ITERARC) _numRecordScritti = _runtime.leggiValoreStatoStopIterArc(_listHandler, 2);
            return _numRecordScritti;
        }

        private boolean readIsScritturaTerminata() {
            check();
            if (_type == TYPE_LIST) _isScritturaTerminata = _runtime.leggiValoreStatoStopTabExt(_listHandler, 3) == TRUE;
            else if (_type == TYPE_ITERARC) _isScritturaTerminata = _runtime.leggiValoreStatoStopIterArc(_listHandler, 3) == TRUE;
            return _isScritturaTerminata;
        }

        private boolean readIsScritturaStoppata() {
            check();
            if (_type == TYPE_LIST) _isScritturaStoppata = _runtime.leggiValoreStatoStopTabExt(_listHandler, 4) == TRUE;
            else if (_type == TYPE_ITERARC) _isScritturaStoppata = _runtime.leggiValoreStatoStopIterArc(_listHandler, 4) == TRUE;
            return _isScritturaStoppata;
        }

        private boolean readIsScritturaInterrotta() {
            check();
            // Any code other than 0 counts as interrupted. The error text is fetched only then, so
            // the stored text stays null until the first interruption and keeps the last message
            // afterwards.
            if (_type == TYPE_LIST) _codiceScritturaInterrotta = _runtime.leggiValoreStatoStopTabExt(_listHandler, 6);
            else if (_type == TYPE_ITERARC) _codiceScritturaInterrotta = _runtime.leggiValoreStatoStopIterArc(_listHandler, 6);
            _isScritturaInterrotta = _codiceScritturaInterrotta != OK;

            if (_isScritturaInterrotta) {
                _stringaScritturaInterrotta = _runtime.leggiStringaErroreSuFillList(_listHandler);
            }
            return _isScritturaInterrotta;
        }

        private boolean readIsScritturaDaStoppare() {
            check();
            if (_type == TYPE_LIST) _isScritturaDaStoppare = _runtime.leggiValoreStatoStopTabExt(_listHandler, 5) == TRUE;
            else if (_type == TYPE_ITERARC) _isScritturaDaStoppare = _runtime.leggiValoreStatoStopIterArc(_listHandler, 5) == TRUE;
            return _isScritturaDaStoppare;
        }

        /**
         * Writes 1 to slot 5. Nothing in this class sets it back.
         */
        private void scriviIsScritturaDaStoppare() {
            if (_type == TYPE_LIST) _runtime.aggiornaValoreStatoStopTabExt(_listHandler, 5, TRUE);
            else if (_type == TYPE_ITERARC) _runtime.aggiornaValoreStatoStopIterArc(_listHandler, 5, TRUE);
        }

        public void stop() {
            check();
            scriviIsScritturaDaStoppare();
        }

        public void stopAndSleepUntilStopped() {
            stopAndSleepUntilStopped(true);
        }

        /**
         * Order matters: a total of -1 or an already finished write returns before the stop
         * request is written. With sleep false, only the request is written. Otherwise polling
         * ends when the write is finished or stopped, or after STOP_ATTEMPTS tries. Every
         * Throwable, including one from the runtime reads, is logged here and never reaches the
         * caller.
         */
        public void stopAndSleepUntilStopped(boolean sleep) {
            try {
                Log.e("MxRuntime", "stopAndSleepUntilStopped() start");
                if (getNumRecordTotali() == -1) {
                    Log.e("MxRuntime", "stopAndSleepUntilStopped() _numRecordTotali == -1");
                    return;
                }

                if (isScritturaTerminata()) {
                    Log.e("MxRuntime", "stopAndSleepUntilStopped() isScritturaTerminata");
                    return;
                }

                stop();

                if (!sleep) return;

                int countAttempts = 0;
                while (!isScritturaTerminata()) {
                    if (isScritturaStoppata()) break;

                    countAttempts++;
                    if (countAttempts > STOP_ATTEMPTS) {
                        Log.e("MxRuntime", "stopAndSleepUntilStopped(). Superato limite di tentativi: " + countAttempts);
                        break;
                    }

                    try {
                        Thread.sleep(STOP_DELAY);
                    } catch (Exception e) {
                        // An interrupted sleep only logs; the loop goes on and still counts toward
                        // the attempt limit.
                        Log.e("MxRuntime", "stopAndSleepUntilStopped() tentativo: " + countAttempts);
                    }
                }
                Log.e("MxRuntime", "stopAndSleepUntilStopped() end");
            } catch (Throwable t) {
                Log.e("MxRuntime", "stopAndSleepUntilStopped() exception: " + Log.getStackTraceString(t));
            }
        }

        /**
         * Acts only for TYPE_LIST; for TYPE_ITERARC it does nothing.
         */
        public void clearState() {
            if (_type == TYPE_LIST) _runtime.azzeraStatoListaTabExt(_listHandler);
        }

        public int getNumRecordTotali() {
            readNumRecordTotali();
            return _numRecordTotali;
        }

        public int getNumRecordProcessati() {
            readNumRecordProcessati();
            return _numRecordProcessati;
        }

        public int getNumRecordScritti() {
            readNumRecordScritti();
            return _numRecordScritti;
        }

        /**
         * When processed equals total, it returns 100 while the write is not finished, and the
         * caller's endValue once it is. Otherwise the share is truncated, e.g. 25 of 200 gives
         * 12.5, returned as 12.
         */
        public int getPercentNumRecordProcessati(int endValue) {
            if (getNumRecordProcessati() == getNumRecordTotali()) {
                endValue = !isScritturaTerminata() ? 100 : endValue;
            } else {
                endValue = (int) (((float) getNumRecordProcessati() / (float) getNumRecordTotali()) * 100);
            }

            return endValue;
        }

        public boolean isScritturaTerminata() {
            readIsScritturaTerminata();
            return _isScritturaTerminata;
        }

        public boolean isScritturaStoppata() {
            readIsScritturaStoppata();
            return _isScritturaStoppata;
        }

        public boolean isScritturaInterrotta() {
            readIsScritturaInterrotta();
            return _isScritturaInterrotta;
        }

        public int getCodiceScritturaInterrotta() {
            readIsScritturaInterrotta();
            return _codiceScritturaInterrotta;
        }

        public String getStringaScritturaInterrotta() {
            readIsScritturaInterrotta();
            return _stringaScritturaInterrotta;
        }

        public boolean isScritturaDaStoppare() {
            readIsScritturaDaStoppare();
            return _isScritturaDaStoppare;
        }

        /**
         * Returns false at once when no stop was requested. Once one was, it polls every 50 ms
         * with no attempt limit and returns only when the stopped flag reads 1.
         */
        public boolean isScritturaStoppataConCheckDaStoppare() {
            boolean stoppata = false;

            if (isScritturaDaStoppare()) {
                while (true) {
                    if (isScritturaStoppata()) {
                        stoppata = true;
                        break;
                    } else {
                        try {
                            java.lang.Thread.sleep(50);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            return stoppata;
        }

        public String getStateString() {
            _readState();

            StringBuilder sb = new StringBuilder();
            sb.append("numRecordTotali: ").append(_numRecordTotali);
            sb.append(", numRecordProcessati: ").append(_numRecordProcessati);
            sb.append(", numRecordScritti: ").append(_numRecordScritti);
            sb.append(", isScritturaTerminata: ").append(_isScritturaTerminata);
            sb.append(", isScritturaStoppata: ").append(_isScritturaStoppata);
            sb.append(", isScritturaDaStoppare: ").append(_isScritturaDaStoppare);
            return sb.toString();
        }

    }

    /**
     * An empty op string marks the end of iteration. A parsed element without an "op" key stays
     * undefined and ends eseguiFunzioniGUI early.
     */
    public class SpxOnlineGuiOp {
        public static final String OP_UNDEFINED = "";
        public static final String TYPE_UNDEFINED = "";
        public static final String OP_CREATE = "CREATE";
        public static final String OP_DESTROY = "DESTROY";
        public static final String OP_CHANGE = "CHANGE";
        public static final String OP_SHOW = "SHOW";
        public static final String TYPE_FORM = "FORM";
        public static final String TYPE_INPUT = "INPUT";
        public static final String TYPE_LIST = "LIST";
        public static final String TYPE_DIALOG = "DIALOG";
        public long lpm;
        public String op = OP_UNDEFINED;
        public String type = TYPE_UNDEFINED;
        public int id;
        public String userId;
        public ValParList parValues = new ValParList();
        public ValVarStructList structValues = new ValVarStructList();
        public boolean show;

        public boolean isUndefined() {
            return op.equals(OP_UNDEFINED);
        }

        public boolean isDefined() {
            return !isUndefined();
        }
    }

    public class SpxOnlineJSONOpIterator {

        private String _json;
        private JsonReader _jsonReader;
        private ArrayList<SpxOnlineGuiOp> _ops = new ArrayList<SpxOnlineGuiOp>();
        private int _opsIndex = -1;

        /**
         * Parses every op eagerly. Each array element must be an object. Keys starting with "_W"
         * go into structValues as strings under their raw name, and any other unknown key throws.
         * All parse errors surface as RuntimeException.
         */
        public SpxOnlineJSONOpIterator(String json) {

            _json = json;
            _jsonReader = new JsonReader(new StringReader(json));

            try {
                _jsonReader.beginObject();
                _jsonReader.beginArray();

                //ops
                while (_jsonReader.hasNext()) {
                    _jsonReader.beginObject();
                    SpxOnlineGuiOp op = new SpxOnlineGuiOp();

                    //riga dell'array
                    while (_jsonReader.hasNext()) {
                        String name = _jsonReader.nextName();

                        if (name.equals("type")) {
                            op.type = _jsonReader.nextString();
                        } else if (name.equals("op")) {
                            op.op = _jsonReader.nextString();
                        } else if (name.equals("id")) {
                            op.id = _jsonReader.nextInt();
                        } else if (name.equals("userId")) {
                            op.userId = _jsonReader.nextString();
                            // Appended on every occurrence, so a repeated "userId" adds one entry
                            // per occurrence while the field keeps the last value.
                            op.parValues.put(op.userId);
                        } else if (name.equals("lpm")) {
                            op.lpm = _jsonReader.nextLong();
                        } else if (!name.startsWith("_W"))
                            throw new RuntimeException("Campo non gestito: " + name);
                        else {
                            String value = _jsonReader.nextString();
                            op.structValues.put(name, value);
                        }
                    }
                    _ops.add(op);
                    // The reader is left inside the array; nextOp closes the array and root object
                    // once the ops run out.
                    _jsonReader.endObject(); // ogni riga dell'array
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the parsed ops in order, then an undefined op. The closing steps run on every
         * undefined result, so callers stop at the first one.
         */
        public SpxOnlineGuiOp nextOp() {
            SpxOnlineGuiOp op = new SpxOnlineGuiOp();
            op = readNextOp(op);

            if (op.isUndefined()) {
                try {
                    _jsonReader.endArray(); // array sul campo ops
                    _jsonReader.endObject(); // object radice
                    _jsonReader.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return op;
        }

        /**
         * The index advances on every call, even past the end, so once the ops run out every call
         * returns the empty op passed in.
         */
        private SpxOnlineGuiOp readNextOp(SpxOnlineGuiOp op) {
            _opsIndex++;
            if (_ops.size() > _opsIndex)
                return _ops.get(_opsIndex);

            return op;
        }
    }

    public class SpxOnlineHandler {
        private MxRuntime _runtime;

        private SpxOnlineHandler _spxOnlineHandler = null;


        public SpxOnlineHandler(MxRuntime runtime) {
            _runtime = runtime;
        }

        public void eseguiFunzioneSysErr(String sFunzione, String sMessaggio, int iEsci) {
            _runtime.eseguiFunzioneSysErr(sFunzione, sMessaggio, iEsci);
        }

        private void disattivaGuiChangeListener() {
            _runtime.disattivaGuiChangeListener();
        }

        private void attivaGuiChangeListener() {
            _runtime.attivaGuiChangeListener();
        }

        /**
         * Ops run as they are read. An unknown op throws after the earlier ops have already run,
         * and the remaining ones are skipped.
         */
        public void eseguiFunzioniGUI(String jsonString) {
            SpxOnlineGuiOp op = null;

            SpxOnlineJSONOpIterator iterator = new SpxOnlineJSONOpIterator(jsonString);

            while (true) {
                op = iterator.nextOp();

                if (op.isUndefined())
                    break;

                if (op.op.equals(SpxOnlineGuiOp.OP_CREATE))
                    eseguiFunzioneGUICreate(op);
                else if (op.op.equals(SpxOnlineGuiOp.OP_DESTROY))
                    eseguiFunzioneGUIDestroy(op);
                else if (op.op.equals(SpxOnlineGuiOp.OP_CHANGE))
                    eseguiFunzioneGUIChange(op);
                else if (op.op.equals(SpxOnlineGuiOp.OP_SHOW))
                    eseguiFunzioneGUIShow(op);
                else
                    throw new RuntimeException("Operazione grafica non gestita: " + op.op);
            }
        }

        /**
         * Type names are compared case-sensitively; an unknown type throws.
         */
        private void eseguiFunzioneGUICreate(SpxOnlineGuiOp op) {
            String type = op.type;
            if (type.equals(SpxOnlineGuiOp.TYPE_FORM))
                _runtime.WCREATEFORM_ONLINE(op.lpm, op.parValues, op.structValues, op.id);
            else if (type.equals(SpxOnlineGuiOp.TYPE_INPUT))
                _runtime.WCREATEINPUT_ONLINE(op.lpm, op.parValues, op.structValues, op.id);
            else if (type.equals(SpxOnlineGuiOp.TYPE_LIST))
                _runtime.WCREATELIST_ONLINE(op.lpm, op.parValues, op.structValues, op.id);
            else if (type.equals(SpxOnlineGuiOp.TYPE_DIALOG))
                _runtime.WCREATEDIALOG_ONLINE(op.lpm, op.parValues, op.structValues, op.id);
            else
                throw new RuntimeException("Tipo non gestito per creazione oggetto: " + type);
        }

        private void eseguiFunzioneGUIDestroy(SpxOnlineGuiOp op) {

        }

        private void eseguiFunzioneGUIChange(SpxOnlineGuiOp op) {

        }

        private void eseguiFunzioneGUIShow(SpxOnlineGuiOp op) {

        }



    }

    /**
     * codiceAppEstensione is the file name up to the first underscore, and only for extension
     * types. For example, path "/m/ABC_list.zip" gives "ABC". A name without an underscore, or a
     * SPRIX_MOBILE module, gives "".
     */
    public static class Module {
        public static final int SPRIX_MOBILE = 1;
        public static final int ESTENSIONE_SPRIX_MOBILE = 2;
        public static final int ESTENSIONE_COLLAGE_MOBILE = 3;
        public static final String SPRIX_MOBILE_FOR_USER = "Sprix Mobile";
        public static final String ESTENSIONE_SPRIX_MOBILE_FOR_USER = "Estensione Sprix Mobile";
        public static final String ESTENSIONI_SPRIX_MOBILE_FOR_USER = "Estensioni Sprix Mobile";
        public static final String ESTENSIONE_COLLAGE_MOBILE_FOR_USER = "Estensione Collage Mobile";
        public static final String ESTENSIONI_COLLAGE_MOBILE_FOR_USER = "Estensioni Collage Mobile";
        public static final String COLLAGE_MOBILE_FOR_USER = "Collage Mobile";

        public int type;
        public String name;
        public String path;
        public int orderValue;
        private String fileName;
        private String codiceAppEstensione;


        public Module(int type, String name, String path, int ordervalue) {
            this.type = type;
            this.name = name;
            this.path = path;
            orderValue = ordervalue;

            fileName = getFileName();

            codiceAppEstensione = "";
            if (type == ESTENSIONE_SPRIX_MOBILE || type == ESTENSIONE_COLLAGE_MOBILE) {
                int i = fileName.indexOf("_");
                if (i != -1) {
                    String s = fileName.substring(0, i);
                    codiceAppEstensione = s;
                }
            }
        }

        public int getOrderValue() {
            return orderValue;
        }

        /**
         * Recomputed from the current public path, so it can differ from the name cached in the
         * constructor if path changes later.
         */
        public String getFileName() {
            File f = new File(path);
            return f.getName();
        }

        /**
         * Any type other than the two extension types is reported as SPRIX_MOBILE_FOR_USER.
         */
        public String getTypeForUser() {
            return type == ESTENSIONE_SPRIX_MOBILE ? ESTENSIONE_SPRIX_MOBILE_FOR_USER :
                    type == ESTENSIONE_COLLAGE_MOBILE ? ESTENSIONE_COLLAGE_MOBILE_FOR_USER :
                            SPRIX_MOBILE_FOR_USER;
        }

        public String getCodiceAppEstensione() {
            return codiceAppEstensione;
        }
    }

    /**
     * Every path starts as "", not null.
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
     * Properties are addressed by name plus three indices.
     */
    public interface Prop {

        void setProp(String name, int dim1, int dim2, int dim3, Object value);

        Object getProp(String name, int dim1, int dim2, int dim3);
    }

    /**
     * Positional values. A value read back through the wrong getter fails the cast with
     * ClassCastException, and an index past the end throws.
     */
    public static class ValParList {
        ArrayList _values = new ArrayList();

        public int size() {
            return _values.size();
        }

        public void clear() {
            _values.clear();
        }

        private void put(Object value) {
            _values.add(value);
        }

        public void putString(String value) {
            put(value);
        }

        public void putDouble(double value) {
            put(value);
        }

        private Object get(int index) {
            Object value = _values.get(index);
            return value;
        }

        public String getString(int index) {
            Object value = get(index);
            String valueString = (String) value;
            return valueString;
        }

        public double getDouble(int index) {
            Object value = get(index);
            double valueDouble = (double) value;
            return valueDouble;
        }

        private class ValPar {
            String type;
            Object value;
        }
    }

    /**
     * Numeric keys have the form "id,dim1,dim2,dim3", e.g. id 7 with dims 1, 0, 2 gives "7,1,0,2".
     * The single-id overloads use dims 0,0,0, so they share a slot with the full form. Raw "_W"
     * keys from JSON never match numeric keys.
     */
    public static class ValVarStructList {
        private static final String keySeparator = ",";
        private HashMap _values = new HashMap();

        public int size() {
            return _values.size();
        }

        public void clear() {
            _values.clear();
        }

        private String getKey(int idVarStruct, int dim1, int dim2, int dim3) {
            return String.valueOf(idVarStruct) + keySeparator + dim1 + keySeparator + dim2 + keySeparator + dim3;
        }

        public void put(String key, Object value) {
            _values.put(key, value);
        }

        public void putString(String key, String value) {
            put(key, value);
        }

        public void putString(int idVarStruct, String value) {
            putString(idVarStruct, 0, 0, 0, value);
        }

        public void putString(int idVarStruct, int dim1, int dim2, int dim3, String value) {
            String key = getKey(idVarStruct, dim1, dim2, dim3);
            putString(key, value);
        }

        public void putDouble(String key, double value) {
            put(key, value);
        }

        public void putDouble(int idVarStruct, double value) {
            putDouble(idVarStruct, 0, 0, 0, value);
        }

        public void putDouble(int idVarStruct, int dim1, int dim2, int dim3, double value) {
            String key = getKey(idVarStruct, dim1, dim2, dim3);
            putDouble(key, value);
        }

        public Object get(String key) {
            return _values.get(key);
        }

        /**
         * A missing key gives "", never null.
         */
        public String getString(String key) {
            Object value = get(key);
            if (value != null) {
                String valueString = (String) value;
                return valueString;
            }
            return "";
        }

        public String getString(int idVarStruct) {
            return getString(idVarStruct, 0, 0, 0);
        }

        public String getString(int idVarStruct, int dim1, int dim2, int dim3) {
            String key = getKey(idVarStruct, dim1, dim2, dim3);
            return getString(key);
        }

        /**
         * A missing key gives 0. A value stored as a string, as every JSON "_W" value is, fails
         * the cast with ClassCastException.
         */
        public double getDouble(String key) {
            Object value = get(key);
            if (value != null) {
                double valueDouble = (double) value;
                return valueDouble;
            }
            return 0;
        }

        public double getDouble(int idVarStruct) {
            return getDouble(idVarStruct, 0, 0, 0);
        }

        public double getDouble(int idVarStruct, int dim1, int dim2, int dim3) {
            String key = getKey(idVarStruct, dim1, dim2, dim3);
            return getDouble(key);
        }

    }
}
