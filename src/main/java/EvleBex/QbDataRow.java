/*
 * Copies the given map into a case-insensitive TreeMap, so later changes to the source map do not
 * reach the row, and "columnname" finds "ColumnName".
 */
package EvleBex;

import java.util.Map;
import java.util.TreeMap;

/**
 * A row of a table's schema (the table-info row or a column row); keys match ignoring case.
 */
public class QbDataRow {
	private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public QbDataRow(Map<String, String> values) {
		this.values.putAll(values);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
