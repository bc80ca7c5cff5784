/*
 * Turns setting and input text into booleans, numbers and joined lists, and gives printable text
 * for exceptions and objects; blank input gets the caller's default, and unreadable input never
 * throws.
 */
package EvleBex;

/**
 * Conversions of setting and input text.
 */
public class ValueUtil {
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * After trimming, only true, yes or on (in any case) or exactly 1 give true, so "2" or "off"
	 * give false rather than the default.
	 */
	public static boolean toBoolean(String s, boolean defaultValue) {
		if (isBlank(s)) return defaultValue;
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
	}

	public static String boolText(String s, boolean defaultValue) {
		return String.valueOf(toBoolean(s, defaultValue));
	}

	public static double toDouble(String s, double defaultValue) {
		try {
			return isBlank(s) ? defaultValue : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Joins the values with the separator; a null value is written as empty text when nullAsEmpty, else left out. */
	public static String join(String separator, String[] values, boolean nullAsEmpty) {
		StringBuilder sb = new StringBuilder();
		// The first flag decides the separator, not the builder's length, so skipped nulls leave
		// no stray separator: {a, null, b} with comma gives "a,,b" under nullAsEmpty, else "a,b".
		boolean first = true;
		for (String v : values) {
			if (v == null && !nullAsEmpty) continue;
			if (!first) sb.append(separator);
			sb.append(v == null ? "" : v);
			first = false;
		}
		return sb.toString();
	}

	public static String getMessage(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
	}

	public static String className(Object o) {
		return o.getClass().getSimpleName();
	}
}
