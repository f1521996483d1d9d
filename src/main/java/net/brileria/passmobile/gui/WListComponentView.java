package net.brileria.passmobile.gui;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.R;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.proprietaLista.PropListButton;
import net.brileria.passmobile.proprietaLista.ProprietaLista;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.proprietaLista.FiltroCategoria;
import net.brileria.passmobile.proprietaLista.Posizione;
import net.brileria.passmobile.proprietaLista.ProprietaOrdinamento;
import java.util.Iterator;
import java.util.Map;
import net.brileria.passmobile.Handle;
import net.brileria.passmobile.global.GlobalUtils;
import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import java.util.Collections;
import java.util.Comparator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import net.brileria.passmobile.MxRuntimeNative;
import net.brileria.passmobile.activity.InnerAppActivity;
import android.database.Cursor;
import java.util.StringTokenizer;
import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MSxObjectBuilder;
import android.widget.HorizontalScrollView;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ArrayAdapter;
import java.util.Collection;
import java.util.List;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import net.brileria.passmobile.icone.ManagerIcone;
import android.util.TypedValue;
import net.brileria.passmobile.proprietaLista.ProprietaElementoLinea;
import android.widget.Button;
import android.os.SystemClock;
import android.text.TextUtils;
import net.brileria.passmobile.gui.WInputView.EditTextCustomIME;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Spannable;

/**
 * 
 * WListComponentView implements {@link MxRuntime#Prop Prop} class designed to display a list of records. <p>
 * Rows are read either from an extension table filled by the Sprix runtime, through an SQL query,
 * or one at a time by running the Sprix "ROW" event for the list.
 * <p>
 * Keeps the list state: the adapter (archive or array), the header filter and order controls, and
 * the database cursors it opens.
 * <p>
 * List component bound to an archive table. Rows come from an SQLite cursor, and an optional
 * extension table can be filled in the background while the list is shown.
 * <p>
 * Rows are inner instances, so the keypad, action buttons, focus and swipe state in these fields
 * are shared by every row of the list.
 * <p>
 * Holds the handle id and the SPRIX list id that every cart event is run with.
 */
public class WListComponentView implements MxRuntime.Prop
{

	/**
	 * Same value as the default sort direction assigned in init.
	 */
	private static final String SPRIXVAR_ORD_ASC = "A" ;

	// primo elemento dello spinner di ordinamento
	private static final String SPINNER_FIRST_ITEM = "Ordina..." ;

	public static final boolean ENABLE_ACCENT_CONVERSION = true ;

    /** Pulsante che cambia la direzione di ordinamento (crescente/decrescente) */
    public static class DirOrderButton
            extends AppCompatImageButton {
        
        /**
         * Called by every state change, so the icon always matches isAsc.
         */
        private void update() {
            if (this.isAsc) {
                // Set image
                this.setImageResource( net.brileria.passmobile.R.drawable.ic_order_az);
            } else {
                // Set image
                this.setImageResource( net.brileria.passmobile.R.drawable.ic_order_za_ad);
            }
        }
        
        private boolean isAsc;
        
        /**
         * A new button always starts ascending, with the matching icon already set.
         */
        public DirOrderButton(Context context) {
            super(context);
    
            this.setAsc();
        }
    
        public void setAsc() {
            this.isAsc = true;
    
            this.update();
        }
    
        public void setDesc() {
            this.isAsc = false;
    
            this.update();
        }
        
        public void toggle() {
            this.isAsc = !this.isAsc;
            
            this.update();
        }
    
        public boolean isAsc() {
            return this.isAsc;
        }
    
        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
        }
    }
    // Adapter della lista su array
    private CustomAdapter arrayAdapter;

    // Adapter della lista su archivio esteso
    private ArcExtAdapter arcExtAdapter;

	private int _numMaxRow;
	private int _numField;
	private int _numFieldExt;
	public static final int TYPE_LIST_DYNAMIC 	= 1 ;
	public static final int TYPE_LIST_ARC 		= 2 ;
	public static final int TYPE_LIST_ARC_DYN 	= 3 ;
	public static final int TYPE_LIST_ARC_EXT	= 4 ;
	public static final int TYPE_LIST_DYNAMIC_EXT = 5;

    // Database
    private SQLiteDatabase db;
    // Cursore query
    private SQLiteCursor cursor;
	private int typeList;
	private String _type;

    // Riferimento all'id della lista
    private String userListIdSprix;

    // Riferimento allo LP
    private int _handleId;
	private int _parentId;

    // Riferimento al ZONESTART
    private  String _parentZn;
    // Riferimento al nome dell'archivio
    private String _arcname;
	private String _arQtaTab;
	private String _arPrzFormato;
	private ArrayList<Integer> _arPrzIndiciCampi = new ArrayList<> ();
	private String _arImpDes;

    // Lista dei cursori aperti
    private ArrayList _cursors = new ArrayList();
	boolean _resetPositionOnRefreshList = true ;
	
	/**
	 * Only refreshList() sets this flag, and only setIsRefreshListCalledFromSprixToFalse() clears
	 * it; refreshList(boolean) leaves it unchanged.
	 */
	boolean _refreshListCalledFromSprix = false; // indica se refreshList() e' stato chiamato da Sprix
	private String _rowIdColumnName = "rowid" ;
    
    /**
     * Column alias under which the cursor exposes the row id, both for fetching extension data and
     * for Riga.rowid.
     */
    private String _rowIdColumnNameAlias = "rowid";

    // Controllo per l'esecuzione del filtro e dell'ordinamento
    private boolean _isDoFilterAndOrderListEnabled = false;
	private boolean _isSprix = false ;

	// variabili x opzioni utente ord/filtro
	/**
	 * "S" enables user ordering or filtering; any other value leaves it off.
	 */
	private String _showUserOrder = "N";
	private String _showUserFilter = "N";

	private String _posizioneicona = "L";
	private int _dimensioneicona = 1;
	private int _numeroelementiriga = 1;

	private boolean _isArchivioLetturaScrittura = false;
    // Indice dell'ordinamento iniziale
    private int _indexOrderIniziale = -1;

	// componenti carrello
	private boolean _isCartEnabled = false ;
	private boolean _isCartOutputEnabled = false ;
	private boolean _isCartInputEnabled = false ;
	
	//carrello
	Cart _cart;
	private Cart _oldCart ;
	private CartOutputLayout _cartOutputAction;
	private LinearLayout footerListLayout;

	private DialogFragment _dialogStruttura = null ;
	private Runnable _dialogStrutturaDismissRunnable = null ;

	WInputView.NumericKeypad _numPad;
	View _numPadView;
	private int _numPadViewMeasuredHeight;		// altezza misurata della tastiera numerica

	private int horizontalRowMarginPx;
	static final int PROGRESS_MAX_VALUE = 110 ;
	static final int PROGRESS_UPDATE_STEPS = 10;
	static final int THREAD_QUERY_ERROR_DELAY = 5;
	static final int THREAD_QUERY_ERROR_ATTEMPTS = 100;
	static final int THREAD_WAIT_FINISH_DELAY = 10;
	public static final int PROGRESS_UPDATE_TIME = 1000 ;
	public static final String LOG_TAG = "PM_WLISTCOMPONENTVIEW";
	public static final int LIST_LEFT_PADDING_DP = 4;
	public static final int LIST_TOP_PADDING_DP	= 4;
	public static final int LIST_RIGHT_PADDING_DP = 4;
	public static final int LIST_BOTTOM_PADDING_DP = 4;
	//
	public static final int LISTROW_LEFT_PADDING_DP = 0;
	public static final int LISTROW_TOP_PADDING_DP	= 8;
	public static final int LISTROW_RIGHT_PADDING_DP = 0;
	public static final int LISTROW_BOTTOM_PADDING_DP = 8;
	//
	boolean isTitleRowSet = false;
	
	/**
	 * Static, so it is shared by all instances; createAndShowCartForm builds its buttons with it.
	 */
	private static Context context;
	private static int verticalListMarginPx;
	private static int verticalRowMarginPx;

	
	/**
	 * Maps display positions to the initial field indices used in getItem.
	 */
	private ProprietaLista mProprietaLista;
	private boolean mSwipe = false;
	private float downX = 0;
	private float downY = 0;
	private float upY = 0;
	private float upX = 0;


	Handler _handlerFocus = null;
	HashMap _noFocusRunnables = new HashMap();
	View.OnLayoutChangeListener _layoutChangeListener = null ;
    /**
     * This is the row that owns the currently focusable field, shared by all rows.
     */
    private CartInputLayout _cartInputLayoutFocusableEditText;
	private View _overlayCustomIMELayout;
	private Runnable _overlayRunnableOnHide;
	private int _cartInputListViewDefaultHeight;	// altezza di default della lista
	private int _cartInputListViewMaxHeight;
	private ViewGroup _customIMELayout;
    /**
     * _focusableEditText is the single field currently made focusable. _newFocusableEditText is
     * non-null only while handleTouchDown is switching fields.
     */
    private EditText _focusableEditText, _newFocusableEditText;

    // Nome campo che per ciascuna riga identifica l'icona associata
    private String _arcFieldForRowIcon;

    // Riferimento alla tavolozza laterale
    private WInputView linkedInputView;
	private WInputView.StrutturaArticoloDialogFragment.InputQtaDialogFragment _dialogTaglie;

	private View parentView;

	private LinearLayout listComponentViewLayout; // contenitore dentro cui verrà aggiunta la listView
	private FrameLayout containerListView; // contenitore questo per poter swappare tra layout scroll (listView) e potrebbe andare anche griglia
	private ListView listView;

    // Viste della lista
    private GridView gridView;
	LinearLayout headerTitleColumnLayout;
	private boolean _limitListViewHeight;
	private int _listViewMaxHeight;
	private PopupWindow _infoPopupWindow;

	// estensione archivio
	private Thread _threadExtension;
	private boolean _isThreadExtensionCreated = false;
	private boolean _isThreadExtensionStarted = false;
	private ProgressView _progressViewExtension;

	ViewGroup _actionButtons ;
	public ViewGroup getActionButtons ()
	{
		return _actionButtons ;
	}
	public void resetActionButtons ()
	{
		_actionButtons = null ;
	}

	public String getPosizioneicona ()
	{
		return _posizioneicona ;
	}
	public int getDimensioneicona ()
	{
		return _dimensioneicona ;
	}
	public int getNumeroelementiriga ()
	{
		return _numeroelementiriga ;
	}
	//

	public ArrayList<String> getHideFieldList ()
	{
		return _campiRigaHideList ;
	}

	// header con le opzioni utente di ordinamento e filtro
	LinearLayout headerListLayout;
	Toolbar headerListLayoutToolbar;

    // Riferimento agli spinner di header
    private Spinner ordFieldSpinner = null;
	private TextView ordFieldSpinnerValue = null ;
    // Riferimento al button direzione ordinamento
    private DirOrderButton ordButton = null;
	private PropListButton mpropListButton = null ;

	ArrayList<String> spinnerOrderArray;
	ArrayList<String> spinnerFilterArray;
    // Riferimento alla search view
    private SearchView headerListSearchView = null;


	private DialogView _orderDialogView;
	private Handler _handlerFilterAndOrder = null ;
    // Flag ordinamento iniziale asc / desc
    private boolean _orderInizialeIsAsc;

	private Runnable _orderRunnable;
	private static final int FILTER_DELAY = 1000;

	private int tempPosition;
	private int tempTot;
	ProgressBar filterProgress;
	LinearLayout filterProgressLayout;
	TextView progressText;

	// Gestione Filtro
	private View _headerListFilterAdvancedButton = null ;

	private PopupMenu mPopupFiltro;
	ViewGroup _filterAdvancedLayout;
	FilterAdvancedView _filterAdvancedView;
	FilterCategoryCollection _categoryFilters;
	private FilterCategoryDialogFragment dialogFragment;



	private boolean _isDestroyed = false ;
	private Form parentForm;
	private Dialog parentDialogView;
	private WInputView mInputInRiga;
	private int _handleIdRigaImmagineCarrello = -1;

	// array interni a ui
	private ArrayList<String> _campiRigaDescList ;
	private ArrayList<Integer> _campiOrdinamento ;
	private ArrayList<String> _direzioniOrdinamento ;
    // Lista dei campi di riga dell'archivio
    private ArrayList<String> _campiRigaArcList;
	private ArrayList<String> _campiRigaArcXList ;
	private ArrayList<String> _tipoCampiRigaArcXList ;

	private ArrayList<String> _campiRigaHideList ;

	private ArrayList<String> _campiRigaLine;
	private ArrayList<Integer> _campiRigaLenCar;
    // Stringhe formattazioni campi di riga
    private ArrayList<String> _campiRigaFmtVal;
	private ArrayList<String> _campiRigaTpFld;
	private ArrayList<String> _campiRigaImmagine;



	private int showtype;
	private boolean _isCreatedInCollageWithParentCreatedInSprix;
	private Thread _threadProgress;
	
	//
	// interfacce
	//
	public interface RigaSelectionListener {
		void onSelection(Riga riga, Object selectedObject);
	}

	private RigaSelectionListener _rigaSelectionListener ;
	private boolean _rigaSelectionListenerUseRowid;

	public void init ( int handleId, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues )
	{
		init ( handleId, parValues, structValues, true, true ) ;
	}

	/**
	 * Two modes. In Sprix mode the parent form is looked up by _parentId and must be a WFormView
	 * with a layout. Otherwise parentView must already be set before this call, or it throws.
	 */
	public void init ( int handleId, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues,
			boolean isSprix, boolean usaProprieta )
	{
		_isSprix = isSprix ;
		if ( parValues != null && parValues.size () > 0 )
			userListIdSprix = parValues.getString ( 0 ) ;
		if ( structValues != null )
		{
			_handleId = handleId ;
			_parentId = ( int ) structValues.getDouble ( 1879 ) ;
			_numMaxRow = ( int ) structValues.getDouble ( 1887 ) ;
			_numField = ( int ) structValues.getDouble ( 1882 ) ;
			_arcname = structValues.getString ( 1881 ) ;
			_parentZn = structValues.getString ( 1933 ) ;
			_type = structValues.getString ( 1878 ) ;
			_numFieldExt = ( int ) structValues.getDouble ( 2024 ) ;
		}
		if ( isSprix )
		{
			Object parent = MxRuntime.getRuntime ().getObjectById ( _parentId ) ;
			// Both checks throw the same message, so a parent that is a Form but not a WFormView
			// is reported the same as a missing one.
			if ( parent == null || ! ( parent instanceof Form ) )
				throw new RuntimeException ( "Parent non esistente o non valido: " + _parentId ) ;
			if ( ! ( parent instanceof WFormView ) )
				throw new RuntimeException ( "Parent non esistente o non valido: " + _parentId ) ;
			parentForm = ( Form ) parent ;
			parentView = ( ( WFormView ) parentForm ).getFormLayout () ;
			if ( parentView == null )
				throw new RuntimeException ( "ParentLayout non esistente" ) ;
			// context is static, so every instance shares it and the last init overwrites it for
			// all lists.
			context = parentView.getContext () ;
			StringBuilder errorCheck = new StringBuilder () ;
			// One-element array used as an out parameter, so checkParentModule can report the
			// collage flag alongside its boolean result.
			boolean [] isCreatedInCollageWithParentCreatedInSprix = new boolean [ 1 ] ;
			boolean isCheckOk = WInputView.checkParentModule ( "WCREATELIST", isSprix, _handleId, _parentId, errorCheck,
					isCreatedInCollageWithParentCreatedInSprix ) ;
			if ( ! isCheckOk )
				throw new RuntimeException ( "Parent non valido: " + _parentId + ". " + errorCheck.toString () ) ;
			_isCreatedInCollageWithParentCreatedInSprix = isCreatedInCollageWithParentCreatedInSprix [ 0 ] ;
		}
		else
		{
			if ( parentView == null )
				throw new RuntimeException ( "ParentLayout non esistente" ) ;
			context = parentView.getContext () ;
		}
		_campiRigaDescList = new ArrayList<> () ;
		_campiRigaHideList = new ArrayList<> () ;
		_campiRigaArcList = new ArrayList<> () ;
		_campiRigaArcXList = new ArrayList<> () ;
		_tipoCampiRigaArcXList = new ArrayList<> () ;
		_campiOrdinamento = new ArrayList<> () ;
		_direzioniOrdinamento = new ArrayList<> () ;
		_campiRigaLenCar = new ArrayList<> () ;
		_campiRigaLine = new ArrayList<> () ;
		_campiRigaFmtVal = new ArrayList<> () ;
		_campiRigaTpFld = new ArrayList<> () ;
		_campiRigaImmagine = new ArrayList<> () ;
		// Struct indices are 1-based up to _numField, so each per-field list gets exactly
		// _numField entries in field order.
		for ( int j = 1 ; j <= _numField ; j++ )
		{
			String hide = structValues.getString ( 2997, j, 0, 0 ) ;
			_campiRigaHideList.add ( hide ) ;
			String val = structValues.getString ( 1886, j, 0, 0 ) ;
			_campiRigaDescList.add ( val ) ;
			int lenCar = ( int ) structValues.getDouble ( 2083, j, 0, 0 ) ;
			_campiRigaLenCar.add ( Integer.valueOf ( lenCar ) ) ;
			String line = structValues.getString ( 2084, j, 0, 0 ) ;
			_campiRigaLine.add ( line ) ;
			String fmtVal = structValues.getString ( 2154, j, 0, 0 ) ;
			_campiRigaFmtVal.add ( fmtVal ) ;
			String tpFld = structValues.getString ( 2199, j, 0, 0 ) ;
			_campiRigaTpFld.add ( tpFld ) ;
			// Image flags are collected only when this global switch is on. When it is off,
			// _campiRigaImmagine stays empty and is not parallel to the other field lists.
			if ( GlobalSettings.isCampoImmagineInLista )
			{
				String flagImmagine = structValues.getString ( 2578, j, 0, 0 ) ;
				_campiRigaImmagine.add ( flagImmagine ) ;
			}
		}
		_arcFieldForRowIcon = structValues.getString ( 2149, 0, 0, 0 ) ;
		_showUserOrder = structValues.getString ( 2200, 0, 0, 0 ) ;
		_showUserFilter = structValues.getString ( 2201, 0, 0, 0 ) ;
		_posizioneicona = structValues.getString ( 2845, 0, 0, 0 ) ;
		_dimensioneicona = ( int ) structValues.getDouble ( 2846, 0, 0, 0 ) ;
		_numeroelementiriga = ( int ) structValues.getDouble ( 2847, 0, 0, 0 ) ;
		// Archive field names, extended fields and sort fields are read only for a non-empty
		// archive name. Otherwise these lists stay empty and _arPrzFormato, _arQtaTab and
		// _arImpDes are not assigned here.
		if ( ! _arcname.equals ( "" ) )
		{
			int j ;
			for ( j = 1 ; j <= _numField ; j++ )
			{
				String val = structValues.getString ( 1885, j, 0, 0 ) ;
				// Null names are skipped, so _campiRigaArcList can be shorter than _numField and
				// its positions need not match the other field lists.
				if ( val != null )
					_campiRigaArcList.add ( val ) ;
			}
			for ( j = 1 ; j <= _numFieldExt ; j++ )
			{
				String val = structValues.getString ( 1890, j, 0, 0 ) ;
				if ( val != null )
					_campiRigaArcXList.add ( val ) ;
				String tipo = structValues.getString ( 1891, j, 0, 0 ) ;
				if ( tipo != null )
					_tipoCampiRigaArcXList.add ( tipo ) ;
			}
			// campi di ordinamento fino al primo indice non valido
			j = 1 ;
			// The number of sort fields is not stored anywhere. Reading stops at the first index
			// that is zero or negative. For example, values 3, 1, 0 give _campiOrdinamento [3, 1]
			// and two directions.
			while ( true )
			{
				int ordFld = ( int ) structValues.getDouble ( 1883, j, 0, 0 ) ;
				if ( ordFld <= 0 )
					break ;
				_campiOrdinamento.add ( Integer.valueOf ( ordFld ) ) ;
				String ordDirString = structValues.getString ( 1884, j, 0, 0 ) ;
				// Any direction other than "D" counts as ascending, so _direzioniOrdinamento holds
				// only "A" or "D", one per sort field.
				String ordDir = "A" ;
				if ( ordDirString.equals ( "D" ) )
					ordDir = "D" ;
				_direzioniOrdinamento.add ( ordDir ) ;
				j++ ;
			}
			_arPrzFormato = "" ;
			_arQtaTab = "" ;
			_arImpDes = "" ;
		}
		boolean isCheckTypeOk = checkTypePermittedInShowForm () ;
		if ( ! isCheckTypeOk )
			throw new RuntimeException ( "Tipo di list non permesso" ) ;
		// Maps the list display preference to showtype: 2 for flusso, 3 for griglia, 1 for elenco,
		// 0 for anything else. setInputInRiga tests showtype 3.
		if ( Preferences.getInstance ().getShowTypeList ().equals ( Preferences.PREF_LIST_SHOWTYPE_FLUSSO ) )
			showtype = 2 ;
		else if ( Preferences.getInstance ().getShowTypeList ().equals ( Preferences.PREF_LIST_SHOWTYPE_GRIGLIA ) )
			showtype = 3 ;
		else if ( Preferences.getInstance ().getShowTypeList ().equals ( Preferences.PREF_LIST_SHOWTYPE_ELENCO ) )
			showtype = 1 ;
		else
			showtype = 0 ;
		// Called once before createList and again after it, with a different first argument. The
		// second call must stay after createList.
		if ( usaProprieta )
			setProprietaLista ( true, false, _arcFieldForRowIcon ) ;
		listComponentViewLayout = ( LinearLayout ) createList ( false ) ;
		// registra la lista tra i figli del form
		if ( ( getListView () != null || _parentZn.equals ( "INPUT" ) ) && parentForm != null )
			( ( WFormView ) parentForm ).addHandleIdToChildrenIdList ( _handleId ) ;
		else if ( ( getGridView () != null || _parentZn.equals ( "INPUT" ) ) && parentForm != null )
			( ( WFormView ) parentForm ).addHandleIdToChildrenIdList ( _handleId ) ;
		else if ( isSprix )
			throw new RuntimeException ( "Impossibile aggiungere il pulsante alla lista dei figli del form. Input id: "
					+ _handleId + " - Form id: " + _parentId ) ;
		if ( usaProprieta )
		{
			setProprietaLista ( false, false, _arcFieldForRowIcon ) ;
			// mpropListButton must be non-null by this point, and the second setProprietaLista
			// call runs before it.
			mpropListButton.setProprietaLista ( mProprietaLista ) ;
		}
	}

	/**
	 * Every per-field list goes through the same call with the same flags, so the lists stay in
	 * step with each other. Archive lists are included only for a non-empty archive name, matching
	 * init. mProprietaLista must be set, which only happens when init ran with usaProprieta.
	 */
	public void modificaProprietaLineaDaOrdinamenti ( boolean setDefault )
	{
		if ( ! setDefault )
		{
			mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaHideList, null, false, false ) ;
			mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaDescList, null, false, false ) ;
			mProprietaLista.creaArrayDaOrdinamenti ( null, _campiRigaLenCar, false, false ) ;
			mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaLine, null, false, false ) ;
			mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaFmtVal, null, false, false ) ;
			mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaTpFld, null, false, false ) ;
			if ( GlobalSettings.isCampoImmagineInLista )
				mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaImmagine, null, false, false ) ;
			if ( ! _arcname.equals ( "" ) )
			{
				mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaArcList, null, false, false ) ;
				mProprietaLista.creaArrayDaOrdinamenti ( null, _campiOrdinamento, false, false ) ;
				mProprietaLista.creaArrayDaOrdinamenti ( _direzioniOrdinamento, null, false, false ) ;
			}
			// _campiRigaLine is rebuilt from the property elements, so its length becomes
			// getNumeroElementi rather than _numField.
			_campiRigaLine.clear () ;
			for ( int i = 0 ; i < mProprietaLista.getNumeroElementi () ; i++ )
				_campiRigaLine.add ( mProprietaLista.getElementoFromIndice ( i, false, false ).getLine () ) ;
			// The saved orderings are taken only after all lists and _campiRigaLine have been
			// rebuilt.
			mProprietaLista.salvaOrdinamentiPerAnnulla () ;
		}
		else
		{
			mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaHideList, null, true, false ) ;
			mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaDescList, null, true, false ) ;
			mProprietaLista.creaArrayDaOrdinamenti ( null, _campiRigaLenCar, true, false ) ;
			// Only _campiRigaLine passes true as the last argument in the default branch.
			mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaLine, null, true, true ) ;
			mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaFmtVal, null, true, false ) ;
			mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaTpFld, null, true, false ) ;
			if ( GlobalSettings.isCampoImmagineInLista )
				mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaImmagine, null, true, false ) ;
			if ( ! _arcname.equals ( "" ) )
			{
				mProprietaLista.creaArrayDaOrdinamenti ( _campiRigaArcList, null, true, false ) ;
				mProprietaLista.creaArrayDaOrdinamenti ( null, _campiOrdinamento, true, false ) ;
				mProprietaLista.creaArrayDaOrdinamenti ( _direzioniOrdinamento, null, true, false ) ;
			}
		}
	}

	/**
	 * Accepts an in-row input only once, and never for a list inside an "INPUT" zone. It returns
	 * true only when the input was stored.
	 */
	public boolean setInputInRiga(WInputView mInputInRiga) {

		boolean result = false;

		if (this.mInputInRiga == null && !_parentZn.equals("INPUT")) {
			this.mInputInRiga = mInputInRiga;
			// In grid mode the title header is shifted right so it lines up with the row content.
			// The header layout must already exist.
			if (showtype == 3) {
//				per piccoli spostamenti di margini
				int paddingLeft = headerTitleColumnLayout.getPaddingLeft();
				int paddingInRowImmagine;
				if (getAdapter().getCampoForRowIcon() == null || getAdapter().getCampoForRowIcon().length()<=0) {
					// Shift in pixels, since setPadding takes pixels. It is 100 without a row icon
					// field and 172 with one. For example, a left padding of 8 becomes 108 or 180.
					paddingInRowImmagine = 100;
				} else {
					paddingInRowImmagine = 100 + 72;
				}
				int paddingTop = headerTitleColumnLayout.getPaddingTop();
				int paddingRight = headerTitleColumnLayout.getPaddingRight();
				int paddingBottom = headerTitleColumnLayout.getPaddingBottom();
				headerTitleColumnLayout.setPadding(paddingLeft + paddingInRowImmagine, paddingTop, paddingRight, paddingBottom);
			}
			addListOnTouchListener();

			if (mProprietaLista != null) {
				mProprietaLista.setIsCartOutputORIsTastoPresente();
			}

			result = true;
		}
		return result;

	}


	/**
	 * A row input shows as a slide-out add button beside each row, except in the grid layout
	 * (showtype 3), where the button stands at the row's start.
	 */
	public boolean isAddButtonPresente() {
		return mInputInRiga != null && showtype != 3;
	}
	/**
	 * Views of one row kept with it so a recycled row is rebound without rebuilding. Cart and
	 * add-button views are null when that mode is off.
	 */
	static class ViewHolder {
	    ArrayList<OutputView> campiTextView;   
	    OutputView campoImageView;
	    CartInputLayout cartInputView;
	    CartOutputLayout cartOutputView;
	    AddButtonLayout addButtonLayout;
	    Riga valori; //per mantenere i dati originali (anche non numerici) a partire da campiTextView
	    ArrayList<Boolean> campiTextViewVisibility;
	}

	public void addListOnTouchListener() {
		getListView().setOnTouchListener(new View.OnTouchListener() {
			private View _viewTouchDown = null;

			private View getViewFromEvent(MotionEvent event) {
				View viewTouched = null;
				Rect r = new Rect();
				int childCount = getListView().getChildCount();
				int[] listViewCoordinates = new int[2];
				getListView().getLocationOnScreen(listViewCoordinates);
				// getRawX/getRawY are screen coordinates and getHitRect is in the list's own
				// coordinates, so the list's screen position is subtracted: list at x=40 and raw
				// x=200 gives x=160.
				int x = (int) event.getRawX() - listViewCoordinates[0];
				int y = (int) event.getRawY() - listViewCoordinates[1];
				View child;
				// Every row the finger is not over has its add button closed; if more than one row
				// contains the point, the last one wins.
				for (int i = 0; i < childCount; i++) {
					child = getListView().getChildAt(i);
					child.getHitRect(r);
					if (r.contains(x, y)) {
						viewTouched = child;
					} else {
						controlloSuAddButtonClose((ViewHolder) child.getTag());
					}
				}
				return viewTouched;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						// le coordinate sono relative al padre
						downX = event.getX();
						downY = event.getY();
						// downX and downY are fields shared by the list and grid listeners; a new
						// touch also closes any open info popup.
						dismissInfoPopupWindow();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						upX = event.getX();
						upY = event.getY();
						float deltaX = downX - upX;
						float deltaY = downY - upY;
						// TODO: per sicurezza sistemare i margini
						if (Math.abs(deltaX) > 100) {
							_viewTouchDown = getViewFromEvent(event);
							if (_viewTouchDown != null) {
								if (deltaX < 0) {// swipe verso destra
									controlloSuAddButtonClose((ViewHolder) _viewTouchDown.getTag());
									// The event is consumed only when a swipe was handled; on
									// every other path false is returned, so normal taps and
									// scrolling still reach the list.
									return true;
								} else if (deltaX > 0) {
									mSwipe = true;
									controlloSuAddButton((int) downX, (ViewHolder) _viewTouchDown.getTag(), mSwipe);
									return true;
								}
							}
						}

						break;
				}
				return false;
			}
		});

		// Same swipe handling as the list view, applied to the grid view.
		getGridView().setOnTouchListener(new View.OnTouchListener() {
			private View _viewTouchDown = null;

			private View getViewFromEvent(MotionEvent event) {
				View viewTouched = null;
				Rect r = new Rect();
				int childCount = getGridView().getChildCount();
				int[] listViewCoordinates = new int[2];
				getGridView().getLocationOnScreen(listViewCoordinates);
				int x = (int) event.getRawX() - listViewCoordinates[0];
				int y = (int) event.getRawY() - listViewCoordinates[1];
				View child;
				for (int i = 0; i < childCount; i++) {
					child = getGridView().getChildAt(i);
					child.getHitRect(r);
					if (r.contains(x, y)) {
						viewTouched = child;
					} else {
						controlloSuAddButtonClose((ViewHolder) child.getTag());
					}
				}
				return viewTouched;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						// le coordinate sono relative al padre
						downX = event.getX();
						downY = event.getY();
						dismissInfoPopupWindow();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						upX = event.getX();
						upY = event.getY();
						float deltaX = downX - upX;
						float deltaY = downY - upY;
						// TODO: per sicurezza sistemare i margini
						if (Math.abs(deltaX) > 100) {
							_viewTouchDown = getViewFromEvent(event);
							if (_viewTouchDown != null) {
								if (deltaX < 0) {// swipe verso destra
									controlloSuAddButtonClose((ViewHolder) _viewTouchDown.getTag());
									return true;
								} else if (deltaX > 0) {
									mSwipe = true;
									controlloSuAddButton((int) downX, (ViewHolder) _viewTouchDown.getTag(), mSwipe);
									return true;
								}
							}
						}

						break;
				}
				return false;
			}
		});
	}


	public void setProprietaLista(boolean creaproprieta, boolean islistaCarrello, String arcNomeGruppoField) {
		// creaproprieta replaces any existing ProprietaLista with a new one.
		if (creaproprieta)
			setProprietaGraficheLista(islistaCarrello, arcNomeGruppoField);
		if (mProprietaLista != null) {
			// The flag is set when cart output is enabled or an add button is present, and reset
			// only when neither is.
			if (!_isCartOutputEnabled && !isAddButtonPresente())
				mProprietaLista.resetIsCartOutputORIsTastoPresente();
			else
				mProprietaLista.setIsCartOutputORIsTastoPresente();
			mProprietaLista.setShowType(showtype);
		}
		// Autoloading is off only when _arcname is empty and the matching user flag is not "S";
		// _arcname must not be null here.
		boolean autoloadFilters = _arcname.compareTo("") == 0 && !_showUserFilter.equals("S") ? false : true;
		boolean autoloadOrdinamenti = _arcname.compareTo("") == 0 && !_showUserOrder.equals("S") ? false : true;
		boolean queryOrdinamentoCategorieChanged = false;

		// persistent filter
		if (Preferences.getInstance().getSalvaFiltriCategorie() && mProprietaLista != null) {
			String campoOrdinamento = "";
			boolean isOrdinamentoAsc = false;

			if (autoloadOrdinamenti && ordFieldSpinner != null && spinnerOrderArray != null) {
				campoOrdinamento = (String) ordFieldSpinner.getSelectedItem();
				isOrdinamentoAsc = ordButton.isAsc();
				// The saved ordering overrides the current spinner and button; only "Discendente"
				// turns ascending off, and any other type keeps the button's current direction.
				if (!mProprietaLista.OrdinamentoIsEmpty()) {
					ProprietaOrdinamento prop = mProprietaLista.getCampoOrdinamento();
					campoOrdinamento = prop.getDescrizione();
					if (prop.getTipoOrdinamento().compareTo("Discendente") == 0) {
						isOrdinamentoAsc = false;
					}

					int indexOrdSelection = -1;
					for (int i = 0; i < spinnerOrderArray.size(); i++) {
						if (campoOrdinamento.equals(spinnerOrderArray.get(i))) {
							indexOrdSelection = i;
							break;
						}
					}

					// If the saved field is not among the spinner entries, the spinner is left
					// unchanged but the query is still rebuilt with the saved field.
					if (indexOrdSelection != -1) {
						ordFieldSpinner.setSelection(indexOrdSelection);
						if (isOrdinamentoAsc)
							ordButton.setAsc();
						else
							ordButton.setDesc();
						ordButton.setVisibility(View.VISIBLE);
					}
					queryOrdinamentoCategorieChanged = true;

				}
			}
			if (autoloadFilters && _categoryFilters != null && !mProprietaLista.isArrayFiltroCategoriaEmpty()) {
				// Current filters are cleared before the saved ones are restored, so restoring
				// does not add duplicates.
				_categoryFilters.resetCategory();
				if (_filterAdvancedView != null)
					_filterAdvancedView.removeAllFilters();

				// Each saved filter in turn: their indices keep gaps where filters were removed
				for (int i = 0; i < mProprietaLista.getArrayFiltroCategoria().size(); i++) {
					FiltroCategoria filtroCat = mProprietaLista.getArrayFiltroCategoria().get(i);
					if (filtroCat != null && _categoryFilters.getAdapter()!=null) {

						MxDBObject propCampo = _categoryFilters.getAdapter().getPropCampoFromDescrizioneCampo(filtroCat.getDescrizione());
						if (propCampo != null) {

							String formatCampo = _categoryFilters.getAdapter().getFormatCampoFromDescrizioneCampo(filtroCat.getDescrizione());
							FilterCategory fill = new FilterCategory(filtroCat.getDescrizione(), propCampo, formatCampo, mProprietaLista);
							fill.setFiltroFromFiltroCategoria(filtroCat);

							_categoryFilters.addCategory(fill);
							_filterAdvancedView.addFilter(filtroCat.getDescrizione(), fill.getFilterValue(true));

							queryOrdinamentoCategorieChanged = true;
						}
					}
				}
			}
			// The query is rebuilt once, after both ordering and filters are restored;
			// arcExtAdapter takes precedence over arrayAdapter.
			if (queryOrdinamentoCategorieChanged) {
				if (arcExtAdapter != null) {
					arcExtAdapter.updateQuery("", campoOrdinamento, isOrdinamentoAsc);
				} else if (arrayAdapter != null) {
					arrayAdapter.updateQuery("", campoOrdinamento, isOrdinamentoAsc);
				}
			}
		}
		boolean storeProp = Preferences.getInstance().getSalvaProprieta();
		if (storeProp && mProprietaLista != null && GlobalSettings.isOrdinaCampiLista) {
			if (mProprietaLista.isOrdinamentoModificato())
				modificaProprietaLineaDaOrdinamenti(false);
		}

	}

	ProprietaLista getProprietaLista() {
		return mProprietaLista;
	}

	private void setProprietaGraficheLista(boolean islistaCarrello, String arcNomeGruppoField) {
		mProprietaLista = new ProprietaLista(userListIdSprix, 1, Posizione.Sinistra, 1, this, islistaCarrello, arcNomeGruppoField);
	}

	/**
	 * Any list type is allowed unless the list was created in a collage with a parent created in
	 * Sprix; then only input lists are.
	 */
	private boolean checkTypePermittedInShowForm() {
		boolean ok = false;
		if (!_isCreatedInCollageWithParentCreatedInSprix) {
			ok = true;
		} else {
			if (isInputList()) {
				ok = true;
			} else {
				ok = false;
			}
		}
		return ok;
	}

	public ArrayList<Integer> getIndiciCampiNascosti() {
		return this._arPrzIndiciCampi;
	}

	public void setRigaSelectionListenerUseRowid(boolean b) {
		_rigaSelectionListenerUseRowid = b;
	}

	public void setRigaSelectionListener(RigaSelectionListener rigaSelectionlistener) {
		_rigaSelectionListener = rigaSelectionlistener;
		// Clearing the listener while the adapter is an ArcExtAdapter resets its query.
		if (getAdapter() != null && rigaSelectionlistener == null && getAdapter() instanceof ArcExtAdapter) {
			((ArcExtAdapter) getAdapter()).setQuery();
		}
	}

	public void setDialogStruttura(DialogFragment dialogFragment) {
		_dialogStruttura = dialogFragment;
	}

	private void logBackgroundThreads() {
		Log.e("PM_WLISTCOMPONENTVIEW", "Thread extension: " + _threadExtension
				+ (_threadExtension != null ? " isAlive: " + _threadExtension.isAlive() : ""));
		Log.e("PM_WLISTCOMPONENTVIEW", "Thread progress: " + _threadProgress
				+ (_threadProgress != null ? " isAlive: " + _threadProgress.isAlive() : ""));
	}

	private boolean isBackgroundThreadExtensionAlive() {
		boolean isThreadExtensionAlive = false;
		if (_threadExtension != null) {
			try {
				if (_threadExtension.isAlive()) {
					isThreadExtensionAlive = true;
				} else {
					isThreadExtensionAlive = false;
				}
			} catch (NullPointerException e) {
			}
		} else {
			isThreadExtensionAlive = false;
		}
		return isThreadExtensionAlive;
	}

	private boolean isBackgroundThreadProgressAlive() {
		boolean isThreadProgressAlive = false;
		if (_threadProgress != null) {
			try {
				if (_threadProgress.isAlive()) {
					isThreadProgressAlive = true;
				} else {
					isThreadProgressAlive = false;
				}
			} catch (NullPointerException e) {
			}
		} else {
			isThreadProgressAlive = false;
		}
		return isThreadProgressAlive;
	}

	private boolean areBackgroundThreadsAlive() {
		boolean areBackgroundThreadsAlive = (isBackgroundThreadExtensionAlive() || isBackgroundThreadProgressAlive());
		return areBackgroundThreadsAlive;
	}

	public void waitBackgroundThreadsFinish(final MxRuntime.ListExtension listExtension) {
		boolean log = false;
		boolean hasWaiting = false;
		boolean forceStop = true;
		boolean isAlive;
		// This blocks the caller and polls every 10 ms until both threads are gone; stop() is
		// requested only while the stop flag is not yet set.
		do {
			isAlive = areBackgroundThreadsAlive();
			if (isAlive) {
				hasWaiting = true;
				if (log) {
					Log.e("PM_WLISTCOMPONENTVIEW", "----------");
					Log.e("PM_WLISTCOMPONENTVIEW", "Attesa fine thread di background: ");
					Log.e("PM_WLISTCOMPONENTVIEW", "Attesa thread ext fill: " + _threadExtension);
					Log.e("PM_WLISTCOMPONENTVIEW", "Attesa thread ext progress: " + _threadProgress);
					Log.e("PM_WLISTCOMPONENTVIEW", "----------");
				}
				try {
					Thread.sleep(10);
					boolean isScritturaDaStoppare = listExtension.isScritturaDaStoppare();
					if (!isScritturaDaStoppare && forceStop) {
						listExtension.stop();
						if (log) {
							Log.e("PM_WLISTCOMPONENTVIEW", "----------");
							Log.e("PM_WLISTCOMPONENTVIEW", "Scrittura flag thread ext fill da stoppare");
							Log.e("PM_WLISTCOMPONENTVIEW", "----------");
						}
					}
					log = false;
				} catch (Exception e) {}
			}
		} while (isAlive);
		if (hasWaiting && log) {
			Log.e("PM_WLISTCOMPONENTVIEW", "----------");
			Log.e("PM_WLISTCOMPONENTVIEW", "Fine attesa thread di background: ");
			Log.e("PM_WLISTCOMPONENTVIEW", "Fine thread ext fill: " + _threadExtension);
			Log.e("PM_WLISTCOMPONENTVIEW", "Fine thread ext progress: " + _threadProgress);
			Log.e("PM_WLISTCOMPONENTVIEW", "----------");
		}
	}

	public Runnable _getRunnableExtension(final MxRuntime.ListExtension listExtension) {
		Runnable runnableCursorSprixFillArchTableExt = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext fill ingresso: " + Thread.currentThread());
					// The thread registers itself only once it runs; the finally block clears the
					// field even on exception, so the thread reads as not alive afterwards.
					_threadExtension = Thread.currentThread();
					MxRuntime.getRuntime().cursorSprixFillArchTableExt(_handleId, 50);
					Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext fill uscita: " + Thread.currentThread());
				}
				catch (Exception e)
				{
					Log.e("PM_WLISTCOMPONENTVIEW",
							"Thread ext fill uscita eccezione: " + Thread.currentThread() + " " + e.getMessage());
				}
				finally
				{
					if (listExtension.isScritturaStoppata())
					{
					}
					_threadExtension = null;
				}
			}

		};
		return runnableCursorSprixFillArchTableExt;
	}

	public Runnable _getRunnableProgress(final MxRuntime.ListExtension listExtension) {
		Runnable runnableProgress = new Runnable() {
			private int _numRecordScritti;

			private void sleep() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}

			@Override
			public void run() {
				Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext progress ingresso: " + Thread.currentThread());
				_threadProgress = Thread.currentThread();
				do {
					sleep();

					// The percentage is scaled to getProgressMaxValue(), so it runs from 0 to 110
					// rather than to 100.
					final int percent = listExtension.getPercentNumRecordProcessati(getProgressMaxValue());
					// The progress thread is a background thread, so every view change is posted
					// to the UI thread.
					GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProgress(percent);
						}
					});

					int numRecordScritti = listExtension.getNumRecordScritti();
					boolean update = false;
					// The cursor is re-queried only when the count of written records changed
					// since the last tick, not every second.
					if (numRecordScritti != _numRecordScritti)
						update = true;
					_numRecordScritti = numRecordScritti;
					// If another progress thread has replaced this one in _threadProgress, this
					// one exits and leaves all further refreshes to the newer thread.
					if (_threadProgress != Thread.currentThread())
						break;

					if (!listExtension.isScritturaStoppata() && update) {
						final boolean isScritturaTerminata = listExtension.isScritturaTerminata();
						GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {

								boolean invokeRunnable = false;
								if (parentForm instanceof WFormView) {
									int tentativi = 0;
									// This runs on the UI thread and retries up to 100 times with
									// a 5 ms pause, so a failing query can hold the UI for about
									// 500 ms plus the query time.
									while (++tentativi <= 100) {
										try {
											SQLiteCursor newCursor = execQueryOnDb(context, GlobalSettings.DB_PATH, getAdapter().getQuery());
											int numRighe = newCursor.getCount();
											// The old cursor is closed only after the new query
											// succeeds, so a failed attempt leaves the adapter on
											// its previous cursor.
											if (cursor != null)
												cursor.close();
											getAdapter().updateCursor(newCursor, numRighe);

											invokeRunnable = true;
											break;
										} catch (Exception e) {
											Log.e("PM_WLISTCOMPONENTVIEW",
													"execQueryOnDb eccezione tentativo " + tentativi + ": " + e.getMessage());
											try {
												Thread.sleep(5);
											} catch (Exception e2) {
											}
										}
									}
								}

								Runnable r = new Runnable() {

									@Override
									public void run() {
									}
								};
								if (r != null && invokeRunnable) {
									getAdapter().notifyDataSetChanged();
									if (isScritturaTerminata) {
										if (_orderDialogView != null) {
											_orderDialogView.dismiss();
											_orderDialogView = null;
											if (_orderRunnable != null) {
												_orderRunnable.run();
												_orderRunnable = null;
											}
										}
									}
								}
							}
						});
					}

				}
				while (!listExtension.isScritturaTerminata() && !listExtension.isScritturaStoppata() && isBackgroundThreadExtensionAlive());

				// Only the thread still registered as the progress thread clears the field, so a
				// newer progress thread that has already taken over keeps its reference.
				if (_threadProgress == Thread.currentThread()) {
					Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext progress uscita: " + Thread.currentThread());
					if (listExtension.isScritturaStoppata())
					{
					}
					_threadProgress = null;
				}
			}
		};
		return runnableProgress;
	}

	public void _startBackgroundThreads() {
		Log.e("PM_WLISTCOMPONENTVIEW", "startBackgroundThreads: " + userListIdSprix);
		boolean isAlive = areBackgroundThreadsAlive();
		if (isAlive) {
			Log.e("PM_WLISTCOMPONENTVIEW", "startBackgroundThreads non eseguito in quanto background threads presenti");
		} else {
			MxRuntime.ListExtension listExtension = getAdapter().getListExtension();
			boolean ADAPTER_NATIVE_NEWTHREAD = true;

			if (listExtension != null && ADAPTER_NATIVE_NEWTHREAD)
			{
				// A refresh requested from Sprix clears the extension state first, so the
				// isScritturaTerminata check below can start the threads again after an earlier
				// fill finished.
				if (isRefreshListCalledFromSprix()) {
					listExtension.clearState();
					setIsRefreshListCalledFromSprixToFalse();
				}
			}
			if (listExtension != null && ADAPTER_NATIVE_NEWTHREAD && !listExtension.isScritturaTerminata())
			{
				// New threads start only while no progress thread is registered.
				if (_threadProgress == null) {
					final Thread threadCursorSprixFillArchTableExt = new Thread(_getRunnableExtension(listExtension));
					threadCursorSprixFillArchTableExt.start();

					final Thread threadProgress = new Thread(_getRunnableProgress(listExtension));
					threadProgress.start();
				}
			}
		}
	}

	/**
	 * Signals the extension to stop, then blocks until both background threads have ended.
	 */
	public void _stopBackgroundThreads() {
		Log.e("PM_WLISTCOMPONENTVIEW", "stopBackgroundThreads: " + userListIdSprix);

		MxRuntime.ListExtension listExtension = getAdapter().getListExtension();
		if (listExtension != null) {
			boolean isAlive = areBackgroundThreadsAlive();
			if (isAlive) {
				listExtension.stopAndSleepUntilStopped();
				waitBackgroundThreadsFinish(listExtension);
			}
		}
	}

	public int getProgressMaxValue() {
		return 110;
	}

	public void showProgress() {
		filterProgressLayout.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		// INVISIBLE keeps the progress layout's space, so the surrounding layout does not shift.
		filterProgressLayout.setVisibility(View.INVISIBLE);
	}

	public void setBackgroundColorDefault() {
		filterProgress.getProgressDrawable().setColorFilter(null);
	}


    public void setProgress(int value){
        filterProgress.setProgress(value);
        progressText.setText(value + "%");
    }

    public void setFilterProgress(String text, int numProcess, int numFound, int total) {
        // The label reads "terminato" only when numProcess equals total exactly.
        if(numProcess!=total){
            text = text + " in corso";
        } else {
            text = text +" terminato";
        }
        text = text + ": ";
        // Worked example: 3 of 8 processed gives 37.5, truncated to 37. With total 0 the double
        // division yields NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE) instead of
        // throwing.
        int value = (int) ((double)numProcess/(double)total*100);
        ((TextView) filterProgressLayout.getChildAt(0)).setText(text+value+"% ("+numFound+" di "+total+")");

    }

    /**
     * Builds a multi-line report. s prefixes every line and pref adds the extra indent for nested
     * entries.
     */
    public String getDeveloperInfo(String s, String pref, boolean extraInfo, int selectedPos, int size, Object selectedItem) {
        String devInfo = "";

        if (extraInfo) {
            devInfo += MxRuntime.getRuntime().getSprixDeveloperInfo() + "\n";
            devInfo += "\n";
        }

        devInfo += s + "LIST " + _type;
        devInfo += "\n" + s + "Codice: " + userListIdSprix;

        String[] userEvents = new String[0];
        boolean mustShowCollageDevInfo = false;
        String typeUser = "";
        // Types other than 1 to 4 give an empty type label and no events.
        if(getTypeList() == 3) {
            typeUser = "Dinamica/archivio";
        }
        else if(getTypeList() == 2) {
            typeUser = "Archivio";
            userEvents = new String[] { "PRESS" };
        } else if(getTypeList() == 4){
            typeUser = "Archivio esteso";
            userEvents = new String[] {"ROWFILTER","ROW", "PRESS"};
        } else if(getTypeList() == 1) {
            typeUser = "Dinamica";
            userEvents = new String[] { "ROW", "PRESS" };
        }
        devInfo += "\n" + s + "Tipo: " + typeUser;

        if (_arcname != null && _arcname.length() > 0) {
            devInfo += "\n" + s + "Archivio: " + _arcname;
        }

        devInfo += "\n" + s + "Parent: " + _parentId;

        Handle parent = MxRuntime.getRuntime().getHandleById(_parentId);
        if(parent != null)
            devInfo += " (" + parent.getTypeForUser() + " " + parent._userId + ")";

        if(get_parentZn().equals("INPUT"))
            devInfo += "\n" + s + "Parent zone: " + "INPUT";

        devInfo += "\n" + s + "ID: " + getHandleId();

        devInfo += "\n" + s + "Eventi:";
        for (int i=0; i<userEvents.length; i++) {
            String labelEvento = MxRuntime.getLabelFromEvent(userEvents[i], userListIdSprix);
            boolean esisteLabelEvento = MxRuntime.getRuntime().esisteLabelSprix(labelEvento);
            devInfo += "\n" + s + pref + labelEvento + ": " + (esisteLabelEvento ? "implementato" : "non implementato");
        }

        if(mustShowCollageDevInfo && MxRuntime.getRuntime().isCollageEnabled())
            devInfo += "\n\n" + MxRuntime.getRuntime().getCollageDeveloperInfo(userEvents, userListIdSprix);

        devInfo += "\n" + s + "Campi:";
        // Each field list, and each selected row's values, must hold at least _numField entries,
        // or get throws.
        for (int i=0; i<_numField; i++) {
            devInfo += "\n" + s + pref + (i+1);
            devInfo += "\n" + s + pref + "Descrizione: \"" + _campiRigaDescList.get(i) + "\"";
            devInfo += "\n" + s + pref + "Lunghezza in caratteri: " + String.valueOf(_campiRigaLenCar.get(i));
            devInfo += "\n" + s + pref + "Linea: \"" + _campiRigaLine.get(i) + "\"";
        }

        // The element section appears only for selectedPos above 0 with a non-empty size. Other
        // selected items print only the header.
        if(selectedPos > 0 && size > 0) {
            devInfo += "\n" + s + "Elemento (Posizione " + selectedPos + "/" + size + "):";
            if(selectedItem != null && selectedItem instanceof Riga) {
                Riga r = (Riga)selectedItem;
                for (int i=0; i<_numField; i++) {
                    devInfo += "\n" + s + pref + (i+1);
                    devInfo += "\n" + s + pref + "Valore: \"" + r.campiRiga.get(i) + "\"";
                }

            }
        }

        return devInfo;
    }

    /**
     * These getters return the field lists themselves, so changes by callers alter this view's
     * state.
     */
    public ArrayList<String> getPropCampiRigaDes() {
        return _campiRigaDescList;
    }

    public ArrayList<String> getPropCampiRigaArcXList() {
        return _campiRigaArcXList;
    }

    public ArrayList<String> getPropCampiRigaArcList() {
        return _campiRigaArcList;
    }

    public ArrayList<Integer> getPropCampiRigaLenCar() {
        return _campiRigaLenCar;
    }

    public ArrayList<String> getPropCampiRigaICO() {
        return _campiRigaImmagine;
    }

    public ArrayList<String> getPropCampiRigaLine() {
        return _campiRigaLine;
    }

    public void show() {

        // In the INPUT zone nothing is attached and the list is not refreshed here.
        if (!_parentZn.equals("INPUT")) {
            ((WFormView) parentForm).addViewList(listComponentViewLayout, this);
            if(_isCartOutputEnabled) {
                final CartOutputLayout cartOutput = new CartOutputLayout(context);
                cartOutput.setText("0", true, true, 0.0);
                cartOutput.setOnClickRunnable(new Runnable() {
                    @Override
                    public void run() {
                        createAndShowCartForm(null, false);
                    }
                });
                ((WFormView) parentForm).addAlternativeActionButton(cartOutput);

                // On every form show the cart's first event runs before the visible rows are
                // refreshed.
                Runnable showRunnable = new Runnable() {
                    @Override
                    public void run() {
                        _cart.callCartFirstEvent();
                        refreshVisiblePositions();
                    }
                };
                ((WFormView) parentForm).setShowRunnable(showRunnable);

                _cartOutputAction = cartOutput;
            }
            refreshList();
        }

    }

    /**
     * Background threads stop before the list closes and its archive cursor is released.
     */
    public void destroy() {
        stopBackgroundThreads();

        close();

        MxRuntime.getRuntime().cursorFreeArchTableExt(_handleId);

        // The row input's handle is unregistered only if the runtime still knows it.
        if(mInputInRiga != null) {
            Handle h = MxRuntime.getRuntime().getHandleById(mInputInRiga.getHandleId());
            if(h != null)
                MxRuntime.getRuntime().removeHandle(h);
        }

        // The flag is set only after all cleanup calls have returned.
        _isDestroyed = true;
    }

    public boolean isDestroyed() {
        return _isDestroyed;
    }

    /**
     * Forwards with false as the first argument.
     */
    public ViewGroup createList(boolean isListaCarrello) {
        return createList(false, isListaCarrello);
    }

    /**
     * Builds the list: the header with search, sort and filter controls, the category chips, the
     * progress bar, and the ListView or GridView with its adapter. An archive list gets an
     * ArcExtAdapter, a dynamic list a CustomAdapter, the cart form's list a CartAdapter.
     * isExtensionAlreadyExecuted is true for a copy of a list whose extension table is already
     * filled. It may run again on the same view, after its fields are set, and replaces what an
     * earlier call built.
     */
    public ViewGroup createList(boolean isExtensionAlreadyExecuted, boolean isListaCarrello) {
        arrayAdapter = null;
        arcExtAdapter = null;
        _handlerFilterAndOrder = new Handler(context.getMainLooper());

        // Carrello: la lista del form carrello modifica le quantità, una lista ARTI con l'evento
        // CART le mostra e le aggiunge
        if (isListaCarrello) {
            _isCartEnabled = true;
            _isCartInputEnabled = true;
            _isCartOutputEnabled = false;
        } else if (!_arcname.equals("") && !isInputList()
                && MxRuntime.getRuntime().esisteLabelSprix(MxRuntime.getLabelFromEvent("CART", userListIdSprix))) {
            _isCartEnabled = true;
            _isCartOutputEnabled = true;
            _isCartInputEnabled = false;
            _cart = new Cart();
            _cart.addFirstFormRefreshHeaderRunnable(new Runnable() {
                @Override
                public void run() {
                    updateCartOutputAction();
                }
            });
            _cart.addFirstFormRefreshListRunnable(new Runnable() {
                @Override
                public void run() {
                    refreshVisiblePositions();
                }
            });
        }

        listComponentViewLayout = new LinearLayout(context);
        listComponentViewLayout.setOrientation(LinearLayout.VERTICAL);
        listComponentViewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The column titles are filled by the adapter's constructor, so this layout comes first
        headerTitleColumnLayout = new LinearLayout(context);
        headerTitleColumnLayout.setOrientation(LinearLayout.HORIZONTAL);

        // setMaxHeight caps the list and the grid through these measures
        listView = new ListView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (_limitListViewHeight)
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(_listViewMaxHeight, MeasureSpec.AT_MOST);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        gridView = new GridView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (_limitListViewHeight)
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(_listViewMaxHeight, MeasureSpec.AT_MOST);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        if (isListaCarrello) {
            arrayAdapter = new CartAdapter(context, _campiRigaDescList, _cart.getCartList(), userListIdSprix, _numField, _numMaxRow, _arcFieldForRowIcon, false, _campiRigaImmagine);
            typeList = TYPE_LIST_DYNAMIC;
            _cart.addSecondFormRefreshHeaderRunnable(new Runnable() {
                @Override
                public void run() {
                    updateCartHeader();
                }
            });
            _cart.addSecondFormRefreshListRunnable(new Runnable() {
                @Override
                public void run() {
                    // removeArticoli replaces the cart's list, and rows are added or removed
                    ((CartAdapter) arrayAdapter).setCart(_cart.getCartList());
                    arrayAdapter.setNumRighe(_cart.getCartList().size());
                    arrayAdapter.notifyDataSetChanged();
                }
            });
        } else if (!_arcname.equals("")) {
            arcExtAdapter = new ArcExtAdapter(context, _parentZn, _campiRigaArcList, _campiRigaArcXList, _tipoCampiRigaArcXList, _campiRigaDescList, new ArrayList<Riga>(),
                    userListIdSprix, _numField, _numFieldExt, _arcname, _campiOrdinamento, _direzioniOrdinamento, _arcFieldForRowIcon, isExtensionAlreadyExecuted, _campiRigaImmagine);
            arcExtAdapter.setFlowProperties(_campiRigaLenCar, _campiRigaLine);
            typeList = TYPE_LIST_ARC_EXT;
        } else {
            // Only a Sprix list has the ROW event that fills the table of its rows
            arrayAdapter = new CustomAdapter(context, _campiRigaDescList, new ArrayList<Riga>(), userListIdSprix, _numField, _numMaxRow, _arcFieldForRowIcon, _isSprix, _campiRigaImmagine);
            typeList = TYPE_LIST_DYNAMIC;
        }

        if (mProprietaLista == null || mProprietaLista.getNumeroBlocchi() <= 1) {
            listView.setAdapter(getAdapter());
        } else {
            gridView.setNumColumns(mProprietaLista.getNumeroBlocchi());
            gridView.setAdapter(getAdapter());
        }

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                runsetOnItemClickListener(position, view, id);
            }
        };
        AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return runsetOnLongItemClickListener(position, view);
            }
        };
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);

        _categoryFilters = new FilterCategoryCollection(getAdapter());

        // Header: ricerca, ordinamento, proprietà, filtri
        headerListLayout = new LinearLayout(context);
        headerListLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerListLayout.setGravity(Gravity.CENTER_VERTICAL);

        headerListSearchView = new SearchView(context);
        headerListSearchView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        headerListSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String filter) {
                _handlerFilterAndOrder.removeCallbacksAndMessages(null);
                doFilterAndOrderList();
                headerListSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String filter) {
                // Only the last change within FILTER_DELAY ms filters the list
                _handlerFilterAndOrder.removeCallbacksAndMessages(null);
                _handlerFilterAndOrder.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doFilterAndOrderList();
                    }
                }, FILTER_DELAY);
                return true;
            }
        });
        headerListLayout.addView(headerListSearchView);

        spinnerOrderArray = new ArrayList<String>();
        spinnerOrderArray.add(SPINNER_FIRST_ITEM);
        spinnerOrderArray.addAll(_campiRigaDescList);
        // The first sort field of the list is the initial choice; "Ordina..." keeps the list's own order
        _indexOrderIniziale = 0;
        if (_campiOrdinamento.size() > 0 && _campiOrdinamento.get(0) < spinnerOrderArray.size())
            _indexOrderIniziale = _campiOrdinamento.get(0);
        _orderInizialeIsAsc = _direzioniOrdinamento.size() == 0 || _direzioniOrdinamento.get(0).equals(SPRIXVAR_ORD_ASC);

        ordFieldSpinner = new Spinner(context);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerOrderArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ordFieldSpinner.setAdapter(spinnerAdapter);
        ordFieldSpinner.setSelection(_indexOrderIniziale);
        headerListLayout.addView(ordFieldSpinner);

        ordButton = new DirOrderButton(context);
        ordButton.setBackgroundColor(Color.TRANSPARENT);
        if (!_orderInizialeIsAsc)
            ordButton.setDesc();
        ordButton.setVisibility(_indexOrderIniziale > 0 ? View.VISIBLE : View.GONE);
        ordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordButton.toggle();
                doFilterAndOrderList();
            }
        });
        headerListLayout.addView(ordButton);

        ordFieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner also reports its first selection, which is the list's own order
            private int selectedPosition = _indexOrderIniziale;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != selectedPosition) {
                    selectedPosition = position;
                    ordButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                    doFilterAndOrderList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mpropListButton = new PropListButton(context);
        headerListLayout.addView(mpropListButton);

        ContextThemeWrapper buttonContext = new ContextThemeWrapper(context, R.style.buttonAppearance);
        Button filterButton = new Button(buttonContext);
        filterButton.setAllCaps(false);
        filterButton.setText("Filtri");
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only fields with a column can be filtered
                ArrayList<String> fields = new ArrayList<String>();
                for (String des : _campiRigaDescList) {
                    if (des.length() > 0 && !fields.contains(des) && getAdapter().getPropCampoFromDescrizioneCampo(des) != null)
                        fields.add(des);
                }
                showOptionsFilterByFieldValue(context, fields, v);
            }
        });
        _headerListFilterAdvancedButton = filterButton;

        _filterAdvancedView = new FilterAdvancedView(context);
        _filterAdvancedView.setOpRunnable(new OpRunnable() {
            @Override
            public void run(String description, int operationCode) {
                if (operationCode == FilterAdvancedView.OP_MODIFY) {
                    showDialogFilterCategory(_categoryFilters.getCategoryClone(description), false);
                } else if (operationCode == FilterAdvancedView.OP_DELETE) {
                    _categoryFilters.removeCategory(description);
                    _filterAdvancedView.removeFilter(description);
                } else if (operationCode == FilterAdvancedView.OP_DELETEALL) {
                    _categoryFilters.removeAllCategories();
                    _filterAdvancedView.removeAllFilters();
                }
            }
        });
        LinearLayout filterAdvancedLayout = new LinearLayout(context);
        filterAdvancedLayout.setOrientation(LinearLayout.HORIZONTAL);
        filterAdvancedLayout.addView(_filterAdvancedView.getLayout());
        filterAdvancedLayout.addView(_headerListFilterAdvancedButton);
        _filterAdvancedLayout = filterAdvancedLayout;

        // Avanzamento del caricamento e della ricerca
        filterProgressLayout = new LinearLayout(context);
        filterProgressLayout.setOrientation(LinearLayout.HORIZONTAL);
        filterProgressLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView filterProgressTextView = new TextView(context);
        filterProgressTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        filterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        filterProgress.setMax(getProgressMaxValue());
        filterProgress.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        progressText = new TextView(context);
        filterProgressLayout.addView(filterProgressTextView);
        filterProgressLayout.addView(filterProgress);
        filterProgressLayout.addView(progressText);
        hideProgress();

        // A dynamic list offers search and order only when Sprix asks for them; the cart form's
        // list has neither
        boolean showFilter = !_arcname.equals("") || _showUserFilter.equals("S");
        boolean showOrder = !_arcname.equals("") || _showUserOrder.equals("S");
        headerListSearchView.setVisibility(showFilter ? View.VISIBLE : View.GONE);
        _filterAdvancedLayout.setVisibility(showFilter ? View.VISIBLE : View.GONE);
        ordFieldSpinner.setVisibility(showOrder ? View.VISIBLE : View.GONE);
        if (!showOrder)
            ordButton.setVisibility(View.GONE);
        mpropListButton.setVisibility(mProprietaLista != null ? View.VISIBLE : View.GONE);
        if (isListaCarrello) {
            headerListLayout.setVisibility(View.GONE);
            _filterAdvancedLayout.setVisibility(View.GONE);
        }

        containerListView = new FrameLayout(context);

        footerListLayout = new LinearLayout(context);
        footerListLayout.setOrientation(LinearLayout.HORIZONTAL);
        footerListLayout.setVisibility(View.GONE);

        listComponentViewLayout.addView(headerListLayout);
        listComponentViewLayout.addView(_filterAdvancedLayout);
        listComponentViewLayout.addView(filterProgressLayout);
        listComponentViewLayout.addView(containerListView);
        listComponentViewLayout.addView(footerListLayout);

        setShowtypeInitial();
        setDeveloperMode(headerListLayout);

        return listComponentViewLayout;
    }


    // Stale (non-running) extensions are removed while scanning
    public boolean isIterarcRun(){
        // The scan stops at the first running extension, so stale entries after it stay in the map
        // until a later call.
        Iterator iter = MxRuntime.getRuntime().getIterarcExtensions().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry) iter.next();
            MxRuntime.ListExtension e = (MxRuntime.ListExtension) pair.getValue();
            if (e.isRun()) {
                return true;
            }
            // Removal goes through the iterator so the ongoing iteration stays valid.
            iter.remove();
        }
        return false;


    }
	
	/**
	 * One list row: display strings in field order, plus the selection, popup and icon state used
	 * by the cart.
	 */
	public class Riga {
		private ArrayList<String> campiRiga;
		private boolean isSelected; //per la gestione delle colonne associate alle righe della lista
		private boolean showIMEOrDialogTaglie; //per la gestione delle colonne associate alle righe della lista
		private long rowid;
		private String campoIcona; //per la gestione dell'icona associata alle righe della lista/grid

		/**
		 * Stores the given list itself, so later changes to it show through getCampiRiga.
		 */
		public Riga(ArrayList<String> list) {
			this.campiRiga = list;
		}

		public ArrayList<String> getCampiRiga() {			
			return campiRiga;
		}
		
	}	

	/**
	 * Handles a tap on a row. The checks run in a fixed order: the add button, then cart input,
	 * then cart output, and otherwise the collage event. Each of the first three can end the tap,
	 * so putting a later check first would change which action a tap triggers.
	 */
	private void runsetOnItemClickListener(int position, View view, long id) {
		/* AddButton */
		if (isAddButtonPresente()) {
			boolean returnfunction = false;
			// The float touch X is cut to an int before it is compared with the button area.
			switch (controlloSuAddButton((int) downX, (ViewHolder) view.getTag(), mSwipe)) {
				case PulsanteAperto:
					controlloSuAddButtonCloseAll();
					returnfunction = true;
					break;
				case EseguiClick:
					controlloSuAddButtonEseguiClick((ViewHolder) view.getTag(), cursor, _rowIdColumnNameAlias, arcExtAdapter, _handleId, _numField, arrayAdapter, position);
					returnfunction = true;
					break;
				case ChiudiPulsante:
					controlloSuAddButtonClose((ViewHolder) view.getTag());
					returnfunction = true;
					break;
				case NonEseguire:
					if (mSwipe) {
						controlloSuAddButtonCloseAll();
						returnfunction = true;
					}
					else {
						controlloSuAddButtonClose((ViewHolder) view.getTag());
					}
					break;
			}
			// The swipe flag is cleared after every add-button decision, so one swipe affects only
			// the tap that follows it.
			mSwipe = false;
			if (returnfunction)
				return;
		}
		else if (mInputInRiga != null && showtype == 3) {
			switch (controlloSuAddButton((int) downX, (ViewHolder) view.getTag(), mSwipe)) {
				case EseguiClick:
					controlloSuAddButtonEseguiClick((ViewHolder) view.getTag(), cursor, _rowIdColumnNameAlias, arcExtAdapter, _handleId, _numField, arrayAdapter, position);
					return;
			}
		}
		/* CartInput */
		if (_isCartInputEnabled) {
			// In cart input mode, the tap only sets the editing row, and the method always returns
			// here.
			setEditingPosition(position, true, view);
			boolean b = true;
			if (b)
				return;
		}
		/* CartOutput */
		if (_isCartOutputEnabled) {
			// While a structure dialog is held in _dialogStruttura, a tap in cart output mode does
			// nothing.
			if (_dialogStruttura == null) {
				// Any non-null report blocks the cart and is shown to the user instead.
				String report = _cart.checkCampiObbligatoriPerCarrello();
				if (report != null) {
					Log.e("PM_WLISTCOMPONENTVIEW", report);
					String title = "Errore";
					String message = "Errore apertura carrello\n" + "\n" + report;
					GuiHandler.getInstance().vimsgMobileJava(1, title, message, null);
				}
				else {
					if (cursor != null && arcExtAdapter != null) {
						int rowidColumnIndex = cursor.getColumnIndex(_rowIdColumnNameAlias);
						int arcodColumnIndex = cursor.getColumnIndex("CKY_ART");
						// Both the rowid-alias column and CKY_ART must be in the cursor. If either
						// is missing, the user gets a message about the article-code field.
						if (rowidColumnIndex != -1 && arcodColumnIndex != -1) {
							// The adapter position is used as the cursor row, so both must list
							// rows in the same order.
							cursor.moveToPosition(position);
							long rowid = cursor.getLong(rowidColumnIndex);
							String arcod = cursor.getString(arcodColumnIndex);
							boolean isRadiceStruttura = false;
							WInputView.StrutturaArticolo struttura = null;
							WInputView.StrutturaArticolo.Articolo articolo = creaArticoloFromCursor(rowid);
							// The structure is only looked up when numeroStruttura > 0. The
							// article counts as a root only when the structure is found and
							// getRadice returns non-null.
							if (articolo.numeroStruttura > 0) {
								struttura = WInputView.StrutturaArticolo.getStrutturaFromRadice(articolo.codice);
								if (struttura != null) {
									if (WInputView.StrutturaArticolo.getRadice(struttura, articolo.codice) != null) {
										isRadiceStruttura = true;
									}
								}
							}
							if (isRadiceStruttura) {
								String s1 = "L'articolo '" + articolo.codice + "' è una radice della struttura '" + struttura.getDescrizione() + "'" + " (" + articolo.numeroStruttura + ")";
								WInputView hiddenInputView = new WInputView() {
									@Override
									protected void eseguiEventoArcodStru(final ArrayList<SprixArcodStruValue> values, final boolean isInputQta) {
										Log.e("PM_WLISTCOMPONENTVIEW", "Inserimento " + values.size() + " codici articoli strutturati nel carrello");
										ArrayList<SprixArcodStruValue> arcodStruNoAutocod = new ArrayList<SprixArcodStruValue>();
										final ArrayList<SprixArcodStruValue> arcodStruAutocod = new ArrayList<SprixArcodStruValue>();
										// Values with a null or failed autocodResult are dropped.
										// Codes that already exist are added at once. Codes that
										// do not exist yet are kept for the runnable below.
										for (int i = 0; i < values.size(); i++) {
											SprixArcodStruValue arcodStru = values.get(i);
											AutocodResult autocodResult = arcodStru.autocodResult;
											if (autocodResult != null && !autocodResult.isError()) {
												String codiceArticoloDaMovimentare = autocodResult.codiceArticoloCercatoOrCodificato;
												arcodStru.setCodiceArticoloDaMovimentare(codiceArticoloDaMovimentare);
												boolean isCodiceArticoloAutocod = false;
												if (!autocodResult.isEsistente) {
													isCodiceArticoloAutocod = true;
												}
												if (isCodiceArticoloAutocod) {
													arcodStruAutocod.add(arcodStru);
												}
												else {
													arcodStruNoAutocod.add(arcodStru);
												}
											}
										}
										// The list is refreshed once, after all the immediate
										// inserts, not once per item.
										boolean refresh = false;
										for (int i = 0; i < arcodStruNoAutocod.size(); i++) {
											SprixArcodStruValue arcodStru = arcodStruNoAutocod.get(i);
											SprixCartValue cv = WListComponentView.this.appendArticoloStrutturatoInCart(arcodStru, isInputQta, true);
											StrutturaArticolo.Articolo articolo = WListComponentView.this._cart.getArticoloFromMap(cv.rowid).articolo;
											// The size or net-weight form opens only when
											// quantities were not entered in the dialog.
											if (!isInputQta && articolo.isATaglie()) {
												WListComponentView.this.createAndShowCartForm(cv, true);
											}
											else if (!isInputQta && articolo.isAPesoNetto()) {
												WListComponentView.this.createAndShowCartForm(cv, true);
											}
											refresh = true;
										}
										if (refresh) {
											WListComponentView.this.refreshList();
										}
										if (arcodStruAutocod.size() > 0) {
											// The runnable is stored in _orderRunnable with its
											// waiting dialog, and the background threads are
											// started after the list refresh.
											Runnable autocodRunnable = new Runnable() {
												@Override
												public void run() {
													for (int i = 0; i < arcodStruAutocod.size(); i++) {
														SprixArcodStruValue arcodStru = arcodStruAutocod.get(i);
														SprixCartValue cv = WListComponentView.this.appendArticoloStrutturatoInCart(arcodStru, isInputQta, true);
														StrutturaArticolo.Articolo articolo = WListComponentView.this._cart.getArticoloFromMap(cv.rowid).articolo;
														if (!isInputQta && articolo.isATaglie()) {
															WListComponentView.this.createAndShowCartForm(cv, true);
														}
														else if (!isInputQta && articolo.isAPesoNetto()) {
															WListComponentView.this.createAndShowCartForm(cv, true);
														}
													}
												}
											};
											final DialogView cartDialogView = new DialogView(
																GuiHandler.getInstance().getInnerAppActivity(), (String) null,
																"Caricamento articoli autocodificati", false, false);
											WListComponentView.this._orderDialogView = cartDialogView;
											WListComponentView.this._orderRunnable = autocodRunnable;
											cartDialogView.show();
											WListComponentView.this.refreshList();
											WListComponentView.this.startBackgroundThreads();
										}
									}
								};
								hiddenInputView.init(listComponentViewLayout);
								hiddenInputView.setProp("_WIVALUE$", 0, 0, 0, articolo.codice);
								hiddenInputView.setPropArQtaTab(_arQtaTab);
								WListComponentView listForDialogOnLente = createCloneInZoneInput();
								hiddenInputView.setWListComponentView(listForDialogOnLente);
								int indexARCOD = listForDialogOnLente.getARCODIndex();
								// An ARCOD index of 0 means the list has no code column. Selection
								// then goes by rowid and passes the CKY_ART value. Otherwise the
								// input reads that 1-based column.
								if (indexARCOD == 0) {
									listForDialogOnLente.setRigaSelectionListenerUseRowid(true);
								}
								else {
									hiddenInputView.setPropListNFld(indexARCOD);
								}
								// Background threads are paused while the structure dialog is
								// open. Dismissing the dialog without confirming restarts them
								// through the runnable below.
								stopBackgroundThreads();
								Runnable dismissNotConfirmRunnable = new Runnable() {
									@Override
									public void run() {
										startBackgroundThreads();
									}
								};
								WInputView.showDialogStruttura(struttura, 0, 0, listForDialogOnLente, hiddenInputView, dismissNotConfirmRunnable, this);
							}
							else if (!_cart.isArticoloInside(rowid, arcod)) {
								ViewHolder holder = (ViewHolder) view.getTag();
								Riga valoriCampi = holder.valori;
								// The starting quantity comes from the article defaults. Colli is
								// only set when the default is above 0.
								WInputView.StrutturaArticolo.Articolo.ColliQtaDef colliQtaDef = articolo.getColliQtaDefault(true);
								double quantitaIniziale = colliQtaDef.quantita;
								double colliIniziali = colliQtaDef.colli;
								SprixCartValue newElemCart = _cart.appendArticolo(rowid, valoriCampi, arcod, articolo, quantitaIniziale);
								if (newElemCart != null) {
									if (colliIniziali > 0) {
										newElemCart.setColli(colliIniziali);
									}
									boolean isArticoloATaglie = false;
									boolean isArticoloAPesoNetto = false;
									if (articolo.isATaglie()) {
										isArticoloATaglie = true;
									}
									else if (articolo.isAPesoNetto()) {
										isArticoloAPesoNetto = true;
									}
									// The modified flag is set both on the returned value and on
									// the entry read back from the map by rowid.
									if (isArticoloATaglie || isArticoloAPesoNetto) {
										newElemCart.quantitaIsModified = true;
										SprixCartValue artmap = _cart.getArticoloFromMap(newElemCart.rowid);
										artmap.quantitaIsModified = true;
									}
									holder.cartOutputView.setText(newElemCart.getQuantitaPerColliString(), true, true, newElemCart.getColli());
									if (isArticoloATaglie) {
										createAndShowCartForm(newElemCart, true);
									}
									else if (isArticoloAPesoNetto) {
										createAndShowCartForm(newElemCart, true);
									}
								}
							}
							else {
								SprixCartValue cvm = _cart.getArticoloFromMap(rowid);
								WInputView.StrutturaArticolo.Articolo articolo1 = cvm.articolo;
								createAndShowCartForm(cvm, true);
							}
						}
						else {
							String title = "Carrello";
							String message = "Campo 'Codice articolo' (_ARCOD$ archivio ARTI) non trovato";
							GuiHandler.getInstance().vimsgMobileJava(1, title, message, null);
						}
					}
				}
			}
		}
		/* Collage */
		else {
			long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
			boolean isCursorLoadRecordByRowIDCalled = false;
			int rowidColumnIndex = -1;
			ViewHolder holder = (ViewHolder) view.getTag();
			Riga valoriCampi = holder.valori;
			if (_parentZn.equals("INPUT")) {
				if (_rigaSelectionListener != null) {
					int selectedColumn = linkedInputView.getListFld();
					// getListFld is 1-based and must be between 1 and _numField. For example, 2
					// reads campiRiga index 1.
					if (selectedColumn <= _numField && selectedColumn > 0) {
						_rigaSelectionListener.onSelection(valoriCampi, valoriCampi.getCampiRiga().get(selectedColumn - 1));
					}
					else if (_rigaSelectionListenerUseRowid && cursor != null && arcExtAdapter != null) {
						int columnIndex = cursor.getColumnIndex(_rowIdColumnNameAlias);
						int arcodColumnIndex = cursor.getColumnIndex("CKY_ART");
						if (columnIndex != -1 && arcodColumnIndex != -1) {
							cursor.moveToPosition(position);
							long rowid = cursor.getLong(columnIndex);
							String arcod = cursor.getString(arcodColumnIndex);
							_rigaSelectionListener.onSelection(valoriCampi, arcod);
						}
					}
					if (linkedInputView != null && linkedInputView.getDialogListView() != null) {
						linkedInputView.getDialogListView().dismiss();
					}
					// With a selection listener, the tap returns here and the PRESS event is never
					// raised.
					return;
				}
				else {
					if (cursor != null) {
						rowidColumnIndex = cursor.getColumnIndex(_rowIdColumnNameAlias);

						if (rowidColumnIndex != -1) {
							GlobalUtils.log('d', "PM_WLISTCOMPONENTVIEW", "Load - Column index " + _rowIdColumnNameAlias + ": " + rowidColumnIndex);
							cursor.moveToPosition(position);

							// With arcExtAdapter, the record is loaded by rowid and 1889 gets the
							// 1-based position, so position 0 gives 1. With arrayAdapter, 1889
							// gets the number stored in the rowid-alias column instead.
							if (arcExtAdapter != null) {
								MxRuntime.getRuntime().cursorLoadRecordByRowID(_handleId, cursor.getLong(rowidColumnIndex));
								isCursorLoadRecordByRowIDCalled = true;
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, position + 1);
								for (int i = 0; i < _numField; i++) {
									// Index 1888 runs from 1 to _numField and reads campiRiga from
									// 0 to _numField-1. The row therefore needs at least _numField
									// values.
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
								}
							}
							else if (arrayAdapter != null) {
								long numeroDiRigaOriginale = cursor.getLong(rowidColumnIndex);
								MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, numeroDiRigaOriginale);
								for (int i = 0; i < _numField; i++) {
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
								}
							}
						}
					}
					else {
						MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, position + 1);
						for (int i = 0; i < _numField; i++) {
							MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
						}
					}

					if (GuiHandler.getInstance().getInnerAppActivity() != null &&
							linkedInputView.getInputObject() == null) {
						GuiHandler.getInstance().getInnerAppActivity().clearFocus();
					}

					// The PRESS event must run after the record is loaded and the variables are
					// set, and before the record is freed.
					MxRuntime.getRuntime().eseguiEventoSprixCollage("PRESS", userListIdSprix, _handleId);

					// A record is only freed here if it was loaded above.
					if (isCursorLoadRecordByRowIDCalled) {
						GlobalUtils.log('d', "PM_WLISTCOMPONENTVIEW", "Free - Column index " + _rowIdColumnNameAlias + ": " + rowidColumnIndex);
						MxRuntime.getRuntime().cursorFreeRecordByRowID(_handleId);
					}

					View inputViewTesto = linkedInputView.getInputObject();
					int selectedColumn = linkedInputView.getListFld();
					// After the event, the chosen column is copied into the linked text field.
					if (inputViewTesto != null && inputViewTesto instanceof EditText && selectedColumn <= _numField && selectedColumn > 0) {
						((EditText) inputViewTesto).setText(valoriCampi.getCampiRiga().get(selectedColumn - 1));
					}
					if (linkedInputView != null && linkedInputView.getDialogListView() != null) {
						linkedInputView.getDialogListView().dismiss();
					}
				}
			}
			else {
				if (cursor != null) {
					rowidColumnIndex = cursor.getColumnIndex(_rowIdColumnNameAlias);

					if (rowidColumnIndex != -1) {
						GlobalUtils.log('d', "PM_WLISTCOMPONENTVIEW", "Load - Column index " + _rowIdColumnNameAlias + ": " + rowidColumnIndex);
						cursor.moveToPosition(position);

						if (arcExtAdapter != null) {
							MxRuntime.getRuntime().cursorLoadRecordByRowID(_handleId, cursor.getLong(rowidColumnIndex));
							isCursorLoadRecordByRowIDCalled = true;
							MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, position + 1);
							for (int i = 0; i < _numField; i++) {
								MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
							}
						}
						else if (arrayAdapter != null) {
							long numeroDiRigaOriginale = cursor.getLong(rowidColumnIndex);
							MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, numeroDiRigaOriginale);
							for (int i = 0; i < _numField; i++) {
								MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
							}
						}
					}
				}
				else {
					MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, position + 1);
					for (int i = 0; i < _numField; i++) {
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 1888, i + 1, 0, 0, valoriCampi.getCampiRiga().get(i));
					}
				}

				if (GuiHandler.getInstance().getInnerAppActivity() != null) {
					GuiHandler.getInstance().getInnerAppActivity().clearFocus();
				}

				MxRuntime.getRuntime().eseguiEventoSprixCollage("PRESS", userListIdSprix, _handleId);

				if (isCursorLoadRecordByRowIDCalled) {
					GlobalUtils.log('e', "PM_WLISTCOMPONENTVIEW", "Free - Column index " + _rowIdColumnNameAlias + ": " + rowidColumnIndex);
					MxRuntime.getRuntime().cursorFreeRecordByRowID(_handleId);
				}
			}
		}

		

	}

	/**
	 * Long press only does something in developer mode. It shows the 1-based row out of the
	 * adapter count. It returns true only when the dialog was shown; any exception leaves it
	 * false.
	 */
	private boolean runsetOnLongItemClickListener(int position, View view) {
		boolean z = false;
		if (Preferences.getInstance().getDeveloperModeEnabled()) {
			try {
				int selectedPosition = position + 1;
				int countPositions;
				if (isListView()) {
					countPositions = getListView().getAdapter().getCount();
				}
				else {
					countPositions = getGridView().getAdapter().getCount();
				}
				ViewHolder holder = (ViewHolder) view.getTag();
				Riga valoriCampi = holder.valori;
				Object item = valoriCampi;
				String developerInfo = getDeveloperInfo("", "\t\t", true, selectedPosition, countPositions, item);
				DialogView devDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Informazioni", developerInfo, true, true);
				devDialog.setCustomTextViewEnabled(true);
				devDialog.setCustomTextViewFontDefault();
				devDialog.show();
				z = true;
			}
			catch (Exception unused) {

			}
		}
		else if (_isCartInputEnabled) {

		}
		return z;
	}

    /**
     * Adds the article to the cart, or reselects it if it is already there, and returns the cart
     * value. Returns null when no article is found for the code. When codiceArticoloDaMovimentare
     * is non-empty, that code is used for the lookup and the cart entry instead of codiceArticolo.
     */
    public SprixCartValue appendArticoloStrutturatoInCart(WInputView.SprixArcodStruValue arcodStru, boolean isInputQta, boolean setQtaZeroToUnoIfNotATaglieAndNotPN ) {
        String codiceArticolo = arcodStru.codiceArticolo;
        boolean isCodiceArticoloDaMovimentareDiverso = false;

        if( arcodStru.codiceArticoloDaMovimentare != null && arcodStru.codiceArticoloDaMovimentare.length() > 0 ) {
            codiceArticolo = arcodStru.codiceArticoloDaMovimentare;
            isCodiceArticoloDaMovimentareDiverso = true;
        }

        // Crea il cursore dell'articolo
        final CursorArticolo cursorArticolo = new CursorArticolo( codiceArticolo );

        WInputView.StrutturaArticolo.Articolo articolo = cursorArticolo.getArticolo();
        SprixCartValue value;
        if (articolo != null) {
            if( isCodiceArticoloDaMovimentareDiverso ) {
                // Se il codice articolo da movimentare è diverso, il codice completo resta quello originale
                articolo.codiceCompleto = arcodStru.codiceArticolo;
            }

            // Every path from here must reach the re-enable below. Otherwise CARTQTA stays off for
            // later changes. While it is off, the setQuantita/setColli/taglia calls do not raise
            // it one by one; it is raised once at the end with the final value.
            _cart.setCallCartQtaSprixEventEnabled( false );  // Disabilita ricezione evento CARTQTA

            boolean isArticoloInCarrello = _cart.isArticoloInside(articolo.rowid,codiceArticolo);

            if( !isArticoloInCarrello ) {
                // Se non è inserito nel carrello, crea il valore dell'articolo da aggiungere al carrello
                cursorArticolo.setArcExtAdapter(this, getArcExtAdapter(), _rowIdColumnNameAlias );
                Riga riga = cursorArticolo.getItem();
                int quantitaIniziale = 0;
                // New entries start at 0. The real quantity is set below, while CARTQTA is still
                // disabled.
                value = _cart.appendArticolo(articolo.rowid, riga, codiceArticolo, articolo, quantitaIniziale );
            }
            else {
                // Already in the cart: no Riga is built, and the existing entry is reused through
                // appendArticoloInList.
                value = _cart.appendArticoloInList( articolo );
            }

            if( isInputQta ) {
                // Se in input anche la quantità, la setta
                value.setQuantita( arcodStru.quantita );
                value.setColli( arcodStru.colli );
                value.numeroSerieTaglia = arcodStru.numeroSerieTaglia;

                // Copies 32 taglia slots in two halves. The first loop does indices 0..15, the
                // second 16..31 (t + 16).
                int numTaglie = 16;
                for( int t=0; t < numTaglie; ++t ) {
                    value.setQuantitaTaglia( t, arcodStru.getQuantitaTaglia(t) );
                }
                for( int t=0; t < numTaglie; ++t ) {
                    value.setQuantitaTaglia( t+numTaglie, arcodStru.getQuantitaTaglia(t+numTaglie) );
                }
            }
            else {
                double quantita = arcodStru.quantita;

                // A zero quantity becomes 1 only when the flag is set and the article is neither a
                // taglie nor a peso netto. With quantita 0 and a plain article, the cart gets 1; a
                // taglie article keeps 0.
                if( !articolo.isATaglie() && !articolo.isAPesoNetto() && setQtaZeroToUnoIfNotATaglieAndNotPN ) {
                    if( quantita == 0 ) quantita = 1;
                }

                value.setQuantita( quantita );
                value.setColli( arcodStru.colli );

                // Taglie and peso netto articles are always marked as modified, even when their
                // quantity stays 0.
                if( articolo.isATaglie() || articolo.isAPesoNetto() ) {
                    value.quantitaIsModified = true;
                }
            }

            // Re-enabled before the explicit call, so the single CARTQTA event sees the complete
            // value.
            _cart.setCallCartQtaSprixEventEnabled( true );  // Riabilita ricezione evento CARTQTA
            _cart.callCartQtaSprixEvent(value);
            _cart.callChangeRunnables(true, false);
        }
        else {
            value = null;
        }

        return value;
    }


    /**
     * Only the first runnable per editText is recorded; later ones run but never replace it. The
     * passed runnable always runs, synchronously.
     */
    public void callNoFocusRunnable( WInputView.EditTextCustomIME editText, Runnable runnable){
        Object v = _noFocusRunnables.get( editText );
        if( v == null ) {
            _noFocusRunnables.put( editText, runnable );
        }

        runnable.run();
    }

    /**
     * Shares _handlerFocus with addFocusRunnable. Posting either kind cancels every pending focus
     * or no-focus runnable, so only the last one queued within 250 ms runs.
     */
    public void addNoFocusRunnable( View v, Runnable noFocusRunnable ) {
        if( _handlerFocus == null ) {
            _handlerFocus = new Handler(GuiHandler.getInstance().getInnerAppActivity().getMainLooper());
        }
        // Cancella eventuali chiamate a metodi di messaggi in coda
        _handlerFocus.removeCallbacksAndMessages(null);
        _handlerFocus.postDelayed(noFocusRunnable, 250);
    }

    public void addFocusRunnable( View v, Runnable focusRunnable )
    {
        if( _handlerFocus == null ) {
            _handlerFocus = new Handler(GuiHandler.getInstance().getInnerAppActivity().getMainLooper());
        }
        // Cancella eventuali chiamate a metodi di messaggi in coda
        _handlerFocus.removeCallbacksAndMessages(null);
        _handlerFocus.postDelayed(focusRunnable, 250);
    }

    final void removeChangeListener( View.OnLayoutChangeListener layoutChangeListener ) {
        listComponentViewLayout.removeOnLayoutChangeListener( layoutChangeListener );
    }

    private boolean resizeListHeight( View viewWithFocus )
    {
        if( _cartInputListViewMaxHeight > _numPadViewMeasuredHeight ) {
        }

        return false;
    }

    private void restoreListHeight(){
        listComponentViewLayout.getLayoutParams().height = _cartInputListViewDefaultHeight;
        listComponentViewLayout.setLayoutParams(listComponentViewLayout.getLayoutParams());
    }

    /**
     * Returns the 1-based position of "_ARCOD$" in the row fields, and only for archive "ARTI".
     * For ["CODE","_ARCOD$"] it returns 2. 0 means not ARTI or not found. _arcname must be
     * non-null.
     */
    public int getARCODIndex()
    {
        if (_arcname.equals("ARTI"))
        {
            for (int i = 0; i < _campiRigaArcList.size(); i++) {
                if (_campiRigaArcList.get(i).equals("_ARCOD$"))
                {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Builds a copy of this list for the INPUT zone, sharing parent form, view and handle id.
     */
    public WListComponentView createCloneInZoneInput() {
        WListComponentView cloneListComponent = new WListComponentView();


        cloneListComponent.parentForm = this.parentForm;
        cloneListComponent.parentView = this.parentView;
        cloneListComponent.userListIdSprix = this.userListIdSprix;
        cloneListComponent._handleId = this._handleId;

        // init runs before the field copies, so anything it sets for these fields is overwritten
        // below.
        cloneListComponent.init(-1, new MxRuntime.ValParList(), new MxRuntime.ValVarStructList(),false, false);

        cloneListComponent._numField = this._numField;
        // These lists are shared by reference, not copied. Changing one in either instance changes
        // it in both.
        cloneListComponent._campiRigaDescList = this._campiRigaDescList;
        cloneListComponent._campiRigaLenCar = this._campiRigaLenCar;
        cloneListComponent._campiRigaLine = this._campiRigaLine;

        cloneListComponent._campiRigaFmtVal = this._campiRigaFmtVal;
        cloneListComponent._campiRigaTpFld = this._campiRigaTpFld;
        cloneListComponent._campiRigaImmagine = this._campiRigaImmagine;
        cloneListComponent._arcFieldForRowIcon = this._arcFieldForRowIcon;
        cloneListComponent._parentZn = "INPUT";
        cloneListComponent._arcname = this._arcname;

        cloneListComponent._numFieldExt = this._numFieldExt;
        cloneListComponent._campiRigaArcList = this._campiRigaArcList;
        cloneListComponent._campiRigaArcXList = this._campiRigaArcXList;
        cloneListComponent._tipoCampiRigaArcXList = this._tipoCampiRigaArcXList;

        cloneListComponent._campiOrdinamento = this._campiOrdinamento;
        cloneListComponent._direzioniOrdinamento = this._direzioniOrdinamento;

        // createList runs last, after all layout and sorting fields have been copied.
        cloneListComponent.createList(true, false);

        return cloneListComponent;
    }


    private void showDialogFilterCategory(final FilterCategory filterCategory,
                                          final boolean isNew) {

        // Filters cannot be opened while the list is still loading in the background; a warning is
        // shown instead.
        boolean areBackgroundThreadsAlive = areBackgroundThreadsAlive();
        if(areBackgroundThreadsAlive)
        {
            final DialogView warningDialog = new DialogView( GuiHandler.getInstance().getInnerAppActivity() ,  "Attenzione", "Non è possibile impostare il filtro.\nAttendere il completo caricamento della lista", false, false);
            warningDialog.setPositiveButton( "Ok", null);
            warningDialog.show();
        }
        else {

            dialogFragment = new FilterCategoryDialogFragment();
            dialogFragment.setParameters(_categoryFilters, headerListSearchView, context, _handlerFilterAndOrder);

            Runnable showRunnable = new Runnable() {
                @Override
                public void run() {

                    // Marks the category as in edit while the dialog is open. If it already has
                    // selected values, filtering is applied at once so the preview matches them.
                    _categoryFilters.setCategoryInEdit(filterCategory);

                    if (filterCategory.get_valuesSelected().size() > 0) {

                        dialogFragment.doFilterAndOrderCategory(true);
                    }
                }
            };


            Runnable dismissRunnable = new Runnable() {
                @Override
                public void run() {
                    // Clears the in-edit category on every dismiss, whether or not the filter was
                    // applied.
                    _categoryFilters.resetCategoryInEdit();
                }
            };

            dialogFragment.setShowRunnable(showRunnable);
            dialogFragment.setDismissRunnable(dismissRunnable);

            final String categoryDescription = filterCategory.getDescription();
            dialogFragment.setTitle("Filtro: " + categoryDescription);

            dialogFragment.setFilterCategory(filterCategory);

            // Both values and aggregates are computed with the current search text, before the
            // apply step clears it.
            ArrayList<Object> categoryValuesAggregate = _categoryFilters.getValuesAggregate(categoryDescription, headerListSearchView.getQuery().toString());
            dialogFragment.setValuesAggregate(categoryValuesAggregate);

            if (isNew) {
                ArrayList<Object> categoryValues = _categoryFilters.getValues(categoryDescription, headerListSearchView.getQuery().toString(), true);
                dialogFragment.setValues(categoryValues);
            } else {
                // Same values as a new filter, plus the current selection: a string for string
                // categories, otherwise min/max.
                ArrayList<Object> categoryValues2 = _categoryFilters.getValues(categoryDescription, headerListSearchView.getQuery().toString(), true);

                if (filterCategory.isString()) {
                    dialogFragment.setValues(categoryValues2, filterCategory.getFilterString(false));
                } else {
                    dialogFragment.setValues(categoryValues2, filterCategory.getFilterMinValue(), filterCategory.getFilterMaxValue());
                }
            }


            Runnable applyRunnable = new Runnable() {
                @Override
                public void run() {

                    // Search is cleared and collapsed before the filter is stored, so the two do
                    // not combine.
                    headerListSearchView.setQuery("", false);
                    headerListSearchView.setIconified(true);

                    filterCategory.controllaValoriSelezionatiInFiltro();

                    // The filter is persisted only when the preference is on. Otherwise it lasts
                    // only for this list.
                    if (Preferences.getInstance().getSalvaFiltriCategorie()) {
                        mProprietaLista.aggiungiFiltroCategoria(filterCategory);

                        filterCategory.SalvaFiltriJson();
                    }


                    // A new category is added; an edited one replaces the stored entry with this
                    // clone.
                    if (isNew) {
                        _categoryFilters.addCategory(filterCategory);
                        _filterAdvancedView.addFilter(categoryDescription, filterCategory.getFilterValue(true));
                    } else {
                        _categoryFilters.replaceCategory(filterCategory);
                        _filterAdvancedView.updateFilter(categoryDescription, filterCategory.getFilterValue(true));
                    }
                }
            };
            dialogFragment.setApplyRunnable(applyRunnable);

            Runnable removeRunnable = new Runnable() {
                @Override
                public void run() {

                    _categoryFilters.removeCategory(categoryDescription);
                    _filterAdvancedView.removeFilter(categoryDescription);
                }
            };

            // Remove is offered only when editing an existing filter.
            if (!isNew) {
                dialogFragment.setRemoveRunnable(removeRunnable);
            }

            dialogFragment.show(GuiHandler.getInstance().getInnerAppActivity().getFragmentManager(), dialogFragment.getClass().getName());

        }
    }


    private void showOptionsFilterByFieldValue(final Context context, final ArrayList<String> fields, final View anchorView) {
        mPopupFiltro = new PopupMenu(context, anchorView);
        // Sorts the caller's list in place with String.compareTo, which is case-sensitive, so
        // uppercase sorts before lowercase.
        Collections.sort(fields, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        for (int i = 0; i < fields.size(); i++) {
            final String field = fields.get(i);
            final MenuItem menuItem = mPopupFiltro.getMenu().add(field);

            // Fields that already have a filter are shown green and disabled.
            if (_categoryFilters != null && _categoryFilters.isCategoryAdded(field)) {
                menuItem.setEnabled(false);
                SpannableString s = new SpannableString(menuItem.getTitle());
                int colorGreen = context.getResources().getColor(net.brileria.passmobile.R.color.colorMexalGreen2);
                s.setSpan(new ForegroundColorSpan(colorGreen), 0, s.length(), 0);
                menuItem.setTitle(s);
            }

            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean consumeEvent = true;

                    // The menu title is the category key. The colour span does not change its
                    // toString.
                    String categoryDescription = item.getTitle().toString();

                    if (_categoryFilters.isCategoryAdded(categoryDescription)) {
                        FilterCategory category = _categoryFilters.getCategoryClone(categoryDescription);

                        showDialogFilterCategory(category, false);
                    } else {
                        MxDBObject propCampo = _categoryFilters.getAdapter().getPropCampoFromDescrizioneCampo(categoryDescription);
                        String formatCampo = _categoryFilters.getAdapter().getFormatCampoFromDescrizioneCampo(categoryDescription);

                        FilterCategory category = new FilterCategory(categoryDescription, propCampo, formatCampo, mProprietaLista);

                        showDialogFilterCategory(category, true);
                    }

                    return consumeEvent;
                }
            });

        }

        final MenuItem resetMenuItem = mPopupFiltro.getMenu().add("Elimina tutti");
        SpannableString s = new SpannableString(resetMenuItem.getTitle());
        s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
        resetMenuItem.setTitle(s);

        // "Elimina tutti" is disabled when no filter exists.
        if (_categoryFilters._filters.size() == 0) {
            resetMenuItem.setEnabled(false);
        }

        resetMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean consumeEvent = true;
                _categoryFilters.removeAllCategories();
                _filterAdvancedView.removeAllFilters();
                return consumeEvent;
            }
        });

        mPopupFiltro.show();
    }








    /**
     * Reads the row the cursor is currently on; rowid is supplied by the caller. IFL_ART_CART must
     * be a non-empty string because charAt(0) throws on "". NDC_ART and NKY_STRUTT_ART must hold
     * non-null integer values to pass the Long casts.
     */
    private WInputView.StrutturaArticolo.Articolo creaArticoloFromCursor(long rowid) {
        WInputView.StrutturaArticolo.Articolo articolo = new WInputView.StrutturaArticolo.Articolo();
        MxDBObject articoloObj = new MxDBObject();

        int columns = cursor.getColumnCount();
        for (int i = 0; i < columns; i++) {
            Object value = getFieldValue(cursor, i);
            articoloObj.setPropertyValue(cursor.getColumnName(i), value);
        }

        articolo.rowid = rowid;
        articolo.codice = (String) articoloObj.getPropertyValue("CKY_ART");
        articolo.descrizione = (String) articoloObj.getPropertyValue("CDS_ART");

        articolo.haCartellaAbbinamenti = ((String) articoloObj.getPropertyValue("IFL_ART_CART")).charAt(0);
        articolo.numeroDecimali = ((Long) articoloObj.getPropertyValue("NDC_ART")).intValue();

        articolo.unitaMisuraPrimaria = (String) articoloObj.getPropertyValue("CSG_UNIMIS_PRI");
        articolo.unitaMisuraAlternativa = (String) articoloObj.getPropertyValue("CSG_UNIMIS_SEC");

        articolo.numeroStruttura = ((Long) articoloObj.getPropertyValue("NKY_STRUTT_ART")).intValue();

        articolo.tipoConfezione = (String) articoloObj.getPropertyValue("CDS_TIPO_CONF");
        articolo.confezione = articoloObj.getPropertyValueAsDouble("NMP_CONFEZIONE");
        articolo.pesoTara = articoloObj.getPropertyValueAsDouble("NMP_PESO_TARA");

        return articolo;
    }



    private void updateCartOutputAction() {
        final String qtaString = _cart.getQuantitaTotaleString();
        // No output action means only the total is computed.
        if (_cartOutputAction != null) {
            _cartOutputAction.setText( qtaString, true, true, 0 );
        }
    }

    /**
     * Nulled after dismissing so repeated calls do nothing.
     */
    public void dismissInfoPopupWindow() {
        if( _infoPopupWindow != null ) {
            _infoPopupWindow.dismiss();
            _infoPopupWindow = null;
        }
    }

    /**
     * For totals 10,50 and 2 the header reads "Totale <_arImpDes>: 10,50 (Totale quantità: 2)".
     * The header is updated only when a parent form exists.
     */
    public void updateCartHeader() {
        if( parentForm != null ) {
            String impDesString = "Totale "+ _arImpDes;
            String impValueString = _cart.getImportoTotaleString(_arPrzFormato);
            String qtaDesString = "Totale quantità";
            String qtaValueString =  _cart.getQuantitaTotaleString();
            String totalString = impDesString + ": " + impValueString + " (" + qtaDesString + ": " + qtaValueString + ")";
            ((WFormView) parentForm).setProp( "_WFHDRTXT$", 0,0,0, totalString );
        }
    }

    private void showCarrelloVuotoDialog( String titleOp, boolean eseguiEventoCartok )
    {
        final Activity activity =  GuiHandler.getInstance().getInnerAppActivity();
        String title = titleOp;
        String message = "Il carrello è vuoto";

        // Confirming an empty cart still leaves the screen and raises the cart-ok event with no
        // articles.
        if( eseguiEventoCartok ) {
            message += "\n\nConfermi?";
            final DialogView warningDialog = new DialogView( activity ,  title, message, false, false);

            warningDialog.setPositiveButton( "Sì", new Runnable() {
                @Override
                public void run() {
                    GuiHandler.getInstance().backNotUser();
                    _cart.callCartOkSprixEventNoArticoli();
                }
            });

            warningDialog.setNegativeButton("No", new Runnable() {
                @Override
                public void run() {

                }
            });

            warningDialog.show();
        }
        else {
            final DialogView warningDialog = new DialogView( activity ,  title, message, false, false);

            warningDialog.setPositiveButton( "Ok", new Runnable() {
                @Override
                public void run() {

                }
            });

            warningDialog.show();
        }
    }

    private void showCarrelloConArticoliSenzaQuantitaDialog( String titleOp, String codiciArticolo )
    {
        final Activity activity =  GuiHandler.getInstance().getInnerAppActivity();
        String title = titleOp;
        String message = "Il carrello contiene articoli senza quantità";

        if( codiciArticolo != null && codiciArticolo.length() > 0 ) {
            message += "\n\nCodici: \n\n";
            message += codiciArticolo;
        }

        final DialogView warningDialog = new DialogView( activity ,  title, message, false, false);

        warningDialog.setPositiveButton( "Ok", new Runnable() {
            @Override
            public void run() {

            }
        });

        warningDialog.show();
    }

    public void showAnnullaCarrelloDialog()
    {
        // An empty cart gets the empty-cart notice instead of the delete question.
        if( !_cart.isEmpty() ) {
            final Activity activity = GuiHandler.getInstance().getInnerAppActivity();
            String title = "Attenzione";
            String message = "Eliminare tutti gli articoli inseriti nel carrello?";

            final DialogView warningDialog = new DialogView( activity, title, message, false, false);

            warningDialog.setPositiveButton( "Sì", new Runnable() {
                @Override
                public void run() {

                    _cart.removeArticoli();
                }
            });

            warningDialog.setNegativeButton("No", new Runnable() {
                @Override
                public void run() {

                }
            });

            warningDialog.show();
        }
        else {
            showCarrelloVuotoDialog( "Svuota carrello", false );
        }
    }

    public void showConfermaCarrelloDialog()
    {
        if( !_cart.isEmpty() ) {

            // Confirmation is blocked while any article has no quantity. The codes are listed one
            // per line.
            if( _cart.hasArticoloSenzaQuantita() )  {
                ArrayList<String> codici = _cart.getCodiciArticoloSenzaQuantita();
                StringBuilder sb = new StringBuilder();
                for( int i=0; i < codici.size(); ++i ) {
                    if( i > 0 ) sb.append("\n");
                    sb.append( codici.get(i) );
                }

                showCarrelloConArticoliSenzaQuantitaDialog( "Conferma carrello", sb.toString() );
            }
            else {
                // Se non ci sono articoli senza quantità, conferma carrello
                final Activity activity = GuiHandler.getInstance().getInnerAppActivity();
                String title = "Attenzione";
                String message = "Confermi gli articoli inseriti nel carrello?";

                final DialogView warningDialog = new DialogView(activity, title, message, false, false);

                warningDialog.setPositiveButton( "Sì", new Runnable() {
                    @Override
                    public void run() {

                        // Leaves the screen first. The cart-ok event is posted to the main looper
                        // so it runs after the current message, not inside the dialog callback.
                        GuiHandler.getInstance().backNotUser();

                        Runnable cartOkRunnable = new Runnable() {
                            @Override
                            public void run() {
                                _cart.callCartOkSprixEvent(_cart._cartList);
                            }
                        };

                        new Handler( activity.getMainLooper() ).postDelayed( cartOkRunnable, 0 );
                    }
                });

                warningDialog.setNegativeButton("No", new Runnable() {
                    @Override
                    public void run() {

                    }
                });

                warningDialog.show();
            }

        }
        else {
            showCarrelloVuotoDialog( "Conferma carrello", true );
        }
    }

    /**
     * Linear scan over every adapter row. The cursor's original position is restored on both
     * exits. Returns null when no row has the rowid.
     */
    public Riga _getItemByRowid( long rowid ) {
        int oldPosition = cursor.getPosition();
        int lastPosition = getArcExtAdapter().getCount() - 1;

        for( int position = 0; position <= lastPosition; ++position ) {
            cursor.moveToPosition(position);
            Riga item = getArcExtAdapter().getItem(cursor.getPosition());
            if (item.rowid == rowid) {
                cursor.moveToPosition(oldPosition);
                return item;
            }
        }

        cursor.moveToPosition(oldPosition);
        return null;
    }
	
	/**
	 * Opens a separate CART form with its own WListComponentView, built from this component's cart
	 * and row settings. Does nothing while _dialogStruttura is set.
	 */
	public void createAndShowCartForm(SprixCartValue sprixCartValueEditing, boolean showIMEOrDialogTaglie)
    {
        if (_dialogStruttura == null)
        {
        	
        	WFormView currentWForm = GuiHandler.getInstance().getCurrentFormView();
        	if (currentWForm != null)
        	{
        		// Stoppo eventuali piazzatori in essere
        		currentWForm.stopBackgroundThreads();
        	}
        	
			MxRuntime.ValVarStructList structValuesForm = new MxRuntime.ValVarStructList();
	        final WFormView cartForm = new WFormView(GuiHandler.getInstance().getInnerAppActivity());
	        
	           int handleIdForm = 0;
	           boolean onlyCurrentRowForm = false;
	           
	           cartForm.init(handleIdForm, null, structValuesForm, onlyCurrentRowForm);
	           cartForm.setPropType("CART");
	           
	           boolean showCartState = true;
	           String titoloFormCarrello = "Carrello";
	           if (showCartState) {
	        	   // The title says "(nuovo)" when _oldCart is empty and "(modifica)" otherwise,
	        	   // so _oldCart must be set.
	        	   titoloFormCarrello += " " + (_oldCart.isEmpty() ? "(nuovo)" : "(modifica)");
	           }
	           
	           cartForm.setProp("_WFTITLE$", 0, 0, 0, titoloFormCarrello);
	           
	           ImageButton annullaCarrello = new ImageButton(context);
	           Drawable annulaDrawable = WInputView.getDrawableFromIcoName("2");
	           annullaCarrello.setImageDrawable(annulaDrawable);
	           // con la riga sotto si rende trasparente il bottone
	           annullaCarrello.getBackground().setAlpha(0);
	           if (!annullaCarrello.isFocusableInTouchMode()) {
	        	   annullaCarrello.setOnFocusChangeListener(new CancelCartFocusListener(this, annullaCarrello));
	           }
	           
	           ImageButton confermaCarrello = new ImageButton(context);
	           Drawable confermaDrawable = WInputView.getDrawableFromIcoName("1");
	           confermaCarrello.setImageDrawable(confermaDrawable);
	           // con la riga sotto si rende trasparente il bottone
	           confermaCarrello.getBackground().setAlpha(0);
	           if (!confermaCarrello.isFocusableInTouchMode()) {
	        	   confermaCarrello.setOnFocusChangeListener(new ConfirmCartFocusListener(this, confermaCarrello));
	           }
	        

	           
	           final WListComponentView newListComponent = new WListComponentView();
			   // Both buttons first take focus off the new list's EditText before opening their
			   // dialog.
			   annullaCarrello.setOnClickListener(new View.OnClickListener()
			   {
				   @Override
				   public void onClick(View v)
				   {
					   newListComponent.setFocusableEditTextNoFocusable();

						showAnnullaCarrelloDialog();
				   };
			   });
			   
			   confermaCarrello.setOnClickListener(new View.OnClickListener()
			   {
				   @Override
				   public void onClick(View v)
				   {
					   newListComponent.setFocusableEditTextNoFocusable();

						showConfermaCarrelloDialog();
				   };
			   });
	           cartForm.addAlternativeActionButton(annullaCarrello);
	           cartForm.addAlternativeActionButton(confermaCarrello);
	           
	           MxRuntime.ValVarStructList structValuesList = new MxRuntime.ValVarStructList();

			// On close, the info popup is dismissed and the edited field loses focus.
			Runnable closeRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					newListComponent.dismissInfoPopupWindow();
					newListComponent.setFocusableEditTextNoFocusable();
				}
			};
			cartForm.setCloseRunnable(closeRunnable);
			
			newListComponent.parentForm = cartForm;
			newListComponent.parentView = cartForm.getFormLayout();
			// These assignments share the same cart and ArrayList objects, so changes made through
			// either component show in both.
			newListComponent._cart = _cart;
			newListComponent.userListIdSprix = userListIdSprix;
			newListComponent._handleId = _handleId;
			newListComponent._handleIdRigaImmagineCarrello = _handleId;
			
			newListComponent.init(-1, new MxRuntime.ValParList(), structValuesList, false, false);
			
        	newListComponent._type = "CART";
        	// The row limit is the cart size at the moment the form opens.
        	newListComponent._numMaxRow = _cart._cartList.size();
        	newListComponent._numField = _numField;
        	newListComponent._campiRigaDescList = _campiRigaDescList;
        	newListComponent._campiRigaLenCar =  _campiRigaLenCar;
        	newListComponent._campiRigaLine = _campiRigaLine;
        	newListComponent._campiRigaFmtVal = _campiRigaFmtVal;
        	newListComponent._campiRigaTpFld = _campiRigaTpFld;
        	newListComponent._campiRigaImmagine = _campiRigaImmagine;
        	newListComponent._campiRigaHideList = _campiRigaHideList;
        	newListComponent._campiRigaArcXList = _campiRigaArcXList;
        	newListComponent._campiRigaArcList = _campiRigaArcList;
        	newListComponent._arcFieldForRowIcon = _arcFieldForRowIcon;
        	newListComponent._arPrzIndiciCampi = _arPrzIndiciCampi;
        	newListComponent._arPrzFormato = _arPrzFormato;
        	newListComponent._arQtaTab = _arQtaTab;
        	newListComponent._arImpDes = _arImpDes;
        	
			// All row settings are copied above before the list is created and configured.
			newListComponent.createList(true);
			newListComponent.setProprietaLista(true, true, _arcFieldForRowIcon);
			
			newListComponent.setListWithInputOnItems();

			/*
			 * Wrapper per CustomIME
			 */
			LinearLayout linearLayout = new LinearLayout(newListComponent.listComponentViewLayout.getContext());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			newListComponent._customIMELayout = linearLayout;
			
			/*
			 * Wrapper per lista
			 */
			int linearLayoutId = View.generateViewId();
			newListComponent.listComponentViewLayout.setId(linearLayoutId);
			
			WInputView.EditTextCustomIME foo = new WInputView.EditTextCustomIME(newListComponent._customIMELayout.getContext());
			final WInputView.NumericKeypad numPad = new WInputView.NumericKeypad(newListComponent._customIMELayout.getContext(), foo, GlobalUtils.isScreenSizeSmall());
			
			/*
			 * NumPadView (Tastiera)
			 */
			final View numPadView = numPad.getView();
			RelativeLayout.LayoutParams newParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			newParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			newParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
			// This is the value in the layout params, so it may be a MATCH_PARENT or WRAP_CONTENT
			// constant rather than pixels.
			newListComponent._cartInputListViewDefaultHeight = newListComponent.listComponentViewLayout.getLayoutParams().height;
			// measure(0, 0) passes UNSPECIFIED for both sides, so the keypad reports its natural
			// height even though it is not attached yet.
			numPadView.measure(0, 0); 
			int numPadViewMeasuredHeight = numPadView.getMeasuredHeight();
			newListComponent._numPadViewMeasuredHeight = numPadViewMeasuredHeight;
			// The maximum height comes from this instance's own list layout, as last measured, not
			// from the new component's layout.
			int listViewHeight = listComponentViewLayout.getMeasuredHeight();
			newListComponent._cartInputListViewMaxHeight = listViewHeight;
			
			int idnumPadView = View.generateViewId();
			numPadView.setId(idnumPadView);
		
			newListComponent._numPad = numPad;
			newListComponent._numPadView = numPadView;
			newListComponent._numPad.setKeyPressListener(new WInputView.NumericKeypad.KeyPressListener()
			{
				@Override
				public void keyPressed(int keyCode) 
				{
					// 13: tasto invio della tastiera numerica
					if (keyCode == WInputView.NumericKeypad.KEY_INVIO)
					{
						// The tag of the edited field decides the step. A CartInputLayout opens
						// the quantity input; anything else moves editing to the next row.
						EditText editText = numPad.getEditTextToChange();
						Object firstInputLayout = editText.getTag();
						if (firstInputLayout != null && firstInputLayout instanceof CartInputLayout)
						{
							((CartInputLayout)firstInputLayout).openCustomIMEQuantita();
						}
						else
						{
							newListComponent.setNextEditingPosition();
						}
					}
					
					// 18: chiusura della tastiera numerica
					if (keyCode == WInputView.NumericKeypad.KEY_CHIUDI)
					{
						newListComponent.setFocusableEditTextNoFocusable();
					}
				}
			});
			
			// The keypad is added to the footer but starts hidden.
			final boolean hideNumPadView =  true;
	
			View overlay = new View(newListComponent._customIMELayout.getContext());
			overlay.setBackgroundColor(Color.LTGRAY); 
			overlay.getBackground().setAlpha(127);
			RelativeLayout.LayoutParams overlavRlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			overlay.setLayoutParams(overlavRlp);
			newListComponent._overlayCustomIMELayout = overlay;
			// This must come after the overlay field is set, because hideOverlay(true) uses it to
			// install the tap-to-hide listener.
			newListComponent.hideOverlay(true); // default
			
			newListComponent._customIMELayout.addView(newListComponent.listComponentViewLayout);
			// Added after the list, so the overlay follows it in the wrapper.
			newListComponent._customIMELayout.addView(overlay); // overlay per far sembrare la lista disattivata quando mostro la customime
			if (hideNumPadView)
			{
				numPadView.setVisibility(View.GONE);
			}
			
			cartForm.getFormLayout().addView(newListComponent._customIMELayout); // mostra lista + overlay 
			cartForm.getFooterFormLayout().addView(numPadView);	// tastiera numerica nel footer
	
			newListComponent.refreshList();
			
			int newPosition = -1;
			try
			{
				if (sprixCartValueEditing != null)
				{
					ArrayList<Integer> cartIndex = _cart.getArticoloIndexes(sprixCartValueEditing.codiceArticolo);
					if (cartIndex.size() > 0)
					{
						// If the article is in the cart more than once, its last occurrence is
						// scrolled to and edited.
						newPosition = cartIndex.get(cartIndex.size() - 1);
					}
				}
				
				if (newPosition > -1)
				{
					if (isListView())
					{
						// delay 100 ms per scroll veloce su indice
						timerDelayRunForScroll(100, newPosition, newListComponent);
					}
					else
					{
						// scrolla all'elemento in modifica
						newListComponent.getGridView().setSelection(newPosition);
					}
					
					newListComponent.setEditingPosition(newPosition, true);
				}
				else
				{
					// With no article to edit, the list scrolls to its last row.
					if (isListView())
					{
						// scrolla all'ultimo elemento
						int  maxposition = newListComponent.getListView().getAdapter().getCount() - 1;
						newListComponent.getListView().setSelection(maxposition);
					}
					else
					{
						// scrolla all'ultimo elemento
						int  maxposition = newListComponent.getGridView().getAdapter().getCount() - 1;
						newListComponent.getGridView().setSelection(maxposition);
					}
				}
				
			}
			catch(Exception ex) {}
			
			GuiHandler.getInstance().showForm(cartForm, null, null); // apri custom form
			
			// This runs after showForm, so it takes effect the next time the cart adapter builds
			// its rows.
			if (showIMEOrDialogTaglie) {
				newListComponent.setShowAutoOnGetView();
			}
         }
    }
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one, such as the UI thread. The delay lets the rows be laid out before selection.
	 * Exceptions at that point are ignored.
	 */
	public void timerDelayRunForScroll(long time, final int newPosition, final WListComponentView newListComponent)
	{
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable()
	    {
	        public void run()
	        {
				try
				{
					if (newListComponent.isListView())
					{
						newListComponent.getListView().setSelection(newPosition);
					}
					else
					{
						newListComponent.getGridView().setSelection(newPosition);
					}
				}
				catch(Exception ex) {}
	        }
	    }, time);
	}
	
	/**
	 * Only rows currently attached to the list or grid are visited; each row view's tag must be a
	 * ViewHolder.
	 */
	public void controlloSuAddButtonCloseAll()
	{
		if (WListComponentView.this.isListView())
		{
			int cntElems = WListComponentView.this.getListView().getChildCount();
			for (int i=0 ;i< cntElems; i++)
			{
				
				View listView = WListComponentView.this.getListView().getChildAt(i);
				ViewHolder holder = (ViewHolder) listView.getTag();
				controlloSuAddButtonClose(holder);
			}
		} else
		{
			int cntElems = WListComponentView.this.getGridView().getChildCount();
			for (int i=0 ;i< cntElems; i++)
			{
				
				View listView = WListComponentView.this.getGridView().getChildAt(i);
				ViewHolder holder = (ViewHolder) listView.getTag();
				controlloSuAddButtonClose(holder);
			}
		}
	}


	public void controlloSuAddButtonClose(ViewHolder holder)
	{
		if (holder.addButtonLayout.isButtonOpen())
		{
			holder.addButtonLayout.closeButton();
		}
	}
	
	public void controlloSuAddButtonEseguiClick(ViewHolder holder
			, SQLiteCursor cursor, String _rowIdColumnNameAlias
			, ArcExtAdapter arcExtAdapter, int _handleId, int _numField
			, CustomAdapter arrayAdapter, int position)
	{
		holder.addButtonLayout.eseguiClick(holder.valori, cursor, _rowIdColumnNameAlias
				, arcExtAdapter
				, _handleId
				, _numField
				, arrayAdapter
				, position);
	}
	
	/**
	 * Decision table. With showtype 3, a tap at x <= 100 px executes and any other tap does
	 * nothing. Otherwise a null holder means the button must be created. A closed button returns
	 * NonEseguire, unless onlyEsegui is true; then it is opened and PulsanteAperto is returned. An
	 * open button executes.
	 */
	public controlloAddButton controlloSuAddButton(int touchX, ViewHolder holder, boolean onlyEsegui)
	{
		controlloAddButton retControlloAddButton;
		
		if (showtype == 3)
		{
			// This limit is in raw pixels and is not scaled by density.
			int preferredMinWidthPx = 100;
			
			if (touchX <= preferredMinWidthPx)
			{
				// eseguo l'azione
				retControlloAddButton =  controlloAddButton.EseguiClick;
			}
			else
			{
				retControlloAddButton =  controlloAddButton.NonEseguire;
			}
		}
		else
		{
			if (holder == null)
			{
				// "il pulsante va creato quindi..."
				retControlloAddButton =  controlloAddButton.ApriPulsante;
			}
			else
			{
				if (!holder.addButtonLayout.isButtonOpen()) // controllo se il pulsante è aperto quindi flippato
				{
					if (!onlyEsegui)
					{
						// il pulsante è chiuso
						retControlloAddButton =  controlloAddButton.NonEseguire;
					}
					else
					{
						holder.addButtonLayout.openButton();
						retControlloAddButton =  controlloAddButton.PulsanteAperto;
					}
				}
				else
				{
					// eseguo l'azione su addbutton
					retControlloAddButton =  controlloAddButton.EseguiClick;
				}
			}
		}
		
		return retControlloAddButton;
	}
	
	/**
	 * With FOCUS_AFTER_DESCENDANTS, the list takes focus only if no row child wants it, so
	 * EditTexts inside rows can receive focus. setItemsCanFocus exists only on ListView, so the
	 * grid gets just the focusability setting.
	 */
	public void setListWithInputOnItems()
	{
		boolean LOG = Preferences.getInstance().getLogEnabled();			
		
		if (LOG) 
		{
			Log.e("PM_WLISTCOMPONENTVIEW", "--- Lista con input ---");
			Log.e("PM_WLISTCOMPONENTVIEW", "ViewGroup.FOCUS_BEFORE_DESCENDANTS: " + ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			Log.e("PM_WLISTCOMPONENTVIEW", "ViewGroup.FOCUS_AFTER_DESCENDANTS: " + ViewGroup.FOCUS_AFTER_DESCENDANTS); // = 0x00040000
			Log.e("PM_WLISTCOMPONENTVIEW", "ViewGroup.FOCUS_BLOCK_DESCENDANTS: " + ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			if (isListView())
			{
				Log.e("PM_WLISTCOMPONENTVIEW", "default getDescendantFocusability: " + getListView().getDescendantFocusability());
				Log.e("PM_WLISTCOMPONENTVIEW", "default getItemsCanFocus: " + getListView().getItemsCanFocus());
			}
			else
			{
				Log.e("PM_WLISTCOMPONENTVIEW", "default getDescendantFocusability: " + getGridView().getDescendantFocusability());
			}
		}
		
		if (isListView())
		{
			getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			getListView().setItemsCanFocus(true);
		}
		else
		{
			getGridView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}

		if (LOG) 
		{
			if (isListView())
			{
				Log.e("PM_WLISTCOMPONENTVIEW", "getDescendantFocusability: " + getListView().getDescendantFocusability());
				Log.e("PM_WLISTCOMPONENTVIEW", "getItemsCanFocus: " + getListView().getItemsCanFocus());
			}
			else
			{
				Log.e("PM_WLISTCOMPONENTVIEW", "getDescendantFocusability: " + getGridView().getDescendantFocusability());
			}
			Log.e("PM_WLISTCOMPONENTVIEW", "----------");
		}
	}
	
	/**
	 * Drops focus from the tracked EditText and clears the tracking field. For a cart adapter it
	 * also resets the editing position to -1. Does nothing when no EditText is tracked; the
	 * current focus is only logged.
	 */
	public void setFocusableEditTextNoFocusable()
	{
		View viewFocused = GuiHandler.getInstance().getInnerAppActivity().getCurrentFocus();

		EditText focusableEditText = getFocusableEditText();
		if (Preferences.getInstance().getLogEnabled())
		{
			String desc = "setFocusableEditTextNoFocusable(): " + focusableEditText + ", currentFocus: " + viewFocused;
			Log.e("PM_WLISTCOMPONENTVIEW", desc);
		}
		if (focusableEditText != null)
		{
			focusableEditText.setFocusable(false);
			if (focusableEditText == _focusableEditText)
			{
				_focusableEditText = null;
			}
			
			// getAdapter() must return a CommonAdapter here, or the cast throws.
			CommonAdapter adapter = getAdapter();
			if (adapter instanceof CartAdapter)
			{
				setEditingPosition(-1, false);
			}
		}
	}
	
	public EditText getFocusableEditText() {
		return _focusableEditText;
	}


	/**
	 * Marks the cart row being edited (-1 for none). With refreshList the rows are rebuilt, so
	 * the row shows its border and, after setShowAutoOnGetView, opens its keypad or sizes dialog;
	 * otherwise only the borders of the rows on screen change, leaving the field being touched
	 * as it is.
	 */
	public void setEditingPosition(int position, boolean refreshList)
	{
		CommonAdapter adapter = getAdapter();
		if (adapter instanceof CartAdapter)
		{
			((CartAdapter) adapter).setEditingPosition(position);
			if (refreshList)
			{
				adapter.notifyDataSetChanged();
			}
			else
			{
				AdapterView<?> adapterView = isListView() ? getListView() : getGridView();
				for (int i = 0; i < adapterView.getChildCount(); i++)
				{
					View rowWithBorderLayout = adapterView.getChildAt(i).findViewWithTag("ROW");
					if (rowWithBorderLayout instanceof RowLayoutWithBorder)
					{
						((RowLayoutWithBorder) rowWithBorderLayout).showBorder(adapterView.getFirstVisiblePosition() + i == position);
						rowWithBorderLayout.invalidate();
					}
				}
			}
		}
	}

	/**
	 * A tap on a cart row also offers, below the list, to duplicate or delete it; the buttons go
	 * away at the next touch on the list.
	 */
	public void setEditingPosition(int position, boolean refreshList, View view)
	{
		setEditingPosition(position, refreshList);
		if (position >= 0 && view != null)
		{
			ViewGroup buttons = footerListLayout;
			buttons.removeAllViews();
			Button duplicateButton = new Button(context);
			duplicateButton.setText("Duplica");
			duplicateButton.setOnClickListener(new AppendCartItemClickListener(this, position, buttons));
			Button deleteButton = new Button(context);
			deleteButton.setText("Elimina");
			deleteButton.setOnClickListener(new RemoveCartItemClickListener(this, position, buttons));
			buttons.addView(duplicateButton);
			buttons.addView(deleteButton);
			buttons.setVisibility(View.VISIBLE);
			_actionButtons = buttons;
			if (isListView())
			{
				getListView().setOnTouchListener(new ListTouchDismissListener(this, buttons));
			}
			else
			{
				getGridView().setOnTouchListener(new GridTouchDismissListener(this, buttons));
			}
		}
	}

	/**
	 * Enter on the keypad's last field moves editing to the next cart row, which opens its
	 * keypad; after the last row editing ends.
	 */
	public void setNextEditingPosition()
	{
		CommonAdapter adapter = getAdapter();
		if (adapter instanceof CartAdapter)
		{
			int nextPosition = ((CartAdapter) adapter).getEditingPosition() + 1;
			setFocusableEditTextNoFocusable();
			if (nextPosition < adapter.getCount())
			{
				setShowAutoOnGetView();
				setEditingPosition(nextPosition, true);
				if (isListView())
				{
					getListView().setSelection(nextPosition);
				}
				else
				{
					getGridView().setSelection(nextPosition);
				}
			}
			else
			{
				setEditingPosition(-1, true);
			}
		}
	}

	/**
	 * Opens the sizes dialog of a cart row. The dialog writes the quantity of each size and the
	 * total into the row's value; on confirm the cart runs CARTQTA and both forms are refreshed.
	 */
	public void showDialogTaglie(final CartInputLayout cartInputView, final SprixCartValue cv, WInputView.StrutturaArticolo.Articolo articolo)
	{
		if (_dialogTaglie == null)
		{
			_dialogTaglie = new WInputView.StrutturaArticoloDialogFragment.InputQtaDialogFragment();
			_dialogTaglie.setArticolo(articolo, cv);
			_dialogTaglie.setConfirmRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					_cart.callCartQtaSprixEvent(cv);
					_cart.callChangeRunnables(true, true);
					cartInputView.setQuantitaText(cv.getQuantitaString());
					cartInputView.setColliText(cv.getColliString());
					cartInputView.setPrezzoText(cv.getPrezzoString(_arPrzFormato));
				}
			});
			_dialogTaglie.setDismissRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					_dialogTaglie = null;
				}
			});
			_dialogTaglie.show(GuiHandler.getInstance().getInnerAppActivity().getFragmentManager(), _dialogTaglie.getClass().getName());
		}
	}
	public void setShowAutoOnGetView()
	{
		CommonAdapter adapter = getAdapter();
		if (adapter instanceof CartAdapter)
		{
			CartAdapter cartAdapter = ((CartAdapter)adapter);
			cartAdapter.setShowAutoOnGetView();
		}
	}

	/**
	 * The runnable replaces any earlier one and runs once, the next time hideOverlay(false) is
	 * called.
	 */
	public void showOverlay(Runnable runnableOnHide)
	{
		if (_overlayCustomIMELayout != null)
		{
			ViewGroup.LayoutParams params = _overlayCustomIMELayout.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT; 
			_overlayCustomIMELayout.setLayoutParams(_overlayCustomIMELayout.getLayoutParams());
			_overlayCustomIMELayout.setVisibility(View.VISIBLE);
			_overlayRunnableOnHide = runnableOnHide;
		}
	}
	
	/**
	 * Width 0 plus GONE hides the overlay. Passing true installs a listener so a tap on the
	 * overlay hides it, and the pending runnable is not run. Passing false runs that runnable once
	 * and then clears it. Callers passing true need the overlay already set.
	 */
	public void hideOverlay(boolean setOnClickListener)
	{
		if (_overlayCustomIMELayout != null)
		{
			_overlayCustomIMELayout.getLayoutParams().width = 0;
			_overlayCustomIMELayout.setLayoutParams(_overlayCustomIMELayout.getLayoutParams());
			_overlayCustomIMELayout.setVisibility(View.GONE);

		}
		
		if (setOnClickListener)
		{
			_overlayCustomIMELayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					hideOverlay(false);
				}
			});
		}
		else
		{
			if (_overlayRunnableOnHide != null)
			{
				_overlayRunnableOnHide.run();
				_overlayRunnableOnHide = null;
			}
		}
	}
	
	
	// gestisco il touch event impedendo al parent di intercettarlo, cosi' la lista resta scrollabile
	public void setMaxHeight(int maxHeight)
	{
		_limitListViewHeight = true;
		_listViewMaxHeight = maxHeight;
		InnerAppActivity innerAppActivity = GuiHandler.getInstance().getInnerAppActivity();
		
		int windowBackColor = ((ColorDrawable)(innerAppActivity.getToolbarActionBar().getBackground())).getColor();
		
		listComponentViewLayout.setBackgroundColor(windowBackColor);
		
		int paddingSx = GlobalUtils.dp2px(innerAppActivity, 4);
		int paddingTop = GlobalUtils.dp2px(innerAppActivity, 4);
		int paddingRight = GlobalUtils.dp2px(innerAppActivity, 4);
		int paddingDown = GlobalUtils.dp2px(innerAppActivity, 4);
		
		listComponentViewLayout.setPadding(paddingSx, paddingTop, paddingRight, paddingDown);
		
		if (isListView())
		{
			getListView().setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
		}
		else
		{
			getGridView().setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
		}
	}
	public void refreshList()
	{
		_refreshListCalledFromSprix = true;
		refreshList(true);
	}
	
	public boolean isRefreshListCalledFromSprix()
	{
		return _refreshListCalledFromSprix;
	}
	
	public void setIsRefreshListCalledFromSprixToFalse()
	{
		_refreshListCalledFromSprix = false;
	}
	
	/**
	 * Type 1 refreshes arrayAdapter, type 2 does nothing, and type 4 refreshes arcExtAdapter. Any
	 * other type, 3 included, throws.
	 */
	public void refreshList(boolean eseguiCursorSprixFillArchTableExtIfTrue)
	{
		if (getTypeList() == 1)
		{
			arrayAdapter.update(eseguiCursorSprixFillArchTableExtIfTrue);
		}
		else if (getTypeList() == 2)
		{
			// nessun aggiornamento per questo tipo di lista
		}
		else if (getTypeList() == 4) // linkata a ARCHTABEXT
		{
			arcExtAdapter.update(eseguiCursorSprixFillArchTableExtIfTrue);
		}
		else
		{
			throw new RuntimeException("Tipo lista non gestito: " + getTypeList());
		}
	}
	
	/**
	 * Moves the same adapter between the ListView and GridView inside containerListView. Above 1
	 * it becomes a grid with that many columns; exactly 1 gives the list; 0 or less changes
	 * nothing.
	 */
	public void scegliListViewGridView(int numeroblocchi)
	{
		if (!isListView() || !((getListView().getParent()) instanceof LinearLayout) || ((LinearLayout) getListView().getParent()).getTag() != "layoutscroll")
		{
			if(numeroblocchi > 1 && getGridView().getParent() != containerListView)
			{
				ListAdapter ada = getListView().getAdapter();
				// The adapter is detached from the old view before being set on the new one, so
				// two views never share it at once.
				getListView().setAdapter(null);
				containerListView.removeView(getListView());
				getGridView().setNumColumns(numeroblocchi);
				getGridView().setAdapter(ada);
				containerListView.addView(getGridView());
			}
			else if (numeroblocchi == 1 && getListView().getParent() != containerListView)
			{
				ListAdapter ada = getGridView().getAdapter();
				getGridView().setAdapter(null);
				containerListView.removeView(getGridView());
				getListView().setAdapter(ada);
				containerListView.addView(getListView());
			}
		}
	}
	public void resetPositionOnRefreshList(boolean value)
	{
		_resetPositionOnRefreshList = value;
	}
	
	/**
	 * Each visible row is rebound by passing its current view as convertView. The returned view is
	 * discarded, so only adapters that fill the passed view in place update the screen.
	 */
	public void refreshVisiblePositions()
	{
		if (isListView())
		{
			int firstVisiblePos = getListView().getFirstVisiblePosition();
			int lastVisiblePos  = getListView().getLastVisiblePosition();
			for (int position = firstVisiblePos; position <= lastVisiblePos; ++position)
			{
					View view = getListView().getChildAt(position - firstVisiblePos);
					if(view != null) getListView().getAdapter().getView(position, view, getListView());
			}
		}
		else
		{
			int firstVisiblePos = getGridView().getFirstVisiblePosition();
			int lastVisiblePos  = getGridView().getLastVisiblePosition();
			for (int position = firstVisiblePos; position <= lastVisiblePos; ++position)
			{
					View view = getGridView().getChildAt(position - firstVisiblePos);
					if(view != null) getGridView().getAdapter().getView(position, view, getGridView());
			}
		}
	}
	


	/**
	 * The name is resolved to a numeric id, and an unknown name throws. Ids other than 1887 are
	 * ignored.
	 */
	@Override
	public void setProp(String propName, int subPropId1, int subPropId2, int subPropId3, Object value)
	{
		int propId = MxRuntimeNative.getVarStruSprixIdFromName(propName);
		if (propId == -1)
		{
			throw new RuntimeException("Variabile di struttura non valida: " + propName);                                      
		}
		set(propId, subPropId1, subPropId2, subPropId3, value);
	}
	private void set(int propId, Object value)
	{
		set(propId, 0, 0, 0, value);
	}
	private void set(int propId, int subPropId1, int subPropId2, int subPropId3, Object value)
	{
		switch (propId)
		{
			case 1887: // numero massimo di righe
				if (value != null)
				{
					// The value must be a Double; intValue truncates, so 12.9 becomes 12. A null
					// value leaves the limit unchanged.
					int intValue = ((Double)value).intValue();
					_numMaxRow = intValue;
					if (arrayAdapter != null)
					{
						arrayAdapter.setNumRighe(intValue);
					}
				}
				break;
		}
	}
	
	
	@Override
	public Object getProp(String propName, int subPropId1, int subPropId2, int subPropId3)
	{
		int propId = MxRuntimeNative.getVarStruSprixIdFromName(propName);
		if (propId == -1)
		{
			throw new RuntimeException("Variabile di struttura non valida: " + propName);
		}
		return getProp(propId, subPropId1, subPropId2, subPropId3);
	}
	private Object get(int propId)
	{
		return getProp(propId, 0, 0, 0);
	}
	/**
	 * Returns a Double for id 1887 and null for every other id.
	 */
	private Object getProp(int propId, int subPropId1, int subPropId2, int subPropId3)
	{
		Object obj = null;
		switch (propId)
		{
			case 1887: // numero massimo di righe
				obj = Double.valueOf(_numMaxRow);
				break;
			default:
				obj = null;
		}
		return obj;
	}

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
		 * The flags are synchronized so the query thread sees stop requests made from other
		 * threads. Closing the cursor is requested separately through closeCursorOnStopQuery.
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
    
    /**
     * Extension field values fetched from the runtime for one cursor row.
     */
    private class RecordExtension {
    	public int orderIndex=-1;
    	public ArrayList extension = new ArrayList();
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
     * Formats a number with a Sprix format such as ".,2<€ >". With useValueForNumDec a format that
     * names no decimals keeps the value's own, so 2.5 shows one decimal; otherwise it shows none.
     * Prefix and suffix are added only when permitted.
     */
    public static String getGuiStringFromDoubleValue(double value, String format, boolean useValueForNumDec, boolean arePrefixAndSuffixPermitted) {
        String valueString = useValueForNumDec ? java.math.BigDecimal.valueOf(value).toPlainString() : null;
        DoubleFormat dblFmt = new DoubleFormat(format, valueString);
        String ret = String.format(dblFmt.javaStringFormat, value);
        if (arePrefixAndSuffixPermitted) {
            if (dblFmt.hasPrefix()) {
                ret = dblFmt.prefix + ret;
            }
            if (dblFmt.hasSuffix()) {
                ret = ret + dblFmt.suffix;
            }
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


    /**
     * Reads an archive column by its marc type: a NUMERO with decimals as Double, any other
     * NUMERO or PROGR as Long (the integer format needs an integral value), the rest as String.
     * A NULL column gives null.
     */
    private Object getArcFieldValueFromCursor(Cursor cursor, int columnIndex, String marcFieldType, int marcFieldNumDec) {
        Object value = null;
        if (!cursor.isNull(columnIndex)) {
            if (marcFieldType.equals("NUMERO") && marcFieldNumDec > 0) {
                value = cursor.getDouble(columnIndex);
            } else if (marcFieldType.equals("NUMERO") || marcFieldType.equals("PROGR")) {
                value = cursor.getLong(columnIndex);
            } else {
                value = cursor.getString(columnIndex);
            }
        }
        return value;
    }

    /**
     * A row field "_WLNMFLDEXT$(n)" names the n-th extended field, whose column in the extension
     * table is that field's name: "_WLNMFLDEXT$(2)" gives the second of _campiRigaArcXList.
     */
    private String getNameFieldExtFromVarStruct(String nameFieldExt) {
        StringTokenizer tokenizer = new StringTokenizer(nameFieldExt, "()");
        tokenizer.nextToken();
        int fldExtOrdinalNumber = Integer.parseInt(tokenizer.nextToken());
        return _campiRigaArcXList.get(fldExtOrdinalNumber - 1);
    }

    /**
     * Fills the adapter's field maps from the archive's marc: the marc section of each row field
     * and of the row icon field, keyed by Sprix name, and the runtime's properties of each field.
     * An extended field gets its column in the extension table and its type "TYPE" or
     * "TYPE,DEC". The icon field, when it is not a row field, is left out of the text search.
     */
    private void setPropCampiArchivioFromMarc(String arcname, ArrayList<String> campiRigaArcList, ArrayList<String> campiRigaArcXList,
            ArrayList<String> campiRigaTipArcXList, HashMap<String, ArrayList> campiArchivio, HashMap<String, MxDBObject> propCampiArchivio,
            HashMap<String, MxRuntime.ValVarStructList> propCampiArchivioNative, int numCampi, String arcFieldForRowIcon,
            HashMap<String, MxDBObject> propCampiArchivioNonTestuali) {
        MxDBObject marc = loadMarc(arcname);
        _isArchivioLetturaScrittura = isArchivioLetturaScrittura(arcname, marc);

        ArrayList<String> campi = new ArrayList<String>(campiRigaArcList.subList(0, numCampi));
        if (arcFieldForRowIcon != null && arcFieldForRowIcon.length() > 0 && !campi.contains(arcFieldForRowIcon))
            campi.add(arcFieldForRowIcon);

        for (int i = 0; i < campi.size(); i++) {
            String campo = campi.get(i);
            MxDBObject prop;
            if (campo.startsWith("_WLNMFLDEXT$")) {
                StringTokenizer tokenizer = new StringTokenizer(campo, "()");
                tokenizer.nextToken();
                int fldExtOrdinalNumber = Integer.parseInt(tokenizer.nextToken());
                String tipoCampoDb = "STRINGA";
                String numDecCampoDb = "0";
                if (fldExtOrdinalNumber <= campiRigaTipArcXList.size()) {
                    StringTokenizer tipoTokenizer = new StringTokenizer(campiRigaTipArcXList.get(fldExtOrdinalNumber - 1), ",");
                    if (tipoTokenizer.hasMoreTokens())
                        tipoCampoDb = tipoTokenizer.nextToken();
                    if (tipoTokenizer.hasMoreTokens())
                        numDecCampoDb = tipoTokenizer.nextToken();
                }
                prop = new MxDBObject();
                prop.setPropertyValue("NomeColonna", campiRigaArcXList.get(fldExtOrdinalNumber - 1));
                prop.setPropertyValue("TipoColonna", tipoCampoDb);
                prop.setPropertyValue("NumDecColonna", numDecCampoDb);
            } else {
                prop = getArcFieldPropFromSprixName(arcname, campo, marc);
                MxRuntime.ValVarStructList vvsl = new MxRuntime.ValVarStructList();
                if (MxRuntime.getRuntime().getPropArchField(arcname, campo, vvsl))
                    propCampiArchivioNative.put(campo, vvsl);
            }
            if (prop != null) {
                propCampiArchivio.put(campo, prop);
                if (i >= numCampi)
                    propCampiArchivioNonTestuali.put(campo, prop);
            }
        }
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
	
	
	public void setDeveloperMode(View itemList) {
		if (itemList != null) {
			itemList.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The long click is consumed only in developer mode. Otherwise false lets
					// normal long-click handling run.
					boolean consume = false;
					if (Preferences.getInstance().getDeveloperModeEnabled()) {
						String info = getDeveloperInfo("", "\t\t", true, 0, 0, null);
						DialogView devDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Informazioni", info, true, true);
						devDialog.setCustomTextViewEnabled(true);
						devDialog.setCustomTextViewFontDefault();
						devDialog.show();
						consume = true;
					}
					return consume;
				}
			});
		}
	}


	private void doFilterAndOrderList(String arcName, ArcExtAdapter arcExt, String nomeCampoOrdinamento, Boolean asc, String filter) {
		if (isDoFilterAndOrderListEnabled()) {
			// The archive extension adapter takes precedence over the array adapter. When
			// filtering is disabled, the request is only logged.
			if (arcExtAdapter != null) {
				this.arcExtAdapter.updateQuery(filter, nomeCampoOrdinamento, asc);
				this.arcExtAdapter.update(false);
			}
			else if (arrayAdapter != null) {
				this.arrayAdapter.updateQuery(filter, nomeCampoOrdinamento, asc);
				this.arrayAdapter.update(false);
			}
		}
		else {
			GlobalUtils.log('d', "PM_WLISTCOMPONENTVIEW", "Filtro/ordinamento non eseguito in quanto non abilitato. Filtro: '" + filter + "', Ordinamento: '" + nomeCampoOrdinamento + "' " + asc);
		}
	}

	public int getTypeList() {
		return this.typeList;
	}

	public String getArcName() {
		return this._arcname;
	}

	private ArcExtAdapter getArcExtAdapter() {
		return this.arcExtAdapter;
	}

	public void startBackgroundThreads() {
		if (arcExtAdapter != null) {
			arcExtAdapter.startBackgroundThreads();
		}
		else {
			if (arrayAdapter != null) {
				/* nulla */
			}
		}
	}

	public void stopBackgroundThreads() {
		if (arcExtAdapter != null) {
			arcExtAdapter.stopBackgroundThreads();
		}
		else {
			// Only the archive extension adapter owns query threads. Every other case falls back
			// to the outer stop routine.
			_stopBackgroundThreads();
		}
	}

	public CommonAdapter getAdapter() {
		// The archive extension adapter takes precedence, and null is returned when neither
		// adapter exists.
		return (arcExtAdapter != null) ? (CommonAdapter) arcExtAdapter : (arrayAdapter != null) ? ((CommonAdapter) arrayAdapter) : null;
	}

	public LinearLayout getListComponentViewLayout() {
		return this.listComponentViewLayout;
	}

	public String getType() {
		return this._type;
	}

	public Form getParentForm() {
		return this.parentForm;
	}

	public int getShowtype() {
		return this.showtype;
	}

	private void setShowtypeInitial() {
		if (showtype == 3) {
			// When a child asks to stop interception, the request goes only to the ancestors. This
			// view's own flag is not set, so it keeps intercepting horizontal drags while the
			// outer containers stop.
			HorizontalScrollView hsv = new HorizontalScrollView(context) {
				@Override
				public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
					if (disallowIntercept) {
						if (this.getParent() != null) {
							this.getParent().requestDisallowInterceptTouchEvent(true);
						}
					}
					else {
						super.requestDisallowInterceptTouchEvent(disallowIntercept);
					}
				}
			};

			hsv.setFillViewport(true);
			
			LinearLayout layoutScroll = new LinearLayout(context);
			layoutScroll.setTag("layoutscroll");
			layoutScroll.setOrientation(LinearLayout.VERTICAL);
			FrameLayout divider = new FrameLayout(context);
			
			int heightDivider = GlobalUtils.dp2px(context, 1);
			LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightDivider);
			divider.setLayoutParams(dividerLP);
			divider.setBackgroundColor(context.getResources().getColor(net.brileria.passmobile.R.color.colorGrayAndroid));
			
			// In layout 3 the column header, a 1dp divider and the list scroll together
			// horizontally, in that order from top to bottom.
			layoutScroll.addView(headerTitleColumnLayout);
			layoutScroll.addView(divider);
			layoutScroll.addView(getListView());
			hsv.addView(layoutScroll);
			containerListView.addView(hsv);
		}
		else {
			if (isListView()) {
				containerListView.addView(getListView());
			}
			else {
				containerListView.addView(getGridView());
			}
		}
	}

	public boolean setShowtype(int _showtype) {
		
		boolean change = false;
		// The return value reports any change of value. It is not the same as whether the view was
		// rebuilt.
		boolean isShowTypeListComponentViewCambiato = this.showtype != _showtype;
		// A rebuild is needed only when moving between the scrolling table layout (3) and one of
		// 0, 1 or 2. Other transitions only store the new value.
		if (this.showtype != _showtype && (this.showtype == 1 || this.showtype == 2 || this.showtype == 0) && _showtype == 3) {
			change = true;
		}
		else if (this.showtype != _showtype && this.showtype == 3 && (_showtype == 1 || _showtype == 2 || _showtype == 0)) {
			change = true;
		}
		

		if (change) {
			// A view can have only one parent, so the list or grid must be detached before
			// setShowtypeInitial adds it again. If the list has no parent, the grid is assumed to
			// be attached, and its adapter is moved to the list view.
			if (getListView().getParent() != null) {
				ViewGroup parentListView = (ViewGroup)getListView().getParent();
				parentListView.removeView(getListView());
				parentListView.removeView(headerTitleColumnLayout);
			}
			else {
				ViewGroup parentListView = (ViewGroup) getGridView().getParent();
				parentListView.removeView(getGridView());
				parentListView.removeView(headerTitleColumnLayout);
				
				ListAdapter ada = getGridView().getAdapter();
				getGridView().setAdapter(null);
				getListView().setAdapter(ada);
			}
			
			containerListView.removeAllViews();

			this.showtype = _showtype;
			setShowtypeInitial();			
		}
		else {
			this.showtype = _showtype;
		}
		
		if (mProprietaLista != null) {
			
			if (change) {
				// mpropListButton is expected to be non-null whenever mProprietaLista is set.
				mProprietaLista.reset(true, true, true, true);
				mpropListButton.scegliImmagineImpostazioni();
			}
			
			mProprietaLista.setShowType(this.showtype); 
		}

		return isShowTypeListComponentViewCambiato;
	}

	public boolean isInputList() {
		// _parentZn must be non-null. "INPUT" marks an input list and an empty string marks a list
		// placed directly on the form.
		return _parentZn.equals("INPUT");
	}

	public boolean isFormList() {
		return _parentZn.equals("");
	}
	
	public static class DoubleFormat {
		public String prefix;
		public String suffix;
		public String valueFormat;
		public int numDec = -1;
		public boolean hasThousandsSeparator;
		public String javaStringFormat;
		
		public String sprixFormat;
		public String _valueString;
		
		public DoubleFormat(String sprixFormat, String valueString) {
			this.sprixFormat = sprixFormat;
			
			splitFormat(sprixFormat);
			
			_valueString = valueString;
			if (_valueString == null) {
				_valueString = "";
			}
			
			if (true) {
				parseValueFormat();
			}
		}
		
		private void splitFormat(String sprixFormat) {
			// '<' starts the prefix and '>' starts the suffix, and the value format is the text
			// before whichever comes first. Either order works: "0,2<A>B" and "0,2>B<A" both give
			// format "0,2", prefix "A" and suffix "B". sprixFormat must not be null.
			int indexOfPrefix = sprixFormat.indexOf("<");
			int indexOfSuffix = sprixFormat.indexOf(">");
			
			String newSprixFormat;
			String prefix = "";
			String suffix = "";
			
			if (indexOfPrefix != -1 && indexOfSuffix != -1) {
				newSprixFormat = sprixFormat.substring(0, Math.min(indexOfPrefix, indexOfSuffix));
				if (indexOfPrefix < indexOfSuffix) {
					prefix = sprixFormat.substring(indexOfPrefix + 1, indexOfSuffix);
					suffix = sprixFormat.substring(indexOfSuffix + 1, sprixFormat.length());
				}
				else {
					suffix = sprixFormat.substring(indexOfSuffix + 1, indexOfPrefix);
					prefix = sprixFormat.substring(indexOfPrefix + 1, sprixFormat.length());
				}
			}
			else if (indexOfPrefix != -1) {
				newSprixFormat = sprixFormat.substring(0, indexOfPrefix);
				prefix = sprixFormat.substring(indexOfPrefix + 1, sprixFormat.length());
			}
			else if (indexOfSuffix != -1) {
				newSprixFormat = sprixFormat.substring(0, indexOfSuffix);
				suffix = sprixFormat.substring(indexOfSuffix + 1, sprixFormat.length());
			}
			else {
				newSprixFormat = sprixFormat;
			}
			
			valueFormat = newSprixFormat;
			
			this.prefix = prefix;
			this.suffix = suffix;
		}
		
		private boolean hasPrefix() {
			return prefix != null && prefix.length()>0;
		}
		
		private boolean hasSuffix() {
			return suffix != null && suffix.length()>0;
		}
		
		/**
		 * Vengono riconosciuti il . (punto) come separatore delle migliaia e la , (virgola) come separatore dei decimali, secondo la notazione sprix 
		 * Es. formati possibili: 0, 0.000, 0.000,0, 0,0
		 */
		private void parseValueFormat() {
			String valueString = _valueString;

			// The default precision is the number of characters after the first '.' of the value,
			// so "12.345" gives 3. A lone ".0" counts as 0, and a value with no dot also gives 0.
			int numDec = 0;
			int indexOfDecimalSep = valueString.indexOf('.');
			if (indexOfDecimalSep > -1) {
				String decimalPartString = valueString.substring(indexOfDecimalSep, valueString.length());
				numDec = decimalPartString.length() - 1;
				if (numDec == 1) {
					if (decimalPartString.equals(".0")) {
						numDec = 0;
					}
				}
			}
			
			String defaultDecimalNumber = numDec + "";
			String defaultDecimalFormat = "." + defaultDecimalNumber;
			
			String format = "";
			char ch;
			final int _0_VALUE = 0;
			final int DOT_AFTER = 1;
			final int COMMA_AFTER = 2;
			final int EXIT_STATE = 3;
			int state = _0_VALUE;
			// Only the leading characters decide the result: '.' turns into the Java grouping flag
			// ',', and ',' turns into the precision point '.', followed by a digit from 0 to 6. A
			// leading digit or any other character ends parsing at once with the default
			// precision. For example ".,2" gives "%,.2f", ",3" gives "%.3f", and "0.000" gives
			// "%.Nf", where N is the decimal count read from the value.
			for (int i=0; i<valueFormat.length(); ++i) {
				ch = valueFormat.charAt(i);
				
				switch (state) {
				case _0_VALUE:
					if (ch == '.') {
						format += ",";
						state = DOT_AFTER;
						this.hasThousandsSeparator = true;
					}
					else if (ch == ',') {
						format += ".";
						state = COMMA_AFTER;
					}
					else {
						format += defaultDecimalFormat;
						state = EXIT_STATE;
					}
					break;

				case DOT_AFTER:
					if (ch == ',') {
						format += ".";
						state = COMMA_AFTER;
					}
					else {
						format += defaultDecimalFormat;
						state = EXIT_STATE;
					}
					break;

				case COMMA_AFTER:
					if (ch >= '0' && ch <=  '6') {
						format += ch;
						// The numDec field keeps -1 unless an explicit digit from 0 to 6 follows
						// the comma. The local numDec above is a separate variable and never sets
						// this field.
						this.numDec = Integer.parseInt(ch + "");
					}
					else {
						format += defaultDecimalNumber;
					}
					state = EXIT_STATE;
					break;

				}

			}
			
			// If the format ends early, the precision part is still completed. An empty format
			// gives ".N", and one ending right after ',' appends N alone, so the result is always
			// a valid "%...f" pattern.
			if (state != EXIT_STATE) {
				if (state == COMMA_AFTER) {
					format += defaultDecimalNumber;
				}
				else {
					format += defaultDecimalFormat;
				}
			}
			
			javaStringFormat = "%" + format + "f";
		}
	}

	// INTERNA EXT
	public class ArcExtAdapter extends CommonAdapter {
		
		private MxRuntime.ListExtension _listEstension;
		private String _arcFieldForRowIcon;
		
		private ArrayList<Integer> _campiRigaLenCar;
		private ArrayList<String> _campiRigaLine;
		private HashMap<String, ArrayList> _campiArchivio = new HashMap<String, ArrayList>();
		
		ArrayList<String> _campiRigaArcList;
		ArrayList<String> _campiRigaDescList;
		ArrayList<String> _campiRigaArcXList;
		ArrayList<String> _campiRigaTipArcXList;
		private String _query = ""; // Query iniziale con where e order by
		private String _queryStart = ""; // Query senza order by
		private String _queryStartFrom = ""; // Clausola FROM
	    private boolean _queryStartHasWhere = false;
		private String _queryStartWhere = ""; // Clausola WHERE
		private String _queryFirst = ""; // Query iniziale con where e order by
		private String _queryFirstOrderBy = ""; // Order by della query iniziale
		ArrayList<String> _campiRigaImmagine;
		
		private int _numRighe;
		private int _numCampi;
		
		private int _numCampiExt;	
		private String userIdList;
		
		private String _arcname;
	    
		private SQLiteCursor cursor;
		ViewHolder holder;
		
		private HashMap<String,MxDBObject> _propCampiArchivio = new HashMap<String,MxDBObject>();
        private HashMap<String, MxRuntime.ValVarStructList> _propCampiArchivioNative =
                new HashMap<String, MxRuntime.ValVarStructList>();
		
		private HashMap<String,MxDBObject> _propCampiArchivioNonTestuali = new HashMap<String,MxDBObject>();	  
		private ArrayList<Integer> _campiOrdinamento;
		private ArrayList<String> _direzioniOrdinamento;
		
		
		private String parentzn = "";

		// Flag estensione
		private Boolean TYPE_ARC_EXT_ADAPTER = false;
	    private boolean TYPE_ARC_EXT_ADAPTER_NATIVE = true;
		private int EXT_NATIVE_NUM_REC_PER_BLOCCO = 0;
		
		private boolean TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD = true;


		private int EXT_NATIVE_NEWTHREAD_MIN_NUM_REC_PER_BLOCCO = 100;
		private int EXT_NATIVE_NEWTHREAD_MAX_NUM_REC_PER_BLOCCO = 1000;
		private int EXT_NATIVE_NEWTHREAD_NUM_REC_PER_BLOCCO = EXT_NATIVE_NEWTHREAD_MIN_NUM_REC_PER_BLOCCO;

		private String _sNomeTabellaEstesa = "";
		private String _sNomeCampoRowId = "";
		private boolean _sprixFillTable = true;
		private boolean _eseguiCursorSprixFillArchTableExt = false;
		
public ArcExtAdapter(Context context, String parentzn, ArrayList<String> _campiRigaArcList, ArrayList<String> _campiRigaArcXList, ArrayList<String> _campiRigaTipArcXList, ArrayList<String> _campiRigaDescList, ArrayList<Riga> dataList,
				String userIdLista, int numCampi, int numCampiExt, String _arcname, ArrayList<Integer> _campiOrdinamento, ArrayList<String> _direzioniOrdinamento, String arcFieldForRowIcon, boolean disableExtensionBecauseAlreadyExecuted, ArrayList<String> _campiRigaImmagine) {
			super(context, 0, dataList);


			
			
			this._campiRigaArcList = _campiRigaArcList;
			this._campiRigaDescList = _campiRigaDescList;
			this._campiRigaArcXList = _campiRigaArcXList;
			this._campiRigaTipArcXList = _campiRigaTipArcXList;
			this._numRighe = 0;
			this._arcname = _arcname;
			this._propCampiArchivio = new HashMap<String, MxDBObject>();
			this._propCampiArchivioNative = new HashMap<String, MxRuntime.ValVarStructList>();
			this._propCampiArchivioNonTestuali = new HashMap<String, MxDBObject>();
			this._numCampi = numCampi;
			this._numCampiExt = numCampiExt;
			this.userIdList = userIdLista;
			
			this._campiRigaImmagine = _campiRigaImmagine;
			
			this._campiOrdinamento = _campiOrdinamento;
			this._direzioniOrdinamento = _direzioniOrdinamento;

			// The names are derived from the archive and the list user id. For archive "CLI" and
			// user "7" this gives "__CLI_EXT_7__" and "__CLI_rowid__".
			_sNomeTabellaEstesa = "__" + _arcname + "_EXT_" + userIdList + "__";
			_sNomeCampoRowId = "__" + _arcname + "_rowid__";


			String sEtichettaSprixFetch = MxRuntime.getLabelFromEvent("ROW", userIdList);
			String sEtichettaSprixFiltroDati = MxRuntime.getLabelFromEvent("ROWFILTER", userIdList);

			// The extension table is prepared only once. Callers pass true when it was already
			// prepared, which also leaves _listEstension unset.
			if (disableExtensionBecauseAlreadyExecuted == false) {
				MxRuntime.getRuntime().cursorSprixPrepareArchTableExt(_handleId, _arcname, true, _sNomeTabellaEstesa, _sNomeCampoRowId, sEtichettaSprixFetch, sEtichettaSprixFiltroDati);
			}

			boolean eseguiEstensione = (MxRuntime.getRuntime().esisteLabelSprix(sEtichettaSprixFetch) || MxRuntime.getRuntime().esisteLabelSprix(sEtichettaSprixFiltroDati));
			
			// l'estensione viene comunque forzata
			eseguiEstensione = true;
			
			if (eseguiEstensione) {
				TYPE_ARC_EXT_ADAPTER = true;
				if (disableExtensionBecauseAlreadyExecuted == false) {
					_eseguiCursorSprixFillArchTableExt = true;
					_listEstension = MxRuntime.getRuntime().getListExtension(_handleId);
					String listExtState = MxRuntime.getRuntime().getListExtension(_handleId).getStateString();
					Log.e("PM_WLISTCOMPONENTVIEW", "Stato estensione lista dopo prepare. " + listExtState);
				}
			}

			
			this._arcFieldForRowIcon = arcFieldForRowIcon;
			
			// The archive field properties are filled before setQuery runs.
			setPropCampiArchivioFromMarc(this._arcname, this._campiRigaArcList, this._campiRigaArcXList, this._campiRigaTipArcXList, _campiArchivio, _propCampiArchivio, _propCampiArchivioNative, _numCampi, _arcFieldForRowIcon, _propCampiArchivioNonTestuali);
			
			setQuery();
			
			Runnable r = new Runnable() {
				@Override
				public void run() {
				}

			};

			if (!parentzn.equals("INPUT")) {
			}

		}

		public void setFlowProperties(ArrayList<Integer> _campiRigaLenCar, ArrayList<String> _campiRigaLine) {
			this._campiRigaLenCar = _campiRigaLenCar;
			this._campiRigaLine = _campiRigaLine;
		}
	
		@Override
		public int getCampoPropMaxCar(int pos) {
			int nCar = -1;
			if (_arcname != null) {
				String c = _campiRigaArcList.get(pos);
				int nCarMarc = getColumnNumCarColonnaFromSprixName(_arcname, c);
				int nCarPass = getColumnNumCarPassFromSprixName(_arcname, c);
				String tipoSprix = getColumnTipoSprixFromSprixName(_arcname, c);
				
				// The Pass length is used only when it is positive and shorter than the Marc
				// length. With Marc 40, Pass 20 gives 20, while Pass 0 or Pass 50 gives 40. The
				// result is -1 when there is no archive name.
				if (nCarPass > 0 && nCarPass < nCarMarc) {
					nCar = nCarPass;
				}
				else {
					// altrimenti si usa il numero di caratteri del Marc
					nCar = nCarMarc;
				}
			}
			return nCar;
		}
	
		@Override
		public String getCampoForRowIcon() {
			String campoForRowIcon = "";
			if (_arcname != null) {
				String tipoColonna = getColumnTypeFromSprixName(_arcname, _arcFieldForRowIcon);
				// The row icon field is used only when its column type is PATHFILE. Otherwise an
				// empty string is returned.
				if (tipoColonna != null && tipoColonna.equals("PATHFILE")) {
					campoForRowIcon = _arcFieldForRowIcon;
				}
			}
			return campoForRowIcon;
		}

		@Override
		public String getTipoColonnaCampo(int pos) {
			// "STRINGA" applies only without an archive name. Otherwise the looked-up type is
			// returned as is.
			String tipoColonna = "STRINGA";
			if (_arcname != null) {
				String c = _campiRigaArcList.get(pos);
				tipoColonna = getColumnTypeFromSprixName(_arcname, c);
			}
			return tipoColonna;
		}
	
		public String getQueryStart() {
			return _queryStart;
		}
		
	    HashMap positionToCursorPositions = new HashMap();
	    HashMap positionToCursorPositionsFiltered = new HashMap();
	    HashMap<Integer,RecordExtension> cursorPositionToFieldExtensions = new HashMap<Integer,RecordExtension>();
	    int lastPosition = -1;
	    int lastPositionFiltered = -1;
	    String filterInMemory = "";

		public String getOrderBy() {
			String orderBy = "";
			// The sort indices are 1-based positions in _campiRigaArcList, and out-of-range
			// entries are skipped. Extension fields are resolved through their struct name. With
			// the list [A, B], indices [2, 1] and directions ["D"], the result is " colB DESC,
			// colA", where colA and colB are the resolved column names.
			for (int i=0; i<_campiOrdinamento.size(); ++i) {
				Integer indexSprix = _campiOrdinamento.get(i);
				if (indexSprix >= 1 && indexSprix <= _campiRigaArcList.size()) {
					int index = indexSprix - 1;
					String ordFldSprix = _campiRigaArcList.get(index);
					if (ordFldSprix.startsWith("_WLNMFLDEXT$")) {
						ordFldSprix = getNameFieldExtFromVarStruct(ordFldSprix);
					}
					else {
						ordFldSprix = getColumnNameFromSprixName(_arcname, ordFldSprix);
					}
					if (ordFldSprix != null && !ordFldSprix.equals("")) {
						if (orderBy.length() > 0) {
							orderBy += ", ";
						}
						orderBy += " " + ordFldSprix;
						String ordDirSprix = null;
						if (_direzioniOrdinamento != null && i < _direzioniOrdinamento.size()) {
							ordDirSprix = _direzioniOrdinamento.get(i);
						}
						// "D" means DESC and any other code means ASC. When no direction is given,
						// the keyword is omitted and the database default applies.
						if (ordDirSprix != null) {
							if (ordDirSprix.equals("D")) {
								orderBy += " DESC";
							}
							else {
								orderBy += " ASC";
							}
						}
					}
				}
			}
			
			return orderBy;
		}
		
		@Override
		public void updateCursor(SQLiteCursor cursor, int numeroRighe) {
			this.cursor = cursor;
			this._numRighe = numeroRighe;
		}

		@Override
		public String getQuery() {
			return _query;
		}

		// Scopo: Setta le query
		public void setQuery() {
			
			// The extended query runs only when the extension is on and native. Every other
			// combination uses the plain archive query in the else branch.
			if (TYPE_ARC_EXT_ADAPTER && TYPE_ARC_EXT_ADAPTER_NATIVE) {
				if (TYPE_ARC_EXT_ADAPTER_NATIVE) {
					_rowIdColumnName = "Arc.rowid";
					_rowIdColumnNameAlias = "Arc_rowid";
					
					String queryFrom = " FROM " + _arcname + " AS Arc" + 
							" INNER JOIN " + _sNomeTabellaEstesa + " AS ArcExt" + 
							" ON (Arc.rowid = ArcExt." + _sNomeCampoRowId + ")";
					
					// Both joined tables have a rowid, so the archive rowid is selected under the
					// alias Arc_rowid. Without the alias the extra column would clash with the
					// columns from "*".
					_query = "SELECT " + _rowIdColumnName + " AS " + _rowIdColumnNameAlias + ", *" + queryFrom;
					_queryStartFrom = queryFrom;

					if (_isArchivioLetturaScrittura) {
						String queryWhere = " WHERE Arc.IST_OPLOCALE <> 'C'";
						_query += queryWhere;
						_queryStartHasWhere = true;
						_queryStartWhere = queryWhere;
					}

					// Snapshot taken after WHERE but before ORDER BY, so _queryStart never carries
					// an ordering.
					_queryStart = new String(_query);
					String orderBy = getOrderBy();

					if (orderBy.length() > 0) {
						_query = _query + " ORDER BY " + orderBy;
						_queryFirstOrderBy = orderBy;
					} else {
						// Ordine di default
						_query = _query + " ORDER BY " + "ArcExt.rowid"; 
						_queryFirstOrderBy = "ArcExt.rowid";
					}
				}
			} else {
				_rowIdColumnName = "rowid";
				_rowIdColumnNameAlias = _rowIdColumnName;
				
				String queryFrom = " FROM " + _arcname;
				
				_query = "SELECT " + _rowIdColumnName + ", *" + queryFrom;
				_queryStartFrom = queryFrom;

				if (_isArchivioLetturaScrittura) {
					String queryWhere = " WHERE IST_OPLOCALE <> 'C'";
					_query += queryWhere;
					_queryStartHasWhere = true;
					_queryStartWhere = queryWhere;
				}

				_queryStart = new String(_query);
				String orderBy = getOrderBy();

				if (orderBy.length() > 0) {
					_query = _query + " ORDER BY " + orderBy;
					_queryFirstOrderBy = orderBy;
				} else {
					// Non ordinati
					_queryFirstOrderBy = "";
				}
			}
			
			_queryFirst = _query;
		}

		// Scopo: Esegue la query e carica i dati nella lista
		public void fillDataOnListOld() {
					
			// Eseguo il fill della tabella estesa
			if (TYPE_ARC_EXT_ADAPTER && _eseguiCursorSprixFillArchTableExt) {
				MxRuntime.getRuntime().cursorSprixFillArchTableExt(_handleId, 0);
			}
			
			if (parentForm instanceof WFormView) {
				cursor = execQueryOnDb(context, GlobalSettings.DB_PATH, _query);
			}
			
			// _numRighe is read from whatever cursor is current. If parentForm is not a WFormView,
			// no query is run here.
			_numRighe = cursor.getCount();			
		}
		
		public void fillDataOnList(boolean eseguiCursorSprixFillArchTableExt, Runnable r) {
			
			final ProgressView progressView = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), GuiHandler.getInstance().getInnerAppActivity(), "Caricamento", "Attendere caricamento dati...");
			
			progressView.setCancelable(false);
			progressView.setProgressVisible(false);
			final Runnable finalR = r;

			Runnable newRunnable = new Runnable() {
			
				@Override
				public void run() {
					boolean execQueryOnUIThread = true;
					
					// Eseguo cursorSprixFillArchTableExt sul thread corrente
					if (TYPE_ARC_EXT_ADAPTER && eseguiCursorSprixFillArchTableExt) {
						if (TYPE_ARC_EXT_ADAPTER_NATIVE && !TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD) {
							MxRuntime.ListExtension listExtension = MxRuntime.getRuntime().getListExtension(_handleId);
    						String stato = listExtension.getStateString();
    						Log.e("PM_WLISTCOMPONENTVIEW", "Stato estensione lista prima di fill. " + stato);

    						Runnable runnable = getCursorSprixFillArchTableExt(listExtension);
							runnable.run();
							stato = listExtension.getStateString();
							Log.e("PM_WLISTCOMPONENTVIEW", "Stato estensione lista dopo fill. " + stato);
						}
					}
					// The query runs here only when no extension exists or its fill has already
					// started, and no progress thread is alive. Otherwise the progress thread
					// takes over refreshing the cursor.
					boolean isFinitoEstensione = false;
					MxRuntime.ListExtension listExtension = MxRuntime.getRuntime().getListExtension(_handleId);
					if (listExtension == null) {
						isFinitoEstensione = true;
					} else if (listExtension != null && listExtension.isCursorSprixFillArchTableExtStarted()) {
						isFinitoEstensione = true;
					}
					if (execQueryOnUIThread && !isBackgroundThreadProgressAlive() && isFinitoEstensione) {
						if (parentForm instanceof WFormView) {
							try {
								cursor = execQueryOnDb(context, GlobalSettings.DB_PATH, _query);
								_numRighe = cursor.getCount();					
							} catch (Exception e) {
								String strStack = android.util.Log.getStackTraceString(e);
								Log.e("PM_WLISTCOMPONENTVIEW", "fillDataOnList: " + strStack);
							}
						}
						progressView.dismiss();
						if (finalR != null)
							finalR.run();
					}				
				}
			};
			// With a fill requested, the runnable runs when the dialog is shown. Without one, it
			// runs synchronously on the caller's thread.
			if (eseguiCursorSprixFillArchTableExt) {
				progressView.setRunnableOnShow(newRunnable);
				progressView.show();
				// Con il nuovo thread il progress viene chiuso subito
				if (TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD)
					progressView.dismiss();
			} else {
				newRunnable.run();
			}
		}

		public Runnable getCursorSprixFillArchTableExt(final MxRuntime.ListExtension listExtension) {
			// The block size depends on the threading mode. The non-threaded size starts at 0, the
			// same value fillDataOnListOld passes.
			final int numRecordPerBlocco = TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD ? EXT_NATIVE_NEWTHREAD_NUM_REC_PER_BLOCCO : EXT_NATIVE_NUM_REC_PER_BLOCCO;
			Log.e("PM_WLISTCOMPONENTVIEW", "Numero di record per blocco: " + numRecordPerBlocco);

			Runnable runnableCursorSprixFillArchTableExt = new Runnable() {
				@Override
				public void run() {
					try {
						Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext fill ingresso: " + Thread.currentThread());

						// Marked as started before the blocking fill, so the started flag is
						// already true for the whole fill.
						_isThreadExtensionStarted = true;
						GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showProgress();
							}
						});
						
						// Blocking call. In new-thread mode it runs on the extension thread;
						// otherwise it runs on the thread that runs this runnable.
						MxRuntime.getRuntime().cursorSprixFillArchTableExt(_handleId, numRecordPerBlocco);

						Runnable impostaProgressAMax = new Runnable() {
							@Override
							public void run() {
								setProgress(getProgressMaxValue());
							}
						};

						Runnable nascondiProgress = new Runnable() {
							@Override
							public void run() {
								hideProgress();
							}
						};

						// hideProgress is posted to the main looper because views may only be
						// touched on the UI thread.
						Handler handlerGenerico = new Handler(context.getMainLooper());
						handlerGenerico.post(nascondiProgress);

						Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext fill uscita: " + Thread.currentThread());
						
					} catch (Exception e) {
						String titoloErrore = "Errore estensione lista"; 
						String descrMex = e.getMessage();
						Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext fill uscita eccezione: " + Thread.currentThread() + " " + descrMex);
						Log.e("PM_WLISTCOMPONENTVIEW", "Lista: " + userListIdSprix + " " + _handleId + ": " + android.util.Log.getStackTraceString(e));
						GuiHandler.getInstance().vimsgMobileJava(1L, titoloErrore, descrMex, null);
						_logCursors();
					} finally {
						if (listExtension.isScritturaStoppata()) {
						}
						// Reset on both success and failure, so a later startBackgroundThreads can
						// create a new extension thread.
						_threadExtension = null;
						_isThreadExtensionCreated = false;
						_isThreadExtensionStarted = false;
					}
				}
			};
			return runnableCursorSprixFillArchTableExt;
		}
		
		// Scopo: Stoppa i background threads (estensione e progress)
		public void stopBackgroundThreads() {
			Log.e("PM_WLISTCOMPONENTVIEW", "stopBackgroundThreads: " + userIdList + " " + _handleId);

			// Stopping is done only for a live extension: the extension is stopped first, then
			// this waits for both threads to finish.
			if (_listEstension != null) {
				boolean alive = areBackgroundThreadsAlive();
				if (alive) {
					_listEstension.stopAndSleepUntilStopped();
					waitBackgroundThreadsFinish(_listEstension);
				}
			}
		}

		// Scopo: Fa partire i background threads (estensione e progress)
		public void startBackgroundThreads() {
			Log.e("PM_WLISTCOMPONENTVIEW", "startBackgroundThreads: " + userIdList + " " + _handleId);
			
			// Guards against two fills or two progress loops running at once on the same list.
			boolean bAlive = areBackgroundThreadsAlive();
		
			if (bAlive) {
				Log.e("PM_WLISTCOMPONENTVIEW", "startBackgroundThreads non eseguito in quanto background threads presenti");
				return;
			}
			
			// A refresh requested from Sprix clears the extension state so writing restarts. The
			// flag is reset so the next start does not clear again.
			if (_listEstension != null && TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD && isRefreshListCalledFromSprix()) {
				_listEstension.clearState();
				setIsRefreshListCalledFromSprixToFalse();
			}
			
			// Threads start only in new-thread mode, while writing is unfinished, and when no
			// progress thread is registered.
			if ((_listEstension != null && TYPE_ARC_EXT_ADAPTER_NATIVE_NEWTHREAD && !_listEstension.isScritturaTerminata()) && (_threadProgress == null)) {
				final MxRuntime.ListExtension listExtension = _listEstension;
				Runnable runnableProgress = new Runnable() {
	
					private int _numRecordScritti;
					private boolean isUpdateExecuted = true;
					private String _lastQuery = null;
					private boolean _log = Preferences.getInstance().getLogEnabled();

					// Scopo: sleep di un secondo
					private void sleep() {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {} 
					}
					
					public void run() {
						Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext progress ingresso: " + Thread.currentThread());
						
						// The progress thread registers itself. If the field is cleared or points
						// to another thread, the check below ends this loop.
						_threadProgress = Thread.currentThread();
						
						while (true) {

							// Polls once per second; each pass pushes the percentage and, if
							// needed, a list refresh.
							sleep();
							
							final int percent = listExtension.getPercentNumRecordProcessati(getProgressMaxValue());
							GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setProgress(percent);
								}
							});

							// A refresh is due when the written count changed or writing has
							// finished. This way the last block is shown even if the count did not
							// move.
							boolean update = false;
							int numRecordScritti = listExtension.getNumRecordScritti();
							if (numRecordScritti != _numRecordScritti) {
								update = true;
								_numRecordScritti = numRecordScritti;
							}
							final boolean isScritturaTerminata = listExtension.isScritturaTerminata();
							if (isScritturaTerminata) {
								update = true; // Ultimo blocco scritto
							}

							if (_threadProgress != Thread.currentThread()) {
								break;
							}
							
							if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "numRecordScritti: " + numRecordScritti + " _numRecordScritti: " + _numRecordScritti + " update: " + update + " isUpdateExecuted: " + isUpdateExecuted);
							
							// isUpdateExecuted allows at most one UI refresh in flight. It is set
							// back to true after the next layout, or at once when no refresh
							// happens.
							if (!listExtension.isScritturaStoppata() && update && isUpdateExecuted) {								
								isUpdateExecuted = false;
								if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "numRecordScritti: " + numRecordScritti + " _numRecordScritti: " + _numRecordScritti + " isScritturaTerminata: " + isScritturaTerminata);
								GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										boolean isDestroyed = isDestroyed();
										
										boolean isDaEseguire = true;
										
										if (isDestroyed && isDaEseguire) {
											Log.e("PM_WLISTCOMPONENTVIEW", "execQueryOnDb da non eseguire per lista distrutta: " + userIdList + " " + _handleId);
										} else {
									
											if (listExtension.isScritturaDaStoppare()) {
											}

											boolean invocaRunnable = false;

											if (parentForm instanceof WFormView) {
												// Retries up to 100 times with a 5 ms pause, that is
												// at most about 500 ms of sleeping on the UI thread.
												// The query can fail while the extension thread is
												// writing.
												for (int tentativo = 0; ;) {
													tentativo++;
													if (tentativo > 100) {
														break;
													}
													
													try {													
														String query = _query;
														
														// While writing, the query is limited to the visible
														// rows plus 50. For example, a last visible position
														// of 19 gives LIMIT 69.
														if (!isScritturaTerminata) {
															int page = 0;
															int pageEnd = page + 50;
															// Durante il caricamento la query si limita alle righe visibili piu' 50
															int lastVisiblePosition = 0;
															if (isListView()) {
																lastVisiblePosition = getListView().getLastVisiblePosition();
															} else {
																lastVisiblePosition = getGridView().getLastVisiblePosition();
															}
															lastVisiblePosition += 50;
															query = query + " LIMIT " + lastVisiblePosition;
															
															// An unchanged LIMIT skips the query. invocaRunnable
															// stays false, so the else branch below re-arms
															// isUpdateExecuted.
															if (query.equals(_lastQuery)) {
																// Query uguale a quella eseguita in precedenza
																if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Query refresh con paginazione non modificata");
																break;
															} else {
																if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Query refresh con paginazione modificata: " + query);
															}
														} else {
															if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Query refresh senza paginazione modificata: " + query);
														}
														SQLiteCursor cursorTmp = execQueryOnDb(context, GlobalSettings.DB_PATH, query);
														if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Query refresh eseguita: " + query);
														int numRighe = cursorTmp.getCount();															
														
														// The old cursor is closed only after the new query
														// succeeded, so a failed attempt keeps the previous
														// data.
														if (cursor != null)
															cursor.close();
														cursor = cursorTmp;

														_numRighe = numRighe;
														invocaRunnable = true;

														_lastQuery = query;
														break;
													} catch (Exception e) {
														Log.e("PM_WLISTCOMPONENTVIEW", "execQueryOnDb eccezione tentativo " + tentativo + ": " + e.getMessage());
														try {
															Thread.sleep(5);
														} catch (Exception e2) {}
													}
												}
											}

											Runnable r = new Runnable() {
												@Override
												public void run() {
												}
											};
											
											// Always non-null, so only invocaRunnable decides
											// whether the refresh is applied.
											if (r != null && invocaRunnable) 	{

												if (_progressViewExtension != null) {
													_progressViewExtension.dismiss();
													_progressViewExtension = null;
												}
												
												int numItems = 0;
												if (isListView()) {
													numItems = getListView().getAdapter().getCount();
												} else {
													numItems = getGridView().getAdapter().getCount();
												}
												if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Adapter getCount(): " + numItems);

												// Each listener removes itself on the first layout
												// change, so it re-arms isUpdateExecuted exactly
												// once.
												if (numItems != 0) {
													if (isListView()) {
														getListView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
														       @Override
														       public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

														       	getListView().removeOnLayoutChangeListener(this);													       	
														    	   if (_log) {
														    		   String posizioneVideo = "" +  getListView().getFirstVisiblePosition() + ".." + getListView().getLastVisiblePosition(); 
														    		   Log.e("PM_WLISTCOMPONENTVIEW", "Aggiornamento video eseguito: " + numRecordScritti + " posizione video: " + posizioneVideo);
														    	   }
														       	isUpdateExecuted = true;
																}
														     });
													} else {
														getGridView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
														       @Override
														       public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

														       	getGridView().removeOnLayoutChangeListener(this);													       	
														    	   if (_log) {
														    		   String posizioneVideo = "" +  getGridView().getFirstVisiblePosition() + ".." + getGridView().getLastVisiblePosition(); 
														    		   Log.e("PM_WLISTCOMPONENTVIEW", "Aggiornamento video eseguito: " + numRecordScritti + " posizione video: " + posizioneVideo);
														    	   }
														       	isUpdateExecuted = true;
																}
														     });
													}
													
												} else {
													// Quando non ci sono i dati non viene eseguito il layout
													if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Aggiornamento video da eseguire senza dati");
													isUpdateExecuted = true;
												}

												// Called after the listener is registered, so the
												// layout this triggers is the one that re-arms
												// isUpdateExecuted.
												ArcExtAdapter.this.notifyDataSetChanged();

												// A scrittura terminata chiude il dialog di ordinamento ed esegue il runnable associato
												if (isScritturaTerminata && _orderDialogView != null) {
													_orderDialogView.dismiss();
													_orderDialogView = null;
													if (_orderRunnable != null) {
														_orderRunnable.run();
														_orderRunnable = null;
													}
												}

											} else {
												if (_log) Log.e("PM_WLISTCOMPONENTVIEW", "Aggiornamento video non eseguito: " + numRecordScritti);
												isUpdateExecuted = true;
											}
										}

										}
								});
							}
							// Checked after the refresh has been posted, so the final block is
							// still refreshed before the loop exits.
							if (listExtension.isScritturaTerminata()) break;
							if (listExtension.isScritturaStoppata()) break;
						
							// Also ends when the extension thread is gone, even if writing neither
							// finished nor stopped.
							boolean bExtensionAlive = isBackgroundThreadExtensionAlive();
							if (!bExtensionAlive) {
								break;
							} 

							// Stop richiesto da altri thread
							if (listExtension.isScritturaDaStoppare()) {
							}
						}

						// Clears the field only if this thread still owns it, so a newer progress
						// thread stays registered.
						if (_threadProgress == Thread.currentThread()) {

							Log.e("PM_WLISTCOMPONENTVIEW", "Thread ext progress uscita: " + Thread.currentThread());
							if (listExtension.isScritturaStoppata()) {
							}

							_threadProgress = null;
						}
					}
				};


				// The extension thread is started before the progress thread that watches it.
				Thread thisThreadExtension = new Thread(getCursorSprixFillArchTableExt(listExtension));
				thisThreadExtension.start();
				_threadExtension = thisThreadExtension;
				_isThreadExtensionCreated = true;

				Thread thisThreadProgress = new Thread(runnableProgress);
				thisThreadProgress.start();
			}
		}
		
		@Override
		public int getCount() {
			// Row count from the last successful query. During paging it is at most the LIMIT
			// used.
			return (_numRighe);
		}

		public void update(boolean eseguiCursorSprixFillArchTableExtIfTrue) {
			// The fill runs only when the caller asks for it and this adapter was set up to run
			// it.
			if (eseguiCursorSprixFillArchTableExtIfTrue && _eseguiCursorSprixFillArchTableExt) {
				updateInternal(true);
			} else{
				updateInternal(false);
			}
		}		
		
		@Override
		public HashMap<String,MxDBObject> getPropCampi() {
			return _propCampiArchivio;
		}
	    
	    /**
	     * Caches are cleared only in the non-native extension mode, the only mode that fills them.
	     */
	    private void resetFieldExtensions() {
	    	if (TYPE_ARC_EXT_ADAPTER) {
	    		if (!TYPE_ARC_EXT_ADAPTER_NATIVE) {
	    			positionToCursorPositions = new HashMap();
	    			positionToCursorPositionsFiltered = new HashMap();		    
	    	    	cursorPositionToFieldExtensions = new HashMap<Integer,RecordExtension>();			    		
	    			lastPosition = -1;
	    			lastPositionFiltered = -1;
	    			filterInMemory = "";
	    		}
	    	}
	    }
		
	    private void updateInternal(boolean eseguiCursorSprixFillArchTableExt) {
	    	
			// The view is closed first, then the adapter it already holds is set again so the list
			// rebuilds its rows from the refreshed data.
			WListComponentView.this.close();
			
			if (WListComponentView.this.isListView()) {
				ArcExtAdapter adapter = (ArcExtAdapter) WListComponentView.this.getListView().getAdapter();
				WListComponentView.this.getListView().setAdapter(adapter);
			} else {
				ArcExtAdapter adapter = (ArcExtAdapter) WListComponentView.this.getGridView().getAdapter();
				WListComponentView.this.getGridView().setAdapter(adapter);
			}
		
		    // Runs after fillDataOnList has filled the data. The list is notified first, then the
		    // selection returns to the top only when _resetPositionOnRefreshList is set.
		    Runnable r = new Runnable() {
		        @Override
		        public void run() {
		    	    notifyDataSetChanged();

		    	    try {
		    		    if (_resetPositionOnRefreshList) {
		    			    if (WListComponentView.this.isListView()) {
		                        WListComponentView.this.getListView().setSelection(0);
		    			    } else {
		    				    WListComponentView.this.getGridView().setSelection(0);
		    			    }
		    		    }
		    	    } catch(Exception e) {}
		        }
		    };
		    
		    fillDataOnList(eseguiCursorSprixFillArchTableExt,r);				
	    }
	    
	    public void resetQuery() {
	    	_query = _queryFirst;
	    }		
		
	    @Override
	    public boolean isCampoTestuale(MxDBObject campo) {
	    	boolean isTestuale = true;
	    	// A field counts as text unless it is one of the values in the non-text map.
	    	if (_propCampiArchivioNonTestuali.containsValue(campo)) {
	    		isTestuale = false;
	    	}
	    	return isTestuale;
	    }
	    
	   	public char getEscapeCharForFilter(String filter) {	   		

	   		for (int i=0x21;i<0x7f;i++) {
	   			char ch = (char)i;
	   			
	   			String type = "unkwnown";
	   			
	   			if (!Character.isDigit(ch) && !Character.isLetter(ch) && !Character.isWhitespace(ch)) {
	   				type = "special";
	   				
	   			} else {
		   			if (Character.isDigit(ch)) {
		   				type = "digit";
		   			} else if (Character.isLetter(ch)) {
		   				type = "letter";
		   			} else if (Character.isWhitespace(ch)) {
		   				type = "whitespace";
		   			}
	   			}
	   			
	   			Log.e("PM_WLISTCOMPONENTVIEW", ""+ch+" ("+((int)ch)+"): "+type);
	   		}
	   		
	   		return ' ';
	   	}
	   	
	   	public String getFilterInMemory() {
	   		return filterInMemory;
	   	}
	   	
	   	
		@Override
		public MxDBObject getPropCampoFromDescrizioneCampo(String descrizioneCampo) {
			MxDBObject propCampo = null;
			String fieldName = getNomeCampoAndNomeColonnaFromDescrizioneCampo(descrizioneCampo)[0];
			propCampo = getPropCampi().get(fieldName);
			return propCampo;
		}	   	

		@Override
		public String[] getNomeCampoAndNomeColonnaFromDescrizioneCampo(String descrizioneCampo) {
			
			String[] fieldNameAndColumnName = new String[2];
						
			String ordFld = "";
			String ordColName = "";
			
			int ordFieldSelectedIndex = -1;				
			
			if (descrizioneCampo != null && descrizioneCampo.length() > 0) {
				int i=0;
				// _campiRigaDescList and _campiRigaArcList are parallel: the index of the matching
				// description picks the field name. The first match wins when descriptions repeat.
				for (String des:_campiRigaDescList) {
					if (descrizioneCampo.equals(des)) {
						ordFieldSelectedIndex = i;
						break;
					}
					i++;
				}
			}
			if (ordFieldSelectedIndex != -1) {
	        	ordFld = _campiRigaArcList.get(ordFieldSelectedIndex);
	        	if (ordFld.startsWith("_WLNMFLDEXT$")) {
	        		ordColName = WListComponentView.this.getNameFieldExtFromVarStruct(ordFld);
	        	} else {
	        	    ordColName = getColumnNameFromSprixName(_arcname, ordFld);
	        	}
			}
			
			// For a null, empty or unknown description both entries are "", never null.
			fieldNameAndColumnName[0] = ordFld;
			fieldNameAndColumnName[1] = ordColName;
      	
			return fieldNameAndColumnName;
		}	 	   	
	   	
	   	@Override
	   	public String createQueryGroupBy(String nomeCampoSelectAndGroupBy, String filter, String nomeCampoOrdinamento, boolean asc) {
	   		// One field is used to select, group and order.
	   		return _createQuery(filter, nomeCampoSelectAndGroupBy, asc, true);
	   	}
	   	
	   	public String createQuery(String filter, String nomeCampoOrdinamento, boolean asc) {
	   	    return _createQuery(filter, nomeCampoOrdinamento, asc, false);
	   	}
	   	
	   	public String _createQuery(String filter, String nomeCampoOrdinamento, boolean asc, boolean isSelectOneFieldWithGroupBy) {
	   		
	   		String orderByClause = "";
	   		
	   		// Both branches drop the filtered-position cache. The filter text is kept for
	   		// in-memory filtering only in the non-native extension mode.
	   		if (TYPE_ARC_EXT_ADAPTER && !TYPE_ARC_EXT_ADAPTER_NATIVE) {
	   			
	   			filterInMemory = filter;
	   			positionToCursorPositionsFiltered = new HashMap();		    
	   	    	lastPositionFiltered = -1;    			
	   			
	   		} else {
	   			filterInMemory = "";
	   			positionToCursorPositionsFiltered = new HashMap();		    
	   	    	lastPositionFiltered = -1;    	
	   		}
	   		
			String where = "";
			
	    	String whereClauseFiltroCategoria = getFilterDBFromFilterCategory();
	    	String whereClauseFiltroVeloce = getFilterDBFromFilterUser(filter, getPropCampi(), true, false);
	    	
	    	// Category and quick filters are each put in parentheses before being ANDed, so an OR
	    	// inside either one cannot leak into the other.
	    	if (whereClauseFiltroCategoria.length() > 0 && whereClauseFiltroVeloce.length() > 0) {
	    		where = "(" + whereClauseFiltroCategoria + ") AND ("+whereClauseFiltroVeloce+")";
	    	} else if (whereClauseFiltroCategoria.length() > 0) {
	    		where = whereClauseFiltroCategoria;
	    	} else {
	    		where = whereClauseFiltroVeloce;
	    	}
			
			int ordFieldSelectedIndex = -1;				
			
			if (nomeCampoOrdinamento != null && nomeCampoOrdinamento.length() > 0) {
				int i=0;
				for (String des:_campiRigaDescList) {
					if (nomeCampoOrdinamento.equals(des)) {
						ordFieldSelectedIndex = i;
						break;
					}
					i++;
				}
			}
			
			String ordColName = "";
			
			if (ordFieldSelectedIndex != -1) {
	        	String ordFld = _campiRigaArcList.get(ordFieldSelectedIndex);
	        	if (ordFld.startsWith("_WLNMFLDEXT$")) {
	        		ordColName = WListComponentView.this.getNameFieldExtFromVarStruct(ordFld);
	        	} else {
	        	    ordColName = getColumnNameFromSprixName(_arcname, ordFld);
	        	}
	        	// The sort column is resolved twice. The first lookup only checks that the field
	        	// maps to a column; ORDER BY and the group-by SELECT use the accent-free name from
	        	// the field's properties.
	        	if (ordColName != null && !ordColName.equals("")) {
	        		MxDBObject campo = getPropCampi().get(ordFld);
	        		
	        		ordColName = getColumnNameWithoutAccents(campo);
	        		
	        		orderByClause = ordColName;
	        		if (asc) {
	        			orderByClause += " ASC";
	        		} else {
	        			orderByClause += " DESC";
	        		}
	        	}
	        }

	    	String query = "";
	    	
	    	// The group-by form is assembled from the FROM and WHERE parts alone, so it selects
	    	// only the one column instead of the full column list of _queryStart.
	    	if (isSelectOneFieldWithGroupBy) {
	    		query = "SELECT "+ordColName;
	    		query += _queryStartFrom;
	    		query += _queryStartWhere;
	    	} else {
	    	    query = new String(_queryStart);
	    	}
	    	
	    	
			if (where.length() > 0) {
				// When the base query already has a WHERE, the new condition is appended with AND
				// in parentheses. Example: "... WHERE a=1" plus filter "b=2 OR c=3" gives "...
				// WHERE a=1 AND (b=2 OR c=3)".
				if (_queryStartHasWhere) {
					query += " AND (" + where + ")";
				} else {
					query += " WHERE " + where;
				}
			}
			
			if (isSelectOneFieldWithGroupBy) {
				query += " GROUP BY "+ordColName;
			}
			
			if (orderByClause.length() > 0) {
				query += " ORDER BY "+orderByClause;
			}
			
			return query;
		}
		
		public void updateQuery(String filter, String nomeCampoOrdinamento, Boolean asc) {

			String query = createQuery(filter, nomeCampoOrdinamento, asc);

			_query = query;
			if (Preferences.getInstance().getLogEnabled()) Log.e("PM_WLISTCOMPONENTVIEW","Modifica query: "+_query);
		}
		
		public void updateQueryWithFiltroStruttura(String filtroStruttura, String ordinamentoStruttura) {
			
			_query = new String(_queryStart);
			
			if (filtroStruttura != null && filtroStruttura.length() > 0) {
				if (_queryStartHasWhere) {
					_query += " AND (" + filtroStruttura + ")";
				} else {
					_query += " WHERE " + filtroStruttura;
				}
			}
			
			// An explicit ordering replaces the initial ORDER BY; without one the initial ordering
			// is kept.
			if (ordinamentoStruttura != null && ordinamentoStruttura.length() > 0) {
				_query += " ORDER BY "+ordinamentoStruttura;
			} else if (_queryFirstOrderBy != null && _queryFirstOrderBy.length() > 0) {
			    _query += " ORDER BY "+ _queryFirstOrderBy;				
			}
			
			if (Preferences.getInstance().getLogEnabled()) Log.e("PM_WLISTCOMPONENTVIEW","Modifica query: "+_query);
		}

		public String createQueryWithFiltroRowid(String columnName, long rowid) {
			// Builds a plain equality condition. Example: ("rowid", 42) gives "rowid = 42".
			String filter = columnName+" = "+rowid;
			return createQueryWithFiltro(filter);
		}
		
		@Override
		public String createQueryWithCountAndMinAndMax(String descrizioneCampo, String filtroVeloce) {
			
			String[] fieldNameAndColumnName = getNomeCampoAndNomeColonnaFromDescrizioneCampo(descrizioneCampo); 
			String fieldName = fieldNameAndColumnName[0];
			String columnName = fieldNameAndColumnName[1];		
			
			String query = "";
			
			// An unknown description yields an empty query rather than a statement with an empty
			// column.
			if (columnName == null || columnName.length() == 0) {
				return query;
			}
			
			query = "SELECT COUNT("+columnName+") AS COUNT";
			query +=", MIN("+columnName+") AS MIN";
			query +=", MAX("+columnName+") AS MAX";
		    query += _queryStartFrom;
		    query += _queryStartWhere;
		    
		    MxDBObject propCampo = getPropCampi().get(fieldName);
		    
		    HashMap propCampoMap = new HashMap();
		    propCampoMap.put(fieldName, propCampo);
		    
		    // The quick filter is applied only to the one requested field, through a single-entry
		    // map.
		    String whereFiltroVeloce = getFilterDBFromFilterUser(filtroVeloce, propCampoMap, false, false);		    
		    String whereFiltroRange = "";
		    String whereFiltroUtente = "";
		    
		    if (whereFiltroRange.length() > 0) {
		    	if (whereFiltroVeloce.length() > 0) {
		    		whereFiltroUtente = "(" + whereFiltroRange + ") AND (" + whereFiltroVeloce +")";
		    	} else {
		    		whereFiltroUtente = whereFiltroRange;
		    	}
		    } else {
		    	whereFiltroUtente = whereFiltroVeloce;
		    }
		    
		    if (whereFiltroUtente.length() > 0) {
				if (_queryStartHasWhere) {
					query += " AND (" + whereFiltroUtente + ")";
				} else {
					query += " WHERE " + whereFiltroUtente;
				}
			}
		    
			return query;		    
	    }
		
		public String _createQueryWithGroupBy(String descrizioneCampo, String filtroVeloceFull, String filtroVeloceBegin, String minValue, String maxValue, boolean isOrderByAsc) {

			String[] fieldNameAndColumnName = getNomeCampoAndNomeColonnaFromDescrizioneCampo(descrizioneCampo); 
			String fieldName = fieldNameAndColumnName[0];
			String columnName = fieldNameAndColumnName[1];		

			String query = "";

			if (columnName == null || columnName.length() == 0) {
				return query;
			}		    

			MxDBObject propCampo = getPropCampi().get(fieldName);

			HashMap propCampoMap = new HashMap();
			propCampoMap.put(fieldName, propCampo);			

			String columnNameWithoutAccents = getColumnNameWithoutAccents(propCampo);			

			query = "SELECT "+columnName;
			query += _queryStartFrom;
			query += _queryStartWhere;

			// The full quick filter spans every field, while the "begin" filter is restricted to
			// the requested field; both must hold when both are present.
			String whereFiltroVeloceFull = getFilterDBFromFilterUser(filtroVeloceFull, getPropCampi(), true, false);			
			String whereFiltroVeloceBegin = getFilterDBFromFilterUser(filtroVeloceBegin, propCampoMap, false, false);
			
			String whereFiltroVeloce = "";
			if (whereFiltroVeloceFull.length() > 0 && whereFiltroVeloceBegin.length() > 0) {
				whereFiltroVeloce = "("+whereFiltroVeloceBegin+") AND ("+whereFiltroVeloceFull+")";
			} else if (whereFiltroVeloceBegin.length() > 0) {
				whereFiltroVeloce = "("+whereFiltroVeloceBegin+")";
			} else if (whereFiltroVeloceFull.length() > 0) {
				whereFiltroVeloce = "("+whereFiltroVeloceFull+")";
			}


			String whereFiltroRange = getFilterDBFromRangeUser(minValue, maxValue, propCampoMap);
			String whereFiltroUtente = "";

			if (whereFiltroRange.length() > 0) {
				if (whereFiltroVeloce.length() > 0) {
					whereFiltroUtente = "(" + whereFiltroRange + ") AND (" + whereFiltroVeloce +")";
				} else {
					whereFiltroUtente = whereFiltroRange;
				}
			} else {
				whereFiltroUtente = whereFiltroVeloce;
			}

			if (whereFiltroUtente.length() > 0) {
				if (_queryStartHasWhere) {
					query += " AND (" + whereFiltroUtente + ")";
				} else {
					query += " WHERE " + whereFiltroUtente;
				}
			}

			// Grouping and ordering use the accent-free column name, while SELECT returns the
			// plain column.
			query += " GROUP BY "+columnNameWithoutAccents;

			query += " ORDER BY "+columnNameWithoutAccents;
			
			if (isOrderByAsc) {
				query += " ASC";
			} else {
				query += " DESC";
			}
			
			return query;
	    }
		
		private String createQueryWithFiltro(String filtro) {
	    	
	    	String query = new String(_queryStart);    	
	    	
			if (filtro != null && filtro.length() > 0) {
				if (_queryStartHasWhere) {
					query += " AND (" + filtro + ")";
				} else {
					query += " WHERE " + filtro;
				}
			}
			return query;
	    }

		private String getArcName() {
			return _arcname;
		}
		
		public void set_numRighe(int _numRighe) {
			this._numRighe = _numRighe;
		}

		@Override
		public Riga getItem(int position) {
			return getItem(position, cursor);
		}
	    
	    public Riga getItem(int position, Cursor cursorToUse) {
	    	
	    	int requestedPosition = position;
	    	
	    	// In this mode list positions and cursor positions can drift apart: rows the runtime
	    	// cannot fetch are skipped, so positionToCursorPositions records which cursor row each
	    	// list position finally landed on.
	    	if (TYPE_ARC_EXT_ADAPTER && !TYPE_ARC_EXT_ADAPTER_NATIVE) {
	  		    	if (!positionToCursorPositions.containsKey(position)) {
	   		    		
	  		    		while (true) {
	  		    		        if (cursorToUse == null) {
	  		    		        	continue;
	  		    		        }
	  		    		        
	  		    		        boolean b = cursorToUse.moveToPosition(position);
	  		    		        
	  		    		        if (!b) {
	  		    		        	break;
	  		    		        }
	  		    		        
	  				    		int columnIndex = cursorToUse.getColumnIndex(_rowIdColumnNameAlias);

	  				    		if (columnIndex != -1) {
	  		    	 		
	  		    	 			long rowid = cursorToUse.getLong(columnIndex);
		    		    	
	  		    	 			boolean isRecordOk = MxRuntime.getRuntime().cursorSprixFetchArchRowByRowID(_handleId, rowid);
	  		    	 		
	  		    	 			if (isRecordOk) {
	  		    	 			
	  		    	 				long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
	  				    		
	  		    	 				MxRuntime.ValVarStructList vsl = new MxRuntime.ValVarStructList();
	  		    	 			
	  		    	 				RecordExtension recordExtension = new RecordExtension();
	  		    	 			
	  		    	 				ArrayList fieldExtension = new ArrayList();
	  		    	 			
	  				    			for (int i=0;i<_numCampiExt;i++) {    			

	  				    				MxRuntime.getRuntime().getVarStruSprixString(lpm, 2025, i+1, 0, 0, vsl);    			

	  				    				String valueFieldExt = vsl.getString(2025, i+1, 0, 0);
	  				    			
	  				    				fieldExtension.add(valueFieldExt);				    			
	  				    			}
	  				    		
	  				    			recordExtension.extension = fieldExtension;
	  				    			// Extension values are keyed by cursor position, not list
	  				    			// position, because the field loop below reads them back
	  				    			// through cursorToUse.getPosition().
	  				    			cursorPositionToFieldExtensions.put(cursorToUse.getPosition(), recordExtension);
	  				    		
	  				    			positionToCursorPositions.put(requestedPosition, position);
	  				    			lastPosition = position;
	  		    	 			
	  		    	 				break;
	  		    	 			}
	  		    	 			
	  		    	 			// The scan moves forward past rows whose fetch by rowid fails.
	  		    	 			// Example: if rows 4 and 5 fail, list position 4 is served by
	  		    	 			// cursor row 6.
	  		    	 			position++;
	  		    	 			// Past the last cursor row, the cursor returns to the last good
	  		    	 			// row, the row count shrinks to the number of positions mapped so
	  		    	 			// far, and null is returned, so callers of getItem must accept
	  		    	 			// null.
	  		    	 			if (position >= getCount()) {
	  		    	 				cursorToUse.moveToPosition(lastPosition);
	  		    	 				_numRighe = positionToCursorPositions.keySet().size();
	  		    	 				notifyDataSetChanged();
	  		                        return null;
	  		    			    }
	  				    		}
	  		    		}
	  		    		
	  		    	} else {
	    		        cursorToUse.moveToPosition((Integer)positionToCursorPositions.get(position));
	  		    	}
	    	} else {
	    		// Outside the extension mode, list and cursor positions are the same.
	    		cursorToUse.moveToPosition(requestedPosition);
	    	}
	    	
	    	ArrayList valori = new ArrayList();
	    	
		    for (int i=0;i<_numCampi;i++) {
		    			    			    	
		    	String s = _campiRigaArcList.get(i);
		    			    			    			    		    			    			    	
		    	String c = _campiRigaArcList.get(i);
		    			    	
		    	String nomeCampoDb = null;
		    	String tipoCampoDb = null;
		    	int numDecCampoDb = 0;
	    	    boolean found = false;
		    	
		    	nomeCampoDb = getColumnNameFromSprixName(_arcname, c);
		    	tipoCampoDb = getColumnTypeFromSprixName(_arcname, c);
		    	numDecCampoDb = getColumnNumDecFromSprixName(_arcname, c);
		    	
		    	// _campiRigaFmtVal is read by the same index as _campiRigaArcList, so it needs at
		    	// least _numCampi entries in the same order.
		    	String format = _campiRigaFmtVal.get(i);
		    	
	    		if (nomeCampoDb != null && tipoCampoDb != null) {
	    			
	    			int columnIndex = cursorToUse.getColumnIndex(nomeCampoDb);
	    			
	    			if (columnIndex != -1) {	    				
	    				
	    				Object o = WListComponentView.this.getArcFieldValueFromCursor(cursorToUse, columnIndex, tipoCampoDb, numDecCampoDb);
		    			if (o != null) {
		    				
		    				String guiValue = getGuiStringFromArcFieldValue(o,tipoCampoDb,numDecCampoDb, format);
	    		    		
		    				valori.add(guiValue);
		    				found = true;
		    				
		    			}
	    			    		    			
	    		    } else {
	    		    	if (c.startsWith("_WLNMFLDEXT$")) {
	    		    		if (TYPE_ARC_EXT_ADAPTER) {
	    		    			if (!TYPE_ARC_EXT_ADAPTER_NATIVE) {
	    		    				
	    		    				RecordExtension recordExtension = cursorPositionToFieldExtensions.get(cursorToUse.getPosition());			    		    				
	    			    		    
	    		    				ArrayList fieldExtension = recordExtension.extension;
	    		    				
	    			    		    // The field name is split on parentheses and the second token
	    			    		    // is taken as a 1-based index into the extension values.
	    			    		    // Example: "name(3)" gives tokens "name" and "3", which reads
	    			    		    // element 2.
	    			    		    StringTokenizer st = new StringTokenizer(c, "()");	    			    		    
	    			    		    st.nextToken();
	    			    		    int fldExtOrdinalNumber = Integer.parseInt(st.nextToken());
	    			    		    valori.add(fieldExtension.get(fldExtOrdinalNumber-1));
	    			    		    found = true;
	    		    			}
	    		    		}
	    		    	}
	    		    }	    			
	    		}
	    		// A field that cannot be resolved, whose column is absent, or whose value is null
	    		// is shown as its raw field name rather than an empty cell, so the row keeps
	    		// exactly _numCampi entries.
	    		if (!found) {
	    			valori.add(c);
	    		}
	    		
		    }		    
		    
		    Riga riga = new Riga(valori);		    		
		    
		    // icona riga arc
		    
		    String campoForRowIcon = getCampoForRowIcon();		    
		    if (campoForRowIcon != null && campoForRowIcon.length() > 0) {
		    	String nomeCampoDbForIcon = null;
		    	String tipoCampoDbForIcon = null;
		    	int numDecCampoDbForIcon = 0;

		    	nomeCampoDbForIcon = getColumnNameFromSprixName(_arcname, campoForRowIcon);
		    	tipoCampoDbForIcon = getColumnTypeFromSprixName(_arcname, campoForRowIcon);
		    	if (nomeCampoDbForIcon != null && tipoCampoDbForIcon != null) {
			    	numDecCampoDbForIcon = getColumnNumDecFromSprixName(_arcname, campoForRowIcon);
			    	
	    			int columnIndexCampoDbForIcon = cursorToUse.getColumnIndex(nomeCampoDbForIcon);
	    			if (columnIndexCampoDbForIcon != -1) {
	    				Object o = WListComponentView.this.getArcFieldValueFromCursor(cursorToUse, columnIndexCampoDbForIcon, tipoCampoDbForIcon, numDecCampoDbForIcon);	
	    				// The icon is set only when the value is a String; any other type leaves
	    				// campoIcona null.
	    				if (o instanceof String) {
	    					String campoIcona = (String) o;
	    					riga.campoIcona = campoIcona;
	    				}
	    			}
	    		} 
			}
		    
		    // rowid stays 0 when the cursor has no column with the alias name.
		    int rowidColumnIndex = cursorToUse.getColumnIndex(_rowIdColumnNameAlias);
		    if (rowidColumnIndex != -1) {
		    	long rowid = cursorToUse.getLong(rowidColumnIndex);
		    	riga.rowid = rowid;
		    }
		    
		    return riga;
	    }

        public ArcExtAdapter(final Context context, final int resource, final List objects) {
            super(context, resource, objects);
        }

        private String getColumnNameFromSprixName(final String _arcName, final String sprixName) {
            final MxDBObject arcFieldProp = this._propCampiArchivio.get(sprixName);
            return (arcFieldProp != null) ? (String) arcFieldProp.getPropertyValue("NomeColonna") : null;
        }

        private String getColumnTypeFromSprixName(final String _arcName, final String sprixName) {
            final MxDBObject arcFieldProp = this._propCampiArchivio.get(sprixName);
            return (arcFieldProp != null) ? (String) arcFieldProp.getPropertyValue("TipoColonna") : null;
        }

        private int getColumnNumDecFromSprixName(final String _arcName, final String sprixName) {
            int i = -1;
            final MxDBObject arcFieldProp = this._propCampiArchivio.get(sprixName);
            if (arcFieldProp != null) {
                try {
                    i = Integer.parseInt((String) arcFieldProp.getPropertyValue("NumDecColonna"));
                } catch (Exception ex) {
                }
            }
            return i;
        }

        private int getColumnNumCarColonnaFromSprixName(final String _arcName, final String sprixName) {
            int i = -1;
            final MxDBObject arcFieldProp = this._propCampiArchivio.get(sprixName);
            if (arcFieldProp != null) {
                try {
                    i = Integer.parseInt((String) arcFieldProp.getPropertyValue("NumCarColonna"));
                } catch (Exception ex) {
                }
            }
            return i;
        }

        private String getColumnTipoSprixFromSprixName(final String _arcName, final String sprixName) {
            String s = null;
            final MxRuntime.ValVarStructList arcFieldProp = this._propCampiArchivioNative.get(sprixName);
            if (arcFieldProp != null) {
                try {
                    s = arcFieldProp.getString("TipoSprix");
                } catch (Exception ex) {
                }
            }
            return s;
        }

        private int getColumnNumCarPassFromSprixName(final String _arcName, final String sprixName) {
            int i = -1;
            final MxRuntime.ValVarStructList arcFieldProp = this._propCampiArchivioNative.get(sprixName);
            if (arcFieldProp != null) {
                try {
                    i = (int) arcFieldProp.getDouble("NumCarPass");
                } catch (Exception ex) {
                }
            }
            return i;
        }

        public void resetAdapter() {
            this.cursor = null;
            this._numRighe = 0;
        }
	}

    class RowLayoutWithBorder extends LinearLayout {
        int paddingDp = 1;
        int borderDp = 1;
        Paint paint;
        boolean _showBorder;
        Runnable _drawRunnable;

        public RowLayoutWithBorder(final Context context) {
            super(context);
            this.paint = new Paint();
            this._showBorder = false;
            this._drawRunnable = null;
            int padding = GlobalUtils.dp2px(context, this.paddingDp);
            if (padding % 2 == 1) {
                ++padding;
            }
            this.setPadding(padding, padding, padding, padding);
            this.setWillNotDraw(false);
        }

        public void showBorder(final boolean flag) {
            this._showBorder = flag;
        }

        public int getHighLightColor() {
            return this.getContext().getResources().getColor(net.brileria.passmobile.R.color.colorMexalGreen2);
        }

        public void setDrawRunnable(final Runnable drawRunnable) {
            this._drawRunnable = drawRunnable;
        }

        protected void onDrawDebug(final Canvas canvas) {
            if (this._showBorder) {
                this.setBackgroundColor(-256);
            } else {
                this.setBackgroundColor(-1);
            }
        }

        // Draws a highlight outline inside the row; the pending runnable runs once and is then cleared
        protected void onDraw(final Canvas canvas) {
            if (this._showBorder) {
                final Paint strokePaint = this.paint;
                final int highLightColor = this.getHighLightColor();
                strokePaint.setColor(highLightColor);
                strokePaint.setStyle(Paint.Style.STROKE);
                int border = GlobalUtils.dp2px(this.getContext(), this.borderDp);
                if (border % 2 == 1) {
                    ++border;
                }
                strokePaint.setStrokeWidth(border);
                final Rect r = canvas.getClipBounds();
                final int offsetBorder = border / 2;
                final Rect outline = new Rect(offsetBorder, offsetBorder, r.right - offsetBorder, r.bottom - offsetBorder);
                canvas.drawRect(outline, strokePaint);
                if (this._drawRunnable != null) {
                    this._drawRunnable.run();
                }
            }
            this._drawRunnable = null;
        }
    }


    /**
     * Puts the row beside its cart quantity (tagged cartTag), which shows the row's quantity with
     * a stepper and leaves the taps to the row.
     */
    private ViewGroup expandLayoutWithCartOutput(LinearLayout rowLayout, String cartTag) {
        LinearLayout layoutWithCart = new LinearLayout(context);
        layoutWithCart.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layoutWithCart.addView(rowLayout);

        CartOutputLayout cartOutput = new CartOutputLayout(context);
        cartOutput.setTag(cartTag);
        cartOutput.setCart(_cart, _cartOutputAction);
        cartOutput.setHighLightColor();
        cartOutput.setImageButtonFocusable(false);
        cartOutput.setImageButtonClickable(false);
        LinearLayout.LayoutParams cartLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cartLP.gravity = Gravity.CENTER_VERTICAL;
        cartOutput.setLayoutParams(cartLP);
        layoutWithCart.addView(cartOutput);
        return layoutWithCart;
    }

    /**
     * The cart form's row: the fields and the cart inputs (tagged cartTag) inside a bordered
     * layout (tagged rowTag), with the slide-out duplicate and delete buttons pinned to the
     * right edge over it.
     */
    private ViewGroup expandLayoutWithCartInput(LinearLayout rowLayout, String rowTag, String cartTag, AddButtonLayout addButtonView) {
        RowLayoutWithBorder rowWithBorderLayout = new RowLayoutWithBorder(context);
        rowWithBorderLayout.setTag(rowTag);
        rowWithBorderLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rowWithBorderLayout.addView(rowLayout);

        CartInputLayout cartInput = new CartInputLayout(context);
        cartInput.setTag(cartTag);
        rowWithBorderLayout.addView(cartInput);

        RelativeLayout layoutWithCart = new RelativeLayout(context);
        layoutWithCart.addView(rowWithBorderLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addButtonView.setLayoutPar(buttonLP);
        addButtonView.setButtonFocusable(false);
        addButtonView.setlayoutWithCartInput(rowWithBorderLayout);
        addButtonView.setCartView(cartInput);
        layoutWithCart.addView(addButtonView.getView());
        return layoutWithCart;
    }

    /**
     * Puts the row input's button (tagged buttonTag) beside the row: a slide-out strip at the
     * end, or in the grid layout a fixed button at the start, where controlloSuAddButton looks
     * for taps. The row's taps run it, so the button takes none itself.
     */
    private ViewGroup expandLayoutWithAddButton(LinearLayout rowLayout, String buttonTag, WInputView inputView) {
        LinearLayout layoutWithAddButton = new LinearLayout(context);
        layoutWithAddButton.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        AddButtonLayout addButtonView = new AddButtonLayout(context, inputView, showtype, false, null);
        addButtonView.setTag(buttonTag);
        addButtonView.setButtonFocusable(false);
        addButtonView.setButtonClickable(false);
        if (showtype == 3) {
            addButtonView.setLayoutPar(new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.MATCH_PARENT));
            layoutWithAddButton.addView(addButtonView.getView());
            layoutWithAddButton.addView(rowLayout);
        } else {
            addButtonView.setLayoutPar(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layoutWithAddButton.addView(rowLayout);
            layoutWithAddButton.addView(addButtonView.getView());
        }
        return layoutWithAddButton;
    }
	public abstract class CommonAdapter extends ArrayAdapter<Riga> {

        boolean ADAPTER_NATIVE_NEWTHREAD;
        private OutputView columnTitleForIcon;

		private ArrayList<OutputView> columnTitles = new ArrayList<>();
        public static final int MAX_CAR_IF_UNKNOWN = 20;
        private MxRuntime.ListExtension _listEstension;

        public CommonAdapter(final Context context, final int resource, final List objects) {
            super(context, resource, objects);
            this.ADAPTER_NATIVE_NEWTHREAD = false;
            this.columnTitles = new ArrayList<OutputView>();
            this.createColumnTitleRow();
        }

        public void setListExtension(final MxRuntime.ListExtension listExtension) {
            this._listEstension = listExtension;
            this.ADAPTER_NATIVE_NEWTHREAD = true;
        }

        public MxRuntime.ListExtension getListExtension() {
            return this._listEstension;
        }

        public OutputView getColumnTitleForIcon() {
            return this.columnTitleForIcon;
        }

        public ArrayList<OutputView> getColumnTitles() {
            return this.columnTitles;
        }

        public int getNumCampi() {
            return _numField;
        }

        private int getIndiceCampoFromDescrizioneCampo(final String descrizioneCampo) {
            int indiceCampo = -1;
            if (descrizioneCampo == null || descrizioneCampo.length() <= 0) {
                return indiceCampo;
            }
            int i = 0;
            for (final Object des : _campiRigaDescList) {
                if (descrizioneCampo.equals(des)) {
                    return indiceCampo = i;
                }
                ++i;
            }
            return indiceCampo;
        }

        public String getFormatCampoFromDescrizioneCampo(final String descrizioneCampo) {
            String format = "";
            final int indiceCampo = this.getIndiceCampoFromDescrizioneCampo(descrizioneCampo);
            if (indiceCampo != -1) {
                format = _campiRigaFmtVal.get(indiceCampo);
            }
            return format;
        }

        // Name of the companion column holding the accent-free copy of a string column
        private String _getColumnNameWithoutAccentsFromColumnName(final String columnName) {
            return columnName + "_STRCONV";
        }

        public String getColumnNameWithoutAccents(final MxDBObject campo) {
            final String nomeColonna = (String) campo.getPropertyValue("NomeColonna");
            String nomeColonnaWithoutAccents = nomeColonna;
            if (campo.getPropertyValue("TipoColonna").equals("STRINGA")) {
                nomeColonnaWithoutAccents = this._getColumnNameWithoutAccentsFromColumnName(nomeColonna);
            }
            return nomeColonnaWithoutAccents;
        }

        public boolean isFilterWithLikeSpecialCharacters(final String filter) {
            return filter.indexOf("_") != -1 || filter.indexOf("%") != -1 || filter.indexOf("'") != -1;
        }

        // Escapes LIKE wildcards with escapeChar and doubles single quotes
        public String getFilterWithEscape(final String filter, final char escapeChar) {
            final StringBuilder newFilter = new StringBuilder();
            for (int i = 0; i < filter.length(); ++i) {
                final char ch = filter.charAt(i);
                if (ch == escapeChar || ch == '_' || ch == '%') {
                    newFilter.append(escapeChar);
                    newFilter.append(ch);
                } else if (ch == '\'') {
                    newFilter.append("''");
                } else {
                    newFilter.append(ch);
                }
            }
            return newFilter.toString();
        }

        // Maps each text column name to the SQL expression used to compare it
        private HashMap getNomiColonnaFormattatiFromPropCampi(final HashMap propCampi,
                                                              final boolean usaCampiFormattati) {
            final Collection<MxDBObject> valuesPropCampi = (Collection<MxDBObject>) propCampi.values();
            final Iterator<MxDBObject> it = valuesPropCampi.iterator();
            final HashMap campiFormattati = new HashMap();
            while (it.hasNext()) {
                final MxDBObject campo = it.next();
                if (isCampoTestuale(campo)) {
                    final String tipoColonna = (String) campo.getPropertyValue("TipoColonna");
                    final String nomeColonna = (String) campo.getPropertyValue("NomeColonna");
                    if (tipoColonna.startsWith("NUMERO") && usaCampiFormattati) {
                        final String nomeColonnaFormattato = "REPLACE(" + nomeColonna + ",'.',',')";
                        campiFormattati.put(nomeColonna, nomeColonnaFormattato);
                    } else if (tipoColonna.equals("DATA") && usaCampiFormattati) {
                        final String nomeColonnaFormattato = "(SUBSTR(" + nomeColonna + ",7,2) || '/' || SUBSTR(" + nomeColonna + ",5,2) || '/' || SUBSTR(" + nomeColonna + ",1,4))";
                        campiFormattati.put(nomeColonna, nomeColonnaFormattato);
                    } else if (tipoColonna.equals("DATAORA") && usaCampiFormattati) {
                        final String nomeColonnaFormattato = nomeColonna;
                        campiFormattati.put(nomeColonna, nomeColonnaFormattato);
                    } else {
                        campiFormattati.put(nomeColonna, nomeColonna);
                    }
                }
            }
            return campiFormattati;
        }

        public String getFilterDBFromFilterCategory() {
            String filter = "";
            if (_categoryFilters != null) {
                filter = _categoryFilters.getFilterDB(true);
            }
            return filter;
        }

        public String getFilterDBFromFilterUser(String filter, final HashMap propCampi, final boolean isFullText, final boolean fromCategoryFilter) {

            boolean isFilterDB = true;
            String filterDB = "";
            if (filter != null && filter.length() > 0 && isFilterDB) {
                final char escapeChar = '\\';
                String filterToApply;
                boolean useEscapeChar;
                if (this.isFilterWithLikeSpecialCharacters(filter)) {
                    if (!fromCategoryFilter) {
                        filterToApply = this.getFilterWithEscape(filter, escapeChar);
                        useEscapeChar = true;
                    } else {
                        filterToApply = filter;
                        useEscapeChar = false;
                    }
                } else {
                    filterToApply = filter;
                    useEscapeChar = false;
                }
                final ArrayList filterWords = new ArrayList();
                if (isFullText) {
                    for (StringTokenizer filterTokenizer = new StringTokenizer(filterToApply); filterTokenizer.hasMoreTokens(); ) {
                        filterWords.add(filterTokenizer.nextToken());
                    }
                } else {
                    filterWords.add(filterToApply);
                }
                final Collection<MxDBObject> valuesPropCampi = (Collection<MxDBObject>) propCampi.values();
                final HashMap campiFormattati = this.getNomiColonnaFormattatiFromPropCampi(
                        propCampi, true);
                final String likePrefix = isFullText ? "'%" : "'";
                final ArrayList<String> filterLikes = new ArrayList();
                for (int i = 0; i < filterWords.size(); ++i) {
                    String filterWord = (String) filterWords.get(i);
                    filterWord = net.brileria.passmobile.MxRuntime.getRuntime().removeAccents(filterWord);
                    String filterLike = "";
                    final Iterator<MxDBObject> it = valuesPropCampi.iterator();
                    int j = 0;
                    while (it.hasNext()) {
                        ++j;
                        final MxDBObject campo = it.next();
                        if (isCampoTestuale(campo)) {
                            final String nomeColonna = (String) campo.getPropertyValue("NomeColonna");
                            final String tipoColonna = (String) campo.getPropertyValue("TipoColonna");
                            final String nomeColonnaWithoutAccents = this.getColumnNameWithoutAccents(campo);
                            if (filterLike.length() > 0) {
                                filterLike = filterLike + " OR ";
                            }
                            if (tipoColonna.equals("STRINGA")) {
                                if (filterWord.startsWith(" IN (")) {
                                    filterLike = filterLike + nomeColonnaWithoutAccents + filterWord;
                                } else {
                                    filterLike = filterLike + nomeColonnaWithoutAccents + " LIKE " + likePrefix + filterWord + "%'";
                                }
                            } else if (filterWord.startsWith(" IN (")) {
                                filterLike = filterLike + campiFormattati.get(nomeColonna) + filterWord;
                            } else {
                                filterLike = filterLike + campiFormattati.get(nomeColonna) + " LIKE " + likePrefix + filterWord + "%'";
                            }
                            if (useEscapeChar) {
                                filterLike = filterLike + " ESCAPE '" + escapeChar + "'";
                            }
                        }
                    }
                    filterLikes.add(filterLike);
                }
                String likeClause = "";
                for (int i = 0; i < filterLikes.size(); ++i) {
                    if (i == 0) {
                        likeClause = filterLikes.get(i).toString();
                    } else {
                        if (i == 1) {
                            likeClause = "(" + likeClause + ")";
                        }
                        likeClause = likeClause + " AND (" + filterLikes.get(i).toString() + ")";
                    }
                }
                filterDB = likeClause;
            }
            return filterDB;
        }

        public String getFilterDBFromRangeUser(String minValue, String maxValue, final HashMap propCampi) {

            boolean isFilterDB = true;
            String filterDB = "";
            if (minValue == null) {
                minValue = "";
            }
            if (maxValue == null) {
                maxValue = "";
            }
            if (isFilterDB) {
                final Collection<MxDBObject> valuesPropCampi = (Collection<MxDBObject>) propCampi.values();
                final HashMap campiFormattati = this.getNomiColonnaFormattatiFromPropCampi(propCampi, false);
                String filterRange = "";
                final Iterator<MxDBObject> it = valuesPropCampi.iterator();
                int j = 0;
                while (it.hasNext()) {
                    ++j;
                    final MxDBObject campo = it.next();
                    if (isCampoTestuale(campo)) {
                        final String nomeColonna = (String) campo.getPropertyValue("NomeColonna");
                        final String tipoColonna = (String) campo.getPropertyValue("TipoColonna");
                        this.getColumnNameWithoutAccents(campo);
                        if (tipoColonna.equals("NUMERO") || tipoColonna.equals("PROGR")) {
                            final String minValueDB = minValue.replace(".", "").replace(',', '.');
                            final String maxValueDB = maxValue.replace(".", "").replace(',', '.');
                            filterRange = this.getFilterDB((String) campiFormattati.get(nomeColonna), minValueDB, maxValueDB, false);
                        } else if (tipoColonna.equals("DATA") || tipoColonna.equals("DATAORA")) {
                            // dd/mm/yyyy -> yyyymmdd
                            String minValueDB = minValue;
                            if (!minValue.trim().isEmpty()) {
                                minValueDB = minValue.substring(6, 10) + minValue.substring(3, 5) + minValue.substring(0, 2);
                            }
                            String maxValueDB = maxValue;
                            if (!maxValue.trim().isEmpty()) {
                                maxValueDB = maxValue.substring(6, 10) + maxValue.substring(3, 5) + maxValue.substring(0, 2);
                            }
                            filterRange = this.getFilterDB((String) campiFormattati.get(nomeColonna), minValueDB, maxValueDB, true);
                        } else {
                            filterRange = this.getFilterDB((String) campiFormattati.get(nomeColonna), minValue, maxValue, false);
                        }
                    }
                }
                filterDB = filterRange;
            }
            return filterDB;
        }

        public String getFilterDB(final String nomeColonna, final String minValue, final String maxValue, final boolean isString) {
            String filterRange;
            if (minValue.trim().isEmpty() && maxValue.trim().isEmpty()) {
                filterRange = "";
            } else if (minValue.equals(maxValue)) {
                filterRange = nomeColonna + " = " + this.getSqlLiteral(minValue, isString);
            } else if (maxValue.trim().isEmpty()) {
                filterRange = nomeColonna + " >= " + this.getSqlLiteral(minValue, isString);
            } else if (minValue.trim().isEmpty()) {
                filterRange = nomeColonna + " <= " + this.getSqlLiteral(maxValue, isString);
            } else {
                filterRange = nomeColonna + " >= " + this.getSqlLiteral(minValue, isString) + " AND " + nomeColonna + " <= " + this.getSqlLiteral(maxValue, isString);
            }
            return filterRange;
        }

        // Numbers are written as they are, anything else as a quoted string literal
        private String getSqlLiteral(final String value, final boolean isString) {
            if (!isString && value.trim().matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?")) {
                return value;
            }
            return "'" + value.replace("'", "''") + "'";
        }

        public String getCampoPropLine(final int i) {
            return _campiRigaLine.get(i);
        }

        public int getCampoPropLenCar(final int i) {
            return _campiRigaLenCar.get(i);
        }

        public void createColumnTitleRow() {
            final FlowLayout flowLayout = new FlowLayout(WListComponentView.context);
            final OutputView titleColumnOutputViewForIcon = new OutputView();
            titleColumnOutputViewForIcon.init(flowLayout, "IMAGE");
            titleColumnOutputViewForIcon.setImage("");
            titleColumnOutputViewForIcon.show();
            this.columnTitleForIcon = titleColumnOutputViewForIcon;
            titleColumnOutputViewForIcon.setOutputObjectHeight(1);
            titleColumnOutputViewForIcon.getOutputLayout().setVisibility(View.GONE);
            for (int i = 0; i < this.getNumCampi(); ++i) {
                final OutputView titleColumnOutputView = new OutputView();
                boolean iscampoRigaImmagine = false;
                if (GlobalSettings.isCampoImmagineInLista && WListComponentView.this._campiRigaImmagine.size() >= this.getNumCampi() && WListComponentView.this._campiRigaImmagine.get(i).compareTo("S") == 0) {
                    iscampoRigaImmagine = true;
                }
                titleColumnOutputView.init(flowLayout, iscampoRigaImmagine);
                ((TextView) titleColumnOutputView.getLabelView()).setText(_campiRigaDescList.get(i));
                titleColumnOutputView.setOutputObjectHeight(1);
                titleColumnOutputView.show();
                if (GlobalSettings.colorDebugGuiMode) {
                    ((TextView) titleColumnOutputView.getLabelView()).setBackgroundColor(-256);
                }
                this.columnTitles.add(titleColumnOutputView);
            }
            WListComponentView.this.headerTitleColumnLayout.addView(flowLayout);
        }

        public boolean isCartOutputEnabled() {
            return _isCartOutputEnabled;
        }

        public boolean isCartInputEnabled() {
            return _isCartInputEnabled;
        }

		/**
		 * Builds or rebinds one row. A new row nests Lv1 (the field flow layout) inside Lv2 (the
		 * horizontal strip with side icons) inside Lv3 (vertical, with icons above or below),
		 * optionally wrapped by a cart or add-button container. A recycled row only rebinds
		 * values.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean enableRowIcon = false;
			boolean richiamaEvento_ON_ICO = false;
			Posizione posizioneIcona = Posizione.Sinistra;
			OutputView upIcon = new OutputView();
			OutputView downIcon = new OutputView();
			ArrayList<String> valoriImmaginiRiga = new ArrayList<>();

			if (mProprietaLista != null) posizioneIcona = mProprietaLista.getPosizione();

			if (getCampoForRowIcon() != null && getCampoForRowIcon().length() > 0) enableRowIcon = true;
			boolean enableRowIconLeft = enableRowIcon;

			ViewHolder holder;

			if (convertView == null) {
				LinearLayout convertViewLv3 = new LinearLayout(context);
				convertViewLv3.setOrientation(LinearLayout.VERTICAL);

				// Aggiunto campo icona sopra
				if (posizioneIcona == Posizione.Sopra) {

					upIcon.setProprietaLista(mProprietaLista);

					if (isListView())
						upIcon.init(getListView(), "IMAGE");
					else
						upIcon.init(getGridView(), "IMAGE");

					LinearLayout.LayoutParams lpcamp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					upIcon.getOutputLayout().setGravity(Gravity.CENTER);
					upIcon.getOutputLayout().setLayoutParams(lpcamp);

					convertViewLv3.addView(upIcon.getOutputLayout());
					upIcon.getOutputLayout().setVisibility(View.VISIBLE);
					// An icon above the fields replaces the left icon; Destra and Sotto do the
					// same further down.
					enableRowIconLeft = false;
				}

				// Riga conterrà i campi icona di sx e dx e la flowlayout con i campi di testo centrali
				LinearLayout convertViewLv2 = new LinearLayout(context);
				convertViewLv2.setOrientation(LinearLayout.HORIZONTAL);
				convertViewLv3.addView(convertViewLv2);

				// CampiTesto sarà la flowlayout con i campi di testo centrali
				LinearLayout convertViewLv1 = new LinearLayout(context) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

						final int widthPadding = this.getPaddingRight() + this.getPaddingLeft();
						int width = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
						int widthMode = MeasureSpec.getMode(widthMeasureSpec);

						final int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
						int height = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
						int heightMode = MeasureSpec.getMode(heightMeasureSpec);

						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				};
				convertViewLv1.setOrientation(LinearLayout.VERTICAL);

				int listRowLeftPaddingPx = GlobalUtils.dp2px(context, 0);
				int listRowTopPaddingPx = GlobalUtils.dp2px(context, 8);
				int listRowRightPaddingPx = GlobalUtils.dp2px(context, 0);
				int listRowBottomPaddingPx = GlobalUtils.dp2px(context, 8);
				convertViewLv2.setPadding(listRowLeftPaddingPx, listRowTopPaddingPx, listRowRightPaddingPx, listRowBottomPaddingPx);

				if (GlobalSettings.colorDebugGuiMode) {
					convertViewLv1.setBackgroundColor(Color.GREEN);
				}

				CartOutputLayout cartOutputView = null;
				CartInputLayout cartInputView = null;
				AddButtonLayout addButtonView = null;

				// The cart output, cart input, list add button and grid add button wrappers are
				// mutually exclusive, checked in that order. The chosen wrapper becomes the row
				// view returned to the list.
				if (isCartOutputEnabled()) {
					ViewGroup layoutWithCart = expandLayoutWithCartOutput(convertViewLv3, "CART");

					if (isAddButtonPresente()) {
						addButtonView = new AddButtonLayout(context, mInputInRiga, showtype, false, null);
						View buttonView = addButtonView.getView();

						LinearLayout.LayoutParams lpBuff = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						lpBuff.gravity = Gravity.CENTER;
						addButtonView.setLayoutPar(lpBuff);
						// Neither focusable nor clickable, so the add button in a cart output row
						// does not take focus or clicks from the row.
						addButtonView.setButtonFocusable(false);
						addButtonView.setButtonClickable(false);

						layoutWithCart.addView(buttonView);
					}

					convertView = layoutWithCart;
					cartOutputView = (CartOutputLayout) layoutWithCart.findViewWithTag("CART");

					int marginStart = GlobalUtils.dp2px(getContext(), 4);
					cartOutputView.setPadding(marginStart, 0, 0, 0);
				} else if (isCartInputEnabled()) {

					// The cart input row gets the shared numeric keypad and its events are bound
					// to the cart at this position.
					addButtonView = new AddButtonLayout(context, mInputInRiga, showtype, true, _numPad);

					ViewGroup layoutWithCart = expandLayoutWithCartInput(convertViewLv3, "ROW", "CART", addButtonView);

					addButtonView.AddEventi(_cart, position, WListComponentView.this);

					convertView = layoutWithCart;
					cartInputView = (CartInputLayout) layoutWithCart.findViewWithTag("CART");

					int marginStart = GlobalUtils.dp2px(getContext(), 4);
					cartInputView.setPadding(marginStart, 0, 0, 0);

					final CartInputLayout fCartInputView = cartInputView;

					cartInputView.setOnClickRunnable(new ClickRunnable() {

						@Override
						public void run(View v, int listPosition, int opId) {

							setEditingPosition(listPosition, false);

							// Focus is dropped from the keypad's current field so it stops
							// receiving input before the info popup or sizes dialog opens.
							if (_numPad.getEditTextToChange() != null) {
								_numPad.getEditTextToChange().clearFocus();
								_numPad.getEditTextToChange().setFocusable(false);
							}

							// The list entry carries rowid and quantities, while the article data
							// is read from the map entry with that rowid.
							SprixCartValue elemCart = _cart.getArticoloFromList(listPosition);
							SprixCartValue elemCartWithArticolo = _cart.getArticoloFromMap(elemCart.rowid);

							WInputView.StrutturaArticolo.Articolo articolo = elemCartWithArticolo.articolo;

							switch (opId) {
								case 0:
									break;
								case 1:
									runInfo(v, elemCart, articolo);
									break;
								case 2:
									runTaglie(fCartInputView, elemCart, articolo);
									break;
							}
						}

						public void runTaglie(CartInputLayout cartInputView, SprixCartValue cv, WInputView.StrutturaArticolo.Articolo articolo) {
							showDialogTaglie(cartInputView, cv, articolo);
						}

						public void runInfo(View v, SprixCartValue cv, WInputView.StrutturaArticolo.Articolo articolo) {
							// Only one info popup is shown at a time; _infoPopupWindow keeps it
							// for the next dismissal.
							dismissInfoPopupWindow();

							final PopupWindow popupWindow = new PopupWindow();

							LinearLayout layoutOuter = new LinearLayout(context);

							LinearLayout layout = new LinearLayout(context);
							layout.setOrientation(LinearLayout.VERTICAL);

							TextView tipoArticolo = new TextView(v.getContext());
							tipoArticolo.setText("Articolo: "
									+ articolo.unitaMisuraPrimaria + " "
									+ articolo.unitaMisuraAlternativa);

							if (articolo.isAPesoNetto()) {
								TextView pesoNetto = new TextView(v.getContext());
								pesoNetto.setText("P. netto: " +
										articolo.getPesoNettoStringWithUM(cv.quantita, cv.colli));

								TextView pesoTara = new TextView(v.getContext());
								pesoTara.setText("P. tara: " +
										articolo.getPesoTaraStringWithUM(cv.quantita, cv.colli));
								TextView separator = new TextView(v.getContext());
								separator.setText(" ");

								layout.addView(pesoNetto);
								layout.addView(pesoTara);
								layout.addView(separator);
							}

							TextView sconto = new TextView(v.getContext());
							sconto.setText("Sconto: "
									+ cv.sconto);
							final TextView provvigione = new TextView(v.getContext());
							provvigione.setText("Provvigione: "
									+ cv.getProvvigioneString());
							String descrizioneImporto = _arImpDes;

							String valoreImporto = cv.getImportoString(_arPrzFormato);

							TextView importo = new TextView(v.getContext());
							importo.setText(descrizioneImporto + ": " + valoreImporto);
							final TextView indiceRigaStorico = new TextView(v.getContext());

							// Indices coming from Sprix are shown as "non nuovo", all others as
							// "nuovo".
							String statoIndice = cv.isIndiceFromSprix ? "non nuovo" : "nuovo";
							indiceRigaStorico.setText("Indice riga: "
									+ cv.indice + " (" + statoIndice + ")");

							layout.addView(sconto);
							layout.addView(importo);

							final TextView separator = new TextView(v.getContext());
							separator.setText(" ");
							separator.setVisibility(View.GONE);

							layout.addView(separator);

							// In developer mode an expand button reveals provvigione, row index
							// and separator. Without it, those views stay GONE.
							if (Preferences.getInstance().getDeveloperModeEnabled()) {
								final ImageButton infoAvanzate = new ImageButton(v.getContext());
								infoAvanzate.setImageResource(net.brileria.passmobile.R.drawable.ic_expand_more_black_24dp);
								infoAvanzate.setBackgroundColor(Color.TRANSPARENT);
								infoAvanzate.setFocusable(false);

								infoAvanzate.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										provvigione.setVisibility(View.VISIBLE);
										indiceRigaStorico.setVisibility(View.VISIBLE);
										infoAvanzate.setVisibility(View.GONE);
										separator.setVisibility(View.VISIBLE);
									}
								});

								layout.addView(infoAvanzate);
							}

							provvigione.setVisibility(View.GONE);
							layout.addView(provvigione);
							indiceRigaStorico.setVisibility(View.GONE);
							layout.addView(indiceRigaStorico);
							layoutOuter.addView(layout);

							View contentView = layoutOuter;

							layoutOuter.setPadding(5, 5, 5, 5);
							layoutOuter.setBackgroundColor(Color.LTGRAY);
							layout.setPadding(5, 5, 5, 5);
							layout.setBackgroundColor(Color.WHITE);
							popupWindow.setContentView(contentView);
							popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
							popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

							Runnable dismisser = new Runnable() {
								@Override
								public void run() {
									dismissInfoPopupWindow();
								}
							};

							_infoPopupWindow = popupWindow;
							popupWindow.showAsDropDown(v);
						}
					});
				} else if (isAddButtonPresente()) {
					ViewGroup layoutWithAddButton = expandLayoutWithAddButton(convertViewLv3, "ADDBUTT", mInputInRiga);

					convertView = layoutWithAddButton;
					addButtonView = (AddButtonLayout) layoutWithAddButton.findViewWithTag("ADDBUTT");

					int marginStart = GlobalUtils.dp2px(getContext(), 4);
					addButtonView.setPadding(marginStart, 0, 0, 0);
				} else if (mInputInRiga != null && showtype == 3) {
					ViewGroup layoutWithAddButton = expandLayoutWithAddButton(convertViewLv3, "ADDBUTTGRIGLIA", mInputInRiga);

					convertView = layoutWithAddButton;
					addButtonView = (AddButtonLayout) layoutWithAddButton.findViewWithTag("ADDBUTTGRIGLIA");

					int marginStart = GlobalUtils.dp2px(getContext(), 4);
					addButtonView.setPadding(marginStart, marginStart * 2, marginStart, marginStart * 2);
				} else {
					convertView = convertViewLv3;
				}

				FlowLayout flowLayout = new FlowLayout(context);

				if (showtype == 3) {
					// A grid with inline input adds 100 to the flow layout width, presumably to
					// make room for the add button.
					if(mInputInRiga != null) flowLayout.setAddWidth(100);
				}

				OutputView leftIcon = new OutputView();
				leftIcon.setProprietaLista(mProprietaLista);

				if (isListView())
					leftIcon.init(getListView(), "IMAGE");
				else
					leftIcon.init(getGridView(), "IMAGE");

				OutputView rightIcon = new OutputView();
				rightIcon.setProprietaLista(mProprietaLista);

				if (isListView())
					rightIcon.init(getListView(), "IMAGE");
				else
					rightIcon.init(getGridView(), "IMAGE");

				// Campi a sinistra
				if (posizioneIcona == Posizione.Sinistra) {
					LinearLayout.LayoutParams lpcamp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);

					leftIcon.getOutputLayout().setLayoutParams(lpcamp);

					convertViewLv2.addView(leftIcon.getOutputLayout());
				}

				if (enableRowIconLeft==true) {
					leftIcon.getOutputLayout().setVisibility(View.VISIBLE);
					int marginStart = GlobalUtils.dp2px(getContext(), 4);
					flowLayout.setPadding(marginStart, 0, 0, 0);
					// INVISIBLE keeps the title's space so titles stay aligned with a row that has
					// a left icon; GONE removes it when there is no icon.
					getColumnTitleForIcon().getOutputLayout().setVisibility(View.INVISIBLE);
				} else {
					leftIcon.getOutputLayout().setVisibility(View.GONE);
					flowLayout.setPadding(0, 0, 0, 0);
					getColumnTitleForIcon().getOutputLayout().setVisibility(View.GONE);
				}

				convertViewLv1.addView(flowLayout);
				LinearLayout.LayoutParams flowLayoutParams;

				// Campi a destra
				if (posizioneIcona == Posizione.Destra) {
					flowLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);

					DisplayMetrics displaymetrics = new DisplayMetrics();

					((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					// The text area takes an equal share of the screen per block, minus the icon.
					// For example, 1080 px / 3 blocks − 120 px icon = 240 px. The division is
					// integer division, so getNumeroBlocchi() must not be 0, and the context must
					// be an Activity.
					flowLayoutParams.width = displaymetrics.widthPixels / mProprietaLista.getNumeroBlocchi() - rightIcon.getImageWidth();
				} else {
					flowLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
				}

				convertViewLv1.setLayoutParams(flowLayoutParams);
				convertViewLv2.addView(convertViewLv1);

				if (posizioneIcona == Posizione.Destra) {
					LinearLayout.LayoutParams lpcamp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);

					rightIcon.getOutputLayout().setLayoutParams(lpcamp);

					convertViewLv2.addView(rightIcon.getOutputLayout());
					rightIcon.getOutputLayout().setVisibility(View.VISIBLE);
					enableRowIconLeft = false;
				} else if (posizioneIcona == Posizione.Sotto) {

					downIcon.setProprietaLista(mProprietaLista);

					if (isListView())
						downIcon.init(getListView(), "IMAGE");
					else
						downIcon.init(getGridView(), "IMAGE");

					LinearLayout.LayoutParams lpcamp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					downIcon.getOutputLayout().setGravity(Gravity.CENTER);
					downIcon.getOutputLayout().setLayoutParams(lpcamp);

					convertViewLv3.addView(downIcon.getOutputLayout());
					downIcon.getOutputLayout().setVisibility(View.VISIBLE);
					enableRowIconLeft = false;
				}

				// Campi
				ArrayList<OutputView> campi = new ArrayList<>();
				holder = new ViewHolder();

				if (enableRowIcon == true) {
					if (enableRowIconLeft == true) {
						leftIcon.getOutputLayout().setVisibility(View.VISIBLE);
					} else {
						leftIcon.getOutputLayout().setVisibility(View.GONE);
					}
				}

				for (int i = 0; i < getNumCampi(); i++) {
					OutputView campo = new OutputView();
					boolean mCampoRigaImmagine = false;
					// A field is an image column only when the flag list has at least
					// getNumCampi() entries and entry i is exactly "S". Any such column makes the
					// row load its icon paths.
					if (GlobalSettings.isCampoImmagineInLista
							&& _campiRigaImmagine.size() >= getNumCampi()
							&& _campiRigaImmagine.get(i).compareTo("S") == 0) {
						mCampoRigaImmagine = true;
						richiamaEvento_ON_ICO = true;
					}

					if (isListView())
						campo.init(getListView(), mCampoRigaImmagine);
					else
						campo.init(getGridView(), mCampoRigaImmagine);

					boolean addFlowNewLine = false;

					if (showtype == 0) {
						// In showtype 0, a field with LenCar ≤ 0 gets no fixed width and falls to
						// the MATCH_PARENT branch below.
						if (getCampoPropLenCar(i) <= 0) {
							addFlowNewLine = true;
						} else {

							boolean debugFlowLayout = false;

							String line = getCampoPropLine(i);

							// Each field after the first starts on a new line unless its line
							// property is "INLINE", compared case-insensitively.
							if (i > 0 && !line.toUpperCase().equals("INLINE")) {
								FlowLayout.NewLine newLineSpace;

								if (isListView()) {
									newLineSpace = new FlowLayout.NewLine(getListView().getContext());
								} else {
									newLineSpace = new FlowLayout.NewLine(getGridView().getContext());
								}
								if (debugFlowLayout) {
									newLineSpace.setBackgroundColor(Color.RED);
								}

								flowLayout.addView(newLineSpace);
							}

							if (debugFlowLayout) {
								campo.getOutputLayout().setBackgroundColor(Color.GREEN);
							}

						}

					}

					if (showtype == 2 || showtype == 3 || (showtype == 0 && !addFlowNewLine)) {
						int ncf = getCampoPropMaxCar(i);
						int ncv = getCampoPropLenCar(i);
						// Whenever LenCar is positive it wins in every branch. For example, max 10
						// and len 6 give 6, and max 0 and len 6 give 6. With len 0 and max 12 the
						// result is 12. If both are ≤ 0, the field falls back to 20 characters.
						if (ncv > 0) {
							if (ncf <= 0) ncf = ncv;
							else if (ncv < ncf) ncf = ncv;
							else ncf = ncv;
						}

						if (ncf > 0) {
							campo.setNumCar(ncf, true);

							// Column titles are sized only until isTitleRowSet is set at the end
							// of the first bind in showtype 3. After that, titles keep the widths
							// of that first row. columnTitles must hold one entry per field.
							if (!isTitleRowSet && showtype == 3) {
								columnTitles.get(i).setNumCar(ncf, true);
							}
						} else {
							campo.resetNumCar();
							campo.setNumCar(20, true);

							if (!isTitleRowSet && showtype == 3) {
								columnTitles.get(i).setNumCar(20, true);
							}
						}

						campo.getOutputLayout().getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

						if (!isTitleRowSet && showtype == 3) {
							columnTitles.get(i).getOutputLayout().getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
						}
					} else {
						campo.resetNumCar();
						campo.getOutputLayout().getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
					}

					flowLayout.addView(campo.getOutputLayout());
					campi.add(campo);

					if (!campo.isCampoRigaImmagine()) {
						GlobalUtils.cambiaDimensioneTestoTextView((TextView) campo.getOutputObject(), android.R.style.TextAppearance_Medium);
						GlobalUtils.cambiaDimensioneTestoTextView((TextView) campo.getLabelView(), android.R.style.TextAppearance_Small);
					}
				}

				// The holder keeps the fields in the same order as getNumCampi(), which all
				// index-based loops below rely on.
				holder.campiTextView = campi;

				if (enableRowIcon == true) {

					if (enableRowIconLeft == true) {
						holder.campoImageView = leftIcon;
					} else if (posizioneIcona == Posizione.Destra) {
						holder.campoImageView = rightIcon;
					} else if (posizioneIcona == Posizione.Sopra) {
						holder.campoImageView = upIcon;
					} else if (posizioneIcona == Posizione.Sotto) {
						holder.campoImageView = downIcon;
					}
				}

				if (isCartOutputEnabled())
					holder.cartOutputView = cartOutputView;
				else if (isCartInputEnabled())
					holder.cartInputView = cartInputView;

				if (isAddButtonPresente() || isCartInputEnabled()) {

					holder.addButtonLayout = addButtonView;
					if (convertViewLv2 != null)
						holder.addButtonLayout.setCampoImageView(convertViewLv2);
					if (holder.campiTextView != null)
						holder.addButtonLayout.setCampiTextView(holder.campiTextView);

				} else if (mInputInRiga != null && showtype == 3) {
					holder.addButtonLayout = addButtonView;
				}

				// The holder is tagged on the outermost view, the one the recycled branch reads it
				// back from.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

				// In a recycled view, character widths are reapplied only when binding position 0.
				if (position == 0)
					for (int i = 0; i < getNumCampi(); i++) {
						int ncf = getCampoPropMaxCar(i);
						int ncv = getCampoPropLenCar(i);

						if (ncv > 0) {
							if (ncf <= 0) ncf = ncv;
							else if (ncv < ncf) ncf = ncv;
							else ncf = ncv;
						}

						if (ncf > 0 && holder.campiTextView.get(i).getOutputObject() instanceof TextView)
							holder.campiTextView.get(i).setNumCar(ncf, true);
					}

				if (isAddButtonPresente() || isCartInputEnabled())
					controlloSuAddButtonClose(holder);
				if (GlobalSettings.isCampoImmagineInLista)
					for (int i = 0; i < getNumCampi(); i++)
						if (_campiRigaImmagine.size() >= getNumCampi()
								&& _campiRigaImmagine.get(i).compareTo("S") == 0) {
							richiamaEvento_ON_ICO = true;
							break;
						}

				// A recycled cart input row must point its add button at the new position.
				if (isCartInputEnabled())
					holder.addButtonLayout.updatePosition(position);
			}

			Riga riga = getItem(position);

			if (isCartOutputEnabled())
				holder.cartOutputView.setRowId(getItem(position).rowid);

			if (richiamaEvento_ON_ICO) {
				// With no handle id, icon paths are built only if a cart image handle has been
				// set.
				if (getHandleId() == -1) {
					if (_handleIdRigaImmagineCarrello != -1)
						valoriImmaginiRiga = ManagerIcone.getInstance().creaListaPathIcone(riga.campiRiga);
				} else
					valoriImmaginiRiga = ManagerIcone.getInstance().creaListaPathIcone(riga.campiRiga);
			}

			if (riga != null) {

				if (riga.campoIcona != null && holder.campoImageView != null) {
					String iconPath = riga.campoIcona;

					final String clientAbsolutePath = AppManager.getInstance().getClientAbsolutePathFromFilePath(iconPath);

					holder.campoImageView.setImage(clientAbsolutePath);

					((android.widget.ImageView) holder.campoImageView.getOutputObject()).setOnClickListener(new View.OnClickListener() {

						// Holding the open preview blocks a second preview on repeated taps; the
						// cancel runnable clears it so the next tap opens a new one.
						private DialogView _anteprimaImmagine = null;

						@Override
						public void onClick(View v) {
							if (_anteprimaImmagine == null) {
								Runnable cancelRunnable = new Runnable() {
									@Override
									public void run() {
										_anteprimaImmagine = null;
									}
								};

								_anteprimaImmagine = AppManager.getInstance().listaAnteprimaImmagineImagePreview(clientAbsolutePath, GlobalUtils.getDefaultDrawable(), cancelRunnable);
							}
						}
					});
				}

				for (int i = 0; i < getNumCampi(); i++) {

					if (mProprietaLista != null && mProprietaLista.isNascosto(_campiRigaDescList.get(i))) {
						holder.campiTextView.get(i).getLabelView().setVisibility(View.GONE);

						if (holder.campiTextView.get(i).getOutputObject() instanceof TextView) {
							((TextView) holder.campiTextView.get(i).getOutputObject()).setVisibility(View.GONE);
						} else if (holder.campiTextView.get(i).getOutputObject() instanceof ImageView) {
							((ImageView) holder.campiTextView.get(i).getOutputObject()).setVisibility(View.GONE);
						}
					} else {
						// Images are applied only if the path list has exactly one entry per
						// field; otherwise image columns keep what they showed before.
						if (richiamaEvento_ON_ICO && holder.campiTextView.get(i).isCampoRigaImmagine() && valoriImmaginiRiga.size() == getNumCampi()) {
							holder.campiTextView.get(i).setImage(valoriImmaginiRiga.get(i));
						}

						// An empty description hides the label. A null description goes to the
						// else branch and is set as the label text.
						if (_campiRigaDescList.get(i) != null && _campiRigaDescList.get(i).isEmpty()) {
							holder.campiTextView.get(i).getLabelView().setVisibility(View.GONE);
						} else{
							if (showtype != 3) {
								((TextView) holder.campiTextView.get(i).getLabelView()).setText(_campiRigaDescList.get(i));
							} else {
								((TextView) holder.campiTextView.get(i).getLabelView()).setVisibility(View.GONE);
							}
						}

						if (!holder.campiTextView.get(i).isCampoRigaImmagine())
							((TextView) holder.campiTextView.get(i).getOutputObject()).setText(riga.campiRiga.get(i));
						else {
							//Gestisco Set Alignement Field On Image Row
							holder.campiTextView.get(i).setAllineamentoImmagineRiga();
						}

						if (showtype == 3) {
							TextView columnTitle = ((TextView) columnTitles.get(i).getLabelView());

							TextPaint paint = columnTitle.getPaint();

							int width = (int) paint.measureText(columnTitle.getText().toString());

							int colonna = holder.campiTextView.get(i).getOutputObject().getLayoutParams().width;

							// In the grid, a fixed-width column is widened to fit its title. For
							// example, a 180 px title over a 120 px column makes the column 180
							// px. WRAP_CONTENT and MATCH_PARENT widths are negative, so they are
							// skipped.
							if (colonna > 0 && width > colonna) {
								holder.campiTextView.get(i).getOutputObject().getLayoutParams().width = width;
							}
						}

						// The mutated params are set back so the new width is applied to the view.
						holder.campiTextView.get(i).getOutputObject().setLayoutParams(holder.campiTextView.get(i).getOutputObject().getLayoutParams());

						if (!isTitleRowSet && showtype == 3) {
							columnTitles.get(i).getOutputObject().setLayoutParams(columnTitles.get(i).getOutputObject().getLayoutParams());
						}
					}
				}

				// A rowid of 0 means the row has no cart entry, so the quantity view is left
				// untouched.
				if (isCartOutputEnabled() && riga.rowid != 0 && holder.cartOutputView != null) {
					SprixCartValue elemCart = _cart.getArticoloFromMap(riga.rowid);

					if (elemCart != null) {
						double colliDisponibili = 0.0;

						ArrayList<Integer> indices = new ArrayList<Integer>();

						SprixCartValue art = _cart.getArticoloFromListRowId(riga.rowid);

						if (art != null) {
							colliDisponibili = art.getColli();

							indices = _cart.getArticoloIndexes(art.codiceArticolo);
						}

						holder.cartOutputView.setText(elemCart.getQuantitaPerColliString(), true, true, colliDisponibili);

						SprixCartValue cartEl = _cart.getArticoloFromListRowId(riga.rowid);

						if (cartEl != null) {
							boolean isacorpo = false;

							if (elemCart.articolo != null)
								isacorpo = elemCart.articolo.isACorpo();

							// Stepper visibility depends on the colli in the list entry, on how
							// many list entries share the article code, and on whether the article
							// is a corpo.
							holder.cartOutputView.checkStepperVisibility(cartEl.getColli(),
									indices.size(),
									isacorpo);
						} else {
							// If the article is in the map but has no list entry, the stepper is
							// hidden and 0 is shown.
							holder.cartOutputView._stepperquantita.setVisibility(View.INVISIBLE);
							holder.cartOutputView.setText("0", false, false, 0.0);
						}

					} else {
						holder.cartOutputView.setText("0", false, false, 0.0);
					}

				}

				if (isCartInputEnabled() && holder.cartInputView != null) {

					ArrayList<Integer> indiciCampiNascosti = getIndiciCampiNascosti();

					if (indiciCampiNascosti != null && indiciCampiNascosti.size() > 0) {

						for (int i = 0; i < holder.campiTextView.size(); i++) {
							// Hidden-field indices are 1-based, so field i is checked as i + 1.
							if (indiciCampiNascosti.contains(i + 1)) {
								holder.campiTextView.get(i).getOutputLayout().setVisibility(View.GONE);
							}
						}

					}

					holder.cartInputView.setListPosition(position);

					SprixCartValue elemCart = _cart.getArticoloFromList(position);

					SprixCartValue elemCartWithArticolo;

					// For an article with an incomplete code, the list entry's own article is used
					// instead of the map lookup by rowid.
					if ((elemCart.articolo != null) && (elemCart.articolo.isCodiceNonCompleto())) {
						elemCartWithArticolo = elemCart;
					} else {
						elemCartWithArticolo = _cart.getArticoloFromMap(elemCart.rowid);
					}

					WInputView.StrutturaArticolo.Articolo articolo = elemCartWithArticolo.articolo;

					View rowWithBorderLayout = convertView.findViewWithTag("ROW");
					if (rowWithBorderLayout != null) {
						if (rowWithBorderLayout instanceof RowLayoutWithBorder) {

							if (riga.isSelected) {
								((RowLayoutWithBorder) rowWithBorderLayout).showBorder(true);

								// The dialog or keypad is opened from the draw callback of the
								// selected row, once it has been laid out. It then clears the
								// adapter's auto-show flag when the adapter is a CartAdapter.
								if (riga.showIMEOrDialogTaglie) {
									final ViewHolder holder1 = holder;

									Runnable drawRunnable = new Runnable() {

										@Override
										public void run() {
											if (articolo.isATaglie()) {
												//Richiama dialog
												showDialogTaglie(holder1.cartInputView, elemCart, articolo);
											} else {
												if (articolo.isAPesoNetto())
													holder1.cartInputView.openCustomIMEColli();
												else
													holder1.cartInputView.openCustomIMEQuantita();

											}

											if (CommonAdapter.this instanceof CartAdapter) {
												((CartAdapter) CommonAdapter.this).resetShowAutoOnGetView();
											}
										}

									};

									((RowLayoutWithBorder) rowWithBorderLayout).setDrawRunnable(drawRunnable);
								} else
									((RowLayoutWithBorder) rowWithBorderLayout).setDrawRunnable(null);
							} else {
								((RowLayoutWithBorder) rowWithBorderLayout).showBorder(false);
								((RowLayoutWithBorder) rowWithBorderLayout).setDrawRunnable(null);
							}
						}
					}

					if (articolo.isATaglie()) {

						holder.cartInputView.setPropertiesByArticolo(articolo);

					} else {

						holder.cartInputView.setPropertiesByArticolo(articolo);
					}

					if (elemCart != null) {

						final int positionFinal = position;
						final ViewHolder holder1 = holder;

						Runnable changeRunnable = new Runnable() {

							@Override
							public void run() {
								String quanStr = null, colStr = null;

								Double quantitaPrecedente = 0.0;
								Double colliPrecedenti = 0.0;
								try {
									quantitaPrecedente = elemCart.getQuantita();
									// Commas become dots so Double.parseDouble accepts a decimal
									// comma, e.g. "1,5" parses as 1.5.
									quanStr = holder1.cartInputView._quantita.getText().toString().replace(',', '.');
									elemCart.setQuantita(Double.parseDouble(quanStr));
								} catch (Exception e) {
									int quantitaVuota = 0;

									// A null or unparseable non-empty text is rewritten to "0" in
									// the field, while an empty field is left empty; in both cases
									// the stored quantity becomes 0.
									if (quanStr == null || quanStr.length() != 0)
										holder1.cartInputView.setQuantitaText("" + quantitaVuota);

									elemCart.setQuantita(quantitaVuota);
								}

								try {
									colliPrecedenti = elemCart.getColli();
									colStr = holder1.cartInputView._colli.getText().toString();
									elemCart.setColli(Double.parseDouble(colStr));
								} catch (Exception e) {
									int colliVuoti = 0;

									if (colStr == null || colStr.length() != 0)
										holder1.cartInputView.setColliText("" + colliVuoti);

									elemCart.setColli(colliVuoti);
								}

								// If the cart event returns false, the previous quantity and colli
								// are restored, so a rejected edit leaves the cart entry
								// unchanged.
								boolean callEventvalue = _cart.callCartQtaSprixEvent(positionFinal);

								if (!callEventvalue) {
									elemCart.setQuantita(quantitaPrecedente);
									elemCart.setColli(colliPrecedenti);
								}

								holder1.cartInputView.setPrezzoText(elemCart.getPrezzoString(_arPrzFormato));


								// Negative colli are clamped to 0 after the event has run, so the
								// event itself can still see the negative value.
								if (elemCart.getColli() < 0)
									elemCart.setColli(0);

								SprixCartValue cartvalue = _cart.getArticoloFromMap(elemCart.rowid);

								// A corpo articles never keep a quantity above 1; for example, 3
								// becomes 1.
								if (cartvalue != null && cartvalue.articolo.isACorpo() && elemCart.quantita > 1)
									elemCart.setQuantita(1);

								_cart.callChangeRunnables(true, false);
							}

						};

						holder.cartInputView.setChangeRunnable(changeRunnable);

						holder.cartInputView.setQuantitaText(elemCart.getQuantitaString());
						holder.cartInputView.setColliText(elemCart.getColliString());
						holder.cartInputView.setPrezzoText(elemCart.getPrezzoString(_arPrzFormato));
					} else {
						holder.cartInputView.setQuantitaText("0");
					}

				}

				// Storing the bound row lets holder users read the values currently displayed.
				holder.valori = riga;
				if (!isTitleRowSet && showtype == 3) {
					isTitleRowSet = true;
				}
			}
			return convertView;
		}
		
		/*
		 * Custom methods for WList
		 */
		public abstract String getQuery();
		public abstract void updateCursor(SQLiteCursor cursor,int newRowCount);
		public abstract String[] getNomeCampoAndNomeColonnaFromDescrizioneCampo(String descrizioneCampo);
		public abstract MxDBObject getPropCampoFromDescrizioneCampo(String descrizioneCampo);
		public abstract HashMap<String, MxDBObject> getPropCampi();
		public abstract boolean isCampoTestuale(MxDBObject campo);
		public abstract String createQueryGroupBy(String nomeCampoSelectAndGroupBy,String filtroVeloce,String ordColonna,boolean asc);		
		public abstract String createQueryWithCountAndMinAndMax(String descrizioneCampo,String filtroVeloce);				
		public abstract int getCampoPropMaxCar(int i);
		public abstract String getTipoColonnaCampo(int i);
		public abstract String getCampoForRowIcon();
	}

	/**
	 * Row click callback. The run(View, int, int) variant carries the list position and an
	 * operation id: 0 does nothing, 1 shows info, 2 shows sizes.
	 */
	public abstract class ClickRunnable implements Runnable {

		@Override
		public void run() {

		}
        public abstract void run(View view, int listPosition, int opId);

        public ClickRunnable() { }

	}
	
	/**
	 * 
	 * class to handle row data - extends {@link android.widget.ArrayAdapter ArrayAdapter}<p>
	 * Rows are read from the SQLite database through SQL queries built from the list fields, or from the Sprix runtime.
	 * 
	 */
	public class CustomAdapter extends CommonAdapter {
	
		ArrayList<Riga> righe;
		ArrayList<String> _campiRigaDescList;
		ArrayList<String> _campiRigaImmagine;

		ViewHolder holder;
		private int _numCampi;
		private int 		_numRigheSprix;		
		private int 		_numRighe;
		private String 	_arcFieldForRowIcon;
		private String _userIdLista;
		private String _query;
		private String _queryStart;
		private boolean _queryStartHasWhere;
		private String _queryStartFrom;
		private SQLiteCursor _cursor;
		private boolean _eseguiCursorSprixFillArchTableExt;
		private String _sNomeTabellaEstesa="";
		private boolean TYPE_DYN_EXT_ADAPTER;
		private HashMap _propCampi;
		
		/**
		 * Without eseguiEstensioneTabella, _query stays empty, so getItem gets every row from the
		 * Sprix ROW event. With it, the runtime prepares the extension table and rows are read
		 * from it by SQL.
		 */
		public CustomAdapter(Context context,ArrayList<String> campiRigaDescList, ArrayList<Riga> righe, String userIdLista, int numCampi, int numRighe , String arcFieldForRowIcon, boolean eseguiEstensioneTabella, ArrayList<String> campiRigaImmagine){
			super(context, 0, righe);
			this._campiRigaDescList = campiRigaDescList;
			this._query = "";
			this._queryStartHasWhere = false;
			this._queryStart = "";
			this._queryStartFrom = "";
			this._eseguiCursorSprixFillArchTableExt = false;
			this.righe = righe;				
			this._userIdLista = userIdLista;
			this._numCampi = numCampi;
			this._numRigheSprix = numRighe;
			this._numRighe = _numRigheSprix;
			this._campiRigaImmagine = campiRigaImmagine;
			this._arcFieldForRowIcon = arcFieldForRowIcon;
			if(eseguiEstensioneTabella){
				String arcname = "";
				this._sNomeTabellaEstesa = "__"+arcname+"_EXT_"+_userIdLista+"__";
				String sNomeCampoRowId = "";
				String sEtichettaSprixFetch = MxRuntime.getLabelFromEvent("ROW", _userIdLista);
				String sEtichettaSprixFiltroDati = "";
				MxRuntime.getRuntime().cursorSprixPrepareArchTableExt(_handleId, arcname, true, _sNomeTabellaEstesa, sNomeCampoRowId, sEtichettaSprixFetch, sEtichettaSprixFiltroDati);	
				MxRuntime.ListExtension ext = MxRuntime.getRuntime().getListExtension(_handleId);
				setListExtension(ext);
				TYPE_DYN_EXT_ADAPTER = true;
				_eseguiCursorSprixFillArchTableExt = true;
				setPropCampi();
				setQuery();
			}
		}
		
		/**
		 * Builds column metadata keyed by column name. Each type string is "TYPE" or "TYPE,DEC":
		 * "X,2" gives type X with 2 decimals. A non-numeric DEC keeps 0, and three or more tokens
		 * keep "STRINGA" and 0. Reads the outer _numField and _campiRigaTpFld, which must be
		 * filled before this constructor runs.
		 */
		private void setPropCampi(){
			this._propCampi = new HashMap();
			for(int j=0;j<_numField;j++){
           		String tipoCampoDb="STRINGA";
           		int numDecCampoDb=0;
           		String tipo = _campiRigaTpFld.get(j);
           		StringTokenizer tokenizer = new StringTokenizer(tipo,",");
           		if(tokenizer.countTokens()==1){
           			tipoCampoDb=tokenizer.nextToken();           			
           		}
           		else if(tokenizer.countTokens()==2){
           			tipoCampoDb=tokenizer.nextToken();
           			try{
           				int num=Integer.parseInt(tokenizer.nextToken());
           				numDecCampoDb=num;
           			}catch(Exception e){}           			
           		}
           		MxDBObject prop = new MxDBObject();
           		String nomeColonna = _getColumnNameFromFieldIndex((j+1));
        		prop.setPropertyValue("NomeColonna", nomeColonna);
        		prop.setPropertyValue("TipoColonna", tipoCampoDb);
        		prop.setPropertyValue("NumDecColonna", numDecCampoDb+"");
        		_propCampi.put(nomeColonna,prop);
			}
		}
		
		

			
		@Override
		public String getQuery(){
			return _query;
		}
		
		/**
		 * Only the extension-table adapter gets a query. _queryStart is the fixed base that
		 * resetQuery and _createQuery start from, so filters and ordering are rebuilt each time
		 * instead of piling up on the previous query.
		 */
		private void setQuery(){
			if(TYPE_DYN_EXT_ADAPTER){
				String from = " FROM "+_sNomeTabellaEstesa;
				_query = "SELECT rowid, *"+from;
				_queryStartFrom = from;
				_queryStart = new String(_query);
				//query additionale aggiunta a partire dalla costante che riparte sempre uguale (questo è fondamentale)
				String orderby = "";
				if(orderby.length()>0){
					_query +=" ORDER BY "+orderby;	
				}
			}
			_queryStart = _query;
		}
		
		@Override
		public boolean isCampoTestuale(MxDBObject campo){
			return true;
		}
		
		@Override
		public HashMap<String, MxDBObject> getPropCampi(){
			return _propCampi;
		}
		
		@Override
		public void updateCursor(SQLiteCursor cursor,int newRowCount){
			this._cursor = cursor;
			this._numRighe = newRowCount;
		}
		
		public void resetQuery(){
			_query = _queryStart;
		}
		
		@Override
		public String[] getNomeCampoAndNomeColonnaFromDescrizioneCampo(String descrizioneCampo){
			String ordFld="";
			String ordColName="";
			int ordFieldSelectedIndex = -1;
			if(descrizioneCampo!=null && descrizioneCampo.length()>0){
				int i=0;
				for (String des : _campiRigaDescList) {
					if(descrizioneCampo.equals(des)){
						ordFieldSelectedIndex = i;
						break;
					}
					i++;
				}
			}
			if (ordFieldSelectedIndex!=-1){
				//NB WList usa indici "fissi" di base 1 per identificare i campi,più semplice di quelli di indici sprix che sono di base 0  (non sempre)
				ordColName=getColumnNameFromFieldIndex((ordFieldSelectedIndex)+1);
				ordFld=ordColName;
			}
			String temp[] = {ordFld,ordColName};
			return temp;
		}
		
		@Override
		public MxDBObject getPropCampoFromDescrizioneCampo(String descrizioneCampo){
			String nomecampo = getNomeCampoAndNomeColonnaFromDescrizioneCampo(descrizioneCampo)[0];
			HashMap<String, MxDBObject> propcampi = getPropCampi();
			if(propcampi!=null){
				return getPropCampi().get(nomecampo);
			}
			return null;
		}
		
		/**
		 * Builds SELECT ... [WHERE] [GROUP BY] [ORDER BY] on top of _queryStart. The WHERE is
		 * "(category) AND (quick filter)" when both are non-empty, otherwise whichever one is
		 * non-empty. In group-by mode only the sort column is selected, e.g. "SELECT _WLNMFLD_2
		 * FROM <table> WHERE ... GROUP BY _WLNMFLD_2 ORDER BY ... ASC".
		 */
		public String _createQuery(String filtroVeloce, String descrizioneCampo, boolean asc, boolean isSelectOneFieldWithGroupBy){
			int ordFieldSelectedIndex = -1;
	    	String orderby="";
	    	String filtroCategoria=getFilterDBFromFilterCategory();
			String where=filtroCategoria;
			String filtroVeloce1 = getFilterDBFromFilterUser(filtroVeloce, (HashMap)getPropCampi(), true,false);
			if(filtroCategoria.length()>0 && filtroVeloce1.length()>0){
				where="("+filtroCategoria+") AND ("+filtroVeloce1+")";
			}
			else if(!(filtroCategoria.length()>0)){
				where=filtroVeloce1;
			}
			
			if(descrizioneCampo!=null && descrizioneCampo.length()>0){
				int i=0;
				for (String des : _campiRigaDescList) {
					if(descrizioneCampo.equals(des)){
						ordFieldSelectedIndex = i;
						break;
					}
					i++;
				}
			}
			String ordColName = "";
			if (ordFieldSelectedIndex!=-1){
				//NB WList usa indici "fissi" di base 1 per identificare i campi,più semplice di quelli di indici sprix che sono di base 0  (non sempre)
				ordColName=getColumnNameFromFieldIndex((ordFieldSelectedIndex)+1);
				String ordFld=ordColName;
				if(ordColName!=null && !ordColName.equals("")){
					MxDBObject campo = getPropCampi().get(ordFld);
					// ORDER BY uses the name from getColumnNameWithoutAccents, while SELECT and
					// GROUP BY use the raw column name.
					String ordColumnName = getColumnNameWithoutAccents(campo);
					orderby=ordColumnName;	
					if(asc){
						orderby+=" ASC";
					}
					else{
						orderby+=" DESC";
					}
				}
			}
			String query;
			if(isSelectOneFieldWithGroupBy){
				query="SELECT "+ordColName;		
				query += (_queryStartFrom);
			}
			else{
				query = new String(_queryStart);
			}
			if(where.length()>0){
				if(_queryStartHasWhere){
					query+=" AND ("+where+")";
				}
				else{
					query+=" WHERE "+where;
				}
			}
			if(isSelectOneFieldWithGroupBy){
				query+=" GROUP BY "+(ordColName);
			}				
			if(orderby.length()>0){
				query+=" ORDER BY "+orderby;		
			}
			return query;
		}
		
		@Override
		public String createQueryGroupBy(String nomeCampoSelectAndGroupBy,String filtroVeloce,String ordColonna,boolean asc){
			return _createQuery(filtroVeloce,nomeCampoSelectAndGroupBy,asc,true);
		}
		
		public String createQuery(String filtroVeloce, String descrizioneCampo, boolean asc){
			return _createQuery(filtroVeloce,descrizioneCampo,asc,false);		
		}
		
		/**
		 * Only stores the query; update() is what runs it against the database.
		 */
		public void updateQuery(String filtroVeloce, String descrizioneCampo, Boolean asc){
			String creaQueryWithOrderBy = createQuery(filtroVeloce, descrizioneCampo, asc);
			_query = creaQueryWithOrderBy;	
			if(Preferences.getInstance().getLogEnabled()){
				Log.e("PM_WLISTCOMPONENTVIEW", "Modifica query: "+_query);
			}
		}	
	
		@Override
		public String createQueryWithCountAndMinAndMax(String descrizioneCampo, String filtroVeloce){
			return _queryStart;
		}
		
		@Override
		public int getCampoPropMaxCar(int i){
			return -1;
		}
		
		@Override
		public String getTipoColonnaCampo(int i){
			return "STRINGA";
		}
		
		@Override
		public String getCampoForRowIcon(){
			return _arcFieldForRowIcon;
		}
			
		/**
		 * A negative row count is shown as an empty list.
		 */
		@Override
		public int getCount() {
			int rows = _numRighe;
			if(rows<0){
				rows = 0;
			}
			return rows;
		}
		
		/**
		 * Setting the same adapter again makes the list or grid rebuild its rows. With the flag
		 * set, the runtime refills the extension table between showing and hiding the progress
		 * indicator, then the current query runs again so the row count matches the new table.
		 */
		public void update(final boolean eseguiCursorSprixFillArchTableExtIfTrue){
			if (isListView()){
				ListAdapter adapter = getListView().getAdapter();
				getListView().setAdapter(adapter);
			} else {
				ListAdapter adapter = getGridView().getAdapter();
				getGridView().setAdapter(adapter);
			}
			if(eseguiCursorSprixFillArchTableExtIfTrue==true && _eseguiCursorSprixFillArchTableExt){
				GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
				    	showProgress();						
					}
				});
				// Fills rows 0.._numRigheSprix. This runs on the calling thread, and only the
				// progress calls are posted to the UI thread.
				MxRuntime.getRuntime().cursorSprixFillArchTableExt(_handleId,0,_numRigheSprix);
				GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
				    	hideProgress();						
					}
				});
				_cursor = execQueryOnDb(context, GlobalSettings.DB_PATH, _query);
				_numRighe = cursor.getCount();
			}
			else if(_eseguiCursorSprixFillArchTableExt){
				_cursor= execQueryOnDb(context, GlobalSettings.DB_PATH, _query);
				_numRighe = cursor.getCount();
			}
			notifyDataSetChanged();
			
		}
		
		/**
		 * Builds the row layout once per recycled view and keeps its ViewHolder in the view tag.
		 * Rows get 8dp top and bottom padding.
		 */
		public View getViewOld(int position, View convertView, ViewGroup parent){
	
			if (convertView == null) {
				ArrayList<OutputView> campi;
				
				LinearLayout rowLayout = new LinearLayout(context);
				rowLayout.setOrientation(LinearLayout.VERTICAL);
		        final int listRowLeftPaddingPx = GlobalUtils.dp2px(context, 0);
		        final int listRowTopPaddingPx = GlobalUtils.dp2px(context, 8);
		        final int listRowRightPaddingPx = GlobalUtils.dp2px(context, 0);
		        final int listRowBottomPaddingPx = GlobalUtils.dp2px(context, 8);
		        rowLayout.setPadding(listRowLeftPaddingPx, listRowTopPaddingPx, listRowRightPaddingPx, listRowBottomPaddingPx);
		        if (GlobalSettings.colorDebugGuiMode)
		        	rowLayout.setBackgroundColor(Color.BLUE);
		
		        // Attribute used to retrieve attribute values.
		        TypedValue typedValue = new TypedValue();
	
				convertView = rowLayout;
				campi = new ArrayList<OutputView>();
				holder = new ViewHolder();				
				for (int i = 0; i < _numCampi; i++) {
					OutputView campo = new OutputView();
					campo.useMatchParent();
					boolean iscampoRigaImmagine=false;
					// A field is shown as an image only when _campiRigaImmagine has at least
					// getNumCampi() entries and its entry is "S".
					if(GlobalSettings.isCampoImmagineInLista && _campiRigaImmagine.size()>=getNumCampi() && _campiRigaImmagine.get(i).compareTo("S")==0){
						iscampoRigaImmagine=true;
					}
					campo.init(getListView(),iscampoRigaImmagine);
					rowLayout.addView(campo.getOutputLayout());
					campi.add(campo);

				}

				holder.campiTextView = campi;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();			
			}

			Riga riga = getItem(position);		
			for (int i = 0; i < _numCampi; i++) {
				// An empty description hides the label, while a null description goes through
				// setText.
				if(_campiRigaDescList.get(i)!=null && _campiRigaDescList.get(i).isEmpty()){
					holder.campiTextView.get(i).getLabelView().setVisibility(View.GONE);
				}
				else{
					((TextView)holder.campiTextView.get(i).getLabelView()).setText(_campiRigaDescList.get(i));					
				}
				((TextView)holder.campiTextView.get(i).getOutputObject()).setText(riga.campiRiga.get(i));
			}
			holder.valori = riga;			
			return convertView;
			
		}
		
		public void setNumRighe(int numRighe){
			this._numRigheSprix = numRighe;
			this._numRighe = _numRigheSprix;
		}
		
		/**
		 * Field indices are 1-based: 1 -> "_WLNMFLD_1".
		 */
		public String _getColumnNameFromFieldIndex(int indice) {
			return "_WLNMFLD_"+indice;
		}

		public String getColumnNameFromFieldIndex(int indice) {
			return _getColumnNameFromFieldIndex(indice);
		}
		
		public String getIcoColumnName(){
			return "_WLVALICO";
		}				

		/**
		 * Three sources: an empty cursor gives a row of empty strings, a cursor reads the
		 * _WLNMFLD_n columns, and no query means one run of the Sprix ROW event per row.
		 */
		@Override
		public Riga getItem(int position) {
			long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
			Riga riga;
			if(_query.length()>0){	
				if(_cursor==null){
					ArrayList<String> valori = new ArrayList<String>();
					for (int i=0;i<_numCampi;i++){
						valori.add("");
					}
					riga = new Riga(valori);				
				}	
				else{					
					_cursor.moveToPosition(position);
					ArrayList<String> valori = new ArrayList<String>();
					for (int i=0;i<_numCampi;i++){						
						// With mProprietaLista, display position i is mapped to its initial index,
						// so reordered columns still read their own data column. Type and format
						// are still taken by display position i.
						int indiceOrd = i;
						if(mProprietaLista!=null){
							ProprietaElementoLinea fromIndice = mProprietaLista.getElementoFromIndice(i, false, false);
							if(fromIndice!=null){
								indiceOrd = fromIndice.getIndiceIniziale();
							}
						}
						int columnIndex = _cursor.getColumnIndex(getColumnNameFromFieldIndex(indiceOrd+1));
						if(columnIndex!=-1){		
							Object value = getFieldValue(_cursor, columnIndex);			
				       		String tipoCampoDb="STRINGA";
				       		int numDecCampoDb=0;
				       		String tipo = _campiRigaTpFld.get(i);
				       		StringTokenizer tokenizer = new StringTokenizer(tipo,",");
				       		if(tokenizer.countTokens()==1){
				       			tipoCampoDb=tokenizer.nextToken();				       			
				       		}
				       		else if(tokenizer.countTokens()==2){
				       			tipoCampoDb=tokenizer.nextToken();
				       			try{
				       				int num=Integer.parseInt(tokenizer.nextToken());
				       				numDecCampoDb=num;
				       			}catch(Exception e){}				       			
				       		}
				       		String format=_campiRigaFmtVal.get(i);
							String el = WListComponentView.getGuiStringFromArcFieldValue(value, tipoCampoDb, numDecCampoDb, format);
							valori.add(el);
						}
						else{
							valori.add("");
						}
					}
					riga = new Riga(valori);
					//gestione del campo per l'icona associata al record
					if (getCampoForRowIcon()!=null && getCampoForRowIcon().length()>0){
							// The icon is read from the _WLVALICO column only when a row-icon
							// field is configured. A missing column gives "".
							int columnIndex = _cursor.getColumnIndex(getIcoColumnName());						
							if(columnIndex!=-1){
								String value = _cursor.getString(columnIndex);
								riga.campoIcona = value;
							}
							else{
								riga.campoIcona ="";
							}
					}
				}
			}
			else{
				// The row number is passed 1-based (position 0 -> 1). Slot 2153 is cleared before
				// the event, so a row that sets no icon does not show the previous row's one.
				MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 1889, 0, 0, 0, position+1);
				MxRuntime.getRuntime().setVarStruSprixString(lpm, 2153, 0, 0, 0, "");
				MxRuntime.getRuntime().eseguiEventoSprixCollage("ROW", _userIdLista, _handleId);
				ArrayList<String> valori = new ArrayList<String>();
				MxRuntime.ValVarStructList vsl = new MxRuntime.ValVarStructList();
				for (int i=0;i<_numCampi;i++){
					// Field values are read 1-based: field i comes from slot 1888 at index i+1.
					MxRuntime.getRuntime().getVarStruSprixString(lpm, 1888, i+1, 0, 0, vsl);
					valori.add(vsl.getString(1888, i+1, 0, 0));
				}
				riga = new Riga(valori);
				//gestione del campo per l'icona associata al record
				if (getCampoForRowIcon()!=null && getCampoForRowIcon().length()>0){
						MxRuntime.getRuntime().getVarStruSprixString(lpm, 2153, 0, 0, 0, vsl);
						String pathFileIcona = vsl.getString(2153, 0, 0, 0);
						riga.campoIcona = pathFileIcona;
				}
			}
	        return riga;
		}
	
	}

	/**
	 * Rows come from _righe. Each item's Riga is looked up in _cart by rowid, so the list handed
	 * to the superclass stays empty.
	 */
	private class CartAdapter extends CustomAdapter{
		
		private boolean _showIMEOrDialogTaglieOnGetView;
		private ArrayList<SprixCartValue> _righe;
		int _editingPosition;
		
		public CartAdapter(Context context, ArrayList<String> campiRigaDescList, ArrayList<SprixCartValue> righe, String userIdLista,
				int numCampi, int numRighe, String arcFieldForRowIcon, boolean eseguiEstensioneTabella, ArrayList<String> campiRigaImmagine){
			super(context,campiRigaDescList,new ArrayList<Riga>(),userIdLista,numCampi,numRighe,arcFieldForRowIcon,eseguiEstensioneTabella,campiRigaImmagine);
			_showIMEOrDialogTaglieOnGetView = false;
			_editingPosition = -1;				
			setCart(righe);
		}	
		
		@Override
		public Riga getItem(int position) {
			ArrayList<String> valori = new ArrayList<String>();
			SprixCartValue cv = _righe.get(position);
			Riga riga = _cart.getArticoloFromMap(cv.rowid).riga;			
			if (riga!=null){
				if (position==_editingPosition){
					riga.isSelected=true;
					if (_showIMEOrDialogTaglieOnGetView){
						riga.showIMEOrDialogTaglie=true;
					}
					else{
						riga.showIMEOrDialogTaglie=false;
					}
				}
				else{
					riga.isSelected=false;
				}
			}
			return riga;
		}
		
		
		@Override
		public int getCount(){
			int count = super.getCount();
			return (count);
		}		

		private void setCart(ArrayList<SprixCartValue> righe){
			this._righe = righe;
		}		
		
		public void resetEditingPosition(){
			setEditingPosition(-1);
		}
		
		/**
		 * -1 means no row is being edited.
		 */
		public void setEditingPosition(int position){
			this._editingPosition = position;
		}
		
		/**
		 * Takes effect the next time getItem builds the editing row.
		 */
		public void setShowAutoOnGetView(){
			this._showIMEOrDialogTaglieOnGetView = true;
		}
		
		public void resetShowAutoOnGetView(){
			this._showIMEOrDialogTaglieOnGetView = false;
		}
		
		public int getEditingPosition(){
			return _editingPosition;
		}	
	}
    
    public static class CartOutputLayout extends LinearLayout {
        
        private Context _context;
        private ViewGroup _layout;
        private StepperQuantitaCarrello _stepperquantita;
        
        boolean _useHighLightColor=false;
        int _highLightColor=-1;
        
        private ImageButton _imageButton, _oldImageButton;
        private TextView _textView, _oldTextView;
        boolean _showIcon=false, _showOldIcon=false;
        
        public CartOutputLayout(Context context) {
            super(context);
            this._context = context;
            Button b = new Button(context);
            b.setText("Carrello");
            this.setOrientation(VERTICAL);
            LinearLayout layoutImage = new LinearLayout(context);
            layoutImage.setOrientation(HORIZONTAL);
            ImageButton imageButton = new ImageButton(context);
            Drawable drawable = WInputView.getDrawableFromIcoName( "12" );
            imageButton.setImageDrawable(drawable);
            imageButton.setBackgroundColor(Color.TRANSPARENT);
            ImageButton ib = new ImageButton(context);
            Drawable drawable2 = WInputView.getDrawableFromIcoName( "12" );
            ib.setImageDrawable(drawable2);
            ib.setBackgroundColor(Color.TRANSPARENT);
            TextView oldText = new TextView(context);
            LinearLayout.LayoutParams oldTextLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Le seguenti due linee rendono la TextView centrata in layoutImage
            oldTextLP.gravity = Gravity.CENTER;
            oldText.setLayoutParams(oldTextLP);
            TextView t = new TextView(context);
            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Le seguenti due linee rendono la TextView centrata in layoutImage
            textLP.gravity = Gravity.CENTER;
            t.setLayoutParams(textLP);
            
            // Left to right: old text, icon, current text. The fields below refer to these views,
            // not to the unattached imageButton.
            layoutImage.addView(oldText);
            layoutImage.addView(ib);
            layoutImage.addView(t);
            
            final StepperQuantitaCarrello stepperQuantita = new StepperQuantitaCarrello(context);
            LinearLayout layoutStepp = new LinearLayout(context);
            layoutStepp.addView(stepperQuantita.getStepper());
            
            this.addView(layoutImage);
            this.addView(layoutStepp);
            
            // This is the default action for the icon only, until setOnClickRunnable installs its
            // own listener.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = "Carrello";
                    String message = "Premuto pulsante Carrello";
                    GuiHandler.getInstance().vimsgMobileJava( 1L, title, message, null );
                }
            };
            
            ib.setOnClickListener(clickListener);
            
            this._layout = this;
            this._oldTextView = oldText;
            this._oldImageButton = imageButton;
            this._imageButton = ib;
            this._textView = t;
            this._stepperquantita = stepperQuantita;
            // The stepper starts hidden. Only setText can make it visible.
            this._stepperquantita.setVisibility(INVISIBLE);
            // The stepper is linked to the same TextView used by setText and setNumCar, so both
            // work on one text.
            this._stepperquantita.setTextView(_textView);
            this._stepperquantita.addEventi();
            
            GlobalUtils.cambiaDimensioneTestoTextView(_textView, android.R.style.TextAppearance_Medium, Float.parseFloat("1.5"));
        }
        
        public void setCart(Cart cart, CartOutputLayout cartoutputTotale) {
            _stepperquantita.setCart(cart, cartoutputTotale);
        }
        
        void setRowId(long rowid) {
            _stepperquantita.setRowId(rowid);
        }
        
        /**
         * This replaces the default message listener on the icon and also makes the text
         * clickable. A null runnable leaves both listeners unchanged.
         */
        public void setOnClickRunnable(final Runnable clickRunnable) {
            if(clickRunnable!=null) {
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        clickRunnable.run();
                    }
                };
                this._imageButton.setOnClickListener(clickListener);
                this._textView.setOnClickListener(clickListener);
            }
        }
        
        private View getView() {
            return _layout;
        }
        
        public void setImageButtonFocusable(boolean focusable) {
            this._imageButton.setFocusable(false);
            this._oldImageButton.setFocusable(false);
        }
        public void setImageButtonClickable(boolean clickable) {
            this._imageButton.setClickable(clickable);
            this._oldImageButton.setClickable(false);
        }
        
        /** Specifica un'eccezione al funzionamento di default: usa un colore specifico per l'icona/testo */
        public void setHighLightColor() {
            int highLightColor = getContext().getResources().getColor(net.brileria.passmobile.R.color.colorMexalGreen2);
            this._textView.setTextColor(highLightColor);
            this._useHighLightColor=true;
            this._highLightColor = getContext().getResources().getColor(net.brileria.passmobile.R.color.colorMexalGreen2);
        }
        
        public void setOldText(String oldText, boolean showOldText, boolean showOldIcon) {
            this._showOldIcon=showOldIcon;
            this._oldTextView.setText(oldText);
            if(showOldText) this._oldTextView.setVisibility(VISIBLE);
            else this._oldTextView.setVisibility(INVISIBLE);
            // The current and old icon are the same button (_imageButton). Whichever of setOldText
            // or setText runs last decides its colour. For example, setText(..., true, ...) then
            // setOldText(..., true) leaves the icon unfiltered.
            if(showOldIcon) {
                this._imageButton.setVisibility(VISIBLE);
                setImageButtonColor(false);
            }
            else {
                if (_showIcon) {
                    setImageButtonColor(true);
                } else {
                    this._imageButton.setVisibility(INVISIBLE);
                }
            }
        }
        
        /**
         * This has an effect only after setHighLightColor. Without it the icon keeps whatever
         * colour filter it already had.
         */
        private void setImageButtonColor(boolean highLightColor) {
            if(this._useHighLightColor) {
                if(highLightColor) this._imageButton.setColorFilter(_highLightColor);
                else this._imageButton.clearColorFilter();
            }
        }
        
        public void setNumCar(int numCar) {
            OutputView.setNumCar(_textView, numCar, "0");
        }
        
        public CharSequence getText() {
            return this._textView.getText();
        }
        
        /**
         * This only ever hides the stepper and never shows it. For example, colli 0,
         * numeroArticoli 1 and isacorpo false leave it as it is, while numeroArticoli 2 hides it.
         */
        public void checkStepperVisibility(double colli, int numeroArticoli, boolean isacorpo) {
            if((colli > 0) || (numeroArticoli > 1) || isacorpo)
                this._stepperquantita.setVisibility(INVISIBLE);
        }
        
        public void setText(String text, boolean showText, boolean showIcon, double colli) {
            this._showIcon = showIcon;
            this._textView.setText(text);
            if(showText) this._textView.setVisibility(VISIBLE);
            else this._textView.setVisibility(INVISIBLE);
            if(showIcon) {
                this._imageButton.setVisibility(VISIBLE);
                if(_useHighLightColor) this._stepperquantita.setVisibility(VISIBLE);
                setImageButtonColor(true);
            }
            else {
                // The icon is shared with setOldText. It stays visible while the old icon is
                // wanted, reverting to its plain colour, and is hidden only when neither flag asks
                // for it.
                if (_showOldIcon) {
                    setImageButtonColor(false);
                } else {
                    this._imageButton.setVisibility(INVISIBLE);
                    this._stepperquantita.setVisibility(INVISIBLE);
                }
            }
            // A positive colli always hides the stepper, overriding the VISIBLE set above. So the
            // stepper shows only when showIcon is true, highlight mode is on and colli is 0 or
            // less.
            if(colli > 0) this._stepperquantita.setVisibility(INVISIBLE);
        }
    }

    class CartInputLayout extends LinearLayout {
        public static final int OP_ID_INFO = 1;
        public static final int OP_ID_TAGLIE = 2;
        private WInputView _colliInputView, _quantitaInputView;
        private EditTextCustomIME _colli, _quantita;
        private Context _context;
        private ViewGroup _layout;
        private ImageButton _taglie;
        private ImageButton _info;
        private TextView _prezzo;
        private Runnable _changeRunnable;
        private ClickRunnable _clickRunnable;
        private int _listPosition = -1; // Per callClickRunnable
        private boolean _isColliEditable = true, _isQuantitaEditable = true;
        private OutputView _codiceStruttOutputView;

        /**
         * --------------- Costruttore ---------------
         */
        public CartInputLayout(Context context) {
            super(context);
            _context = context;
            // ----- Layout -----
            this.setOrientation(LinearLayout.VERTICAL);
            LinearLayout layoutCodiceStrutt = new LinearLayout(context);
            layoutCodiceStrutt.setOrientation(LinearLayout.VERTICAL);
            OutputView outputViewCodiceStrutt = new OutputView();
            outputViewCodiceStrutt.useMatchParent();
            outputViewCodiceStrutt.init(layoutCodiceStrutt, false);
            layoutCodiceStrutt.addView(outputViewCodiceStrutt.getOutputLayout());
            ((TextView)outputViewCodiceStrutt.getLabelView()).setText("Codice strutt.");
            ((TextView)outputViewCodiceStrutt.getOutputObject()).setEllipsize(TextUtils.TruncateAt.START);
            LinearLayout layoutColliQta = new LinearLayout(context);
            layoutColliQta.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout layoutPrezzoInfo = new LinearLayout(context);
            layoutPrezzoInfo.setOrientation(LinearLayout.HORIZONTAL);
            // ----- Colli/Quantità -----
            WInputView inputViewColli = new WInputView();
            final boolean useCustomIME = true;
            if (useCustomIME)
                inputViewColli.useCustomIME();
            inputViewColli.init(this);
            inputViewColli.setProp("_WIDES$", 0, 0, 0, "Colli");
            inputViewColli.setPropLenCar(4);

            WInputView inputViewQta = new WInputView();
            if (useCustomIME)
                inputViewQta.useCustomIME();
            inputViewQta.init(this);
            inputViewQta.setProp("_WIDES$", 0, 0, 0, "Quantità");
            inputViewQta.setPropLenCar(4);
            EditTextCustomIME colli = (EditTextCustomIME) inputViewColli.getInputObject();
            layoutColliQta.addView(inputViewColli.getInputLayout());
            EditTextCustomIME quantita = (EditTextCustomIME) inputViewQta.getInputObject();
            layoutColliQta.addView(inputViewQta.getInputLayout());
            // ----- Pulsante Taglie -----
            ImageButton taglie = new ImageButton(context);
            WInputView.setImageButtonIco(taglie, "tshirt", null);
            taglie.setBackgroundColor(Color.TRANSPARENT);
            LayoutParams taglieLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            taglie.setLayoutParams(taglieLP);
            // The button cannot take focus from the input fields but still receives clicks.
            taglie.setFocusable(false);
            layoutColliQta.addView(taglie);
            // ----- Pulsante info -----
            ImageButton info = new ImageButton(context);
            info.setImageResource(net.brileria.passmobile.R.drawable.ic_info_outline_black_24px);
            info.setBackgroundColor(Color.TRANSPARENT);
            info.setFocusable(false);
            // ----- Prezzo -----
            OutputView outputViewPrezzo = new OutputView();
            outputViewPrezzo.init(this, false);
            ((TextView)outputViewPrezzo.getLabelView()).setText("Prezzo");
            outputViewPrezzo.setNumCar(8, true);
            TextView prezzo = (TextView) outputViewPrezzo.getOutputObject();
            ViewGroup.LayoutParams prezzoLP = outputViewPrezzo.getOutputLayout().getLayoutParams();
            // Weight 1 lets the price fill the row beside the info button. It is applied only when
            // the params are LinearLayout params.
            if (prezzoLP != null && prezzoLP instanceof LayoutParams) {
                LinearLayout.LayoutParams prezzoLLP = (LinearLayout.LayoutParams) prezzoLP;
                prezzoLLP.weight = 1.0f;
                outputViewPrezzo.getOutputLayout().setLayoutParams(prezzoLLP);
            }
            layoutPrezzoInfo.addView(outputViewPrezzo.getOutputLayout());
            layoutPrezzoInfo.addView(info);
            // ----- Riferimenti -----
            this.addView(layoutCodiceStrutt);
            this.addView(layoutColliQta);
            this.addView(layoutPrezzoInfo);
            _codiceStruttOutputView = outputViewCodiceStrutt;
            _colliInputView = inputViewColli;
            _quantitaInputView = inputViewQta;
            _layout = this;
            _colli = colli;
            _quantita = quantita;
            // The tag lets code holding only the colli field reach its row layout.
            _colli.setTag(this);                // Setta il riferimento 'this' dentro al tag
            _taglie = taglie;
            _prezzo = prezzo;
            _info = info;
            // ----- Gestione Focus -----
            setFocusableOnTouch(_quantita);
            setFocusableOnTouch(_colli);
            setFocusChangeListener(_quantitaInputView, true);
            setFocusChangeListener(_colliInputView, true);
            // ----- Gestione interazione -----
            _info.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callClickRunnable(info, OP_ID_INFO);
                }
            });
            taglie.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callClickRunnable(taglie, OP_ID_TAGLIE);
                }
            });
        }

        public boolean hasColliFocus(){
            return _colli.hasFocus();
        }

        public void setPropertiesByArticolo(WInputView.StrutturaArticolo.Articolo articolo) {
            // The full code row is shown only for articles whose code is incomplete. GONE removes
            // its space otherwise.
            if (articolo.isCodiceNonCompleto())
            {
                ((TextView)_codiceStruttOutputView.getOutputObject()).setText(articolo.codiceCompleto);
                _codiceStruttOutputView.getOutputLayout().setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView)_codiceStruttOutputView.getOutputObject()).setText("");
                _codiceStruttOutputView.getOutputLayout().setVisibility(View.GONE);
            }
            final EditTextCustomIME editTextColli = _colli;
            editTextColli.setIsCollo();
            EditTextCustomIME editTextQta = _quantita;
            editTextQta.setIsQuantita();
            // Articles sold in sizes lock both fields, so quantities are entered through the
            // taglie button.
            if (articolo.isATaglie()) {
                setTaglieButtonVisible(true);
                editTextQta.setIsTaglia();
                setColliEditable(false);
                setQuantitaEditable(false);
            } else {
                setTaglieButtonVisible(false);
                if (articolo != null)
                    editTextQta.setNumDec(articolo.numeroDecimali);
                setColliEditable(true);
                setQuantitaEditable(true);
            }
            // For peso netto articles the quantity field is relabelled and holds the gross weight.
            if (articolo.isAPesoNetto()) {
                editTextQta.setIsPesoLordo();
                _quantitaInputView.setProp("_WIDES$", 0, 0, 0, "P. lordo");
            }
            else
            {
                _quantitaInputView.setProp("_WIDES$", 0, 0, 0, "Quantità");
            }
            // This check comes after the taglie branch, so a corpo article locks colli even though
            // that branch made it editable.
            if (articolo.isACorpo()) {
                editTextQta.setIsCorpo();
                setColliEditable(false);
            }
        }

        public void setTaglieButtonVisible(boolean isVisible) {
            if (isVisible) {
                _taglie.setVisibility(View.VISIBLE);
            } else {
                boolean noSpace = false;
                if (noSpace) { // Non c'è spazio
                    _taglie.setVisibility(View.GONE);
                } else {
                    // INVISIBLE keeps the button's space, so the colli and quantità fields do not
                    // shift when it is hidden.
                    _taglie.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void setColliEditable(boolean editable) {
            // The listener is swapped only on an actual change. Both flags start true, matching
            // the listeners registered in the constructor.
            if (_isColliEditable != editable) {
                _isColliEditable = editable;
                if (editable) {
                    _colliInputView.setPropOutOnly("N");
                    _colliInputView.getInputObject().setFocusable(false); // Non focusable, altrimenti tiene il focus
                    _colliInputView.changeOutOnlyToEditable(false);
                } else {
                    _colliInputView.setPropOutOnly("N");
                    _colliInputView.getInputObject().setFocusable(false);
                    _colliInputView._setPropOutOnlyToGui();
                }
                // A non-editable field gets the listener in its other mode: gaining focus fires
                // OP_ID_TAGLIE instead of opening the keypad.
                setFocusChangeListener(_colliInputView, editable);
            }
        }

        public void setQuantitaEditable(boolean editable) {
            if (_isQuantitaEditable != editable) {
                _isQuantitaEditable = editable;
                if (editable) {
                    _quantitaInputView.setPropOutOnly("N");
                    _quantitaInputView.getInputObject().setFocusable(false);
                    _quantitaInputView.changeOutOnlyToEditable(false);
                } else {
                    _quantitaInputView.setPropOutOnly("N");
                    _quantitaInputView.getInputObject().setFocusable(false);
                    _quantitaInputView._setPropOutOnlyToGui();
                }
                setFocusChangeListener(_quantitaInputView, editable);
            }
        }

        public void setListPosition(int listPosition) { _listPosition = listPosition; }

        /**
         * A null argument is ignored, so the runnable set earlier stays in place.
         */
        public void setOnClickRunnable(ClickRunnable clickRunnable) {
            if (clickRunnable != null)
                _clickRunnable = clickRunnable;
        }

        /**
         * The position stays -1 until setListPosition is called.
         */
        private void callClickRunnable(View view, int opId) {
            if (_clickRunnable != null)
                _clickRunnable.run(view, _listPosition, opId);
        }

        /**
         * The synthetic down at 0,0 reaches the field's own touch listener, which runs
         * handleTouchDown and makes the field focusable before focus is requested.
         */
        private void performTouch() {
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, 0, 0, 0);
            _quantita.dispatchTouchEvent(event);
            _quantita.requestFocusFromTouch();
        }

        public boolean isLogEnabled() {
            return Preferences.getInstance().getLogEnabled();
        }

        @Override
        public void clearFocus() {
            super.clearFocus();
            if (isLogEnabled())
                Log.e("PM_WLISTCOMPONENTVIEW", "clearFocus()");
        }

        @Override
        public void setFocusable(boolean b) {
            super.setFocusable(b);
            if (isLogEnabled())
                Log.e("PM_WLISTCOMPONENTVIEW", "setFocusable: " + b);
        }

        /**
         * With the flag false, focus only triggers the taglie operation. With it true, focus shows
         * the numeric keypad and binds it to the field, and blur may hide it.
         */
        private void setFocusChangeListener(WInputView inputView, final boolean setOnFocusChangeListenerNotNull) {
            EditText editText = (EditText) inputView.getInputObject();
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                public boolean oldHasFocus;

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Every focus change, gain or loss, closes the add buttons on all rows.
                    controlloSuAddButtonCloseAll();    // Chiude i pulsanti Add di tutte le righe
                    if (isLogEnabled())
                        Log.e("PM_WLISTCOMPONENTVIEW", "onFocusChange: " + v + " " + hasFocus);
                    if (!setOnFocusChangeListenerNotNull) {
                        if (hasFocus)
                            callClickRunnable(_taglie, OP_ID_TAGLIE);
                    } else {
                        if (hasFocus) { // Focus
                            // The keypad is made visible only when it is hidden and the field has
                            // already been made focusable by a touch.
                            if (_numPadView.getVisibility() == View.GONE
                                    || _numPadView.getVisibility() == View.INVISIBLE) {
                                boolean isFocusabile = false;
                                if (v.isFocusable())
                                    isFocusabile = true;
                                if (isFocusabile) {
                                    if (isLogEnabled())
                                        Log.e("PM_WLISTCOMPONENTVIEW", "Tastierino numerico da rendere visibile");
                                    _numPadView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (v instanceof EditTextCustomIME) {
                                if (isLogEnabled())
                                    Log.e("PM_WLISTCOMPONENTVIEW", "Campo di input focus: " + v);
                                _numPad.setEditTextWithFocus((EditTextCustomIME)v);
                            }
                        } else { // Blur
                            // A blur on a field that is no longer focusable means editing was
                            // ended on purpose, either by closeCustomIME or by touching another
                            // field. The keypad is hidden only if the calculator is not showing
                            // and no other field is being made focusable. The change runnable runs
                            // on both branches below.
                            if (!v.isFocusable()) {
                                // Solo se la calcolatrice è invisibile rendo invisibile anche il tastierino numerico
                                boolean calcolatriceMascherata = true;
                                if (_numPad.isCalculatorVisible())
                                    calcolatriceMascherata = false;
                                if (calcolatriceMascherata && _newFocusableEditText == null) {
                                    if (isLogEnabled())
                                        Log.e("PM_WLISTCOMPONENTVIEW", "Tastierino numerico da rendere invisibile");
                                    _numPadView.setVisibility(View.GONE);
                                }
                                final Runnable noFocusRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_changeRunnable != null) {
                                            _changeRunnable.run();
                                        }
                                    }
                                };
                                if (v instanceof EditTextCustomIME) {
                                    if (isLogEnabled())
                                        Log.e("PM_WLISTCOMPONENTVIEW", "Campo di input no focus: " + v);
                                    noFocusRunnable.run();
                                } else {
                                    noFocusRunnable.run();
                                }
                            }
                            // Focus tolto dal sistema a un campo ancora focusable: lo si richiede
                            else {
                                if (isLogEnabled())
                                    Log.e("PM_WLISTCOMPONENTVIEW", "requestFocus() dopo clearFocus() di sistema: " + v);
                                v.requestFocus();
                            }
                        }
                        oldHasFocus = hasFocus;
                    }
                }
            });
        }

        public void openCustomIMEQuantita() {
            handleTouchDown(_quantita);
            _quantita.requestFocusFromTouch();
        }

        public void openCustomIMEColli() {
            handleTouchDown(_colli);
            _colli.requestFocusFromTouch();
        }

        /**
         * The quantità field is opened when it is not yet focusable; otherwise the colli field is
         * opened.
         */
        public void openCustomIME() {
            if (!_quantita.isFocusable())
                openCustomIMEQuantita();
            else
                openCustomIMEColli();
        }

        /**
         * Dropping focusability takes the focus away, and the blur handler then hides the keypad
         * and runs the change runnable.
         */
        private void closeCustomIME(EditText editText) {
            editText.setFocusable(false);
            if (editText == _focusableEditText)
                _focusableEditText = null;
        }

        /**
         * Only the field that is currently focusable is closed, with quantità checked first.
         */
        public void closeCustomIME() {
            if (_quantita.isFocusable())
                closeCustomIME(_quantita);
            else if (_colli.isFocusable())
                closeCustomIME(_colli);
        }

        /**
         * Order matters here. _newFocusableEditText is set before the previous field is made
         * non-focusable, so that field's blur handler sees a pending field and keeps the numeric
         * keypad visible. It is cleared again once the switch is done. Only one field across all
         * rows stays focusable at a time.
         */
        private void handleTouchDown(EditText editText) {
            _newFocusableEditText = editText;
            if (_focusableEditText != null && _focusableEditText != editText) {
                _focusableEditText.setFocusable(false);
            }
            editText.setFocusableInTouchMode(true);
            editText.setFocusable(true);
            _focusableEditText = editText;
            _cartInputLayoutFocusableEditText = this;
            _newFocusableEditText = null;
            if (_actionButtons != null) {
                _actionButtons.removeAllViews();
                _actionButtons.setVisibility(View.GONE);
                _actionButtons = null;
            }
            // This replaces any listener set by an earlier touch, so only the latest row's
            // listener is active.
            getListView().setOnTouchListener(new View.OnTouchListener() {
                private View _viewTouchDown = null;
                private int _viewTouchDownPosition = -1;
                private boolean log = false;

                // Raw screen coordinates are shifted into list coordinates because hit rects are
                // relative to the list. For example, a list at screen y 200 touched at raw y 350
                // gives y 150. Every row not hit has its add button closed, and each child's tag
                // must be a ViewHolder.
                private View getViewFromEvent(MotionEvent event) {
                    View viewTouched = null;
                    Rect rect = new Rect();
                    int childCount = getListView().getChildCount();
                    int[] listViewCoords = new int[2];
                    getListView().getLocationOnScreen(listViewCoords);
                    int x = (int) event.getRawX() - listViewCoords[0];
                    int y = (int) event.getRawY() - listViewCoords[1];
                    View child;
                    for (int i = 0; i < childCount; i++) {
                        child = getListView().getChildAt(i);
                        child.getHitRect(rect);
                        if (rect.contains(x, y))        // NB. Contains == inside
                            viewTouched = child;
                        else
                            controlloSuAddButtonClose((ViewHolder) child.getTag());
                    }
                    return viewTouched;
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On down, the touched row's top is recorded. On move, a changed top means the
                    // list scrolled, so editing is dropped and this listener removes itself.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        _viewTouchDown = getViewFromEvent(event);
                        if (_viewTouchDown != null)
                            _viewTouchDownPosition = _viewTouchDown.getTop();
                        if (log)
                            Log.e("PM_WLISTCOMPONENTVIEW", "MotionEvent.ACTION_DOWN: " + _viewTouchDown + " at " + _viewTouchDownPosition);
                        // These coordinates are relative to the list view and are kept in outer
                        // fields shared by all rows.
                        downX = event.getX();
                        downY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (_viewTouchDown != null) {
                            int viewTouchDownNewPosition = _viewTouchDown.getTop();
                            if (log)
                                Log.e("PM_WLISTCOMPONENTVIEW", "MotionEvent.ACTION_MOVE: " + _viewTouchDown + " from " + _viewTouchDownPosition + " to " + viewTouchDownNewPosition);
                            // La riga si è spostata: scrolling della lista
                            if (_viewTouchDownPosition != viewTouchDownNewPosition) {
                                setFocusableEditTextNoFocusable();
                                getListView().setOnTouchListener(null);
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        upX = event.getX();
                        upY = event.getY();
                        float deltaX = downX - upX;
                        float deltaY = downY - upY;
                        // A horizontal move of more than 100 px counts as a swipe; the vertical
                        // delta plays no part. deltaX is down minus up, so a leftward swipe is
                        // positive: down at 400 and up at 250 gives 150, which opens the row's add
                        // button. A rightward swipe closes it. Returning true consumes the event.
                        if (Math.abs(deltaX) > 100) {    // Verifica che trattasi di uno swipe
                            _viewTouchDown = getViewFromEvent(event);
                            if (_viewTouchDown != null) {
                                if ((deltaX < 0)) {
                                    controlloSuAddButtonClose((ViewHolder) _viewTouchDown.getTag());
                                    return true;
                                }
                                if ((deltaX > 0)) {
                                    mSwipe = true;
                                    controlloSuAddButton((int) downX, (ViewHolder) _viewTouchDown.getTag(), mSwipe);
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Fields start non-focusable, so the list handles touches itself. A touch down makes the
         * field focusable, and returning false lets the EditText still process the same touch and
         * take focus.
         */
        private void setFocusableOnTouch(EditText editText) {

            editText.setFocusable(false);
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        handleTouchDown(editText);
                        setEditingPosition(_listPosition, false);
                    } else if (m.getAction() == MotionEvent.ACTION_UP) {
                        setEditingPosition(_listPosition, false);
                    }
                    return false;
                }
            });
        }

        private View getView() {
            return _layout;
        }

        private void setQuantitaText(String text) {
            _quantita.setText(text);
        }

        private void setColliText(String text) {
            _colli.setText(text);
        }

        private void setPrezzoText(String text) {
            _prezzo.setText(text);
        }

        private void setChangeRunnable(Runnable changeRunnable) {
            _changeRunnable = changeRunnable;
        }

        public void setBlurRunnable(Runnable runnable) {

        }
    }


    /**
     * Gestione del carrello
     *
     */
    public class Cart
    {
        // Runnable di aggiornamento dell'intestazione e della lista del secondo form
        private Runnable _secondFormRefreshHeaderRunnable;
        private Runnable _secondFormRefreshListRunnable;
        // Runnable di aggiornamento dell'intestazione e della lista del primo form
        private Runnable _firstFormRefreshHeaderRunnable;
        private Runnable _firstFormRefreshListRunnable;
        // Viene azzerato dopo l'esecuzione dell'evento CARTOK
        private boolean _haEseguitoCartFirstEvent = false;
        private int _cartFirstEventCounter = 0;
        private String _warningCheckCampiObbligatori = "";

        // Cart Map: chiave=rowid, valore=cartValue
        // Indica se il metodo che esegue l'evento CARTQTA deve essere eseguito o no
        private boolean _isCallCartQtaSprixEventEnabled = true;
        /**
         * The map, keyed by rowid, and the list are filled separately, so their counts can differ.
         */
        private HashMap<Long, SprixCartValue> _cartMap = new HashMap<>();
        ArrayList<SprixCartValue> _cartList = new ArrayList<SprixCartValue>();

        public ArrayList<SprixCartValue> getCartList() {
            return _cartList;
        }

        public boolean haEseguitoCartFirstEvent() {
            return _haEseguitoCartFirstEvent;
        }

        /**
         * The loop body runs once. The cart is empty only when both the map and the list are
         * empty; any other combination is non-empty.
         */
        public boolean isEmpty() {
            boolean bRet = false;
            do {
                if (getNumeroArticoliFromMap() == 0 && getNumeroArticoliFromList() == 0) {
                    bRet=true;
                    break;
                }
                if (getNumeroArticoliFromMap()!=0 && getNumeroArticoliFromList()==0) {
                    break;
                }
                // Sempre non vuoto se passo di qui.
                break;
            } while (true);
            return bRet;
        }

        public int getNumeroArticoliFromMap() {
            return _cartMap.keySet().size();
        }

        public int getNumeroArticoliFromList() {
            return _cartList.size();
        }

        /**
         * An item whose quantity equals zero counts as having no quantity; only the list is
         * scanned.
         */
        public boolean hasArticoloSenzaQuantita() {
            boolean bReturn = false;
            for (int i = 0; i < _cartList.size(); i++) {
                SprixCartValue lcv = _cartList.get(i);
                if (lcv.quantita == 0) {
                    bReturn = true;
                    break;
                }
            }
            return bReturn;
        }

        public ArrayList<String> getCodiciArticoloSenzaQuantita() {
            ArrayList<String> codici = new ArrayList<>();
            for (int i = 0; i < _cartList.size(); i++) {
                SprixCartValue lcv = _cartList.get(i);
                if (lcv.quantita == 0) {
                    codici.add(lcv.codiceArticolo);
                }
            }
            return codici;
        }


        public SprixCartValue getArticoloFromMap(long rowid) {
            SprixCartValue cv;
            cv = _cartMap.get(rowid);
            return cv;
        }

        /**
         * Only the rowid is looked up in the map; codiceArticolo does not affect the result.
         */
        public boolean isArticoloInside(long rowid, String codiceArticolo) {
            boolean bRet = false;
            SprixCartValue cv;
            cv = _cartMap.get(rowid);
            if (cv!=null)
                bRet=true;
            return bRet;
        }

        /**
         * This is a linear scan of the list that stops at the first matching rowid; codiceArticolo
         * is not used.
         */
        public boolean isArticoloInsideList(long rowid, String codiceArticolo) {
            boolean bRet = false;
            SprixCartValue lcv;
            for (int i=0; i<_cartList.size(); i++) {
                lcv = _cartList.get(i);
                if (lcv.rowid==rowid) {
                    bRet=true;
                    break;
                }
            }
            return bRet;
        }

		/**
		 * Updates the map entry and the first list entry with the same rowid, which may be two
		 * separate objects. An unknown rowid changes nothing.
		 */
		public void updateQuantitaArticoloInMapList(long rowid, double quantita) {
			SprixCartValue lcv = _cartMap.get(rowid);
			if(lcv != null) {
				lcv.setQuantita(quantita);
			}
			for(int i = 0; i < _cartList.size(); i++) {
				SprixCartValue lcv1 = _cartList.get(i);
				if(lcv1.rowid == rowid) {
					lcv1.setQuantita(quantita);
					break;
				}
			}
		}

		/**
		 * Runs only once until callCartOkSprixEventNoArticoli clears the flag. On a warning the
		 * flag is still set, so the error dialog is not shown again on the next call.
		 */
		private void callCartFirstEvent() {
			if(!haEseguitoCartFirstEvent()) {
				String warning = checkCampiObbligatoriPerCarrello();
				if(warning != null) {
					Log.e("PM_WLISTCOMPONENTVIEW", warning);
					String msg = "Errore apertura carrello\n\n" + warning;
					GuiHandler.getInstance().vimsgMobileJava(1L, "Errore", msg, null);
					// Later code calls methods on _oldCart, so it must exist even when loading is
					// skipped.
					if(_oldCart == null)
						_oldCart = new Cart();
					_haEseguitoCartFirstEvent = true;
				} else {
					// Only second and later openings refresh the list first; the first opening has
					// nothing earlier to refresh.
					if(_cartFirstEventCounter > 0)
						WListComponentView.this.refreshList();
					_callCartFirstEvent();
					_cartFirstEventCounter++;
					_haEseguitoCartFirstEvent = true;
				}
			}
		}
		
		/**
		 * A non-empty warning is cached and returned on every later call without checking again. A
		 * null or empty value is computed again each time.
		 */
		private String checkCampiObbligatoriPerCarrello() {
			if(_warningCheckCampiObbligatori == null || _warningCheckCampiObbligatori.length() == 0) {
				_warningCheckCampiObbligatori = WInputView.checkCampiObbligatoriPerStrutture();
			}
			return _warningCheckCampiObbligatori;
		}
		
		private void _callCartFirstEvent() {
			boolean log = false;
			long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
			// The count is set to zero before the CART event, so an event that adds no articles
			// leaves no earlier count to be read below.
			resetVariabiliStrutturaCarrello(lpm);
			MxRuntime.getRuntime().eseguiEventoSprixCollage("CART", userListIdSprix, _handleId); // Lanciare l'evento CART
			MxRuntime.ValVarStructList vsl = new MxRuntime.ValVarStructList(); 
			_arPrzIndiciCampi = new ArrayList<Integer>(); // Indici dei campi letti finche' il valore e' positivo
			// Indices start at 1 and reading stops at the first value that is zero or negative.
			// For example, 3, 5, 0 stores [3, 5].
			for(int i=1; ; i++) {
				MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2285, i, 0, 0, vsl);
				int arPrzNFld = (int) vsl.getDouble(2285, i, 0, 0);
				if(arPrzNFld <= 0)
					break;
				_arPrzIndiciCampi.add(arPrzNFld);
			}
			MxRuntime.getRuntime().getVarStruSprixString(lpm, 2280, 0, 0, 0, vsl);
			_arPrzFormato = vsl.getString(2280, 0, 0, 0); // Formato del prezzo
			_arQtaTab = "S";
			MxRuntime.getRuntime().getVarStruSprixString(lpm, 2284, 0, 0, 0, vsl);
			_arImpDes = vsl.getString(2284, 0, 0, 0); // Descrizione dell'importo

			// Both carts are emptied and their quantity events are turned off during loading, so
			// filling quantities does not fire CART quantity events. Only _cart turns them back on
			// at the end.
			_cart.removeArticoli();
			if(_oldCart == null)
				_oldCart = new Cart();
			else
				_oldCart.removeArticoli();

			_oldCart.setCallCartQtaSprixEventEnabled(false);
			_cart.setCallCartQtaSprixEventEnabled(false);

			MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2272, 0, 0, 0, vsl);
			double _WLARARTNUM = vsl.getDouble(2272, 0, 0, 0); // Numero di articoli inseriti nell'ordine
			if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTNUM: " + _WLARARTNUM);
			final ArrayList<SprixCartValue> cartValuesToReload = new ArrayList<SprixCartValue>();
			final ArrayList<CursorArticolo> cursorForReload = new ArrayList<CursorArticolo>();
			final Runnable cartReloadRunnable = new Runnable() {
				@Override
				public void run() {
					for(int i = 0; i < cartValuesToReload.size(); i++) {
						CursorArticolo cursorArticolo = cursorForReload.get(i);
						cartValuesToReload.get(i).riga = cursorArticolo.getItem();
					}
				}
			};
			
			boolean eseguiRefreshPerCodiciAutocodificati = false;
			for(int i=0; i<_WLARARTNUM; i++){
				// Eseguo dei controlli per ogni riga. Se alcune di queste hanno problemi, non le carico nel carrello.
				MxRuntime.getRuntime().getVarStruSprixString(lpm, 2273, i + 1, 0, 0, vsl);
				String _WLARART_S_A = vsl.getString(2273, i + 1, 0, 0);
				if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARART_S_A(" + (i+1) + "): '" + _WLARART_S_A + "'");
				String codiceArticolo = _WLARART_S_A;
				StringBuilder codiceArticoloCercato = new StringBuilder();
				StringBuilder erroreRicercaCodiceArticolo = new StringBuilder();
				boolean valido = false;
				String codiceArticoloEsistente = codiceArticolo;
				boolean isCodiceNonCompleto = false;
				boolean[] isValidoAndEsistente = MxRuntime.getRuntime().isCodiceArticoloValido(codiceArticolo, codiceArticoloCercato, erroreRicercaCodiceArticolo);
				// The article counts as valid only when there is no search error and both flags
				// are true.
				if(erroreRicercaCodiceArticolo.length() == 0 && isValidoAndEsistente != null && isValidoAndEsistente.length == 2 && isValidoAndEsistente[0] && isValidoAndEsistente[1]) {
					valido = true;
					// The search found a different code: the article is loaded by the code that
					// exists, and the code from the structure is kept as codiceCompleto.
					if(!codiceArticoloCercato.toString().equals(codiceArticolo)) {
						codiceArticoloEsistente = codiceArticoloCercato.toString();
						isCodiceNonCompleto = true;
					}
				}
				if(valido) {
					CursorArticolo cursorArticolo = new CursorArticolo(codiceArticoloEsistente);
					WInputView.StrutturaArticolo.Articolo articolo = cursorArticolo.getArticolo();
					if(articolo != null) {
						if(isCodiceNonCompleto) {
							articolo.codiceCompleto = codiceArticolo;
						}
						SprixCartValue cv = null;
						SprixCartValue cv2 = null;
						// An article not yet in the snapshot gets a display row in _cart only.
						// _oldCart always gets a null row.
						if(!_oldCart.isArticoloInside(articolo.rowid, articolo.codice)) {
							cursorArticolo.setArcExtAdapter(WListComponentView.this, WListComponentView.this.getArcExtAdapter(), _rowIdColumnNameAlias);
							boolean isRigaNotNull = false;
							Riga riga = null;
							// A missing row, whether null or from an exception, does not drop the
							// article. It is appended anyway and queued for cartReloadRunnable.
							try {
								riga = cursorArticolo.getItem();
								if(riga == null) {
									isRigaNotNull = false;
								} else {
									isRigaNotNull = true;
								}
							} catch(Exception e) {
								isRigaNotNull = false;
							}
							double quantitaIniziale = 0;
							cv = _oldCart.appendArticolo(articolo.rowid, null, articolo.codice, articolo, quantitaIniziale);
							cv2 = _cart.appendArticolo(articolo.rowid, riga, articolo.codice, articolo, quantitaIniziale);
							if(!isRigaNotNull) {
								Log.e("PM_WLISTCOMPONENTVIEW", "Articolo '" + articolo.codice + "' esistente ma non trovato");
								// The list is refreshed only when no background threads are
								// running.
								if(!WListComponentView.this.areBackgroundThreadsAlive())
									eseguiRefreshPerCodiciAutocodificati = true;
								// Only one loading dialog is created, however many rows are
								// missing.
								if(_orderDialogView == null) {
									Activity activity = GuiHandler.getInstance().getInnerAppActivity();
									DialogView dialog = new DialogView(activity, null, "Caricamento articoli", false, false);
									_orderDialogView = dialog;
									_orderRunnable = cartReloadRunnable;
									dialog.show();
								}
								cartValuesToReload.add(_cartMap.get(cv2.rowid));
								cursorForReload.add(cursorArticolo);
							}
						} else {
							cv = _oldCart.appendArticoloInList(articolo);
							cv2 = _cart.appendArticoloInList(articolo);
						}
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2271, i + 1, 0, 0, vsl);
						double _WLARARTIND_A = vsl.getDouble(2271, i + 1, 0, 0); // Indice dell'articolo
						// The index is truncated to an int.
						cv.indice = (int) _WLARARTIND_A;
						cv.isIndiceFromSprix = true;
						cv2.indice = (int) _WLARARTIND_A;
						cv2.isIndiceFromSprix = true;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTIND_A(" + (i+1) + "): " + _WLARARTIND_A);
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2274, i + 1, 0, 0, vsl);
						double _WLARQTA_A = vsl.getDouble(2274, i + 1, 0, 0); // Quantità totale
						cv.quantita = _WLARQTA_A;
						cv2.setQuantita(_WLARQTA_A);
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARQTA_A(" + (i+1) + "): " + _WLARQTA_A);
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2275, i + 1, 0, 0, vsl);
						double _WLARTAGTAB_A = vsl.getDouble(2275, i + 1, 0, 0); // Numero tabella taglie
						cv.numeroSerieTaglia = (int) _WLARTAGTAB_A;
						cv2.numeroSerieTaglia = (int) _WLARTAGTAB_A;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGTAB_A(" + (i+1) + "): " + _WLARTAGTAB_A);
						// There are 16 standard sizes from 2276 in slots 0–15, then 16 extended
						// sizes from 2277 in slots 16–31. For example, extended size 3 (t = 2)
						// goes to slot 18.
						int numTaglie = 16;
						for(int t=0; t<numTaglie; t++) {
							MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2276, i + 1, t+1, 0, vsl);
							double _WLARTAG_A = vsl.getDouble(2276, i + 1, t+1, 0); // Quantità per taglia
							cv.setQuantitaTaglia(t, _WLARTAG_A);
							cv2.setQuantitaTaglia(t, _WLARTAG_A);
							if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAG_A(" + (i+1) + "," + (t+1) + "): " + _WLARTAG_A);
						}
						for(int t=0; t<numTaglie; t++) {
							MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2277, i + 1, t+1, 0, vsl);
							double _WLARTAGXL_A = vsl.getDouble(2277, i + 1, t+1, 0); // Quantità per taglia (estesa), dopo le prime taglie
							cv.setQuantitaTaglia(t+numTaglie, _WLARTAGXL_A);
							cv2.setQuantitaTaglia(t+numTaglie, _WLARTAGXL_A);
							if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGXL_A(" + (i+1) + "," + (t+1) + "): " + _WLARTAGXL_A);
						}
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2278, i + 1, 0, 0, vsl);
						double _WLARCOL_A = vsl.getDouble(2278, i + 1, 0, 0); // Colli
						cv.colli = _WLARCOL_A;
						cv2.setColli(_WLARCOL_A);
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARCOL_A(" + (i+1) + "): " + _WLARCOL_A);
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2279, i + 1, 0, 0, vsl);
						double _WLARPRZ = vsl.getDouble(2279, i + 1, 0, 0); // Prezzo unitario
						cv.prezzo = _WLARPRZ;
						cv2.prezzo = _WLARPRZ;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRZ(" + (i+1) + "): " + _WLARPRZ);
						MxRuntime.getRuntime().getVarStruSprixString(lpm, 2281, i + 1, 0, 0, vsl);
						String _WLARSCO = vsl.getString(2281, i + 1, 0, 0); // Sconto
						cv.sconto = _WLARSCO;
						cv2.sconto = _WLARSCO;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARSCO(" + (i+1) + "): " + _WLARSCO);
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2293, i + 1, 0, 0, vsl);
						double _WLARPRO = vsl.getDouble(2293, i + 1, 0, 0); // Provvigione
						cv.provvigione = _WLARPRO;
						cv2.provvigione = _WLARPRO;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRO(" + (i+1) + "): " + _WLARPRO);
						MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2283, i + 1, 0, 0, vsl);
						double _WLARIMPVAL = vsl.getDouble(2283, i + 1, 0, 0); // Valore dell'importo
						cv.importo = _WLARIMPVAL;
						cv2.importo = _WLARIMPVAL;
						if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARIMPVAL(" + (i+1) + "): " + _WLARIMPVAL);
					}
				}
			}
			// The refresh and the thread restart happen once, after all articles are loaded, not
			// once per missing row.
			if(eseguiRefreshPerCodiciAutocodificati) {
				WListComponentView.this.refreshList();
				WListComponentView.this.startBackgroundThreads();
			}
			// Change runnables run only when at least one article was loaded.
			if(!_oldCart.isEmpty()) {
				_cart.callChangeRunnables(true, true);
			}
			_cart.setCallCartQtaSprixEventEnabled(true);
		}
		
		/**
		 * Sets the article count to zero before the CART event fills the structure again.
		 */
		private void resetVariabiliStrutturaCarrello(long lpm) {
			double _WLARARTNUM;
			
			_WLARARTNUM = 0;
			MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2272, 0, 0, 0, _WLARARTNUM); // Numero di articoli inseriti nell'ordine
			boolean log = false;
			if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTNUM: " + _WLARARTNUM);
		}

		private void logVariazioniCarrello() {
		}

		/**
		 * Reports zero articles and fires CARTOK. It then clears the flag, so the next opening
		 * runs the CART event again.
		 */
		private void callCartOkSprixEventNoArticoli() {
			logVariazioniCarrello();

			long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
			
			double _WLARARTNUM;
			
			_WLARARTNUM = 0;
			MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2272, 0, 0, 0, _WLARARTNUM); // Numero di articoli inseriti nell'ordine
			boolean log = false;
			if(log) Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTNUM: " + _WLARARTNUM);

			MxRuntime.getRuntime().eseguiEventoSprixCollage("CARTOK", userListIdSprix, _handleId); // Lanciare l'evento CARTOK
			_haEseguitoCartFirstEvent = false;
		}

		/**
		 * Each add method replaces the one runnable kept in its slot; it does not build a list.
		 */
		public void addFirstFormRefreshHeaderRunnable(Runnable changeRunnable) {
			this._firstFormRefreshHeaderRunnable = changeRunnable;
		}
		
		public void addFirstFormRefreshListRunnable(Runnable refreshListRunnable) {
			this._firstFormRefreshListRunnable = refreshListRunnable;
		}

		public void addSecondFormRefreshHeaderRunnable(Runnable changeRunnable) {
			this._secondFormRefreshHeaderRunnable = changeRunnable;
		}
		
		public void addSecondFormRefreshListRunnable(Runnable refreshListRunnable) {
			this._secondFormRefreshListRunnable = refreshListRunnable;
		}



        /**
         * Chiama l'evento sprix CARTOK
         *
         * @param cvs
         *            Articoli del carrello
         *
         */
        public void callCartOkSprixEvent(ArrayList<SprixCartValue> cvs)
        {
            boolean log = false;

            // A null or empty list runs callCartOkSprixEventNoArticoli instead of CARTOK.
            if (cvs != null && cvs.size() != 0)
            {
                logVariazioniCarrello();
                // Every variable write below goes to the module resolved from _handleId.
                long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
                // SPRIX array "lunga" WLARTNUM
                int size = cvs.size();
                double _WLARARTNUM = size;
                MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2272, 0, 0, 0, _WLARARTNUM);
                if (log)
                    Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTNUM: " + _WLARARTNUM);
                for (int i = 0; i < size; i++)
                {
                    SprixCartValue cv = cvs.get(i);

                    // SPRIX array "stringa" WLARART_S
                    String _WLARART_S_A = cv.codiceArticolo;
                    // Se il codice dell'articolo non è completo, nell'evento si passa il codice completo
                    if (cv.articolo != null && cv.articolo.isCodiceNonCompleto())
                    {
                        _WLARART_S_A = cv.articolo.codiceCompleto;
                    }
                    // SPRIX arrays are indexed from 1, so Java index i goes to element i + 1.
                    // Element 0 of the count array holds the number of lines.
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2273, i + 1, 0, 0, _WLARART_S_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARART_S_A(" + (i + 1) + "): '" + _WLARART_S_A + "'");
                    // SPRIX array "numerica reale" WARTIND
                    double _WLARARTIND_A = cv.indice;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2271, i + 1, 0, 0, _WLARARTIND_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTIND_A(" + (i + 1) + "): '" + _WLARARTIND_A + "'");
                    // SPRIX array "numerica reale" WARTQTA
                    double _WLARQTA_A = cv.quantita;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2274, i + 1, 0, 0, _WLARQTA_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARQTA_A(" + (i + 1) + "): " + _WLARQTA_A);
                    // WLARTAGTAB_A
                    double _WLARTAGTAB_A = cv.numeroSerieTaglia;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2275, i + 1, 0, 0, _WLARTAGTAB_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGTAB_A(" + (i + 1) + "): " + _WLARTAGTAB_A);
                    // Each line sends 32 size quantities, split over two arrays of 16. The second
                    // loop reads sizes 16 to 31, so its t = 0 takes getQuantitaTaglia(16).
                    int numTaglie = 16;
                    // SPRIX array "numerica reale" WLARTAG_A
                    for (int t = 0; t < numTaglie; t++)
                    {
                        double _WLARTAG_A = cv.getQuantitaTaglia(t);
                        MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2276, i + 1, t + 1, 0, _WLARTAG_A);
                        if (log)
                            Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAG_A(" + (i + 1) + "," + (t + 1) + "): " + _WLARTAG_A);
                    }
                    // SPRIX array "numerica reale" WLARTAGXL_A
                    for (int t = 0; t < numTaglie; t++)
                    {
                        double _WLARTAGXL_A = cv.getQuantitaTaglia(t + numTaglie);
                        MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2277, i + 1, t + 1, 0, _WLARTAGXL_A);
                        if (log)
                            Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGXL_A(" + (i + 1) + "," + (t + 1) + "): " + _WLARTAGXL_A);
                    }
                    // SPRIX array "numerica reale" WLARCOL_A
                    double _WLARCOL_A = cv.colli;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2278, i + 1, 0, 0, _WLARCOL_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARCOL_A(" + (i + 1) + "): " + _WLARCOL_A);
                    // SPRIX array "numerica reale" WLARPRZ_A
                    double _WLARPRZ_A = cv.prezzo;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2279, i + 1, 0, 0, _WLARPRZ_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRZ_A(" + (i + 1) + "): " + _WLARPRZ_A);
                    // SPRIX array "stringa" WLARSCO_S_A
                    String _WLARSCO_S_A = cv.sconto;
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2281, i + 1, 0, 0, _WLARSCO_S_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARSCO_S_A(" + (i + 1) + "): '" + _WLARSCO_S_A + "'");
                    // SPRIX array "numerica reale" WLARPRO_A
                    double _WLARPRO_A = cv.provvigione;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2293, i + 1, 0, 0, _WLARPRO_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRO_A(" + (i + 1) + "): " + _WLARPRO_A);
                    // SPRIX array "numerica reale" WLARIMPVAL_A -> importo
                    double IVS_WLARIMPVAL_A = cv.importo;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2283, i + 1, 0, 0, IVS_WLARIMPVAL_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARIMPVAL_A(" + (i + 1) + "): " + IVS_WLARIMPVAL_A);
                }
                // CARTOK runs only after every array has been filled for all lines.
                MxRuntime.getRuntime().eseguiEventoSprixCollage("CARTOK", userListIdSprix, _handleId);
                // The flag is cleared only when CARTOK actually ran with at least one line.
                _haEseguitoCartFirstEvent = false;
            }
            else
            {
                callCartOkSprixEventNoArticoli();
            }
        }

        /**
         * Chiama l'evento sprix CARTQTA
         *
         * @param index
         *            indice dell'articolo nella lista
         * @return corrisponde a _WLCARTADD
         */
        public boolean callCartQtaSprixEvent(int index)
        {
            SprixCartValue cv = getArticoloFromList(index);
            // An index past the end returns false without running the event.
            return cv != null ? callCartQtaSprixEvent(cv) : false;
        }

        /**
         * Abilita o disabilita il metodo che esegue l'evento CARTQTA
         * @param b Se true allora il metodo che esegue l'evento CARTQTA si può eseguire
         */
        public void setCallCartQtaSprixEventEnabled(boolean b)
        {
            _isCallCartQtaSprixEventEnabled = b;
        }

        /**
         * Chiama l'evento sprix CARTQTA
         *
         * @param cv
         *            struttura con l'articolo
         * @return corrisponde a _WLCARTADD
         */
        public boolean callCartQtaSprixEvent(SprixCartValue cv)
        {
            boolean b = true;
            // When disabled, the event is skipped and true is returned, so appendArticolo accepts
            // the item without any SPRIX check.
            if (!_isCallCartQtaSprixEventEnabled)
            {
                b = true;
            }
            else
            {
                boolean log = false;
                // This message depends on the preferences setting, not on the local log flag.
                if (Preferences.getInstance().getLogEnabled())
                {
                    String message = "Evento carrello qta articolo: '" + cv.codiceArticolo + "'";
                    message += ", quantità: " + cv.quantita;
                    message += ", colli: " + cv.colli;
                    Log.e("PM_WLISTCOMPONENTVIEW", message);
                }
                long lpm = MxRuntime.getRuntime().getHModuleById(_handleId);
                // SPRIX array "lunga" WLARTNUM
                int size = 1;
                double _WLARARTNUM = size;
                MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2272, 0, 0, 0, _WLARARTNUM);
                if (log)
                    Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTNUM: " + _WLARARTNUM);
                // CARTQTA always carries a single line, written at element 1.
                for (int i = 0; i < size; i++)
                {
                    // SPRIX array "stringa" WLARART_S
                    String _WLARART_S_A = cv.codiceArticolo;
                    // Se il codice dell'articolo non è completo, nell'evento si passa il codice completo
                    if (cv.articolo != null && cv.articolo.isCodiceNonCompleto())
                    {
                        _WLARART_S_A = cv.articolo.codiceCompleto;
                    }
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2273, i + 1, 0, 0, _WLARART_S_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARART_S_A(" + (i + 1) + "): '" + _WLARART_S_A + "'");
                    // SPRIX array "numerica reale" WARTIND
                    double _WLARARTIND_A = cv.indice;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2271, i + 1, 0, 0, _WLARARTIND_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARARTIND_A(" + (i + 1) + "): '" + _WLARARTIND_A + "'");
                    // SPRIX array "numerica reale" WARTQTA
                    double _WLARQTA_A = cv.quantita;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2274, i + 1, 0, 0, _WLARQTA_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARQTA_A(" + (i + 1) + "): " + _WLARQTA_A);
                    // WLARTAGTAB_A
                    double _WLARTAGTAB_A = cv.numeroSerieTaglia;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2275, i + 1, 0, 0, _WLARTAGTAB_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGTAB_A(" + (i + 1) + "): " + _WLARTAGTAB_A);
                    int numTaglie = 16;
                    // SPRIX array "numerica reale" WLARTAG_A
                    for (int t = 0; t < numTaglie; t++)
                    {
                        double _WLARTAG_A = cv.getQuantitaTaglia(t);
                        MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2276, i + 1, t + 1, 0, _WLARTAG_A);
                        if (log)
                            Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAG_A(" + (i + 1) + "," + (t + 1) + "): " + _WLARTAG_A);
                    }
                    // SPRIX array "numerica reale" WLARTAGXL_A
                    for (int t = 0; t < numTaglie; t++)
                    {
                        double _WLARTAGXL_A = cv.getQuantitaTaglia(t + numTaglie);
                        MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2277, i + 1, t + 1, 0, _WLARTAGXL_A);
                        if (log)
                            Log.e("PM_WLISTCOMPONENTVIEW", "_WLARTAGXL_A(" + (i + 1) + "," + (t + 1) + "): " + _WLARTAGXL_A);
                    }
                    // SPRIX array "numerica reale" WLARCOL_A
                    double _WLARCOL_A = cv.colli;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2278, i + 1, 0, 0, _WLARCOL_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARCOL_A(" + (i + 1) + "): " + _WLARCOL_A);
                    // SPRIX array "numerica reale" WLARPRZ_A
                    double _WLARPRZ_A = 0.0;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2279, i + 1, 0, 0, _WLARPRZ_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRZ_A(" + (i + 1) + "): " + _WLARPRZ_A);
                    // SPRIX array "stringa" WLARSCO_S_A
                    String _WLARSCO_S_A = "";
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2281, i + 1, 0, 0, _WLARSCO_S_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARSCO_S_A(" + (i + 1) + "): '" + _WLARSCO_S_A + "'");
                    // SPRIX array "numerica reale" WLARPRO_A
                    double _WLARPRO_A = 0.0;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2293, i + 1, 0, 0, _WLARPRO_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARPRO_A(" + (i + 1) + "): " + _WLARPRO_A);
                    // SPRIX array "numerica reale" WLARIMPVAL_A -> importo
                    double IVS_WLARIMPVAL_A = 0.0;
                    MxRuntime.getRuntime().setVarStruSprixDouble(lpm, 2283, i + 1, 0, 0, IVS_WLARIMPVAL_A);
                    if (log)
                        Log.e("PM_WLISTCOMPONENTVIEW", "_WLARIMPVAL_A(" + (i + 1) + "): " + IVS_WLARIMPVAL_A);
                }

                // Carica il record dell'articolo sul cursore per la durata dell'evento
                MxRuntime.getRuntime().cursorLoadRecordByRowID(_handleId, cv.rowid);

                MxRuntime.getRuntime().eseguiEventoSprixCollage("CARTQTA", userListIdSprix, _handleId);

                // The record stays loaded only while the event runs. It is released before the
                // results are read, so the reads below do not depend on the cursor.
                MxRuntime.getRuntime().cursorFreeRecordByRowID(_handleId);

                // SPRIX results "stringa" WLCARTADD
                MxRuntime.ValVarStructList vsl = new MxRuntime.ValVarStructList();
                MxRuntime.getRuntime().getVarStruSprixString(lpm, 3069, 0, 0, 0, vsl);
                // The result is read before line 312 blanks it, so every later CARTQTA starts from
                // an empty result.
                String _WLCARTADD = vsl.getString(3069, 0, 0, 0);
                // SPRIX array "numerica reale" WLARPRZ
                MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2279, 1, 0, 0, vsl);
                double _WLARPRZ = vsl.getDouble(2279, 1, 0, 0);
                // SPRIX array "stringa" WLARSCO_S
                MxRuntime.getRuntime().getVarStruSprixString(lpm, 2281, 1, 0, 0, vsl);
                String _WLARSCO = vsl.getString(2281, 1, 0, 0);
                // SPRIX array "numerica reale" WLARPRO
                MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2293, 1, 0, 0, vsl);
                double _WLARPRO = vsl.getDouble(2293, 1, 0, 0);
                // SPRIX array "numerica reale" WLARIMPVAL
                MxRuntime.getRuntime().getVarStruSprixDouble(lpm, 2283, 1, 0, 0, vsl);
                double _WLARIMPVAL = vsl.getDouble(2283, 1, 0, 0);

                cv.prezzo = _WLARPRZ;
                cv.sconto = _WLARSCO;
                cv.provvigione = _WLARPRO;
                cv.importo = _WLARIMPVAL;

                // Cancella il valore della variabile _WLCARTADD
                MxRuntime.getRuntime().setVarStruSprixString(lpm, 3069, 0, 0, 0, "");
                // CARTQTA refuses the item only when the event leaves exactly "N" in the result.
                // Any other value, including the empty string written just above, counts as
                // acceptance.
                b = _WLCARTADD.compareTo("N") != 0;
            }
            return b;
        }

        /**
         * Aggiorna le quantità nella mappa ed esegue i runnable di aggiornamento dei due form
         *
         * @param withRefreshListFirstForm Indica se deve aggiornare anche la lista nel primo form
         * @param withRefreshListSecondForm Indica se deve aggiornare anche la lista nel secondo form
         */
        public void callChangeRunnables(boolean withRefreshListFirstForm, boolean withRefreshListSecondForm)
        {
            // Map quantities are recomputed before any runnable runs. Headers are always
            // refreshed, the second form first, while the lists are refreshed only when requested.
            updateQuantitaArticoloInMap();
            if (_secondFormRefreshHeaderRunnable != null)
                _secondFormRefreshHeaderRunnable.run();
            if (_firstFormRefreshHeaderRunnable != null)
                _firstFormRefreshHeaderRunnable.run();
            if (withRefreshListSecondForm && _secondFormRefreshListRunnable != null)
            {
                _secondFormRefreshListRunnable.run();
            }
            if (withRefreshListFirstForm && _firstFormRefreshListRunnable != null)
            {
                _firstFormRefreshListRunnable.run();
            }
        }

        /**
         * Ottiene gli indici (dentro _cartList) degli articoli con il codice articolo indicato.
         *
         * @param codiceArticolo Codice del articolo dal quale si vogliono ottenere gli indici
         * @return Gli indici degli articoli
         */
        public ArrayList<Integer> getArticoloIndexes(String codiceArticolo)
        {
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            for (int i = 0; i < _cartList.size(); ++i)
            {
                SprixCartValue lcv = _cartList.get(i);
                // Every list entry must have a non-null codiceArticolo, or this comparison throws.
                if (lcv.codiceArticolo.equals(codiceArticolo))
                {
                    indexes.add(i);
                }
            }
            return indexes;
        }

        /**
         * Ottiene l'istanza definita nella lista dell'articolo con l'indice desiderato.
         *
         * @param index L'indice dell'articolo nella lista
         * @return La struttura dell'articolo, o null se l'indice è oltre la fine della lista
         */
        public SprixCartValue getArticoloFromList(int index)
        {
            // Only the upper bound is checked, so a negative index reaches ArrayList.get and
            // throws.
            return index >= _cartList.size() ? null : _cartList.get(index);
        }

        /**
         * Ottiene la prima istanza definita nella lista dell'articolo con il rowid indicato.
         *
         * @param rowid il rowid dell'articolo dal quale ottenere l'articolo
         * @return La struttura dell'articolo, o null se non trovata
         */
        public SprixCartValue getArticoloFromListRowId(long rowid)
        {
            SprixCartValue value = null;
            for (int i = 0; i < _cartList.size(); ++i)
            {
                // Several list entries may share a rowid, and only the first one is returned.
                if (_cartList.get(i).rowid == rowid)
                {
                    value = _cartList.get(i);
                    break;
                }
            }
            return value;
        }

        /**
         * Restituisce la somma degli importi, formattata con il format indicato
         */
        private String getImportoTotaleString(String format)
        {
            double value = getImportoTotale();
            String impTotale = getGuiStringFromDoubleValue(value, format, true, true);
            String impTotaleWithSuffix = impTotale;
            return impTotaleWithSuffix;
        }

        /**
         * Effettua la somma degli importi
         */
        private double getImportoTotale()
        {
            double importoTotale = 0;
            for (int i = 0; i < _cartList.size(); ++i)
            {
                SprixCartValue lcv = _cartList.get(i);
                double importo = lcv.importo;
                importoTotale = GlobalUtils.calculate(importoTotale, importo, "+");
            }
            return importoTotale;
        }

        /**
         * Effettua la somma delle quantità tenendo conto dei colli
         *
         * @return La quantità totale, rappresentata mediante una string
         */
        public String getQuantitaTotaleString()
        {
            return getQuantitaTotaleString(true);
        }

        /**
         * Effettua la somma delle quantità tenendo conto o meno dei colli; i decimali usano la virgola
         *
         * @return La quantità totale, rappresentata mediante una string
         */
        private String getQuantitaTotaleString(boolean withColli)
        {
            double qtaTot = getQuantitaTotale(withColli);
            // Whole totals are printed without decimals, and others use a comma. For example, 12.0
            // gives "12" and 2.5 gives "2,5".
            long qtaTotLong = (long) qtaTot;
            String str = "";
            if (qtaTot == qtaTotLong)
            {
                str = str + qtaTotLong;
            }
            else
            {
                str = str + qtaTot;
                str = str.replace('.', ',');
            }
            return str;
        }

        /**
         * Effettua la somma delle quantità tenendo conto o meno dei colli
         *
         * @param withColli Tiene conto dei colli?
         * @return La quantità totale
         */
        public double getQuantitaTotale(boolean withColli)
        {
            double quantitaTotale = 0;
            for (int i = 0; i < _cartList.size(); ++i)
            {
                SprixCartValue lcv = _cartList.get(i);
                double quantita = lcv.quantita;
                if (withColli)
                {
                    // Colli multiply the quantity only when positive. Quantity 6 with 3 colli
                    // counts as 18, and with 0 colli it counts as 6.
                    if (lcv.colli > 0)
                    {
                        quantita = GlobalUtils.calculate(quantita, lcv.colli, "*");
                    }
                }
                quantitaTotale = GlobalUtils.calculate(quantitaTotale, quantita, "+");
            }
            return quantitaTotale;
        }

        /**
         * Dato che gli articoli possono essere presenti più volte nella lista mentre nella map solo una
         * volta e conseguentemente occorre sommare tutte le quantità, dunque bisogna aggiornare
         * la quantita nel map
         */
        private void updateQuantitaArticoloInMap()
        {
            // For each rowid, the first list entry overwrites the map quantity and later entries
            // add to it. Stale totals from earlier calls are therefore discarded. For example,
            // rowid 7 with entries (qta 2, colli 3) and (qta 4, colli 0) gives 6 and then 10 in
            // the map.
            HashMap<Long, Boolean> found = new HashMap<Long, Boolean>();
            for (int i = 0; i < _cartList.size(); ++i)
            {
                SprixCartValue lcv = _cartList.get(i);
                if (lcv == null)
                    throw new RuntimeException("Articolo presente in lista ma non presente in mappa");

                // Colli count only when positive, as in getQuantitaTotale.
                double quantitaTotale = lcv.quantita;
                if (lcv.colli > 0)
                {
                    quantitaTotale = GlobalUtils.calculate(quantitaTotale, lcv.colli, "*");
                }
                if (found.get(lcv.rowid) == null)
                {
                    // Every rowid in the list needs an entry in _cartMap, otherwise mcv is null
                    // here. appendArticolo adds to the map only after CARTQTA accepts, and it
                    // removes the list entry on refusal, which keeps this rule.
                    SprixCartValue mcv = _cartMap.get(lcv.rowid);
                    mcv.setQuantita(quantitaTotale);
                    found.put(lcv.rowid, true);
                }
                else
                {
                    SprixCartValue mcv = _cartMap.get(lcv.rowid);
                    quantitaTotale = GlobalUtils.calculate(quantitaTotale, mcv.quantita, "+");
                    mcv.setQuantita(quantitaTotale);
                }
            }
        }

        /**
         * Aggiunge un articolo al carrello
         *
         * @param rowid
         *            il rowid del articolo
         * @param codiceArticolo
         *            Codice del articolo aggiunto
         *
         * @return struttura dell'articolo, o null se l'articolo è già presente o non è stato aggiunto
         *
         */
        public SprixCartValue appendArticolo(long rowid, Riga valoriRiga, String codiceArticolo, WInputView.StrutturaArticolo.Articolo articolo, double quantita)
        {
            SprixCartValue value;
            // A rowid already in the map returns null and changes nothing. Further lines for the
            // same article go through appendArticoloInList.
            if (!_cartMap.containsKey(rowid))
            {
                SprixCartValue lcv = value = new SprixCartValue();
                lcv.rowid = rowid;
                lcv.codiceArticolo = codiceArticolo;
                lcv.setQuantita(quantita);
                // Aggiunge l'articolo alla lista
                _cartList.add(value);

                // Aggiunge l'articolo alla map, la quale permette di risalire al articolo tramite il rowid
                SprixCartValue mcv = new SprixCartValue();
                mcv.rowid = rowid;
                mcv.riga = valoriRiga;
                mcv.codiceArticolo = codiceArticolo;
                mcv.setQuantita(quantita);
                if (articolo != null)
                {
                    // With an incomplete code, the list entry keeps the original article so events
                    // send its full code, while the map gets a copy that carries the complete
                    // code. With a complete code, only the map entry has an article, and events
                    // send codiceArticolo.
                    if (articolo.isCodiceNonCompleto())
                    {
                        lcv.articolo = articolo;
                        mcv.articolo = articolo.createArticoloConCodiceCompleto();
                    }
                    else
                    {
                        mcv.articolo = articolo;
                    }
                }
                // Chiama l'evento SPRIX
                if (callCartQtaSprixEvent(_cartList.size() - 1))
                {
                    _cartMap.put(rowid, mcv);
                    callChangeRunnables(false, false);
                }
                else
                {
                    // Rimuove l'articolo appena aggiunto dalla lista
                    _cartList.remove(_cartList.size() - 1);
                    // Indica che la struttura è da rimuovere
                    value = null;
                }
            }
            else
            {
                value = null;
            }
            return value;
        }

        /**
         * Aggiunge in lista (solo nella lista) una nuova riga per l'articolo indicato.
         *
         * @param articolo
         *            L'articolo, già presente nella mappa, per il quale viene creata la struttura
         */
        public SprixCartValue appendArticoloInList(WInputView.StrutturaArticolo.Articolo articolo)
        {
            SprixCartValue lcv = new SprixCartValue();
            lcv.codiceArticolo = articolo.codice;
            if (articolo.isCodiceNonCompleto())
            {
                lcv.articolo = articolo;
            }
            // Vengono impostate le quantità in base al articolo in _cartMap
            SprixCartValue mcv = getArticoloFromMap(articolo.rowid);
            // A map entry must exist for this rowid and must carry an article. appendArticolo sets
            // mcv.articolo only when it receives a non-null article. Size-based articles start at
            // zero and are marked as modified. Others take the default quantity and colli, and
            // colli are set only when positive.
            if (mcv.articolo.isATaglie())
            {
                lcv.setQuantita(0);
                lcv.quantitaIsModified = true;
            }
            else
            {
                WInputView.StrutturaArticolo.Articolo.ColliQtaDef colliQtaDef = mcv.articolo.getColliQtaDefault(true);
                double quantitaIniziale = colliQtaDef.quantita;
                double colliIniziali = colliQtaDef.colli;
                lcv.setQuantita(quantitaIniziale);
                if (colliIniziali > 0)
                    lcv.setColli(colliIniziali);
            }
            lcv.rowid = articolo.rowid;

            _cartList.add(lcv);
            // Unlike appendArticolo, the new line stays in the list whatever CARTQTA returns.
            callCartQtaSprixEvent(_cartList.size() - 1);
            // Both lists are refreshed, since a new row appears in each form.
            callChangeRunnables(true, true);
            return lcv;
        }

        /**
         * Aggiunge in lista (solo nella lista) un articolo già presente nella lista.
         *
         * @param indexTemplate
         *            L'indice del record preesistente nella lista che viene adoperato per la creazione
         *            della struttura
         * @return La nuova struttura, o null se l'indice non è valido
         */
        public SprixCartValue appendArticoloInList(int indexTemplate)
        {
            SprixCartValue lcv;
            SprixCartValue cv = getArticoloFromList(indexTemplate);
            if (cv != null)
            {
                lcv = new SprixCartValue();
                lcv.codiceArticolo = cv.codiceArticolo;
                // The new line shares the template's article instance rather than a copy.
                if (cv.articolo != null)
                    lcv.articolo = cv.articolo;

                // Vengono impostate le quantità in base al articolo in _cartMap
                SprixCartValue mcv = getArticoloFromMap(cv.rowid);
                // Same rules as the other overload: the map entry for the template's rowid must
                // exist and carry an article.
                if (mcv.articolo.isATaglie())
                {
                    lcv.setQuantita(0);
                    lcv.quantitaIsModified = true;
                }
                else
                {
                    WInputView.StrutturaArticolo.Articolo.ColliQtaDef colliQtaDef = mcv.articolo.getColliQtaDefault(true);
                    double quantitaIniziale = colliQtaDef.quantita;
                    double colliIniziali = colliQtaDef.colli;
                    lcv.setQuantita(quantitaIniziale);
                    if (colliIniziali > 0)
                        lcv.setColli(colliIniziali);
                }

                lcv.rowid = cv.rowid;

                _cartList.add(lcv);

                callCartQtaSprixEvent(_cartList.size() - 1);

                callChangeRunnables(true, true);
            }
            else
                lcv = null;
            return lcv;
        }

        /**
         * Rimuove tutti gli articoli del cart
         */
        public void removeArticoli()
        {
            if (!isEmpty())
            {
                // New containers replace the old ones, so references taken earlier still see the
                // old contents. On an empty cart nothing happens and no runnable runs.
                _cartMap = new HashMap<Long, SprixCartValue>();
                _cartList = new ArrayList<SprixCartValue>();
                callChangeRunnables(true, true);
            }
        }

        /**
         * Rimuove dalla mappa l'articolo
         *
         * @param rowid
         *            Il rowid dell'articolo al quale corrisponde il mapping
         */
        private void removeArticoloFromMap(long rowid)
        {
            // Only the map is touched. List entries with this rowid must also go before the next
            // callChangeRunnables, because updateQuantitaArticoloInMap expects a map entry for
            // every listed rowid.
            _cartMap.remove(rowid);
        }
    
    // rimuove l'articolo dalla lista e ne decrementa la quantita' in mappa
    public void removeArticoloFromList(int index)
    {
      SprixCartValue cv = getArticoloFromList(index);
      // When no entry is found at the index, nothing changes and no listeners are called.
      if(cv != null) {
        _cartList.remove(index);
        
        long rowid = cv.rowid;
        
        double quantitaDecremento = cv.quantita;

        // A list entry's quantity counts packs, while the map entry holds the total, so with more
        // than one pack the decrement is quantity times packs; for example 3 × 4 packs removes 12.
        if(cv.getColli() > 1)
          quantitaDecremento *= cv.getColli();
          
        SprixCartValue cvm = getArticoloFromMap(rowid);
        if(cvm != null) {
          cvm.quantita -= quantitaDecremento;
          
          // The map entry goes only when its total reaches exactly 0 and no other list line still
          // refers to the same rowid and article code.
          if(cvm.quantita == 0) {
            boolean isArticoloAncoraPresente = isArticoloInsideList(rowid, cvm.codiceArticolo);
            if(!isArticoloAncoraPresente) {
              removeArticoloFromMap(rowid);
            }
          }
          
          callChangeRunnables(true, true);
        }
        else {
          // List and map must stay in step; a list entry with no map entry breaks that rule, and
          // the list entry has already been removed when this throws.
          throw new RuntimeException("Rimozione articolo presente in lista ma non presente in mappa");
        }
      }
    }
    }
  
  public static class CursorArticolo 
  {
    private WListComponentView _listComponentView;
    
    private ArcExtAdapter _arcExtAdapter;
    
    private WInputView.StrutturaArticolo.Articolo _articolo;
    
    private String _rowidColumnName;
    
    private SQLiteDatabase _db;
    
    private SQLiteCursor _cursor;
    
    private String _codiceArticolo;
    
    public CursorArticolo(String codiceArticolo)
    {
      _codiceArticolo = codiceArticolo;
    }
    
    public WInputView.StrutturaArticolo.Articolo getArticolo()
    {
      _articolo = WInputView.StrutturaArticolo.getArticolo(_codiceArticolo);
      
      return _articolo;
    }
    
    public void setArcExtAdapter(WListComponentView listComponentView, ArcExtAdapter adapter, String rowidColumnName)
    {
      _listComponentView = listComponentView;
      _arcExtAdapter = adapter;
      _rowidColumnName = rowidColumnName;
    }
    
    private void createCursor()
    {
      if(_arcExtAdapter != null && _rowidColumnName != null) {
        // This reads _articolo.rowid, so getArticolo() must have been called before getItem(), or
        // _articolo is null here.
        String query = _arcExtAdapter.createQueryWithFiltroRowid(_rowidColumnName, _articolo.rowid);
      
        _db = GlobalUtils.openDatabase(GlobalSettings.DB_PATH);
        
        SQLiteCursor cursor;

        cursor = (SQLiteCursor)_db.rawQuery(query, null);
        
        // The cursor is also recorded in the owning view's _cursors list and stays there after
        // close() below.
        if(_listComponentView != null)
          _listComponentView._cursors.add(cursor);

        _cursor = cursor;

        if (cursor.getCount() == 1) {           
        }          
      }
    }
    
    /**
     * This returns a row only when the query finds exactly one; zero or several rows, or no
     * adapter or rowid column set, give null. Both the cursor and the database are closed on every
     * call.
     */
    public Riga getItem()
    {
      createCursor();
    
      Riga riga = null;
      
      if(_cursor != null && _cursor.getCount() == 1) {
        riga = _arcExtAdapter.getItem(0, _cursor);
      }
      
      close();
    
      return riga;
    }
    
    private void close()
    {
      if(_cursor != null) {
        _cursor.close(); 
        _cursor = null;
      }
        

      if(_db != null) {
        _db.close();
        _db = null;
      }
    }
    
  }
  
  public static class SprixCartValue
  {
    private int indice;
    
    private boolean quantitaIsModified = false;
    
    private boolean colliIsModified = false;
    
    private boolean isIndiceFromSprix;
  
    public Riga riga;
    
    public WInputView.StrutturaArticolo.Articolo articolo;
    
    public String codiceArticolo;
  
    public double prezzo;
    
    public String sconto = "";
    
    public double importo;
    
    public double provvigione;
    
    public double quantita;
    
    public double colli;
    
    public long rowid;
    
    public int numeroSerieTaglia;
    
    public ArrayList<Integer> indiciTaglie;
    
    public HashMap<Integer, Double> quantitaTaglie;
    
    public WInputView.SprixArcodStruValue getSprixArcodStruValue()
    {
      WInputView.SprixArcodStruValue arcodStruValue = new WInputView.SprixArcodStruValue();
      
      return arcodStruValue;
    }
    
    public double getQuantita()
    {
      return quantita;
    }
    
    
    /**
     * The flag is set only on an actual change and nothing here clears it, so after one change the
     * text getter shows the value from then on.
     */
    public void setQuantita(double quantita)
    {
      boolean isModified = false;
      if(this.quantita != quantita)
        isModified = true;
      
      this.quantita = quantita;
      
      if(isModified)
        quantitaIsModified = true;
    }
    
    public void setColli(double colli)
    {
      boolean isModified = false;
      if(this.colli != colli)
        isModified = true;
      
      this.colli = colli;
      
      if(isModified)
        colliIsModified = true;
    }
    
    private String getPrezzoString(String format)
    {
      double value = prezzo;
      
      boolean useValueForNumDec = true;
      
      boolean arePrefixAndSuffixPermitted = true;
      
      String prz = WListComponentView.getGuiStringFromDoubleValue(value, format, useValueForNumDec, arePrefixAndSuffixPermitted);
      
      String przWithSuffix = prz;
      
      return przWithSuffix;
    }
    
    private String getProvvigioneString()
    {
      String resultString;
      
      // 5.0 prints "5%" and 5.5 prints "5.5%", keeping the dot, unlike the quantity strings.
      long provvigioneIntera = (long)provvigione;
      
      if(provvigioneIntera == provvigione) {
        resultString = provvigioneIntera + "%";
      }
      else {
        resultString = provvigione + "%";
      }
      
      return resultString;
    }
    
    private String getImportoString(String format)
    {
      double value = importo;
      
      boolean useValueForNumDec = true;
      
      boolean arePrefixAndSuffixPermitted = true;
      
      String imp = WListComponentView.getGuiStringFromDoubleValue(value, format, useValueForNumDec, arePrefixAndSuffixPermitted);
      
      String impWithSuffix = imp;
      
      return impWithSuffix;
    }
    
    public String getQuantitaPerColliString()
    {
      double quantitaTotaleDecimale = quantita;
      
      // Zero packs means the quantity is shown alone; e.g. 2.5 × 4 packs gives 10 and prints "10",
      // while 1.5 × 1 prints "1,5".
      if(colli > 0)
        quantitaTotaleDecimale = GlobalUtils.calculate(quantitaTotaleDecimale, colli, "*");
      
      long quantitaTotaleIntera = (long)quantitaTotaleDecimale;
      
      String quantitaTotaleString;
      
      if(quantitaTotaleIntera == quantitaTotaleDecimale) {
        quantitaTotaleString = ""+quantitaTotaleIntera;
      }
      else {
        quantitaTotaleString = (""+quantitaTotaleDecimale).replace('.',',');
      }
      
      return quantitaTotaleString;
    }
    
    /**
     * This stays blank until the quantity has been changed; whole values print without decimals,
     * others use a comma, e.g. 2.5 gives "2,5".
     */
    public String getQuantitaString()
    {
      String quantitaString;
      
      if(!quantitaIsModified) {
        quantitaString = "";
      }
      else {
        long quantitaIntera = (long)quantita;
        
        if(quantitaIntera == quantita) {
          quantitaString = ""+quantitaIntera;
        }
        else {
          quantitaString = (""+quantita).replace('.',',');
        }
      }
      
      return quantitaString;
    }
    
    public double getColli()
    {
      return colli;
    }
    
    
    public String getColliString()
    {
      String colliString;
      
      if(!colliIsModified) {
        colliString = "";
      }
      else {
        long colliInteri = (long)colli;
      
        if(colliInteri == colli) {
          colliString = ""+colliInteri;
        }
        else {
          colliString = (""+colli).replace('.',',');
        }
      }
      
      return colliString;
    }
    
    public Double setQuantitaTaglia(int indice, double quantita)
    {
      Double quantitaReturned;
      
      if(indiciTaglie == null) {
        indiciTaglie = new ArrayList<Integer>();
      }
      
      if(quantitaTaglie == null) {
        quantitaTaglie = new HashMap<Integer, Double>();
      }
      
      // Primitive quantities are boxed, so put never stores null; a null return therefore means a
      // new size index, which is appended once to keep first-insertion order in indiciTaglie.
      quantitaReturned = quantitaTaglie.put(indice, quantita);
      
      if(quantitaReturned == null) {
        indiciTaglie.add(indice);
      }
      
      return quantitaReturned;
    }
    
    /**
     * Sizes never set, or no sizes map at all, read as 0.
     */
    public double getQuantitaTaglia(int indice)
    {
      double quantita;
      
      if(quantitaTaglie == null || indiciTaglie == null) {
        quantita = 0;
      }
      else {
        Double quantitaReturned = quantitaTaglie.get(indice);
        if(quantitaReturned == null) {
          quantita = 0;
        }
        else {
          quantita = quantitaReturned;
        }
      }
      
      return quantita;
    }
  }
  
  class FilterCategoryCollection
  {
    private HashMap<String, FilterCategory> _descriptions = new HashMap<String, FilterCategory>();
    
    private ArrayList<FilterCategory> _filters = new ArrayList<FilterCategory>();
    
    private CommonAdapter _adapter;
    
    private SQLiteDatabase _db;
    
    private SQLiteCursor _cursor;
    
    private FilterCategory _filterToEdit = null;
    
    public FilterCategoryCollection(CommonAdapter adapter)
    {
      _adapter = adapter;
    }

    public CommonAdapter getAdapter()
    {
      return _adapter;
    }
    
    public void setCategoryInEdit(FilterCategory filterToEdit)
    {
      _filterToEdit = filterToEdit;
    }
    
    public void resetCategoryInEdit()
    {
      _filterToEdit = null;
    }
    
    private String getFiltroDBFromFilterCategory(FilterCategory fc, Boolean isdialogCategorie)
    {
      String filtroDB;
      
      String[] fieldNameAndColumnName = _adapter.getNomeCampoAndNomeColonnaFromDescrizioneCampo(fc.getDescription());

      String fieldName = fieldNameAndColumnName[0];
          
      String s = fieldNameAndColumnName[1];

      MxDBObject propCampo = fc.getPropCampo();
      
      HashMap propCampoMap = new HashMap();
      
      propCampoMap.put(fieldName, propCampo);
      
      if(fc.is_isFilterRange()) {
        // Outside the dialog, selected values take precedence over the range or the typed string.
        if(fc.get_valuesSelected().size() > 0 && !isdialogCategorie) {
          String filtroVeloce = fc.getFilterStringFromValues();
          
          // Doubled single quotes produced for the selected-values string are collapsed to one.
          filtroDB = _adapter.getFilterDBFromFilterUser(filtroVeloce, propCampoMap, false, true).replace("''", "'");
        } else {
          String minValue = fc.getFilterMinValue();
          String maxValue = fc.getFilterMaxValue();
          
          filtroDB = _adapter.getFilterDBFromRangeUser(minValue, maxValue, propCampoMap);
        }
      }
      else {
        if(fc.get_valuesSelected().size() > 0 && !isdialogCategorie) {
          String filtroVeloce = fc.getFilterStringFromValues();
          
          filtroDB = _adapter.getFilterDBFromFilterUser(filtroVeloce, propCampoMap, false, true).replace("''", "'");
        } else {
          if(fc.get_valuesSelected().size() > 0 && isdialogCategorie) {
            // In the dialog, a category with selections gets the filter for an empty user string.
            filtroDB = _adapter.getFilterDBFromFilterUser("", propCampoMap, false, true);
          } else {
            String filtroVeloce = fc.getFilterString(false);
          
            filtroDB = _adapter.getFilterDBFromFilterUser(filtroVeloce, propCampoMap, false, true);
          }
        }
      }
          
      return filtroDB;
    }
    
    public String getFilterDB(boolean useFilterInEdit)
    {
      String filterDBGlobal = "";
      FilterCategory fc;
      String filtroDB;
      
      if(_filters.size() > 0) {
        for(int i=0; i<_filters.size(); i++) {
          fc = _filters.get(i);
                    
          // When an edited copy is active, the stored category with the same description is
          // skipped here and the copy is appended last instead.
          if(_filterToEdit == null || !useFilterInEdit || !fc.getDescription().equals(_filterToEdit.getDescription())) {
            filtroDB = getFiltroDBFromFilterCategory(fc,false);
            // Empty filters are skipped; the rest are each wrapped and joined with AND, e.g. "(A)
            // AND (B)", and no categories give "".
            if(filtroDB.length() > 0) {
              if(filterDBGlobal.length() == 0) {
                filterDBGlobal = "(" + filtroDB + ")";
              }
              else {
                filterDBGlobal += " AND (" + filtroDB + ")"; 
              }
            }
          }
        }
      }
      
      if(_filterToEdit != null && useFilterInEdit) {
        fc = _filterToEdit;
          
        // The edited copy is built in dialog mode, so its selected values are not applied as a
        // filter.
        filtroDB = getFiltroDBFromFilterCategory(fc,true);
        if(filtroDB.length() > 0) {
          if(filterDBGlobal.length() == 0) {
            filterDBGlobal = "(" + filtroDB + ")";
          }
          else {
            filterDBGlobal += " AND (" + filtroDB + ")"; 
          } 
        }
      }
      
      return filterDBGlobal;
    }
    
    private void createCursorAggregate(String category, String filterFullText)
    {
      if(_adapter != null) {
        String query = _adapter.createQueryWithCountAndMinAndMax(category, filterFullText);
        
        Log.e("PM_WLISTCOMPONENTVIEW", "Query filtro avanzato: " + query);
     
        _db = GlobalUtils.openDatabase(GlobalSettings.DB_PATH);
        
        SQLiteCursor cursor;

        cursor = (SQLiteCursor)_db.rawQuery(query, null);
        
        _cursor = cursor;

        if (cursor.getCount() == 1) {           
        }          
      }
    }
    
    private void createCursor(String category, String filterFullText, boolean isOrderAsc)
    {
      if(_adapter != null) {
        // The category is both the grouped column and the ordering column.
        String query = _adapter.createQueryGroupBy(category, filterFullText, category,isOrderAsc);
        
        Log.e("PM_WLISTCOMPONENTVIEW", "Query filtro avanzato: " + query);
     
        _db = GlobalUtils.openDatabase(GlobalSettings.DB_PATH);
        
        SQLiteCursor cursor;

        cursor = (SQLiteCursor)_db.rawQuery(query, null);
        
        _cursor = cursor;

        if (cursor.getCount() == 1) {           
        }          
      }
    }
    
    private ArrayList<Object> getValuesAggregate(String category, String filterFullText)
    {
      ArrayList<Object> values;
      
      createCursorAggregate(category, filterFullText);
      
      values = new ArrayList<Object>();
      
      // All columns of all rows are flattened into one list in cursor order.
      if(_cursor != null && _cursor.getCount() >= 1) {
        while(_cursor.moveToNext() == true) {
          int columns = _cursor.getColumnCount();
          
          if(columns >= 1) {
            for(int i=0; i<columns; i++) {
              Object value = GlobalUtils.getFieldValue(_cursor, i);
              
              values.add(value);
            }
          }
        }
      }
      
      close();
      
      return values;
    }
    
    /**
     * The database is opened and closed on each call, and the cursor and database live in fields,
     * so calls on one collection must not overlap.
     */
    public ArrayList<Object> getValues(String category, String filterFullText, boolean isOrderAsc)
    {
      ArrayList<Object> values;
      
      createCursor(category, filterFullText, isOrderAsc);
      
      values = new ArrayList<Object>();
      
      if(_cursor != null && _cursor.getCount() >= 1) {
        while(_cursor.moveToNext() == true) {
          int columns = _cursor.getColumnCount();
          
          // Only single-column rows are collected; any other shape yields an empty list.
          if(columns == 1) {
            Object value = GlobalUtils.getFieldValue(_cursor, 0);
            
            values.add(value);
          }
        }
      }
      
      close();
      
      return values;
    }
    
    private void close()
    {
      if(_cursor != null) {
        _cursor.close(); 
        _cursor = null;
      }
        

      if(_db != null) {
        _db.close();
        _db = null;
      }
    }
    
    public FilterCategory getCategoryClone(String description)
    {
      // The description must exist; otherwise getCategory returns null and the next line throws.
      FilterCategory original = getCategory(description);
      FilterCategory clone = new FilterCategory(original.getDescription(), original.getPropCampo(), original.getFormatCampo(), mProprietaLista);
      // Selected values are copied in order; only when there are none is the range or the filter
      // string copied.
      if(original.get_valuesSelected().size() > 0) {
        for(Integer i = 0; i < original.get_valuesSelected().size(); i++) {
          clone.setValueSelected(original.get_valuesSelected().get(i));
        }
      } else {
        if(clone.is_isFilterRange()) {
          clone.setFilterRange(original.getFilterMinValue(), original.getFilterMaxValue());
        } else {
          clone.setFilterString(original.getFilterString(false));
        }        
      }
      
      return clone;
    }
    
    public FilterCategory getCategory(String description)
    {
      FilterCategory filter;
      
      filter = _descriptions.get(description);
      
      return filter;
    }
    
    public boolean isCategoryAdded(String description)
    {
      return _descriptions.get(description) != null;
    }
    
    /**
     * This clears only the in-memory collections and leaves mProprietaLista untouched, unlike
     * removeCategory.
     */
    public void resetCategory()
    {
      _descriptions.clear();
      _filters.clear();
    }
    
    /**
     * Descriptions are unique keys; _descriptions and _filters must always hold the same objects.
     */
    public void addCategory(FilterCategory filterToAdd)
    {
      String description = filterToAdd.getDescription();
      FilterCategory category = _descriptions.get(description);
      if(category != null)
        throw new RuntimeException("Filtro categoria '"+description+"' già esistente");
      
      _filters.add(filterToAdd);
      _descriptions.put(description, filterToAdd);
    }
    
    public void replaceCategory(FilterCategory filterModified)
    {
      String description = filterModified.getDescription();
      FilterCategory category = _descriptions.get(description);
      if(category == null)
        throw new RuntimeException("Filtro categoria '"+description+"' non esistente in mappa");
      
      // The old object is looked up in the list by identity, so the replacement keeps the same
      // position.
      FilterCategory filterToReplace = _descriptions.put(description, filterModified);
      int indexOfFilterToReplace = getCategoryIndexInList(filterToReplace);
      
      if(indexOfFilterToReplace == -1)
        throw new RuntimeException("Filtro categoria '"+description+"' non esistente in lista");
      
      _filters.set(indexOfFilterToReplace, filterModified);
    }
    
    private int getCategoryIndexInList(FilterCategory filterToSearch)
    {
      int indexOfFilterToSearch = -1;
      FilterCategory filter;
      
      for(int i=0; i<_filters.size(); i++) {
        filter = _filters.get(i);
        
        // Comparison is by reference, so this only finds the very object that is held in the map.
        if(filter == filterToSearch) {
          indexOfFilterToSearch = i;
          break;
        }
      }
      
      return indexOfFilterToSearch;
    }
    
    private void removeCategoryFromList(FilterCategory filterToRemove)
    {
      int indexOfFilterToRemove = getCategoryIndexInList(filterToRemove);
      if(indexOfFilterToRemove != -1) {
         _filters.remove(indexOfFilterToRemove);
      }
      
    }
    
    public ArrayList<String> getCategories()
    {
      ArrayList<String> categories = new ArrayList<String>();
      FilterCategory filter;
      
      for(int i=0; i<_filters.size(); i++) {
        filter = _filters.get(i);
        
        categories.add(filter.getDescription());
      }
    
      return categories;
    }
    
    public void removeAllCategories()
    {
      // This iterates a snapshot of the descriptions because removeCategory changes _filters;
      // removeCategory already writes the JSON after each removal.
      ArrayList<String> categories = getCategories();
      
      String category;
      
      for(int i=0; i<categories.size(); i++) {
        category = categories.get(i);
        
        removeCategory(category);
        
        mProprietaLista.rimuoviFiltro(category);
      }
      
      mProprietaLista.ScriviJson();
    }
    
    public void removeCategory(String description)
    {
      FilterCategory filter;
      
      // Removing an unknown description throws rather than being ignored.
      if(_descriptions.get(description) == null)
        throw new RuntimeException("Filtro categoria '"+description+"' non esistente");
      
      filter = _descriptions.remove(description);
      removeCategoryFromList(filter);
      
      mProprietaLista.rimuoviFiltro(description);
      mProprietaLista.ScriviJson();
    }
    
    public ArrayList<Object> orderCategory(String description, boolean isAsc)
    {
      ArrayList<Object> values;

      values = new ArrayList<Object>();
      
      return values;
    }
    
    public ArrayList<Object> filterCategory(String description, String filter)
    {
      ArrayList<Object> values;

      values = new ArrayList<Object>();
      
      return values;
    }
    
    // caso valore singolo
    public void setCategoryValue(String description, Object value)
    {
    
    }
    
    // caso range
    public void setCategoryValueRange(String description, Object minValue, Object maxValue)
    {
    
    }
  }


	class FilterAdvancedView {
		public static final String OP_APPLY_TEXT = "Applica";
		public static final int OP_DELETE = 2;
		public static final int OP_DELETEALL = 3;
		public static final  int OP_MODIFY = 1;
		public static final String OP_DELETEALL_TEXT = "Elimina tutti";
		public static final String OP_DELETE_TEXT = "Elimina";
		public static final String OP_MODIFY_TEXT = "Modifica";
		public final ArrayList<View> _filters = new ArrayList<View>();
		public final HashMap<String, View> _filterDescriptions = new HashMap<String, View>();
		private ViewGroup _layout;
		private ViewGroup _filterBar;
		private ViewGroup _layoutScroll;
		private Context _context;
		private OpRunnable _opRunnable;
	
		
		public ViewGroup getLayout() {
			return this._layout;
		}
	
		public FilterAdvancedView(Context context) {
			_context = context;
	
			HorizontalScrollView hsc = new HorizontalScrollView(_context);
			// A width of 1 with weight 1 makes the scroll view take the leftover width of its
			// LinearLayout parent instead of its content width.
			LinearLayout.LayoutParams hscLayoutParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
			hscLayoutParams.weight = 1;
			hsc.setLayoutParams(hscLayoutParams);
			hsc.setFillViewport(true);		
			
			LinearLayout filterBar = new LinearLayout(_context);
			filterBar.setOrientation(LinearLayout.HORIZONTAL);
			{
				// This weighted spacer is the first child, so it takes the free space when
				// fillViewport stretches the bar, and the filter buttons added after it end up at
				// the right.
				LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(1,1);
				spaceLayoutParams.weight = 1;
				View space = new View(_context);
				space.setLayoutParams(spaceLayoutParams);
				filterBar.addView(space);
			}
	
			hsc.addView(filterBar);
			
			_filterBar = filterBar;
			_layoutScroll = hsc;
			_layout = _layoutScroll;
			// The bar starts hidden because there are no filters yet, and false avoids filtering
			// the list during construction.
			updateVisibility(false);
		}
		
		public void setOpRunnable(OpRunnable opRunnable) {
			this._opRunnable = opRunnable;
		}
		
		
		private void setOnLongClickListener(final Button b, final String description) {
			b.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showMenuOnLongClickListener(b, description);
					return true;
				}
			});
		}
		
		
		/**
		 * mostra un menu con le voci modifica, elimina ed elimina tutti
		 * @param b pulsante del filtro
		 * @param description descrizione del filtro
		 */
		private void showMenuOnLongClickListener(final Button b, final String description) {
			// Long-click menu. Each item forwards the description with its operation code and
			// consumes the click, even when no OpRunnable is set.
			PopupMenu popup = new PopupMenu(context, b);
			MenuItem menuItemModifica = popup.getMenu().add(OP_MODIFY_TEXT);
			MenuItem menuItemElimina = popup.getMenu().add(OP_DELETE_TEXT);
			MenuItem menuItemEliminaTutti = popup.getMenu().add(OP_DELETEALL_TEXT);
			
			menuItemModifica.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean consumeEvent = true;
					if (_opRunnable != null) {
						_opRunnable.run(description, OP_MODIFY);
					}
					return consumeEvent;
				}
			});
			
			
			{
				boolean useHighlightColor = true;
				if (useHighlightColor) {
					SpannableString s = new SpannableString(menuItemElimina.getTitle());
					s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
					menuItemElimina.setTitle(s);
				}
			}
			
			menuItemElimina.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean consumeEvent = true;
					if (_opRunnable != null) {
						_opRunnable.run(description, OP_DELETE);
					}
					return consumeEvent;
				}
			});

			{
				boolean useHighlightColor = true;
				if (useHighlightColor) {
					SpannableString s = new SpannableString(menuItemEliminaTutti.getTitle());
					s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
					menuItemEliminaTutti.setTitle(s);
				}			
			}
			
			menuItemEliminaTutti.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean consumeEvent = true;
					if (_opRunnable != null) {
						_opRunnable.run(description, OP_DELETEALL);
					}
					return consumeEvent;
				}
			});
			
			popup.show();
		}
		
		
		/**
		 * aggiunge un pulsante nella lista
		 * @param description descrizione del filtro
		 * @param textForUser testo mostrato all'utente
		 */
		public void addFilter(final String description, final String textForUser) {
			// Descriptions are unique keys. Every button must be in both _filters (kept in
			// insertion order) and _filterDescriptions (lookup by description).
			if (_filterDescriptions.containsKey(description)) {
				throw new RuntimeException("Impossibile aggiungere filtro '" + description + "' già esistente");
			}
			
			//creazione di un tema per il pulsante
			ContextThemeWrapper buttonContext = new ContextThemeWrapper(_context, R.style.buttonAppearance);
			Button b = new Button(buttonContext);
			b.setAllCaps(false);
			
			final Spannable textToDisplay = stringToSpannable(description, textForUser);
			
			// If the icon manager returns a file name for the text, the button shows the bare
			// description with the icon below it instead of the two-line text.
			String nomeFile = ManagerIcone.getInstance().getNomeFile(textForUser);
			if (nomeFile.compareTo("") != 0) {
				b.setText(description);
				
				//prende la risorsa drawable associata al file
				final Drawable image = _context.getResources().getDrawable(ManagerIcone.getInstance().getDrawableId(nomeFile, _context));
        		//TODO ridurre la dimensione dell'icona e/o aumentare la dimensione del pulsante
				image.setBounds(new Rect(0,0,20,20));
        		b.setCompoundDrawables(null, null, null, image);
			} else {
				//imposta il testo
				b.setText(textToDisplay);				
			}
			_filters.add(b);
			_filterDescriptions.put(description, b);
			
			// A plain click runs the same modify operation as the menu item.
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_opRunnable != null) {
						_opRunnable.run(description, OP_MODIFY);
					}
				}
			});
	
			setOnLongClickListener(b, description);
			_filterBar.addView(b);
			
			updateVisibility(true);
		}
	
		/**
		 * compone descrizione e testo su due righe, con la descrizione
		 * nel colore del testo predefinito
		 * @param description descrizione del filtro
		 * @param text testo del filtro
		 * @return il testo da mostrare
		 */
		private Spannable stringToSpannable(String description, String text) {
			Spannable spannable;
			boolean cambiaColoreDescrizioneFiltro = true;
			if (cambiaColoreDescrizioneFiltro) { 
				TextView templateTextView = new TextView(_context);
				spannable = new SpannableString(description + "\n" + text);
				// Only the description part, from 0 to description.length(), gets the default text
				// color of a plain TextView. For example, "Cod" + "\n" + "123" colors indices 0 to
				// 2.
				spannable.setSpan(new ForegroundColorSpan(templateTextView.getCurrentTextColor()), 0, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				spannable = new SpannableString(text); 
			}
			return spannable;
		}
	
		/**
		 * modifica un pulsante
		 * @param description descrizione del filtro
		 * @param textForUser testo mostrato all'utente
		 */
		public void updateFilter(String description, String textForUser) {
			// Throws for an unknown description. Unlike addFilter, this always sets the two-line
			// text.
			if (_filterDescriptions.containsKey(description) == false) {
				throw new RuntimeException("Impossibile aggiornare filtro '" + description + "' non esistente");
			}
			
			Button b = (Button) _filterDescriptions.get(description);
			Spannable textToDisplay = stringToSpannable(description, textForUser);
			b.setText(textToDisplay);
	
			updateVisibility(true);
		}
		
		
		/**
		 * The bar is GONE when there are no filters, so it takes no space. The checks skip
		 * setVisibility calls that would change nothing. When doFilterAndOrder is true, the list
		 * is also filtered and ordered again.
		 */
		public void updateVisibility(boolean doFilterAndOrder) {
			//filtri nella lista
			if (_filters.size() == 0) {
				if (_layout.getVisibility() != View.GONE) {
					_layout.setVisibility(View.GONE);
				}
			} else {
				if (_layout.getVisibility() != View.VISIBLE) {
					_layout.setVisibility(View.VISIBLE);
				}
			}
			if (doFilterAndOrder) {
				doFilterAndOrderList();
			}
		}

		/**
		 * rimuove tutti i filtri
		 */
		public void removeAllFilters() {
			boolean updateVisibilityAtEnd = true;
			// Copy the keys first, because removeFilter changes the map, and iterating the live
			// key set would throw ConcurrentModificationException.
			String[] descriptions = _filterDescriptions.keySet().toArray(new String[0]);
			for (int i = 0; i < descriptions.length; i++) {
				String description = descriptions[i];
				// Each removal skips the list refresh, so the list is filtered and ordered once at
				// the end rather than once per filter.
				removeFilter(description, !updateVisibilityAtEnd);
			}
			if (updateVisibilityAtEnd) {
				updateVisibility(true);
			}
		}

		public void removeFilter(String description) {
			removeFilter(description, true);
		}
		
		/**
		 * Throws for an unknown description. Pass false to defer the list refresh to the caller.
		 */
		public void removeFilter(String description, boolean updateVisibility) {
			if (_filterDescriptions.containsKey(description) == false) {
				throw new RuntimeException("Impossibile rimuovere filtro '" + description + "' non esistente");
			}

			// The button is taken out of the map, the list and the bar together, so the three stay
			// in step.
			View v = _filterDescriptions.remove(description);
			removeViewFromList(v);
			_filterBar.removeView(v);

			updateVisibility(updateVisibility);
		}

		private void removeViewFromList(View viewToRemove) {
			// Compares by reference, so only the exact button taken from the map is removed.
			int indexOfFilterToRemove = -1;
			for (int i = 0; i < _filters.size(); i++) {
				View v = _filters.get(i);
				if (v == viewToRemove) {
					indexOfFilterToRemove = i;
					break;
				}
			}
			if (indexOfFilterToRemove != -1) {
				_filters.remove(indexOfFilterToRemove);
			}
		}
	}

	
	/**
	 * operazione da eseguire su un filtro
	 */
	public abstract class OpRunnable implements Runnable {
		//esegue un'operazione sul filtro
		public abstract void run(String description, int operationCode);
		
		/**
		 * The no-argument run does nothing. Operations always go through run(description,
		 * operationCode).
		 */
		@Override
		public void run() {
			//no-op
		}
	}
}
