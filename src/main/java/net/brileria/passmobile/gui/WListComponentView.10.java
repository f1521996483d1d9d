package net.brileria.passmobile.gui;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;

public class WListComponentView implements MxRuntime.Prop {

	private String _arcname;
	
	private int _handleId;	
	
    private ArrayList<String> _campiRigaArcList;
    private ArrayList<String> _campiRigaDescList;	
    private ArrayList<String> _campiRigaFmtVal;
    
    private SQLiteCursor cursor;
    
    /**
     * Column alias under which the cursor exposes the row id, both for fetching extension data and
     * for Riga.rowid.
     */
    private String _rowIdColumnNameAlias = "rowid";
    
    boolean _resetPositionOnRefreshList = true;
    
    /**
     * Extension field values fetched from the runtime for one cursor row.
     */
    private class RecordExtension {
    	public int orderIndex=-1;
    	public ArrayList extension = new ArrayList();
    }
        
	
    /**
     * One displayed row: formatted field values in list order, its row id, and an optional icon
     * value.
     */
    public class Riga {
    	private ArrayList<String> campiRiga;
    	private long rowid;
    	private boolean isSelected;
    	private boolean showIMEOrDialogTaglie;
    	private String campoIcona;
    	
    	public Riga(ArrayList<String> campiRiga) {
    		this.campiRiga = campiRiga;
    	}

		public ArrayList<String> getCampiRiga() {
			return campiRiga;
		}    
    }
	
	public class ArcExtAdapter extends CommonAdapter {
		
    	private String _query = "";
	    private String _queryStart = "";
	    private String _queryStartFrom = "";
	    private boolean _queryStartHasWhere = false;
	    private String _queryStartWhere = "";
	    
	    private String _queryFirst = "";
	    private String _queryFirstOrderBy = "";	    
	    
	    private Boolean TYPE_ARC_EXT_ADAPTER = false;
	    private boolean TYPE_ARC_EXT_ADAPTER_NATIVE = true;
	    
		private SQLiteCursor cursor;
		
		private HashMap<String,MxDBObject> _propCampiArchivio = new HashMap<String,MxDBObject>();
		
		@Override
		public HashMap<String,MxDBObject> getPropCampi() {
			return _propCampiArchivio;
		}
		
		private HashMap<String,MxDBObject> _propCampiArchivioNonTestuali = new HashMap<String,MxDBObject>();	  
		
	    HashMap positionToCursorPositions = new HashMap();
	    HashMap positionToCursorPositionsFiltered = new HashMap();
	    HashMap<Integer,RecordExtension> cursorPositionToFieldExtensions = new HashMap<Integer,RecordExtension>();
	    int lastPosition = -1;
	    int lastPositionFiltered = -1;
	    String filterInMemory = "";
	    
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
		
		ArrayList<String> _campiRigaArcList;
		ArrayList<String> _campiRigaDescList;
		
		private int _numRighe;
		private int _numCampi;
		
		private int _numCampiExt;	
		
		private String _arcname;
		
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
	    					riga.campoIcona = (String) campoIcona;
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
	}
}
