/*
 * Classifies one command text and parses it into the statement parts the engine runs. The factory
 * tries the shapes in order: XML updategram, empty text, several statements, then one statement
 * whose first word picks its Kind before the parser reads it. The parse overrides add the engine's
 * own forms on top of QueryStatement, storing RESET, OPEN and FETCH in fields instead of a
 * statement, and the getters hand each form to its caller or null when the command is of another
 * form.
 */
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
public class SqlCommand extends QueryStatement {
    /**
     * The first word of a single statement is matched only against SELECT through FETCH; BATCH,
     * UPDATEGRAM and EMPTY come from the text's shape, and UNKNOWN when no word matches.
     */
    public enum Kind {
        SELECT, INSERT, UPSERT, UPDATE, DELETE, DROP, CREATE, CACHE, RESET, OPEN, FETCH, BATCH, UPDATEGRAM, EMPTY, UNKNOWN
    }

    /** The SQL of a command part, and the table it reads. */
    public static class SqlText {
        public final String table;
        public final String sql;

        SqlText(String table, String sql) {
            this.table = table;
            this.sql = sql;
        }
    }

    /** DROP TABLE, or CREATE TABLE with its column definitions. */
    static class TableCommand extends TableStatement {
        String definition;

        TableCommand(String verb) {
            super(verb);
        }

        @Override
        protected void write(StringBuilder sb, SqlSerializer s) {
            sb.append(verb).append(" TABLE ").append(s.name(name)).append(definition == null ? "" : " " + definition);
        }
    }

    /**
     * Option words that may directly follow CACHE, so they are never read as the cached table's
     * name.
     */
    private static final Set<String> CACHE_WORDS = new HashSet<>(Arrays.asList("WITH", "TRUNCATE", "MERGE", "SCHEMA", "DROP", "ADD",
            "CONTINUE", "TRANSACTION", "RENAME", "BEGIN", "COMMIT", "ROLLBACK"));

    private Kind kind = Kind.UNKNOWN;
    private Updategram updategram;
    private List<String> batch;
    private ResetCache reset;
    private SqlText resultSet;
    private SqlText tempCache;
    private WriteStatement write;

    public static SqlCommand of(String sql) {
        SqlCommand command = new SqlCommand();
        command.sql = sql;
        List<String> statements = split(sql);
        // A leading "<" means XML and is checked before splitting, so semicolons in XML never make
        // a batch.
        if (sql.trim().startsWith("<")) {
            command.kind = Kind.UPDATEGRAM;
            command.updategram = new Updategram(sql.trim());
        } else if (statements.isEmpty()) {
            command.kind = Kind.EMPTY;
        } else if (statements.size() > 1) {
            command.kind = Kind.BATCH;
            command.batch = statements;
        } else {
            // The first word ends at the first non-letter, so "select*from t" gives "SELECT".
            String word = sql.trim().split("[^A-Za-z]", 2)[0].toUpperCase();
            command.kind = EnumSet.range(Kind.SELECT, Kind.FETCH).stream().filter(kind -> kind.name().equals(word)).findFirst().orElse(Kind.UNKNOWN);
            try {
                // Read without throwErrors, a failure is kept in the command's error field, not
                // thrown.
                command.read(sql, false);
            } catch (QbException e) {
                // not thrown without throwErrors
            }
            // Found from the parsed statement, so this runs after read.
            command.write = write(command.statement);
        }
        return command;
    }

    /** Reads the command; with throwErrors a statement that is not understood is an error. */
    public static SqlCommand of(String sql, boolean throwErrors) throws QbException {
        SqlCommand command = of(sql);
        // Without throwErrors the caller gets a command with its error set; with it, that same
        // error is thrown.
        if (throwErrors && command.error != null) {
            throw command.error;
        }
        return command;
    }

    /** Whether the statement returns rows: a SELECT, read or not. */
    public static boolean returnsRows(String sql) {
        // Decided by the first word alone, so a SELECT that fails to parse still counts.
        return of(sql).getKind() == Kind.SELECT;
    }

    /** A command of a statement part. */
    public static SqlCommand of(TableStatement part) {
        SqlCommand command = new SqlCommand();
        command.set(part);
        command.write = write(part);
        // The part's verb must be a Kind name; any other verb makes valueOf throw
        // IllegalArgumentException.
        command.kind = Kind.valueOf(part.verb);
        command.sql = command.toSql();
        return command;
    }

    /** A command of a statement part; a select reads at most maxRows rows when that is above 0 and it sets no limit. */
    public static SqlCommand of(TableStatement part, int maxRows) {
        // Changes the part itself: a select with limit -1 and maxRows 100 gets limit 100, one with
        // limit 10 keeps 10, and maxRows 0 leaves it alone.
        if (part instanceof SelectStatement && maxRows > 0 && ((SelectStatement) part).limit < 0) {
            ((SelectStatement) part).limit = maxRows;
        }
        return of(part);
    }

    // The statements of the text, split at semicolons outside strings and [names].
    private static List<String> split(String sql) {
        List<String> statements = new ArrayList<>();
        int start = 0;
        char quote = 0;
        // Runs one index past the end and treats it as ';', so the last statement is kept without
        // a trailing semicolon.
        for (int index = 0; index <= sql.length(); ++index) {
            char c = index < sql.length() ? sql.charAt(index) : ';';
            if (quote != 0) {
                // Inside a string only the closing character ends it ('[' closes on ']'); a
                // doubled '' closes and reopens at once. "a;'x;y';b" gives "a", "'x;y'" and "b".
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '[') {
                quote = c == '[' ? ']' : c;
            } else if (c == ';') {
                // Blank pieces are dropped, so ";;" gives no statements and the command is EMPTY.
                if (!sql.substring(start, index).trim().isEmpty()) {
                    statements.add(sql.substring(start, index).trim());
                }
                start = index + 1;
            }
        }
        return statements;
    }

    @Override
    protected TableStatement newStatement(String verb) {
        // Writes are built as WriteStatement, which write() below looks for.
        return new WriteStatement(verb);
    }

    @Override
    protected TableStatement parseStatement(String keyword) throws QbException {
        if (keyword.equals("CACHE")) {
            return parseCache();
        } else if (keyword.equals("RESET")) {
            expect("CACHE");
            reset = new ResetCache();
            // A number after RESET CACHE is kept as seconds; nothing before the end or ';' means
            // the whole cache.
            if (peek() != null && !peek().equals(";")) {
                reset.seconds = number();
            } else {
                reset.all = true;
            }
            return null;
        } else if (keyword.equals("DROP") || keyword.equals("CREATE")) {
            expect("TABLE");
            TableCommand command = new TableCommand(keyword);
            command.name = identifier();
            if (keyword.equals("CREATE")) {
                // Everything after the table name is kept as the column definition, joined by
                // single spaces, and pos moves to the end so nothing is left to parse.
                command.definition = String.join(" ", tokens.subList(pos, tokens.size()));
                pos = tokens.size();
            }
            return command;
        } else if (keyword.equals("OPEN") || keyword.equals("FETCH")) {
            expect("RESULTSET");
            expect("SELECT");
            SelectStatement select = parseSelect();
            // The select is written back with plain names and stored in a field, and null returned
            // because these forms keep no statement.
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

    private CacheStatement parseCache() throws QbException {
        CacheStatement cache = new CacheStatement();
        if (accept("BEGIN") || accept("COMMIT") || accept("ROLLBACK")) {
            // The token just accepted sits at pos - 1.
            String action = tokens.get(pos - 1).toUpperCase();
            cache.begin = action.equals("BEGIN");
            cache.commit = action.equals("COMMIT");
            cache.rollback = action.equals("ROLLBACK");
        } else if (isName(peek()) && !CACHE_WORDS.contains(peek().toUpperCase())) {
            cache.name = identifier();
        }
        // Options come in any order and any number of times; WITH is read and skipped.
        while (true) {
            if (accept("WITH")) {
                continue;
            } else if (accept("TRUNCATE")) {
                cache.truncate = true;
            } else if (accept("MERGE")) {
                cache.merge = true;
            } else if (accept("SCHEMA")) {
                expect("ONLY");
                cache.schemaOnly = true;
            } else if (accept("DROP")) {
                cache.drop = true;
            } else if (accept("ADD")) {
                expect("COLUMNS");
                cache.addColumns = true;
            } else if (accept("CONTINUE")) {
                expect("ON");
                expect("ERROR");
                cache.continueOnError = true;
            } else if (accept("TRANSACTION")) {
                cache.transaction = identifier();
            } else if (accept("RENAME")) {
                expect("TO");
                cache.renameTo = identifier();
            } else {
                break;
            }
        }
        if (peek() != null && !peek().equals(";")) {
            // Whatever remains is a statement parsed by QueryStatement's parser, skipping this
            // class's own forms.
            cache.query = super.parseStatement(next().toUpperCase());
        }
        if (cache.name == null) {
            // Falls back to the query's table, or "" when there is neither name nor query.
            cache.name = cache.query != null ? cache.query.name : "";
        }
        return cache;
    }

    public String getSql() {
        return sql;
    }

    public Kind getKind() {
        return kind;
    }

    public QbException getError() {
        return error;
    }

    public TableStatement getDropTable() {
        // Null unless the statement is a DROP TABLE; getCreateTable below works the same way for
        // CREATE.
        return statement instanceof TableCommand && statement.verb.equals("DROP") ? statement : null;
    }

    /** The text of an empty command. */
    public String getEmptyText() {
        return kind == Kind.EMPTY ? sql : null;
    }

    public TableStatement getCreateTable() {
        return statement instanceof TableCommand && statement.verb.equals("CREATE") ? statement : null;
    }

    public CacheStatement getCache() {
        return statement instanceof CacheStatement ? (CacheStatement) statement : null;
    }

    public List<String> getBatch() {
        return batch;
    }

    // A write of a QuickBooks table, as it was named when read.
    private static WriteStatement write(TableStatement statement) {
        // Writes to cache and temp tables give null, so only writes to other tables are returned
        // here.
        return statement instanceof WriteStatement && !TableNames.isCacheTable(statement.name) && !TableNames.isTempTable(statement.name) ? (WriteStatement) statement : null;
    }

    /** A write sent to QuickBooks, which returns the rows it wrote. */
    public WriteStatement getWrite() {
        return write;
    }

    public ResetCache getReset() {
        return reset;
    }

    /** The text of a statement that was not understood. */
    public String getUnknownText() {
        return kind == Kind.UNKNOWN ? sql : null;
    }

    /** A query of the system tables (asys_...). */
    public SqlText getSystemQuery() {
        SelectStatement select = getSelect();
        // Only a select whose table name starts with asys_, in any case, counts; its SQL is
        // written again from the parsed statement.
        return select != null && select.name != null && select.name.toLowerCase().startsWith("asys_") ? new SqlText(select.name, toSql()) : null;
    }

    /** FETCH RESULTSET: a query read from the temp cache. */
    public SqlText getFetchResultSet() {
        return resultSet;
    }

    /** OPEN RESULTSET: a query whose rows fill the temp cache. */
    public SqlText getOpenResultSet() {
        return tempCache;
    }

    public Updategram getUpdategram() {
        return updategram;
    }
}
