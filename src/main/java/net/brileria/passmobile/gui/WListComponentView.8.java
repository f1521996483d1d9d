package net.brileria.passmobile.gui;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.proprietaLista.PropListButton;
import net.brileria.passmobile.proprietaLista.ProprietaLista;

public class WListComponentView
		implements
			MxRuntime.Prop {
	private ArrayList<String> _campiRigaLine;
	private ArrayList<Integer> _campiRigaLenCar;
	private FrameLayout containerListView;

	private ArrayList<String> _campiRigaArcList;
	private ArrayList<String> _campiRigaArcXList;
	private String _arcname;
	private String _type;
	private CustomAdapter arrayAdapter;
	private ArcExtAdapter arcExtAdapter;
	private Form parentForm;
	private int showtype;
	private int typeList;
	private ArrayList<String> _campiRigaDescList;
	private String _parentZn;
	private ArrayList<String> _campiRigaImmagine;
	private int _handleId;
	private ArrayList<Integer> _campiOrdinamento;
	private ArrayList<String> _direzioniOrdinamento;
	private String _arcFieldForRowIcon;
	private PropListButton mpropListButton = null;
	private ProprietaLista mProprietaLista;
	private static Context context;
	private LinearLayout listComponentViewLayout;

	LinearLayout headerTitleColumnLayout;

	private SQLiteCursor cursor;


	public class Riga {

		public Riga(ArrayList<String> _campiRiga) {
			this.campiRiga = _campiRiga;
		}
		
		public ArrayList<String> getCampiRiga() {
			return campiRiga;
		}

		private ArrayList<String> campiRiga; 
		private boolean showIMEOrDialogTaglie;
		private boolean isSelected;
		private String campoIcona;
		private long rowid;
	}
	
	
	static class ViewHolder {
		ArrayList<OutputView> campiTextView;
		ArrayList<Boolean> campiTextViewVisibility; 
		OutputView campoImageView;
		Riga valori;
		CartInputLayout cartInputView;
		CartOutputLayout cartOutputView;
		AddButtonLayout addButtonLayout;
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

	private class QueryThread extends Thread {

		protected boolean _stopQuery = false;
		protected boolean _closeCursor = false;
		protected HashMap positionToCursorPositions = new HashMap();
		protected HashMap positionToCursorPositionsFiltered = new HashMap();
		protected HashMap<Integer, RecordExtension> cursorPositionToFieldExtensions = new HashMap<Integer, RecordExtension>();
		protected ArcExtAdapter _adapter; 

		public QueryThread(ArcExtAdapter adapter) {
			super();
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

	private class RecordExtension {
		public int orderIndex = -1;
		public ArrayList extension = new ArrayList();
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
		
		private String _query = "";
		private String _queryStart = "";
		private String _queryStartFrom = "";
		private boolean _queryStartHasWhere = false;
		private String _queryStartWhere = "";
		private String _queryFirst = "";
		private String _queryFirstOrderBy = "";
		ArrayList<String> _campiRigaImmagine;

		private int _numRighe;
		private int _numCampi;
		private int _numCampiExt;
		private String userIdList;
		private String _arcname;
		private SQLiteCursor cursor;
		ViewHolder holder;
		private HashMap<String, MxDBObject> _propCampiArchivio;
		private HashMap<String, MxRuntime.ValVarStructList> _propCampiArchivioNative;
		private HashMap<String, MxDBObject> _propCampiArchivioNonTestuali;
		private ArrayList<Integer> _campiOrdinamento;
		private ArrayList<String> _direzioniOrdinamento;
		
		
		private String parentzn = "";
		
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
		HashMap<Integer, RecordExtension> cursorPositionToFieldExtensions = new HashMap<Integer, RecordExtension>();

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
	}
	
}
