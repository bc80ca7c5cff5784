package EvleBex;

import java.util.ArrayList;
import java.util.List;

/**
 * The index of cached tables (AutoIndex): a SQLite file at IndexLocation with a row per table,
 * naming its columns and the Location its schema came from.
 */
public class db {
    private final mbc index;
    private final String location;

    public db(String indexLocation, String location) {
        this.index = new mbc("org.sqlite.JDBC", "jdbc:sqlite:" + indexLocation);
        this.location = location;
    }

    public void a(String table, yed schema) throws Exception {
        List<QueryParameter> values = new ArrayList<>();
        values.add(new QueryParameter("table", table));
        values.add(new QueryParameter("columns", String.join(",", schema.b())));
        values.add(new QueryParameter("location", location));
        try {
            index.a("CREATE TABLE IF NOT EXISTS cached_tables (TableName TEXT PRIMARY KEY, Columns TEXT, Location TEXT, IndexedAt TEXT)", values);
            index.a("INSERT OR REPLACE INTO cached_tables VALUES (@table, @columns, @location, datetime('now'))", values);
        } finally {
            index.g();
        }
    }
}
