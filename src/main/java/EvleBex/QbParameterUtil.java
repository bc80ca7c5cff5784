/*
 * Linear search that returns the first parameter whose name matches, ignoring case and one leading
 * @.
 */
package EvleBex;

import java.util.List;

/**
 * Looks parameters up by name.
 */
public class QbParameterUtil {
	/**
	 * Returns the parameter of that name, or null. Case and a leading @ are ignored, so "@Name"
	 * finds a parameter named "name".
	 */
	@SuppressWarnings("unchecked")
	public static <T extends QbParameter> T find(List parameters, String name) {
		// Each element is cast to QbParameter, so a list holding anything else throws
		// ClassCastException, and a null name throws NullPointerException in bare.
		for (Object parameter : parameters) {
			if (bare(((QbParameter) parameter).name).equalsIgnoreCase(bare(name))) {
				return (T) parameter;
			}
		}
		return null;
	}

	private static String bare(String name) {
		return name.startsWith("@") ? name.substring(1) : name;
	}
}
