package net.brileria.passmobile;
import android.os.FileObserver;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;

import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalGestioneEvento;
import net.brileria.passmobile.grafici.Grafici;
import net.brileria.passmobile.gui.WFormView;
import net.brileria.passmobile.sprixLog.LivelloMessaggio;
import net.brileria.passmobile.sprixLog.ManagerSprixLog;

import org.json.JSONObject;

/**
 * Classe che contiene le impostazioni generali dell'applicazione e l'accesso all'oggetto 
 * per l'esecuzione di uno SPRIX e tutti i suoi metodi
 */
public class MxRuntime {
	private static final String LOG_TAG = "MxRuntime";
	private static final boolean CHECK_WSHOWFORM = true;
	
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
    
    /**
     * Output types reuse the input type values TEXT and IMAGE, so a type string only has meaning
     * together with the zone it belongs to.
     */
    public static final String SPRIX_TYPE_OUTPUT_TEXT = "TEXT";
    public static final String SPRIX_TYPE_OUTPUT_IMAGE = "IMAGE";
	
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
    
    public static final String SPRIX_EVENT_PREFIX = "ON_";
    
    /** eventi che possono essere generati a form e a controllo */
    public static final String SPRIX_EVENT_FORM_SHOW = "SHOW";
    public static final String SPRIX_EVENT_FORM_PRECLOSE = "PRECLOSE";
    public static final String SPRIX_EVENT_FORM_CLOSE = "CLOSE";
    
    /** eventi generati dai controlli */
    public static final String SPRIX_EVENT_INPUT_ARQTA = "ARQTA";
    public static final String SPRIX_EVENT_INPUT_ARQTAOK = "ARQTAOK";
    public static final String SPRIX_EVENT_INPUT_ARCODSTRU = "ARCODSTRU";
    /**
     * Several event names share one value (PRESS here, ROW below), so comparing by value alone
     * cannot tell which control raised the event.
     */
    public static final String SPRIX_EVENT_INPUT_BUTTON_ACTION_PRESS = "PRESS";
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

    public static final String SPRIX_EVENT_START_SPRIX = "START_SPRIX";
    
    
    public static final String SPRIX_ORDDIR_ASC = "A";
    public static final String SPRIX_ORDDIR_DESC = "D";
    
    /** tipi di campi di marca */
    public static final String MARC_FIELD_TYPE_STRINGA = "STRINGA";
    public static final String MARC_FIELD_TYPE_NUMERO = "NUMERO";
    public static final String MARC_FIELD_TYPE_PATHFILE = "PATHFILE";
    public static final String MARC_FIELD_TYPE_DATA = "DATA";
    public static final String MARC_FIELD_TYPE_DATAORA = "DATAORA";
    public static final String MARC_FIELD_TYPE_PROGR = "PROGR";
    
    /** valori utilizzati dagli spix per i boolean */
    public static final String SPRIX_BOOLEAN_TRUE = "S";
    public static final String SPRIX_BOOLEAN_FALSE = "N";
    
    /** singleton */
    private static MxRuntime _runtime = null;

    private FileObserver _dbFileObserver;
    private int _freeiterarcs;
    private ArrayList _iterarcs;
    private int _lastiterarc;
    private long _nativeHandle;
    private long _nativeSprixHandle;
    private Module _sprix;
    private MxRuntimeNative _native = new MxRuntimeNative();
    private ArrayList _nativeCollageHandles = new ArrayList<>();
    private ArrayList<Module> _collages = new ArrayList<>();
    private long _cursorSprixFillArchTableExtListHandle = -1L;
    private long _iterarcStartIterHandle = -1L;
    private boolean _isLogEnabled = false;
    private String _currentEventName = "";
    private long _currentModule = 0L;
    private long _currentInstructionModule = 0L;
    private String _currentLabel = "";
    private boolean _isSprixInterrupted = false;
    private HashMap _instructionsInCurrentEvent = new HashMap<>();
    private HashMap _handles = new HashMap<>();
    private HashMap _userIds = new HashMap<>();
    private WFormView _formPreEvent = null;
    private ISpxHandler _spxHandler = null;
    private boolean _isArcInitialized = false;
    private boolean _isSprixInitialized = false;
    private boolean _isSprixLoaded = false;
    private HashMap _listExtensions = new HashMap<>();
    private HashMap _iterarcExtensions = new HashMap<>();
    private JSONObject _jsonObjVarGenerali = null;
    private ArrayList _wforms = new ArrayList<>();
    private ArrayList _winputs = new ArrayList<>();
    private ArrayList _wlists = new ArrayList<>();
    private ArrayList _wdialogs = new ArrayList<>();
    private ArrayList _graphs = new ArrayList<>();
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
    }
    
    /**
     * Created lazily on first call; every later call returns the same instance.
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
    
    public static String getLabelFromEvent(String eventName, String userId) {
        return getLabelFromEvent(eventName, userId, true);
    }
    
    /**
     * Builds the script label for an event, e.g. ("CLOSE", "abc") gives "ON_CLOSE_ABC", with
     * considerPrefix false gives "CLOSE_ABC", and a null or empty userId drops the suffix, giving
     * "ON_CLOSE".
     */
    public static String getLabelFromEvent(String eventName, String userId, boolean considerPrefix) {
        String userIdUpper = userId != null ? userId.toUpperCase() : null;
        String label = "";
        // Constants that already start with "ON_", such as ON_CHECK, must be passed with
        // considerPrefix false, otherwise the label becomes "ON_ON_CHECK".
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
    	
    	private Object get(int index) {
            Object value = _values.get(index);
            return value;
        }
        
        public String getString(int index) {
            Object value = get(index);
            // A value put with putDouble makes this cast throw ClassCastException; an index at or
            // past size() throws IndexOutOfBoundsException.
            String valueString = (String)value;
            return valueString;
        }
        
        public double getDouble(int index) {
            Object value = get(index);
            // Unboxing requires a Double; a String at this index throws ClassCastException.
            double valueDouble = (double)((Double)value);
            return valueDouble;
        }
    }
	
    
    /** istruzione PRINT */
    private void eseguiPRINT(long lpm, long llpSValPar, int iNumParametri) {
    	
    	ValParList vpl = new ValParList();
    	// The reads must keep this order, because getString(0) and getDouble(1) below index the
    	// list by the order the values were read in.
    	getValParString(0, llpSValPar, vpl);
    	getValParDouble(1, llpSValPar, vpl);
    	String sStringa = vpl.getString(0);
    	vpl.getDouble(1);
    	
    	StringBuilder errorCheck = new StringBuilder();
    	boolean stampaMessaggio = checkIstruzione(lpm, 48, SPRIX_ISTR_PRINT, errorCheck);

        // Nothing is written unless checkIstruzione accepts the instruction; after that, the sprix
        // log and logcat are each written only when their own switch is on.
        if (stampaMessaggio) {
    		if (ManagerSprixLog.getInstance().isAbilitato())
    			ManagerSprixLog.getInstance().aggiungiRiga(sStringa, LivelloMessaggio.Normale);
    		if (_isLogEnabled)
    			Log.e("FN_OS - PRINT",  sStringa);
    	}
    }
    
    private void eseguiVIMSG(long lpm, long llpSValPar, int iNumParametri) {
    	long tipoMessaggio;
    	String messaggio;
    	
    	ValParList vpl = new ValParList();
    	
    	// If either parameter cannot be read, the message is still shown, as type 1 with the
    	// exception text, instead of aborting the instruction.
    	try {
	    	getValParDouble(0, llpSValPar, vpl);
	    	getValParString(1, llpSValPar, vpl);
	    	tipoMessaggio = (long)vpl.getDouble(0);
	    	messaggio = vpl.getString(1);
    	}
    	catch(Exception e) {
    		tipoMessaggio = 1;
    		messaggio = "Stringa non valida: " + e.getMessage();
    	}
    	Log.d("FN_OS - VIMSG", tipoMessaggio + " " + messaggio);
    	
    	StringBuilder errorCheck = new StringBuilder();
    	// Viene eseguita solo se non va in errore
    	boolean stampaMessaggio = checkIstruzione(lpm, 63, SPRIX_ISTR_VIMSG, errorCheck);
    	
    	if (stampaMessaggio) {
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
    	ValParList parValues = new ValParList();
		ValVarStructList structValues = new ValVarStructList();
		
		GlobalGestioneEvento.getInstance().checkErroreIstruzione(236, "", null);
		
		/* parametri in input */
		getValParString(0, llpSValPar, parValues);
		
		/* specifiche form */
	    getVarStruSprixString(lpm, 1868, 0, 0, 0, structValues);
	    getVarStruSprixString(lpm, 1867, 0, 0, 0, structValues);

	    getVarStruSprixString(lpm, 2076, 0, 0, 0, structValues);
	    getVarStruSprixString(lpm, 2077, 0, 0, 0, structValues);
    	

		Log.e("FN_OS - WCREATEFORM", parValues.getString(0));
		
		WCREATEFORM(lpm, parValues, structValues);
		
		// The written-back values are taken from structValues after WCREATEFORM, so they reflect
		// whatever that call stored under fields 1869, 1870 and 1871.
		setVarStruSprixDouble(lpm, 1869, 0, 0, 0, structValues.getDouble(1869));
		setVarStruSprixDouble(lpm, 1870, 0, 0, 0, structValues.getDouble(1870));
		setVarStruSprixString(lpm, 1871, 0, 0, 0, structValues.getString(1871));
    }
    
    /** creazione form dialog 
     *  definizione delle strutture di scambio dati tra java e spix nelle form dialog
     * 
     */
    private void eseguiWCREATEDIALOG(long lpm, long llpSValPar, int iNumParametri) {
    	ValParList parValues = new ValParList();
		ValVarStructList structValues = new ValVarStructList();
		
		/* parametri in input */
		getValParString(0, llpSValPar, parValues);
		
		/* specifiche form dialog */
	    getVarStruSprixString(lpm, 2069, 0, 0, 0, structValues);
	    getVarStruSprixString(lpm, 2068, 0, 0, 0, structValues);

	    getVarStruSprixString(lpm, 2075, 0, 0, 0, structValues);
	    
		Log.e("FN_OS - WCREATEDIALOG", parValues.getString(0));
		
		// Same pattern as the form: read the specification fields, run the creation, then copy
		// fields 2070, 2071 and 2072 back into the script structure.
		WCREATEDIALOG(lpm, parValues, structValues); 
		
		setVarStruSprixDouble(lpm, 2070, 0, 0, 0, structValues.getDouble(2070));
		setVarStruSprixDouble(lpm, 2071, 0, 0, 0, structValues.getDouble(2071));
		setVarStruSprixString(lpm, 2072, 0, 0, 0, structValues.getString(2072));
    }
    
    /**
     *    definizione delle strutture di scambio dati tra java e spix nelle grafiche
     *  esecuzione GRAFICI
     */
    private void eseguiGRAFICI(long lpm, long llpSValPar, int iNumParametri) {
    	ValParList parValues = new ValParList();
		ValVarStructList structValues = new ValVarStructList();
		
		try {
			getValParString(0, llpSValPar, parValues);
			getValParString(1, llpSValPar, parValues);
			
			// Field 2169 and field 2175 are read once for the whole instruction, before the
			// per-graph loop.
			getVarStruSprixDouble(lpm, 2169, 0, 0, 0, structValues);
			getVarStruSprixString(lpm, 2175, 0, 0, 0, structValues);

			int g = 0;
			
			// Each graph slot is probed through field 2162 at (1, 1, g+1); an empty string there
			// marks the slot as unused and skips all of its series and values, so graphs need not
			// be contiguous.
			for (g = 0; g < Grafici.GRF_MAX_SPRIX_GRAFICI; g++) {

	    	    getVarStruSprixString(lpm, 2162, 1, 1, g+1, structValues);
	    	    
	    	    if (structValues.getString(2162, 1, 1, g+1).compareTo("") != 0) {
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
	    	    	    // For s = 0 this probes the same coordinates as the graph check above, so
	    	    	    // the first series of a shown graph is always read.
	    	    	    getVarStruSprixString(lpm, 2162, 1, s+1, g+1, structValues);
	    		    	  
	    	    	    if (structValues.getString(2162, 1, s+1, g+1).compareTo("") != 0) {
	    	    	    	// Series-level fields are addressed as (series, graph, 0), while
	    	    	    	// graph-level fields above use (graph, 0, 0).
	    	    	    	getVarStruSprixString(lpm, 2160, s+1, g+1, 0, structValues);
							getVarStruSprixString(lpm, 2161, s+1, g+1, 0, structValues);
										
							int v = 0;
							// The value count comes from the first dimension of field 2162 as the
							// script declares it, not from a fixed constant.
							int maxv = getMaxDim1VarSys(lpm, 2162);
							
							/* valori della serie */	    		    	
			    	    	for (v = 0; v < maxv; v++) {
			    	    		getVarStruSprixString(lpm, 2162, v+1, s+1, g+1, structValues);
			    	    		// Empty entries are skipped, not treated as the end of the list,
			    	    		// so the loop always runs up to maxv and gaps between values are
			    	    		// allowed.
			    	    		if (structValues.getString(2162, v+1, s+1, g+1).compareTo("") != 0) {
			    	    			getVarStruSprixString(lpm, 2163, v+1, s+1, g+1, structValues);
			    	    			getVarStruSprixDouble(lpm, 2164, v+1, s+1, g+1, structValues);				
			    	    			// Fields 2165 and 2166 are read once per series, always at
			    	    			// value index 1, and only when the first value of that series
			    	    			// is non-empty.
			    	    			if (v == 0) {
			    	    				getVarStruSprixDouble(lpm, 2165, 1, s+1, g+1, structValues);
				    		    	    getVarStruSprixDouble(lpm, 2166, 1, s+1, g+1, structValues);
			    	    			}
			    	    			
			    	    			getVarStruSprixDouble(lpm, 2167, v+1, s+1, g+1, structValues);				
			    	    			getVarStruSprixDouble(lpm, 2168, v+1, s+1, g+1, structValues);
			    	    		}
			    	    	} 
							
							// The line list has its own bound, taken from the first dimension of
							// field 2176, and reuses the same loop variable v.
							maxv = getMaxDim1VarSys(lpm, 2176);

							/* elenco linee */
			    	    	for (v = 0; v < maxv; v++) {
			    	    		getVarStruSprixString(lpm, 2176, v+1, s+1, g+1, structValues);
			    	    		// As with values, an empty name skips only that line; fields 2177
			    	    		// and 2178 are read only for non-empty entries.
			    	    		if (structValues.getString(2176, v+1, s+1, g+1).compareTo("") != 0) {
			    	    			getVarStruSprixDouble(lpm, 2177, v+1, s+1, g+1, structValues);
			    	    			getVarStruSprixDouble(lpm, 2178, v+1, s+1, g+1, structValues);
			    	    		}
			    	    	} 
	    	    	    }
			    	}
				 }
		    }

	    	WCREATEGRAFICI(lpm, parValues, structValues);
	    	
	    	// Only field 2171 is copied back to the script after the graphs are created.
	    	setVarStruSprixString(lpm, 2171, 0, 0, 0, structValues.getString(2171));
		}
		catch (Exception e) {
			throw e;
		}
		

		// Reached only when the whole read and WCREATEGRAFICI complete without throwing.
		Log.e("FN_OS - WCREATEGRAFICI", parValues.getString(0));	
    }
}
