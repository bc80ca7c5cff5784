/*
 * Holds one connection's settings and the SQLite databases it works with, and answers schema
 * questions from .rsd scripts. The constructor reads settings to decide which connections to
 * create, the getters turn setting strings into typed values with defaults, and logging,
 * cache-load tracking and system-table queries all read through those getters. The system tables
 * are filled lazily on the first query of a sys_ table, from the table list and column scripts,
 * and close shuts the provider and every connection that was created.
 */
package EvleBex;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A session: its connection settings (names ignore case), its log, its databases (cache, temp
 * cache, system tables, temp database and session temp connection, all SQLite), its
 * provider and its schema lookups.
 */
public class Session {
    /** The tables loaded into a cache, shared by every session: lower-case name to entry. */
    public static final Hashtable<String, CacheEntry> cachedTables = new Hashtable<>();
    public CacheStats cacheStats = new CacheStats();
    public QueryLog queryLog;
    public CurrentQuery currentQuery;
    public QueryStart queryStart;
    public DatabaseConnection cache;
    public DatabaseConnection tempCache;
    public DatabaseConnection systemTables;
    public DatabaseConnection tempDb;
    public MemoryTempEngine memoryTempEngine;
    public DatabaseConnection tempConnection;
    public QueryCache queryCache;
    public final QbProvider provider;
    /**
     * Keys compare without case, so "cachelocation" and "CacheLocation" find the same entry.
     */
    private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Scripts scripts = new Scripts();
    private QueryResult lastResult;
    /**
     * -1 until a write reports how many rows it affected.
     */
    private int lastAffected = -1;
    /**
     * Result column names keyed by session id; a second call with the same id replaces the first.
     */
    private final Map<Integer, String[]> resultColumns = new HashMap<>();

    /**
     * Settings are copied first because every later step reads them through getSetting. A cache
     * connection exists only when CacheLocation is set; the system tables always live in memory,
     * and the temp connection is a SQLite file named by TempConnection.
     */
    public Session(Map<String, String> settings) {
        this.settings.putAll(settings);
        if (!ValueUtil.isBlank(getSetting("CacheLocation"))) {
            cache = new DatabaseConnection(getCacheDriver(), getCacheUrl());
            cache.session = this;
        }
        systemTables = new DatabaseConnection("org.sqlite.JDBC", "jdbc:sqlite::memory:");
        systemTables.session = this;
        if (!ValueUtil.isBlank(getSetting("TempConnection"))) {
            tempConnection = new DatabaseConnection("org.sqlite.JDBC", "jdbc:sqlite:" + getSetting("TempConnection"));
            tempConnection.session = this;
        }
        if (getBooleanSetting("QueryCache", false)) {
            queryCache = new QueryCache(this);
        }
        memoryTempEngine = new MemoryTempEngine(this);
        // Built last, after the connections and engines it may use from this session are in place.
        provider = new QbProvider(this);
    }

    public String getSetting(String name) {
        return settings.get(name);
    }

    public boolean getBooleanSetting(String name, boolean defaultValue) {
        return ValueUtil.toBoolean(getSetting(name), defaultValue);
    }

    public Map<String, String> settings() {
        return Collections.unmodifiableMap(settings);
    }

    /** Remote mode: statements run as they are on the cache database. */
    public boolean isRemote() {
        return getBooleanSetting("Remote", false);
    }

    /** Statements are passed on even when they were not understood, and every one is read as returning rows. */
    public boolean isPassThrough() {
        return getBooleanSetting("PassThrough", false);
    }

    /** SQL run as it is is first rewritten in the connection's own form. */
    public boolean isTranslateSql() {
        return getBooleanSetting("TranslateSql", false);
    }

    public boolean isAutoCache() {
        return getBooleanSetting("AutoCache", false);
    }

    /** What the provider cannot do may be finished locally. */
    public boolean isLocalProcessing() {
        return getBooleanSetting("LocalProcessing", true);
    }

    /** The SQLite file where a query is finished locally; empty for memory. */
    public String getProcessingLocation() {
        return getSetting("ProcessingLocation");
    }

    public boolean isMultipleSyncsEnabled() {
        return getBooleanSetting("EnableMultipleSyncs", false);
    }

    public int getVerbosity() {
        // Parsed as a double and truncated, so "2.9" gives 2; a missing setting gives 1.
        return (int) ValueUtil.toDouble(getSetting("Verbosity"), 1);
    }

    /** The most rows a cache load reads, or -1 for all. */
    public int getMaxRows() {
        // Read the same way as Verbosity, so a missing setting gives -1.
        return (int) ValueUtil.toDouble(getSetting("MaxRows"), -1);
    }

    public String getCacheDriver() {
        return "org.sqlite.JDBC";
    }

    /** The cache database; a temp cache without one lives in memory. */
    public String getCacheUrl() {
        // With CacheLocation "c:/data/cache.db" this gives "jdbc:sqlite:c:/data/cache.db"; a blank
        // setting gives an in-memory database.
        return "jdbc:sqlite:" + (ValueUtil.isBlank(getSetting("CacheLocation")) ? ":memory:" : getSetting("CacheLocation"));
    }

    /** A new cache connection for a named transaction. */
    public DatabaseConnection newTransactionConnection() {
        // Each call opens a new connection object on the same cache URL, so a transaction does not
        // share the session's cache connection.
        DatabaseConnection transaction = new DatabaseConnection(getCacheDriver(), getCacheUrl());
        transaction.session = this;
        return transaction;
    }

    /** The temp database, made on first use. */
    public DatabaseConnection getTempDb() {
        if (tempDb == null) {
            // Created on the first call and reused after that; a blank TempLocation makes it
            // in-memory.
            tempDb = new DatabaseConnection("org.sqlite.JDBC", "jdbc:sqlite:" + (ValueUtil.isBlank(getSetting("TempLocation")) ? ":memory:" : getSetting("TempLocation")));
            tempDb.session = this;
        }
        return tempDb;
    }

    /** Writes the message to the Logfile when its level is within Verbosity. */
    public void log(String message, int level) {
        // Nothing is written without a Logfile; with the default Verbosity of 1, the level-2
        // messages below are dropped.
        if (!ValueUtil.isBlank(getSetting("Logfile")) && level <= getVerbosity()) {
            FileLogger.forPath(getSetting("Logfile")).log(level, message);
        }
    }

    /** A table's load into the cache starts. */
    public void startCacheLoad(String table, ResultSchema schema, boolean mergeRows) {
        // Keys are lower-cased, so loads of "Customer" and "CUSTOMER" share one entry. Merging
        // keeps the existing entry; otherwise, or when there is none, a new entry replaces it.
        CacheEntry entry = cachedTables.get(table.toLowerCase());
        if (entry == null || !mergeRows) {
            cachedTables.put(table.toLowerCase(), new CacheEntry());
        }
        log("Loading [" + table + "] into the cache" + (mergeRows ? ", merging rows" : "") + ".", 2);
    }

    /** A table's load into the cache ends. */
    public void endCacheLoad(String table, boolean success) {
        CacheEntry entry = cachedTables.get(table.toLowerCase());
        // A table whose load was never started has no entry and is skipped.
        if (entry != null) {
            entry.endLoad(success);
        }
    }

    public SqlCommand prepare(SqlCommand command) {
        return command;
    }

    /** Before a write, the previous write's LastResultInfo is dropped. */
    public void dropLastResult(SqlCommand command) throws Exception {
        if (tempDb != null) {
            tempDb.dropTable("LastResultInfo");
        }
    }

    public void setLastResult(QueryResult result) {
        lastResult = result;
    }

    public void setLastAffected(int affected) {
        lastAffected = affected;
    }

    public void setResultColumns(int sessionId, String[] columns) {
        resultColumns.put(sessionId, columns);
    }

    public String getLocation() {
        return getSetting("Location");
    }

    public Scripts getScripts() {
        return scripts;
    }

    /** A script's rows: with info, the table-info row first. */
    public List<QbDataRow> getScriptRows(String scriptName, boolean info) throws Exception {
        List<QbDataRow> rows = scripts.read(getLocation(), scriptName);
        if (rows == null) {
            throw ErrorFormat.error("ExecutionException", "The script [{0}] was not found.", new Object[]{scriptName});
        }
        // The first row of a script is its table-info row, so without info the rows from index 1
        // on are returned.
        return info ? rows : rows.subList(1, rows.size());
    }

    /** The column rows of a table, empty when it has no script. */
    public List<QbDataRow> getColumns(String table) throws Exception {
        List<QbDataRow> rows = scripts.read(getLocation(), table + ".rsd");
        // A table with no script gives an empty list instead of the error getScriptRows raises.
        return rows == null ? new ArrayList<>() : rows.subList(1, rows.size());
    }

    /** The table-info row of a table. */
    public List<QbDataRow> getTableInfo(String table) throws Exception {
        // Fails through getScriptRows when the table has no script.
        return getScriptRows(table + ".rsd", true).subList(0, 1);
    }

    /** The table as one row of the ADO.NET schema: TABLE_NAME and TABLE_TYPE (VIEW when it can only be read). */
    public List<QbDataRow> getTableSchema(String table, TableMetadata.Shape shape) throws Exception {
        Map<String, String> row = new HashMap<>();
        row.put("TABLE_NAME", table);
        // Only a table-info methods value equal to "get", in any case, makes the type VIEW.
        row.put("TABLE_TYPE", "get".equalsIgnoreCase(getTableInfo(table).get(0).getValue("info:methods")) ? "VIEW" : "TABLE");
        List<QbDataRow> rows = new ArrayList<>();
        rows.add(new QbDataRow(row));
        return rows;
    }

    /** After a result-set query the table's rows have been read from the temp cache. */
    public void resultSetRead(String table) {
        log("Result set of [" + table + "] read from the temp cache.", 2);
    }

    /** Fills the system tables (asys_tables, asys_tablecolumns, ...) and dual, when they are not there. */
    public void fillSystemTables() throws Exception {
        // Opening first lets hasTable run; an existing asys_tables means the tables were filled
        // before, so a second call does no work.
        systemTables.open();
        if (systemTables.hasTable("asys_tables")) {
            return;
        }
        List<QueryParameter> none = new ArrayList<>();
        systemTables.executeUpdate("CREATE TABLE asys_tables (TableName TEXT, TableType TEXT)", none);
        systemTables.executeUpdate("CREATE TABLE asys_tablecolumns (TableName TEXT, ColumnName TEXT, DataType TEXT, IsHidden TEXT)", none);
        for (String name : new String[]{"asys_procedures (ProcedureName TEXT)", "asys_procedureparameters (ProcedureName TEXT, ParameterName TEXT)",
                "asys_constraints (TableName TEXT, ConstraintName TEXT)", "asys_constraintcolumns (ConstraintName TEXT, ColumnName TEXT)"}) {
            systemTables.executeUpdate("CREATE TABLE " + name, none);
        }
        // dual gets a single row 'X', so a select from it returns exactly one row.
        if (!systemTables.hasTable("dual")) {
            systemTables.executeUpdate("CREATE TABLE dual (dummy TEXT)", none);
            systemTables.executeUpdate("INSERT INTO dual VALUES ('X')", none);
        }
        // Each table gets one asys_tables row, then one asys_tablecolumns row per column script
        // row.
        for (String table : tables()) {
            // The list keeps the table and type parameters at its front; each column's three
            // parameters are added after them and cleared again after their insert, so every
            // insert binds one column's values.
            List<QueryParameter> values = new ArrayList<>();
            values.add(new QueryParameter("table", table));
            values.add(new QueryParameter("type", getTableSchema(table, TableMetadata.Shape.ADO_NET_SCHEMA).get(0).getValue("TABLE_TYPE")));
            systemTables.executeUpdate("INSERT INTO asys_tables VALUES (@table, @type)", values);
            for (QbDataRow column : getColumns(table)) {
                values.add(new QueryParameter("column", column.getValue("ColumnName")));
                values.add(new QueryParameter("datatype", column.getValue("DataType")));
                values.add(new QueryParameter("hidden", column.getValue("ishidden")));
                systemTables.executeUpdate("INSERT INTO asys_tablecolumns VALUES (@table, @column, @datatype, @hidden)", values);
                values.subList(2, values.size()).clear();
            }
        }
    }

    private List<String> tables() {
        List<String> names = new ArrayList<>();
        // listFiles returns null when the location is missing or not a directory, which is treated
        // as no files.
        File[] files = getLocation() == null ? null : new File(getLocation()).listFiles((dir, name) -> name.endsWith(".rsd"));
        for (File file : files == null ? new File[0] : files) {
            // Drops the four-character ".rsd" suffix, so "Customer.rsd" gives "Customer".
            names.add(file.getName().substring(0, file.getName().length() - 4));
        }
        // Built-in scripts are added after the files, and only when no file gave the same name;
        // contains here compares case.
        for (String script : Scripts.SCRIPTS) {
            String table = script.substring(0, script.length() - 4);
            if (!names.contains(table)) {
                names.add(table);
            }
        }
        return names;
    }

    /** A query of a sys_ table or of dual, answered from the system tables. */
    public QueryResult querySystemTables(SqlCommand command, List<QueryParameter> params) throws Exception {
        fillSystemTables();
        // The statement is changed in place before being written back to SQL for the SQLite system
        // tables.
        command.getSelect().name = system(command.getSelect().name);
        for (JoinClause join : command.getSelect().joins) {
            join.tableName = system(join.tableName);
        }
        return Results.of(systemTables, systemTables.executeQuery(command.toSql(), 0, params));
    }

    /** The asys_ table of a sys_ table name. */
    private static String system(String table) {
        // "sys_tables" becomes "asys_tables"; the case of the rest is kept, so "SYS_Tables"
        // becomes "aSYS_Tables". Other names pass unchanged.
        return table.toLowerCase().startsWith("sys_") ? "a" + table : table;
    }

    /** Closes the provider and the session's databases. */
    public void close() throws Exception {
        // The provider closes first; connections never created are null and skipped.
        provider.close();
        for (DatabaseConnection database : new DatabaseConnection[]{cache, tempCache, systemTables, tempDb, tempConnection}) {
            if (database != null) {
                database.close();
            }
        }
    }
}
