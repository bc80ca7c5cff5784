/*
 * Wraps one lazily opened JDBC connection that runs statements with @name parameters and loads
 * rows into a cache table. prepare turns each @name outside quoted spans into a placeholder and
 * binds it by name from the parameter list. A load runs in order: startLoad creates or widens the
 * table and turns autocommit off, insertRow, mergeRow or copyRow write each row, and endLoad
 * commits or rolls back the whole lot. A connection held by a named transaction is neither closed
 * on release nor committed by endLoad.
 */
package EvleBex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * One JDBC connection (SQLite here) to a cache, temp or system database. Statements name their
 * parameters as @name; values are bound by name from the parameter list.
 */
public class DatabaseConnection {
    private final String driver;
    private final String url;
    private Connection connection;
    /**
     * Set by startLoad and read by every row write and by makeKey, so startLoad must run first.
     */
    private String loadTable;
    private List<String> loadColumns;
    /**
     * The count from the last row written, read through getChangedCount.
     */
    private int changed;
    /** Close the connection when it is released; kept open for inspection when verbosity is above 10. */
    public boolean closeOnRelease = true;
    public Session session;
    /** The connection of a named transaction: it stays open until the transaction ends. */
    public boolean inTransaction;

    public DatabaseConnection(String driver, String url) {
        this.driver = driver;
        this.url = url;
    }

    public void open() throws Exception {
        // Reopens after close() or after the connection was closed elsewhere, so connection() can
        // be called at any time.
        if (connection == null || connection.isClosed()) {
            Class.forName(driver);
            connection = DriverManager.getConnection(url);
        }
    }

    /** Releases the connection: a file database is closed, so the next use opens it anew. */
    public void release() throws Exception {
        // An in-memory SQLite database is lost when its connection closes, so it is never closed
        // here. A transaction's connection is also kept, because it must last until the
        // transaction ends.
        if (closeOnRelease && !inTransaction && !url.endsWith(":memory:")) {
            close();
        }
    }

    public void close() throws Exception {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public ConnectionControl control() {
        return new ConnectionControl(this);
    }

    Connection connection() throws Exception {
        open();
        return connection;
    }

    public CacheOptions getCacheOptions() {
        return new CacheOptions(session == null ? null : session.getSetting("CacheOptions"));
    }

    public int executeUpdate(String sql, List<? extends QbParameter> params) throws Exception {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        }
    }

    /** The rows of a query; a statement without rows (PassThrough reads every one as a query) still runs, giving null. */
    public ResultSet executeQuery(String sql, int flags, List<? extends QbParameter> params) throws Exception {
        return execute(sql, flags, params);
    }

    /** Runs any statement; the rows it returns, or null for a statement without rows. */
    public ResultSet execute(String sql, int flags, List<? extends QbParameter> params) throws Exception {
        PreparedStatement statement = prepare(sql, params);
        // The statement is left open, because closing it would also close the rows returned.
        return statement.execute() ? statement.getResultSet() : null;
    }

    private PreparedStatement prepare(String sql, List<? extends QbParameter> params) throws Exception {
        // Walks the text once. A single quote, a double quote or [ starts a span that is copied
        // unchanged up to its closing character, so an @ inside a string or a bracketed name stays
        // text. Example: Ref = @ref AND Note = '@x' becomes Ref = ? AND Note = '@x', with names
        // [ref].
        List<String> names = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        char quote = 0;
        for (int index = 0; index < sql.length(); ++index) {
            char c = sql.charAt(index);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '[') {
                quote = ']';
            } else if (c == '@') {
                int end = index + 1;
                while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
                    ++end;
                }
                names.add(sql.substring(index + 1, end));
                text.append('?');
                // Uses end - 1 because the loop's ++index then lands on the first character after
                // the name.
                index = end - 1;
                continue;
            }
            text.append(c);
        }
        PreparedStatement statement = connection().prepareStatement(text.toString());
        // Placeholders are bound in the order they appear, so an @ref used twice is bound twice to
        // the same value. A name missing from the list throws before anything runs.
        for (int index = 0; index < names.size(); ++index) {
            QbParameter parameter = QbParameterUtil.find(params, names.get(index));
            if (parameter == null) {
                throw new SQLException("No value was given for the parameter @" + names.get(index) + ".");
            }
            statement.setObject(index + 1, parameter.value);
        }
        return statement;
    }

    public boolean hasTable(String table) throws Exception {
        // COLLATE NOCASE ignores case, as SQLite does for table names.
        try (PreparedStatement statement = connection().prepareStatement("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE")) {
            statement.setString(1, table);
            return statement.executeQuery().next();
        }
    }

    public void dropTable(String table) throws Exception {
        execute("DROP TABLE IF EXISTS " + control().quote(table));
    }

    public void renameTable(String table, String newName) throws Exception {
        execute("ALTER TABLE " + control().quote(table) + " RENAME TO " + control().quote(newName));
    }

    private void execute(String sql) throws Exception {
        try (Statement statement = connection().createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Starts loading rows into a table: with schemaFlag the table is made anew from the schema,
     * with updateFlag the columns it lacks are added, and an absent table is created.
     */
    public void startLoad(String table, ResultSchema schema, boolean schemaFlag, boolean updateFlag, Session session) throws Exception {
        if (session != null) {
            session.log("Caching table [" + table + "].", 2);
        }
        // Dropping the old table first means columns() below finds nothing, so the table is
        // rebuilt from the schema.
        if (schemaFlag) {
            dropTable(table);
        }
        List<String> existing = columns(table);
        if (existing.isEmpty()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(control().quote(table)).append(" (");
            for (int index = 0; index < schema.getNames().length; ++index) {
                sql.append(index > 0 ? ", " : "").append(control().quote(schema.getNames()[index])).append(' ').append(schema.getSqliteType(index));
            }
            execute(sql.append(")").toString());
        } else if (updateFlag) {
            for (int index = 0; index < schema.getNames().length; ++index) {
                // Names are compared ignoring case, so ID in the schema adds no second id column.
                if (!existing.stream().anyMatch(schema.getNames()[index]::equalsIgnoreCase)) {
                    execute("ALTER TABLE " + control().quote(table) + " ADD COLUMN " + control().quote(schema.getNames()[index]) + " " + schema.getSqliteType(index));
                }
            }
        }
        loadTable = table;
        // The columns are read again after creating or altering the table, so row writes see any
        // columns just added.
        loadColumns = columns(table);
        // With autocommit off, the whole load becomes one unit that endLoad commits or rolls back.
        // Inside a named transaction, the transaction's own commit or rollback decides instead.
        if (!inTransaction) {
            connection().setAutoCommit(false);
        }
    }

    private List<String> columns(String table) throws Exception {
        List<String> names = new ArrayList<>();
        try (ResultSet rows = connection().createStatement().executeQuery("PRAGMA table_info(" + control().quote(table) + ")")) {
            while (rows.next()) {
                names.add(rows.getString("name"));
            }
        }
        return names;
    }

    /** Ends a load: its rows are kept on success and dropped on failure. */
    public void endLoad(boolean success) throws Exception {
        // Acts only when startLoad turned autocommit off. With no load running, or after the
        // connection was released, the call does nothing.
        if (!inTransaction && connection != null && !connection.getAutoCommit()) {
            if (success) {
                connection.commit();
            } else {
                connection.rollback();
            }
            // Autocommit is restored so that later statements commit on their own again.
            connection.setAutoCommit(true);
        }
    }

    /** Inserts a row of the table being loaded. */
    public void insertRow(ResultRow row) throws Exception {
        write("INSERT INTO ", row);
    }

    /** Merges a row: one with the same key (the first column) is replaced. Call makeKey() first. */
    public void mergeRow(ResultRow row) throws Exception {
        write("INSERT OR REPLACE INTO ", row);
    }

    /** Copies a row into the table being loaded, replacing one with the same key. */
    public void copyRow(ResultRow row) throws Exception {
        // The index uses IF NOT EXISTS, so calling this for every row creates it only once.
        makeKey();
        mergeRow(row);
    }

    /** Makes the first column of the table being loaded its key, so rows can be merged. */
    public void makeKey() throws Exception {
        // INSERT OR REPLACE replaces a row only on a unique conflict, and this index supplies that
        // conflict. Creating the index fails if the first column already holds duplicate values.
        execute("CREATE UNIQUE INDEX IF NOT EXISTS " + control().quote(loadTable + "_key") + " ON " + control().quote(loadTable) + " (" + control().quote(loadColumns.get(0)) + ")");
    }

    /** Rows changed by the last row written. */
    public int getChangedCount() {
        return changed;
    }

    /**
     * Keeps only the row columns the table has, matched ignoring case and named with the table's
     * spelling; a repeated row column is dropped. Example: row columns id, Extra and ID against
     * table columns ID and Name give INSERT INTO "T" ("ID") VALUES (?), bound to the id value, and
     * Name is left to its default.
     */
    private void write(String verb, ResultRow row) throws Exception {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (int index = 0; index < row.getColumnCount(); ++index) {
            String name = row.getColumnName(index);
            for (String column : loadColumns) {
                if (column.equalsIgnoreCase(name) && !names.contains(column)) {
                    names.add(column);
                    values.add(row.getValue(index));
                }
            }
        }
        StringBuilder sql = new StringBuilder(verb).append(control().quote(loadTable)).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int index = 0; index < names.size(); ++index) {
            sql.append(index > 0 ? ", " : "").append(control().quote(names.get(index)));
            marks.append(index > 0 ? ", ?" : "?");
        }
        try (PreparedStatement statement = connection().prepareStatement(sql.append(") VALUES (").append(marks).append(")").toString())) {
            for (int index = 0; index < values.size(); ++index) {
                statement.setObject(index + 1, values.get(index));
            }
            changed = statement.executeUpdate();
        }
    }

    /** The command's SQL for this database. */
    public String toSql(SqlCommand command) {
        return command.toSql();
    }
}
