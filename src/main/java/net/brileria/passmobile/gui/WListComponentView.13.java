package net.brileria.passmobile.gui;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.proprietaLista.ProprietaElementoLinea;
import net.brileria.passmobile.proprietaLista.ProprietaLista;

/**
 * 
 * WListComponentView implements {@link MxRuntime#Prop Prop} class designed to display a list of records. <p>
 * Rows are read either from an extension table filled by the Sprix runtime, through an SQL query,
 * or one at a time by running the Sprix "ROW" event for the list.
 */
public class WListComponentView implements  MxRuntime.Prop{
	
	/**
	 * Maps display positions to the initial field indices used in getItem.
	 */
	private ProprietaLista mProprietaLista;
	
	/** Application context wrapper*/
	private static  Context context;
	/** Handle of the list*/
	private int _handleId;
	private ArrayList<String> _campiRigaDescList;
	private ArrayList<String>			_campiRigaTpFld;
	private ArrayList<String>			_campiRigaFmtVal;
	private ArrayList<String>			_campiRigaImmagine;
	private int						_numField;
	private SQLiteCursor	cursor;
	Cart _cart;
	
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
		
		public Riga(ArrayList<String> campiRiga){
			this.campiRiga = campiRiga;
		}

		public ArrayList<String> getCampiRiga() {			
			return campiRiga;
		}
		
	}	

	/**
	 * Holds the views of a single list row and the {@link WListComponentView.Riga Riga} shown in it.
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
	
	public abstract class CommonAdapter extends ArrayAdapter<Riga> {
		public CommonAdapter(Context context, int resource, List<Riga> objects) {
			super(context, resource, objects);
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

			Riga riga = (Riga) getItem(position);		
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

}
