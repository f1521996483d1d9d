/*
 * Names a table and holds its columns in an MxDBObject keyed by column name.
 */
package net.brileria.passmobile.net;

import net.brileria.passmobile.MxDBObject;

public class MxDBTable {
	private String _name;
	private MxDBObject _columns;
	private MxDBObject _rows;
	private MxDBTable _detail;

	public MxDBTable() {
	}

	public MxDBTable(String name) {
		_name = name;
	}

	public void setName(String val) {
		_name = val;
	}

	public String getName() {
		return _name;
	}

	/**
	 * _columns starts out null, so setColumns must be called before any addColumn call, or a
	 * NullPointerException follows.
	 */
	public void addColumn(MxDBColumn col) {
		_columns.setPropertyValue(col.name, col);
	}

	public void addColumn(String name, String type) {
		MxDBColumn col = new MxDBColumn();
		col.name = name;
		col.type = type;
		addColumn(col);
	}

	public void setColumns(MxDBObject cols) {
		_columns = cols;
	}

	public MxDBObject getColumns() {
		return _columns;
	}
}
