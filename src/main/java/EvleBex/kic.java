package EvleBex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A command of the engine: a statement of QueryStatement, or one of the engine's own forms
 * (CACHE, RESET CACHE, DROP TABLE, CREATE TABLE, OPEN RESULTSET, FETCH RESULTSET), a batch of
 * statements separated by semicolons, or an updategram (XML). What is not understood is kept
 * with its error.
 */
public class kic extends QueryStatement {
    public enum a {
        SELECT, INSERT, UPSERT, UPDATE, DELETE, DROP, CREATE, CACHE, RESET, OPEN, FETCH, BATCH, UPDATEGRAM, EMPTY, UNKNOWN
    }

    /** The SQL of a command part, and the table it reads. */
    public static class SqlText {
        public final String f;
        public final String t;

        SqlText(String table, String sql) {
            this.f = table;
            this.t = sql;
        }
    }

    /** DROP TABLE, or CREATE TABLE with its column definitions. */
    static class TableCommand extends tm {
        String definition;

        TableCommand(String verb) {
            super(verb);
        }

        @Override
        protected void write(StringBuilder sb, SqlSerializer s) {
            sb.append(verb).append(" TABLE ").append(s.name(name)).append(definition == null ? "" : " " + definition);
        }
    }

    private static final Set<String> CACHE_WORDS = new HashSet<>(Arrays.asList("WITH", "TRUNCATE", "MERGE", "SCHEMA", "DROP", "ADD",
            "CONTINUE", "TRANSACTION", "RENAME", "BEGIN", "COMMIT", "ROLLBACK"));

    private a kind = a.UNKNOWN;
    private phc updategram;
    private List<String> batch;
    private vca reset;
    private SqlText resultSet;
    private SqlText tempCache;
    private rhd write;

    public static kic b(String sql) {
        kic command = new kic();
        command.sql = sql;
        List<String> statements = split(sql);
        if (sql.trim().startsWith("<")) {
            command.kind = a.UPDATEGRAM;
            command.updategram = new phc(sql.trim());
        } else if (statements.isEmpty()) {
            command.kind = a.EMPTY;
        } else if (statements.size() > 1) {
            command.kind = a.BATCH;
            command.batch = statements;
        } else {
            String word = sql.trim().split("[^A-Za-z]", 2)[0].toUpperCase();
            command.kind = EnumSet.range(a.SELECT, a.FETCH).stream().filter(kind -> kind.name().equals(word)).findFirst().orElse(a.UNKNOWN);
            try {
                command.read(sql, false);
            } catch (QbException e) {
                // not thrown without throwErrors
            }
            command.write = write(command.statement);
        }
        return command;
    }

    /** Reads the command; with throwErrors a statement that is not understood is an error. */
    public static kic a(String sql, boolean throwErrors) throws QbException {
        kic command = b(sql);
        if (throwErrors && command.error != null) {
            throw command.error;
        }
        return command;
    }

    /** Whether the statement returns rows: a SELECT, read or not. */
    public static boolean a(String sql) {
        return b(sql).b() == a.SELECT;
    }

    /** A command of a statement part. */
    public static kic a(tm part) {
        kic command = new kic();
        command.set(part);
        command.write = write(part);
        command.kind = a.valueOf(part.verb);
        command.sql = command.toSql();
        return command;
    }

    /** A command of a statement part; a select reads at most maxRows rows when that is above 0 and it sets no limit. */
    public static kic a(tm part, int maxRows) {
        if (part instanceof qzc && maxRows > 0 && ((qzc) part).limit < 0) {
            ((qzc) part).limit = maxRows;
        }
        return a(part);
    }

    // The statements of the text, split at semicolons outside strings and [names].
    private static List<String> split(String sql) {
        List<String> statements = new ArrayList<>();
        int start = 0;
        char quote = 0;
        for (int index = 0; index <= sql.length(); ++index) {
            char c = index < sql.length() ? sql.charAt(index) : ';';
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '[') {
                quote = c == '[' ? ']' : c;
            } else if (c == ';') {
                if (!sql.substring(start, index).trim().isEmpty()) {
                    statements.add(sql.substring(start, index).trim());
                }
                start = index + 1;
            }
        }
        return statements;
    }

    @Override
    protected tm newStatement(String verb) {
        return new rhd(verb);
    }

    @Override
    protected tm parseStatement(String keyword) throws QbException {
        if (keyword.equals("CACHE")) {
            return parseCache();
        } else if (keyword.equals("RESET")) {
            expect("CACHE");
            reset = new vca();
            if (peek() != null && !peek().equals(";")) {
                reset.u = number();
            } else {
                reset.t = true;
            }
            return null;
        } else if (keyword.equals("DROP") || keyword.equals("CREATE")) {
            expect("TABLE");
            TableCommand command = new TableCommand(keyword);
            command.name = identifier();
            if (keyword.equals("CREATE")) {
                command.definition = String.join(" ", tokens.subList(pos, tokens.size()));
                pos = tokens.size();
            }
            return command;
        } else if (keyword.equals("OPEN") || keyword.equals("FETCH")) {
            expect("RESULTSET");
            expect("SELECT");
            qzc select = parseSelect();
            SqlText text = new SqlText(select.name, new SqlSerializer(false).write(select));
            if (keyword.equals("OPEN")) {
                tempCache = text;
            } else {
                resultSet = text;
            }
            return null;
        }
        return super.parseStatement(keyword);
    }

    private qdc parseCache() throws QbException {
        qdc cache = new qdc();
        if (accept("BEGIN") || accept("COMMIT") || accept("ROLLBACK")) {
            String action = tokens.get(pos - 1).toUpperCase();
            cache.A = action.equals("BEGIN");
            cache.B = action.equals("COMMIT");
            cache.C = action.equals("ROLLBACK");
        } else if (isName(peek()) && !CACHE_WORDS.contains(peek().toUpperCase())) {
            cache.name = identifier();
        }
        while (true) {
            if (accept("WITH")) {
                continue;
            } else if (accept("TRUNCATE")) {
                cache.v = true;
            } else if (accept("MERGE")) {
                cache.t = true;
            } else if (accept("SCHEMA")) {
                expect("ONLY");
                cache.u = true;
            } else if (accept("DROP")) {
                cache.w = true;
            } else if (accept("ADD")) {
                expect("COLUMNS");
                cache.x = true;
            } else if (accept("CONTINUE")) {
                expect("ON");
                expect("ERROR");
                cache.y = true;
            } else if (accept("TRANSACTION")) {
                cache.D = identifier();
            } else if (accept("RENAME")) {
                expect("TO");
                cache.F = identifier();
            } else {
                break;
            }
        }
        if (peek() != null && !peek().equals(";")) {
            cache.E = super.parseStatement(next().toUpperCase());
        }
        if (cache.name == null) {
            cache.name = cache.E != null ? cache.E.name : "";
        }
        return cache;
    }

    public String a() {
        return sql;
    }

    public a b() {
        return kind;
    }

    public QbException d() {
        return error;
    }

    public tm e() {
        return statement instanceof TableCommand && statement.verb.equals("DROP") ? statement : null;
    }

    /** The text of an empty command. */
    public String f() {
        return kind == a.EMPTY ? sql : null;
    }

    public tm g() {
        return statement instanceof TableCommand && statement.verb.equals("CREATE") ? statement : null;
    }

    public qdc m() {
        return statement instanceof qdc ? (qdc) statement : null;
    }

    public List<String> n() {
        return batch;
    }

    // A write of a QuickBooks table, as it was named when read.
    private static rhd write(tm statement) {
        return statement instanceof rhd && !nia.a(statement.name) && !nia.b(statement.name) ? (rhd) statement : null;
    }

    /** A write sent to QuickBooks, which returns the rows it wrote. */
    public rhd o() {
        return write;
    }

    public vca p() {
        return reset;
    }

    /** The text of a statement that was not understood. */
    public String q() {
        return kind == a.UNKNOWN ? sql : null;
    }

    /** A query of the system tables (asys_...). */
    public SqlText s() {
        qzc select = getSelect();
        return select != null && select.name != null && select.name.toLowerCase().startsWith("asys_") ? new SqlText(select.name, toSql()) : null;
    }

    /** FETCH RESULTSET: a query read from the temp cache. */
    public SqlText t() {
        return resultSet;
    }

    /** OPEN RESULTSET: a query whose rows fill the temp cache. */
    public SqlText u() {
        return tempCache;
    }

    public phc v() {
        return updategram;
    }
}
