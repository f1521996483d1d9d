/*
 * A property bag that maps names to values, where each object chooses the order in which its names
 * are listed and the letter case they are stored in. setPropertyValue normalizes the name for the
 * case mode, stores the value in a HashMap and adds new names to _orderedNames. getPropertyNames
 * lists names in insertion order or, once alphabetical ordering is chosen, sorts that list.
 * Ordering and case modes can change only while the map is empty, so every stored name follows one
 * rule. Alias maps store alias-to-property pairs under a map name.
 */
package net.brileria.passmobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MxDBObject
{

	// mappa valori
	private String _name = null;
	/**
	 * Keys are names after case normalization; values may be any object, including null.
	 */
	private Map _map; 
	// mappa che permette di accedere alle proprietà tramite Alias, ad esempio Nome per IDEC (RagSoc1 + RagSoc2)
	private Map _aliases;	// aliasMapName -> HImap (propertyAliasName -> propertyName)
	// attributi
	private boolean _isInsertionOrdered;
	private boolean _isAlphabeticalOrdered;
	private boolean _isOrdered;
	/**
	 * Each stored name appears once, in first-insertion order until alphabetical sorting rewrites
	 * the list.
	 */
	private ArrayList _orderedNames;
	//
	private boolean _isLowerCaseInsensitive;
	private boolean _isUpperCaseInsensitive;
	private boolean _isCaseSensitive;
	
	private ArrayList _detail = new ArrayList();
	
	public static final String APPINFO_ARCHIVIOMOBILE_NOME = "Nome";		// archivio mobile
	public static final String APPINFO_ARCHIVIOMOBILE_NOMEFILE = "NomeFile";	// archivio mobile
	public static final String APPINFO_ARCHIVIOMOBILE_CHKFILE = "ChkFile";	// archivio mobile
	public static final String APPINFO_ARCHIVIOMOBILE_ESTENSIONEFILE = "marc";	// archivio mobile
	
	public static final String APPINFO_SPRIXMOBILE_NOME = "Nome";			// Sprix mobile
	public static final String APPINFO_SPRIXMOBILE_NOMEFILE = "NomeFile";	// Sprix mobile
	public static final String APPINFO_SPRIXMOBILE_CHKFILE = "ChkFile";		// Sprix mobile
	

	public MxDBObject() {
		
		_map = new HashMap();
		_aliases = new HashMap();
		_orderedNames = new ArrayList();
		
		// Ordering flags start false. The next call runs on an empty map and turns on insertion
		// ordering together with _isOrdered, so a new object lists names in the order they were
		// first set.
		_isInsertionOrdered = false;
		_isAlphabeticalOrdered = false;
		_isOrdered = false;
		// default insertion ordering
		setInsertionOrdering(true);
		
		_isLowerCaseInsensitive = false;
		_isUpperCaseInsensitive = false;
		// Case-sensitive by default: names are stored exactly as given.
		_isCaseSensitive = true;
		
	}

	/**
	 * Walks this object's names in its own order and reads each name as an MSxValue from both
	 * objects. The first nonzero comparison decides, and 0 means every value compared equal. o2
	 * must hold the same names with MSxValue values.
	 */
	public int compareTo(MxDBObject o2) {

		String[] prop = getPropertyNames();

		for (int i = 0; i < prop.length; i++) {
			MSxValue v1 = (MSxValue)getPropertyValue(prop[i]);
			MSxValue v2 = (MSxValue)o2.getPropertyValue(prop[i]);

			int compareTo;
			compareTo = v1.compareTo(v2);
			if (compareTo != 0)
				return compareTo;
		}

		return 0;
	}
	
	
	public String toString() {
		String s = super.toString();
		s = _map.toString();
		return s;
		
	}
	

	// name
	public void setName(String name) {
		_name = name;
	}
	public String getName() { return _name; }
	private void checkName() { if (_name == null) throw new RuntimeException("MxDBObject without name"); }
	//
	public boolean isEmpty() {
		return _map.isEmpty();
	}
	
	// Ordering
	public void setInsertionOrdering(boolean b) {
		// bad ... no store
		if (isEmpty()) {
			// Applied only while the map is empty; on a non-empty object the call changes nothing.
			_isInsertionOrdered = true;
			_isOrdered = true;
		}
	}
	
	public void setAlphabeticalOrdering(boolean b) {
		// bad ... no store
		if (isEmpty()) {
			// Turning on alphabetical ordering clears insertion ordering, so getPropertyNames
			// takes its sorting branch.
			_isAlphabeticalOrdered = true;
			_isInsertionOrdered = false;
			_isOrdered = true;
		}
	}
	// End Ordering
	
	// case-insensitive management
	public void setLowerCaseInsensitive() {
		// As with ordering, only an empty object can change case mode; after this call, setting
		// "Nome" stores "nome".
		if (isEmpty()) {
			_isLowerCaseInsensitive = true;
			_isCaseSensitive = false;
		}
	}
	
	public void setUpperCaseInsensitive() {
		if (isEmpty()) {
			_isUpperCaseInsensitive = true;
			_isCaseSensitive = false;
		}
	}
	
	private String getPropertyNameUsingCase(String propertyName) {
		
		// Lower case is tested first, so it wins if both case-insensitive modes were enabled.
		if (!_isCaseSensitive) {
			if (_isLowerCaseInsensitive)
				propertyName = propertyName.toLowerCase();
			else if (_isUpperCaseInsensitive)
				propertyName = propertyName.toUpperCase();
		}

		return propertyName;
	}
	// End case-insensitive management

	// value
	public void setPropertyValue(String propertyName, Object propertyValue) {
		setPropertyValue(propertyName, propertyValue, false);
	}
	
	public void setPropertyValue(String propertyName, Object propertyValue, boolean isKey) {
		
		String pnc = getPropertyNameUsingCase(propertyName);
		
		// A repeated name only replaces the value; its place in _orderedNames stays where it was
		// first added.
		if (!_map.containsKey(pnc)) { 
			// add first time
			_orderedNames.add(pnc);
		}
		_map.put(pnc, propertyValue);
	
	}
	
	
	public Object getPropertyValue(String propertyName) {
		// Looks up the name as given, without the case normalization applied when storing.
		Object currentValue = _map.get(propertyName);
		return currentValue;
	}

	public Double getPropertyValueAsDouble(String propertyName) {
		Double doubleObj;
		Object value = getPropertyValue(propertyName);

		// A Long is widened, so 3L becomes 3.0; a missing value returns null, and any other
		// non-Double type fails the cast.
		if (value instanceof Long) { 
			double d = ((Long)value).doubleValue();
			doubleObj = new Double(d);
		}
		else
			doubleObj = (Double)value;
		
		return doubleObj;
	}

	
	public Object getPropertyValue(String propertyName, Object defaultPropertyValue) {
		Object value = getPropertyValue(propertyName);
		// The default is used both for a missing name and for a name stored with a null value.
		return value != null ? value : defaultPropertyValue;
	}
	
	
	// Aliases management
	private HashMap getAlias(String aliasMapName) {
		
		// Creates and registers an empty alias map on first use, so callers always get a map they
		// can fill.
		HashMap alias = (HashMap)_aliases.get(aliasMapName);
		if (alias == null) {
			HashMap newAlias = new HashMap();
			_aliases.put(aliasMapName, newAlias);
			alias = newAlias;
		}
		
		return alias;
	}

	public void setPropertyAlias(String aliasMapName, String aliasName, String propertyName) {
		HashMap alias = getAlias(aliasMapName);
		alias.put(aliasName, propertyName);
	}

	public void setPropertyValueByAlias(String propertyAliasName, Object propertyValue) {
		
	}

	public Object getPropertyValueByAlias() {
		return null;
	}
	
	public String[] getPropertyNames() {
		
		// The array length comes from the map, which has one entry for each name in _orderedNames.
		Set keySet = _map.keySet();
		int size = keySet.size();

		String[] keyArray = new String[size];
		
		// Without ordering, names come out in HashMap iteration order, which follows no fixed
		// sequence.
		if (!_isOrdered) {
			int i=0;
			Iterator iterator = keySet.iterator();
			while (iterator.hasNext()) {
				keyArray[i++] = (String)iterator.next();
			}		
		}
		else if (_isInsertionOrdered) {
			for (int i=0; i < size; i++)
				keyArray[i] = (String)_orderedNames.get(i);
		}
		else if (_isAlphabeticalOrdered) {
			// Sorts _orderedNames in place in String order, so the insertion order is lost for
			// good.
			Collections.sort(_orderedNames);
			for (int i=0; i < size; i++)
				keyArray[i] = (String)_orderedNames.get(i);
		}
		
		return keyArray;
		
	}	
}
