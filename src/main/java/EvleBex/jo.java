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
 * A session: its connection settings (names ignore case), its log, its databases (b cache, c
 * temp cache, d system tables, e temp database, h session temp connection, all SQLite), its
 * provider and its schema lookups.
 */
public class jo {
    /** The tables loaded into a cache, shared by every session: lower-case name to entry. */
    public static final Hashtable<String, eib> ai = new Hashtable<>();
    public sfb aj = new sfb();
    public xpa al;
    public ne am;
    public kld an;
    public mbc b;
    public mbc c;
    public mbc d;
    public mbc e;
    public fr f;
    public mbc h;
    public jwa i;
    public final oba provider;
    private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final xed scripts = new xed();
    private it lastResult;
    private int lastAffected = -1;
    private final Map<Integer, String[]> resultColumns = new HashMap<>();

    public jo(Map<String, String> settings) {
        this.settings.putAll(settings);
        if (!ValueUtil.isBlank(c("CacheLocation"))) {
            b = new mbc(o(), p());
            b.e = this;
        }
        d = new mbc("org.sqlite.JDBC", "jdbc:sqlite::memory:");
        d.e = this;
        if (!ValueUtil.isBlank(c("TempConnection"))) {
            h = new mbc("org.sqlite.JDBC", "jdbc:sqlite:" + c("TempConnection"));
            h.e = this;
        }
        if (e("QueryCache", false)) {
            i = new jwa(this);
        }
        f = new fr(this);
        provider = new oba(this);
    }

    public String c(String name) {
        return settings.get(name);
    }

    public boolean e(String name, boolean defaultValue) {
        return ValueUtil.toBoolean(c(name), defaultValue);
    }

    public Map<String, String> settings() {
        return Collections.unmodifiableMap(settings);
    }

    /** Remote mode: statements run as they are on the cache database. */
    public boolean B() {
        return e("Remote", false);
    }

    /** Statements are passed on even when they were not understood, and every one is read as returning rows. */
    public boolean ad() {
        return e("PassThrough", false);
    }

    /** SQL run as it is is first rewritten in the connection's own form. */
    public boolean ae() {
        return e("TranslateSql", false);
    }

    public boolean af() {
        return e("AutoCache", false);
    }

    /** What the provider cannot do may be finished locally. */
    public boolean ag() {
        return e("LocalProcessing", true);
    }

    /** The SQLite file where a query is finished locally; empty for memory. */
    public String ah() {
        return c("ProcessingLocation");
    }

    public boolean u() {
        return e("EnableMultipleSyncs", false);
    }

    public int F() {
        return (int) ValueUtil.toDouble(c("Verbosity"), 1);
    }

    /** The most rows a cache load reads, or -1 for all. */
    public int d() {
        return (int) ValueUtil.toDouble(c("MaxRows"), -1);
    }

    public String o() {
        return "org.sqlite.JDBC";
    }

    /** The cache database; a temp cache without one lives in memory. */
    public String p() {
        return "jdbc:sqlite:" + (ValueUtil.isBlank(c("CacheLocation")) ? ":memory:" : c("CacheLocation"));
    }

    /** A new cache connection for a named transaction. */
    public mbc aj() {
        mbc transaction = new mbc(o(), p());
        transaction.e = this;
        return transaction;
    }

    /** The temp database, made on first use. */
    public mbc Q() {
        if (e == null) {
            e = new mbc("org.sqlite.JDBC", "jdbc:sqlite:" + (ValueUtil.isBlank(c("TempLocation")) ? ":memory:" : c("TempLocation")));
            e.e = this;
        }
        return e;
    }

    /** Writes the message to the Logfile when its level is within Verbosity. */
    public void a(String message, int level) {
        if (!ValueUtil.isBlank(c("Logfile")) && level <= F()) {
            FileLogger.forPath(c("Logfile")).log(level, message);
        }
    }

    /** A table's load into the cache starts. */
    public void a(String table, yed schema, boolean mergeRows) {
        eib entry = ai.get(table.toLowerCase());
        if (entry == null || !mergeRows) {
            ai.put(table.toLowerCase(), new eib());
        }
        a("Loading [" + table + "] into the cache" + (mergeRows ? ", merging rows" : "") + ".", 2);
    }

    /** A table's load into the cache ends. */
    public void a(String table, boolean success) {
        eib entry = ai.get(table.toLowerCase());
        if (entry != null) {
            entry.b(success);
        }
    }

    public kic a(kic command) {
        return command;
    }

    /** Before a write, the previous write's LastResultInfo is dropped. */
    public void b(kic command) throws Exception {
        if (e != null) {
            e.d("LastResultInfo");
        }
    }

    public void a(it result) {
        lastResult = result;
    }

    public void b(int affected) {
        lastAffected = affected;
    }

    public void a(int sessionId, String[] columns) {
        resultColumns.put(sessionId, columns);
    }

    public String f() {
        return c("Location");
    }

    public xed E() {
        return scripts;
    }

    /** A script's rows: with info, the table-info row first. */
    public List<QbDataRow> c(String scriptName, boolean info) throws Exception {
        List<QbDataRow> rows = scripts.a(f(), scriptName);
        if (rows == null) {
            throw ghc.a("ExecutionException", "The script [{0}] was not found.", new Object[]{scriptName});
        }
        return info ? rows : rows.subList(1, rows.size());
    }

    /** The column rows of a table, empty when it has no script. */
    public List<QbDataRow> p(String table) throws Exception {
        List<QbDataRow> rows = scripts.a(f(), table + ".rsd");
        return rows == null ? new ArrayList<>() : rows.subList(1, rows.size());
    }

    /** The table-info row of a table. */
    public List<QbDataRow> g(String table) throws Exception {
        return c(table + ".rsd", true).subList(0, 1);
    }

    /** The table as one row of the ADO.NET schema: TABLE_NAME and TABLE_TYPE (VIEW when it can only be read). */
    public List<QbDataRow> b(String table, ccb.a shape) throws Exception {
        Map<String, String> row = new HashMap<>();
        row.put("TABLE_NAME", table);
        row.put("TABLE_TYPE", "get".equalsIgnoreCase(g(table).get(0).getValue("info:methods")) ? "VIEW" : "TABLE");
        List<QbDataRow> rows = new ArrayList<>();
        rows.add(new QbDataRow(row));
        return rows;
    }

    /** After a result-set query the table's rows have been read from the temp cache. */
    public void f(String table) {
        a("Result set of [" + table + "] read from the temp cache.", 2);
    }

    /** Fills the system tables (asys_tables, asys_tablecolumns, ...) and dual, when they are not there. */
    public void aa() throws Exception {
        d.e();
        if (d.c("asys_tables")) {
            return;
        }
        List<QueryParameter> none = new ArrayList<>();
        d.a("CREATE TABLE asys_tables (TableName TEXT, TableType TEXT)", none);
        d.a("CREATE TABLE asys_tablecolumns (TableName TEXT, ColumnName TEXT, DataType TEXT, IsHidden TEXT)", none);
        for (String name : new String[]{"asys_procedures (ProcedureName TEXT)", "asys_procedureparameters (ProcedureName TEXT, ParameterName TEXT)",
                "asys_constraints (TableName TEXT, ConstraintName TEXT)", "asys_constraintcolumns (ConstraintName TEXT, ColumnName TEXT)"}) {
            d.a("CREATE TABLE " + name, none);
        }
        if (!d.c("dual")) {
            d.a("CREATE TABLE dual (dummy TEXT)", none);
            d.a("INSERT INTO dual VALUES ('X')", none);
        }
        for (String table : tables()) {
            List<QueryParameter> values = new ArrayList<>();
            values.add(new QueryParameter("table", table));
            values.add(new QueryParameter("type", b(table, ccb.a.ADO_NET_SCHEMA).get(0).getValue("TABLE_TYPE")));
            d.a("INSERT INTO asys_tables VALUES (@table, @type)", values);
            for (QbDataRow column : p(table)) {
                values.add(new QueryParameter("column", column.getValue("ColumnName")));
                values.add(new QueryParameter("datatype", column.getValue("DataType")));
                values.add(new QueryParameter("hidden", column.getValue("ishidden")));
                d.a("INSERT INTO asys_tablecolumns VALUES (@table, @column, @datatype, @hidden)", values);
                values.subList(2, values.size()).clear();
            }
        }
    }

    private List<String> tables() {
        List<String> names = new ArrayList<>();
        File[] files = f() == null ? null : new File(f()).listFiles((dir, name) -> name.endsWith(".rsd"));
        for (File file : files == null ? new File[0] : files) {
            names.add(file.getName().substring(0, file.getName().length() - 4));
        }
        for (String script : xed.SCRIPTS) {
            String table = script.substring(0, script.length() - 4);
            if (!names.contains(table)) {
                names.add(table);
            }
        }
        return names;
    }

    /** A query of a sys_ table or of dual, answered from the system tables. */
    public it a(kic command, List<QueryParameter> params) throws Exception {
        aa();
        command.getSelect().name = system(command.getSelect().name);
        for (JoinClause join : command.getSelect().joins) {
            join.tableName = system(join.tableName);
        }
        return rab.a(d, d.a(command.toSql(), 0, params));
    }

    /** The asys_ table of a sys_ table name. */
    private static String system(String table) {
        return table.toLowerCase().startsWith("sys_") ? "a" + table : table;
    }

    /** Closes the provider and the session's databases. */
    public void close() throws Exception {
        provider.close();
        for (mbc database : new mbc[]{b, c, d, e, h}) {
            if (database != null) {
                database.g();
            }
        }
    }
}
