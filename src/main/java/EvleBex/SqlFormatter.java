/*
 * Turns one QbValue into SQL text by its type, quoting strings and writing column names through
 * the shared serializer, with parameters handed to a binder by the second method.
 */
package EvleBex;

/**
 * Writes one value as SQL: strings quoted with '' for a quote, NULL, numbers as written, column
 * names in brackets and parameters as their placeholder.
 */
public class SqlFormatter {
	public static String format(QbValue value) {
		if (value.type == QbValueType.Str) {
			// "O'Brien" becomes 'O''Brien'.
			return "'" + value.text.replace("'", "''") + "'";
		} else if (value.type == QbValueType.Null) {
			return "NULL";
		} else if (value.type == QbValueType.Identifier && !value.isParameter()) {
			return QbFactories.SQL_SERIALIZER.value(value);
		}
		// Numbers, parameters and other types are written as their text.
		return value.text;
	}

	public static String format(QbValue value, ParameterBinder binder) {
		// A parameter goes to the binder; anything else is formatted as above.
		return value.isParameter() ? binder.bind(value.text) : format(value);
	}
}
