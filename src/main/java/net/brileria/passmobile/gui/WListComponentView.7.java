package net.brileria.passmobile.gui;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MSxObjectBuilder;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.proprietaLista.ProprietaLista;

/**
 * Keeps the list state: the adapter (archive or array), the header filter and order controls, and
 * the database cursors it opens.
 */
public class WListComponentView implements MxRuntime.Prop{

    // Riferimento al contesto applicativo
    private static Context context;

    // Riferimento alla tavolozza laterale
    private WInputView linkedInputView;

    // Riferimento allo LP
    private int _handleId;
    // Riferimento al nome dell'archivio
    private String _arcname;

    // Riferimento al ZONESTART
    private  String _parentZn;

    // Riferimento all'id della lista
    private String userListIdSprix;

    // Adapter della lista su archivio esteso
    private ArcExtAdapter arcExtAdapter;
    // Adapter della lista su array
    private CustomAdapter arrayAdapter;

    // Viste della lista
    private GridView gridView;
    private ListView listView;

    // Proprieta' della lista
    private ProprietaLista mProprietaLista;

    // Riferimento agli spinner di header
    private Spinner ordFieldSpinner = null;
    // Riferimento al button direzione ordinamento
    private DirOrderButton ordButton = null;
    // Riferimento alla search view
    private SearchView headerListSearchView = null;

    // Lista dei cursori aperti
    private ArrayList _cursors = new ArrayList();

    // Database
    private SQLiteDatabase db;
    // Cursore query
    private SQLiteCursor cursor;

    // Controllo per l'esecuzione del filtro e dell'ordinamento
    private boolean _isDoFilterAndOrderListEnabled = false;
    // Indice dell'ordinamento iniziale
    private int _indexOrderIniziale = -1;
    // Flag ordinamento iniziale asc / desc
    private boolean _orderInizialeIsAsc;
    // Lista dei campi di riga dell'archivio
    private ArrayList<String> _campiRigaArcList;
    // Stringhe formattazioni campi di riga
    private ArrayList<String> _campiRigaFmtVal;

    // Nome colonna ROWID
    private String _rowIdColumnNameAlias = "rowid";

    // Nome campo che per ciascuna riga identifica l'icona associata
    private String _arcFieldForRowIcon;

    // Thread di esecuzione di una query con il filtro in memoria
    private class QueryThread extends Thread {
        protected boolean _stopQuery = false;
        protected boolean _closeCursor = false;
        protected HashMap positionToCursorPositions = new HashMap<>();
        protected HashMap positionToCursorPositionsFiltered = new HashMap<>();
        protected HashMap<Integer, RecordExtension> cursorPositionToFieldExtensions = new HashMap<>();
        protected ArcExtAdapter _adapter;

        public QueryThread(ArcExtAdapter adapter) {
            _adapter = adapter;
        }

        /**
         * The flag is read by the worker through the synchronized isQueryStopped(), so the UI
         * thread's write is visible to it.
         */
        public synchronized void stopQuery(boolean closeCursor) {
            _stopQuery = true;
        }

        public synchronized void closeCursorOnStopQuery() {
            _closeCursor = true;
        }

        public synchronized boolean isQueryStopped() {
            return _stopQuery;
        }

        public synchronized boolean isCursorToClose() {
            return _closeCursor;
        }
    }

    // Campi estesi di un record
    private class RecordExtension {
        public int orderIndex = -1;
        public ArrayList extension = new ArrayList<>();
    }

    /**
     * Converts a typed archive value to display text. The value and the type must be non-null. An
     * unhandled type is logged and returns null. A failed DATA, DATAORA or NUMERO conversion falls
     * back to value.toString().
     */
    public static String getGuiStringFromArcFieldValue(Object value, String marcFieldType, int marcFieldNumDec, String format) {
        String ret = null;
        boolean isErrore = false;

        if (marcFieldType.equals("STRINGA")) {
            ret = value.toString();

        } else if (marcFieldType.equals("PATHFILE")) {
            ret = value.toString();

        } else if (marcFieldType.equals("DATA")) {
            try {
                ret = GlobalUtils.getDataDDMMYYYYFromYYYYMMDD(value.toString());
            } catch(Exception e) {
                isErrore = true;
                GlobalUtils.log('e', "PM_WLISTCOMPONENTVIEW", e.getMessage());
            }

        } else if (marcFieldType.equals("DATAORA")) {
            try {
                ret = GlobalUtils.getDataOraDDMMYYYYhhmmssFromYYYYMMDDhhmmss(value.toString());
            } catch(Exception e) {
                isErrore = true;
                GlobalUtils.log('e', "PM_WLISTCOMPONENTVIEW", e.getMessage());
            }

        } else if (marcFieldType.equals("NUMERO")) {
            if (Double.parseDouble(value.toString()) == 5.325) {
                int pppp=0;
                pppp++;
            }

            // Ottiene dal formato il numero di decimali, il prefisso e il suffisso
            DoubleFormat dblFmt = new DoubleFormat(format, null);
            String valPM2 = dblFmt.valueFormat;

            // A decimal count from the format overrides the field's own. For example, a field with
            // 2 decimals shown with a format giving 0 decimals uses the integer branch.
            int numDec = marcFieldNumDec;
            if (dblFmt.numDec != -1) {
                if (marcFieldNumDec != dblFmt.numDec) {
                }
                numDec = dblFmt.numDec;
            }

            // The integer branch uses %,d outside the try, so the value must be an integral type
            // such as Long here. A Double would throw instead of falling back to value.toString().
            if (numDec == 0) {
                // A valueFormat starting with "." turns on the grouping separator of the default
                // locale. For example, 1234567 becomes "1,234,567" in an English locale.
                if (valPM2.startsWith(".")) {
                    // Intero con separatore
                    ret = String.format("%,d", value);
                } else {
                    // Intero senza separatore
                    ret = value.toString();
                }

            } else if (numDec > 0) {
                try {
                    // SQLite INTEGER columns arrive as Long, and %f rejects a Long, so the value
                    // is converted to double first. For example, 1234 with 2 decimals and grouping
                    // becomes "1,234.00".
                    if (value instanceof Long) {
                        boolean formatAsSprixPrint = false;

                        if (valPM2.startsWith(".")) {
                            if (formatAsSprixPrint) {
                                ret = String.format("%,d", value);
                            } else {
                                ret = String.format("%,." + numDec + "f", ((Long) value).doubleValue());
                            }

                        } else {
                            if (formatAsSprixPrint) {
                                ret = value.toString();
                            } else {
                                ret = String.format("%." + numDec + "f", ((Long) value).doubleValue());
                            }
                        }

                    } else {
                        if (valPM2.startsWith(".")) {
                            ret = String.format("%,." + numDec + "f", value);
                        } else {
                            ret = String.format("%." + numDec + "f", value);
                        }
                    }
                } catch (Exception e) {
                    isErrore = true;
                    GlobalUtils.log('e', "PM_WLISTCOMPONENTVIEW", e.getMessage());
                }
            }

            // Aggiunge prefisso e suffisso del formato
            if (!isErrore) {
                if (dblFmt.hasPrefix()) {
                    ret = dblFmt.prefix + ret;
                }
                if (dblFmt.hasSuffix()) {
                    ret = ret + dblFmt.suffix;
                }
            }

        } else if (marcFieldType.equals("PROGR")) {
            ret = value.toString();

        } else {
            Log.e("PM_WLISTCOMPONENTVIEW", "Tipo non gestito: " + marcFieldType);
        }
        if (isErrore) {
            ret = value.toString();
        }

        return ret;
    }

    /**
     * Only DATA values are converted. On a conversion error, the string is returned unchanged.
     */
    private String getGuiStringFromArcFieldString(String value, String marcFieldType) {
        if (marcFieldType.equals("DATA")) {
            try {
                value = GlobalUtils.getDataDDMMYYYYFromYYYYMMDD(value);
            } catch(Exception e) {
                boolean isErrore = true;
                GlobalUtils.log('e', "PM_WLISTCOMPONENTVIEW", e.getMessage());
            }
        }

        return value;
    }

    public MxDBObject loadMarc(String arcName) {
        String marcPath = AppManager.getInstance().getApp().getMarcPathFromArcName(arcName);
        MxDBObject marc = (new MSxObjectBuilder()).createFromIni(marcPath);
        return marc;
    }


    // Restituisce true se l'archivio e' in scrittura e false se in sola lettura
    public boolean isArchivioLetturaScrittura(String arcName, MxDBObject marc) {
        boolean ret = false;

        // Apertura del marc se non fornito
        if (marc == null) {
            String marcPath = AppManager.getInstance().getApp().getMarcPathFromArcName(arcName);
            marc = (new MSxObjectBuilder()).createFromIni(marcPath);
        }

        // Si usa la sezione ID per recuperare il tipo di archivio
        String[] marcSections = marc.getPropertyNames();
        for (int j = 0; j < marcSections.length; j++) {
            MxDBObject section = (MxDBObject) marc.getPropertyValue(marcSections[j]);
            if (!section.getName().startsWith("ID")) {
                continue;
            }

            String tipoArc = (String)section.getPropertyValue("Tipo");

            if (tipoArc.equals("T")) {
                // Archivio in sola lettura
                ret = false;
            } else if (tipoArc.equals("A")) {
                // Archivio in scrittura
                ret = true;
            } else {
                // Errore
                throw new RuntimeException("Tipo archivio non gestito: " + tipoArc);
            }

            break;
        }

        return ret;
    }

    // Utilizza l'applicazione
    private MxDBObject getArcFieldPropFromSprixName(String arcName, String fieldName) {
        return getArcFieldPropFromSprixName(arcName, fieldName, null);
    }

    // Utilizza l'applicazione
    private MxDBObject getArcFieldPropFromSprixName(String arcName, String fieldName, MxDBObject marc) {
        MxDBObject ret = null;

        ret = AppManager.getInstance().getApp().getMarcFieldFromSprixName(arcName, fieldName, marc);

        return ret;
    }

    private CustomAdapter getArrayAdapter() {
        return arrayAdapter;
    }

    // Metodo da usare sempre per l'esecuzione delle query sul database
    private SQLiteCursor execQueryOnDb(Context context, String path, String query) {
        GlobalUtils.log('d', "PM_WLISTCOMPONENTVIEW", query);

        // Apri il database se chiuso
        if (db == null || !db.isOpen()) {
            if (db != null && !db.isOpen()) {
                Log.e("PM_WLISTCOMPONENTVIEW", "Riapertura database");
            }
            db = GlobalUtils.openDatabase(path);
        }

        // Esegui e aggiungi il cursore
        SQLiteCursor anotherCursor = (SQLiteCursor) db.rawQuery(query, null);
        _cursors.add(anotherCursor);
        cursor = anotherCursor;

        // Abilita il filtro e ordinamento lista
        setDoFilterAndOrderListEnabled(true);

        return cursor;
    }

    // Restituisce il numero di righe della tabella
    private long execQueryCount(Context context, String path, String tableName) {
        String colName = "rowcount";

        // Esegui la query
        String query = "SELECT COUNT(*) AS " + colName + " FROM " + tableName;
        ArrayList rows = execQueryOnDbToList(context, path, query);

        long count = -1;

        // Assegna il risultato
        for (int i = 0; i < rows.size(); i++) {
            MxDBObject row = (MxDBObject) rows.get(i);

            Long number = (Long) row.getPropertyValue(colName);
            count = number;
        }

        return count;
    }

    private ArrayList execQueryColumnNames(Context context, String path, String tableName) {
        // Esegui la query
        String query = "PRAGMA table_info("+tableName+")";
        ArrayList rows = execQueryOnDbToList(context, path, query);

        ArrayList columnNames = new ArrayList();

        // Assegna il risultato
        for (int i = 0; i < rows.size(); i++) {
            MxDBObject row = (MxDBObject) rows.get(i);

            String colName = (String) row.getPropertyValue("name");
            columnNames.add(colName);
        }

        return columnNames;
    }

    // Esegue una query sul database e ne restituisce le righe
    private ArrayList execQueryOnDbToList(Context context, String path, String query) {
        // Restituisci una lista di righe
        ArrayList rowsList = new ArrayList();

        boolean log = false;

        GlobalUtils.log('d', "PM_WLISTCOMPONENTVIEW", query);

        // Apri database
        SQLiteDatabase dbCurrent = GlobalUtils.openDatabase(path);
        SQLiteCursor cursorCurrent = (SQLiteCursor) dbCurrent.rawQuery(query, null);

        // Aggiungi il cursore
        _cursors.add(cursorCurrent);

        // Cursore query
        SQLiteCursor c = cursorCurrent;

        int r = 0;
        while (c.moveToNext()) {
            MxDBObject row = null;

            if (log) {
                Log.w("PM_WLISTCOMPONENTVIEW", "Numero riga "+r);
            } else {
                row = new MxDBObject();
            }

            int count = c.getColumnCount();

            for (int i = 0; i < count; i++) {
                if (r == 0 && log) {
                    Log.w("PM_WLISTCOMPONENTVIEW", "Nome colonna "+i+": "+c.getColumnName(i));
                }
                String columnName = c.getColumnName(i);

                if (log) {
                    // Metadati
                    Log.w("PM_WLISTCOMPONENTVIEW", "Tipo valore "+i+": "+c.getType(i));

                    // Valore
                    Log.w("PM_WLISTCOMPONENTVIEW", "Valore "+i+": "+getFieldValue(c, i));

                } else {
                    Object value = getFieldValue(c, i);
                    row.setPropertyValue(columnName, value);
                }
            }

            // Aggiungi riga alla lista
            rowsList.add(row);

            r++;
        }

        // Chiudi cursore
        c.close();

        // Restituisci i dati
        return rowsList;
    }

    // Recupera il valore di un campo in base al tipo della colonna
    private Object getFieldValue(Cursor cursor, int index) {
        // Valore
        Object value = null;
        // Tipo
        int type = cursor.getType(index);

        // Controlla il valore null
        if (cursor.isNull(index) || type == cursor.FIELD_TYPE_NULL) {
            value = null;

        } else {
            // INTEGER columns become Long and FLOAT columns become Double. The NUMERO formatting
            // relies on this and treats Long separately.
            if (type == cursor.FIELD_TYPE_INTEGER) {
                value = cursor.getLong(index);

            } else if (type == cursor.FIELD_TYPE_FLOAT) {
                value = cursor.getDouble(index);

            } else if (type == cursor.FIELD_TYPE_STRING) {
                value = cursor.getString(index);

            } else if (type == cursor.FIELD_TYPE_BLOB) {
                value = cursor.getBlob(index);
            }
        }

        return value;
    }

    /**
     * The runnable runs on this worker thread after the fill, not on the UI thread. Any UI work
     * inside it has to be posted by the runnable itself.
     */
    private void execCursorSprixFillArchTableExtWithNewThread(final int handleId, final Runnable runnable) {
        // Definisci un thread: la cursorSprixFillArchTableExt() non ha una durata breve
        Thread t = new Thread() {
            @Override
            public void run() {
                MxRuntime.getRuntime().cursorSprixFillArchTableExt(handleId, 0);

                if ( runnable != null ) {
                    runnable.run();
                }
            }
        };

        // Metti in esecuzione il thread utilizzando il metodo start() (NON il metodo run() che andrebbe a bloccare l'interfaccia)
        t.start();
    }

    // Esegue una query sul database con un nuovo thread
    private void execQueryOnDbWithNewThread(final String query, final Runnable runnable) {
        // Definisci la classe che estende Thread
        QueryThread t = new QueryThread(arcExtAdapter) {
            // Posts the adapter update to the UI thread and blocks this worker until it has run,
            // so the worker never keeps filling the maps while the UI copies them. The worker
            // holds the monitor from before the post until wait() releases it, and the UI runnable
            // needs that monitor to notify, so the notify cannot come before the wait. Nothing is
            // posted once closeCursorOnStopQuery() has been called.
            private void updateUI(Runnable runnable) {
                // Aggiorna l'interfaccia: sincronizza il thread corrente con quello UI
                if (!isCursorToClose()) {
                    try {
                        final Object monitor = new Object();
                        synchronized (monitor) {
                            (GuiHandler.getInstance().getInnerAppActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Imposta i dati sull'adapter
                                    arcExtAdapter._numRighe = positionToCursorPositionsFiltered.size();
                                    arcExtAdapter.positionToCursorPositions.clear();
                                    arcExtAdapter.positionToCursorPositions.putAll(positionToCursorPositionsFiltered);

                                    arcExtAdapter.cursorPositionToFieldExtensions.clear();
                                    arcExtAdapter.cursorPositionToFieldExtensions.putAll(cursorPositionToFieldExtensions);

                                    // Riapre il cursore dell'adapter
                                    SQLiteCursor cursor2 = execQueryOnDb(context, GlobalSettings.DB_PATH, query);
                                    if (arcExtAdapter.cursor != null) {
                                        arcExtAdapter.cursor.close();
                                    }
                                    arcExtAdapter.cursor = cursor2;

                                    // Esegui il runnable
                                    runnable.run();

                                    // Notifica la fine dell'aggiornamento al thread da cui e' partita
                                    synchronized (monitor) {
                                        monitor.notify();
                                    }
                                }
                            });

                            // Blocca il thread corrente fino al termine dell'aggiornamento
                            monitor.wait();
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void run() {
                try {
                    // Esegui la query
                    SQLiteCursor cursor = execQueryOnDb(context, GlobalSettings.DB_PATH, query);

                    int count = cursor.getCount();

                    int partialCount = 0;
                    int position = 0;

                    // Eseguo il filtro in memoria
                    String filter = arcExtAdapter.filterInMemory;

                    ArrayList filterWords = new ArrayList();
                    // A null or empty filter gives no words, so every row fetched by rowid passes.
                    if (filter != null && filter.length() > 0) {
                        // Estraggo le parti separate dagli spazi
                        String filterLC = GlobalUtils.removeAccents(filter, true);
                        StringTokenizer filterTokenizer = new StringTokenizer(filterLC);
                        while(filterTokenizer.hasMoreTokens()) {
                            filterWords.add(filterTokenizer.nextToken());
                        }
                    }

                    boolean updateList = false;

                    while (cursor.moveToNext()) {
                        // Posiziona il record Sprix sulla riga del cursore
                        int columnIndex = cursor.getColumnIndex(_rowIdColumnNameAlias);
                        if (columnIndex != -1 && MxRuntime.getRuntime().cursorSprixFetchArchRowByRowID(_handleId, cursor.getLong(columnIndex))) {

                            // Recupero dei campi estesi del record
                            long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
                            MxRuntime.ValVarStructList vsl = new MxRuntime.ValVarStructList();

                            RecordExtension recordExtension = new RecordExtension();
                            ArrayList fieldExtension = new ArrayList();
                            // Extended fields are read with 1-based indexes (i + 1) and stored by
                            // cursor position, so the display step can find them again for the
                            // same row.
                            for (int i = 0; i < arcExtAdapter._numCampiExt; i++) {
                                MxRuntime.getRuntime().getVarStruSprixString(lpm, 2025, i + 1, 0, 0, vsl);
                                fieldExtension.add(vsl.getString(2025, i + 1, 0, 0));
                            }
                            recordExtension.extension = fieldExtension;
                            cursorPositionToFieldExtensions.put(cursor.getPosition(), recordExtension);

                            // Mappatura posizione-cursore
                            positionToCursorPositions.put(position, cursor.getPosition());

                            ArrayList valori = new ArrayList();

                            for (int i = 0; i < arcExtAdapter.getNumCampi(); i++) {
                                // Nome Sprix del campo di riga
                                String c = _campiRigaArcList.get(i);

                                // Nome campo di riga nel db sql
                                String nomeCampoDb = arcExtAdapter.getColumnNameFromSprixName(arcExtAdapter._arcname, c);
                                // Tipo campo di riga nel db sql
                                String tipoCampoDb = arcExtAdapter.getColumnTypeFromSprixName(arcExtAdapter._arcname, c);
                                int numDecCampoDb = arcExtAdapter.getColumnNumDecFromSprixName(arcExtAdapter._arcname, c);

                                // Formato (con prefisso e suffisso)
                                String format = _campiRigaFmtVal.get(i);

                                // Variabile di controllo valore trovato
                                boolean isValoreMapppato = false;

                                if (nomeCampoDb != null && tipoCampoDb != null) {
                                    // Estraggo l'indice della colonna nel cursore
                                    columnIndex = cursor.getColumnIndex(nomeCampoDb);
                                    if (columnIndex != -1) {
                                        // Il campo di riga e' presente nel cursore
                                        Object valore = getArcFieldValueFromCursor(cursor, columnIndex, tipoCampoDb, numDecCampoDb);
                                        // A null column value is not formatted, so the loop below
                                        // adds the field name in its place.
                                        if (valore != null) {
                                            // Recupera il valore del campo come stringa
                                            String guiValue = getGuiStringFromArcFieldValue(valore, tipoCampoDb, numDecCampoDb, format);
                                            valori.add(guiValue);
                                            isValoreMapppato = true;
                                        }

                                    } else if (c.startsWith("_WLNMFLDEXT$")) {
                                        // Il campo di riga proviene da un campo esteso: l'indice e' tra parentesi
                                        RecordExtension re = cursorPositionToFieldExtensions.get(cursor.getPosition());
                                        if (re != null) {
                                            StringTokenizer tokenizer = new StringTokenizer(c, "()");
                                            String numObjFld = tokenizer.nextToken();
                                            numObjFld = tokenizer.nextToken();
                                            valori.add(re.extension.get(Integer.parseInt(numObjFld) - 1));
                                        }

                                        isValoreMapppato = true;
                                    }
                                }

                                // Il campo di riga non proveniva dal database
                                if (!isValoreMapppato) {
                                    // Aggiungi il nome del campo
                                    valori.add(c);
                                }
                            }

                            // Controllo filtro
                            boolean insert;

                            // La riga e' inserita se ogni parola del filtro compare in almeno un campo di riga
                            if (filterWords.size() > 0) {
                                insert = false;
                                HashMap matchingTags = new HashMap();
                                boolean breakAllTagsFound = false;
                                for (int i = 0; i < valori.size() && !breakAllTagsFound; i++) {
                                    String valoreLC = GlobalUtils.removeAccents(valori.get(i).toString(), true);
                                    for (int j = 0; j < filterWords.size() && !breakAllTagsFound; j++) {
                                        String word = (String)filterWords.get(j);

                                        if (valoreLC.indexOf(word) != -1) {
                                            matchingTags.put(word, i);
                                            // Trovate tutte le parole del filtro
                                            if (matchingTags.keySet().size() == filterWords.size()) {
                                                insert = true;
                                                breakAllTagsFound = true;
                                            }
                                        }
                                    }
                                }
                            } else {
                                insert = true;
                            }

                            // position grows only when a row is inserted, so the filtered map keys
                            // always run 0..n-1 with no gaps. The adapter's row count is that
                            // map's size.
                            if (insert) {
                                positionToCursorPositionsFiltered.put(position, cursor.getPosition());
                                position++;
                                updateList = true;
                            } else {
                                updateList = false;
                            }
                        }

                        partialCount++;

                        // Messaggio di avanzamento
                        final int nFinal = partialCount;
                        (GuiHandler.getInstance().getInnerAppActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reports rows scanned so far, rows accepted so far, and the total
                                // rows in the cursor.
                                String op = "Ricerca";
                                setFilterProgress(op, nFinal, positionToCursorPositionsFiltered.size(), count);
                            }
                        });

                        // Aggiorna la lista
                        if (updateList && runnable != null) {
                            // The UI is refreshed after each accepted row, and this worker waits
                            // for each refresh to finish. Progress messages are posted without
                            // waiting.
                            updateUI(runnable);
                        }

                        // Verifica che non sia stata interrotta la query
                        if (isQueryStopped()) {
                            break;
                        }
                    }

                    // The worker's cursor is closed only when the caller asked for it. Otherwise a
                    // final UI update posts the full result and the cursor stays open, still
                    // tracked in _cursors.
                    if (!isCursorToClose()) {
                        if (runnable != null) {
                            updateUI(runnable);
                        }

                    } else {
                        // Chiudi il cursore
                        cursor.close();
                    }

                } catch (Exception e) {
                    Log.e("PM_WLISTCOMPONENTVIEW", Log.getStackTraceString(e));
                }
            }
        };

        // Metti in esecuzione il thread utilizzando il metodo start() (NON il metodo run() che andrebbe a bloccare l'interfaccia)
        t.start();
    }


    public void resetQuery() {
        if (arcExtAdapter != null) {
            arcExtAdapter.resetQuery();
        } else if (arrayAdapter != null) {
            arrayAdapter.resetQuery();
        }
    }

    /**
     * Requires the header search view, spinner and order button to be set. The list is reset only
     * after the header is back to its initial order and direction.
     */
    public void resetFilterAndOrder() {
        // Disabilita il filtro
        setDoFilterAndOrderListEnabled(false);

        // Resetta il filtro
        headerListSearchView.setQuery("", false);
        headerListSearchView.setIconified(true);

        // Resetta l'ordinamento
        ordFieldSpinner.setSelection(_indexOrderIniziale);

        // Resetta la direzione di ordinamento
        if (_orderInizialeIsAsc) {
            ordButton.setAsc();
        } else {
            ordButton.setDesc();
        }

        // Resetta la lista
        resetQuery();

        if (Preferences.getInstance().getSalvaFiltriCategorie()) {
            setProprietaLista(false, false, _arcFieldForRowIcon);
        }
    }

    /**
     * Lists every cursor opened since the last close(), whether open or closed, and only when
     * logging is enabled.
     */
    private void _logCursors() {
        if (Preferences.getInstance().getLogEnabled()) {
            Log.e("PM_WLISTCOMPONENTVIEW", "--- Cursor " + userListIdSprix + ": " + _cursors.size() + " ---");
            for (int i = 0; i < _cursors.size(); i++) {
                SQLiteCursor c = (SQLiteCursor) _cursors.get(i);
                SQLiteDatabase db = c.getDatabase();

                if (c.isClosed() == false) {
                    Log.e("PM_WLISTCOMPONENTVIEW", (i + 1) + " Cursor " + c + " ancora aperto!!! (db open: " + db.isOpen() + ")");
                } else {
                    Log.e("PM_WLISTCOMPONENTVIEW", (i + 1) + " Cursor " + c + " chiuso (db open: " + db.isOpen() + ")");
                }
            }
            Log.e("PM_WLISTCOMPONENTVIEW", "--- ---");
        }
    }

    /**
     * cursor is only assigned in execQueryOnDb after db is open, so db is non-null here. _cursors
     * is cleared only after logging, so the log shows which cursors were still open.
     */
    public void close() {
        if (cursor != null) {
            // Chiudi l'adapter
            if (arcExtAdapter != null) {
                arcExtAdapter.resetAdapter();
            }

            // Chiudi il cursore SQLite
            cursor.close();
            db.close();
            cursor = null;
            db = null;
        }

        // Log dei cursori
        _logCursors();

        // Cancella la lista dei cursori
        _cursors = new ArrayList();
    }

    public String get_parentZn() {
        return _parentZn;
    }

    public ListView getListView() {
        return listView;
    }

    public GridView getGridView() {
        return gridView;
    }

    /**
     * With list properties, one block or fewer means a list and more means a grid. Without them,
     * it is a list if listView has an adapter, or if there is no listView at all.
     */
    public boolean isListView() {
        boolean ret = false;

        if (mProprietaLista != null) {
            ret = (mProprietaLista.getNumeroBlocchi() <= 1);
        } else {
            if (getListView() != null) {
                ret = (getListView().getAdapter() != null);
            } else {
                ret = true;
            }
        }

        return ret;
    }

    public void setLinkedInputView(WInputView linkedInputView) {
        this.linkedInputView = linkedInputView;
    }

    public int getHandleId() {
        return _handleId;
    }

    public String getArcname() {
        return _arcname;
    }

    public String getUserListIdSprix() {
        return userListIdSprix;
    }

    // Abilita la funzione per filtrare e ordinare la lista
    private void setDoFilterAndOrderListEnabled(boolean flag) {
        _isDoFilterAndOrderListEnabled = flag;
    }

    // Restituisce true se e' abilitata la funzione per filtrare e ordinare la lista
    private boolean isDoFilterAndOrderListEnabled() {
        return _isDoFilterAndOrderListEnabled;
    }

    /**
     * The spinner's selected item is the sort field name. The search text is passed as it is
     * typed.
     */
    private void doFilterAndOrderList() {
        // Acquisisci filtro e ordinamento dall'header
        String filter = headerListSearchView.getQuery().toString();
        String nomeCampoOrdinamento = (String) ordFieldSpinner.getSelectedItem();
        boolean isOrdinamentoAsc = ordButton.isAsc();

        // Esegui l'ordinamento ed il filtro
        doFilterAndOrderList(_arcname, arcExtAdapter, nomeCampoOrdinamento, Boolean.valueOf(isOrdinamentoAsc), filter);
    }


}
