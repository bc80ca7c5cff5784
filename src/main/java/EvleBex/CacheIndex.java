/*
 * Records, in a SQLite index file, each cached table's column names and the Location it was cached
 * under, with one row per table name.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.List;

/**
 * The index of cached tables (AutoIndex): a SQLite file at IndexLocation with a row per table,
 * naming its columns and the Location its schema came from.
 */
public class CacheIndex {
    private final DatabaseConnection index;
    private final String location;

    public CacheIndex(String indexLocation, String location) {
        this.index = new DatabaseConnection("org.sqlite.JDBC", "jdbc:sqlite:" + indexLocation);
        this.location = location;
    }

    public void record(String table, ResultSchema schema) throws Exception {
        List<QueryParameter> values = new ArrayList<>();
        values.add(new QueryParameter("table", table));
        values.add(new QueryParameter("columns", String.join(",", schema.getNames())));
        values.add(new QueryParameter("location", location));
        // Both statements share the value list, and the CREATE has no @ parameters to bind. INSERT
        // OR REPLACE on the TableName key makes a new record of the same table overwrite the old
        // one, so columns ID and Name are stored as ID,Name.
        try {
            index.executeUpdate("CREATE TABLE IF NOT EXISTS cached_tables (TableName TEXT PRIMARY KEY, Columns TEXT, Location TEXT, IndexedAt TEXT)", values);
            index.executeUpdate("INSERT OR REPLACE INTO cached_tables VALUES (@table, @columns, @location, datetime('now'))", values);
        } finally {
            // The connection is closed after every record, and the next call reopens it through
            // connection().
            index.close();
        }
    }
}
