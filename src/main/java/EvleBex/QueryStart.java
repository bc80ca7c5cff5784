/*
 * Records the wall-clock time in milliseconds at the moment a query start is created.
 */
package EvleBex;

import java.util.List;

/**
 * When the query a session runs now started.
 */
public class QueryStart {
    public final long started = System.currentTimeMillis();

    public QueryStart(SqlCommand command, List<QueryParameter> parameters) {
    }
}
