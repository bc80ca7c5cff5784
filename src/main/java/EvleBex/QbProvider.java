/*
 * Bridges SQL commands to QuickBooks estimate requests. A select turns what QbSelectCriteria
 * resolves into qbXML query filters, loads each table it names into a fresh in-memory SQLite
 * database and runs the SQL there. A write to Estimates becomes one input map per affected row,
 * which is run through EstimateRequestHandler, or through a TxnRequest delete; the written rows
 * are also copied into the session temp database. The provider holds one command, set by
 * setCommand before execute, and refuses to run once closed.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The provider: runs the session's current command on QuickBooks, at the session's URL. A select
 * becomes an EstimateQueryRq whose filters are what QbSelectCriteria resolves; its estimates are
 * written as rows by EstimateRequestHandler (one a line for EstimateLineItems), shaped by the
 * table's schema, and the select itself is then run over them. An INSERT, UPSERT or UPDATE of
 * Estimates runs EstimateRequestHandler with the statement's columns as inputs, a DELETE deletes
 * the estimate; the rows written are the result and become LastResultInfo in the temp database.
 */
public class QbProvider {
    /** qbXML filter elements of the resolved keys, in the order qbXML reads them. */
    private static final String[][] FILTERS = {
            {"QBStartModifiedDate", "ModifiedDateRangeFilter", "FromModifiedDate"}, {"QBEndModifiedDate", "ModifiedDateRangeFilter", "ToModifiedDate"},
            {"QBStartTxnDate", "TxnDateRangeFilter", "FromTxnDate"}, {"QBEndTxnDate", "TxnDateRangeFilter", "ToTxnDate"},
            {"QBEntity", "EntityFilter", null}, {"QBReferenceNumber", "RefNumberFilter", "RefNumber"}};
    /**
     * Maps the QBEntityMatchType value to the EntityFilter child element; a match type not listed
     * here gets FullName in select.
     */
    private static final Map<String, String> ENTITY_ELEMENTS = Map.of("Name", "FullName", "NameWithChildren", "FullNameWithChildren", "ID", "ListID", "IDWithChildren", "ListIDWithChildren");

    private final Session session;
    /**
     * setCommand must come before execute, isInsert or isUpdateOrDelete, since all three read this
     * field.
     */
    private SqlCommand command;
    private int state = 1;

    public QbProvider(Session session) {
        this.session = session;
    }

    /** 1 while open, 4 once closed. */
    public int getState() {
        return state;
    }

    void close() {
        state = 4;
    }

    public void setCommand(SqlCommand command) {
        this.command = command;
    }

    /** The command is an insert, whose rows become LastResultInfo. */
    public boolean isInsert() {
        return command.getInsert() != null || command.getUpsert() != null;
    }

    /** The command is an update or a delete, whose rows become LastResultInfo. */
    public boolean isUpdateOrDelete() {
        return command.getUpdate() != null || command.getDelete() != null;
    }

    public QueryResult execute(int flags, List<QueryParameter> params, int[] affected) throws Exception {
        // close only changes state, so a closed provider fails here with ExecutionException before
        // anything is sent to QuickBooks.
        if (state == 4) {
            throw ErrorFormat.error("ExecutionException", "The connection is closed.", new Object[0]);
        }
        TableStatement statement = command.getStatement();
        if (command.getSelect() != null && command.getSelect().name != null) {
            return select(command, flags, params);
        } else if (statement == null || !isInsert() && !isUpdateOrDelete() || !statement.name.equalsIgnoreCase("Estimates")) {
            throw ErrorFormat.error("ExecutionException", "QuickBooks cannot run [{0}].", new Object[]{command.getSql()});
        }
        // The result columns are the Estimates schema's whatever the statement wrote, and every
        // output row is shaped to them.
        String[] names = new ResultSchema(SqlCommand.of("SELECT * FROM [Estimates]"), session).getNames();
        List<Object[]> rows = new ArrayList<>();
        // A bulk statement with a source select gives one input map per source row; otherwise the
        // statement's columns and its WHERE id give a single map.
        for (Map<String, String> values : statement.select != null ? sourceRows(statement.select, params) : List.of(inputs(statement, params))) {
            if (command.getDelete() != null) {
                // A delete sends only the id and skips the handler; its result row carries that id
                // in the first column and null everywhere else.
                new TxnRequest(session.getSetting("URL")).delete(values.get("id"));
                Object[] row = new Object[names.length];
                row[0] = values.get("id");
                rows.add(row);
                continue;
            }
            Map<String, String> inputs = new HashMap<>();
            // Settings go in first with lowercased names and the statement's values overwrite
            // them, so a column named like a setting wins.
            session.settings().forEach((name, value) -> inputs.put(name.toLowerCase(), value));
            inputs.putAll(values);
            RequestContext ctx = new RequestContext(inputs);
            // UPDATE always updates; UPSERT updates only when its id is non-blank and inserts
            // otherwise; INSERT passes 0.
            boolean update = command.getUpdate() != null || command.getUpsert() != null && !ValueUtil.isBlank(values.get("id"));
            new EstimateRequestHandler().execute(ctx, update ? 1 : 0);
            rows.addAll(shape(names, ctx.getRows()));
        }
        // Counts output rows: each handler row, plus one for each deleted id.
        affected[0] = rows.size();
        DatabaseConnection temp = session.getTempDb();
        temp.startLoad("LastResultInfo", new ResultSchema(SqlCommand.of("SELECT * FROM [Estimates]"), session), true, false, null);
        QueryResult written = new Results.Rows(names, rows);
        // insertRow reads the current row of a cursor, so the rows are wrapped and walked. That
        // cursor is used up afterwards, which is why a fresh Rows is returned.
        while (written.moveNext()) {
            temp.insertRow(written);
        }
        temp.endLoad(true);
        return new Results.Rows(names, rows, rows.size());
    }

    private QueryResult select(SqlCommand query, int flags, List<QueryParameter> params) throws Exception {
        String table = query.getSelect().name;
        // The script's first row is the table-info row and the rest are column rows, so the script
        // must hold at least one row.
        List<QbDataRow> script = session.getScriptRows(table + ".rsd", true);
        QbRequestContext context = new QbRequestContext(query, params, script.subList(1, script.size()), script.get(0));
        context.settings.putAll(session.settings());
        // The version goes on under _temp_qbxmlversion, as 13.0 when the QBXMLVersion setting is
        // blank.
        context.settings.put("_temp_qbxmlversion", ValueUtil.isBlank(session.getSetting("QBXMLVersion")) ? "13.0" : session.getSetting("QBXMLVersion"));
        context.options = ProviderCapabilities.INSTANCE.options();
        QbSelectCriteria criteria = new QbSelectCriteria();
        // QuickBooks answers a query alone only without LocalProcessing; else the engine finishes every WHERE.
        if (!session.isLocalProcessing()) {
            criteria.resolve("QBValidateQuery", context);
        }
        StringBuilder filters = new StringBuilder();
        String limit = criteria.resolve("Limit", context);
        String offset = criteria.resolve("Offset", context);
        // QuickBooks may stop early and leave out columns only when no WHERE, ORDER BY or JOIN is finished over its estimates here.
        boolean whole = query.getSelect().where == null && query.getSelect().clauses.orderBy.isEmpty() && query.getSelect().joins.isEmpty();
        if (whole && !ValueUtil.isBlank(limit) && table.equalsIgnoreCase("Estimates")) {
            // Example: LIMIT 10 OFFSET 5 asks for 15 estimates, enough for 5 to be skipped and 10
            // kept. Only Estimates is capped, because EstimateLineItems has a row per line, so a
            // count of estimates does not match its row count.
            filters.append("<MaxReturned>").append(Integer.parseInt(limit) + (ValueUtil.isBlank(offset) ? 0 : Integer.parseInt(offset))).append("</MaxReturned>");
        }
        String open = null;
        // A filter is sent only where it cannot drop a row that the WHERE keeps: none from a WHERE that holds an OR, nor across a join.
        boolean filtered = query.getSelect().joins.isEmpty() && !hasOr(query.getSelect().where);
        for (String[] filter : FILTERS) {
            // When filtered is false no key is resolved, and every filter is skipped.
            String value = filtered ? criteria.resolve(filter[0], context) : null;
            if (ValueUtil.isBlank(value)) {
                continue;
            }
            // Entries sharing a wrapper sit next to each other in FILTERS, so one wrapper holds
            // them all. Example: start and end txn dates give one TxnDateRangeFilter with
            // FromTxnDate then ToTxnDate; the end date alone gives the wrapper with only
            // ToTxnDate.
            if (!filter[1].equals(open)) {
                filters.append(open == null ? "" : "</" + open + ">").append('<').append(filter[1]).append('>');
                open = filter[1];
            }
            String element = filter[2];
            if (filter[0].equals("QBEntity")) {
                // EntityFilter has no fixed child element; the match type picks it, for example
                // IDWithChildren gives ListIDWithChildren.
                element = ENTITY_ELEMENTS.getOrDefault(criteria.resolve("QBEntityMatchType", context), "FullName");
            } else if (filter[0].equals("QBReferenceNumber")) {
                filters.append("<MatchCriterion>").append(criteria.resolve("QBReferenceNumberMatchType", context)).append("</MatchCriterion>");
            }
            filters.append('<').append(element).append('>').append(TxnRequest.escape(value)).append("</").append(element).append('>');
        }
        // Closes the last open wrapper, then always asks for line items, whichever table is
        // loaded.
        filters.append(open == null ? "" : "</" + open + ">").append("<IncludeLineItems>true</IncludeLineItems>");
        for (String element : criteria.resolve("QBSelectedColumns", context).split(",")) {
            filters.append(element.isEmpty() || !whole ? "" : "<IncludeRetElement>" + element + "</IncludeRetElement>");
        }
        if (flags == 2) {
            // Flags 2 returns an empty result built from the query without contacting QuickBooks,
            // though the resolvers above, validation included, have already run.
            return Results.of(new ArrayList(), new Hashtable(), query, session, false);
        }
        // Each select gets its own in-memory database, closed in the finally block, so nothing
        // loaded carries over to the next select.
        DatabaseConnection database = new DatabaseConnection("org.sqlite.JDBC", "jdbc:sqlite::memory:");
        try {
            session.log("QuickBooks query filters: " + filters, 3);
            // every table the query names is loaded before it runs
            load(database, table, filters.toString());
            // With joins, filtered and whole are both false, so every table is fetched with only
            // IncludeLineItems; load skips a table already present, as in a self-join.
            for (JoinClause join : query.getSelect().joins) {
                load(database, join.tableName, filters.toString());
            }
            return Results.of(TableNames.readRows(database.executeQuery(query.toSql(), flags, params), session), new Hashtable(), query, session, false);
        } finally {
            database.close();
        }
    }

    /** Fills the table, when it is not there yet, with the estimates QuickBooks answers to the filters, as rows of its schema. */
    private void load(DatabaseConnection database, String table, String filters) throws Exception {
        if (database.hasTable(table)) {
            return;
        }
        // The schema fixes both the table's columns and the order in which the shaped values are
        // inserted.
        ResultSchema schema = new ResultSchema(SqlCommand.of("SELECT * FROM [" + table + "]"), session);
        List<Object[]> rows = new ArrayList<>();
        database.startLoad(table, schema, false, false, null);
        for (TxnRequest txn : TxnRequest.query(session.getSetting("URL"), filters)) {
            Map<String, String> inputs = new HashMap<>();
            // Only EstimateLineItems sets outputitem to lineitem; for any other table the key
            // holds null.
            inputs.put("outputitem", table.equalsIgnoreCase("EstimateLineItems") ? "lineitem" : null);
            RequestContext ctx = new RequestContext(inputs);
            new EstimateRequestHandler().fillResponse(ctx, txn);
            rows.addAll(shape(schema.getNames(), ctx.getRows()));
        }
        QueryResult shaped = new Results.Rows(schema.getNames(), rows);
        while (shaped.moveNext()) {
            database.insertRow(shaped);
        }
        database.endLoad(true);
    }

    private static boolean hasOr(QbCriterion criterion) {
        // Searches the whole tree: a AND (b OR c) gives true, while a simple criterion or a null
        // WHERE gives false.
        return criterion instanceof QbCompoundCriterion && (((QbCompoundCriterion) criterion).operator == QbCompoundCriterion.Operator.Or
                || hasOr(((QbCompoundCriterion) criterion).left) || hasOr(((QbCompoundCriterion) criterion).right));
    }

    /** Output rows as rows of the columns: a column takes the output of its name, or of its name with row number 1. */
    private static List<Object[]> shape(String[] columns, List<Map<String, String>> outputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, String> output : outputs) {
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; ++index) {
                // Output keys are looked up in lower case, so the handler's output maps need
                // lower-case names to match.
                String name = columns[index].toLowerCase();
                // containsKey, not a null check, decides the fallback: a key present with a null
                // value stays null rather than reading name1. Example: column TxnID reads txnid,
                // or txnid1 when txnid is absent.
                row[index] = output.containsKey(name) ? output.get(name) : output.get(name + "1");
            }
            rows.add(row);
        }
        return rows;
    }

    /** The statement's columns as handler inputs, named in lower case; the id of an UPDATE or DELETE comes from ID = value in its WHERE of ANDs. */
    private static Map<String, String> inputs(TableStatement statement, List<QueryParameter> params) {
        Map<String, String> inputs = new HashMap<>();
        for (QueryColumn column : statement.columns) {
            inputs.put(column.name.toLowerCase(), value(column.value, params));
        }
        // Example: UPDATE Estimates SET Memo = ... WHERE ID = ... gives memo and id entries. The
        // WHERE id is put last, so it overrides a column named ID.
        QbValue id = id(statement.where);
        if (id != null) {
            inputs.put("id", value(id, params));
        }
        return inputs;
    }

    private static QbValue id(QbCriterion where) {
        // Only AND nodes are searched, left side first; an OR subtree gives null, so the first ID
        // = value reached through ANDs alone wins.
        if (where instanceof QbCompoundCriterion && ((QbCompoundCriterion) where).operator == QbCompoundCriterion.Operator.And) {
            QbValue left = id(((QbCompoundCriterion) where).left);
            return left != null ? left : id(((QbCompoundCriterion) where).right);
        }
        return where instanceof QbSimpleCriterion && ((QbSimpleCriterion) where).column.name.equalsIgnoreCase("ID") && ((QbSimpleCriterion) where).operator.equals("=") ? ((QbSimpleCriterion) where).value : null;
    }

    private static String value(QbValue value, List<QueryParameter> params) {
        if (value.isParameter()) {
            // A parameter that is not supplied, or that has a null value, gives null, as does a
            // NULL literal; any other value passes its text unchanged.
            QbParameter parameter = QbParameterUtil.find(params, value.text);
            return parameter == null || parameter.value == null ? null : parameter.value.toString();
        }
        return value.type == QbValueType.Null ? null : value.text;
    }

    /** The rows of a bulk statement's select, read through the engine (from a temp table). */
    private List<Map<String, String>> sourceRows(SelectStatement select, List<QueryParameter> params) throws Exception {
        // Uses its own executor and provider, leaving this provider's command untouched while the
        // outer statement is still running.
        QueryExecutor executor = new QueryExecutor(session);
        executor.provider = new QbProvider(session);
        executor.setParameters(params);
        QueryResult source = executor.execute(SqlCommand.of(select));
        List<Map<String, String>> rows = new ArrayList<>();
        while (source.moveNext()) {
            Map<String, String> row = new HashMap<>();
            for (int index = 0; index < source.getColumnCount(); ++index) {
                Object value = source.getValue(index);
                // Column names are lowercased and values turned to strings, so they match the
                // input maps that inputs() builds.
                row.put(source.getColumnName(index).toLowerCase(), value == null ? null : value.toString());
            }
            rows.add(row);
        }
        source.close();
        return rows;
    }
}
