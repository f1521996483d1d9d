/*
 * Pairs a column name with a sort direction; ASC and DESC supply the two direction texts.
 */
package net.brileria.passmobile.net;

public class MxDBOrder {
    public static final String ASC = "ASC";
    public static final String DESC = "DESC";

	public String columnName;
	public String direction;
}
