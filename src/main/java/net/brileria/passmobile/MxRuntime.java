/*
 * Bridges a native script runtime and the Android app through one lazily created instance.
 * eseguiFunzioneOS receives a numeric instruction id and switches to an esegui wrapper. The
 * wrapper fetches positional parameters and numbered structure variables through the native
 * accessors, runs the Java implementation and writes chosen results back into the calling module.
 * Objects that scripts create are kept as Handle records in per-type slot tables, found by a
 * packed generic id or by upper-cased user id, so later WGET, WSET, WCALL and show instructions
 * can reach them. Event execution sets the current event, label and module around the native call,
 * and a per-event map enforces run-once and exclusive instruction rules. Setup must start with
 * init, since most native calls take the handle it returns.
 */
package net.brileria.passmobile;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.util.JsonReader;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalGestioneEvento;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.grafici.Grafici;
import net.brileria.passmobile.gui.Form;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.WDialogView;
import net.brileria.passmobile.gui.WFormView;
import net.brileria.passmobile.gui.WInputView;
import net.brileria.passmobile.gui.WListComponentView;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.sprixLog.LivelloMessaggio;
import net.brileria.passmobile.sprixLog.ManagerSprixLog;

import org.json.JSONObject;

/**
 * Classe che contiene le impostazioni generali dell'applicazione e l'accesso all'oggetto 
 * per l'esecuzione di uno SPRIX e tutti i suoi metodi
 *
 * Bridges runtime instructions to their implementations. Each esegui method reads positional
 * parameters from llpSValPar into a ValParList and structure variables, by numeric id, from lpm
 * into a ValVarStructList. It then runs the matching implementation and writes only selected
 * results back to lpm.
 *
 * Wraps a native runtime handle and routes Sprix system calls back to Java. Sprix and collage
 * modules are tracked both as native handles and as Module records.
 */
public class MxRuntime {
	private static final String LOG_TAG = "MxRuntime";
	private static final boolean CHECK_WSHOWFORM = true;
	
	/**
	 * String codes shared with scripts for zones, line modes and input and output types. Several
	 * codes share the same text: TEXT and IMAGE are both input and output types. A value compared
	 * against these constants alone therefore cannot tell whether an input or an output type was
	 * meant.
	 */
	public static final String SPRIX_ZONE_FOOTER = "FOOTER";
    public static final String SPRIX_ZONE_INPUT = "INPUT";
    public static final String SPRIX_ZONE_ACTION = "ACTION";
    
    public static final String SPRIX_LINE_NEWLINE = "NEWLINE";
    public static final String SPRIX_LINE_INLINE = "INLINE";
    
    public static final String SPRIX_TYPE_INPUT_TEXT = "TEXT";
    public static final String SPRIX_TYPE_INPUT_TEXTAREA = "TEXTAREA";
    public static final String SPRIX_TYPE_INPUT_CHECKBOX = "CHECKBOX";
    public static final String SPRIX_TYPE_INPUT_DIVIDER = "DIVIDER";
    public static final String SPRIX_TYPE_INPUT_BUTTON = "BUTTON";
    public static final String SPRIX_TYPE_INPUT_ARQTA = "ARQTA";
    public static final String SPRIX_TYPE_INPUT_ARCOD = "ARCOD";
    public static final String SPRIX_TYPE_INPUT_DATE = "DATE";
    public static final String SPRIX_TYPE_INPUT_TIME = "TIME";
    public static final String SPRIX_TYPE_INPUT_NUMBER = "NUMBER";
    public static final String SPRIX_TYPE_INPUT_BARCODE = "BARCODE";
    public static final String SPRIX_TYPE_INPUT_WEB = "WEB";
    public static final String SPRIX_TYPE_INPUT_MAIL = "MAIL";
    public static final String SPRIX_TYPE_INPUT_PHONE = "PHONE";
    public static final String SPRIX_TYPE_INPUT_IMAGE = "IMAGE";
    
    public static final String SPRIX_TYPE_OUTPUT_TEXT = "TEXT";
    public static final String SPRIX_TYPE_OUTPUT_IMAGE = "IMAGE";
	
	/**
	 * Instruction names passed to checkIstruzione and built into error messages such as
	 * "Impossibile eseguire WGET ...". The checks themselves key on the numeric ids, so these
	 * strings only affect the text shown or logged.
	 */
	public static final String SPRIX_ISTR_PRINT = "PRINT";
	public static final String SPRIX_ISTR_VIMSG = "VIMSG";
	public static final String SPRIX_ISTR_WCREATE = "WCREATE";
	public static final String SPRIX_ISTR_WCREATEFORM = "WCREATEFORM";
	public static final String SPRIX_ISTR_WCREATELIST = "WCREATELIST";
	public static final String SPRIX_ISTR_WCREATEDIALOG = "WCREATEDIALOG";
	public static final String SPRIX_ISTR_WCREATEINPUT = "WCREATEINPUT";
	public static final String SPRIX_ISTR_WGET = "WGET";
	public static final String SPRIX_ISTR_WGETOID = "WGETOID";
	public static final String SPRIX_ISTR_WPRTFORMOPT = "WPRTFORMOPT";
	public static final String SPRIX_ISTR_WSET = "WSET";
	public static final String SPRIX_ISTR_WSHOWFORM = "WSHOWFORM";
    public static final String SPRIX_ISTR_WSHOWDIALOG = "WSHOWDIALOG";
    /**
     * The WCALL_ names match the function strings that eseguiWCALL and WCALL compare literally.
     * SETERROR and OPENMENU are the two that take a third text parameter, and REFRESHLIST, the
     * form functions and the input functions each choose a different pair of error variables.
     */
    public static final String SPRIX_ISTR_WCALL = "WCALL";
    public static final String SPRIX_ISTR_WCALL_CLOSEFORM = "CLOSEFORM";
    public static final String SPRIX_ISTR_WCALL_FOCUSINPUT = "FOCUSINPUT";
    public static final String SPRIX_ISTR_WCALL_GETGPSDATA = "GETGPSDATA";
    public static final String SPRIX_ISTR_WCALL_OPENMENU = "OPENMENU";
    public static final String SPRIX_ISTR_WCALL_PRINTFORM = "PRINTFORM";
    public static final String SPRIX_ISTR_WCALL_REFRESHLIST = "REFRESHLIST";
    public static final String SPRIX_ISTR_WCALL_SENDGPSDATA = "SENDGPSDATA";
    public static final String SPRIX_ISTR_WCALL_SETERROR = "SETERROR";
    public static final String SPRIX_ISTR_SRVSYNCDOC = "SRVSYNCDOC";
    public static final String SPRIX_ISTR_SRVCALL = "SRVCALL";
    public static final String SPRIX_ISTR_GETSIGN = "GETSIGN";
    public static final String SPRIX_ISTR_ACQUISISCIFILE = "ACQUISISCIFILE";
    public static final String SPRIX_ISTR_GEOMAPPA = "GEOMAPPA";
    public static final String SPRIX_ISTR_GRAFICI = "GRAFICI";
    public static final String SPRIX_ISTR_ITERARC = "ITERARC";
    public static final String SPRIX_ISTR_VISUALIZZAFILE = "VISUALIZZAFILE";
    
    /**
     * getLabelFromEvent puts this in front of the event name when considerPrefix is true. For
     * example, event SHOW on object frm1 becomes the label ON_SHOW_FRM1.
     */
    public static final String SPRIX_EVENT_PREFIX = "ON_";
    
    /** eventi che possono essere generati a form e a controllo */
    public static final String SPRIX_EVENT_FORM_SHOW = "SHOW";
    public static final String SPRIX_EVENT_FORM_PRECLOSE = "PRECLOSE";
    public static final String SPRIX_EVENT_FORM_CLOSE = "CLOSE";
    
    /** eventi generati dai controlli */
    public static final String SPRIX_EVENT_INPUT_ARQTA = "ARQTA";
    public static final String SPRIX_EVENT_INPUT_ARQTAOK = "ARQTAOK";
    public static final String SPRIX_EVENT_INPUT_ARCODSTRU = "ARCODSTRU";
    public static final String SPRIX_EVENT_INPUT_BUTTON_ACTION_PRESS = "PRESS";
    /**
     * Several event names share the same text (PRESS, ROW), so the event string alone does not
     * tell which kind of control raised it. ON_CHECK, ON_GETGPSDATA, ON_GETSIGN, ON_BARCODE and
     * ON_ICO already start with ON_. Passing them through getLabelFromEvent with the prefix on
     * would therefore give ON_ON_CHECK and so on.
     */
    public static final String SPRIX_EVENT_INPUT_BUTTON_PRESS = "PRESS";
    public static final String SPRIX_EVENT_INPUT_CHECK = "ON_CHECK";
    public static final String SPRIX_EVENT_INPUT_IN = "IN";
    public static final String SPRIX_EVENT_INPUT_OUT = "OUT";
    public static final String SPRIX_EVENT_LIST_ARCDYN_ROW = "ROW";
    public static final String SPRIX_EVENT_LIST_ARCEXT_ROW = "ROW";
    public static final String SPRIX_EVENT_LIST_ARCEXT_ROWFILTER = "ROWFILTER";
    public static final String SPRIX_EVENT_LIST_CART = "CART";
    public static final String SPRIX_EVENT_LIST_CARTOK = "CARTOK";
    public static final String SPRIX_EVENT_LIST_CARTQTA = "CARTQTA";
    public static final String SPRIX_EVENT_LIST_DYN_ROW = "ROW";
    public static final String SPRIX_EVENT_LIST_PRESS = "PRESS";
    
    /**
     * Names of app-level events. Their _APP suffix is part of the name itself, not a user id added
     * by getLabelFromEvent.
     */
    public static final String SPRIX_EVENT_CTRL_ELIMINA = "ELIMINA_APP";
    public static final String SPRIX_EVENT_CTRL_MODIFICA = "MODIFICA_APP";
    public static final String SPRIX_EVENT_CTRL_NUOVA = "NUOVA_APP";
    public static final String SPRIX_EVENT_CTRL_POST_SYNC = "POST_SYNC_APP";
    public static final String SPRIX_EVENT_GETGPSDATA = "ON_GETGPSDATA";
    public static final String SPRIX_EVENT_GETSIGN = "ON_GETSIGN";
    public static final String SPRIX_EVENT_ITER = "ITER";
    public static final String SPRIX_EVENT_ITEREND = "ITEREND";
    public static final String SPRIX_EVENT_ITERFILTER = "ITERFILTER";
    public static final String SPRIX_EVENT_ON_BARCODE = "ON_BARCODE";
    public static final String SPRIX_EVENT_ON_ICO = "ON_ICO";

    /**
     * START_SPRIX is one of the names isEventoUtente lists, so running it stops and restarts the
     * current form's background threads around the event.
     */
    public static final String SPRIX_EVENT_START_SPRIX = "START_SPRIX";
    
    
    /**
     * Single-letter sort directions exchanged with scripts, A for ascending and D for descending.
     */
    public static final String SPRIX_ORDDIR_ASC = "A";
    public static final String SPRIX_ORDDIR_DESC = "D";
    
    /** tipi di campi di marca */
    public static final String MARC_FIELD_TYPE_STRINGA = "STRINGA";
    /**
     * Field type names for archive fields, compared as plain strings.
     */
    public static final String MARC_FIELD_TYPE_NUMERO = "NUMERO";
    public static final String MARC_FIELD_TYPE_PATHFILE = "PATHFILE";
    public static final String MARC_FIELD_TYPE_DATA = "DATA";
    public static final String MARC_FIELD_TYPE_DATAORA = "DATAORA";
    public static final String MARC_FIELD_TYPE_PROGR = "PROGR";
    
    /** valori utilizzati dagli spix per i boolean */
    public static final String SPRIX_BOOLEAN_TRUE = "S";
    /**
     * Scripts exchange booleans as the letters S and N. isCodiceArticoloValido decodes the same
     * two letters from native replies and treats any other letter as an unhandled reply.
     */
    public static final String SPRIX_BOOLEAN_FALSE = "N";
    
    /** singleton */
    private static MxRuntime _runtime = null;

    private FileObserver _dbFileObserver;
    /**
     * ITERARC handles get their own slot table, set up in the constructor like the GUI tables:
     * slot 0 reserved, 4095 free slots and last used index 0. getNextId reaches this table through
     * type 5.
     */
    private int _freeiterarcs;
    private ArrayList _iterarcs;
    private int _lastiterarc;
    // Handle nativo dell'oggetto Runtime
    private long _nativeHandle;
    /**
     * Modulo principale SPRIX.
     *
     * This is passed to GuiHandler when checking which Sprix form Collage Mobile is waiting on.
     */
    private long _nativeSprixHandle;
    /**
     * Module record of the loaded script. loadSprix sets it, and unloadSprix and destroy set it
     * back to null. isSprixGrafici, isEstensioneSprixMobile and getCodiceAppEstensione test it for
     * null before use.
     */
    private Module _sprix;		// java GC
    // Wrapper
    private MxRuntimeNative _native = new MxRuntimeNative();
    /**
     * Holds boxed Long handles in the order the collages were added, index-aligned with _collages.
     * getLpmCollageControlloAppMobile casts entries back to Long.
     *
     * Each entry is a boxed Long native handle, kept at the same index as its Module in _collages.
     */
    private ArrayList _nativeCollageHandles = new ArrayList<>(); // di long
    /**
     * Moduli collage caricati.
     */
    private ArrayList<Module> _collages = new ArrayList<>();
    // utilizzata x sapere in quale extension Fill è andata in errore
    private long _cursorSprixFillArchTableExtListHandle = -1L;
    /**
     * Holds the iterator handle only while the native iterarcStart call runs and is reset to -1
     * right after. The fill list handle declared above follows the same pattern around the native
     * fill call.
     */
    private long _iterarcStartIterHandle = -1L;
    /**
     * Set by setLog. It gates the verbose logcat output in eseguiFunzioneOS, eseguiPRINT and the
     * start and end of each event.
     */
    private boolean _isLogEnabled = false;
    // Informazioni sull'evento correntemente in esecuzione
    private String _currentEventName = "";
    /**
     * Modulo Sprix o collage del quale si sta eseguendo l'etichetta corrente.
     *
     * 0 means no module is set. The log helpers then fall back to the lpm passed in.
     */
    private long _currentModule = 0L; // Handle del modulo dell'evento corrente
    /**
     * Modulo Sprix o Collage correntemente in esecuzione.
     */
    private long _currentInstructionModule = 0L;
    /**
     * Etichetta Sprix corrente.
     */
    private String _currentLabel = "";
    /**
     * Set when an event fails in a module that is not a collage. While it is true, every event
     * except a control-app one is refused at entry. Only unloadSprix and destroy clear it.
     */
    private boolean _isSprixInterrupted = false;
    // Gestione delle istruzioni che devono essere eseguite una volta sola in un evento
    private HashMap _instructionsInCurrentEvent = new HashMap<>();
    // lista degli handlers hashed per id
    private HashMap _handles = new HashMap<>();
    /**
     * Maps an upper-cased user id to an Integer generic id, the reverse of _handles, which maps
     * generic id to Handle. removeHandle stores null under both keys instead of deleting them.
     * createHandle accepts a user id whose mapped value is null, so a freed name can be reused.
     */
    private HashMap _userIds = new HashMap<>();
    /**
     * The form whose background threads cursorLoadRecordByRowID stopped. While this is non-null,
     * events neither stop nor restart form threads. cursorFreeRecordByRowID restarts the threads
     * and clears it.
     */
    private WFormView _formPreEvent = null;
    private ISpxHandler _spxHandler = null;
    // gestione di compilazioni e caricamenti (statement)
    private boolean _isArcInitialized = false;
    /**
     * Readiness flags for the archive and script setup phases. eseguiInizializzazioneArc and
     * eseguiInizializzazioneSprix set them last, after every native step of their phase succeeded,
     * and destroy clears all three.
     */
    private boolean _isSprixInitialized = false;
    private boolean _isSprixLoaded = false;
    // extensions
    private HashMap _listExtensions = new HashMap<>();
    /**
     * Both extension maps are keyed by a boxed Long handle and hold ListExtension values.
     * cursorSprixPrepareArchTableExt and iterarcPrepare add entries, and removeAllHandles replaces
     * both maps with new empty ones.
     */
    private HashMap _iterarcExtensions = new HashMap<>();
    /**
     * Parsed from the file whose path is given to setVarGeneraliAzienda. It stays null when the
     * file is missing or cannot be parsed, and every general-variable getter then returns its
     * default.
     */
    private JSONObject _jsonObjVarGenerali = null;
    // slot degli handle per tipo, con contatori di posti liberi e ultimo indice usato
    private ArrayList _wforms = new ArrayList<>();
    private ArrayList _winputs = new ArrayList<>();
    private ArrayList _wlists = new ArrayList<>();
    private ArrayList _wdialogs = new ArrayList<>();
    private ArrayList _graphs = new ArrayList<>();
    /**
     * Free counters start at 4095 (0xFFF). putHandle decrements them and removeHandle increments
     * them. A counter at zero or below makes getNextFreeIndex return -1 without scanning. The
     * _last fields record the slot most recently filled, where the next scan begins.
     */
    private int _freewforms;
    private int _lastwform;
    private int _freewinputs;
    private int _lastwinput;
    private int _freewlists;
    private int _lastwlist;
    private int _freewdialogs;
    private int _lastwdialog;
    private int _freegraphs;
    private int _lastgraph;

    /**
     * Private, so the only instance is the one getRuntime creates.
     */
    private MxRuntime() {
        /* l'indice 0 di ogni tabella di handle resta riservato */
        _wforms.add(null);
        _freewforms = 4095;
        _lastwform = 0;
        _winputs.add(null);
        _freewinputs = 4095;
        _lastwinput = 0;
        _wlists.add(null);
        _freewlists = 4095;
        _lastwlist = 0;
        _wdialogs.add(null);
        _freewdialogs = 4095;
        _lastwdialog = 0;
        _graphs.add(null);
        _freegraphs = 4095;
        _lastgraph = 0;
        // The iterarc table is created here rather than where it is declared, but it gets the same
        // reserved slot 0 and counters as the other tables.
        _iterarcs = new ArrayList<>();
        _iterarcs.add(null);
        _freeiterarcs = 4095;
        _lastiterarc = 0;
    }
    
    /**
     * Creates the instance on first call and returns the same one afterwards. destroy resets
     * native state and module lists but keeps this object, so later calls still return it.
     */
    public static MxRuntime getRuntime() {
        if(_runtime == null) {
            _runtime = new MxRuntime();
        }
        return _runtime;
    }
    
    public static MxRuntime.SpxOnlineHandler getSpxOnlineHandler() {
        MxRuntime rt = getRuntime();
        return null;
    }
    
    /**
     * Same label as the three-argument form with the ON_ prefix applied.
     */
    public static String getLabelFromEvent(String eventName, String userId) {
        return getLabelFromEvent(eventName, userId, true);
    }
    
    /**
     * Builds a label of the form [ON_]event[_USERID]. With event SHOW, user id frm1 and the prefix
     * on, the result is ON_SHOW_FRM1. A null or empty user id gives just ON_SHOW. Only the user id
     * is upper-cased, so a lower-case event name stays lower-case.
     */
    public static String getLabelFromEvent(String eventName, String userId, boolean considerPrefix) {
        String userIdUpper = userId != null ? userId.toUpperCase() : null;
        String label = "";
        if (considerPrefix)
        	label = MxRuntime.SPRIX_EVENT_PREFIX;
        
        label += eventName;
        if (userIdUpper != null && userIdUpper.length() > 0) {
            label += "_" + userIdUpper;
        }
        return label;
    }
    
    
    public String getCurrentLabel() {
    	return _currentLabel;
    }
    
    public void setGUIEnv(InnerAppActivity activity) {
    	 
    }
    
    /**
     * imposta l'handler per l'interfaccia con Android
     */
    public void setHandler(ISpxHandler spxHandler) {
        
    }
    
    /**
     * valori nella lista di parametri di ritorno degli handlers 
     */
    public static class ValParList {
    	/**
    	 * Values are kept by position. putString and putDouble only append, and getString and
    	 * getDouble read by index with a cast, so a slot must be read with the getter that matches
    	 * what was stored there.
    	 */
    	ArrayList _values = new ArrayList<>();
    	
    	private class ValPar {
    		String type;
    		Object value;
    	}
    	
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
    	
    	/**
    	 * Throws IndexOutOfBoundsException for a position never filled. This is how a wrapper that
    	 * reads a parameter it never fetched fails.
    	 */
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
         * Unboxes a stored Double. A String or null at that position makes the cast or the
         * unboxing throw.
         */
        public double getDouble(int index) {
            Object value = get(index);
            double valueDouble = (double)((Double)value);
            return valueDouble;
        }
    }
	
    
    /** istruzione PRINT */
    private void eseguiPRINT(long lpm, long llpSValPar, int iNumParametri) {
    	
    	// Both parameters are fetched before any check. A native read failure therefore throws out
    	// of the instruction before anything is logged.
    	ValParList vpl = new ValParList();
    	getValParString(0, llpSValPar, vpl);
    	getValParDouble(1, llpSValPar, vpl);
    	String sStringa = vpl.getString(0);
    	vpl.getDouble(1);
    	
    	StringBuilder errorCheck = new StringBuilder();
    	// For id 48 both checks in checkIstruzione pass in every case. The id is not in the
    	// run-once group and is on the list allowed in collage SHOW events, so the text is printed
    	// whenever a log target is on.
    	boolean stampaMessaggio = checkIstruzione(lpm, 48, SPRIX_ISTR_PRINT, errorCheck);

        // The text goes to the in-app script log only when that log is enabled, and to logcat only
        // when _isLogEnabled is set. With both off, PRINT has no visible effect.
        if (stampaMessaggio) {
    		if (ManagerSprixLog.getInstance().isAbilitato())
    			ManagerSprixLog.getInstance().aggiungiRiga(sStringa, LivelloMessaggio.Normale);
    		if (_isLogEnabled)
    			Log.e("FN_OS - PRINT",  sStringa);
    	}
    }
    
    /**
     * Shows a message through the app's ISpxHandler. Parameter 0 is the numeric message type and
     * parameter 1 the text.
     */
    private void eseguiVIMSG(long lpm, long llpSValPar, int iNumParametri) {
    	long tipoMessaggio;
    	String messaggio;
    	
    	ValParList vpl = new ValParList();
    	
    	try {
	    	getValParDouble(0, llpSValPar, vpl);
	    	getValParString(1, llpSValPar, vpl);
	    	tipoMessaggio = (long)vpl.getDouble(0);
	    	messaggio = vpl.getString(1);
    	}
    	catch(Exception e) {
    		// Any read failure, whether a native error or a wrong type, becomes a type-1 message
    		// that carries the exception text. The script still gets a visible message instead of
    		// an aborted instruction.
    		tipoMessaggio = 1;
    		messaggio = "Stringa non valida: " + e.getMessage();
    	}
    	Log.d("FN_OS - VIMSG", tipoMessaggio + " " + messaggio);
    	
    	StringBuilder errorCheck = new StringBuilder();
    	// Viene eseguita solo se non va in errore
    	boolean stampaMessaggio = checkIstruzione(lpm, 63, SPRIX_ISTR_VIMSG, errorCheck);
    	
    	// Id 63 is neither run-once nor on the collage SHOW list. The message is therefore refused
    	// only when a collage module calls VIMSG during a SHOW event.
    	if (stampaMessaggio) {
            // With blockExecution false, the two-argument call is used and execution continues at
            // once. The other branch pauses native execution and resumes it from the dialog's OK
            // action.
            boolean blockExecution = false;
            if (blockExecution) {
                stopSprixExecution();
                Runnable okRunnable = new Runnable() {
                        @Override
                        public void run() {
                            restartSprixExecution();
                        }
                    };
                getSpxHandler().vimsgMobileJava(tipoMessaggio, "", messaggio, okRunnable);
            } else {
                getSpxHandler().vimsgMobileJava(tipoMessaggio, messaggio);
            }
    	}
    }
    
    /** definizione delle strutture di scambio dati tra java e spix nelle form
     * 
     *  creazione form
     */
    private void eseguiWCREATEFORM(long lpm, long llpSValPar, int iNumParametri) {
    	// Collects the form definition. Parameter 0 is the form's user id, and four structure
    	// variables are read from lpm at indexes 0,0,0. After WCREATEFORM, the id, code and
    	// message it stored are copied back into lpm.
    	ValParList parValues = new ValParList();
		ValVarStructList structValues = new ValVarStructList();
		
		// Passes instruction id 236 to the global event manager before any parameter is read.
		GlobalGestioneEvento.getInstance().checkErroreIstruzione(236, "", null);
		
		/* parametri in input */
		getValParString(0, llpSValPar, parValues);
		
		/* specifiche form */
	    getVarStruSprixString(lpm, 1868, 0, 0, 0, structValues);
	    getVarStruSprixString(lpm, 1867, 0, 0, 0, structValues);

	    getVarStruSprixString(lpm, 2076, 0, 0, 0, structValues);
	    getVarStruSprixString(lpm, 2077, 0, 0, 0, structValues);
    	

		// Logcat gets the user id of every form created, whatever the log setting.
		Log.e("FN_OS - WCREATEFORM", parValues.getString(0));
		
		// WCREATEFORM writes its results only into structValues. Any slot it left unset reads as 0
		// or "" below, so those defaults are what lpm receives.
		WCREATEFORM(lpm, parValues, structValues);
		
		// Results are written back to index 0,0,0 of the calling module. They land in the module
		// that ran the instruction, even when a collage creates the form.
		setVarStruSprixDouble(lpm, 1869, 0, 0, 0, structValues.getDouble(1869));
		setVarStruSprixDouble(lpm, 1870, 0, 0, 0, structValues.getDouble(1870));
		setVarStruSprixString(lpm, 1871, 0, 0, 0, structValues.getString(1871));
    }
    
    /** creazione form dialog 
     *  definizione delle strutture di scambio dati tra java e spix nelle form dialog
     * 
     */
    private void eseguiWCREATEDIALOG(long lpm, long llpSValPar, int iNumParametri) {
    	// Same flow as form creation with the dialog's own variable ids. Parameter 0 is the
    	// dialog's user id and three structure variables describe it.
    	ValParList parValues = new ValParList();
		ValVarStructList structValues = new ValVarStructList();
		
		/* parametri in input */
		getValParString(0, llpSValPar, parValues);
		
		/* specifiche form dialog */
	    getVarStruSprixString(lpm, 2069, 0, 0, 0, structValues);
	    getVarStruSprixString(lpm, 2068, 0, 0, 0, structValues);

	    getVarStruSprixString(lpm, 2075, 0, 0, 0, structValues);
	    
		Log.e("FN_OS - WCREATEDIALOG", parValues.getString(0));
		
		WCREATEDIALOG(lpm, parValues, structValues); 
		
		// The written-back slots are the ones WCREATEDIALOG fills: the handle id or -1, then the
		// code and the message.
		setVarStruSprixDouble(lpm, 2070, 0, 0, 0, structValues.getDouble(2070));
		setVarStruSprixDouble(lpm, 2071, 0, 0, 0, structValues.getDouble(2071));
		setVarStruSprixString(lpm, 2072, 0, 0, 0, structValues.getString(2072));
    }
    
    /**
     *    definizione delle strutture di scambio dati tra java e spix nelle grafiche
     *  esecuzione GRAFICI
     */
    private void eseguiGRAFICI(long lpm, long llpSValPar, int iNumParametri) {
    	// Walks a three-level structure. There are up to GRF_MAX_SPRIX_GRAFICI charts, each with
    	// up to GRF_MAX_SPRIX_SERIE series, and each series has values up to the first-dimension
    	// size that getMaxDim1VarSys reports. Only entries whose probe variable is non-empty are
    	// read in full.
    	ValParList parValues = new ValParList();
		ValVarStructList structValues = new ValVarStructList();
		
		try {
			getValParString(0, llpSValPar, parValues);
			getValParString(1, llpSValPar, parValues);
			
			getVarStruSprixDouble(lpm, 2169, 0, 0, 0, structValues);
			getVarStruSprixString(lpm, 2175, 0, 0, 0, structValues);

			int g = 0;
			
			// Chart indexes in lpm are 1-based, so loop index g maps to g+1. structValues keys use
			// the same 1-based indexes, so later getters must pass g+1 too.
			for (g = 0; g < Grafici.GRF_MAX_SPRIX_GRAFICI; g++) {

	    	    // Probes variable 2162 at (1,1,g+1). An empty string skips chart g+1 entirely, so
	    	    // charts need not be contiguous: charts 1 and 3 can be filled with 2 empty.
	    	    getVarStruSprixString(lpm, 2162, 1, 1, g+1, structValues);
	    	    
	    	    if (structValues.getString(2162, 1, 1, g+1).compareTo("") != 0) {
					// Chart-level variables use (g+1,0,0), series-level ones (s+1,g+1,0) and
					// values (v+1,s+1,g+1). The innermost index always comes first.
					getVarStruSprixString(lpm, 2158, g+1, 0, 0, structValues);
					getVarStruSprixString(lpm, 2157, g+1, 0, 0, structValues);

					getVarStruSprixDouble(lpm, 2170, g+1, 0, 0, structValues);
					getVarStruSprixDouble(lpm, 2159, g+1, 0, 0, structValues);
					getVarStruSprixString(lpm, 2172, g+1, 0, 0, structValues);
					getVarStruSprixString(lpm, 2173, g+1, 0, 0, structValues);				
					getVarStruSprixString(lpm, 2174, g+1, 0, 0, structValues);
				 
					getVarStruSprixDouble(lpm, 2180, g+1, 0, 0, structValues);
					
	    			int s = 0;

	    			/* elementi delle serie */		    	    
	    	    	for (s = 0; s < Grafici.GRF_MAX_SPRIX_SERIE; s++) {
	    	    	    // Series s+1 of chart g+1 is read only when its first value slot
	    	    	    // (1,s+1,g+1) is non-empty.
	    	    	    getVarStruSprixString(lpm, 2162, 1, s+1, g+1, structValues);
	    		    	  
	    	    	    if (structValues.getString(2162, 1, s+1, g+1).compareTo("") != 0) {
	    	    	    	getVarStruSprixString(lpm, 2160, s+1, g+1, 0, structValues);
							getVarStruSprixString(lpm, 2161, s+1, g+1, 0, structValues);
										
							int v = 0;
							// maxv is fetched again for every series. The bound is the declared
							// first dimension of variable 2162, not the number of filled values,
							// so empty value slots are probed and skipped.
							int maxv = getMaxDim1VarSys(lpm, 2162);
							
							/* valori della serie */	    		    	
			    	    	for (v = 0; v < maxv; v++) {
			    	    		getVarStruSprixString(lpm, 2162, v+1, s+1, g+1, structValues);
			    	    		if (structValues.getString(2162, v+1, s+1, g+1).compareTo("") != 0) {
			    	    			getVarStruSprixString(lpm, 2163, v+1, s+1, g+1, structValues);
			    	    			getVarStruSprixDouble(lpm, 2164, v+1, s+1, g+1, structValues);				
			    	    			// The two variables at (1,s+1,g+1) are read once per series,
			    	    			// only when the first value slot is non-empty, since they are
			    	    			// fetched only when v is 0.
			    	    			if (v == 0) {
			    	    				getVarStruSprixDouble(lpm, 2165, 1, s+1, g+1, structValues);
				    		    	    getVarStruSprixDouble(lpm, 2166, 1, s+1, g+1, structValues);
			    	    			}
			    	    			
			    	    			getVarStruSprixDouble(lpm, 2167, v+1, s+1, g+1, structValues);				
			    	    			getVarStruSprixDouble(lpm, 2168, v+1, s+1, g+1, structValues);
			    	    		}
			    	    	} 
							
							// The line list is bounded by variable 2176's own first dimension and
							// uses 2176 as its probe, independently of the value loop above.
							maxv = getMaxDim1VarSys(lpm, 2176);

							/* elenco linee */
			    	    	for (v = 0; v < maxv; v++) {
			    	    		getVarStruSprixString(lpm, 2176, v+1, s+1, g+1, structValues);
			    	    		if (structValues.getString(2176, v+1, s+1, g+1).compareTo("") != 0) {
			    	    			getVarStruSprixDouble(lpm, 2177, v+1, s+1, g+1, structValues);
			    	    			getVarStruSprixDouble(lpm, 2178, v+1, s+1, g+1, structValues);
			    	    		}
			    	    	} 
	    	    	    }
			    	}
				 }
		    }

	    	// Builds the chart only after every selected variable was read. A read failure above
	    	// throws before any handle is created.
	    	WCREATEGRAFICI(lpm, parValues, structValues);
	    	
	    	setVarStruSprixString(lpm, 2171, 0, 0, 0, structValues.getString(2171));
		}
		catch (Exception e) {
			throw e;
		}
		

		Log.e("FN_OS - WCREATEGRAFICI", parValues.getString(0));	
    }

    /**
     * Gathers a list definition. Parameter 0 is the list's user id, several scalars come from
     * index 0,0,0, and three groups are read per index. Afterwards the id, code and message are
     * written back.
     */
    private void eseguiWCREATELIST(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 
        getVarStruSprixDouble(lpm, 1879, 0, 0, 0, structValues); 
        getVarStruSprixDouble(lpm, 1887, 0, 0, 0, structValues); 
        getVarStruSprixDouble(lpm, 1882, 0, 0, 0, structValues); 
	getVarStruSprixString(lpm, 1881, 0, 0, 0, structValues); 
	getVarStruSprixString(lpm, 1933, 0, 0, 0, structValues); 
	getVarStruSprixString(lpm, 1878, 0, 0, 0, structValues); 

        // The entry count comes from variable 1882, truncated to int. A count of 3.0 reads indexes
        // 1, 2 and 3, while 0 or a negative value reads none.
        for (int i1=1; i1 <= (int) structValues.getDouble(1882); i1++) {
            getVarStruSprixString(lpm, 2997, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1886, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1885, i1, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 2083, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2084, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2154, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2199, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2578, i1, 0, 0, structValues); 
        }
        getVarStruSprixDouble(lpm, 2024, 0, 0, 0, structValues); 
        // A second counted group, sized by variable 2024 in the same way.
        for (int i1=1; i1 <= (int) structValues.getDouble(2024); i1++) {
            getVarStruSprixString(lpm, 1890, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1891, i1, 0, 0, structValues); 
        }
        // reads entries until the first one that is not positive
        for (int i1=1; true; i1++) {
            // An absent value also ends the loop, since getDouble returns 0 for missing keys. With
            // values 4, 7 and 0 at indexes 1 to 3, variable 1884 is read at indexes 1 and 2 only.
            getVarStruSprixDouble(lpm, 1883, i1, 0, 0, structValues); 
            if (!(structValues.getDouble(1883, i1, 0, 0) > 0.0)) 
                break;
            getVarStruSprixString(lpm, 1884, i1, 0, 0, structValues); 
        }
        getVarStruSprixString(lpm, 2149, 0, 0, 0, structValues); 
        getVarStruSprixString(lpm, 2200, 0, 0, 0, structValues); 
        getVarStruSprixString(lpm, 2201, 0, 0, 0, structValues); 
        getVarStruSprixString(lpm, 2845, 0, 0, 0, structValues); 
        getVarStruSprixDouble(lpm, 2846, 0, 0, 0, structValues); 
        getVarStruSprixDouble(lpm, 2847, 0, 0, 0, structValues); 
        // Same sentinel loop for variable 2285. Here only the values themselves are collected,
        // with no paired string.
        for (int i1=1; true; i1++) {
            getVarStruSprixDouble(lpm, 2285, i1, 0, 0, structValues); 
            if (!(structValues.getDouble(2285, i1, 0, 0) > 0.0)) 
                break;
        }

        // Read after the loops, so these values are present in structValues when createList sees
        // them.
        getVarStruSprixString(lpm, 2280, 0, 0, 0, structValues); 
        getVarStruSprixString(lpm, 2284, 0, 0, 0, structValues); 

        Log.e("FN_OS - WCREATELIST", parValues.getString(0));
        WCREATELIST(lpm, parValues, structValues);

        // The written-back slots match what WCREATELIST fills: the handle id or -1, then the code
        // and the message.
        setVarStruSprixDouble(lpm, 1880, 0, 0, 0, structValues.getDouble(1880)); 
        setVarStruSprixDouble(lpm, 1892, 0, 0, 0, structValues.getDouble(1892)); 
        setVarStruSprixString(lpm, 1893, 0, 0, 0, structValues.getString(1893)); 
    }

    /**
     * The single text parameter is read and logged. BEEP only asks AppManager to beep and does not
     * use it.
     */
    private void eseguiBEEP(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 

        Log.e("FN_OS - BEEP", "" + parValues.getString(0));
        BEEP(lpm, parValues, structValues);
    }

    /**
     * GETSIGN reads its own input variables. The wrapper fetches only the text parameter and
     * writes back one result variable.
     */
    private void eseguiGETSIGN(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 

        Log.e("FN_OS - GETSIGN", "" + parValues.getString(0));
        GETSIGN(lpm, parValues, structValues);
        // 2936 holds the exception text when createSign threw. Otherwise it holds whatever
        // createSign stored, or "" if nothing was stored.
        setVarStruSprixString(lpm, 2936, 0, 0, 0, structValues.getString(2936));
    }

    /**
     * Parameter 0 is the numeric handle id of the form to show.
     */
    private void eseguiWSHOWFORM(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues); 

        Log.e("FN_OS - WSHOWFORM", "" + parValues.getDouble(0));
        WSHOWFORM(lpm, parValues, structValues);

        // WSHOWFORM fills 1870 and 1871 on every path, so the written values always come from it.
        setVarStruSprixDouble(lpm, 1870, 0, 0, 0, structValues.getDouble(1870)); 
        setVarStruSprixString(lpm, 1871, 0, 0, 0, structValues.getString(1871)); 

    }

    /**
     * Parameter 0 is the numeric handle id of a form. WPRTFORMOPT itself reads the extra print
     * variables after validating that handle.
     */
    private void eseguiWPRTFORMOPT(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues); 

        Log.e("FN_OS - WPRTFORMOPT", "" + parValues.getDouble(0));
        WPRTFORMOPT(lpm, parValues, structValues);

        setVarStruSprixDouble(lpm, 2844, 0, 0, 0, structValues.getDouble(2844)); 
        setVarStruSprixString(lpm, 2843, 0, 0, 0, structValues.getString(2843)); 

    }

    /**
     * Parameter 0 is the numeric dialog handle id. It is cast to int only for the log line.
     */
    private void eseguiWSHOWDIALOG(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues); 

        Log.e("FN_OS - WSHOWDIALOG", "" + (int) parValues.getDouble(0));
        WSHOWDIALOG(lpm, parValues, structValues);

        setVarStruSprixDouble(lpm, 2071, 0, 0, 0, structValues.getDouble(2071)); 
        setVarStruSprixString(lpm, 2072, 0, 0, 0, structValues.getString(2072)); 

    }

    /**
     * Reads the full input definition before creation. This is the only create wrapper that
     * catches a failure while reading structure variables.
     */
    private void eseguiWCREATEINPUT(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 
        try {
            getVarStruSprixString(lpm, 2998, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 3070, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1872, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 1873, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1874, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1932, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1984, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1983, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2662, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2663, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1985, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 1986, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 1987, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 2081, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2082, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 2839, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2155, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2253, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2286, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 2287, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2308, 0, 0, 0, structValues); 

        } catch (Exception e) {
            // On a read failure, -1 as id and code plus the exception message are written back and
            // WCREATEINPUT is not called, so no handle is created.
            setVarStruSprixDouble(lpm, 1875, 0, 0, 0, -1.0); 
            setVarStruSprixDouble(lpm, 1876, 0, 0, 0, -1.0); 
            setVarStruSprixString(lpm, 1877, 0, 0, 0, e.getMessage()); 
            return;
        }

        Log.e("FN_OS - WCREATEINPUT", parValues.getString(0));
        WCREATEINPUT(lpm, parValues, structValues);

        // Results come from WCREATEINPUT, which sets all three slots on every path.
        setVarStruSprixDouble(lpm, 1875, 0, 0, 0, structValues.getDouble(1875)); 
        setVarStruSprixDouble(lpm, 1876, 0, 0, 0, structValues.getDouble(1876)); 
        setVarStruSprixString(lpm, 1877, 0, 0, 0, structValues.getString(1877)); 

    }

    /**
     * Parameter 0 is a numeric handle id and 1914 holds the property name that WGET reads.
     */
    private void eseguiWGET(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues); 
        getVarStruSprixString(lpm, 1914, 0, 0, 0, structValues); 

        StringBuilder errorCheck = new StringBuilder();
        // For id 244 both checks in checkIstruzione pass in every case. It is not run-once and is
        // allowed in collage SHOW events.
        if (!checkIstruzione(lpm, 244, "WGET", errorCheck)) {
            structValues.putDouble(1920, -1);
            structValues.putString(1921, errorCheck.toString());
        } else {

            WGET(lpm, parValues, structValues, true);

            try {

                setVarStruSprixDouble(lpm, 1918, 0, 0, 0, structValues.getDouble(1918)); 
                setVarStruSprixString(lpm, 1919, 0, 0, 0, structValues.getString(1919)); 
                setVarStruSprixDouble(lpm, 1920, 0, 0, 0, structValues.getDouble(1920)); 
                setVarStruSprixString(lpm, 1921, 0, 0, 0, structValues.getString(1921)); 

            } catch (Exception e) {

                // If writing any result back throws, the code falls back to value 0, empty text,
                // error code 1.0 and the exception message.
                setVarStruSprixDouble(lpm, 1918, 0, 0, 0, 0.0); 
                setVarStruSprixString(lpm, 1919, 0, 0, 0, ""); 
                setVarStruSprixDouble(lpm, 1920, 0, 0, 0, 1.0); 
                setVarStruSprixString(lpm, 1921, 0, 0, 0, e.getMessage()); 

            }

        }

    }

    /**
     * Parameter 0 is a user id string. WGET with argumentIsOID false resolves it and returns the
     * handle's id as the value, instead of a property.
     */
    private void eseguiWGETOID(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 

        StringBuilder errorCheck = new StringBuilder();
        if (!checkIstruzione(lpm, 271, "WGETOID", errorCheck)) {
            structValues.putDouble(1920, -1);
            structValues.putString(1921, errorCheck.toString());
        } else {

            // Id 271 is also allowed in collage SHOW events, so this refusal branch is taken only
            // if run-once rules ever include it.
            WGET(lpm, parValues, structValues, false);

            try {
                setVarStruSprixDouble(lpm, 1918, 0, 0, 0, structValues.getDouble(1918)); 
                setVarStruSprixString(lpm, 1919, 0, 0, 0, structValues.getString(1919)); 
                setVarStruSprixDouble(lpm, 1920, 0, 0, 0, structValues.getDouble(1920)); 
                setVarStruSprixString(lpm, 1921, 0, 0, 0, structValues.getString(1921)); 
            } catch (Exception e) {
                setVarStruSprixDouble(lpm, 1918, 0, 0, 0, 0.0); 
                setVarStruSprixString(lpm, 1919, 0, 0, 0, ""); 
                setVarStruSprixDouble(lpm, 1920, 0, 0, 0, 1.0); 
                setVarStruSprixString(lpm, 1921, 0, 0, 0, e.getMessage()); 
            }
        }
    }

    /**
     * Parameter 0 is a label name passed to the handler. This wrapper writes back only the refusal
     * text, to 1050.
     */
    public void eseguiACQUISISCIFILE(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 

        StringBuilder errorCheck = new StringBuilder();
        // Id 288 is in the run-once group. A second ACQUISISCIFILE in the same event, or one after
        // WSHOWFORM, SRVSYNCDOC, SRVCALL or ITERARC, is refused with that reason.
        if (!checkIstruzione(lpm, 288, "ACQUISISCIFILE", errorCheck)) {
            setVarStruSprixString(lpm, 1050, 0, 0, 0, errorCheck.toString()); 
        } else {

            ACQUISISCIFILE(lpm, parValues, structValues);
        }

    }

    /**
     * Every parameter is read as text, iNumParametri of them. GEOMAPPA reads positions 0 to 6, so
     * seven parameters are needed.
     */
    public void eseguiGEOMAPPA(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        for (int p = 0; p < iNumParametri; ++p)
            getValParString(p, llpSValPar, parValues);

        // The URL is built natively before the check. A refused check still runs that native call,
        // but then opens nothing.
        String sUrl = GEOMAPPA(lpm, parValues, structValues, iNumParametri);
        StringBuilder errorCheck = new StringBuilder();
        // Id 286 is not run-once. It is refused only from a collage module during a SHOW event.
        if (checkIstruzione(lpm, 286, "GEOMAPPA", errorCheck)) {
            try {
                execCommandFromProtocol(sUrl);
            } catch (Exception e) {
                // Any failure to open the URL, such as no app handling it, is shown as a modal
                // with the exception message rather than propagated.
                String sTitoloModale = "Errore apertura URL MAP";
                String sDescrModale = e.getMessage();
                GuiHandler.getInstance().vimsgMobileJava(1, sTitoloModale, sDescrModale, null);
            }
        }
    }


    // Opens the given URI with a VIEW intent in a new task
    private void execCommandFromProtocol(String command) throws Exception
    {
        // Any ActivityNotFoundException from startActivity, for a URI no installed app handles,
        // propagates to the caller.
        Intent exeFileIntent = new Intent();
        exeFileIntent.setAction(Intent.ACTION_VIEW);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        exeFileIntent.setFlags(flags);
        Uri data = Uri.parse(command);
        exeFileIntent.setData(data);
        // Started from the activity that GuiHandler holds, so that activity must exist when this
        // runs.
        GuiHandler.getInstance().getInnerAppActivity().startActivity(exeFileIntent);
    }

    /**
     * Takes three text parameters plus structure variable 2152. SRVSYNCDOC passes 2152 on as the
     * print type.
     */
    public void eseguiSRVSYNCDOC(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues);
        getValParString(1, llpSValPar, parValues);
        getValParString(2, llpSValPar, parValues);
        getVarStruSprixString(lpm, 2152, 0, 0, 0, structValues);
        StringBuilder errorCheck = new StringBuilder();
        // Id 273 is run-once and exclusive. On refusal, code 1 and the message go to 2130 and
        // 2131, and the handler is not called.
        if (!checkIstruzione(lpm, 273, "SRVSYNCDOC", errorCheck))
        {
            setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1.0);
            setVarStruSprixString(lpm, 2131, 0, 0, 0, errorCheck.toString());
        }
        else
        {
            SRVSYNCDOC(lpm, parValues, structValues);
        }
    }



    /**
     * Takes three text parameters: collage name, label, and alternative label, as SRVCALL names
     * them.
     */
    public void eseguiSRVCALL(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues);
        getValParString(1, llpSValPar, parValues);
        getValParString(2, llpSValPar, parValues);

        StringBuilder errorCheck = new StringBuilder();
        // Id 281 is run-once. A refusal writes code 1 and the reason to 2090 and 2091.
        if (!checkIstruzione(lpm, 281, "SRVCALL", errorCheck))
        {
            setVarStruSprixDouble(lpm, 2090, 0, 0, 0, 1);
            setVarStruSprixString(lpm, 2091, 0, 0, 0, errorCheck.toString());
        }
        else
        {
            SRVCALL(lpm, parValues, structValues);

        }
    }


    /**
     * Parameter 0 is the archive name and parameter 1 the iterator's user id.
     */
    public void eseguiITERARC(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues);
        getValParString(1, llpSValPar, parValues);


        StringBuilder errorCheck = new StringBuilder();
        if (!checkIstruzione(lpm, 256, "ITERARC", errorCheck))
        {
            setVarStruSprixDouble(lpm, 2014, 0, 0, 0, 1);
            setVarStruSprixString(lpm, 2015, 0, 0, 0, errorCheck.toString());
        }
        else
        {

            ITERARC(lpm, parValues, structValues);
            // ITERARC puts values into structValues only when it could not create the handle. On
            // success, 2014 and 2015 are not touched here.
            if (structValues.size() > 0)
            {
                setVarStruSprixDouble(lpm, 2014, 0, 0, 0, structValues.getDouble(2014));
                setVarStruSprixString(lpm, 2015, 0, 0, 0, structValues.getString(2015));
            }

        }
    }

    /**
     * Parameter 0 is a numeric editor type and parameter 1 a file path.
     */
    public void eseguiVISUALIZZAFILE(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues);
        getValParString(1, llpSValPar, parValues);

        StringBuilder errorCheck = new StringBuilder();
        // Id 231 is not run-once. It is refused only from a collage module during a SHOW event,
        // and a refusal writes nothing back.
        if (!checkIstruzione(lpm, 231, "VISUALIZZAFILE", errorCheck))
        {

        }
        else
        {
            VISUALIZZAFILE(lpm, parValues, structValues);
        }
    }

    /**
     * Reads the handle id, the property name in 1914, and both candidate values. WSET chooses
     * between the number in 1918 and the text in 1919 by property type.
     */
    private void eseguiWSET(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues); 
        getVarStruSprixString(lpm, 1914, 0, 0, 0, structValues); 
        getVarStruSprixDouble(lpm, 1918, 0, 0, 0, structValues); 
        getVarStruSprixString(lpm, 1919, 0, 0, 0, structValues); 

        StringBuilder errorCheck = new StringBuilder();
        // Id 245 passes both checks in every case. It is not run-once and is on the collage SHOW
        // list.
        boolean canProceed   = checkIstruzione(lpm, 245, "WSET", errorCheck);

        if (!canProceed) {
            structValues.putDouble(1920, -1);
            structValues.putString(1921, errorCheck.toString());
        } else {

            // Only the error pair is written back. The value variables 1918 and 1919 are inputs
            // for WSET.
            WSET(lpm, parValues, structValues);

            setVarStruSprixDouble(lpm, 1920, 0, 0, 0, structValues.getDouble(1920)); 
            setVarStruSprixString(lpm, 1921, 0, 0, 0, structValues.getString(1921)); 
        }

    }

    /**
     * Parameter 0 is the function name and parameter 1 the target handle id. WCALL writes its own
     * results back.
     */
    private void eseguiWCALL(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues);
        getValParDouble(1, llpSValPar, parValues);

        // A third text parameter is read only for SETERROR and OPENMENU. If reading it fails, the
        // failure is logged and the call goes on with two parameters.
        if (parValues.getString(0).equals("SETERROR") || parValues.getString(0).equals("OPENMENU"))
        {
            try {
                getValParString(2, llpSValPar, parValues);
            } catch (Exception e) {
                Log.d("MxRuntime", "Errore lettura terzo parametro " + parValues.getString(0));
            }

        }

        Log.e("FN_OS - WCALL nome " , parValues.getString(0));
        Log.e("FN_OS - WCALL id " , parValues.getDouble(1) + "");
        WCALL(lpm, parValues, structValues);
    }

    /**
     * iEsci 0 shows an error modal. iEsci 1 saves the message to the syserr file and then kills
     * this process. Any other value only logs.
     */
    public void eseguiFunzioneSysErr(String sFunzione, String sMessaggio, int iEsci) {

        Log.e("SYSERR JAVA", sFunzione + " - " + sMessaggio + " " + iEsci);
        String sTitoloModale = "Errore";
        String sDescrModale = (sFunzione.length() > 0 ? (sFunzione + " - " + sMessaggio) :
                sMessaggio);
        // The modal title is fixed, and the function name is put in front of the message only when
        // it is non-empty.
        if (iEsci == 0) {
            getSpxHandler().vimsgMobileJava(1, sTitoloModale, sDescrModale, null); 
        } else if (iEsci == 1) {
            int idProcess = android.os.Process.myPid();
            Log.d("MainActivity", "PID: " + idProcess);
            try {                
                AppManager.getInstance().saveSyserrInfoToFile(null, sFunzione + " - " + sMessaggio, null, true);
            } catch (Exception e) {
                Log.d("MxRuntime", "Errore salvataggio syserrFile");
            }

            // Killing the own process ends the app immediately, so the file save above is the last
            // action; a failure to save is only logged.
            android.os.Process.killProcess(idProcess);
        }

    }

    /**
     * Always asks AppManager for its current handler instead of caching one, so every instruction
     * uses whatever handler is current then.
     */
    public ISpxHandler getSpxHandler() {
        return AppManager.getInstance().getSpxHandler();
    }


    public void eseguiFunzioneSyncOld(long lpm, String codiceArchivio, int iIsAuto, int iWithPrint, String sJsonChiaveConDati) {
    }

    /**
     * Non-zero only while eseguiFunzioneOS is running an instruction.
     */
    public long getCurrentInstructionModule() {
        return _currentInstructionModule;
    }

    public String getCurrentEventName() {
        return _currentEventName;
    }

    /**
     * Both compare against the module saved by eseguiFunzioneOS, which is 0 outside an
     * instruction.
     */
    public boolean isCurrentModuleSprix() {
        return isHModuleSprix(_currentInstructionModule);
    }

    public boolean isCurrentModuleCollage() {
        return isHModuleCollage(_currentInstructionModule);
    }
	
	/**
	 * Esegue la funzione di sistema Sprix indicata dall'identificativo dell'istruzione.
	 * 
	 * @throws RuntimeException Se la funzione non è implementata.
	 */
	public void eseguiFunzioneOS(long lpm, int iIDstrSprix, long llpSValPar, int iNumParametri)
	{
		// Logs every instruction id and calling module when logging is on.
		if ( _isLogEnabled )
		{
			Log.e("MxRuntime", "Istruzione = " + iIDstrSprix + ", Modulo in uso = " + lpm + " (Collage: " + isHModuleCollage(lpm) + ")");
		}
		
		// Records the calling module for the duration of the instruction, so
		// getCodiceAppEstensioneCollageMobile and the isCurrentModule checks know who is running.
		// The finally block resets it to 0 even when the instruction throws.
		_currentInstructionModule = lpm;
		
		try
		{
			// Each case maps a numeric instruction id to its wrapper. Any id not listed throws,
			// and the exception propagates out of this call to the caller.
			switch ( iIDstrSprix )
			{
				case 7:
					eseguiBEEP(lpm, llpSValPar, iNumParametri);
					break;
				case 48:
					eseguiPRINT(lpm, llpSValPar, iNumParametri);
					break;
				case 63:
					eseguiVIMSG(lpm, llpSValPar, iNumParametri);
					break;
				case 231:
					eseguiVISUALIZZAFILE(lpm, llpSValPar, iNumParametri);
					break;
				case 236:
					eseguiWCREATEFORM(lpm, llpSValPar, iNumParametri);
					break;
				case 237:
					eseguiWSHOWFORM(lpm, llpSValPar, iNumParametri);
					break;
				case 238:
					eseguiWCREATEINPUT(lpm, llpSValPar, iNumParametri);
					break;
				case 239:
					eseguiWCREATELIST(lpm, llpSValPar, iNumParametri);
					break;
				case 244:
					eseguiWGET(lpm, llpSValPar, iNumParametri);
					break;
				case 245:
					eseguiWSET(lpm, llpSValPar, iNumParametri);
					break;
				// Id 246 is accepted and does nothing, so it never reaches the default case.
				case 246:
					// Nessuna azione
					break;
				case 247:
					eseguiWCALL(lpm, llpSValPar, iNumParametri);
					break;
				case 256:
					eseguiITERARC(lpm, llpSValPar, iNumParametri);
					break;
				case 269:
					eseguiWCREATEDIALOG(lpm, llpSValPar, iNumParametri);
					break;
				case 270:
					eseguiWSHOWDIALOG(lpm, llpSValPar, iNumParametri);
					break;
				case 271:
					eseguiWGETOID(lpm, llpSValPar, iNumParametri);
					break;
				case 273:
					eseguiSRVSYNCDOC(lpm, llpSValPar, iNumParametri);
					break;
				case 281:
					eseguiSRVCALL(lpm, llpSValPar, iNumParametri);
					break;
				case 286:
					eseguiGEOMAPPA(lpm, llpSValPar, iNumParametri);
					break;
				case 288:
					eseguiACQUISISCIFILE(lpm, llpSValPar, iNumParametri);
					break;
				case 292:
					eseguiGRAFICI(lpm, llpSValPar, iNumParametri);
					break;
				case 370:
					eseguiWPRTFORMOPT(lpm, llpSValPar, iNumParametri);
					break;
				case 377:
					eseguiGETSIGN(lpm, llpSValPar, iNumParametri);
					break;
				// The unknown id is included in the message, e.g. "funzione non implementata:
				// id=300".
				default:
					throw new RuntimeException("funzione non implementata: id=" + iIDstrSprix);
			}
		}
		finally
		{
			// Cleared even when a wrapper throws, so the next instruction starts with no stale
			// module.
			_currentInstructionModule = 0;
		}
	}
	
	/**
	 * Must run before any method that passes _nativeHandle to the native side.
	 * eseguiInizializzazioneArc calls it first.
	 */
	public void init(int versionePassmobile, int pxpver)
	{
		_nativeHandle = _native.init(versionePassmobile, pxpver);
		// Registers this object with the wrapper before the handle check, so setRuntime also runs
		// when init returned 0.
		_native.setRuntime(this);
		
		Log.e("MxRuntime", "ABI = " + _native.getABI());
		
		// A zero handle means native creation failed. The error text is read from the native side
		// for the exception message.
		if ( _nativeHandle == 0 )
		{
			throw new RuntimeException("("+_nativeHandle+") " + getErroreStringa());
		}
	}
	
	public void setLivelloLicenzaApp(int iLivelloLicenzaApp)
	{
		// Forwards the level unchanged. eseguiInizializzazioneSprix calls it last, after the
		// general variables.
		_native.setLivelloLicenzaApp(_nativeHandle, iLivelloLicenzaApp);
	}
	
	/**
	 * Indica se devono essere gestiti solo i campi non vuoti.
	 */
	public void setGestioneSoloCampiNonVuoti(boolean b)
	{
		// This native setter takes no runtime handle and returns no status, so it cannot fail
		// here.
		_native.setGestioneSoloCampiNonVuoti(b);
		
		Log.e("MxRuntime", "setGestioneSoloCampiNonVuoti: " + b);
	}
	
	/**
	 * 
	 * @param bEnableLog Se {@code true} attiva il log database oppure {@code false} per disabilitarne la scrittura.
	 */
	public void setDBLog(boolean bEnableLog)
	{
		// Every native wrapper below follows this pattern: a non-zero return throws
		// RuntimeException carrying the code and the native error text, e.g. "(3) ...".
		int iRet = _native.setDBLog(_nativeHandle, bEnableLog);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	// Inizio implementazione per accesso alle variabili generali dell'azienda
	
	public int getVarGeneraliGenAzLcart()
	{
		// Walks gen, then az, then lcart in the parsed JSON. A missing level or a non-numeric
		// value gives 0, because optJSONObject returns null and optInt returns 0.
		int genAzLcart = 0;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("az");
				if ( az != null )
				{
					genAzLcart = az.optInt("lcart");
				}
			}
		}

		return genAzLcart;
	}
	
	/**
	 * Restituisce l'id dell'utente del Passlogin.
	 */
	public int getIdUtenteVarGenerali()
	{
		// Walks gen, then login, then utente, then id. The intermediate variable is named az but
		// holds the login object.
		int genUtente = 0;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("login");
				if ( az != null )
				{
					JSONObject utente = az.optJSONObject("utente");
					if ( utente != null )
					{
						genUtente = utente.optInt("id");
					}
				}
			}
		}

		return genUtente;
	}
	
	/**
	 * Indica se l'utente corrente è amministratore con numero utente 1.
	 */
	public boolean isAmministratoreUno()
	{
		// True only when gen.login.amministratore is true and gen.login.utente.nutente is 1. With
		// amministratore true and nutente 2 the result is false, and a missing utente counts as
		// nutente 0.
		boolean isAdmin1 = false;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject log = gen.optJSONObject("login");
				if ( log != null )
				{
					boolean amministratore = log.optBoolean("amministratore");
					
					int nutente = 0;
					
					JSONObject utente = log.optJSONObject("utente");
					if ( utente != null )
					{
						nutente = utente.optInt("nutente");
					}

					if ( amministratore && nutente == 1 )
					{
						isAdmin1 = true;
					}
				}
			}
		}

		return isAdmin1;
	}
	
	/**
	 * Get della data ultima modifica password.
	 */
	public String getDataUltimaModificaPasswordVarGenerali()
	{
		// optString returns "" for a missing field, so an absent date and a missing level give the
		// same result.
		String data = "";

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("login");
				if ( az != null )
				{
					JSONObject utente = az.optJSONObject("utente");
					if ( utente != null )
					{
						data = utente.optString("dataultimamodificapassword");
					}
				}
			}
		}

		return data;
	}
	
	/**
	 * Get della data scadenza password fissa.
	 */
	public String getDataScadenzaPasswordFissaVarGenerali()
	{
		String data = "";

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("login");
				if ( az != null )
				{
					JSONObject utente = az.optJSONObject("utente");
					if ( utente != null )
					{
						data = utente.optString("datascadenzapasswordfissa");
					}
				}
			}
		}

		return data;
	}
	
	/**
	 * Numero giorni scadenza password da ultima modifica; -1 se non disponibile.
	 */
	public int getggScadenzaPassworddaUltimaModifica()
	{
		// -1 is kept only when some enclosing level is missing. If utente exists but the field is
		// absent, optInt returns 0, not -1.
		int giorni = -1;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("login");
				if ( az != null )
				{
					JSONObject utente = az.optJSONObject("utente");
					if ( utente != null )
					{
						giorni = utente.optInt("ggscadenzapassworddaultimamodifica");
					}
				}
			}
		}

		return giorni;
	}
	
	/**
	 * Giorni di preavviso prima della scadenza password; -1 se non disponibile.
	 */
	public int getggPreavvisoScadenzaPassword()
	{
		// Same rule as above: a missing level gives -1, while a missing field in an existing
		// utente gives 0.
		int giorni = -1;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("login");
				if ( az != null )
				{
					JSONObject utente = az.optJSONObject("utente");
					if ( utente != null )
					{
						giorni = utente.optInt("ggpreavvisoscadenzapassword");
					}
				}
			}
		}

		return giorni;
	}
	
	public int getVarGeneraliGenAzLrart()
	{
		// Walks gen, then az, then lrart, with 0 when any level is missing.
		int genAzLrart = 0;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("az");
				if ( az != null )
				{
					genAzLrart = az.optInt("lrart");
				}
			}
		}

		return genAzLrart;
	}
	
	/**
	 * When the file does not exist, the previously parsed object is kept.
	 */
	private void loadVarGenerali(String sPercorsoJsonVarGenerali)
	{
		// Carica il file JSON delle variabili generali.
		if ( new File(sPercorsoJsonVarGenerali).exists() )
		{
			// Cleared before reading, so a read or parse failure leaves no general variables at
			// all rather than stale ones.
			_jsonObjVarGenerali = null;
			
			try
			{
				BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoJsonVarGenerali)));

				String jsonString;
				try
				{
					jsonString = MSxChannel.getInstance().readInputStreamAsString(is, "utf-8", -1);
				}
				finally
				{
					// The stream is closed even when reading throws, before the exception reaches
					// the outer catch.
					is.close();
				}
				
				_jsonObjVarGenerali = new JSONObject(jsonString);
			}
			catch ( Exception e )
			{
				Log.e("MxRuntime", "Errore caricamento json var generali: " + e.getMessage() + " " +sPercorsoJsonVarGenerali);
            }
		}
	}
	
	public void setVarGeneraliAzienda(String sStrData, String sPercorsoJsonVarGenerali)
	{
		// The native setter runs first. A failure throws before the JSON is loaded, so the Java
		// and native sides are not left out of step.
		int iRet = _native.setVarGeneraliAzienda(_nativeHandle, sStrData, sPercorsoJsonVarGenerali);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
		
		// Loaded only after the native call succeeded. A bad JSON file is only logged and does not
		// make this method fail.
		loadVarGenerali(sPercorsoJsonVarGenerali);
	}
	
	/**
	 * Indica al runtime i percorsi delle directory temporanee per app, database e sprix e la directory dei log.
	 */
	public void setTempDir(String sPercorsoTempAPP, String sPercorsoTempDB, String sPercorsoTempSPX, String sPercorsoLOG)
	{
		// All four paths go to the native side in one call. eseguiInizializzazioneArc calls this
		// right after setting the log flag.
		int iRet = _native.setTempDir(_nativeHandle, sPercorsoTempAPP, sPercorsoTempDB, sPercorsoTempSPX, sPercorsoLOG);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/*
	 * BEGIN - Gestione persistenza variabili Sprix
	 */
	
	/**
	 * Indica i percorsi persistenti ove salvare e leggere la variabili Sprix.
	 */
	public void setStorageDirs(String sPathStoragePersistent)
	{
		// Must be set before savePersistentStorage can write anything. eseguiInizializzazioneArc
		// takes the path from PathSet.
		int iRet = _native.setStorageDirs(_nativeHandle, sPathStoragePersistent);

		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/**
	 * Salva le variabili Sprix nella memoria persistente.
	 */
	public void savePersistentStorage()
	{
		// Writes script variables to the directory given to setStorageDirs. Failures throw with
		// the native error text.
		int iRet = _native.savePersistentStorage(_nativeHandle);

		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/*
	 * END - Gestione persistenza delle variabili Sprix
	 */
	
	/**
	 * Imposta il database da utilizzare.
	 */
	public void setDB(String sPercorsoDatabase, String sPercorsoDirLog, boolean bEnableLog)
	{
		// The database must be set before addMARC, since the archives are registered against it.
		int iRet = _native.setDB(_nativeHandle, sPercorsoDatabase, sPercorsoDirLog, bEnableLog);

		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/**
	 * Aggiunge un file MARC al database MARC.
	 * 
	 * @throws RuntimeException In caso di errore.
	 * 
	 * @see #creaArchiviMARC()
	 */
	public void addMARC(String sNomeArchivio, String sPercorsoFileMARC)
	{
		// Called once per archive, then finalizeMARC closes the set. eseguiInizializzazioneArc
		// follows that order.
		int iRet = _native.addMARC(_nativeHandle, sNomeArchivio, sPercorsoFileMARC);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/**
	 * Chiude l'aggiunta degli archivi MARC sul database.
	 * 
	 * @throws RuntimeException In caso di errore.
	 * 
	 * @see #creaArchiviMARC()
	 * @see #addMARC(String, String)
	 */
	public void finalizeMARC()
	{
		// Must follow the last addMARC. A failure throws, and the archive-ready flag is then never
		// set.
		int iRet = _native.finalizeMARC(_nativeHandle);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}

	/**
	 * Crea gli archivi MARC non creati sul DB.
	 * 
	 * @throws RuntimeException In caso di errore.
	 * 
	 * @see #addMARC(String, String)
	 */
	public void creaArchiviMARC()
	{
		// Creates the archives that are not yet on the database. It is separate from finalizeMARC
		// and is not called in this class's setup.
		int iRet = _native.creaArchiviMARC(_nativeHandle);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/**
	 * Legge lo stato degli archivi MARC.
	 * 
	 * @throws RuntimeException In caso di errore.
	 */
	public void getStatusArchiviMARC(String sPercorsoJsonOutput)
	{
		// The native side writes the status as JSON to the given path. Nothing is returned in Java
		// apart from the failure exception.
		int iRet = _native.getStatusArchiviMARC(_nativeHandle, sPercorsoJsonOutput);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	public void setLog(boolean bEnableLog)
	{
		// Sets both the Java flag and the native log switch. setLogEnabled also toggles the
		// database log.
		_isLogEnabled = bEnableLog;
		
		_native.setLog(bEnableLog);
	}
	
	
	/**
	 * Verifica se un codice articolo è valido, riportando l'errore in {@code error}.
	 */
	public boolean[] isCodiceArticoloValido(String sCodiceArticolo, StringBuilder sCodiceArticoloCercato, StringBuilder error)
	{
		// The native reply is two S/N flag letters followed by the code found. For example,
		// "SNABC12" gives {true, false} and appends ABC12 to sCodiceArticoloCercato.
		boolean bRet[] = null;
		
		String sRet = _native.isCodiceArticoloValido(_nativeHandle, sCodiceArticolo);
		
		// A blank reply means failure. The native error text is appended and null is returned.
		if ( sRet.trim().length() == 0 )
		{
			error.append(getErroreStringa());
		}
		else if ( sRet.length() < 2 )
		{
			// A one-character reply cannot hold both flags, so it is reported with a fixed
			// message.
			error.append("Valore di ritorno non gestito");
		}
		else
		{

			bRet = new boolean[2];

			char ch;
			// Each of the first two letters must be S or N. Any other letter stops the parse with
			// null, even if the first flag was already set.
			for ( int i = 0; i < 2; i++ )
			{
				ch = sRet.charAt(i);

				if ( ch == 'S' )
				{
					bRet[i] = true;
				}
				else
				{
					if ( ch == 'N' )
					{
						bRet[i] = false;
					}
					else
					{
						// Returning here leaves the output builder untouched, since the found code
						// is appended only after both letters parse.
						error.append("Valore di ritorno non gestito");

						return null;
					}
				}
			}

			// Everything after the two flags is the found code, possibly empty: a reply of "SN"
			// appends nothing.
			sCodiceArticoloCercato.append(sRet.substring(2, sRet.length()));

			Log.e("MxRuntime", "isCodiceArticoloValido: '"+sCodiceArticolo+"' ("+sCodiceArticolo.length()+" car) -> '"+sCodiceArticoloCercato+"' ("+sCodiceArticoloCercato.length()+" car)");
		}
		
		return bRet;
	}
	
	/**
	 * Verifica se un codice articolo è valido.
	 * 
	 * @throws RuntimeException In caso di errore.
	 */
	private boolean[] isCodiceArticoloValido(String sCodiceArticolo, StringBuilder sCodiceArticoloCercato)
	{
		// Parses exactly like the public overload, but every failure throws RuntimeException with
		// the reply in the message instead of returning null.
		boolean bRet[];
		
		String sRet = _native.isCodiceArticoloValido(_nativeHandle, sCodiceArticolo);
		
		if ( sRet.trim().length() == 0 )
		{
			throw new RuntimeException("('"+sRet+"') " + getErroreStringa());
		}
		else if ( sRet.length() < 2 )
		{
			throw new RuntimeException("('"+sRet+"') Valore di ritorno non gestito");
		}
		else
		{

			bRet = new boolean[2];

			char ch;
			for ( int i = 0; i < 2; i++ )
			{
				ch = sRet.charAt(i);

				if ( ch == 'S' )
				{
					bRet[i] = true;
				}
				else
				{
					if ( ch == 'N' )
					{
						bRet[i] = false;
					}
					else
					{
						throw new RuntimeException("('"+sRet+"') Valore di ritorno non gestito");
					}
				}
			}

			sCodiceArticoloCercato.append(sRet.substring(2, sRet.length()));
		}
		
		return bRet;
	}
	
	/**
	 * Controlla la struttura del codice articolo.
	 * 
	 * @param sCodiceArticolo Codice articolo da verificare
	 * @throws RuntimeException In caso di errore.
	 */
	public void codificaArticoloStrutturato(String sCodiceArticolo)
	{
		// Throws when the native reply is blank. A non-blank reply counts as success and is
		// discarded.
		String sRet = _native.codificaArticoloStrutturato(_nativeHandle, sCodiceArticolo);
		
		if ( sRet.trim().length() == 0 )
		{
			throw new RuntimeException("("+sRet+") " + getErroreStringa());
		}
	}
	
	/**
	 * Controlla la struttura del codice articolo.
	 * 
	 * @param sCodiceArticolo Codice articolo da verificare
	 * @param sCodiceArticoloCodificato Riceve il codice articolo codificato
	 * @param error Riceve il messaggio di errore
	 * @return {@code true} se la codifica è andata a buon fine.
	 */
	public boolean codificaArticoloStrutturato(String sCodiceArticolo, StringBuilder sCodiceArticoloCodificato, StringBuilder error)
	{
		// A blank reply means failure. Otherwise the whole reply is the encoded code.
		String sRet = _native.codificaArticoloStrutturato(_nativeHandle, sCodiceArticolo);
		
		boolean bRet;
		
		// On failure the native error text is preferred. When it is empty, the blank reply is
		// shown in parentheses so the error is never empty.
		if ( sRet.trim().length() == 0 )
		{
			String erroreStringa = getErroreStringa();
			
			if ( erroreStringa.length() > 0 )
			{
				error.append(erroreStringa);
			}
			else
			{
				error.append("("+sRet+")");
			}
			
			bRet = false;
		}
		else
		{
			// The encoded code is appended, not assigned, so the caller should pass an empty
			// builder.
			sCodiceArticoloCodificato.append(sRet);
			
			Log.e("MxRuntime", "codificaArticoloStrutturato: '"+sCodiceArticolo+"' ("+sCodiceArticolo.length()+" car) -> '"+sCodiceArticoloCodificato+"' ("+sCodiceArticoloCodificato.length()+" car)");

			bRet = true;
		}
		
		return bRet;
	}
	
	/*
	 * END - Gestione codice articolo
	 */
	
	public long loadSprix(String sNomeSprix, String sPercorsoFileSprix, boolean isExtSprix, int ordinamentoSprix)
	{
		// A zero lpm means the load failed. The script handle and Module record are set only on
		// success.
		long lpm = _native.loadSprix(_nativeHandle, sNomeSprix, sPercorsoFileSprix, isExtSprix);
		
		if ( lpm == 0 )
		{
			throw new RuntimeException(""+getErroreStringa());
		}
		else
		{
			// Saved as the script's handle, so isHModuleSprix compares against it and
			// checkIstrOnHandle passes it to GuiHandler.
			_nativeSprixHandle = lpm;

			// Tipo modulo: 1 = Sprix, 2 = Sprix esterno
			if ( isExtSprix )
			{
				// An external script is stored as type 2 with order 0. Type 1 keeps the given
				// order, which isSprixGrafici compares with the chart home index.
				_sprix = new Module(2, sNomeSprix, sPercorsoFileSprix, 0);
			}
			else
			{
				_sprix = new Module(1, sNomeSprix, sPercorsoFileSprix, ordinamentoSprix);
			}
			
			// Events and labels are refused until this is set, apart from control-app events.
			_isSprixLoaded = true;
		}
		
		return lpm;
	}
	
	public long addCollage(String sNomeCollage, String sPercorsoFileCollage, boolean collageControlloAppMobile)
	{
		// The native call takes the flag as 1 or 0 rather than a boolean.
		long controlloApp = 0;
		if ( collageControlloAppMobile )
		{
			controlloApp = 1;
		}
		// On success the native handle and the Module record are appended at the same index.
		// getCollageDeveloperInfo and getCodiceAppEstensioneCollageMobile find one from the other
		// through that index.
		long lpm = _native.addCollage(_nativeHandle, sNomeCollage, sPercorsoFileCollage, controlloApp);
		
		if ( lpm == 0 )
		{
			throw new RuntimeException(""+getErroreStringa());
		}
		else
		{
			// Boxed to Long when stored. Lookups with indexOf must pass a Long, or a primitive
			// long that autoboxes, to match.
			_nativeCollageHandles.add(lpm);
			
			// Tipo modulo 3 = Collage
			_collages.add(new Module(3, sNomeCollage, sPercorsoFileCollage, 0));
		}
		
		return lpm;
	}
	
	/**
	 * 
	 * @return Il valore del canale del collage dell'archivio con caricato il controllo delle versioni della App Mobile.
	 */
	public long getLpmCollageControlloAppMobile()
	{
		// Returns the handle of the first collage added, or 0 when there is none.
		// eseguiInizializzazioneExtCollage adds collages in list order, so the first entry of the
		// first batch comes back here.
		return ( _nativeCollageHandles.size() > 0 ? (Long)_nativeCollageHandles.get(0) : 0 );
	}
	
	public boolean isCollagesEmpty()
	{
		// Checks the Module list, which always has the same size as the handle list.
		return ( _collages.size() == 0 );
	}
	
	/**
	 * Sprix usato per le home dei Grafici.
	 */
	public boolean isSprixGrafici()
	{
		// True only when a script is loaded and its order value equals the chart home index.
		// External scripts have order 0.
		return ( _sprix != null && _sprix.orderValue == Grafici.INDICE_SPRIX_ORDINAMENTO_HOME );
	}
	
	public void unloadSprix()
	{
		// The native script is unloaded first, then all Java script state is reset to match.
		_native.unloadSprix(_nativeHandle);
		_nativeSprixHandle = 0;
		
		_sprix = null;
		
		_isSprixLoaded = false;
		
		_currentModule = 0;
		_currentLabel = "";
		
		// Clearing the interrupted flag lets events run again after the next loadSprix. Handles,
		// collages and extensions are not touched here.
		_isSprixInterrupted = false;
		
		_formPreEvent = null;
	}
	
	/**
	 * Esegue un'etichetta dell'Sprix.
	 * 
	 * @param sNomeEtichetta
	 * @param throwException Se {@code true} genera eccezione in caso di errore.
	 * @return {@code false} in caso di errore nell'esecuzione dell'etichetta, altrimenti {@code true}.
	 */
	private boolean execLabelSprix(String sNomeEtichetta, boolean throwException)
	{
		// Returns true without doing anything when no script is loaded.
		boolean bRet = true;
		
		if ( !_isSprixLoaded )
		{
			Log.e("MxRuntime", "Etichetta non eseguibile in quanto Sprix non caricato: " + sNomeEtichetta);
		}
		else
		{

			// Labels are matched in upper case on the native side, so callers may pass any case.
			String sNomeEtichettaUpperCase = sNomeEtichetta.toUpperCase();
			
			int iRet = _native.execLabelSprix(_nativeHandle, sNomeEtichettaUpperCase);

			if ( iRet != 0 )
			{
				// The native return code is appended to the error text, e.g. "label not found
				// (2)".
				String msg = getErroreStringa() + " ("+iRet+")";

				if ( throwException )
				{
					throw new RuntimeException(msg);
				}
				else
				{
					bRet = false;

					Log.e("SPRIX", "ERRORE: " + msg);

					// Mostra il messaggio di errore.
					showErrorAfterExecLabelSprix(sNomeEtichettaUpperCase, msg, null);
				}
			}
		}
		
		return bRet;
	}
	
	/*
	 * BEGIN - EVENTI
	 */
	
	/**
	 * Esegue un'etichetta Evento dello Sprix o di un Collage.
	 * 
	 * @param sNomeEvento
	 * @param sNomeOggetto
	 * @param lIdOggetto
	 */
	public void eseguiEventoSprixCollage(String sNomeEvento, String sNomeOggetto, int lIdOggetto)
	{
		// Events on the isEventoUtente list stop the current form's background threads before the
		// call and restart them after.
		boolean stopBackgroundThreads = isEventoUtente(sNomeEvento);
		
		eseguiEventoSprixCollage(sNomeEvento, sNomeOggetto, lIdOggetto, true, stopBackgroundThreads, false);
	}
	
	
	// =======================================================================
	public void eseguiEventoSprixCollageControlloApp(String sNomeEvento, String sNomeOggetto, int lIdOggetto) {
		// Passes eventoControloApp true, which skips the loaded and interrupted checks, so it runs
		// even before a script is loaded.
		boolean backgroundThreads = isEventoUtente(sNomeEvento);
		this.eseguiEventoSprixCollage(sNomeEvento, sNomeOggetto, lIdOggetto, true, backgroundThreads, true);
	}
	
	// =======================================================================
	public void eseguiEventoSprixCollage(String sNomeEvento, String sNomeOggetto, int lIdOggetto, boolean usePrefixON, boolean stopBackgroundThreads, boolean eventoControloApp ) {
		// Uses 0 for the failing-module and object-index arguments, so the native side treats this
		// as a first attempt.
		this.eseguiEventoSprixCollage(sNomeEvento, 0, sNomeOggetto, lIdOggetto, 0, usePrefixON, stopBackgroundThreads, eventoControloApp);
	}
	
	private void eseguiEventoSprixCollage(String sNomeEvento, long lModCheHaDatoErrore,
			String sNomeOggetto, int lIdOggetto, int iIVSOggetto, boolean stopBackgroundThreads, boolean eventoControloApp ) {
		// Called by the retry action after a collage error. It passes the module that failed and
		// forces the prefix on.
		this.eseguiEventoSprixCollage(sNomeEvento, lModCheHaDatoErrore, sNomeOggetto, lIdOggetto, iIVSOggetto, true, stopBackgroundThreads, eventoControloApp);
	}
	
	/**
	 * Analizza il nome dell'evento e calcola se l'evento è utente o interno.
	 * 
	 * @param nomeEvento Il nome dell'evento in UPPERCASE
	 * @return true se è un evento utente; false se è un evento non utente
	 */
	public boolean isEventoUtente(String nomeEvento) {
		// Exact, case-sensitive match on the bare event name. PRESS and CLOSE are user events,
		// while ROW, SHOW and ITER are not. A name with ON_ in front only matches when the list
		// has it that way, as with ON_CHECK.
		String[] eventiUtente = new String[] {
				"PRESS",
				"PRESS",
				"IN",
				"OUT",
				"PRESS",
				"START_SPRIX",
				"ARCODSTRU",
				"PRECLOSE",
				"CLOSE",
				"CARTOK",
				"ARQTAOK",
				"ITEREND",
				"ON_CHECK"};
		
		// Arrays.asList wraps the array, so the lookup is a linear scan of thirteen entries.
		boolean eventoUtente = Arrays.asList(eventiUtente).contains(nomeEvento);
		return eventoUtente;
	}

	private void eseguiEventoSprixCollage(String sNomeEvento, long lModCheHaDatoErrore,
			String sNomeOggetto, int lIdOggetto, int iIVSOggetto, boolean usePrefixON, boolean stopBackgroundThreads, boolean eventoControloApp ) {
		
		// Start and end of every event are logged when logging is on.
		if (_isLogEnabled)
			Log.e("MxRuntime", "Inizio Evento '" + sNomeEvento + "'");
				
		// controllo runtime
		if (!eventoControloApp) {
			// Control-app events skip both guards, so they can run before loadSprix and after an
			// interruption.
			if (!_isSprixLoaded) {
				Log.e("MxRuntime", "Evento '" + sNomeEvento + "' non eseguibile in quanto Sprix non caricato");
				return;
			}
			
			if (_isSprixInterrupted) {
				Log.e("MxRuntime", "Evento '" + sNomeEvento + "' non eseguibile in quanto elaborazione Sprix interrotta");
				return;
			}
		}
		
		// Only the upper-cased copies go to the native side. The stored event name and label keep
		// the caller's case.
		String sNomeEventoUpperCase = sNomeEvento.toUpperCase();
		String sNomeOggettoUpperCase = sNomeOggetto.toUpperCase();
		
		// Calcola il modulo dell'oggetto
		long lModuloOggetto = getHModuleById(lIdOggetto);
		
		// While a record load has stopped the form's threads, they are neither stopped nor
		// restarted here. That prevents restarting them during the load.
		if (_formPreEvent == null) {
			stopBackgroundThreadsOnCurrentForm(stopBackgroundThreads);
		}
		
		// Rilevazione evento OUT
		if (sNomeEvento.compareTo("OUT")==0)
			GlobalGestioneEvento.getInstance().eventoIniziato(true);
		else
			GlobalGestioneEvento.getInstance().eventoIniziato(false);
		
		// amplia contesto esecuzione
		_currentEventName = sNomeEvento;
		// Context is set before the native call, so instructions run during the event can read it
		// through checkIstruzione, isInShowFormEventOf and logError.
		_currentLabel = getLabelFromEvent(sNomeEvento, sNomeOggetto, usePrefixON);
		_currentModule = lModuloOggetto;
		// A new map per event resets the run-once and exclusive tracking. WSHOWFORM in one event
		// does not block SRVCALL in the next.
		_instructionsInCurrentEvent = new HashMap();
		
		// The module found from the object's id is passed with the failing module. For a first
		// attempt the failing module is 0.
		int iRet = _native.eseguiEventoSprixCollage(_nativeHandle, lModCheHaDatoErrore, sNomeEventoUpperCase, sNomeOggettoUpperCase, lIdOggetto, lModuloOggetto, iIVSOggetto);
		
		// riduci contesto esecuzione
		_currentEventName = "";
		// Context is cleared as soon as the native call returns, before any error handling runs.
		_currentLabel = "";
		_currentModule = 0;
		_instructionsInCurrentEvent = new HashMap();
		
		// A non-zero return is an event error. The failing module is read from the native side,
		// since it may differ from the object's module.
		if (iRet != 0 ) {
			String msg = getErroreStringa() + " (" + iRet + ")";

			// calcola il modulo d'errore
			final long lModCheHaDatoErroreDopoEsecuzione = getModuloErrore();

			Log.e("SPRIX", "ERRORE: " + msg);

			// verifica se è un modulo Sprix (è utente) oppure Collage (non utente)
			final boolean isCollage = isHModuleCollage(lModCheHaDatoErroreDopoEsecuzione);

			// esegue evento error associato all'IK
			final String msg2 = msg;
			// The label is rebuilt from the upper-cased names, so the error title shows the label
			// as the native side saw it.
			final String nomeEtichettaUpperCase = getLabelFromEvent(sNomeEventoUpperCase, sNomeOggettoUpperCase, usePrefixON);

			// For a collage failure, OK re-runs the same event, passing the failing module and not
			// stopping threads. For a script failure there is no custom action, so the default one
			// unloads everything.
			Runnable r = isCollage ?
				new Runnable() {
					@Override
					public void run() {
						eseguiEventoSprixCollage(sNomeEvento, lModCheHaDatoErroreDopoEsecuzione, sNomeOggetto, lIdOggetto, iIVSOggetto, false, false);
					}
				} :
				null;
		
			if (!isCollage) {
				// Only a script failure blocks later events. A collage failure leaves the script
				// running.
				_isSprixInterrupted = true;
			}
			showErrorAfterExecLabelSprix(nomeEtichettaUpperCase, msg2, r);
		}
		// Always reached after the native call, whether or not it failed, so the global manager
		// sees every event end.
		GlobalGestioneEvento.getInstance().eventoFinito();
		
		// Threads are restarted only if they were stopped on entry, using the same flag and the
		// form that is current now.
		if (_formPreEvent == null) {
			startBackgroundThreadsOnCurrentForm(stopBackgroundThreads);
		}
		
		if (_isLogEnabled)
			Log.e("MxRuntime", "Fine Evento '" + sNomeEvento + "'");
	}
	
	/**
	 * Does nothing when the flag is false or no form is current. The flag comes from
	 * isEventoUtente through the public overloads.
	 */
	private void stopBackgroundThreadsOnCurrentForm(boolean stopBackgroundThreads) {
		// stop threads
		if (stopBackgroundThreads) {
			// current form
			WFormView form = GuiHandler.getInstance().getCurrentFormView();
			if (form != null) {
				Log.e("MxRuntime", "stopBackgroundThreadsOnCurrentForm");
				
				// closing back thread
				form.stopBackgroundThreads();
			}
		}
	}
	
	/**
	 * Mirror of the stop step. It targets the form that is current after the event, which may
	 * differ from the one stopped.
	 */
	private void startBackgroundThreadsOnCurrentForm(boolean stopBackgroundThreads) {
		// start threads
		if (stopBackgroundThreads) {
			// current form
			WFormView form = GuiHandler.getInstance().getCurrentFormView();
			if (form != null) {
				Log.e("MxRuntime", "startBackgroundThreadsOnCurrentForm");
				
				// start back thread
				form.startBackgroundThreads();
			}
		}
	}
	
	/**
	 * Shows an error modal titled with the label. The OK action is either the caller's or a
	 * default that resets the app's inner view.
	 */
	public void showErrorAfterExecLabelSprix(String sNomeEtichetta, String msg, Runnable okRunnableCustom ) {
		Runnable okRunnable = null;
		
		// Default action: if a script is loaded, open the left drawer, uncheck the menu and unload
		// the script. In every case, then destroy all forms, remove all handles except menu and
		// info, and show the logo.
		if (okRunnableCustom == null) {
			okRunnable = new Runnable() {
				@Override
				public void run() {
					if (MxRuntime.getRuntime().isSprixLoaded()) {
						GuiHandler.getInstance().getInnerAppActivity().getDrawerLayout().openDrawer(Gravity.LEFT);
						
						GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp().getNavigationView().getMenu();
						GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp().uncheckAllItems();
						
						// Unloading clears the interrupted flag, so a new script can run after OK.
						MxRuntime.getRuntime().unloadSprix();
					}
					
					// Forms are destroyed before their handles are removed, so the GUI objects go
					// first and the slots are then freed.
					GuiHandler.getInstance().destroyAllForms();
					MxRuntime.getRuntime().removeAllHandles();
					GuiHandler.getInstance().getInnerAppActivity().getLogoImage().setVisibility(View.VISIBLE);
				}    
			};
		} else {
			okRunnable = okRunnableCustom;
		}
		
        getSpxHandler().vimsgMobileJava(
				1, "Errore esecuzione " + sNomeEtichetta,
				msg, okRunnable);			
	}
	
	// =======================================================================
	public String getSprixDeveloperInfo() {
		// Formats the type label, the quoted name and the file name of the loaded script.
		String info = _sprix.getTypeForUser() + " \"" + _sprix.name + "\" (" + _sprix.getFileName() + ")";
		return info;
	}
	
	public String getCollageDeveloperInfo(long lpm) {
		// indexOf compares with equals, so a Long with the same value matches the stored boxed
		// handle. An unknown handle gives "".
		int index = _nativeCollageHandles.indexOf(Long.valueOf(lpm));
		
		if (index != -1) {
			Module collage = _collages.get(index);

			if (collage != null) {
				return collage.getTypeForUser() + " \"" + collage.name + "\" (" + collage.getFileName() + ")";
			}
		}
		
		return "";
	}
	
	/**
	 * Builds a report listing every collage with the label of each given event on codiceOggetto,
	 * and whether that collage implements it. With no collages the result is "".
	 */
	public String getCollageDeveloperInfo(String[] eventi, String codiceOggetto) {
		String info = "";
		
		if(_collages.size() > 0) {
			String tab = "\t\t";
			info = "Estensioni Collage Mobile:";
			
			for (int j = 0; j < _collages.size(); j++) {
				Module collage = _collages.get(j);
				long lpm = (Long) _nativeCollageHandles.get(j);

				info += "\n\n" + tab + "\"" + collage.name + "\" (" + collage.getFileName() + ")";
				info += "\n" + tab + "Eventi:";

				for(int i = 0; i < eventi.length; i++) {
					// Labels use the ON_ prefix and the upper-cased object code, the same form
					// events run with.
					String labelEvento = getLabelFromEvent(eventi[i], codiceOggetto);
					boolean esisteLabelEvento = MxRuntime.getRuntime().esisteLabelCollage(lpm, labelEvento);
					info += "\n" + tab + tab + labelEvento + ": " + ((esisteLabelEvento) ? "implementato" : "non implementato");
				}
			}
		}
		
		return info;
	}
	
	/**
	 * Upper-cases the label before asking the native side, like execLabelSprix.
	 */
	public boolean esisteLabelSprix(String sNomeEtichetta) {
		String sNomeEtichettaUpperCase = sNomeEtichetta.toUpperCase();
		return _native.esisteLabelSprix(_nativeHandle, sNomeEtichettaUpperCase);
	}
	
	/**
	 * True as soon as any collage has the label. Collages are checked in the order they were
	 * added.
	 */
	public boolean esisteLabelCollages(String labelEvento) {
		if(_collages.size() > 0) {
			for (int j = 0; j < _collages.size(); j++) {
				long lpm = (Long) _nativeCollageHandles.get(j);
				boolean esisteLabelEvento = MxRuntime.getRuntime().esisteLabelCollage(lpm, labelEvento);
				if (esisteLabelEvento)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Asks the native side about one collage, given by its handle.
	 */
	public boolean esisteLabelCollage(long lpm, String sNomeEtichetta) {
		String sNomeEtichettaUpperCase = sNomeEtichetta.toUpperCase();
		return _native.esisteLabelCollage(_nativeHandle, lpm, sNomeEtichettaUpperCase);
	}
	
	public boolean isCollageEnabled() {
		return _native.isCollageEnabled(_nativeHandle);
	}
	
	/**
	 * Asks native code to load parameter idPar of the packed block into vpl. ValParList only
	 * appends, and the wrappers fetch parameters in ascending order and then read them by the same
	 * positions.
	 */
	public void getValParString(int idPar, long llpSValPar, ValParList vpl) {
		// A non-zero return throws, so a missing or mistyped parameter aborts the wrapper before
		// the implementation runs.
		int iRet = _native.getValParString(_nativeHandle, idPar, llpSValPar, vpl);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	public void getValParDouble(int idPar, long llpSValPar, ValParList vpl) {
		int iRet = _native.getValParDouble(_nativeHandle, idPar, llpSValPar, vpl);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	// =======================================================================
	public int getMaxDim1VarSys(long lpm, int idVar) {
		return _native.maxDim1VarSys(_nativeHandle, lpm, idVar);
	}
	
	/**
	 * The value is stored in vvsl under the key "id,dim1,dim2,dim3" that the matching getters
	 * build. Variable 2162 at (1,1,3) is read back with getString(2162,1,1,3).
	 */
	public void getVarStruSprixString(long lpm, int idVarStru, int dim1, int dim2, int dim3, ValVarStructList vvsl) {
		int iRet = _native.getVarStruSprixString(_nativeHandle, lpm, idVarStru, dim1, dim2, dim3, vvsl);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	public void getVarStruSprixDouble(long lpm, int idVarStru, int dim1, int dim2, int dim3, ValVarStructList vvsl) {
		int iRet = _native.getVarStruSprixDouble(_nativeHandle, lpm, idVarStru, dim1, dim2, dim3, vvsl);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	/**
	 * Writes a text value into the module's structure variable at the given indexes. Failures
	 * throw with the native error text.
	 */
	public void setVarStruSprixString(long lpm, int idVarStru, int dim1, int dim2, int dim3, String sValStringa) {
		int maxStrLength = 255; 
		if (sValStringa.length() > maxStrLength) {
		}
		int iRet = _native.setVarStruSprixString(_nativeHandle, lpm, idVarStru, dim1, dim2, dim3, sValStringa);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	/**
	 * Numeric counterpart of the string setter, with the same failure rule.
	 */
	public void setVarStruSprixDouble(long lpm, int idVarStru, int dim1, int dim2, int dim3, double dValDouble) {
		int iRet = _native.setVarStruSprixDouble(_nativeHandle, lpm, idVarStru, dim1, dim2, dim3, dValDouble);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
	}
	
	// =======================================================================   
	public String getErroreStringa() {
		return _native.getErroreStringa(_nativeHandle);
	}
	
	/**
	 * Returns the handle of the module where the last error happened. Event error handling uses it
	 * to tell a script from a collage.
	 */
	public long getModuloErrore() {
		return _native.getModuloErrore(_nativeHandle);
	}
	
	/**
	 * Releases the native runtime only when one exists, then resets the module lists and flags.
	 * Java handle tables, extensions and the parsed general variables are kept.
	 */
	public void destroy() {
		if (_nativeHandle != 0) {
			_native.destroy(_nativeHandle);
		}
		// Zeroing the handle makes a second destroy call skip the native release.
		_nativeHandle = 0;
		_nativeSprixHandle = 0;
		_sprix = null; 	// java GC
		_nativeCollageHandles = new ArrayList();
		_collages = new ArrayList();
		_isArcInitialized = false;
		_isSprixInitialized = false;
		_isSprixLoaded = false;
		_currentModule = 0;
		_currentLabel = "";
		_isSprixInterrupted = false;
	}
	
	// =======================================================================
	// restituisce trovato
	public boolean  esisteArchivio(String sNomeArchivio) {
		// Probes with an empty field name: return 1 means no archive, and 2 means the archive
		// exists but the field does not.
		ValVarStructList vvsl = new ValVarStructList();
		// Any other return, including 0, gives false, so only the code for a missing field counts
		// as found.
		int iRet = _native.getPropArchField(_nativeHandle, sNomeArchivio, "", vvsl);
		
		// 1: archivio non trovato; 2: archivio trovato, variabile "" non trovata
		return iRet == 1 ? false : iRet == 2;
	}
	
	// restituisce trovato
	public boolean getPropArchField(String sNomeArchivio, String sNomeVarStruSprix, MxRuntime.ValVarStructList vvsl) {
		// Cleared first, so the list holds only this call's properties.
		vvsl.clear();
		int iRet = _native.getPropArchField(_nativeHandle, sNomeArchivio, sNomeVarStruSprix, vvsl);
		
		if (iRet == 1) {
			// Archivio NON TROVATO
			return false;
		} else if (iRet == 2) {
			// variabile NON TROVATO
			return false;	
		}
		
		return (iRet == 0);
	}
	
	// =======================================================================
	public void cursorFreeArchTableExt(long listHandler) {
		// Each release is logged with its handle.
		Log.e("MxRuntime", "cursorFreeArchTableExt: " + listHandler);
		
		// The map entry is removed only after a successful native release, so a failure leaves the
		// extension registered.
		int iRet = _native.cursorFreeArchTableExt(_nativeHandle, listHandler);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		
		// rimuovi dalla lista delle extension
		_listExtensions.remove(Long.valueOf(listHandler));
		
		logListExtensions();
	}
	
	/**
	 * Compares by identity against every registered extension and returns true on the first match.
	 */
	public boolean checkListExtension(ListExtension listExtensionToCheck) {
		int i = 0;
		for (Iterator it = _listExtensions.entrySet().iterator(); it.hasNext();) {
			Map.Entry pair = (Map.Entry)it.next();
			long listHandler = (Long) pair.getKey();
			ListExtension listExtension = (ListExtension) pair.getValue();
			
			if (listExtension != null) {
				if (listExtension == listExtensionToCheck) {
					return true;
				}
			}
			
			i++;
		}
		
		return false;
	}
	
	/**
	 * Logs every registered list extension, numbered from 1.
	 */
	private void logListExtensions() {
		Log.e("MxRuntime", "--- start logListExtensions ---");

		int i = 0;
		for (Iterator it = _listExtensions.entrySet().iterator(); it.hasNext();) {
			Map.Entry pair = (Map.Entry)it.next();
			long listHandler = (Long) pair.getKey();
			ListExtension listExtension = (ListExtension) pair.getValue();
		
			if (listExtension != null) {
				Log.e("MxRuntime", "ListExtension " + (i + 1) + ": " + listExtension.toString());
			} else {
				Log.e("MxRuntime", "ListExtension " + (i + 1) + ": " + listExtension);
			}
			
			i++;
		}
		
		Log.e("MxRuntime", "--- end logListExtensions ---");
	}
	
	/**
	 * Same listing for the iterarc extensions.
	 */
	private void logIterarcExtensions() {
		Log.e("MxRuntime", "--- start logIterarcExtensions ---");

		int i = 0;
		for (Iterator it = _iterarcExtensions.entrySet().iterator(); it.hasNext();) {
			Map.Entry pair = (Map.Entry)it.next();
			long iterarcHandler = (Long) pair.getKey();
			ListExtension iterarcExtension = (ListExtension) pair.getValue();
		
			if (iterarcExtension != null) {
				Log.e("MxRuntime", "IterarcExtension " + (i + 1) + ": " + iterarcExtension.toString());
			} else {
				Log.e("MxRuntime", "IterarcExtension " + (i + 1) + ": " + iterarcExtension);
			}
			
			i++;
		}
		
		Log.e("MxRuntime", "--- end logIterarcExtensions ---");
	}
	
	/**
	 * The extension is registered only after native preparation succeeded. A second prepare with
	 * the same handle replaces the earlier entry.
	 */
	public void cursorSprixPrepareArchTableExt(long listHandler, String sNomeArchivio, boolean bDoAccentConv, String sNomeTabellaEstesa, String sNomeColonnaRowID, String sEtichettaSprixFetch, String sEtichettaSprixFiltroDati) {
		Log.e("MxRuntime", "cursorSprixPrepareArchTableExt: " + listHandler);
		
		// The native argument order differs from this method's: the accent flag comes before the
		// archive name.
		int iRet = _native.cursorSprixPrepareArchTableExt(_nativeHandle, listHandler, bDoAccentConv, sNomeArchivio, sNomeTabellaEstesa, sNomeColonnaRowID, sEtichettaSprixFetch, sEtichettaSprixFiltroDati);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		
		// aggiungi alla lista delle extension
		_listExtensions.put(Long.valueOf(listHandler), new ListExtension(this, listHandler));
		
		logListExtensions();
	}
	
	/**
	 * Null when the handle was never prepared or was already released.
	 */
	public ListExtension getListExtension(long listHandler) {
		return (ListExtension) _listExtensions.get(Long.valueOf(listHandler));
	}
	
	public HashMap getIterarcExtensions() {
		return this._iterarcExtensions;
	}
	
	/**
	 * Always throws with code -1, whatever the arguments.
	 */
	public boolean cursorSprixFetchArchRowByRowID(long listHandler, long lRowID) {
		throw new RuntimeException("(" + -1 + ") Non implementata");
	}
	
	/**
	 * Runs one native fill of an extended table. The thread is logged so concurrent fills can be
	 * told apart.
	 */
	public void cursorSprixFillArchTableExt(long listHandler, int iBloccoTransaction, long lTotRowListaDinamica) {
		if (!_isLogEnabled) {
			
		}
		
		Log.e("MxRuntime", "Inizio cursorSprixFillArchTableExt: " + listHandler + " (Thread " + Thread.currentThread() + ")");
		ListExtension listExtension = (ListExtension) _listExtensions.get(Long.valueOf(listHandler));
		
		if (listExtension != null) {
			// Marks the extension started before the native call, so
			// isCursorSprixFillArchTableExtStarted is already true while the fill runs.
			listExtension.setCursorSprixFillArchTableExtStarted();
		}
		
		// Holds the handle only while the native fill runs and resets it to -1 after.
		_cursorSprixFillArchTableExtListHandle = listHandler;
		int iRet = _native.cursorSprixFillArchTableExt(_nativeHandle, listHandler, iBloccoTransaction, lTotRowListaDinamica);
		_cursorSprixFillArchTableExtListHandle = -1;
		
		if (!_isLogEnabled) {
			
		}
		
		Log.e("MxRuntime", "Fine cursorSprixFillArchTableExt: " + listHandler + " (Thread " + Thread.currentThread() + ")");
		// A non-zero return throws only after the handle was reset and the end logged.
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa()); 
		
		// Sprix può interrompere il riempimento della tabella estesa senza restituire errore: in tal caso l'errore viene registrato nel log
		String erroreStringa = getErroreStringa();
		// A zero return with non-empty native error text means the script stopped the fill itself.
		// That is only logged, never thrown.
		if (erroreStringa.length() > 0) {
			Log.e("MxRuntime", Log.getStackTraceString(new RuntimeException(erroreStringa)));
		}
	}
	
	/**
	 * Passes 0 as the total row count.
	 */
	public void cursorSprixFillArchTableExt(long listHandler, int iBloccoTransaction) {
		cursorSprixFillArchTableExt(listHandler, iBloccoTransaction, 0);
	}
	
	/**
	 * Pairs with cursorFreeRecordByRowID. This one saves the current form and stops its threads,
	 * and the native load then fires the script's record code.
	 */
	public void cursorLoadRecordByRowID(long listHandler, long lRowID) {
		_formPreEvent = GuiHandler.getInstance().getCurrentFormView();
		if (_formPreEvent != null) {
			_formPreEvent.stopBackgroundThreads();
		}		

		Log.e("MxRuntime", "cursorLoadRecordByRowID: " + listHandler + " " + lRowID);
		
		int iRet = _native.cursorLoadRecordByRowID(_nativeHandle, listHandler, lRowID);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
	}
	
	/**
	 * Releases the native record and restarts the threads of whatever form is current now.
	 */
	public void cursorFreeRecordByRowID(long listHandler) {
		_native.cursorFreeRecordByRowID(_nativeHandle, listHandler);
		
		// Only a pending load is undone. Without a prior cursorLoadRecordByRowID, nothing is
		// restarted.
		if (_formPreEvent != null) {
			WFormView form = GuiHandler.getInstance().getCurrentFormView();
			
			if (form != null) {
				form.startBackgroundThreads();
			}
			
			_formPreEvent = null;
		}
	}
	
	/**
	 * Writes one native state field of a list fill. ListExtension.stop uses field 5 to request a
	 * stop.
	 */
	public void aggiornaValoreStatoStopTabExt(long listHandler, int iQualeCampo, int iValore) {
		int iRet = _native.aggiornaValoreStatoStopTabExt(_nativeHandle, listHandler, iQualeCampo, iValore);
		if (iRet != 0)
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
	}

	/**
	 * Reads one native state field. A non-empty error text is logged with a stack trace but never
	 * thrown, so the value is returned either way.
	 */
	public int leggiValoreStatoStopTabExt(long listHandler, int iQualeCampo)
	{
		int iRetVal = _native.leggiValoreStatoStopTabExt(_nativeHandle, listHandler, iQualeCampo);
		// The error text is read after every read, so a leftover error from an earlier call is
		// logged here too.
		String erroreStringa = getErroreStringa();
		if (erroreStringa.length() > 0)
		{
			Log.e("MxRuntime", Log.getStackTraceString(new RuntimeException(erroreStringa)));
		}

		return iRetVal;
	}

	/**
	 * Resets the native state of a list. ListExtension.clearState calls it only for list
	 * extensions.
	 */
	public void azzeraStatoListaTabExt(long listHandler)
	{
		int iRet = _native.azzeraStatoListaTabExt(_nativeHandle, listHandler);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * Returns the native error text of an interrupted fill. ListExtension reads it when the
	 * interruption code is non-zero.
	 */
	public String leggiStringaErroreSuFillList(long listHandler)
	{
		return _native.leggiStringaErroreSuFillList(_nativeHandle, listHandler);
	}

	/**
	 * Registers an iterarc extension of type 2, which routes state reads to the iterarc native
	 * calls. It replaces any entry with the same handle.
	 */
	public void iterarcPrepare(long iterHandler)
	{
		_iterarcExtensions.put(iterHandler, new ListExtension(this, iterHandler, 2));
		logIterarcExtensions();
	}

	public ListExtension getIterarcExtension(long iterHandler)
	{
		return (ListExtension)_iterarcExtensions.get(iterHandler);
	}

	/**
	 * Starts native iteration on the given module and archive. The handle is recorded for the
	 * call's duration only.
	 */
	public void iterarcStart(long iterHandler, long lpm, String sNomeArchivio, String sEtichettaSprixFetch, String sEtichettaSprixFiltroDati, int iBloccoCheckStopUtente)
	{
		Log.e("MxRuntime", "iterarcStart: " + iterHandler);
		// Set before the call and reset right after it, before the return code is checked.
		_iterarcStartIterHandle = iterHandler;
		int iRet = _native.iterarcStart(_nativeHandle, lpm, iterHandler, sNomeArchivio, sEtichettaSprixFetch, sEtichettaSprixFiltroDati, iBloccoCheckStopUtente);
		
		_iterarcStartIterHandle = -1;

		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * The extension is removed only after the native release succeeds.
	 */
	public void iterarcFree(long iterHandler)
	{
		Log.e("MxRuntime", "iterarcFree: " + iterHandler);
		int iRet = _native.iterarcFree(_nativeHandle, iterHandler);

		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
		
		// The long argument autoboxes to Long, matching how iterarcPrepare stored the key.
		_iterarcExtensions.remove(iterHandler);
		logIterarcExtensions();
	}

	/**
	 * Reads an iterarc state field with no error-text logging, unlike the list variant.
	 */
	public int leggiValoreStatoStopIterArc(long iterHandler, int iQualeCampo)
	{
		return _native.leggiValoreStatoIterArc(_nativeHandle, iterHandler, iQualeCampo);
	}

	/**
	 * Writes an iterarc state field. A non-zero return throws.
	 */
	public void aggiornaValoreStatoStopIterArc(long iterHandler, int iQualeCampo, int iValore)
	{
		int iRet = _native.aggiornaValoreStatoStopIterArc(_nativeHandle, iterHandler, iQualeCampo, iValore);

		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public String getABI()
	{
		return _native.getABI();
	}
	
	/**
	 * Delegates to the native charset reduction with the runtime handle.
	 */
	public String removeAccents(String stringWithAccents)
	{
		return _native.riduciCharsetCar(_nativeHandle, stringWithAccents);
	}

	/**
	 * Pauses native script execution. The blocking VIMSG path calls it before showing the dialog,
	 * with restart in the OK action.
	 */
	public void stopSprixExecution()
	{
		int iRet = _native.stopSprixExecution(_nativeHandle);

		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * Resumes execution paused by stopSprixExecution. A failure throws.
	 */
	public void restartSprixExecution()
	{
		int iRet = _native.restartSprixExecution(_nativeHandle);

		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * The sync_ methods forward archive names, flags, array names and JSON file paths unchanged to
	 * the native side and throw on non-zero. This one writes records read from a JSON file into an
	 * archive, and its message adds a file-write prefix.
	 */
	public void sync_putDatiArchiviApp(
			String sNomeArchivio,
			boolean bSostituzioneDati,
			boolean bCampiCompleti,
			String sNomeArrayRecordsDaScrivere,
			String sPercorsoJsonDaDatiDaScrivere)
	{
		int iRet = _native.syncPutDatiArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				bSostituzioneDati,
				bCampiCompleti,
				sNomeArrayRecordsDaScrivere,
				sPercorsoJsonDaDatiDaScrivere);
		if (iRet != 0)
		{
			throw new RuntimeException("Errore scrittura file : (" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * Deletes records listed as keys in a JSON file. Keys that fail go to the array named in
	 * sNomeArrayChiaviConErrore.
	 */
	public void sync_delDatiArchiviApp(
			String sNomeArchivio,
			boolean bInputArrayStringhe,
			String sNomeArrayChiaviDaCancellare,
			String sNomeArrayChiaviConErrore,
			String sPercorsoJsonChiaviDaCancellare)
	{
		int iRet = _native.syncDelDatiArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				bInputArrayStringhe,
				sNomeArrayChiaviDaCancellare,
				sNomeArrayChiaviConErrore,
				sPercorsoJsonChiaviDaCancellare);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * Writes an archive's key list as JSON to the output path.
	 */
	public void sync_getElencoChiaviArchiviApp(
			String sNomeArchivio,
			boolean bOutputArrayStringhe,
			String sCreatoDa,
			String sNomeArrayChiaviDaRiempire,
			String sPercorsoJsonDaCompletare,
			String sPercorsoJsonOutput)
	{
		int iRet = _native.syncGetElencoChiaviArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				bOutputArrayStringhe,
				sCreatoDa,
				sNomeArrayChiaviDaRiempire,
				sPercorsoJsonDaCompletare,
				sPercorsoJsonOutput);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * Same as above for keys of automatic codes.
	 */
	public void sync_getElencoChiaviAutocodArchiviApp(
			String sNomeArchivio,
			String sNomeArrayChiaviDaRiempire,
			String sPercorsoJsonOutput)
	{
		int iRet = _native.syncGetElencoChiaviAutocodArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				sNomeArrayChiaviDaRiempire,
				sPercorsoJsonOutput);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}


	/**
	 * Takes no arguments besides the runtime handle.
	 */
	public void sync_controllaCancellaChiaviAutocodPREZ()
	{
		int iRet =  _native.syncControllaCancellaChiaviAutocodPREZ(
				_nativeHandle);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * Reads records for the listed keys into a JSON output.
	 */
	public void sync_getElencoDatiArchiviApp(
			String sNomeArchivio,
			boolean bGestisciAUTO,
			String sNomeArrayChiaviDaLeggere,
			String sPercorsoJsonChiaviDaLeggere,
			String sNomeArrayChiaviDaRiempire,
			String sPercorsoJsonDaCompletare,
			String sPercorsoJsonOutput)
	{
		int iRet = _native.syncGetElencoDatiArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				bGestisciAUTO,
				sNomeArrayChiaviDaLeggere,
				sPercorsoJsonChiaviDaLeggere,
				sNomeArrayChiaviDaRiempire,
				sPercorsoJsonDaCompletare,
				sPercorsoJsonOutput);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * Same flow for the records' metadata.
	 */
	public void sync_getElencoMetadatiArchiviApp(
			String sNomeArchivio,
			String sNomeArrayChiaviDaLeggere,
			String sPercorsoJsonChiaviDaLeggere,
			String sNomeArrayChiaviDaRiempire,
			String sPercorsoJsonDaCompletare,
			String sPercorsoJsonOutput)
	{
		int iRet = _native.syncGetElencoMetadatiArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				sNomeArrayChiaviDaLeggere,
				sPercorsoJsonChiaviDaLeggere,
				sNomeArrayChiaviDaRiempire,
				sPercorsoJsonDaCompletare,
				sPercorsoJsonOutput);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * Applies the given operation to the metadata of the synced keys.
	 */
	public void sync_UpdateChiaviMetadatiApp(
			String sNomeArchivio,
			int iOperativitaSuChiaveMetadati,
			String sNomeArrayChiaviSincronizzate,
			String sNomeArrayChiaviConErrore,
			String sPercorsoJsonChiaviDaLeggere,
			String sPercorsoElencoChiaviAggiornate)
	{
		int iRet = _native.syncUpdateChiaviMetadatiApp(
				_nativeHandle,
				sNomeArchivio,
				iOperativitaSuChiaveMetadati,
				sNomeArrayChiaviSincronizzate,
				sNomeArrayChiaviConErrore,
				sPercorsoJsonChiaviDaLeggere,
				sPercorsoElencoChiaviAggiornate);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	/**
	 * Runs the native test entry. Its message has no space between the code and the error text.
	 */
	public void test()
	{
		int iRet = _native.test(_nativeHandle);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ")" + getErroreStringa());
		}
	}

	/**
	 * Packs an id as category*0x10000 + type*0x1000 + specific. Category 1, type 3, specific 5
	 * gives 65536 + 12288 + 5 = 77829. Specific ids stay within 1..0xFFF, so they never reach the
	 * type part.
	 */
	private int getGenericIdFromSpecificId(int category, int type,
			int specificId)
	{
		int genericId = type * 0x1000 + specificId + category * 0x10000;
		return genericId;
	}

	/**
	 * Inverse of the packing. 77829 - 12288 - 65536 gives specific 5 back, provided the same
	 * category and type are passed.
	 */
	private int getSpecificIdFromGenericId(int category, int type, int genericId)
	{
		int specificId = genericId - (type * 0x1000) - (category * 0x10000);
		return specificId;
	}

	/**
	 * Scans from lastIndex+1 for a slot beyond the list's end or holding null, wrapping from past
	 * 0xFFF back to 1. With list [null, h, h] and lastIndex 2, it probes 3, finds it beyond the
	 * end and returns 3.
	 */
	public int getNextFreeIndex(ArrayList list, int freeCounter,
			int lastIndex)
	{
		int nextIndex;

		// A zero or negative free counter gives -1 without scanning.
		if (freeCounter <= 0)
		{
			nextIndex = -1;
		}
		else
		{
			int currentIndex = lastIndex + 1;
			boolean end = false;
			boolean found = false;
			int counter = 0;

			// At most 0xFFF probes. When every slot from 1 to 0xFFF is taken, the scan ends with
			// found false and returns -1.
			while (!end && counter != 0xFFF)
			{
				// Wrapping to 1, not 0, keeps the reserved slot out of use.
				if (currentIndex > 0xFFF)
				{
					currentIndex = 1;
				}

				counter++;

				// Any index at or past the list size counts as free. putHandle then grows the list
				// to cover it.
				if (list.size() > currentIndex && list.get(currentIndex) != null)
				{
					currentIndex++;
				}
				else
				{
					found = true;
					end = true;
				}
			}

			if (found)
			{
				nextIndex = currentIndex;
			}
			else
			{
				nextIndex = -1;
			}
		}

		return nextIndex;
	}

	/**
	 * Category 1 allocates from the table for its type: 1 form, 2 input, 3 list, 4 dialog, 5
	 * iterarc, 6 graph. Category 2, types 1 and 2, always get specific id 1. Any other combination
	 * gives -1.
	 */
	private int getNextId(int category, int type)
	{
		int specificId;

		if (category == 1)
		{
			switch (type)
			{
			case 1:
				specificId = getNextFreeIndex(_wforms, _freewforms,
						_lastwform);
				break;

			case 2:
				specificId = getNextFreeIndex(_winputs, _freewinputs,
						_lastwinput);
				break;

			case 3:
				specificId = getNextFreeIndex(_wlists, _freewlists,
						_lastwlist);
				break;

			case 4:
				specificId = getNextFreeIndex(_wdialogs, _freewdialogs,
						_lastwdialog);
				break;

			case 5:
				specificId = getNextFreeIndex(_iterarcs, _freeiterarcs,
						_lastiterarc);
				break;

			case 6:
				specificId = getNextFreeIndex(_graphs, _freegraphs,
						_lastgraph);
				break;

			default:
				specificId = -1;
				break;
			}
		}
		else if (category == 2)
		{
			// Fixed specific ids make category 2 generic ids constant: type 1 gives 131072 + 4096
			// + 1 = 135169 and type 2 gives 139265.
			switch (type)
			{
			case 1:
				specificId = 1;
				break;

			case 2:
				specificId = 1;
				break;

			default:
				specificId = -1;
				break;
			}
		}
		else
		{
			specificId = -1;
		}

		int genericId;
		// -1 is passed through unpacked, so callers can test for -1 directly.
		if (specificId == -1)
		{
			genericId = specificId;
		}
		else
		{
			genericId = getGenericIdFromSpecificId(category, type, specificId);
		}

		return genericId;
	}

	/**
	 * Removes every handle except those with user id PMMENU or PMINFO. It then removes the user
	 * ids the same way and replaces both extension maps with new empty ones.
	 */
	public void removeAllHandles()
	{
		// Keys are copied to an array first, because removeHandle and remove change the map during
		// the loop.
		Integer[] keys = (Integer[]) _handles.keySet().toArray(
				new Integer[0]);
		Log.d("MxRuntime", "Rimozione handle (totale " + keys.length + ")");

		for (int i = 0; i < keys.length; i++)
		{
			Handle handle = ((Handle) _handles.get(keys[i]));

			// Menu and info handles are skipped by their user id. Entries already nulled by an
			// earlier removal are deleted from the map outright.
			if (!(handle != null && handle._userId.equals("PMMENU")) && !(handle != null && handle._userId.equals("PMINFO")))
			{
				if (handle != null)
				{
					Log.d("MxRuntime", "Rimozione handle " + keys[i] + ": " + handle._id + " " + handle._userId + " " + handle._type);
					removeHandle(handle);
				}
				else
				{
					Log.d("MxRuntime", "Rimozione handle " + keys[i] + ": null");
					// A null entry left by an earlier removeHandle is dropped here, so repeated
					// resets do not keep growing the map.
					_handles.remove(keys[i]);
				}
			}
		}

		// After this, user ids other than the menu and info ones are free for createHandle again.
		removeAllUserIds();
		
		_listExtensions = new HashMap();
		_iterarcExtensions = new HashMap();
	}

	public HashMap getListExtensions()
	{
		return _listExtensions;
	}

	/**
	 * Both branches remove the key. The split only changes the log line.
	 */
	private void removeAllUserIds()
	{
		String[] keysUser = (String[]) _userIds.keySet().toArray(new String[0]);
		Log.d("MxRuntime", "Rimozione userId (totale " + keysUser.length + ")");

		for (int i = 0; i < keysUser.length; i++)
		{
			Integer handleId = ((Integer) _userIds.get(keysUser[i]));

			// The menu and info names survive, matching the handles kept above.
			if (!keysUser[i].equals("PMMENU") && !keysUser[i].equals("PMINFO"))
			{
				if (handleId != null)
				{
					Log.d("MxRuntime", "Rimozione userId " + keysUser[i] + ": " + handleId);
					_userIds.remove(keysUser[i]);
				}
				else
				{
					Log.d("MxRuntime", "Rimozione userId " + keysUser[i] + ": null");
					_userIds.remove(keysUser[i]);
				}
			}
		}
	}

	/**
	 * For category 1 it frees the slot and increments that type's free counter, leaving the last
	 * index alone so allocation continues after it. Both maps then keep the key with a null value.
	 * Unknown category-1 types change nothing.
	 */
	public void removeHandle(Handle handle)
	{
		boolean ok = true;

		int category = handle._category;
		int type = handle._type;
		int genericId = handle._id;

		// Handles of other categories skip the slot step, and only their map entries are nulled.
		if (category == 1)
		{
			switch (type)
			{
			case 1:
			{
				_wforms.set(getSpecificIdFromGenericId(category, type, genericId), null);
				_freewforms++;
				break;
			}

			case 2:
			{
				_winputs.set(getSpecificIdFromGenericId(category, type, genericId),	null);
				_freewinputs++;
				break;
			}

			case 3:
			{
				_wlists.set(getSpecificIdFromGenericId(category, type, genericId), null);
				_freewlists++;
				break;
			}

			case 4:
			{
				_wdialogs.set(getSpecificIdFromGenericId(category, type, genericId), null);
				_freewdialogs++;
				break;
			}

			case 5:
			{
				_iterarcs.set(getSpecificIdFromGenericId(category, type, genericId), null);
				_freeiterarcs++;
				break;
			}

			case 6:
			{
				_graphs.set(getSpecificIdFromGenericId(category, type, genericId), null);
				_freegraphs++;
				break;
			}

			default:
				ok = false;
				break;
			}
		}

		// Nulling rather than removing keeps the keys. createHandle treats a null value as free,
		// and getHandleById returns null for it.
		if (ok)
		{
			_handles.put(genericId, null);
			_userIds.put(handle._userId, null);
		}
	}

	/**
	 * For category 1, it appends one null to the type's list and then sets the slot, so each put
	 * grows the list by one. It decrements the free counter, moves the last index, and maps both
	 * ids.
	 */
	public void putHandle(Handle handle)
	{
		boolean ok = true;

		int category = handle._category;
		int type = handle._type;
		int genericId = handle._id;

		if (category == 1)
		{
			switch (type)
			{
			case 1:
			{
				// A locally allocated specific id is at most the old size. With size 3 and id 3,
				// the add makes the size 4 and set(3) fills the new slot.
				_wforms.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_wforms.set(specificId, handle);
				_freewforms--;
				// The next allocation for this type starts scanning right after this slot.
				_lastwform = specificId;
				break;
			}

			case 2:
			{
				_winputs.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_winputs.set(specificId, handle);
				_freewinputs--;
				_lastwinput = specificId;
				break;
			}

			case 3:
			{
				_wlists.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_wlists.set(specificId, handle);
				_freewlists--;
				_lastwlist = specificId;
				break;
			}

			case 4:
			{
				_wdialogs.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_wdialogs.set(specificId, handle);
				_freewdialogs--;
				_lastwdialog = specificId;
				break;
			}

			case 5:
			{
				_iterarcs.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_iterarcs.set(specificId, handle);
				_freeiterarcs--;
				_lastiterarc = specificId;
				break;
			}

			case 6:
			{
				_graphs.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_graphs.set(specificId, handle);
				_freegraphs--;
				_lastgraph = specificId;
				break;
			}

			default:
				ok = false;
				break;
			}
		}

		// Category 2 handles, such as menu and info, reach this step directly and are mapped
		// without any slot table.
		if (ok)
		{
			_handles.put(genericId, handle);
			_userIds.put(handle._userId, handle._id);
		}
	}

	/**
	 * Category 2, type 1, user id PMMENU, lpm 0. The generic id is always 135169. A second call
	 * returns null while the first still holds the name.
	 */
	public Handle createMenuHandle()
	{
		StringBuilder error = new StringBuilder();
		Handle handle = createHandle(0, 2, 1, "PMMENU", error);
		
		return handle;
	}

	/**
	 * Category 2, type 2, user id PMINFO. The generic id is always 139265.
	 */
	public Handle createInfoHandle()
	{
		StringBuilder error = new StringBuilder();
		Handle handle = createHandle(0, 2, 2, "PMINFO", error);
		
		return handle;
	}

	/**
	 * Always allocates the id locally.
	 */
	public Handle createHandle(long lpm, int category, int type, String userId, StringBuilder error)
	{
		Handle handle = createHandle(lpm, category, type, userId, false, -1, error);
		
		return handle;
	}

	/**
	 * Upper-cases the user id and refuses one already mapped to a live handle. It then allocates
	 * an id locally or takes the server's. On failure it returns null and appends the reason when
	 * error is non-null.
	 */
	public Handle createHandle(long lpm, int category, int type, String userId, boolean useIdOnServer, int idOnServer, StringBuilder error)
	{
		// Upper-casing makes user ids case-insensitive: frm1 and FRM1 name the same object.
		String s = userId.toUpperCase();

		Handle handle = new Handle();

		handle._hModule = lpm;
		handle._category = category;
		handle._type = type;
		handle._userId = s;

		// Only a non-null mapping blocks the name. A name freed by removeHandle maps to null and
		// is accepted.
		if (_userIds.get(s) != null)
		{
			String message = "Identificatore Sprix gia' in uso ('" + s + "')";
			if (error != null)
			{
				error.append(message);
			}
			Log.e("MxRuntime", "createHandle: " + message);
			handle = null;
		}
		else if (!useIdOnServer)
		{
			// -1 means the type's table is full, or the category and type are unknown.
			int id = getNextId(category, type);
			if (id != -1)
			{
				handle._id = id;
				putHandle(handle);
			}
			else
			{
				String message = "Identificatore automatico non disponibile";
				if (error != null)
				{
					error.append(message);
				}
				Log.e("MxRuntime", "createHandle: " + message);
				handle = null;
			}
		}
		else
		{
			// The server's id is used as given, without allocation.
			handle._id = idOnServer;
			putHandle(handle);
		}

		return handle;
	}

	/**
	 * Null for an unknown id and for one whose handle was removed.
	 */
	public Handle getHandleById(int id)
	{
		Handle handle = (Handle) _handles.get(id);
		
		return handle;
	}

	/**
	 * 0 when the id has no live handle. Events on such objects therefore run with module 0.
	 */
	public long getHModuleById(int id)
	{
		Handle handle = (Handle)_handles.get(id);
		return handle != null ? handle._hModule : 0;
	}

	/**
	 * -1 when the user id is unknown or freed. getHandleById(-1) then finds nothing.
	 */
	public int getIdByUserId(String userId)
	{
		String s = userId.toUpperCase();

		Integer handleId = (Integer) _userIds.get(s);
		
		// Unboxes the stored Integer only when it is present.
		return handleId != null ? (int) handleId : -1;
	}
	
	/**
	 * Plain equality with the loaded script's handle, which is 0 after unloadSprix and destroy.
	 */
	public boolean isHModuleSprix(long handle)
	{
		return (handle == _nativeSprixHandle);
	}

	/**
	 * Linear scan over the collage handles in the order they were added.
	 */
	public boolean isHModuleCollage(long handle)
	{
		boolean b = false;
		for (int i = 0; i < _nativeCollageHandles.size(); i++)
		{
			// The cast unboxes the stored Long.
			long h = (long)_nativeCollageHandles.get(i);
			
			if (handle == h)
			{
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * "" when no script is loaded. Type 1 scripts also have an empty code.
	 */
	public String getCodiceAppEstensione()
	{
		return _sprix != null ? _sprix.getCodiceAppEstensione() : "";
	}

	/**
	 * Finds the collage whose handle equals the module of the instruction now running.
	 */
	public String getCodiceAppEstensioneCollageMobile()
	{
		String codiceAppEstensione;

		long instructionNativeHandle = getRuntime().getCurrentInstructionModule();
		// indexOf with a primitive long autoboxes it to Long. Outside an instruction the module is
		// 0, no collage matches, and the result is "".
		int index = _nativeCollageHandles.indexOf(instructionNativeHandle);
		if (index != -1)
		{
			Module collage = _collages.get(index);
			codiceAppEstensione = collage.getCodiceAppEstensione();
		}
		else
		{
			codiceAppEstensione = "";
		}

		return codiceAppEstensione;
	}

	/**
	 * Type 2 is the external-script kind set by loadSprix.
	 */
	public boolean isEstensioneSprixMobile()
	{
		return  _sprix != null && _sprix.type == 2;
	}

	/**
	 * Null both for an unknown id and for a handle whose object was never set.
	 */
	public Object getObjectById(int id)
	{
		Handle handle = getHandleById(id);
		
		return handle == null ? null : handle._object;
	}

	/**
	 * The listener switches act on the handler AppManager currently holds.
	 */
	public void disattivaGuiChangeListener()
	{
		getSpxHandler().disableGuiChangeListener();
	}

	public void attivaGuiChangeListener()
	{
		getSpxHandler().enableGuiChangeListener();
	}

	public String getGuiChanges()
	{
		return "";
	}
	
	/**
	 * Server-driven variant: the handle is created with the server id, and no instruction check,
	 * result variables or cleanup are applied. When creation returns null, nothing else is
	 * done.
	 */
	public void WCREATEFORM_ONLINE(long lpm, ValParList parValues, ValVarStructList structValues, int idOnServer) {
		
		// Ottieni il nome della form da creare
		String userFormId = parValues.getString(0);
		
		// Crea l'handle (categoria 1, tipo 1 = FORM)
		Handle handle = this.createHandle(lpm, 1, 1, userFormId, true, idOnServer, null);
		// The user id is already in use, so nothing is created, and the server gets no error back.
		if (handle == null) {
			return;
		}
		
		// Invoca il metodo createForm passando ad esso l'handle e tutti i parametri originali
		Form form = this.getSpxHandler().createForm(handle._id, parValues, structValues);
		
		// Solo tipi reference possono essere memorizzati come Object in Handle
		handle._object = form;
	}

	/**
	 * Same steps as the form variant, with type 2 and createInput.
	 */
	public void WCREATEINPUT_ONLINE(long lpm, ValParList parValues, ValVarStructList structValues, int idOnServer) {
		
		// Ottieni il nome dell'input da creare
		String userInputId = parValues.getString(0);
		
		// Crea l'handle (categoria 1, tipo 2 = INPUT)
		Handle handle = this.createHandle(lpm, 1, 2, userInputId, true, idOnServer, null);
		if (handle == null) {
			return;
		}
		
		// Invoca il metodo createInput passando ad esso l'handle e tutti i parametri originali
		WInputView input = this.getSpxHandler().createInput(handle._id, parValues, structValues);
		
		// Solo tipi reference possono essere memorizzati come Object in Handle
		handle._object = input;		
	}

	/**
	 * Same steps with type 3 and createList.
	 */
	public void WCREATELIST_ONLINE(long lpm, ValParList parValues, ValVarStructList structValues, int idOnServer) {
		
		// Ottieni il nome della lista da creare
		String userListId = parValues.getString(0);
		
		// Crea l'handle (categoria 1, tipo 3 = LIST)
		Handle handle = this.createHandle(lpm, 1, 3, userListId, true, idOnServer, null);
		if (handle == null) {
			return;
		}
		
		// Invoca il metodo createList passando ad esso l'handle e tutti i parametri originali
		WListComponentView list = this.getSpxHandler().createList(handle._id, parValues, structValues);
		
		// Solo tipi reference possono essere memorizzati come Object in Handle
		handle._object = list;				
	}

	/**
	 * Same steps with type 4 and createDialog.
	 */
	public void WCREATEDIALOG_ONLINE(long lpm, ValParList parValues, ValVarStructList structValues, int idOnServer) {
		
		// Ottieni il nome del dialog da creare
		String userDialogId = parValues.getString(0);
		
		// Crea l'handle (categoria 1, tipo 4 = DIALOG)
		Handle handle = this.createHandle(lpm, 1, 4, userDialogId, true, idOnServer, null);
		if (handle == null) {
			return;
		}
		
		// Invoca il metodo createDialog passando ad esso l'handle e tutti i parametri originali
		WDialogView dialog = this.getSpxHandler().createDialog(handle._id, parValues, structValues);
		
		// Solo tipi reference possono essere memorizzati come Object in Handle
		handle._object = dialog;				
	}
	
	// Indica se stiamo eseguendo l'evento SHOW di una form specificato tramite il nome
	public boolean isInShowFormEventOf(String formUserId) {
		// Compares with the label of the running event. Running SHOW on frm1 sets ON_SHOW_FRM1,
		// which matches formUserId frm1 or FRM1.
		String labelToCheck = getLabelFromEvent("SHOW", formUserId, true);
		return _currentLabel.equals(labelToCheck);
	}

	// Indica se l'istruzione può essere eseguita (false se la chiamata deve essere bloccata)
	public boolean checkIstruzione(long lpm, int idIstruzione, String istruzione, StringBuilder errore) {
		// The run-once check goes first and records the id when it passes. A refusal by the
		// collage check right after still counts as an execution in this event.
		boolean ret = true;

		// Controlla che l'istruzione non sia già in esecuzione nell'evento
		if (ret) {
			ret = checkIstruzioneOnlyOneExecution(idIstruzione, istruzione, errore);
		}
		
		// Controlla che l'istruzione possa essere eseguita nell'evento SHOW se il modulo in cui siamo è un modulo Collage
		if (ret) {
			// Runs only if the run-once check passed, so a refused instruction gets one reason
			// only.
			ret = checkIstruzioneCollageInEventoShowFormSprix(lpm, idIstruzione, istruzione, errore);
		}
		
		return ret;
	}

	// Controlla che se l'istruzione è eseguita nell'evento SHOW di una form Sprix di un modulo generato da Collage, allora deve essere una
	// delle istruzioni consentite
	public boolean checkIstruzioneCollageInEventoShowFormSprix(long lpm, int idIstruzione, String istruzione,
			StringBuilder errore) {
		// Applies only when lpm is a collage and the stored event name is exactly SHOW. In that
		// case only 48, 238, 239, 244, 245 and 271 pass.
		boolean ok = true;

		// Il controllo si effettua solo se il modulo e' un modulo Collage di cui e' stato eseguito un evento SHOW
		if (isHModuleCollage(lpm) && _currentEventName.equals("SHOW")) {
			// WSHOWFORM (237) from a collage during SHOW is refused here, before the handle rules
			// in checkIstrOnHandle are reached.
			switch (idIstruzione) {
			case 48:
			case 238:
			case 239:
			case 244:
			case 245:
			case 271:
				ok = true;
				break;
			default:
				ok = false;
				break;
			}

			// In caso il controllo non sia soddisfatto compila l'errore
			if (!ok && errore != null) {
				errore.append("Impossibile eseguire " + istruzione + " da Collage Mobile in evento SHOW");
			}
		}

		return ok;
	}
	
	// Controlla che le istruzioni che possono essere eseguite una volta sola in un evento non siano eseguite due volte nello stesso evento
	public boolean checkIstruzioneOnlyOneExecution(int idIstruzione, String istruzione, StringBuilder errore) {
		// 237 is refused when any of 256, 273, 281 or 288 already ran in this event, but 237 may
		// repeat. Each of those four runs at most once per event and also not after 237 or another
		// of them. Other ids always pass and are not recorded.
		boolean ret = true;
		
		StringBuilder istruzioneEsclusiva;
		
		switch (idIstruzione) {
			
		// L'istruzione esclusiva non può essere eseguita se nell'evento è già in esecuzione un'altra istruzione esclusiva
		case 237:
			istruzioneEsclusiva = new StringBuilder();
			// checkSameId false skips 237's own earlier entry, so two WSHOWFORM calls in one event
			// are allowed.
			ret = !isIstruzioneEsclusivaExecutedInEvent(idIstruzione, false, istruzioneEsclusiva);
			if (!ret) {
				errore.append("Impossibile eseguire " + istruzione + " in quanto già in esecuzione istruzione esclusiva in evento (" + istruzioneEsclusiva + ")");
			} else {
				_instructionsInCurrentEvent.put(idIstruzione, istruzione);
			}
			break;
			
		// Le singole istruzioni inserite nel controllo possono essere eseguite al più una volta nell'evento (seconda chiamata si blocca se istruzione o istruzione esclusiva già in esecuzione)
		case 256:
		case 273:
		case 281:
		case 288:
			// For SRVCALL followed by ITERARC in one event, ITERARC passes this test but is then
			// refused by the exclusive check, naming SRVCALL.
			ret = !_instructionsInCurrentEvent.containsKey(idIstruzione);
			if (!ret) {
				errore.append("Impossibile eseguire " + istruzione + " in quanto già in esecuzione in evento");
			} else {
				istruzioneEsclusiva = new StringBuilder();
				// checkSameId true makes every recorded exclusive or run-once id block, including
				// its own.
				ret = !isIstruzioneEsclusivaExecutedInEvent(idIstruzione, true, istruzioneEsclusiva);
				if (!ret) {
					errore.append("Impossibile eseguire " + istruzione + " in quanto già in esecuzione istruzione esclusiva in evento (" + istruzioneEsclusiva + ")");
				} else {
					_instructionsInCurrentEvent.put(idIstruzione, istruzione);
				}
			}
			break;
		}
		
		return ret;
	}
	
	// Controlla che non siano presenti istruzioni esclusive che sono già eseguite nell'evento
	public boolean isIstruzioneEsclusivaExecutedInEvent(int idIstruzione, boolean checkSameId, StringBuilder istruzioneEsclusiva) {
		// Returns true on the first recorded id of the exclusive or run-once group and appends
		// that id's stored name. With checkSameId false, the caller's own id is skipped.
		boolean ret = false;
		
		// The keys are copied, so the map may change afterwards without affecting the loop.
		Integer[] instructionsKeys = ((Collection<Integer>) _instructionsInCurrentEvent.keySet()).toArray(new Integer[] {});
		for (int i = 0; i < instructionsKeys.length; i++) {
			int key = instructionsKeys[i];
			
			switch(key) {
			case 237:
				// The condition reduces to checkSameId or idIstruzione different from key, and the
				// same test is used in both branches.
				if (checkSameId || (!checkSameId && idIstruzione != key)) {
					if (istruzioneEsclusiva != null) {
						istruzioneEsclusiva.append((String) _instructionsInCurrentEvent.get(key));
					}
					return true;
				}
				break;
			case 256:
			case 273:
			case 281:
			case 288:
				if (checkSameId || (!checkSameId && idIstruzione != key)) {
					if (istruzioneEsclusiva != null) {
						istruzioneEsclusiva.append((String) _instructionsInCurrentEvent.get(key));
					}
					return true;
				}			
				break;
			}
		}
		
		return ret;
	}

	// Istruzioni
	
	public void WCREATEFORM(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Result slots: 1869 gets the new handle id or -1, 1870 the code 0 or -1, and 1871 the
		// message. Every path sets all three. Id 236 is refused only from a collage during SHOW.
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 236, "WCREATEFORM", errCheck);
		if (ok) {
			// Ottieni il nome della form da creare
			String userFormId = parValues.getString(0);
			
			// Crea l'handle
			StringBuilder errHandle = new StringBuilder();
			// Allocates a category 1, type 1 slot. A taken user id or a full table makes this
			// null.
			Handle handle = this.createHandle(lpm, 1, 1, userFormId, errHandle);
			if (handle != null) {
				try {
					// Invoca il metodo createForm passando ad esso l'handle e tutti i parametri originali
					Form form = this.getSpxHandler().createForm(handle._id, parValues, structValues);
					
					// Solo tipi reference possono essere memorizzati come Object in Handle
					handle._object = form;
					
					// A null form frees the handle again, so the user id can be reused by a later
					// attempt.
					if (!(form != null)) {
						// Fallimento: distruggi l'handle
						this.removeHandle(handle);
						structValues.putDouble(1869, -1.0);
						structValues.putDouble(1870, -1.0);
						structValues.putString(1871, "Impossibile creare oggetto di tipo FORM");
					} else {
						// Successo
						structValues.putDouble(1869, handle._id);
						structValues.putDouble(1870, 0.0);
						structValues.putString(1871, "");
					}
				} catch (Exception ex) {
					// Fallimento: distruggi l'handle
					this.removeHandle(handle);				
					// An exception from createForm also frees the handle. Only the exception
					// message is reported here, while the other create methods add the exception
					// class too.
					structValues.putDouble(1869, -1.0);
					structValues.putDouble(1870, -1.0);
					structValues.putString(1871, ex.getMessage());
				}
			} else {
				structValues.putDouble(1869, -1.0);
				structValues.putDouble(1870, -1.0);
				structValues.putString(1871, "Impossibile creare handle di tipo FORM. " + errHandle.toString());
			}
		} else {
			structValues.putDouble(1869, -1.0);
			structValues.putDouble(1870, -1.0);
			structValues.putString(1871, errCheck.toString());			
		}
	}
	
	public void WCREATEDIALOG(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Result slots: 2070 gets the dialog id or -1, 2071 the code, and 2072 the message. Id 269
		// is refused only from a collage during SHOW.
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 269, "WCREATEDIALOG", errCheck);
		if (ok) {
			// Ottieni il nome del dialog da creare
			String userDialogId = parValues.getString(0);
			
			// Crea l'handle
			StringBuilder errHandle = new StringBuilder();
			Handle handle = this.createHandle(lpm, 1, 4, userDialogId, errHandle);
			if (handle != null) {
				try {
					// Invoca il metodo createDialog passando ad esso l'handle e tutti i parametri originali
					WDialogView dialog = this.getSpxHandler().createDialog(handle._id, parValues, structValues);
					
					// Solo tipi reference possono essere memorizzati come Object in Handle
					handle._object = dialog;
		
					if (!(dialog != null)) {
						// Fallimento: distruggi l'handle
						this.removeHandle(handle);
						structValues.putDouble(2070, -1.0);
						structValues.putDouble(2071, -1.0);
						structValues.putString(2072, "Impossibile creare oggetto di tipo DIALOG");
					} else {
						// Successo
						structValues.putDouble(2070, handle._id);
						structValues.putDouble(2071, 0.0);
						structValues.putString(2072, "");
					}
				} catch (Exception ex) {
					// Fallimento: distruggi l'handle
					this.removeHandle(handle);
					structValues.putDouble(2070, -1.0);
					structValues.putDouble(2071, -1.0);
					structValues.putString(2072, exceptionToString(ex));
				}
			} else {
				structValues.putDouble(2070, -1.0);
				structValues.putDouble(2071, -1.0);
				structValues.putString(2072, "Impossibile creare handle di tipo DIALOG. " + errHandle.toString());
			}
			
			// Logged only when the resulting code or message shows an error. No exception is
			// passed here, so no stack trace is printed.
			logError(lpm, "WCREATEDIALOG", structValues, 2071, 2072, "_ERRWD", "_ERRWD$", null);
		} else {
			structValues.putDouble(2070, -1.0);
			structValues.putDouble(2071, -1.0);
			structValues.putString(2072, errCheck.toString());			
		}
	}
	
	public void WCREATEINPUT(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Result slots: 1875 gets the input id or -1, 1876 the code, and 1877 the message. Id 238
		// passes both checks in every case.
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 238, "WCREATEINPUT", errCheck);
		if (ok) {
			// Ottieni il nome dell'input da creare
			String userInputId = parValues.getString(0);
			
			// Crea l'handle
			StringBuilder errHandle = new StringBuilder();
			Handle handle = this.createHandle(lpm, 1, 2, userInputId, errHandle);
			if (handle != null) {
				try {
					// Invoca il metodo createInput passando ad esso l'handle e tutti i parametri originali
					WInputView input = this.getSpxHandler().createInput(handle._id, parValues, structValues);				
					
					// Solo tipi reference possono essere memorizzati come Object in Handle
					handle._object = input;
	
					if (!(input != null)) {
						// Fallimento: distruggi l'handle
						this.removeHandle(handle);
						structValues.putDouble(1875, -1.0);
						structValues.putDouble(1876, -1.0);
						structValues.putString(1877, "Impossibile creare oggetto di tipo INPUT");
					} else {
						// Successo
						structValues.putDouble(1875, handle._id);
						structValues.putDouble(1876, 0.0);
						structValues.putString(1877, "");
					}
				} catch (Exception ex) {
					// Fallimento: distruggi l'handle
					this.removeHandle(handle);
					structValues.putDouble(1875, -1.0);
					structValues.putDouble(1876, -1.0);
					structValues.putString(1877, exceptionToString(ex));
				}
			} else {
				structValues.putDouble(1875, -1.0);
				structValues.putDouble(1876, -1.0);
				structValues.putString(1877, "Impossibile creare handle di tipo INPUT. " + errHandle.toString());
			}
			
			// Logs the error pair, with no stack trace.
			logError(lpm, "WCREATEINPUT", structValues, 1876, 1877, "_ERRWI", "_ERRWI$", null);
		} else {
			structValues.putDouble(1875, -1.0);
			structValues.putDouble(1876, -1.0);
			structValues.putString(1877, errCheck.toString());			
		}
	}
	
	/**
	 * Only one chart handle exists at a time: an existing one is destroyed before the new handle
	 * is made. There is no checkIstruzione step.
	 */
	public void WCREATEGRAFICI(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Ottieni il nome del grafico da creare
		String userGraficoId = parValues.getString(0);
		
		// Crea l'handle
		StringBuilder errHandle = new StringBuilder();
		// A handle id of 0 means no chart is live.
		if (Grafici.getInstance().getHandleId() != 0) {
			Grafici.getInstance().destroyHandleGrafico();
		}
		// Type 6 allocates from the graph table.
		Handle handle = this.createHandle(lpm, 1, 6, userGraficoId, errHandle);
		
		Exception exc = null;
		if (handle != null) {
			try {
				// Invoca il metodo createGrafici che essendo void riempie solo le variabili struttura
				this.getSpxHandler().createGrafici(handle, parValues, structValues);
			} catch (Exception ex) {
				// Fallimento: distruggi l'handle
				exc = ex;
				this.removeHandle(handle);
				structValues.putString(2171, exceptionToString(ex));
			}
		} else {
			structValues.putString(2171, "Impossibile creare handle di tipo GRAPH");
		}
		
		// Slot 0 is passed as the code variable. It reads as 0, so only a non-empty 2171 message
		// or an exception is logged.
		logError(lpm, "GRAFICI", structValues, 0, 2171, "", "_ERRGRF$", exc);
	}
	
	public void WCREATELIST(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Result slots: 1880 gets the list id or -1, 1892 the code, and 1893 the message. Id 239
		// passes both checks in every case.
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 239, "WCREATELIST", errCheck);
		if (ok) {
			Exception exc = null;
			
			// Ottieni il nome della lista da creare
			String userListId = parValues.getString(0);
			
			// Crea l'handle
			StringBuilder errHandle = new StringBuilder();
			Handle handle = this.createHandle(lpm, 1, 3, userListId, errHandle);
			if (handle != null) {
				try {
					// Invoca il metodo createList passando ad esso l'handle e tutti i parametri originali
					WListComponentView list = this.getSpxHandler().createList(handle._id, parValues, structValues);
					
					// Solo tipi reference possono essere memorizzati come Object in Handle
					handle._object = list;
			
					if (!(list != null)) {
						// Fallimento: distruggi l'handle
						this.removeHandle(handle);
						structValues.putDouble(1880, -1.0);
						structValues.putDouble(1892, -1.0);
						structValues.putString(1893, "Impossibile creare oggetto di tipo LIST");
					} else {
						// Successo
						structValues.putDouble(1880, handle._id);
						structValues.putDouble(1892, 0.0);
						structValues.putString(1893, "");
					}
				} catch (Exception ex) {
					exc = ex;
					// Fallimento: distruggi l'handle
					this.removeHandle(handle);
					structValues.putDouble(1880, -1.0);
					structValues.putDouble(1892, -1.0);
					structValues.putString(1893, exceptionToString(ex));
				}
			} else {
				structValues.putDouble(1880, -1.0);
				structValues.putDouble(1892, -1.0);
				structValues.putString(1893, "Impossibile creare handle di tipo LIST. " + errHandle.toString());			
			}
			
			// The exception, when there was one, is logged with its stack trace as well.
			logError(lpm, "WCREATELIST", structValues, 1892, 1893, "_ERRWL", "_ERRWL$", exc);
		} else {
			structValues.putDouble(1880, -1.0);
			structValues.putDouble(1892, -1.0);
			structValues.putString(1893, errCheck.toString());
		}
	}
	
	/**
	 * No checkIstruzione step. The handle must exist and be a category 1, type 1 form.
	 */
	public void WPRTFORMOPT(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Ottieni l'handle dell'oggetto di tipo form su cui operare l'istruzione
		int UserFormHandle = (int) parValues.getDouble(0);
		// An unknown id and a removed handle both give null and the "non esistente" message.
		Handle currentFormHandle = getHandleById(UserFormHandle);
		
		// Controlla l'handle
		if (currentFormHandle != null) {
			// Any other kind of handle gets "Handle non valido" with the id.
			if (isHandleOfTypeSpecified(currentFormHandle, 1, 1)) {
				try {
					// Legge le variabili struttura usate dalla stampa
					this.getVarStruSprixString(lpm, 2840, 0, 0, 0, structValues); 
					this.getVarStruSprixString(lpm, 2841, 0, 0, 0, structValues);
					this.getVarStruSprixString(lpm, 2842, 0, 0, 0, structValues);
					
					// The print variables are read only after the handle passed both tests, so a
					// bad id never reads them.
					this.getSpxHandler().printFormOption((Form) currentFormHandle._object, parValues, structValues);
					
					structValues.putDouble(2844, 0.0);
					structValues.putString(2843, "");
				} catch (Exception ex) {
					structValues.putDouble(2844, -1.0);
					structValues.putString(2843, exceptionToString(ex));					
				}
			} else {
				structValues.putDouble(2844, -1.0);
				structValues.putString(2843, "Handle non valido: " + UserFormHandle);
			}
		} else {
			structValues.putDouble(2844, -1.0);
			structValues.putString(2843, "Handle non esistente: " + UserFormHandle);
		}
	}
	
	/**
	 * Only asks AppManager to beep. The parameters are not used.
	 */
	public void BEEP(long lpm, ValParList parValues, ValVarStructList structValues) {
		AppManager.getInstance().beep();
	}
	
	/**
	 * Reads its input variables, then lets createSign fill the result slot 2936.
	 */
	public void GETSIGN(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Legge le variabili struttura e poi invoca la createSign che riempie le variabili struttura in uscita
		this.getVarStruSprixString(lpm, 2945, 0, 0, 0, structValues);
		this.getVarStruSprixDouble(lpm, 2946, 0, 0, 0, structValues);
		this.getVarStruSprixString(lpm, 2948, 0, 0, 0, structValues);
		this.getVarStruSprixString(lpm, 2947, 0, 0, 0, structValues);
		
		this.getVarStruSprixDouble(lpm, 2938, 0, 0, 0, structValues);
		this.getVarStruSprixString(lpm, 2937, 0, 0, 0, structValues);

		// An exception becomes text in 2936, and nothing is thrown to the wrapper.
		try {
			// Crea la firma
			this.getSpxHandler().createSign(parValues, structValues);
		} catch (Exception ex) {
			structValues.putString(2936, exceptionToString(ex));
		}
	}
	
	/**
	 * Marks WSHOWFORM as the exclusive instruction of this event, then applies the creator and
	 * caller rules of checkIstrOnHandle. A collage caller may show only the form GuiHandler
	 * reports.
	 */
	public void WSHOWFORM(long lpm, ValParList parValues, ValVarStructList structValues) {
		// Passes id 237 to the global event manager before any check.
		GlobalGestioneEvento.getInstance().checkErroreIstruzione(237, "", null);
		
		StringBuilder errCheck = new StringBuilder();
		// After a success, SRVSYNCDOC, SRVCALL, ITERARC and ACQUISISCIFILE are refused for the
		// rest of the event.
		boolean ok = checkIstruzione(lpm, 237, "WSHOWFORM", errCheck);
		if (ok) {
			// Ottieni l'handle dell'oggetto di tipo form su cui operare l'istruzione
			int UserFormHandle = (int) parValues.getDouble(0);
			Handle currentFormHandle = getHandleById(UserFormHandle);
			
			Exception ex = null;
			
			// Controlla l'handle
			if (currentFormHandle != null) {
				if (isHandleOfTypeSpecified(currentFormHandle, 1, 1)) {
					try {
						// Prima di invocare il metodo di SPRIX, controlla se l'istruzione possa essere eseguita o no nell'evento corrente
						this.checkIstrOnHandle(currentFormHandle, lpm, 237);
						
						this.getSpxHandler().showForm((Form) currentFormHandle._object, parValues, structValues);
						
						structValues.putDouble(1870, 0.0);
						structValues.putString(1871, "");
					} catch (Exception e) {
						ex = e;
						structValues.putDouble(1870, -1.0);
						structValues.putString(1871, exceptionToString(e));					
					}
				} else {
					structValues.putDouble(1870, -1.0);
					structValues.putString(1871, "Handle non valido: " + UserFormHandle);
				}
			} else {
				structValues.putDouble(1870, -1.0);
				structValues.putString(1871, "Handle non esistente: " + UserFormHandle);
			}
			
			logError(lpm, "WSHOWFORM", structValues, 1870, 1871, "_ERRWF", "_ERRWF$", ex);
		} else {
			structValues.putDouble(1870, -1.0);
			structValues.putString(1871, errCheck.toString());
		}
	}
	
	/**
	 * Requires a category 1, type 4 handle. Unlike WSHOWFORM, there is no checkIstrOnHandle step.
	 */
	public void WSHOWDIALOG(long lpm, ValParList parValues, ValVarStructList structValues) {
		StringBuilder errCheck = new StringBuilder();
		boolean ok = checkIstruzione(lpm, 270, "WSHOWDIALOG", errCheck);
		if (ok) {
			// Ottieni l'handle dell'oggetto di tipo dialog su cui operare l'istruzione
			int UserFormHandle = (int) parValues.getDouble(0);
			Handle currentDialogHandle = getHandleById(UserFormHandle);
			
			Exception ex = null;
			
			// Controlla l'handle
			if (currentDialogHandle != null) {
				// Any other kind of handle gets "Handle non valido".
				if (isHandleOfTypeSpecified(currentDialogHandle, 1, 4)) {
					try {
						this.getSpxHandler().showDialog((WDialogView) currentDialogHandle._object, parValues, structValues);
						
						structValues.putDouble(2071, 0.0);
						structValues.putString(2072, "");
					} catch (Exception e) {
						ex = e;
						structValues.putDouble(2071, -1.0);
						structValues.putString(2072, exceptionToString(ex));					
					}
				} else {
					structValues.putDouble(2071, -1.0);
					structValues.putString(2072, "Handle non valido: " + UserFormHandle);
				}
			} else {
				structValues.putDouble(2071, -1.0);
				structValues.putString(2072, "Handle non esistente: " + UserFormHandle);
			}
			
			logError(lpm, "WSHOWDIALOG", structValues, 2071, 2072, "_ERRWD", "_ERRWD$", ex);
		} else {
			structValues.putDouble(2071, -1.0);
			structValues.putString(2072, errCheck.toString());			
		}
	}	
	
	private void logWarning(long lpm, String nomeEtichetta) {
		boolean logWarnings = true;
		if (logWarnings) {
			boolean isCollage = false;
			if (_currentModule != 0) {
				isCollage = isHModuleCollage(_currentModule);
			} else {
				isCollage = isHModuleCollage(lpm);
			}
			
			String info = _currentLabel;
			if (isCollage) {
				info += " Collage";
			} else {
				info += " Sprix";
			}
			info += " (" + info + ")"; 
			
			Log.e("MxRuntime", "Warning " + nomeEtichetta + info + ": Etichetta non trovata");
		}
	}
	
	/**
	 * Logs only when the code is non-zero or the message non-empty, plus a stack trace when an
	 * exception is given. A slot id of 0 reads as code 0.
	 */
	private void logError(long lpm, String nomeFunzione, ValVarStructList structValues, int varErrCode, int varErMsg,
			String varErrCodeStr, String varErrMsgStr, Exception e) {
		boolean logErrors = true;
		if (logErrors) {
			// Ricava codice e messaggio di errore
			double errCode = structValues.getDouble(varErrCode);
			String errMsg = structValues.getString(varErMsg);
			
			// Determina se il modulo di cui stiamo logando la chiamata è un modulo sprix o collage
			boolean isCollage = false;
			// During an event, the event's module decides script or collage. Outside one, the
			// calling lpm decides.
			if (_currentModule != 0) {
				isCollage = isHModuleCollage(_currentModule);
			} else {
				isCollage = isHModuleCollage(lpm);
			}
			
			// Compila la stringa di info sulla funzione invocata
			String info = _currentLabel;
			if (isCollage) {
				info += " Collage";
			} else {
				info += " Sprix";
			}
			info = " (" + info + ")"; 
						
			// Stampa l'errore
			if (errCode != 0.0 || !errMsg.equals("")) {
				// The code is cast to int for display: -1.0 prints as -1.
				Log.e("MxRuntime", "Errore " + nomeFunzione + info + ": " + varErrCodeStr + " = " + (int) errCode
						+ ", " + varErrMsgStr + " = \"" + errMsg + "\"");
			}
			
			// Stampa l'eccezione se presente
			if (e != null) {
				// Printed separately, so one failure can give two log lines.
				Log.e("MxRuntime", "Eccezione " + nomeFunzione + info + ": " + Log.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * Produces e.g. "boom (class java.lang.IllegalStateException)". A null message prints as
	 * "null".
	 */
	private String exceptionToString(Exception e) {
		return e.getMessage() + " (" + e.getClass() + ")";
	}
	
	/**
	 * Reads positions 0 to 6 as query, address, locality, province, postal code, ISO country and
	 * country. The URL is built natively.
	 */
	public String GEOMAPPA(long lpm, ValParList parValues, ValVarStructList structValues, int iNumParametri) {
		// Costruisce un url per Google Maps di tipo location
		String sQueryLink = parValues.getString(0);
		String sIndirizzo = parValues.getString(1);
		String sLocalita = parValues.getString(2);
		String sProvincia = parValues.getString(3);
		String sCAP = parValues.getString(4);
		String sISONazione = parValues.getString(5);
		String sNazione = parValues.getString(6);
		
		return getGooglemapsGeolocalUrl(sQueryLink, sIndirizzo, sLocalita, sProvincia, sCAP, sISONazione, sNazione);
	}

    /**
     * Path bundle passed to eseguiInizializzazioneArc. In this class only sPathStoragePersistent
     * is read from it.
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

    // SRVSYNCDOC(_NCHAR, _NCHAR, _NCHAR)
    public void SRVSYNCDOC(long lpm, ValParList parValues, ValVarStructList structValues) {
        // Parameters 0 to 2 are the document key, the account code and the label name.
        String chiaveDoc = parValues.getString(0);
        String codiceConto = parValues.getString(1);
        String nomeEtichetta = parValues.getString(2);
        // Printing is always requested. The print type comes from variable 2152, which
        // eseguiSRVSYNCDOC read.
        boolean withPrintDoc = true;
        String printType = structValues.getString(2152, 0, 0, 0);

        getSpxHandler().srvsyncdoc(lpm, chiaveDoc, codiceConto, nomeEtichetta, withPrintDoc, printType);
    }

    // SRVCALL(_NCHAR, _KEYW, _KEYW)
    public void SRVCALL(long lpm, ValParList parValues, ValVarStructList structValues) {
        // Parameters 0 to 2 are the collage name, its label and the alternative label.
        String nomeCollage = parValues.getString(0);
        String nomeEtichettaCollage = parValues.getString(1);
        String nomeEtichettaAlternativa = parValues.getString(2);
        // Packs the native input data as JSON before the call. It throws when the native side
        // returns "", so the handler is not called then.
        String jsonInput = getStrJsonDatiInputSRVCALL();
        getSpxHandler().srvcall(lpm, nomeCollage, nomeEtichettaCollage, nomeEtichettaAlternativa, jsonInput);
        // The native input data is cleared after srvcall returns normally.
        clearJsonDatiInputSRVCALL();
    }

    // ITERARC(_MSTR, _MSTR)
    public void ITERARC(long lpm, ValParList parValues, ValVarStructList structValues) {
        // Parameter 0 is the archive and parameter 1 the iterator's user id.
        String nomeArchivio = parValues.getString(0);
        String userIterarcId = parValues.getString(1);
        StringBuilder errorHandle = new StringBuilder();
        // Type 5 allocates from the iterarc table. On success only the handler is called, and no
        // result is put into structValues.
        Handle handle = createHandle(lpm, 1, 5, userIterarcId, errorHandle);
        if (handle != null)
            getSpxHandler().iterarc(handle._id, nomeArchivio);
        else {
            structValues.putDouble(2014, 1D);
            structValues.putString(2015, "Impossibile creare handle di tipo ITERARC. " + errorHandle.toString());
        }
    }

    // VISUALIZZAFILE(_VALO, _NCHAR)
    public void VISUALIZZAFILE(long lpm, ValParList parValues, ValVarStructList structValues) {
        // The editor type arrives as a double and is truncated to int.
        int tipoEditor = (int)parValues.getDouble(0);
        String pathFile = parValues.getString(1);
        getSpxHandler().visualizzafile(lpm, tipoEditor, pathFile);
    }

    // ACQUISISCIFILE(_NCHAR)
    public void ACQUISISCIFILE(long lpm, ValParList parValues, ValVarStructList structValues) {
        // Only the label name is passed to the handler.
        String nomeEtichetta = parValues.getString(0);
        getSpxHandler().acquisiscifile(lpm, nomeEtichetta);
    }

    // argumentIsOID: WGET su id numerico, altrimenti WGETOID su codice oggetto
    public void WGET(long lpm, ValParList parValues, ValVarStructList structValues, boolean argumentIsOID) {
        // Shared by WGET and WGETOID. Result slots: 1918 number, 1919 text, 1920 code, 1921
        // message. Every path puts all four.
        Exception e = null;
        String objCod = null;
        int id;
        Handle handle;
        // argumentIsOID true means parameter 0 is a numeric id. False means a user id, which
        // getIdByUserId maps to -1 when unknown.
        if (argumentIsOID) {
            id = (int)parValues.getDouble(0);
            handle = getHandleById(id);
        }
        else {
            objCod = parValues.getString(0);
            id = getIdByUserId(objCod);
            handle = getHandleById(id);
        }

        // A missing handle gives value 0, empty text, code -1 and a message naming the id or the
        // code.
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
                // WGET checks as 244 and WGETOID as 271. Both are allowed on script inputs and
                // forms from a collage.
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
                // A refused handle writes the four slots and returns, with the exception passed to
                // the log.
                return;
            }

            if (argumentIsOID) {
                // WGET: valore della proprietà
                try {
                    // The property name came from variable 1914, which eseguiWGET read.
                    String prop = structValues.getString(1914);
                    // Reads through the handler with zero indexes, and null means not found. A
                    // Number goes to 1918 and a String to 1919.
                    Object value = getSpxHandler().getProp((Prop)handle._object, prop, 0, 0, 0);
                    if (value == null) {
                        // Proprietà non trovata
                        structValues.putDouble(1918, 0D);
                        structValues.putString(1919, "");
                        structValues.putDouble(1920, -1D);
                        structValues.putString(1921, "Impossibile recuperare proprietà");
                    } else {
                        structValues.putDouble(1918, 0D);
                        structValues.putString(1919, "");
                        // Both value slots are first reset to 0 and "", so only the slot matching
                        // the value's type carries data.
                        if (value instanceof Number) {
                            Double vd = (Double)value;
                            structValues.putDouble(1918, vd);
                        }
                        else if (value instanceof String) {
                            String vs = (String)value;
                            structValues.putString(1919, vs);
                        }
                        else {
                            // Any other value type lands in the catch below as code -1 with the
                            // exception text.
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
                // Logged on every WGET path that got past the checks, but only printed when there
                // is an error.
                logError(lpm, "WGET", structValues, 1920, 1921, "_ERRWOP", "_ERRWOP$", e);
            }
            else {
                // WGETOID: id dell'oggetto
                if (handle != null) {
                    // _VALO
                    structValues.putDouble(1918, handle._id);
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
                // For WGETOID the value is the handle's own id, e.g. 77829 for a list with
                // specific id 5.
                logError(lpm, "WGETOID", structValues, 1920, 1921, "_ERRWOP", "_ERRWOP$", e);
            }
        }
    }

    //Gestisco le istruzioni che vengono chiamate su handle specifiche
    public void checkIstrOnHandle(Handle handle, long lpm, int idIstruzione) {
        // Throws RuntimeException with the reason when refused, and returns quietly for a null
        // handle. An object made by a collage may be used only by that same collage. A script on
        // its own objects always passes.
        boolean ok = true;
        String error = "Non specificato";

        if (handle != null) {
            // Creator and caller are classified by whether their modules are collages. The script
            // module and module 0 both count as not a collage.
            boolean isObjectCreatedByCollage = isHModuleCollage(handle._hModule);
            boolean isIstrCalledByCollage = isHModuleCollage(lpm);

            // A script may not touch objects created by any collage.
            if (isObjectCreatedByCollage && !isIstrCalledByCollage) {
                ok = false;
                error = "Istruzione Sprix Mobile su oggetto creato da Collage Mobile";
            }
            else if (!isObjectCreatedByCollage && isIstrCalledByCollage) {
                // Istruzioni di Collage ammesse (whitelist) in base al tipo di handle
                if (handle._type == 2) {
                    // On script inputs a collage may only read, set, or look up the id (244, 245,
                    // 271).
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
                    switch (idIstruzione) {
                        // Controllo che il form per cui faccio la showform sia effettivamente il form sprix su cui mi sono messo in attesa in Collage Mobile
                        case 237:
                            // A collage may show a script form only if it is the one GuiHandler
                            // reports for this script and collage. Any other form id is refused.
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
                    ok = false;
                }

                if (!ok)
                    error = "Istruzione Collage Mobile su oggetto creato da Sprix Mobile e di tipo non ammesso";
            }
            else if (isObjectCreatedByCollage && isIstrCalledByCollage) {
                // Controllo che l'istruzione sia richiamata da Collage Mobile e sia sullo stesso Collage che ha generato l'handle
                if (handle._hModule != lpm) {
                    // Different collages cannot act on each other's objects, even of allowed
                    // types.
                    ok = false;
                    error = "Istruzione Collage Mobile su oggetto creato da un altro Collage Mobile";
                }
            }
            // The message says which rule refused the instruction.
            if (!ok) {
                throw new RuntimeException(error);
            }
        }
    }

    public void WSET(long lpm, ValParList parValues, ValVarStructList structValues) {
        // On success nothing is put into 1920 or 1921, so eseguiWSET writes 0 and "", the success
        // values.
        Exception exception = null;
        int id = (int)parValues.getDouble(0);
        Handle handle = getHandleById(id);

        // Controllo abilitazione
        try {
            // A null handle passes this check and is handled by the property step below.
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
            // The property name came from variable 1914.
            String propName = structValues.getString(1914);
            // The name is looked up as a structure variable. Unknown names are allowed only on
            // category 2, type 1 handles, such as the one createMenuHandle registers, and are set
            // as text.
            MxRuntimeNative.IVS ivs = MxRuntimeNative.getVarStruSprixFromName(propName);
            if (ivs == null) {
                // Proprietà non di struttura ammessa solo su handle di tipo 2/1
                if (handle == null || handle._category != 2 || handle._type != 1) {
                    throw new RuntimeException("Variabile di struttura non valida: " + propName);
                }
                getSpxHandler().setProp((Prop)handle._object, propName, 0, 0, 0, structValues.getString(1919));
            }
            else if (ivs.type == 2) {
                // Variables of type 2 take the number in 1918. All others take the text in 1919.
                getSpxHandler().setProp((Prop)handle._object, propName, 0, 0, 0, structValues.getDouble(1918));
            }
            else {
                getSpxHandler().setProp((Prop)handle._object, propName, 0, 0, 0, structValues.getString(1919));
            }
        }
        catch(Exception e) {
            exception = e;
            structValues.putDouble(1920, -1D);
            structValues.putString(1921, e.getMessage());
        }
        // Logged after both outcomes, with the exception when there was one.
        logError(lpm, "WSET", structValues, 1920, 1921, "_ERRWOP", "_ERRWOP$", exception);
    }

    public void WCALL(long lpm, ValParList parValues, ValVarStructList structValues) {

        // The error slots depend on the function's group: the list pair, the form pair or the
        // input pair. The dialog group is empty.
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

        // An unknown function name returns at once with nothing written, not even an error code.
        List funzioniTypeList = Arrays.asList("REFRESHLIST");
        List funzioniTypeForm = Arrays.asList("PRINTFORM", "CLOSEFORM", "OPENMENU", "SENDGPSDATA", "GETGPSDATA");
        List funzioniTypeInput = Arrays.asList("FOCUSINPUT", "SETERROR");
        List funzioniTypeDialog = Arrays.asList();

        // Group membership uses exact, case-sensitive matching, so "refreshlist" is unknown.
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
            // Only category 1 handles get a kind. Others match no group and fail as invalid.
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
        // Id 247 is refused only from a collage during SHOW. The error is written back to the
        // group's pair.
        if (!checkIstruzione(lpm, 247, "WCALL", errorCheck)) {
            structValues.putDouble(varStruErrNum, -1D);
            structValues.putString(varStruErrStr, errorCheck.toString());
            setVarStruSprixDouble(lpm, varStruErrNum, 0, 0, 0, structValues.getDouble(varStruErrNum));
            setVarStruSprixString(lpm, varStruErrStr, 0, 0, 0, structValues.getString(varStruErrStr));
        } else {
            // The handle's kind must match the group. REFRESHLIST on a form id fails with "Handle
            // non valido".
            if (handle != null) {
                boolean isHandleValidoPerFunzione = false;
                // At most one pair of flags can be true, since both the group and the kind are
                // single-valued.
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
                // OPENMENU and the two GPS functions run with a null object when the id is
                // unknown. No code is put on that path, so what is written back is whatever call
                // stored, or 0 and "".
                if (funzione.compareTo("OPENMENU")==0 || funzione.compareTo("SENDGPSDATA")==0 || funzione.compareTo("GETGPSDATA")==0)
                    getSpxHandler().call(null, parValues, structValues);
                else {
                    // Handle non esistente
                    structValues.putDouble(varStruErrNum, -1D);
                    structValues.putString(varStruErrStr, "Handle non esistente: " + id);
                }
            }
            // Written back for every path that reached the handle step.
            setVarStruSprixDouble(lpm, varStruErrNum, 0, 0, 0, structValues.getDouble(varStruErrNum));
            setVarStruSprixString(lpm, varStruErrStr, 0, 0, 0, structValues.getString(varStruErrStr));
        }
    }

    /**
     * No null check, so callers must pass an existing handle.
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
     * Runs the native setup in order: init, log, temp dirs, persistent storage from paths,
     * database, each archive, then finalizeMARC. The flag is set only after all of them succeed.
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
        // SQL logging follows the same flag as the runtime log.
        setDB(sPercorsoDB, sPercorsoDBDirLog, logSQL);

        // Names and paths are paired by index, so both lists must have the same length.
        for (int i = 0; i < nomiArchivi.size(); i++) {
            String sNomeMarc = (String)nomiArchivi.get(i);
            String sPercorsoFileMarc = (String)pathArchivi.get(i);

            addMARC(sNomeMarc, sPercorsoFileMarc);
        }

        // Called once after all archives are added, even when the list is empty.
        finalizeMARC();

        // Any earlier failure throws before this, leaving the flag false.
        _isArcInitialized = true;
    }

    /**
     * Adds collages in list order with the same control flag for all of them.
     */
    public void eseguiInizializzazioneExtCollage(ArrayList nomiExtCollage, ArrayList pathExtCollage, boolean isCollageControlloApp) {
        // Estensioni Collage (Collage private)
        for (int i = 0; i < nomiExtCollage.size(); i++) {
            String sNomeExtCollage = (String) nomiExtCollage.get(i);
            String sPercorsoFileExtCollage = (String) pathExtCollage.get(i);

            // The first collage ever added becomes the one getLpmCollageControlloAppMobile
            // returns.
            addCollage(sNomeExtCollage, sPercorsoFileExtCollage, isCollageControlloApp);
        }
    }

    public void setLogEnabled(boolean enabled) {
        // Requires archive setup, since setDBLog needs a database. Before that the call does
        // nothing.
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

    /**
     * Sets the general variables, then the empty-field option, then the license level. The
     * script-ready flag is set only if none of these throws.
     */
    public void eseguiInizializzazioneSprix(String dataAzienda, String varGeneraliPath, int livelloLicenzaApp) {
        setVarGeneraliAzienda(dataAzienda, varGeneraliPath);

        // Sincronizzazione campi solo non vuoti
        setGestioneSoloCampiNonVuoti(Preferences.getInstance().isSyncOnlyNotEmptyFields());

        // Only the runtime and license native calls here take the runtime handle.
        setLivelloLicenzaApp(livelloLicenzaApp);

        // Only after all three steps succeed.
        _isSprixInitialized = true;
    }

    // Metodo che esegue il pack delle variabili di struttura specifiche per Sprix Mobile
    public String getStrJsonDatiInputSRVCALL() {
        // Packs the native SRVCALL input data as JSON.
        String strRet = _native.getStrJsonDatiInputSRVCALL(_nativeHandle);
        // An empty string is treated as failure, so a call with no data at all also throws.
        if ("".equals(strRet)){
            throw new RuntimeException("" + getErroreStringa());
        }
        return strRet;
    }

    public void clearJsonDatiInputSRVCALL() {
        _native.clearJsonDatiInputSRVCALL(_nativeHandle);
    }

    /**
     * Returns "" on success. On failure it either throws or returns the code and error text,
     * depending on throwError.
     */
    public String setJsonDatiOutputSRVCALL(String strPathJsonObjRemVar_Out, boolean throwError) {
        int iRet = _native.setJsonDatiOutputSRVCALL(_nativeHandle, strPathJsonObjRemVar_Out);
        String s = "";
        // Both failure forms use the same "(code) text" wording.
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

    /**
     * Converts a form's JSON into HTML using the given header file. A failure throws with the
     * native text.
     */
    public void formJsonToHtml(String inputJsonPath, String inputHEADPath, String outputHTMLPath) {
        int iRet = _native.formJsonToHtml(_nativeHandle, inputJsonPath, inputHEADPath, outputHTMLPath);
        if (iRet != 0) {
            throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
        }
    }

    public void processJsonWithFiles(String sPercorsoJsonInput, String sNomeTagFile, String sPercorsoDirOutput, String sNomeJsonOutput) {
        // Takes no runtime handle, and its failure message holds only the code.
        int iRet = _native.processJsonWithFiles(sPercorsoJsonInput, sNomeTagFile, sPercorsoDirOutput, sNomeJsonOutput);
        if (iRet != 0) {
            throw new RuntimeException("(" + iRet + ")");
        }
    }

    /**
     * Builds the map URL natively and returns it without checking.
     */
    public String getGooglemapsGeolocalUrl(String sQueryLink, String sIndirizzo, String sLocalita, String sProvincia, String sCAP, String sISONazione, String sNazione) {
        return _native.getGooglemapsGeolocalUrl(_nativeHandle, sQueryLink, sIndirizzo, sLocalita, sProvincia, sCAP, sISONazione, sNazione);
    }

    /**
     * Writes the JSON for the SRVSYNCDOC records to the given file. A failure throws.
     */
    public void createJsonSuRecordMMPerSRVSYNCDOC(long lpm, String sGetMM, String sCodConto, int iLivelloDipendenza, boolean bSoloCreatiEModifDaLocale, String sNomeFileJsonOutput) {
        int iRet = _native.createJsonSuRecordMMPerSRVSYNCDOC(_nativeHandle, lpm, sGetMM, sCodConto, iLivelloDipendenza, bSoloCreatiEModifDaLocale, sNomeFileJsonOutput);
        if (iRet != 0)
            throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
    }

    /**
     * Returns the positive document count. 0 or a negative value throws, carrying that value as
     * the code.
     */
    public int getNumDocPerSRVSYNCDOC(String sCodiceArchivio, String sChiaveRecord) {
        int numDoc = _native.getNumDocPerSRVSYNCDOC(_nativeHandle, sCodiceArchivio, sChiaveRecord);

        // 0 counts as failure as well.
        if (numDoc > 0)
            return numDoc;
        else
            throw new RuntimeException("(" + numDoc + ") " + getErroreStringa());
    }

    /**
     * Both log-file calls go straight to the native side.
     */
    public String getSprixLogFilePath() { return _native.getSprixLogFilePath(_nativeHandle); }

    public void resetSprixLogFile() { _native.resetSprixLogFile(_nativeHandle); }

    /**
     * Objects stored in a handle are cast to this for WGET and WSET. The three ints are passed as
     * zero there.
     */
    public interface Prop {
        public Object getProp(String propertyName, int val1, int val2, int val3);
        public void setProp(String propertyName, int val1, int val2, int val3, Object value);
    }

    /**
     * Stops each registered list extension in turn. Each call blocks until its fill ends, stops,
     * or the attempt cap runs out. Iterarc extensions are not included.
     */
    public void stopListExtensionsAndSleepUntilStopped() {
        Log.e("MxRuntime", "--- stopListExtensionsAndSleepUntilStopped: " + Thread.currentThread() + " ---");
        // Runs on the caller's thread. The thread is logged so overlapping stops can be traced.
        Iterator it = _listExtensions.entrySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            long listHandle = ((Long) pair.getKey()).longValue();
            ListExtension listExt = (ListExtension) pair.getValue();

            // Fa si che stoppi le estensioni
            if (listExt != null) {
                Log.e("MxRuntime", "stopListExtensionsAndSleepUntilStopped " + (i + 1) + ": " + listExt._listHandler);
                // The extensions are stopped one after another, so the total wait can add up
                // across them.
                listExt.stopAndSleepUntilStopped();
            } else {
                Log.e("MxRuntime", "stopListExtensionsAndSleepUntilStopped " + (i + 1) + ": " + listExt);
            }

            i++;
        }
        Log.e("MxRuntime", "----------");
    }

    /**
     * Java view of the native state of one list fill or iterarc, re-read on every getter. Field 0
     * is the total, 1 processed, 2 written, 3 finished, 4 stopped, 5 stop requested and 6 the
     * interruption code.
     */
    public static class ListExtension {
        public static final int TYPE_LIST = 1;
        public static final int TYPE_ITERARC = 2;
        /**
         * 50 ms, the same interval the unbounded wait in isScritturaStoppataConCheckDaStoppare
         * uses.
         */
        public static final int TIME_SLEEP_CHECK_STOP = 50;
        private MxRuntime _runtime;
        private long _listHandler;
        /**
         * The bounded stop wait sleeps STOP_DELAY ms between polls and gives up after
         * STOP_ATTEMPTS, about 100 × 5 = 500 ms plus the time of the native reads.
         */
        private int STOP_DELAY = 5, STOP_ATTEMPTS = 100;
        /**
         * Cached copies of the native fields. Each one is refreshed only by its own read method.
         */
        private int _numRecordTotali, _numRecordProcessati, _numRecordScritti;
        private boolean _isScritturaTerminata, _isScritturaStoppata, _isScritturaDaStoppare, _isScritturaInterrotta;
        private int _codiceScritturaInterrotta;
        /**
         * Flags count as set only when they equal 1. An interruption code of 0 means no
         * interruption.
         */
        private int OK = 0, TRUE = 1;
        private String _stringaScritturaInterrotta;
        /**
         * Decides which native calls the read methods use. List extensions use the table-state
         * calls and iterarc ones the iterarc calls.
         */
        private int _type = TYPE_LIST;
        /**
         * Set by cursorSprixFillArchTableExt before its native call and never reset.
         */
        private boolean _isCursorSprixFillArchTableExtStarted = false;
        /**
         * Plain flag managed by callers through setIsRun and resetIsRun. Nothing in this class
         * reads it.
         */
        private boolean _isrun = false;

        public ListExtension(MxRuntime runtime, long listHandler) {
            _runtime = runtime;
            _listHandler = listHandler;
        }

        /**
         * Type 2 routes all reads and the stop write to the iterarc native calls.
         */
        public ListExtension(MxRuntime runtime, long listHandler, int type) {
            this(runtime, listHandler);
            _type = type;
        }

        /**
         * Returns the caller-managed run flag.
         */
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
         * Refreshes every cached field in one pass, for getStateString.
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

        private boolean check() {
            return true;
        }

        /**
         * Each read method refreshes its cached field from the native side and returns it.
         */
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
            // A flag reads as set only when the native field equals 1.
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
            // Any code other than 0 counts as interrupted.
            if (_type == TYPE_LIST) _codiceScritturaInterrotta = _runtime.leggiValoreStatoStopTabExt(_listHandler, 6);
            else if (_type == TYPE_ITERARC) _codiceScritturaInterrotta = _runtime.leggiValoreStatoStopIterArc(_listHandler, 6);
            // The native error text is fetched only when interrupted, so the cached string may
            // hold an older message otherwise.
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
         * Writes 1 into field 5, asking the native fill or iteration to stop.
         */
        private void scriviIsScritturaDaStoppare() {
            if (_type == TYPE_LIST) _runtime.aggiornaValoreStatoStopTabExt(_listHandler, 5, TRUE);
            else if (_type == TYPE_ITERARC) _runtime.aggiornaValoreStatoStopIterArc(_listHandler, 5, TRUE);
        }

        /**
         * Only requests the stop and returns at once.
         */
        public void stop() {
            check();
            scriviIsScritturaDaStoppare();
        }

        public void stopAndSleepUntilStopped() {
            stopAndSleepUntilStopped(true);
        }

        /**
         * Returns early when the total reads -1 or writing already finished. Otherwise it requests
         * a stop and, if sleep is true, polls until finished, stopped or out of attempts.
         */
        public void stopAndSleepUntilStopped(boolean sleep) {
            try {
                Log.e("MxRuntime", "stopAndSleepUntilStopped() start");
                // Checked before any stop request, so no flag is written in this case.
                if (getNumRecordTotali() == -1) {
                    Log.e("MxRuntime", "stopAndSleepUntilStopped() _numRecordTotali == -1");
                    return;
                }

                // A finished fill needs no stop.
                if (isScritturaTerminata()) {
                    Log.e("MxRuntime", "stopAndSleepUntilStopped() isScritturaTerminata");
                    return;
                }

                // Issued before the sleep decision, so sleep false means request and return.
                stop();

                // Without sleeping, the caller gets control back while the fill may still be
                // running.
                if (!sleep) return;

                // Each loop costs two native reads and one 5 ms sleep. The loop exits after 101
                // attempts at most.
                int countAttempts = 0;
                while (!isScritturaTerminata()) {
                    // A stopped fill ends the wait even if it is not marked finished.
                    if (isScritturaStoppata()) break;

                    countAttempts++;
                    if (countAttempts > STOP_ATTEMPTS) {
                        Log.e("MxRuntime", "stopAndSleepUntilStopped(). Superato limite di tentativi: " + countAttempts);
                        break;
                    }

                    try {
                        Thread.sleep(STOP_DELAY);
                    } catch (Exception e) {
                        Log.e("MxRuntime", "stopAndSleepUntilStopped() tentativo: " + countAttempts);
                    }
                }
                Log.e("MxRuntime", "stopAndSleepUntilStopped() end");
            } catch (Throwable t) {
                // Any Throwable, including an error from native reads, is logged and swallowed.
                // Callers cannot tell from the result that the stop failed.
                Log.e("MxRuntime", "stopAndSleepUntilStopped() exception: " + Log.getStackTraceString(t));
            }
        }

        /**
         * Only list extensions have native state to reset.
         */
        public void clearState() {
            if (_type == TYPE_LIST) _runtime.azzeraStatoListaTabExt(_listHandler);
        }

        /**
         * Each getter refreshes from native code first, so two calls may return different values.
         */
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
         * When processed equals total, it returns 100 while writing is unfinished and endValue
         * once it has finished. Otherwise it returns processed*100/total truncated: 37 of 120
         * gives 30.8, so 30.
         */
        public int getPercentNumRecordProcessati(int endValue) {
            // Each getter reads native state again, so the two sides may change between reads.
            if (getNumRecordProcessati() == getNumRecordTotali()) {
                endValue = !isScritturaTerminata() ? 100 : endValue;
            } else {
                // Float division and then truncation by the int cast. Values never round up, so
                // 99.9 becomes 99.
                endValue = (int) (((float) getNumRecordProcessati() / (float) getNumRecordTotali()) * 100);
            }

            return endValue;
        }

        /**
         * Refreshed on every call, so a polling loop sees progress.
         */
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

        /**
         * Reading the code also refreshes the interrupted flag and, if interrupted, the error
         * text.
         */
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
         * Returns false at once when no stop was requested. Otherwise it polls every 50 ms until
         * the stopped flag is set, with no attempt cap.
         */
        public boolean isScritturaStoppataConCheckDaStoppare() {
            boolean stoppata = false;

            if (isScritturaDaStoppare()) {
                // The loop exits only through the stopped flag, so the caller blocks for as long
                // as the native side takes.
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

        /**
         * Refreshes all fields, then formats them. The interruption code and text are refreshed
         * but not included.
         */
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
     * One GUI operation parsed from server JSON. It stays undefined while op is empty, and nextOp
     * returns an undefined one to mark the end.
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
        /**
         * Filled from the JSON fields of the same names. userId also goes into parValues, and
         * names starting with _W go into structValues.
         */
        public long lpm;
        public String op = OP_UNDEFINED;
        public String type = TYPE_UNDEFINED;
        public int id;
        public String userId;
        /**
         * parValues gets exactly one entry, the user id, which the _ONLINE creators read as
         * parameter 0.
         */
        public ValParList parValues = new ValParList();
        public ValVarStructList structValues = new ValVarStructList();
        public boolean show;

        /**
         * The empty string for op is the marker the loop in eseguiFunzioniGUI stops on.
         */
        public boolean isUndefined() {
            return op.equals(OP_UNDEFINED);
        }

        public boolean isDefined() {
            return !isUndefined();
        }
    }

    /**
     * Parses the whole JSON in the constructor into a list of operations, then hands them out one
     * at a time.
     */
    public class SpxOnlineJSONOpIterator {

        private String _json;
        private JsonReader _jsonReader;
        private ArrayList<SpxOnlineGuiOp> _ops = new ArrayList<SpxOnlineGuiOp>();
        private int _opsIndex = -1;

        /**
         * Expects an object whose first field holds an array of op objects. The first field's name
         * is not checked.
         */
        public SpxOnlineJSONOpIterator(String json) {

            _json = json;
            _jsonReader = new JsonReader(new StringReader(json));

            try {
                // Parsing stops inside the array after the last element. nextOp later closes the
                // array and the root.
                _jsonReader.beginObject();
                // The field name is read and not compared, so any name works there.
                _jsonReader.nextName();
                _jsonReader.beginArray();

                //ops
                while (_jsonReader.hasNext()) {
                    _jsonReader.beginObject();
                    SpxOnlineGuiOp op = new SpxOnlineGuiOp();

                    //riga dell'array
                    while (_jsonReader.hasNext()) {
                        String name = _jsonReader.nextName();

                        // For {"op":"CREATE","type":"FORM","id":5,"userId":"f1","_WA":"x"}, the op
                        // gets type FORM, id 5, user id f1 as parameter 0, and "x" under key _WA.
                        if (name.equals("type")) {
                            op.type = _jsonReader.nextString();
                        } else if (name.equals("op")) {
                            op.op = _jsonReader.nextString();
                        } else if (name.equals("id")) {
                            op.id = _jsonReader.nextInt();
                        } else if (name.equals("userId")) {
                            // The user id is also appended to parValues, where the creators read
                            // it as position 0.
                            op.userId = _jsonReader.nextString();
                            op.parValues.put(op.userId);
                        } else if (name.equals("lpm")) {
                            op.lpm = _jsonReader.nextLong();
                        } else if (!name.startsWith("_W"))
                            throw new RuntimeException("Campo non gestito: " + name);
                        else {
                            // _W fields are stored under their own name as text, not under the
                            // numeric "id,d1,d2,d3" keys. A getDouble on such a key would fail the
                            // cast.
                            String value = _jsonReader.nextString();
                            op.structValues.put(name, value);
                        }
                    }
                    // Ops are kept in the order they appear in the array.
                    _ops.add(op);
                    _jsonReader.endObject(); // ogni riga dell'array
                }
            } catch (Exception e) {
                // Any parse error, including an unhandled field name, is wrapped and rethrown from
                // the constructor.
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the next parsed op, or a fresh undefined one after the last. At that point it
         * closes the array, the root object and the reader.
         */
        public SpxOnlineGuiOp nextOp() {
            SpxOnlineGuiOp op = new SpxOnlineGuiOp();
            op = readNextOp(op);

            // Calling nextOp again after the end marker throws, since the reader is already
            // closed.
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
         * The index advances on every call, including calls past the end.
         */
        private SpxOnlineGuiOp readNextOp(SpxOnlineGuiOp op) {
            _opsIndex++;
            if (_ops.size() > _opsIndex)
                return _ops.get(_opsIndex);

            return op;
        }
    }

    /**
     * Applies parsed server operations in order through the runtime's creators and forwards system
     * errors and listener switches.
     */
    public class SpxOnlineHandler {
        private MxRuntime _runtime;

        private SpxOnlineHandler _spxOnlineHandler = null;


        /**
         * Holds the runtime whose methods every operation is forwarded to.
         */
        public SpxOnlineHandler(MxRuntime runtime) {
            _runtime = runtime;
        }

        /**
         * Forwards unchanged, so iEsci 1 here also ends the process.
         */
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
         * Parses everything first, then applies each op. An unknown op name throws midway and
         * leaves the earlier ops applied.
         */
        public void eseguiFunzioniGUI(String jsonString) {
            SpxOnlineGuiOp op = null;

            // The constructor throws before any op runs if the JSON cannot be parsed.
            SpxOnlineJSONOpIterator iterator = new SpxOnlineJSONOpIterator(jsonString);

            // The loop ends only at the undefined end marker or on an exception.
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
         * CREATE dispatches on the exact type string: FORM, INPUT, LIST or DIALOG. Any other type
         * throws.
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
     * Record of a loaded module: type 1 script, 2 external script, 3 collage. For types 2 and 3,
     * the text before the first underscore of the file name becomes the extension app code.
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

        /**
         * Public fields, set once by the constructor.
         */
        public int type;
        public String name;
        public String path;
        public int orderValue;
        private String fileName;
        private String codiceAppEstensione;


        /**
         * The app code is derived here once. Changing path later does not update it.
         */
        public Module(int type, String name, String path, int ordervalue) {
            this.type = type;
            this.name = name;
            this.path = path;
            orderValue = ordervalue;

            // The file name is the last part of the path, so /a/b/AB12_x.col gives AB12_x.col.
            fileName = getFileName();

            codiceAppEstensione = "";
            // Type 1 scripts always keep an empty app code.
            if (type == ESTENSIONE_SPRIX_MOBILE || type == ESTENSIONE_COLLAGE_MOBILE) {
                // With no underscore the code stays "". A file name like _x.col gives an empty
                // code as well, since the underscore is at index 0.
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
         * Computed from path on every call.
         */
        public String getFileName() {
            File f = new File(path);
            return f.getName();
        }

        /**
         * Type 1 and any other value fall back to the plain script label.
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
     * Flat map from "id,dim1,dim2,dim3" keys to Double or String values. Missing keys read as ""
     * or 0, so callers cannot tell an unset slot from an empty or zero one.
     */
    public static class ValVarStructList {
        /**
         * A comma separates the four parts, so id 1869 with no indexes gives "1869,0,0,0".
         */
        private static final String keySeparator = ",";
        private HashMap _values = new HashMap();

        public int size() {
            return _values.size();
        }

        public void clear() {
            _values.clear();
        }

        /**
         * getKey(2162,1,2,3) gives "2162,1,2,3". The int overloads without indexes use 0,0,0.
         */
        private String getKey(int idVarStruct, int dim1, int dim2, int dim3) {
            return String.valueOf(idVarStruct) + keySeparator + dim1 + keySeparator + dim2 + keySeparator + dim3;
        }

        /**
         * Raw put by string key, used for the _W fields from server JSON. Those keys do not follow
         * the numeric layout.
         */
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
         * Casts the stored value. A Double stored under the key would throw ClassCastException.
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
         * Returns 0 for a missing key, which the sentinel loops in eseguiWCREATELIST rely on to
         * stop.
         */
        public double getDouble(String key) {
            Object value = get(key);
            if (value != null) {
                // The cast unboxes a stored Double. A String stored under the key would throw
                // ClassCastException.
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
