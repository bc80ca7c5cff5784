/*
 * Extends the query context with a case-insensitive settings map, which callers fill after
 * construction, and an optional table-info row fixed at construction.
 */
package EvleBex;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The context of a QuickBooks request: adds the session settings (names ignore case) and the
 * table-info row of the table's schema.
 */
public class QbRequestContext extends QueryContext {
	public final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final QbDataRow tableInfo;

	public QbRequestContext(QueryStatement query, List parameters, List columnMetadata, QbDataRow tableInfo) {
		super(query, parameters, columnMetadata);
		this.tableInfo = tableInfo;
	}

	/** The table-info row; when required and there is none, an error. */
	public QbDataRow getTableInfo(boolean required) throws QbException {
		// Callers that can work without table information pass false and must then handle a null
		// return.
		if (required && tableInfo == null) {
			throw new QbException("500", "The table has no table information.");
		}
		return tableInfo;
	}
}
