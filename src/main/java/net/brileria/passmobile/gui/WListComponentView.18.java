package net.brileria.passmobile.gui;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.proprietaLista.ProprietaLista;

public class WListComponentView implements MxRuntime.Prop
{
  private ProprietaLista mProprietaLista;
  
  private SQLiteDatabase db;
  
  private SQLiteCursor cursor;
  
  private ArrayList _cursors = new ArrayList();


  public class Riga 
  {
    private ArrayList<String> campiRiga;
    private String campoIcona;
    private boolean isSelected;
    private long rowid;
    private boolean showIMEOrDialogTaglie;
    
    public Riga(ArrayList<String> campiRiga) 
    {
      this.campiRiga = campiRiga;
    }
    
    public ArrayList<String> getCampiRiga() 
    {
      return campiRiga;
    }

  }

  public class Cart
  {
    
    ArrayList<SprixCartValue> _cartList = new ArrayList<SprixCartValue>();
    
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
      
      if((long)quantitaTotaleIntera == quantitaTotaleDecimale) {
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

}
