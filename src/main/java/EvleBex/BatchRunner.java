/*
 * Runs each statement of a batch in order, each through a fresh QueryExecutor given the session's
 * provider, and returns the last statement's result. Each earlier result is closed before the next
 * statement runs, so only the last one stays open. An empty batch returns an empty result.
 */
package EvleBex;

/**
 * Runs a batch: statements separated by semicolons, one after another, each through its own
 * executor on the session's provider. The result is the last statement's.
 */
public class BatchRunner {
    private final Session session;
    private final SqlCommand command;

    public BatchRunner(Session session, SqlCommand command) {
        this.session = session;
        this.command = command;
    }

    public QueryResult execute() throws Exception {
        QueryResult result = Results.empty();
        for (String sql : command.getBatch()) {
            result.close();
            QueryExecutor executor = new QueryExecutor(session);
            executor.provider = session.provider;
            result = executor.execute(SqlCommand.of(sql));
        }
        return result;
    }
}
