/*
 * Compares names without case, with null matching only null.
 */
package EvleBex;

/**
 * Name comparisons.
 */
public class StringUtil {
	public static boolean equalsIgnoreCase(String a, String b) {
		// Two nulls are equal; a null and a string are not.
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Whether a schema row's name is the given column name, ignoring case. */
	public static boolean sameName(Object name, String columnName) {
		// The name is turned into text first, so a non-string schema value compares by its
		// toString.
		return name != null && equalsIgnoreCase(name.toString(), columnName);
	}
}
