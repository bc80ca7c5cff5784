/*
 * Bundles what a QueryBuilderBase resolver works from. options starts as a QueryOptions with no
 * simple functions, and mode defaults to 0 until it is set.
 */
package EvleBex;

import java.util.List;

/**
 * What a resolver reads: the parsed statement, its parameters (QueryParameter), the table's
 * schema rows (QbDataRow), the provider's options and the mode (2 = schema only).
 */
public class QueryContext {
	public QueryStatement query;
	public List parameters;
	public List columnMetadata;
	public QueryOptions options = new QueryOptions();
	public int mode;

	public QueryContext(QueryStatement query, List parameters, List columnMetadata) {
		this.query = query;
		this.parameters = parameters;
		this.columnMetadata = columnMetadata;
	}
}
