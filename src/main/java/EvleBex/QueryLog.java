/*
 * Records a query cache miss for the session that runs a command. It increments the session's miss
 * counter and logs the command's SQL text through the session.
 */
package EvleBex;

import java.util.List;

/**
 * The log of the query a session is running.
 */
public class QueryLog {
    private final SqlCommand command;
    private final Session session;

    public QueryLog(int flags, SqlCommand command, List<QueryParameter> params, Session session) {
        this.command = command;
        this.session = session;
    }

    /** The query cache could not answer the query. */
    public void cacheMiss() {
        session.cacheStats.misses++;
        session.log("Query cache miss: [" + command.getSql() + "].", 2);
    }
}
