package EvleBex;

import java.util.Hashtable;

/**
 * The query cache: a select of a table whose cache entry is usable is answered from the cache
 * database.
 */
public class jwa {
    private final jo session;

    public jwa(jo session) {
        this.session = session;
    }

    public eib d(String table) {
        return jo.ai.get(table.toLowerCase());
    }

    /** The query's rows from the cache, or null when its table is not cached. */
    public it a(QueryExecutor executor) throws Exception {
        String table = executor.currentCommand.getSelect().name;
        if (session.b == null || !executor.isCached(table)) {
            return null;
        }
        session.aj.hits++;
        session.b.e();
        // read whole, so the cache can be written while the caller reads
        return rab.a(nia.a(session.b.a(executor.currentCommand.toSql(), 0, executor.getParameters()), session), new Hashtable(), executor.currentCommand, session, true);
    }
}
