/*
 * Answers a select from the session's cache database when the executor reports its table as
 * cached, and counts a hit for it. Otherwise query returns null. Cache entries are looked up in
 * the static Session.cachedTables map by lower-cased table name.
 */
package EvleBex;

import java.util.Hashtable;

/**
 * The query cache: a select of a table whose cache entry is usable is answered from the cache
 * database.
 */
public class QueryCache {
    private final Session session;

    public QueryCache(Session session) {
        this.session = session;
    }

    public CacheEntry getEntry(String table) {
        // Keys are lower case, so "Estimates" and "estimates" find the same entry.
        return Session.cachedTables.get(table.toLowerCase());
    }

    /** The query's rows from the cache, or null when its table is not cached. */
    public QueryResult query(QueryExecutor executor) throws Exception {
        String table = executor.currentCommand.getSelect().name;
        if (session.cache == null || !executor.isCached(table)) {
            return null;
        }
        session.cacheStats.hits++;
        // The cache database is opened before the command's SQL and parameters run against it.
        session.cache.open();
        // read whole, so the cache can be written while the caller reads
        return Results.of(TableNames.readRows(session.cache.executeQuery(executor.currentCommand.toSql(), 0, executor.getParameters()), session), new Hashtable(), executor.currentCommand, session, true);
    }
}
