/*
 * Holds a named field value with a user name, and compares it with another value of the same field
 * when both hold Strings or both hold Doubles.
 */
package net.brileria.passmobile;

public class MSxValue {
	public String name;		// nome campo originale
	public String userName;
	public Object value;	// null: valore nullo, diverso da zero o anche blank
	
	public String toStringValue() {
		return value != null ? value.toString() : "<null>";
	}

	/**
	 * Throws when the names differ or when this value is neither a String nor a Double; a type
	 * mismatch on the other side fails the cast.
	 */
	public int compareTo(MSxValue v) {
		// just check
		if (!name.equals(v.name))
			throw new RuntimeException("Oggetti non confrontabili: ");
		
		int r;
		if (value instanceof String) {
			r = ((String)value).compareTo((String)v.value);
		}
		else if (value instanceof Double) {
			r = ((Double)value).compareTo((Double)v.value);
		}
		else {
			throw new RuntimeException("Tipo non previsto: " + value.getClass());
		}
		
		return r;
	}

	public String toString() {
		String s = super.toString();
		s = "{" + name + " " + value + " " + userName + "}";
		return s;
	}

}
