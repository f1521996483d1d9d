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

public class WListComponentView implements MxRuntime.Prop
{

	/**
	 * Same value as the default sort direction assigned in init.
	 */
	private static final String SPRIXVAR_ORD_ASC = "A" ;

	// primo elemento dello spinner di ordinamento
	private static final String SPINNER_FIRST_ITEM = "Ordina..." ;

	public static final boolean ENABLE_ACCENT_CONVERSION = true ;

	// pulsante che alterna la direzione di ordinamento
	public static class DirOrderButton extends AppCompatImageButton
	{
		private boolean isAsc ;
		
		private void update ()
		{
			if ( isAsc == true )
				setImageResource ( R.drawable.ic_order_az ) ;
			else
				setImageResource ( R.drawable.ic_order_za_ad ) ;		
		}
		
		public DirOrderButton ( Context ctx )
		{
			super ( ctx ) ;
			setAsc () ;
		}
		
		public void setAsc ()
		{
			isAsc = true ;
			update () ;
		}
		
		public void setDesc ()
		{
			isAsc = false ;
			update () ;
		}
		
		public void toggle ()
		{
			isAsc = ! isAsc ;
			update () ;
		}
		
		public boolean isAsc ()
		{
			return isAsc ; 
		}
		
		@Override
		public void setVisibility ( int visibility )
		{
			super.setVisibility ( visibility ) ;
		}
	}
	
	private CustomAdapter arrayAdapter;
	private ArcExtAdapter arcExtAdapter;

	private int _numMaxRow;
	private int _numField;
	private int _numFieldExt;
	public static final int TYPE_LIST_DYNAMIC 	= 1 ;
	public static final int TYPE_LIST_ARC 		= 2 ;
	public static final int TYPE_LIST_ARC_DYN 	= 3 ;
	public static final int TYPE_LIST_ARC_EXT	= 4 ;
	public static final int TYPE_LIST_DYNAMIC_EXT = 5;

	private SQLiteDatabase db;
	private SQLiteCursor cursor;
	private int typeList;
	private String _type;
	private String userListIdSprix;
	private int _handleId;
	private int _parentId;
	private String _parentZn;
	private String _arcname;
	private String _arQtaTab;
	private String _arPrzFormato;
	private ArrayList<Integer> _arPrzIndiciCampi = new ArrayList<> ();
	private String _arImpDes;
	private ArrayList _cursors = new ArrayList ();
	boolean _resetPositionOnRefreshList = true ;
	boolean _refreshListCalledFromSprix = false ;
	private String _rowIdColumnName = "rowid" ;
	private String _rowIdColumnNameAlias = "rowid" ;
	private boolean _isDoFilterAndOrderListEnabled = false ;
	private boolean _isSprix = false ;

	// variabili x opzioni utente ord/filtro
	private String _showUserOrder = "N";
	private String _showUserFilter = "N";

	private String _posizioneicona = "L";
	private int _dimensioneicona = 1;
	private int _numeroelementiriga = 1;

	private boolean _isArchivioLetturaScrittura = false;

	private int _indexOrderIniziale = -1;

	// componenti carrello
	private boolean _isCartEnabled = false ;
	private boolean _isCartOutputEnabled = false ;
	private boolean _isCartInputEnabled = false ;
	Cart _cart ;
	private Cart _oldCart ;
	private CartOutputLayout _cartOutputAction;
	private LinearLayout footerListLayout;

	private DialogFragment _dialogStruttura = null ;
	private Runnable _dialogStrutturaDismissRunnable = null ;

	WInputView.NumericKeypad _numPad;
	View _numPadView;
	private int _numPadViewMeasuredHeight;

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
	private static Context context;
	private static int verticalListMarginPx;
	private static int verticalRowMarginPx;

	private ProprietaLista mProprietaLista;
	private boolean mSwipe = false;
	private float downX = 0;
	private float downY = 0;
	private float upY = 0;
	private float upX = 0;


	Handler _handlerFocus = null;
	HashMap _noFocusRunnables = new HashMap();
	View.OnLayoutChangeListener _layoutChangeListener = null ;

	private CartInputLayout _cartInputLayoutFocusableEditText;
	private View _overlayCustomIMELayout;
	private Runnable _overlayRunnableOnHide;
	private int _cartInputListViewDefaultHeight;
	private int _cartInputListViewMaxHeight;
	private ViewGroup _customIMELayout;

	private EditText _focusableEditText;
	private EditText _newFocusableEditText;

	private String _arcFieldForRowIcon;

	private WInputView linkedInputView;
	private WInputView.StrutturaArticoloDialogFragment.InputQtaDialogFragment _dialogTaglie;

	private View parentView;
	private LinearLayout listComponentViewLayout;
	private FrameLayout containerListView;
	private ListView listView;
	private GridView gridView;
	LinearLayout headerTitleColumnLayout;
	private boolean _limitListViewHeight;
	private int _listViewMaxHeight;
	private PopupWindow _infoPopupWindow;

	// estensione archivio
	private Thread _threadExtension;
	private boolean _isThreadExtensionCreated;
	private boolean _isThreadExtensionStarted;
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
	private Spinner ordFieldSpinner = null ;
	private TextView ordFieldSpinnerValue = null ;
	private DirOrderButton ordButton = null ;
	private PropListButton mpropListButton = null ;

	ArrayList<String> spinnerOrderArray;
	ArrayList<String> spinnerFilterArray;

	private SearchView headerListSearchView = null ;


	private DialogView _orderDialogView;
	private Handler _handlerFilterAndOrder = null ;
	private boolean _orderInizialeIsAsc ;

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

	private ArrayList<String> _campiRigaArcList ;
	private ArrayList<String> _campiRigaArcXList ;
	private ArrayList<String> _tipoCampiRigaArcXList ;

	private ArrayList<String> _campiRigaHideList ;

	private ArrayList<String> _campiRigaLine;
	private ArrayList<Integer> _campiRigaLenCar;
	private ArrayList<String> _campiRigaFmtVal;
	private ArrayList<String> _campiRigaTpFld;
	private ArrayList<String> _campiRigaImmagine;



	private int showtype;
	private boolean _isCreatedInCollageWithParentCreatedInSprix;
	private Thread _threadProgress;



	public interface RigaSelectionListener
	{
		public void onSelection ( Riga sel, Object sender ) ;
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

}
