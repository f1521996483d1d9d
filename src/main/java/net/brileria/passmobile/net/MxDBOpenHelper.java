package net.brileria.passmobile.net;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.gui.GuiHandler;

public class MxDBOpenHelper extends SQLiteOpenHelper {
	
	private static String LOG_TAG = "PM_MxDBOpenHelper";
	private static Hashtable _cookies = new Hashtable();
	private static MxDBHttp _proxy = null;
	
	private Context _context = null;
	private String _dbName = null;
	private int _dbVersion = -1;
	
	/**
	 * The call order matters: getInfo opens the database first, creating the file at the default
	 * path, and only then does getDBInfo read that file's bytes straight from disk; logDBHeader
	 * then queries the same open database.
	 */
	public MxDBOpenHelper(Context context, String name, int version)
	{
		super(context, name, null, version);
		_context = context;
		_dbName = name;
		_dbVersion = version;
		
		// This is the file that getDBInfo reads byte by byte; parseJson also measures its size
		// after dropping and after creating a table.
		String defaultDBPath = context.getDatabasePath(name).getPath();
		Log.d(LOG_TAG, "Default DB path: " + defaultDBPath);
		
		getInfo();

		getDBInfo(defaultDBPath);
		
		logDBHeader();
	}
	
	// Each table is dropped and created by the method that uses it, so the helper has no schema
	// of its own to create or upgrade.
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Binds each property of row to a positional parameter, in the order given by
	 * row.getPropertyNames(). That is the same order createInsertIntoStatement uses to list
	 * columns, so the statement must have been built from a row with the same property names in
	 * the same order. Types are matched exactly against "text", "blob", "real" and "integer"; a
	 * type such as "blob NOT NULL" gets no bind call here. Values are cast as String, byte[],
	 * Double and Integer respectively.
	 */
	public void bindArgs(SQLiteStatement statement, MxDBTable table, MxDBObject row) {
		String[] names = row.getPropertyNames();
		for (int i = 0; i < names.length; i++) {
			// SQLite parameter indices start at 1, so with names [Codice, Prezzo] Codice goes to
			// ?1 and Prezzo to ?2.
			int bindingIndex = i + 1;
			Object value = row.getPropertyValue(names[i]);
			MxDBColumn column = (MxDBColumn)table.getColumns().getPropertyValue(names[i]);
			String type = column.type;
			Log.e(LOG_TAG, "bindArgs: " + i + " " + names[i] + " " + type);
			if (type.equals("text")) {
				statement.bindString(bindingIndex, (String)value);
			} else if (type.equals("blob")) {
				statement.bindBlob(bindingIndex, (byte[])value);
				Log.e(LOG_TAG, "bindArgs: blob " + ((byte[])value).length);
			}
			// The two if chains test different strings, so at most one bind runs for any column.
			if (type.equals("real")) {
				statement.bindDouble(bindingIndex, (Double)value);
			} else if (type.equals("integer")) {
				// Integer values, as produced by readRowsFromJson through nextInt, are widened to
				// long for bindLong.
				statement.bindLong(bindingIndex, new Long((Integer)value));
			}
		}
	}
	
	/**
	 * Builds the literal-value form, with no placeholders.
	 */
	public String createInsertIntoStatement(MxDBTable table, MxDBObject row) {
		return createInsertIntoStatement(table, row, false);
	}
	
	/**
	 * Builds "INSERT INTO T(c1, c2) VALUES (...);". With binding set, every value is "?" for
	 * bindArgs. Otherwise values are inlined: for table Articoli and row {Codice: "a'b", Prezzo:
	 * 2.5} typed text and real, the result is INSERT INTO Articoli(Codice, Prezzo) VALUES ('a''b',
	 * 2.5);
	 */
	public String createInsertIntoStatement(MxDBTable table, MxDBObject row, boolean binding) {
		StringBuilder sbScript = new StringBuilder();
		sbScript.append("INSERT INTO");
		sbScript.append(" " + table.getName() + "(");
		
		String[] names = row.getPropertyNames();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				sbScript.append(", ");
			}
			MxDBColumn column = (MxDBColumn)table.getColumns().getPropertyValue(names[i]);
			// The SQL column name comes from the descriptor, not from the property key.
			// readColumnsFromJson keys each descriptor by its own name, so the two agree for
			// tables loaded from JSON.
			String name = column.name;
			sbScript.append(name);
		}
		sbScript.append(") VALUES (");
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				sbScript.append(", ");
			}
			if (binding) {
				sbScript.append("?");
			} else {
				Object value = row.getPropertyValue(names[i]);
				MxDBColumn column = (MxDBColumn)table.getColumns().getPropertyValue(names[i]);
				String type = column.type;
				if (type.equals("text")) {
					// Doubling each single quote is SQL's escape inside a string literal, so a'b
					// becomes 'a''b' and cannot end the literal early.
					value = ((String)value).replace("'", "''");
					sbScript.append("'" + value + "'");
				} else if (type.equals("blob")) {
					// In this branch blob values are expected as String and are quoted exactly
					// like text.
					value = ((String)value).replace("'", "''");
					sbScript.append("'" + value + "'");
				} else {
					// Numbers and any other type are written through toString; a null value is
					// appended as the word null, which SQL reads as NULL.
					sbScript.append(value);
				}
			}
		}
		sbScript.append(");");
		return sbScript.toString();
	}
	
	public MxDBObject getDBHeader() {
		MxDBObject header = new MxDBObject();
		return header;
	}
	
	public void logDBHeader() {
		Log.e(LOG_TAG, "page_size: " + getPageSize());
		Log.e(LOG_TAG, "page_count: " + getPageCount());
		Log.e(LOG_TAG, "auto_vacuum: " + getAutoVacuum());
		Log.e(LOG_TAG, "compile_options: " + getCompileOptions());
		Log.e(LOG_TAG, "encoding: " + getEncoding());
		Log.e(LOG_TAG, "schema_version: " + getSchemaVersion());
	}
	
	/**
	 * Looks up the Cursor FIELD_TYPE_* constants and Cursor.getType by reflection, so the class
	 * does not link against them directly; any failed lookup or call is rethrown as
	 * RuntimeException. The result is an Integer, Double, String, byte[] or null.
	 */
	private Object getFieldValue(Cursor cursor, int columnIndex) {
		try {
			Object value = null;
			int NULL = (Integer)Class.forName("android.database.Cursor").getField("FIELD_TYPE_NULL").get(null);
			int INTEGER = (Integer)Class.forName("android.database.Cursor").getField("FIELD_TYPE_INTEGER").get(null);
			int REAL = (Integer)Class.forName("android.database.Cursor").getField("FIELD_TYPE_FLOAT").get(null);
			int TEXT = (Integer)Class.forName("android.database.Cursor").getField("FIELD_TYPE_STRING").get(null);
			int BLOB = (Integer)Class.forName("android.database.Cursor").getField("FIELD_TYPE_BLOB").get(null);
			
			Method m = cursor.getClass().getMethod("getType", new Class[] { Integer.TYPE });
			Object type = m.invoke(cursor, new Object[] { columnIndex });
			
			// A NULL cell yields null whether it is detected by isNull or by its type code, and so
			// does an unrecognised type code.
			if (!cursor.isNull(columnIndex) && !type.equals(NULL)) {
				if (type.equals(INTEGER)) {
					value = cursor.getInt(columnIndex);
				} else if (type.equals(REAL)) {
					value = cursor.getDouble(columnIndex);
				} else if (type.equals(TEXT)) {
					value = cursor.getString(columnIndex);
				} else if (type.equals(BLOB)) {
					value = cursor.getBlob(columnIndex);
				}
			}
			return value;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the numeric type code followed by its constant name, for example "1
	 * (FIELD_TYPE_INTEGER)"; an unrecognised code is returned as the bare number.
	 */
	private String getFieldType(Cursor cursor, int columnIndex) {
		try {
			int NULL = (Integer)Class.forName("android.database.Cursor").getField("FIELD_TYPE_NULL").get(null);
			int INTEGER = (Integer)Class.forName("android.database.Cursor").getField("FIELD_TYPE_INTEGER").get(null);
			int REAL = (Integer)Class.forName("android.database.Cursor").getField("FIELD_TYPE_FLOAT").get(null);
			int TEXT = (Integer)Class.forName("android.database.Cursor").getField("FIELD_TYPE_STRING").get(null);
			int BLOB = (Integer)Class.forName("android.database.Cursor").getField("FIELD_TYPE_BLOB").get(null);
			
			Method m = cursor.getClass().getMethod("getType", new Class[] { Integer.TYPE });
			Object type = m.invoke(cursor, new Object[] { columnIndex });
			
			String value = type.toString();
			String description = "";
			
			if (type.equals(NULL)) {
			    description = "FIELD_TYPE_NULL";
			} else if (type.equals(INTEGER)) {
			    description = "FIELD_TYPE_INTEGER";
			} else if (type.equals(REAL)) {
			    description = "FIELD_TYPE_FLOAT";
			} else if (type.equals(TEXT)) {
			    description = "FIELD_TYPE_STRING";
			} else if (type.equals(BLOB)) {
			    description = "FIELD_TYPE_BLOB";
			}
			
			if (description.length() > 0) {
				value += " (" + description + ")";
			}
			return value;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getCompileOptions() {
    	String value = "";
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor c = db.rawQuery("PRAGMA compile_options;", null);
    	boolean bExists = c.moveToNext();
    	if (bExists) {
    		String type = getFieldType(c, 0);
    		Log.e(LOG_TAG, "getCompileOptions return type: " + type);
    		value = c.getString(0);
    	}
    	c.close();
    	return value;
	}

	/**
	 * auto_vacuum is 0 for none, 1 for full and 2 for incremental; 0 is also returned when the
	 * query yields no row.
	 */
	public int getAutoVacuum() {
    	int value = 0;
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor c = db.rawQuery("PRAGMA auto_vacuum;", null);
    	boolean bExists = c.moveToNext();
    	if (bExists) {
    		String type = getFieldType(c, 0);
    		Log.e(LOG_TAG, "getAutoVacuum return type: " + type);
    		value = c.getInt(0);
    	}
    	c.close();
    	return value;
	}

    /**
     * Multiplied by getPageCount this gives the file size, for example 4096 * 25 = 102400 bytes.
     */
    public int getPageSize() {
    	int value = 0;
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor c = db.rawQuery("PRAGMA page_size;", null);
    	boolean bExists = c.moveToNext();
    	if (bExists) {
    		String type = getFieldType(c, 0);
    		Log.e(LOG_TAG, "getPageSize return type: " + type);
    		value = c.getInt(0);
    	}
    	c.close();
    	return value;
	}

    public int getPageCount() {
    	int value = 0;
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor c = db.rawQuery("PRAGMA page_count;", null);
    	boolean bExists = c.moveToNext();
    	if (bExists) {
    		String type = getFieldType(c, 0);
    		Log.e(LOG_TAG, "getPageCount return type: " + type);
    		value = c.getInt(0);
    	}
    	c.close();
    	return value;
	}
    
    /**
     * Returns the text encoding name, for example "UTF-8", or "" when no row comes back.
     */
    public String getEncoding() {
    	String value = "";
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor c = db.rawQuery("PRAGMA encoding;", null);
    	boolean bExists = c.moveToNext();
    	if (bExists) {
    		String type = getFieldType(c, 0);
    		Log.e(LOG_TAG, "getEncoding return type: " + type);
    		value = c.getString(0);
    	}
    	c.close();
    	return value;
	}

    /**
     * SQLite increments the schema version on every schema change, so each DROP and CREATE in
     * parseJson raises it. It is the same header field that getDBInfo decodes from bytes 40 to 43.
     */
    public int getSchemaVersion() {
    	int value = 0;
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor c = db.rawQuery("PRAGMA schema_version;", null);
    	boolean bExists = c.moveToNext();
    	if (bExists) {
    		String type = getFieldType(c, 0);
    		Log.e(LOG_TAG, "getSchemaVersion return type: " + type);
    		value = c.getInt(0);
    	}
    	c.close();
    	return value;
	}

    public int getApplicationId() {
    	int value = -42;
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor c = db.rawQuery("PRAGMA application_id;", null);
    	boolean bExists = c.moveToNext();
    	if (bExists) {
    		value = c.getInt(0);
    	} else {
    		Log.e(LOG_TAG, "getApplicationId: query senza valore di ritorno");
    	}
    	c.close();
    	return value;
	}

	/**
	 * Recreates table Stringhe with one text column, stringa, and inserts twenty one-character
	 * rows using literal INSERTs: the ten characters of lowerUpper, then the ten escaped
	 * characters of lowerUpperAccent. The three execSelectForCollation* methods then read these
	 * rows unsorted, sorted with the default collation, and sorted with COLLATE LOCALIZED.
	 */
	public void createTableForCollation() {
		
		String tableName = "Stringhe";
		String columnName = "stringa";
		String columnType = "text";
		
		MxDBTable table = new MxDBTable();
		table.setName(tableName);

		SQLiteDatabase db = getWritableDatabase();
		String dropTableStatement = dropTableStatement(table, true);
		db.execSQL(dropTableStatement);
		
		MxDBObject columns = new MxDBObject();
		MxDBColumn column = new MxDBColumn();
		column.name = columnName;
		column.type = columnType;
		columns.setPropertyValue(column.name, column);

		String createTableStatement = createTableStatement(tableName, columns, true);
		db.execSQL(createTableStatement);
		
		// The columns must be set on the table before the loop, because createInsertIntoStatement
		// looks each property up in table.getColumns().
		table.setColumns(columns);
		
		String lowerUpper = "AEIOUaeiou";
		String lowerUpperAccent = "\u00c0\u00c8\u00cc\u00d2\u00d9\u00e0\u00e8\u00ec\u00f2\u00f9";

		// The same row is reused: each setPropertyValue replaces the one stringa value, so every
		// INSERT carries a single character.
		MxDBObject row = new MxDBObject();
		for (int i = 0; i < lowerUpper.length(); i++) {
			row.setPropertyValue(column.name, "" + lowerUpper.charAt(i));
			String insertIntoStatement = createInsertIntoStatement(table, row);
			db.execSQL(insertIntoStatement);
		}
		for (int i = 0; i < lowerUpperAccent.length(); i++) {
			row.setPropertyValue(column.name, "" + lowerUpperAccent.charAt(i));
			String insertIntoStatement = createInsertIntoStatement(table, row);
			db.execSQL(insertIntoStatement);
		}
	}
	
	/**
	 * log is false, so the result holds one MxDBObject per row, keyed by column name.
	 */
	public ArrayList execSelectArticoli() {
		String query = "SELECT * FROM Articoli;";
		ArrayList result = execSelect(query, false);
		return result;
	}
	
	/**
	 * Selects two constant decimals without reading any table, giving one row with Decimal1 and
	 * Decimal2.
	 */
	public ArrayList execDecimalSelectArticoliCursor() {
		String query = "SELECT 22.33 AS Decimal1, 0.01 AS Decimal2;";
		ArrayList result = execSelect(query, false);
		return result;
	}
	
	/**
	 * Repeats the select with UNION ALL, so unions = 2 yields three copies of every row and unions
	 * <= 0 yields one copy. The rowid is aliased as _id, the column CursorAdapter requires. The
	 * cursor is returned open, and the caller must close it.
	 */
	public Cursor execUnionSelectArticoliCursor(int unions) {
		String query = "SELECT rowid AS _id, * FROM Articoli";
		String union = "" + query;
		for (int i = 1; i <= unions; i++) {
			query += " UNION ALL " + union;
		}
		query += ";";
		SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
    	return cursor;
	}

	public Cursor execSelectArticoliCursor() {
		return execSelectArticoliCursor(new ArrayList(), new ArrayList());
	}
	
	/**
	 * Filters are joined with AND and spliced into the SQL verbatim, so text values must already
	 * carry their quotes; a filter {Prezzo, ">", 10} adds " WHERE Prezzo > 10". The returned
	 * cursor is open, and the caller must close it.
	 */
	public Cursor execSelectArticoliCursor(List filters, List orders) {
		String query = "SELECT rowid AS _id, * FROM Articoli";
		
		for (int i = 0; i < filters.size(); i++) {
			MxDBFilter sort = (MxDBFilter)filters.get(i);
			if (i == 0) {
				query += " WHERE";
			} else {
				query += " AND";
			}
			query += " " + sort.columnName + " " + sort.operator + " " + sort.value;
		}
		// Only the first order is applied
		if (orders.size() > 0) {
			MxDBOrder sort = (MxDBOrder)orders.get(0);
			query += " ORDER BY";
			query += " " + sort.columnName + " " + sort.direction;
		}
		query += ";";
		SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
    	return cursor;
	}
	
	
	/**
	 * Like the five selects below, this runs with logging on, so rows go only to the log and the
	 * returned list holds one null per row.
	 */
	public ArrayList execSelectForCollation() {
		String query = "SELECT * FROM Stringhe;";
		ArrayList result = execSelect(query);
		return result;
	}
	
	
	public ArrayList execSelectForCollationUsingOrderBy() {
		String query = "SELECT * FROM Stringhe ORDER BY stringa;";
		ArrayList result = execSelect(query);
		return result;
	}
	

	public ArrayList execSelectForCollationUsingOrderByCollation() {
		String query = "SELECT * FROM Stringhe ORDER BY stringa COLLATE LOCALIZED;";
		ArrayList result = execSelect(query);
		return result;
	}
	
	
	public ArrayList execSelectFromSqliteMaster() {
		String query = "SELECT * FROM sqlite_master;";
		ArrayList result = execSelect(query);
		return result;
	}
	

	public ArrayList execSelectFromAndroidMetadata() {
		Log.e(LOG_TAG, "Locale.getDefault(): " + Locale.getDefault());
		String query = "SELECT * FROM android_metadata;";
		ArrayList result = execSelect(query);
		return result;
	}
	

	public ArrayList execSelectFromSqliteSequence() {
		String query = "SELECT * FROM sqlite_sequence;";
		ArrayList result = execSelect(query);
		return result;
	}
	
	/**
	 * Defaults to logging mode; see the other overload for what that does to the returned list.
	 */
	public ArrayList execSelect(String query) {
		return execSelect(query, true);
	}
	
	/**
	 * With log set, every cell's type and value is logged, column names are logged on the first
	 * row only, and null is added for each row. Without it, each row becomes an MxDBObject keyed
	 * by column name. Either way the list size equals the row count, which
	 * execInsertIntoTableWithBlob relies on.
	 */
	public ArrayList execSelect(String query, boolean log) {
    	SQLiteDatabase db = getReadableDatabase();
		if (log) {
			Log.e(LOG_TAG, "Esecuzione query " + query);
		}
        Cursor c = db.rawQuery(query, null);
        ArrayList result = new ArrayList();
        int r = 0;
        while (c.moveToNext()) {
			MxDBObject row = null;
			if (log) {
				Log.w(LOG_TAG, "Numero riga " + r);
			} else {
				row = new MxDBObject();
			}
			int columnCount = c.getColumnCount();
            for (int i = 0; i < columnCount; i++) {
    			if (r == 0 && log) {
    				Log.w(LOG_TAG, "Nome colonna " + i + ": " + c.getColumnName(i));
    			}
    			String name = c.getColumnName(i);
    			if (log) {
	    			String type = getFieldType(c, i);
	    			Log.w(LOG_TAG, "Tipo valore " + i + ": " + type);
	    			Object value = getFieldValue(c, i);
	    			Log.w(LOG_TAG, "Valore " + i + ": " + value);
    			} else {
    				Object value = getFieldValue(c, i);
        			row.setPropertyValue(name, value);
    			}
            }
    		result.add(row);
			r++;
		}
        c.close();
		return result;
	}

	/**
	 * The table must have an Immagine column; parseJson calls this only in that case. Rows where
	 * Immagine is NULL fall in neither count, because comparisons with NULL are never true in SQL.
	 */
	public int execSelectCount(MxDBTable table, boolean empty) {
		int value = 0;
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor c = null;
		if (empty) {
    		c = db.rawQuery("SELECT COUNT(*) FROM " + table.getName() + " WHERE Immagine = ''", null);
		} else {
			c = db.rawQuery("SELECT COUNT(*) FROM " + table.getName() + " WHERE Immagine <> ''", null);
		}
    	boolean bExists = c.moveToNext();
    	if (bExists) {
    		value = c.getInt(0);
    	}
    	c.close();
    	return value;
	}
	
	/**
	 * For table Blobs with exists set, this gives "DROP TABLE IF EXISTS Blobs;".
	 */
	public String dropTableStatement(MxDBTable table, boolean exists) {
		StringBuilder sbScript = new StringBuilder();
		sbScript.append("DROP TABLE");
		if (exists) {
			sbScript.append(" IF EXISTS");
		}
		sbScript.append(" " + table.getName() + ";");
		return sbScript.toString();
	}

	/**
	 * Drops and recreates Blobs, so it always starts empty. AUTOINCREMENT makes SQLite keep a row
	 * for Blobs in sqlite_sequence, which execSelectFromSqliteSequence shows. The column types
	 * carry their constraints, because createTableStatement writes them right after the column
	 * name.
	 */
	public void execCreateTableWithBlob() {
		String tableName = "Blobs";
		MxDBTable table = new MxDBTable();
		table.setName(tableName);

		MxDBObject columns = new MxDBObject();
		MxDBColumn column = new MxDBColumn();
		column.name = "id";
		column.type = "integer NOT NULL PRIMARY KEY AUTOINCREMENT";
		columns.setPropertyValue(column.name, column);
		
		column = new MxDBColumn();
		column.name = "binary";
		column.type = "blob NOT NULL";
		columns.setPropertyValue(column.name, column);

		SQLiteDatabase db = getWritableDatabase();
		
		String script = dropTableStatement(table, true);
		Log.e(LOG_TAG, "execCreateTableWithBlob: " + script);
		db.execSQL(script);

		script = createTableStatement(tableName, columns, true);
		Log.e(LOG_TAG, "execCreateTableWithBlob: " + script);
		db.execSQL(script);
	}

	/**
	 * Inserts one blob for each length from minSize to maxSize inclusive; for example, 3..5
	 * inserts three blobs holding 0,1,2 then 0,1,2,3 then 0,1,2,3,4. The masking with 0xFF makes
	 * the byte values wrap after 255. If minSize > maxSize, nothing is inserted and the logged
	 * count is 0.
	 */
	public void execInsertIntoTableWithBlob(int minSize, int maxSize) {
		
		execCreateTableWithBlob();
		
		for (int i = minSize; i <= maxSize; i++) {
			byte[] bytes = new byte[i];
			for (int j = 0; j < bytes.length; j++) {
				bytes[j] = (byte)(j & 0xFF);
			}
			Log.e(LOG_TAG, "Insert di un array di byte di lunghezza: " + bytes.length);
			execInsertIntoTableWithBlob(bytes);
		}
		
		// Reads the blobs back in insertion order with logging on, so their contents appear in the
		// log and result.size() equals the number inserted.
		String query = "SELECT binary FROM Blobs ORDER BY id ASC;";
		ArrayList result = execSelect(query, true);
		Log.e(LOG_TAG, "Numero di blob: " + result.size());
		
	}

	/**
	 * The descriptor here uses the plain type "blob" rather than the "blob NOT NULL" used at
	 * creation, because bindArgs matches type names exactly. id is left out so that AUTOINCREMENT
	 * assigns it, which gives the statement "INSERT INTO Blobs(binary) VALUES (?);".
	 */
	public void execInsertIntoTableWithBlob(byte[] bytes) {
		String tableName = "Blobs";
		MxDBTable table = new MxDBTable();
		table.setName(tableName);

		MxDBObject columns = new MxDBObject();
		MxDBColumn column = new MxDBColumn();
		column.name = "binary";
		column.type = "blob";
		columns.setPropertyValue(column.name, column);
		table.setColumns(columns);

		MxDBObject row = new MxDBObject();
		row.setPropertyValue("binary", bytes);
		String statement = createInsertIntoStatement(table, row, true);
		Log.e(LOG_TAG, "execInsertIntoTableWithBlob: " + statement);
        SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement statementObject = db.compileStatement(statement);
		try {
			bindArgs(statementObject, table, row);
			statementObject.execute();
		} finally {
			statementObject.close();
		}
	}
	
	public String createTableStatement(MxDBTable table, boolean exists) {
		return createTableStatement(table.getName(), table.getColumns(), exists);
	}
	
	/**
	 * Lists columns in the description's property order, for example "CREATE TABLE IF NOT EXISTS
	 * Stringhe(stringa text);".
	 */
	public String createTableStatement(String tableName, MxDBObject columnsDescription, boolean exists) {
		StringBuilder sbScript = new StringBuilder();
		sbScript.append("CREATE TABLE");
		if (exists) {
			sbScript.append(" IF NOT EXISTS");
		}
		sbScript.append(" " + tableName + "(");
		
		String[] names = columnsDescription.getPropertyNames();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				sbScript.append(", ");
			}
			MxDBColumn column = (MxDBColumn)columnsDescription.getPropertyValue(names[i]);
			sbScript.append(column.name + " " + column.type);
		}
		sbScript.append(");");
		return sbScript.toString();
	}
	
	/**
	 * Reads an array of row objects, converting each field by the type of the column with the same
	 * name in columns. A field name not found in columns leaves column null, so the read fails and
	 * is rethrown as RuntimeException after its stack trace is logged.
	 */
	public ArrayList readRowsFromJson(Object jsonReader, MxDBObject columns) {
		ArrayList result = new ArrayList();
		try {
			Method beginObject = jsonReader.getClass().getMethod("beginObject");
			Method endObject = jsonReader.getClass().getMethod("endObject");
			Method beginArray = jsonReader.getClass().getMethod("beginArray");
			Method endArray = jsonReader.getClass().getMethod("endArray");
			Method hasNext = jsonReader.getClass().getMethod("hasNext");
			Method nextName = jsonReader.getClass().getMethod("nextName");
			Method nextString = jsonReader.getClass().getMethod("nextString");
			Method nextInt = jsonReader.getClass().getMethod("nextInt");
			Method nextDouble = jsonReader.getClass().getMethod("nextDouble");
			Method skipValue = jsonReader.getClass().getMethod("skipValue");

			Object value = beginArray.invoke(jsonReader);
			while ((Boolean)hasNext.invoke(jsonReader)) {
				value = beginObject.invoke(jsonReader);
				MxDBObject row = new MxDBObject();
				while ((Boolean)hasNext.invoke(jsonReader)) {
					value = nextName.invoke(jsonReader);
					String name = (String)value;
					MxDBColumn column = (MxDBColumn)columns.getPropertyValue(name);
					String type = column.type;
					if (type.equals("text") || type.equals("blob")) {
						value = nextString.invoke(jsonReader);
						String stringValue = (String)value;
						// Immagine is stored in the row as an empty string whatever the JSON
						// holds; for a blob column its decoded bytes go to a file instead.
						if (name.equals("Immagine")) {
							row.setPropertyValue(name, "");
						} else {
        					row.setPropertyValue(name, stringValue);
						}
						if (type.equals("blob")) {
							String string = stringValue;
							int length = string.length();
							if (length > 0) {
								Log.d(LOG_TAG, "Grandezza blob (in caratteri): " + length);
								byte[] bytes = Base64.decode(string, Base64.DEFAULT);
								Log.d(LOG_TAG, "Grandezza blob (in byte): " + bytes.length);
								if (name.equals("Immagine")) {
									// This finds NomeFile only if that field came earlier in the
									// same JSON object than Immagine.
									String fileName = (String)row.getPropertyValue("NomeFile");
									Log.d(LOG_TAG, "Nome file blob: " + fileName);
									String blobPath = "blobs/" + fileName;
									// A name such as ../a.png resolves outside the blobs folder,
									// so it is logged and no file is written.
									if (isInsideFolder("blobs", blobPath)) {
										MFileHandler.copyByteArrayToFileinSdCard(bytes, blobPath, false);
									} else {
										Log.e(LOG_TAG, "Nome file blob non valido: " + fileName);
									}
								}
							}
						}
					} else if (type.equals("real")) {
						// real values are read with nextDouble and integer values with nextInt;
						// any other type has its value skipped and stored as null.
						value = nextDouble.invoke(jsonReader);
						Double doubleValue = (Double)value;
						row.setPropertyValue(name, doubleValue);
					} else if (type.equals("integer")) {
						value = nextInt.invoke(jsonReader);
						Integer integerValue = (Integer)value;
						row.setPropertyValue(name, integerValue);
					} else {
						Log.e(LOG_TAG, "Valore di riga di tipo non gestito");
						value = skipValue.invoke(jsonReader);
						row.setPropertyValue(name, null);
					}
				}
				value = endObject.invoke(jsonReader);
				result.add(row);
			}
			value = endArray.invoke(jsonReader);

		} catch (Exception e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
			throw new RuntimeException(e);
		}
		return result;
	}
	
	/**
	 * Both paths are resolved against the process working directory. For example, with base
	 * /w/blobs, the path blobs/a.png gives /w/blobs/a.png, which starts with "/w/blobs/" and so
	 * passes. The appended separator makes "blobs" itself and a sibling such as "blobsX/a" fail.
	 */
	private static boolean isInsideFolder(String folder, String relativePath) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(relativePath).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}
	
	/**
	 * Reads an array of {"name": ..., "type": ...} objects into descriptors keyed by column name.
	 * The descriptor is stored as soon as its name is read, and a later "type" fills in that same
	 * object, so either key order works. A column object without "name" is not added.
	 */
	public MxDBObject readColumnsFromJson(Object jsonReader) {
		MxDBObject result = new MxDBObject();
		try {
			Method beginObject = jsonReader.getClass().getMethod("beginObject");
			Method endObject = jsonReader.getClass().getMethod("endObject");
			Method beginArray = jsonReader.getClass().getMethod("beginArray");
			Method endArray = jsonReader.getClass().getMethod("endArray");
			Method hasNext = jsonReader.getClass().getMethod("hasNext");
			Method nextName = jsonReader.getClass().getMethod("nextName");
			Method nextString = jsonReader.getClass().getMethod("nextString");

			beginArray.invoke(jsonReader);
			// The loop ends when hasNext returns false, which happens at the end of the columns
			// array.
			while (true) {
				Object value = hasNext.invoke(jsonReader);
				Boolean temp = false;
				if (value.equals(temp)) {
					break;
				}
				beginObject.invoke(jsonReader);
				MxDBColumn column = new MxDBColumn();
				while ((Boolean)hasNext.invoke(jsonReader)) {
					value = nextName.invoke(jsonReader);
					if (value.equals("name")) {
						value = nextString.invoke(jsonReader);
						column.name = (String)value;
						result.setPropertyValue(column.name, column);
					} else if (value.equals("type")) {
						value = nextString.invoke(jsonReader);
						column.type = (String)value;
					}
				}
				endObject.invoke(jsonReader);
			}
			endArray.invoke(jsonReader);
		} catch (Exception e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
			throw new RuntimeException(e);
		}
		return result;
	}
	

	/**
	 * Expects a top-level array of table objects, each with "name", then "columns", then "rows".
	 * The loop peeks at each token: it enters an array, handles an object as one table, stops at
	 * the end of the document, and skips any other value that is not an object end. Afterwards it
	 * logs diagnostic queries and returns an open cursor over Articoli. Any exception is logged
	 * and null is returned, and the file reader is closed in every case.
	 */
	public Object parseJson(File fileName) {
		FileReader fileReader = null;
		try {
			Class c = Class.forName("android.util.JsonReader");
			fileReader = new FileReader(fileName);
			Constructor constructor = c.getConstructor(new Class[] { Reader.class });
			Object jsonReader = constructor.newInstance(new Object[] { fileReader });

			Method beginArray = jsonReader.getClass().getMethod("beginArray");
			Method endArray = jsonReader.getClass().getMethod("endArray");

			Method beginObject = jsonReader.getClass().getMethod("beginObject");
			Method endObject = jsonReader.getClass().getMethod("endObject");
			Method nextName = jsonReader.getClass().getMethod("nextName");
			Method nextString = jsonReader.getClass().getMethod("nextString");

			Log.e(LOG_TAG, "Inizio parse Json");

			while (true) {
				Method hasNext = jsonReader.getClass().getMethod("hasNext");
				Object returned = hasNext.invoke(jsonReader, new Object[] { });
				Log.d(LOG_TAG, "hasToken(): " + returned);
				Boolean temp = false;
				if (returned.equals(temp)) {
					break;
				}

				Method peek = jsonReader.getClass().getMethod("peek");
				Object token = peek.invoke(jsonReader, new Object[] { });
				Log.d(LOG_TAG, "peek(): " + token + " " + token.hashCode());

				Object beginArrayToken = Class.forName("android.util.JsonToken").getField("BEGIN_ARRAY").get(null);
				Object beginObjectToken = Class.forName("android.util.JsonToken").getField("BEGIN_OBJECT").get(null);
				Object endObjectToken = Class.forName("android.util.JsonToken").getField("END_OBJECT").get(null);
				Object endDocumentToken = Class.forName("android.util.JsonToken").getField("END_DOCUMENT").get(null);
				Log.d(LOG_TAG, "JsonToken.END_DOCUMENT: " + endDocumentToken + " " + endDocumentToken.hashCode());

				// JsonToken is an enum, so a compareTo result of 0 means the same constant.
				if (((Comparable)token).compareTo(endDocumentToken) != 0) {
					if (((Comparable)token).compareTo(beginArrayToken) == 0) {
						returned = beginArray.invoke(jsonReader);
					} else if (((Comparable)token).compareTo(beginObjectToken) == 0) {
						returned = beginObject.invoke(jsonReader);

						MxDBTable table = new MxDBTable();
						MxDBObject tableColumns = null;
						returned = hasNext.invoke(jsonReader);
						while ((Boolean)returned) {
							returned = nextName.invoke(jsonReader);
							Log.d(LOG_TAG, "nextName(): " + returned);
							if (returned.equals("name")) {
								String name = (String)nextString.invoke(jsonReader);
								Log.d(LOG_TAG, "Nome della tabella da creare: " + name);
								table.setName(name);
							} else if (returned.equals("columns")) {
								Log.d(LOG_TAG, "Array delle colonne da creare: " + returned);
								
								// This consumes the whole "columns" array value, leaving the
								// reader at the next key of the table object.
								tableColumns = readColumnsFromJson(jsonReader);
								table.setColumns(tableColumns);
								
								String[] names = tableColumns.getPropertyNames();
								for (int i = 0; i < names.length; i++) {
									MxDBColumn column = (MxDBColumn)tableColumns.getPropertyValue(names[i]);
								}
								logDBHeader();
								
								// Dropping before creating makes every load start from an empty
								// table.
								String dropTableStatement = dropTableStatement(table, true);
			        			Log.e(LOG_TAG, dropTableStatement);
								SQLiteDatabase db = getReadableDatabase();
								db.execSQL(dropTableStatement);

								// The statement is built before the name swap below, so it still
								// creates the table under its own name.
								String createTableStatement = createTableStatement(table, true);
			        			Log.e(LOG_TAG, createTableStatement);
								
								String tableNameBeforeCollation = table.getName();
								String tableNameAfterCollation = "Articoli";
								// Loading CategorieArticoli also drops Articoli and rebuilds
								// Stringhe. An Articoli table therefore keeps its data only if it
								// comes after CategorieArticoli in the file.
								if (table.getName().equals("CategorieArticoli")) {
									table.setName(tableNameAfterCollation);
									
									dropTableStatement = dropTableStatement(table, true);
				        			Log.e(LOG_TAG, dropTableStatement);
									db.execSQL(dropTableStatement);
									
									createTableForCollation();
									table.setName(tableNameBeforeCollation);
								}
								
								Log.w(LOG_TAG, "Database size after drop: " + new File(_context.getDatabasePath(_dbName).getPath()).length());
								db.execSQL(createTableStatement);
								Log.w(LOG_TAG, "Database size after create: " + new File(_context.getDatabasePath(_dbName).getPath()).length());
								
							} else if (returned.equals("rows")) {
								Log.d(LOG_TAG, "Array delle righe da creare: " + returned);

								// The rows are typed by tableColumns, so "columns" must come
								// before "rows" in the same object.
								ArrayList rows = readRowsFromJson(jsonReader, tableColumns);
								Log.d(LOG_TAG, "Numero di righe: " + rows.size());
								
								SQLiteDatabase db = getReadableDatabase();
								
								long startDate = System.currentTimeMillis();
								
								Math.min(rows.size(), 10);
								
								// With both flags set, one INSERT is compiled from the first row's
								// property order and reused for every row inside a single
								// transaction. Every row must therefore list the same properties
								// in the same order as the first row, because the placeholders are
								// positional.
								boolean bindArgs = true;
								boolean transaction = true;
								
								Log.e(LOG_TAG, "Uso di compileStatement: " + bindArgs);
								
								Log.e(LOG_TAG, "Uso di transaction: " + transaction);
								if (transaction) {
									db.beginTransaction();
								}

								SQLiteStatement statementObject = null;
								try {
								for (int i = 0; i < rows.size(); i++) {
									if (!bindArgs) {
										String statement = createInsertIntoStatement(table, (MxDBObject)rows.get(i));
										db.execSQL(statement);
									} else {
										// The statement is compiled only on the first row; with
										// zero rows none is created, and the finally block skips
										// the close.
										if (i == 0) {
											String statement = createInsertIntoStatement(table, (MxDBObject)rows.get(i), true);
											statementObject = db.compileStatement(statement);
										}
										bindArgs(statementObject, table, (MxDBObject)rows.get(i));
										statementObject.execute();
									}
								}
								if (transaction) {
									// The transaction commits only if this line is reached; an
									// exception from any row rolls back every row of this table.
									db.setTransactionSuccessful();
								}
								} finally {
									if (transaction) {
										db.endTransaction();
									}
									if (statementObject != null) {
										statementObject.close();
									}
								}
								long endDate = System.currentTimeMillis();
								// Seconds are truncated, so 2500 ms gives 2 s, and 5000 rows give
								// 2500 rows/s. Under one second no rate is logged, which avoids
								// dividing by zero.
								long diffInSeconds = (endDate - startDate) / 1000;
								Log.d(LOG_TAG, "Tempo di inserimento (in secondi): " + diffInSeconds);
								if (diffInSeconds > 0) {
									Log.d(LOG_TAG, "Velocit\ufffd di inserimento (in righe/secondo): " + (rows.size() / diffInSeconds));
								}
							}
							returned = hasNext.invoke(jsonReader);
						}
						endObject.invoke(jsonReader);
						// These counts are made only for tables that declare an Immagine column,
						// since execSelectCount filters on it.
						if (tableColumns != null && tableColumns.getPropertyValue("Immagine") != null) {
							Log.e(LOG_TAG, "Numero immagini vuote interne al database: " + execSelectCount(table, true));
							Log.e(LOG_TAG, "Numero immagine non vuote interne al database: " + execSelectCount(table, false));
						}
					} else if (((Comparable)token).compareTo(endObjectToken) != 0) {
						Method skipValue = jsonReader.getClass().getMethod("skipValue");
						returned = skipValue.invoke(jsonReader, new Object[] { });
						Log.d(LOG_TAG, "skipValue: " + returned);
					}
				} else {
					break;
				}
			}
			

			// These reads need Stringhe and Articoli to exist, from this file or from an earlier
			// load; if a query fails, the catch below logs the error and returns null.
			execSelectFromSqliteMaster();
			execSelectFromAndroidMetadata();
			execSelectFromSqliteSequence();

			execSelectForCollation();
			Log.e(LOG_TAG, "ORDER BY");
			execSelectForCollationUsingOrderBy();
			Log.e(LOG_TAG, "ORDER BY COLLATE");
			execSelectForCollationUsingOrderByCollation();

			Log.e(LOG_TAG, "Fine parse Json");

			return execSelectArticoliCursor();
		} catch (Exception e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
			return null;
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, Log.getStackTraceString(e));
				}
			}
		}
	}
	
	

	/**
	 * Passes the post to the MSxChannel singleton, with null as the final argument.
	 */
	public MSxResponse postUrl(String urlFileName, String eol, String postData) {
		return MSxChannel.getInstance().postUrl(urlFileName, eol, postData, null);
	}

	public MSxResponse postUrl(String urlFileName, String eol, String postData, boolean upload, boolean data, String fileName) {
		return MSxChannel.getInstance().postUrl(urlFileName, eol, postData, upload, data, fileName, null);
	}

	/**
	 * Reads the first 100 bytes of the database file, the SQLite header, and logs each one. It
	 * then decodes five big-endian 4-byte fields at the standard offsets: 40 schema cookie, 56
	 * text encoding (1 = UTF-8, 2 = UTF-16le, 3 = UTF-16be), 60 user version, 68 application id
	 * and 96 library version number. The returned string is empty; results appear only in the log.
	 */
	public static String getDBInfo(String dbPath) {
		String result = "";
		try {
			Log.e(LOG_TAG, "Database size: " + new File(dbPath).length());

			// Reads the 100-byte SQLite file header
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dbPath));
			int len = 100;
			int[] bytes = new int[len];
			for (int i = 0; i < bytes.length; i++) {
				int read = bis.read();
				char character = (char)read;
				bytes[i] = read;
				Log.e(LOG_TAG, "Offset " + i + ": " + read + " (\'" + character + "\')");
			}
			bis.close();

			// Big-endian assembly: bytes 00 00 01 02 give 1 * 256 + 2 = 258.
			long schemaVersion = (long)(bytes[40] << 24) +
					             (long)(bytes[41] << 16) +
					             (long)(bytes[42] << 8) +
					             (long)(bytes[43]);
			Log.e(LOG_TAG, "40. SchemaVersion: " + schemaVersion);

			long encoding = (long)(bytes[56] << 24) +
				             (long)(bytes[57] << 16) +
				             (long)(bytes[58] << 8) +
				             (long)(bytes[59]);
			Log.e(LOG_TAG, "56. Encoding: " + encoding);
			
			long userVersion = (long)(bytes[60] << 24) +
		             (long)(bytes[61] << 16) +
		             (long)(bytes[62] << 8) +
		             (long)(bytes[63]);
			Log.e(LOG_TAG, "60. UserVersion: " + userVersion);

			long applicationId = (long)(bytes[68] << 24) +
		             (long)(bytes[69] << 16) +
		             (long)(bytes[70] << 8) +
		             (long)(bytes[71]);
			Log.e(LOG_TAG, "68. ApplicationId: " + applicationId);

			long version = (long)(bytes[96] << 24) +
		             (long)(bytes[97] << 16) +
		             (long)(bytes[98] << 8) +
		             (long)(bytes[99]);
			Log.e(LOG_TAG, "96. Version: " + version);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * Splits an SQLite version number of the form major * 1000000 + minor * 1000 + release; for
	 * example, 3008010 gives major 3, leaving 8010, so minor is 8 and release 10, and the result
	 * is "3.8.10".
	 */
	private String getVersionToString(long version) {
		long v = version;
		int major = (int)(v / 1000000);
		v -= major * 1000000;
		int minor = (int)(v / 1000);
		int release = (int)(v - minor * 1000);
		return major + "." + minor + "." + release;
	}
	
    /**
     * Opens the readable database, builds a multi-line summary and logs it; any failure is logged
     * and "" is returned.
     */
    private String getInfo() {
    	String result = "";
    	try {
	    	SQLiteDatabase db = getReadableDatabase();
	    	result += "Path: " + db.getPath();
	    	result += "\nVersion: " + db.getVersion();
	    	result += "\nPageSize: " + db.getPageSize();
	    	result += "\nMaximumSize: " + db.getMaximumSize();
	    	result += "\nisOpen: " + db.isOpen();
	    	result += "\nisReadOnly: " + db.isReadOnly();
	    	
			Log.d(LOG_TAG, result);
		} catch (Exception e) {
			Log.d(LOG_TAG, Log.getStackTraceString(e));
			result = "";
		}
    	return result;
	}

    /**
     * Parses three dd/MM/yyyy strings and logs WEEK_OF_YEAR for each under the US and ITALY
     * calendars. US rules start weeks on Sunday and count any partial first week as week 1, while
     * Italian rules start weeks on Monday and need four days in week 1. So a year that begins late
     * in the week can show week 1 for US and the previous year's last week for Italy. Any failure
     * is wrapped in MSxNetworkException.
     */
    public void testCalendar() {
    	try {
			Log.e(LOG_TAG, "===================");
			Log.e(LOG_TAG, "Settimana dell'anno");
			Log.e(LOG_TAG, "===================");

			String s = "01/01/2015";
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Date date = sdf.parse(s);
	    	Calendar calUs = Calendar.getInstance(Locale.US);
	    	calUs.setTime(date);
	    	Calendar calIt = Calendar.getInstance(Locale.ITALY);
	    	calIt.setTime(date);
			Log.e(LOG_TAG, date.toString());
			Log.e(LOG_TAG, "us: " + calUs.get(Calendar.WEEK_OF_YEAR));
			Log.e(LOG_TAG, "it: " + calIt.get(Calendar.WEEK_OF_YEAR));
			
			s = "01/01/2016";
			date = sdf.parse(s);
	    	calUs = Calendar.getInstance(Locale.US);
	    	calUs.setTime(date);
	    	calIt = Calendar.getInstance(Locale.ITALY);
	    	calIt.setTime(date);
			Log.e(LOG_TAG, date.toString());
			Log.e(LOG_TAG, "us: " + calUs.get(Calendar.WEEK_OF_YEAR));
			Log.e(LOG_TAG, "it: " + calIt.get(Calendar.WEEK_OF_YEAR));
			
			s = "01/01/2017";
			date = sdf.parse(s);
	    	calUs = Calendar.getInstance(Locale.US);
	    	calUs.setTime(date);
	    	calIt = Calendar.getInstance(Locale.ITALY);
	    	calIt.setTime(date);
			Log.e(LOG_TAG, date.toString());
			Log.e(LOG_TAG, "us: " + calUs.get(Calendar.WEEK_OF_YEAR));
			Log.e(LOG_TAG, "it: " + calIt.get(Calendar.WEEK_OF_YEAR));

			Log.e(LOG_TAG, "===================");
		} catch (Exception e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
			throw new MSxNetworkException(e);
		}
	}
	
	public void testClock() {
	    // requestLocationUpdates delivers callbacks on the calling thread's Looper, so
	    // registration runs on the UI thread.
	    GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() { 
	    public void run() {
			LocationManager locationManager = (LocationManager)GuiHandler.getInstance().getInnerAppActivity().getSystemService(Context.LOCATION_SERVICE);
	
			LocationListener locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					Log.d(LOG_TAG, "********** Location: " + location.getTime());
				}
	
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			
				public void onProviderEnabled(String provider) {}
			
				public void onProviderDisabled(String provider) {}
			};
	
			try {
				// With a minimum time of 0 and a minimum distance of 0, every GPS fix is
				// delivered, and its timestamp is logged.
				locationManager.requestLocationUpdates("gps", 0, 0, locationListener);
			} catch (Exception e) {
				Log.e(LOG_TAG, Log.getStackTraceString(e));
				throw new MSxNetworkException(e);
			}
	    }});
	}

	public void testCharset() {

		String[] sourceCharsetNames = { "windows-1252", "windows-1250", "windows-1251" };
		
		for (int j = 0; j < sourceCharsetNames.length; j++) {
			String sourceCharsetName = sourceCharsetNames[j];
			String destinationCharsetName = "UTF-8";
			
			Log.e(LOG_TAG, "==========");
			Log.e(LOG_TAG, sourceCharsetName + " -> " + destinationCharsetName);
			Log.e(LOG_TAG, "==========");
			Charset sourceCharset = Charset.forName(sourceCharsetName);

			byte[] bytes = new byte[1];
	
			for (int i = 0x80; i <= 0xFF; i++) {
	 			try {
					bytes[0] = (byte)i;
					String outString = new String(bytes, sourceCharsetName);
					byte[] b = outString.getBytes(destinationCharsetName);
					String byteArray = "[";
					String byteArrayString = "0x";
					for (int k = 0; k < b.length; k++) {
						if (k > 0) {
							byteArray += ", ";
						}
						// Masking with 0xFF turns the signed byte -61 into 195 before it is
						// printed.
						int temp = b[k] & 0xFF;
						byteArray += temp;
						
						String hex = String.format("%02x", temp);
						
						byteArrayString += hex;
					}
					byteArray += "]";
					String outString2 = outString;
					int unicode = outString2.charAt(0);
					// These fixed widths right-align each field so that the 128 log lines form
					// columns.
					byteArray = String.format("%15s", byteArray);
					byteArrayString = String.format("%8s", byteArrayString);
					String unicodeString = String.format("%4s", unicode);
					String unicode2 = String.format("\\u%04x", unicode);
					Log.e(LOG_TAG, i + " -> " + outString.charAt(0) + " " + byteArray + " " + byteArrayString + " unicode: " + unicodeString + " " + unicode2);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
}
