/*
 * Describes one table column by its name, type and other names. TYPES lists four type names:
 * integer, real, text and blob.
 */
package net.brileria.passmobile.net;

import java.util.ArrayList;

public class MxDBColumn {
	public static ArrayList TYPES = new ArrayList();
	static {
		TYPES.add("integer");
		TYPES.add("real");
		TYPES.add("text");
		TYPES.add("blob");
	}
	String name = null;
	String type = null;
	String alias = null;
	String userName = null;
	String sprixName = null;
}
