/*
 * Holds one filter condition as three strings: column name, operator and value.
 */
package net.brileria.passmobile.net;

public class MxDBFilter {
	public String columnName;
	public String operator;
	public String value;
}
