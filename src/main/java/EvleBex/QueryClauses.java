/*
 * Holds a select's GROUP BY values and ORDER BY columns, filled in the order QueryStatement reads
 * them.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.List;

/**
 * The ORDER BY and GROUP BY lists of a select.
 */
public class QueryClauses {
	public final List<OrderClause> orderBy = new ArrayList<>();
	public final List<QbValue> groupBy = new ArrayList<>();
}
