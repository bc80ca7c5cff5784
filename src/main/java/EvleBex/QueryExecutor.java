/*
 * Routes a parsed SQL command to the place that runs it: an updategram loop, a batch runner, the
 * provider, the session's cache database, a temp database or in-memory engine, an in-memory SQLite
 * copy of the data, the system tables, or a session temp connection. execute picks the broad path,
 * executeQuery logs the command, prepares it through the session and records per-query state, and
 * dispatch then picks the target from the command's parts and the session's settings. The routing
 * methods share currentCommand, parameters and rowsAffected, so executeQuery must set them before
 * dispatch runs. Cache loads pair cache.startLoad and endLoad with the session's startCacheLoad
 * and endCacheLoad. Named transactions live in a static map shared by every executor.
 */
package EvleBex;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class QueryExecutor {
    /**
     * Set by executeQuery to the prepared command and by the metadata methods to their argument.
     * dispatch and the helpers it calls read it, and executeInMemoryDb replaces it with a reparsed
     * copy.
     */
    public SqlCommand currentCommand;
    /**
     * Passed both to each QueryLog and, by executeQuery, to dispatch as its flags argument.
     */
    public int sessionId;
    /**
     * Held by reference. A list given to setParameters is cleared and refilled by
     * executeUpdategrams, and executeInTempTable appends generated parameters to it.
     */
    private List<QueryParameter> parameters = new ArrayList<>();
    public Session session;
    /**
     * Both constructors set 1. dispatch takes its main routing branch only in mode 1, and any
     * other value sends the command to the session temp connection or the provider.
     */
    public int executionMode;
    /**
     * A one-element array that the executors fill as an out parameter. executeQuery resets it to
     * -1 before each dispatch, so -1 means no count was reported.
     */
    public int[] rowsAffected = new int[]{-1};
    /**
     * Recomputed by executeQuery for every command: true while the session has a tempConnection,
     * which makes dispatch run the statement on that connection directly.
     */
    private boolean usingTempDb;
    /**
     * Written only by the two metadata methods.
     */
    private String currentTable;
    public QbProvider provider;
    /**
     * Static, so every executor and session sees the same transactions. Keys are upper-cased
     * names, so "t1" and "T1" name one transaction, and the value is the connection opened by the
     * begin statement.
     */
    private static final Hashtable<String, DatabaseConnection> openTransactions = new Hashtable<>();

    /**
     * provider must be assigned before this is called; neither constructor sets it.
     */
    public boolean isProviderClosed() {
        return this.provider.getState() == 4;
    }

    /**
     * Mode 1 is what dispatch needs to take its normal routing branch.
     */
    public QueryExecutor(Session session) {
        this.executionMode = 1;
        this.usingTempDb = false;
        this.session = session;
    }

    /**
     * Leaves session null, so it must be assigned before execute or the metadata methods, which
     * all read it.
     */
    public QueryExecutor() {
        this.executionMode = 1;
        this.usingTempDb = false;
    }

    /**
     * Stores the list itself, not a copy, so later executions change the caller's list.
     */
    public void setParameters(List<QueryParameter> parameters) {
        this.parameters = parameters;
    }

    public List<QueryParameter> getParameters() {
        return this.parameters;
    }

    /**
     * Entry point for one command. Updategrams and the normal path both end in executeQuery, so
     * each query they run gets its own logging and session bookkeeping.
     */
    public QueryResult execute(SqlCommand command) throws Exception {
        // An exception stored on the command is thrown unless the session is remote or isPassThrough() holds,
        // and only when the command kind is known.
        if (!this.session.isRemote() && !this.session.isPassThrough() && command.getError() != null && command.getKind() != SqlCommand.Kind.UNKNOWN) {
            throw command.getError();
        }

        // The first part that is set wins: the updategram, then the empty text, then the batch, else a
        // normal query.
        if (command.getUpdategram() != null) {
            return this.executeUpdategrams(command.getUpdategram());
        } else if (command.getEmptyText() != null) {
            return Results.empty();
        } else if (command.getBatch() != null) {
            // The runner gets the session and the command only; this executor's parameter list is
            // not passed to it.
            return (new BatchRunner(this.session, command)).execute();
        } else {
            return this.executeQuery(command);
        }
    }

    /**
     * True only when the session has a query cache holding an entry for the table whose isUnusable()
     * is false.
     */
    public boolean isCached(String table) {
        boolean cached = false;
        if (this.session.queryCache != null) {
            CacheEntry entry = this.session.queryCache.getEntry(table);
            if (entry != null && !entry.isUnusable()) {
                cached = true;
            }
        }

        return cached;
    }

    /**
     * Each sync block runs on its own, and a failing sync does not stop the later ones. Its
     * message is collected and all messages are thrown together at the end. With three syncs where
     * the second fails, syncs one and three still run and the error reads "Updategrams error:
     * Sync[2]: ...". Statements of a failed sync that had already run are left as they are, since
     * no rollback is issued here.
     */
    private QueryResult executeUpdategrams(Updategram updategram) throws Exception {
        UpdategramReader parser = new UpdategramReader(updategram.getXml());
        StringBuilder errors = new StringBuilder();
        // One-based, so the first block is reported as "Sync[1]".
        int syncIndex = 1;
        Sync[] syncs = parser.getSyncs();
        if (syncs.length > 1 && !this.session.isMultipleSyncsEnabled()) {
            throw ErrorFormat.error("ExecutionException", "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.", new Object[0]);
        } else {
            int totalAffected = 0;

            for (Sync sync : syncs) {
                // Reset for each sync, so the finally block drops only the temp table of the
                // current bulk sync.
                String tempTable = "";

                try {
                    if (sync.size() > 1 && !ProviderCapabilities.INSTANCE.getBoolean("IsBulkModeSupport")) {
                        throw ErrorFormat.error("ExecutionException", "Bulk operations are not supported.", new Object[0]);
                    }

                    if (sync.size() > 1 && !sync.isSingleKind()) {
                        throw ErrorFormat.error("ExecutionException", "Mixing bulk operation types is not supported.", new Object[0]);
                    }

                    // A sync with more than one statement is a bulk sync. Its statements fill a
                    // temp table that one apply statement then writes to the target table.
                    boolean bulk = sync.size() > 1;
                    for (int index = 0; index < sync.size(); ++index) {
                        String sql = sync.get(index).getSql(bulk);
                        Hashtable values = sync.get(index).parameterValues;
                        if (bulk) {
                            // For a statement on table Orders this gives "Orders#Temp".
                            // executeQuery skips dropLastResult for names holding "#TEMP" after
                            // their first character.
                            tempTable = sync.get(index).table + "#Temp";
                        }

                        Enumeration keys = values.keys();
                        // Cleared before each statement so that values from one statement are not
                        // bound to the next. The list is the one executeQuery logs and dispatch
                        // binds.
                        this.parameters.clear();

                        while (keys.hasMoreElements()) {
                            String name = (String) keys.nextElement();
                            this.parameters.add(new QueryParameter(name, values.get(name)));
                        }

                        QueryResult result = this.executeQuery(SqlCommand.of(sql));
                        // A single statement adds its own count. The rows a bulk sync puts in
                        // its temp table are counted once, by the apply below.
                        if (!bulk && result.getRecordsAffected() > 0) {
                            totalAffected += result.getRecordsAffected();
                        }
                    }

                    if (sync.size() > 1) {
                        // bulk syncs finish with the statement that applies the temp table
                        QueryResult result = this.executeQuery(SqlCommand.of(sync.get(0).getApplySql()));
                        if (result.getRecordsAffected() > 0) {
                            totalAffected += result.getRecordsAffected();
                        }
                    }
                } catch (Exception e) {
                    if (errors.length() > 0) {
                        // Messages of several failed syncs are joined with the platform line
                        // separator.
                        errors.append(System.getProperty("line.separator"));
                    }

                    errors.append("Sync[" + syncIndex + "]: " + ValueUtil.getMessage(e));
                } finally {
                    // Runs after success and failure alike. A failed drop is ignored so that it
                    // does not replace the sync's own error.
                    try {
                        if (!ValueUtil.isBlank(tempTable)) {
                            this.executeQuery(SqlCommand.of("DROP TABLE " + tempTable));
                        }
                    } catch (Exception ignored) {
                    }
                }

                ++syncIndex;
            }

            if (errors.length() > 0) {
                throw ErrorFormat.error("ExecutionException", "Updategrams error: {0}", new Object[]{errors.toString()});
            } else {
                // With syncs that changed 2 and 3 rows and no errors, the result is a count of 5.
                return Results.count(totalAffected);
            }
        }
    }

    /**
     * With all set, it clears the static Session.cachedTables, which all sessions share, and gives
     * this session fresh statistics. Otherwise a positive age in seconds drops older entries, and
     * zero or a negative age does nothing.
     */
    private void resetCacheState(ResetCache command) {
        if (command.all) {
            Session.cachedTables.clear();
            this.session.cacheStats = new CacheStats();
        } else if (command.seconds > 0) {
            CacheAging.dropOlderThan(command.seconds);
        }

    }

    /**
     * Refuses joins when the provider lacks IsJoinSupport (error 402), and refuses writes to a
     * table whose script declares "get" as its only method. A script with methods "GET" blocks the
     * write, and "get,post" allows it. Any failure while looking up the script leaves methods
     * empty, so the write goes on.
     */
    private void checkViewUpdatable(SqlCommand command) throws Exception {
        if (command.getSelect() != null && command.getSelect().joins.size() > 0 && !ProviderCapabilities.INSTANCE.getBoolean("IsJoinSupport")) {
            throw ErrorNumbers.error(402);
        }

        if (command.getInsert() != null || command.getUpsert() != null || command.getUpdate() != null || command.getDelete() != null) {
            String methods = "";

            try {
                String table = command.getStatement().name;
                String scriptName = table + ".rsd";
                if (new File(this.session.getLocation(), scriptName).exists() || this.session.getScripts().ships(scriptName)) {
                    methods = this.session.getScriptRows(scriptName, true).get(0).getValue("info:methods");
                }
            } catch (Exception ignored) {
            }

            if (methods != null && methods.length() > 0 && "get".equals(methods.toLowerCase())) {
                throw ErrorFormat.error("ExecutionException", "Views cannot be updated.", new Object[0]);
            }
        }

    }

    /**
     * The checks run in a fixed order. System table queries, result-set fetch and open, cache
     * reset and sys_ or dual selects are handled first, then cache tables, temp tables, CACHE
     * statements and finally ordinary queries. affected[0] starts at -1, so paths that report no
     * count leave -1 for executeQuery to record.
     */
    private QueryResult dispatch(int flags, int[] affected) throws Exception {
        affected[0] = -1;
        List<QueryParameter> params = this.parameters;
        if (this.executionMode == 1 && this.currentCommand.getUnknownText() == null) {
            if (this.currentCommand.getSystemQuery() != null) {
                return this.executeSystemTableQuery();
            } else if (this.currentCommand.getFetchResultSet() != null) {
                return this.executeResultSet(flags, params, affected);
            } else if (this.currentCommand.getOpenResultSet() != null) {
                // Remote sessions get an empty count result. Otherwise the rows are loaded into a
                // temp cache that executeResultSet reads later.
                return this.isRemoteMode() ? new CountResult() : this.createTempCache();
            } else if (this.currentCommand.getReset() != null) {
                this.resetCacheState(this.currentCommand.getReset());
                affected[0] = -1;
                return Results.empty();
            } else if (isSystemQuery(this.session, this.currentCommand)) {
                return this.executeOnSession();
            } else if (!this.isRemoteMode() && !this.usingTempDb) {
                if (this.isLocalTable(this.currentCommand)) {
                    return this.executeInDefaultCache(this.currentCommand, flags, params, affected);
                } else if (this.isTempTableQuery(this.currentCommand)) {
                    return this.executeInTempDb(this.currentCommand, flags, params, affected);
                } else if (this.currentCommand.getCache() != null) {
                    return this.executeCacheCommand(this.currentCommand, params, affected);
                } else {
                    QueryResult result = null;
                    QueryCache queryCache = this.session.queryCache;
                    boolean triedCache = false;
                    // The query cache is tried only for a local, join-free select whose flags have
                    // bit 2 clear; executeTransactional passes 2 for schema-only statements. A
                    // null answer from queryCache.query counts as a miss.
                    if (queryCache != null && !this.session.isRemote() && (flags & 2) == 0 && this.currentCommand.getSelect() != null && this.currentCommand.getSelect().joins.size() <= 0) {
                        try {
                            result = queryCache.query(this);
                        } catch (Exception e) {
                            // A failing cache lookup is logged and treated like a miss, so the
                            // query still reaches the provider.
                            this.session.log("Cache failed: " + ValueUtil.getMessage(e), 0);
                            result = null;
                        }

                        triedCache = true;
                    }

                    boolean fromCache = result != null;
                    if (result == null) {
                        QueryLog log = this.session.queryLog;
                        // A miss is logged only when the cache was actually tried, not when it was
                        // skipped.
                        if (triedCache && log != null) {
                            log.cacheMiss();
                        }

                        result = this.executeWithMode(flags, params, affected);
                    }

                    // rows that came from the query cache are not copied into it again
                    if (this.isAutoCacheEnabled() && !fromCache) {
                        result = this.autoCache(this.session.cache, result);
                    }

                    // The AutoIndex setting is compared without regard to case, so "TRUE" also
                    // turns indexing on.
                    if (this.session.getSetting("AutoIndex") != null && this.session.getSetting("AutoIndex").toLowerCase().equals("true")) {
                        result = this.updateIndexCache(result);
                    }

                    return result;
                }
            } else {
                // In a remote session without a temp connection, the statement runs on the session
                // cache database.
                DatabaseConnection connection = this.session.cache;
                if (this.usingTempDb) {
                    connection = this.session.tempConnection;
                }

                connection.open();
                String sql = this.currentCommand.getSql();
                if (this.session.isTranslateSql()) {
                    try {
                        // If translation to the connection's dialect fails, the original SQL text
                        // is run unchanged.
                        sql = connection.toSql(SqlCommand.of(sql, true));
                    } catch (Exception ignored) {
                    }
                }

                // Statements that return rows keep the connection inside the result. Other
                // statements report only their update count and release it.
                if (SqlCommand.returnsRows(this.currentCommand.getSql())) {
                    return Results.of(connection, connection.executeQuery(sql, flags, params));
                } else {
                    try {
                        affected[0] = connection.executeUpdate(sql, params);
                    } finally {
                        connection.release();
                    }
                    return Results.empty();
                }
            }
        } else {
            // Outside mode 1, or when getUnknownText() is set, a session temp connection takes precedence.
            // Remote mode without one is refused with error 450.
            if (this.session.tempConnection != null) {
                ResultSet resultSet = this.session.tempConnection.execute(this.currentCommand.getSql(), flags, params);
                return Results.of(this.session.tempConnection, resultSet);
            } else if (this.isRemoteMode()) {
                throw ErrorNumbers.error(450);
            } else {
                return this.executeWithMode(flags, params, affected);
            }
        }
    }

    /**
     * The provider runs the command unless requiresLocalProcessing asks for the SQLite path.
     */
    private QueryResult executeWithMode(int flags, List<QueryParameter> list, int[] affected) throws Exception {
        return !this.requiresLocalProcessing() ? this.provider.execute(flags, list, affected) : this.executeInMemoryDb(flags, list, affected);
    }

    /**
     * Copies the needed tables into a SQLite database and runs the whole query there. The database
     * is the session's processing location, or ":memory:" when that is empty, giving the URL
     * "jdbc:sqlite::memory:". All rows are read into a list before the finally block closes the
     * database. Flags equal to 2 return no rows, only the schemas.
     */
    private QueryResult executeInMemoryDb(int flags, List<QueryParameter> list, int[] affected) throws Exception {
        DatabaseConnection database = null;
        SelectStatement query = this.currentCommand.getSelect();
        Hashtable schemas = new Hashtable();

        try {
            String path = this.session.getProcessingLocation();
            if (path == null || path.length() <= 0) {
                path = ":memory:";
            }

            database = new DatabaseConnection("org.sqlite.JDBC", "jdbc:sqlite:" + path);
            database.session = this.session;
            database.open();
            // Loading renames the main table and joined tables in the statement to their cache
            // names. Serializing afterwards therefore yields SQL that names the SQLite tables.
            this.loadTableIntoCache(database, query, schemas);
            String sql;

            try {
                // The round trip through toSql replaces currentCommand for this executor. If the
                // serializer fails, the plain toSql text is used.
                this.currentCommand = SqlCommand.of(this.currentCommand.toSql());
                sql = QbFactories.SQL_SERIALIZER.serialize(this.currentCommand);
            } catch (Exception e) {
                sql = this.currentCommand.toSql();
            }

            List rows = new ArrayList();
            if (flags != 2) {
                rows = TableNames.readRows(database.executeQuery(sql, flags, list), this.session);
            }

            return Results.of(rows, schemas, this.currentCommand, this.session, true);
        } finally {
            if (database != null) {
                database.close();
            }

        }
    }

    /**
     * Only selects in sessions with local processing enabled can be moved to SQLite. The
     * provider's CanProcessQuery capability, which counts as true when unset, and its aggregate
     * list decide the rest.
     */
    private boolean requiresLocalProcessing() {
        if (!this.session.isLocalProcessing()) {
            return false;
        } else if (this.currentCommand.getSelect() == null) {
            return false;
        } else {
            boolean canProcessQuery = ProviderCapabilities.INSTANCE.getBoolean("CanProcessQuery", true);
            SelectStatement query = this.currentCommand.getSelect();
            // With CanProcessQuery off, a query with a WHERE, ORDER BY or join is always processed locally.
            if (!canProcessQuery && (query.where != null || query.clauses.orderBy.size() > 0 || query.joins.size() > 0)) {
                return true;
            } else {
                String[] supportedAggregates = ProviderCapabilities.aggregates;
                // A null aggregate list counts as empty, so then any aggregate forces local
                // processing.
                if (supportedAggregates == null) {
                    supportedAggregates = new String[0];
                }

                // Local processing is forced when GROUP BY is non-empty, or when any aggregate column is
                // missing from the provider's list. With supported {"SUM"}, SUM(a) with MAX(b)
                // gives true, while SUM(a) alone gives false.
                boolean local = this.currentCommand.getSelect().clauses.groupBy.size() > 0;
                if (!local) {
                    Iterator<QueryColumn> columns = this.currentCommand.getSelect().columns.iterator();

                    // an aggregate the provider does not support has to be computed locally
                    while (columns.hasNext()) {
                        QueryColumn column = columns.next();
                        if (this.isAggregate(column)) {
                            local = true;
                            if (!this.isInList(column, supportedAggregates)) {
                                break;
                            }

                            local = false;
                        }
                    }
                }

                return local;
            }
        }
    }

    /**
     * Compares without regard to case, so a column named "sum" matches a listed "SUM".
     */
    private boolean isInList(QueryColumn column, String[] names) {
        for (String name : names) {
            if (column.name.toUpperCase().equals(name.toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only function columns can be aggregates, and only by these six names in any case. A function
     * such as UPPER returns false.
     */
    private boolean isAggregate(QueryColumn column) {
        if (column instanceof FunctionColumn) {
            String function = column.name.toUpperCase();
            return function.equals("SUM") || function.equals("AVG") || function.equals("MIN") || function.equals("MAX") || function.equals("COUNT") || function.equals("TOTAL");
        } else {
            return false;
        }
    }

    /**
     * Each table is loaded with a CACHE ... WITH TRUNCATE SELECT * statement run through
     * executeTransactional, which reads the rows from the provider. The WHERE is pushed into the
     * load only for a query without joins; with joins the full tables are loaded and the WHERE
     * runs later in SQLite. The main table's load binds this.parameters, since its WHERE may use
     * them, and the joined tables bind none. Schemas are keyed by the lower-cased cache name.
     */
    private void loadTableIntoCache(DatabaseConnection database, TableStatement table, Hashtable schemas) throws Exception {
        StringBuilder sql = new StringBuilder();

        try {
            ArrayList noParameters = new ArrayList();
            String cacheTable = this.normalizeName(table.name);
            schemas.put(cacheTable.toLowerCase(), this.session.getColumns(table.name));
            sql.append("CACHE [").append(cacheTable).append("] WITH TRUNCATE SELECT * FROM [").append(table.name).append("] ");
            // the table's alias stays, since the WHERE may name its columns by it
            if (table.alias != null) {
                sql.append("AS [").append(table.alias).append("] ");
            }
            if (table.joins.size() <= 0 && table.where != null) {
                sql.append(" WHERE ");
                table.where.appendTo(sql, QbFactories.SQL_SERIALIZER);
            }

            this.executeTransactional(database, SqlCommand.of(sql.toString()), this.parameters, new int[1], false);
            table.name = cacheTable;
            if (table.joins.size() > 0) {
                Iterator<JoinClause> joins = table.joins.iterator();

                while (joins.hasNext()) {
                    JoinClause join = joins.next();
                    String joinTable = this.normalizeName(join.tableName);
                    schemas.put(joinTable.toLowerCase(), this.session.getColumns(join.tableName));
                    sql.setLength(0);
                    sql.append("CACHE [").append(joinTable).append("] WITH TRUNCATE SELECT * FROM [").append(join.tableName).append("]");
                    this.executeTransactional(database, SqlCommand.of(sql.toString()), noParameters, new int[1], false);
                    join.tableName = joinTable;
                }
            }

        } catch (Exception e) {
            // Any load failure, from either table, surfaces as one "Unable to load the requested
            // data" error holding the cause's message.
            throw ErrorFormat.error("ExecutionException", "Unable to load the requested data. Detail: {0}", new Object[]{ValueUtil.getMessage(e)});
        }
    }

    /**
     * Works only when IndexLocation is set and the command is a select, and returns the result
     * unchanged. The schema is recorded only when the query reads all columns or CachePartial is
     * on.
     */
    private QueryResult updateIndexCache(QueryResult result) throws Exception {
        CacheIndex index = null;
        if (!ValueUtil.isBlank(this.session.getSetting("IndexLocation"))) {
            index = new CacheIndex(this.session.getSetting("IndexLocation"), this.session.getSetting("Location"));
        }

        SelectStatement query = this.currentCommand.getSelect();
        if (index != null && query != null) {
            String table = TableNames.baseName(query.name);
            ResultSchema schema = new ResultSchema(this.currentCommand, this.session);
            boolean allColumns = TableNames.readsAllColumns(schema);
            boolean cachePartial = ValueUtil.toBoolean(this.session.getSetting("cachepartial"), false);
            if (allColumns || cachePartial) {
                index.record(table, schema);
            }
        }

        return result;
    }

    /**
     * Copies a select's rows into the cache as the caller reads them, instead of reading them all
     * here. The session is told of the load first, the table is dropped when the cache options ask
     * for truncation, and then the cache load starts. A projection without CachePartial fails with
     * error 500. A null cache or a command that is not a select returns the result unchanged.
     */
    QueryResult autoCache(DatabaseConnection cache, QueryResult result) throws Exception {
        SelectStatement query = this.currentCommand.getSelect();
        if (cache != null && query != null) {
            String table = TableNames.baseName(query.name);
            ResultSchema schema = new ResultSchema(this.currentCommand, this.session);
            boolean allColumns = TableNames.readsAllColumns(schema);
            boolean cachePartial = ValueUtil.toBoolean(this.session.getSetting("cachepartial"), false);
            boolean mergeRows = cache.getCacheOptions().merge();
            boolean truncate = cache.getCacheOptions().truncate();
            boolean updateFlag = cache.getCacheOptions().addColumns();
            boolean schemaFlag = cache.getCacheOptions().drop();
            if (allColumns || cachePartial) {
                this.session.startCacheLoad(table, schema, mergeRows);
                if (truncate) {
                    cache.dropTable(table);
                }

                cache.startLoad(table, schema, schemaFlag, updateFlag, this.session);

                try {
                    // rows are copied into the cache while the caller reads them
                    result = Results.watch(result, new Callback() {
                        public void call(Object row) throws Exception {
                            cache.insertRow((ResultRow) row);
                        }
                    }, new Callback() {
                        // The wrapper reports success or failure; both the session's and the
                        // cache's loads end with that value.
                        public void call(Object success) throws Exception {
                            QueryExecutor.this.session.endCacheLoad(table, ((Boolean) success).booleanValue());
                            cache.endLoad(((Boolean) success).booleanValue());
                        }
                    }, this.session);
                } catch (Exception e) {
                    // If wrapping fails, both loads are ended as failed and the unwrapped result
                    // is returned, so the query itself still succeeds.
                    this.session.endCacheLoad(table, false);
                    cache.endLoad(false);
                }
            } else {
                throw ErrorNumbers.error(500, ErrorFormat.fill("The AutoCache property can only be used for queries that cache all columns (not a projection). To cache partially, set CachePartial=True in addition to AutoCache."));
            }
        }

        return result;
    }

    private boolean isAutoCacheEnabled() {
        return this.session.isAutoCache();
    }

    /**
     * Needs a configured session cache. A command whose statement is not a CacheStatement returns
     * an empty result without running anything.
     */
    private QueryResult executeCacheCommand(SqlCommand command, List<QueryParameter> list, int[] affected) throws Exception {
        DatabaseConnection cache = this.session.cache;
        if (cache == null) {
            throw ErrorFormat.error("ExecutionException", "Cannot execute command: Cache has not been configured.", new Object[0]);
        } else if (!(command.getStatement() instanceof CacheStatement)) {
            return Results.empty();
        } else {
            CacheStatement statement = (CacheStatement) command.getStatement();
            // A statement needs a query part, or isTransactionControl() or isRename(), to run.
            if (statement.query == null && !statement.isTransactionControl() && !statement.isRename()) {
                throw ErrorFormat.error("ExecutionException", "Invalid query [{0}].", new Object[]{command.getSql()});
            } else {
                // A WriteStatement query goes to executeInCache. A SelectStatement query, or no query, goes to
                // executeTransactional.
                if (statement.query != null && !(statement.query instanceof SelectStatement)) {
                    if (statement.query instanceof WriteStatement) {
                        return this.executeInCache(cache, command, list, affected, true);
                    } else {
                        throw ErrorFormat.error("ExecutionException", "Unsupported cache query: {0}", new Object[]{statement.query.toSql()});
                    }
                } else {
                    return this.executeTransactional(cache, command, list, affected, true);
                }
            }
        }
    }

    /**
     * Runs the write through the provider, then copies the rows it returns into the cache table.
     * The provider runs before the table check, so the write takes effect even when the cache
     * lacks the table and nothing is copied. The provider keeps the inner query as its command
     * afterwards. notify controls whether the session hears of the load.
     */
    public QueryResult executeInCache(DatabaseConnection cache, SqlCommand command, List<QueryParameter> list, int[] affected, boolean notify) throws Exception {
        affected[0] = -1;
        CacheStatement statement = (CacheStatement) command.getStatement();
        SqlCommand query = SqlCommand.of(statement.query);
        String table = statement.name;
        this.provider.setCommand(query);
        QueryLog previousLog = this.session.queryLog;
        int flags = 0;
        this.session.queryLog = new QueryLog(flags, query, list, this.session);
        QueryResult source = null;

        try {
            source = this.provider.execute(flags, list, affected);
            if (!cache.hasTable(table)) {
                return Results.empty();
            }

            ResultSchema schema = new ResultSchema(query, this.session);
            cache.startLoad(table, schema, statement.drop || cache.getCacheOptions().drop(), statement.addColumns || cache.getCacheOptions().addColumns(), notify ? this.session : null);
            if (notify) {
                this.session.startCacheLoad(table, schema, false);
            }

            int count = 0;

            while (source.moveNext()) {
                cache.copyRow(source);
                // Only rows for which the cache reports getChangedCount() above zero are counted.
                if (cache.getChangedCount() > 0) {
                    ++count;
                }
            }

            cache.endLoad(true);
            if (notify) {
                this.session.endCacheLoad(table, true);
            }

            // affected reports only the rows the cache counted as changed, not every row the
            // provider returned.
            affected[0] = count;
        } catch (Exception e) {
            cache.endLoad(false);
            if (notify) {
                this.session.endCacheLoad(table, false);
            }

            throw e;
        } finally {
            // The previous log object is restored, and the source closed, on every exit path.
            this.session.queryLog = previousLog;
            if (source != null) {
                source.close();
            }
        }

        return Results.empty();
    }

    /**
     * Handles begin, commit and rollback of named transactions, table renames, and loading a
     * query's rows into a cache table, in that order. With begin set and an empty transaction
     * name, the final branch throws "Transaction Id was missing". A plain statement with no
     * transaction name runs on the cache passed in.
     */
    public QueryResult executeTransactional(DatabaseConnection cache, SqlCommand command, List<QueryParameter> list, int[] affected, boolean notify) throws Exception {
        affected[0] = -1;
        CacheStatement statement = (CacheStatement) command.getStatement();
        // Begin, end and plain statements share this method. When any of begin, commit or rollback
        // is set, transaction must name it, or the final branch throws "Transaction Id was missing".
        if (!statement.begin && !statement.commit && !statement.rollback || statement.transaction != null && statement.transaction.length() > 0) {
            if (statement.transaction != null && statement.transaction.length() > 0) {
                if (statement.begin) {
                    if (openTransactions.containsKey(statement.transaction.toUpperCase())) {
                        throw ErrorFormat.error("ExecutionException", "Transaction [{0}] is already open.", new Object[]{statement.transaction});
                    }

                    // The name is stored upper-cased before the connection opens, and autocommit
                    // is turned off after opening. Statements naming this transaction then share
                    // one uncommitted connection until commit or rollback.
                    DatabaseConnection transaction = this.session.newTransactionConnection();
                    openTransactions.put(statement.transaction.toUpperCase(), transaction);
                    transaction.inTransaction = true;
                    transaction.open();
                    transaction.control().setAutoCommit(false);
                    return Results.empty();
                }

                // A statement that names a transaction but sets none of begin, commit or rollback runs on that
                // transaction's connection, not on the cache passed in.
                cache = openTransactions.get(statement.transaction.toUpperCase());
                if (cache == null) {
                    throw ErrorFormat.error("ExecutionException", "The transaction [{0}] does not exist.", new Object[]{statement.transaction});
                }

                // commit and rollback each end the transaction through its control() object, close the connection
                // and remove the name, so the same name can be opened again.
                if (statement.commit) {
                    cache.control().commit();
                    cache.close();
                    openTransactions.remove(statement.transaction.toUpperCase());
                    return Results.empty();
                }

                if (statement.rollback) {
                    cache.control().rollback();
                    cache.close();
                    openTransactions.remove(statement.transaction.toUpperCase());
                    return Results.empty();
                }
            }

            // After the rename, statement.name holds the new name, so the rows below go to the
            // renamed table.
            if (statement.renameTo != null && statement.renameTo.length() > 0) {
                cache.renameTable(statement.name, statement.renameTo);
                statement.name = statement.renameTo;
            }

            if (statement.query == null) {
                return Results.empty();
            } else {
                // The session's maximum row count is applied to the query that fills the table.
                SqlCommand query = SqlCommand.of(statement.query, this.session.getMaxRows());
                String table = statement.name;
                this.provider.setCommand(query);
                QueryLog previousLog = this.session.queryLog;
                int flags = 0;
                if (statement.schemaOnly) {
                    // Schema-only loads pass 2 as flags, the value that dispatch and
                    // executeInMemoryDb treat as reading no rows.
                    flags = 2;
                }

                this.session.queryLog = new QueryLog(flags, query, list, this.session);
                // The provider runs before the try, and the finally block closes the source and
                // restores the previous query log.
                QueryResult source = this.provider.execute(flags, list, affected);
                ResultSchema schema = new ResultSchema(query, this.session);
                CacheOptions options = cache.getCacheOptions();
                // Each option is on when either the statement or the cache's defaults set it.
                boolean mergeRows = statement.merge || options.merge();
                boolean truncate = statement.truncate || options.truncate();
                boolean updateFlag = statement.addColumns || options.addColumns();
                boolean schemaFlag = statement.drop || options.drop();
                boolean continueOnError = statement.continueOnError || options.continueOnError();
                boolean failed = false;
                int rowCount = 0;

                try {
                    if (notify) {
                        this.session.startCacheLoad(table, schema, mergeRows);
                    }

                    if (truncate) {
                        // The table is dropped before startLoad, so the load recreates it from the
                        // new schema.
                        cache.dropTable(table);
                    }

                    cache.startLoad(table, schema, schemaFlag, updateFlag, notify ? this.session : null);
                    if (mergeRows) {
                        // Merging needs the key that makeKey prepares before the first row
                        // arrives.
                        cache.makeKey();
                    }

                    StringBuilder errors = new StringBuilder();

                    // rowCount counts failed rows too, so messages keep each row's one-based
                    // position. With rows 1 and 3 stored and row 2 failing under continueOnError,
                    // the message reads "Failed to cache row [2] ..." and rowCount ends at 3.
                    while (source.moveNext()) {
                        try {
                            if (mergeRows) {
                                cache.mergeRow(source);
                            } else {
                                cache.insertRow(source);
                            }
                        } catch (Exception e) {
                            if (!continueOnError) {
                                throw e;
                            }

                            errors.append("Failed to cache row [").append(rowCount + 1).append("] ").append(ValueUtil.getMessage(e)).append(System.getProperty("line.separator"));
                        }

                        ++rowCount;
                    }

                    if (errors.length() > 0) {
                        // the good rows stay
                        cache.endLoad(true);
                        throw new Exception(errors.toString());
                    }

                    failed = false;
                    // affected reports every row read from the source.
                    affected[0] = rowCount;
                } catch (Exception e) {
                    Exception error = e;
                    // Only the statement's own addColumns flag adds the partial row count to the message,
                    // not the cache default.
                    if (rowCount > 0 && statement.addColumns) {
                        error = new Exception(ValueUtil.getMessage(e) + " Cache update affected: " + rowCount + ".");
                    }

                    this.session.log("Cache failed: " + ValueUtil.getMessage(error), 0);
                    failed = true;
                    throw error;
                } finally {
                    if (notify) {
                        this.session.endCacheLoad(table, !failed);
                    }

                    cache.endLoad(!failed);
                    this.session.queryLog = previousLog;
                    source.close();
                }

                return Results.empty();
            }
        } else {
            throw ErrorFormat.error("ExecutionException", "Transaction Id was missing.", new Object[0]);
        }
    }

    /**
     * A command without a table statement is never treated as a cache table.
     */
    private boolean isLocalTable(SqlCommand command) {
        if (command.getStatement() == null) {
            return false;
        } else {
            return TableNames.isCacheTable(command.getStatement().name);
        }
    }

    /**
     * A command without a table statement is never treated as a temp table.
     */
    private boolean isTempTableQuery(SqlCommand command) {
        if (command.getStatement() == null) {
            return false;
        } else {
            return TableNames.isTempTable(command.getStatement().name);
        }
    }

    /**
     * Runs one command with full bookkeeping: logging, session preparation, the updatable-view
     * check, per-query session state, dispatch, and storing the last result and count. At
     * verbosity 2 or above the parameters are logged as well. An unnamed parameter shows its index
     * and a null value shows "null", as in "Parameters: [0 = 5, id = null]".
     */
    private QueryResult executeQuery(SqlCommand command) throws Exception {
        this.session.log("Executing query: [" + command.getSql() + "].", 2);
        if (this.parameters != null && this.parameters.size() > 0 && this.session.getVerbosity() >= 2) {
            StringBuffer buffer = new StringBuffer();

            for (int index = 0; index < this.parameters.size(); ++index) {
                QueryParameter parameter = this.parameters.get(index);
                if (index != 0) {
                    buffer.append(", ");
                }

                buffer.append(parameter.name == null ? index + "" : parameter.name);
                buffer.append(" = ");
                buffer.append(parameter.value == null ? "null" : parameter.value);
            }

            this.session.log("Parameters: [" + buffer.toString() + "].", 2);
        }

        // Decided from the command as given, before session.prepare, so the cache log line below
        // depends on the raw command.
        boolean isCacheQuery = command.getCache() != null && (command.getCache().query instanceof SelectStatement || command.getCache().query instanceof WriteStatement);
        SqlCommand prepared = this.session.prepare(command);
        QueryResult result;

        try {
            this.checkViewUpdatable(prepared);
            this.usingTempDb = this.session.tempConnection != null;
            this.currentCommand = prepared;
            this.provider.setCommand(this.currentCommand);
            this.rowsAffected[0] = -1;
            // A new query log, current query and query start are recorded for each command,
            // replacing those of the previous one.
            this.session.queryLog = new QueryLog(this.sessionId, this.currentCommand, this.parameters, this.session);
            this.session.currentQuery = new CurrentQuery(this.currentCommand, this.parameters);
            this.session.queryStart = new QueryStart(this.currentCommand, this.parameters);
            // Inserts, updates and deletes drop the session's last result unless the table name
            // holds "#TEMP" after its first character. "Orders#Temp" has it at index 6 and is
            // skipped. A name starting with "#TEMP" has it at index 0 and still drops the result.
            if ((prepared.getStatement() == null || prepared.getStatement().name.toUpperCase().indexOf("#TEMP") <= 0) && (this.provider.isInsert() || this.provider.isUpdateOrDelete())) {
                this.session.dropLastResult(this.currentCommand);
            }

            // The executor's sessionId is passed to dispatch as its flags argument.
            result = this.dispatch(this.sessionId, this.rowsAffected);
            // A command that needs no server, such as a cache reset, in mode 1 in a local session
            // without a temp connection is answered by a count result. The dispatched result is
            // closed first and replaced, so the caller sees only rowsAffected[0].
            if (!this.requiresServer(this.currentCommand, this.session) && this.executionMode == 1 && this.currentCommand.getUnknownText() == null && !this.session.isRemote() && this.session.tempConnection == null) {
                result.close();
                result = new CountResult(this.rowsAffected[0]);
            }

            this.session.setLastResult(result);
            this.session.setLastAffected(this.rowsAffected[0]);
        } catch (Exception e) {
            this.session.log("Error: " + ValueUtil.getMessage(e), 0);
            throw e;
        }

        // After success, CACHE queries log the loaded row count, and remote sessions record the
        // result's column names for this sessionId.
        if (isCacheQuery) {
            this.session.log("Cache: " + this.rowsAffected[0] + " rows inserted or updated.", 1);
        } else if (this.isRemoteMode()) {
            this.session.setResultColumns(this.sessionId, result.getColumnNames());
        }

        return result;
    }

    /**
     * Counts upward from start until the name is free. With prefix "param", start 2 and "param2"
     * taken, it returns "param3".
     */
    private String uniqueName(String prefix, List<String> names, int start) {
        for (; names.contains(prefix + start); ++start) {
        }

        return prefix + start;
    }

    /**
     * A command already on a cache table is returned as it is. Otherwise the copy is built from
     * currentCommand's statement, not from the argument's, and renamed to its cache table.
     */
    private SqlCommand rewriteForCache(SqlCommand command) throws Exception {
        if (this.isLocalTable(command)) {
            return command;
        } else if (this.currentCommand.getStatement() == null) {
            throw ErrorFormat.error("ExecutionException", "Nontext commands cannot be executed in the cache.", new Object[0]);
        } else {
            TableStatement table = this.currentCommand.getStatement().copy();
            table.name = TableNames.toCacheTable(table.name);
            return SqlCommand.of(table);
        }
    }

    /**
     * Runs on the session cache with isTempDb false, so executeInTempTable creates no missing
     * table for it.
     */
    private QueryResult executeInDefaultCache(SqlCommand command, int flags, List<QueryParameter> list, int[] affected) throws Exception {
        DatabaseConnection cache = this.session.cache;
        if (cache == null) {
            throw ErrorFormat.error("ExecutionException", "Cannot execute command: Cache has not been configured.", new Object[0]);
        } else {
            return this.executeInTempTable(cache, command, flags, list, affected, false);
        }
    }

    private QueryResult executeInTempDb(SqlCommand command, int flags, List<QueryParameter> list, int[] affected) throws Exception {
        // MemoryTempDB defaults to false, which uses the temp database connection and creates it
        // on first use. When true, the statement goes to session.memoryTempEngine instead.
        if (!ProviderCapabilities.INSTANCE.getBoolean("MemoryTempDB", false)) {
            DatabaseConnection tempDb = this.session.tempDb;
            if (tempDb == null) {
                tempDb = this.session.getTempDb();
            }

            return this.executeInTempTable(tempDb, command, flags, list, affected, true);
        }

        return this.executeOnEngine(this.session.memoryTempEngine, command, flags, list, affected);
    }

    /**
     * Renames the statement's table in place to its base name before the engine runs it. affected
     * is set only when the engine returns a count result.
     */
    private QueryResult executeOnEngine(MemoryTempEngine engine, SqlCommand command, int flags, List<QueryParameter> list, int[] affected) throws Exception {
        affected[0] = -1;
        String table = this.normalizeName(command.getStatement().name);
        command.getStatement().name = table;
        QueryResult result = engine.execute(command, list);
        if (result instanceof CountResult) {
            affected[0] = result.getRecordsAffected();
        }

        return result;
    }

    /**
     * Runs an insert, update, upsert or other statement on the given database, first turning
     * unbound literals into parameters and translating the SQL to its dialect. On the temp
     * database a missing table is created first, except LastResultInfo. Row-returning commands
     * keep the connection inside the result. Others release it after the update. Failures are
     * logged with the SQL, release the connection and are rethrown wrapped.
     */
    public QueryResult executeInTempTable(DatabaseConnection database, SqlCommand command, int flags, List<QueryParameter> list, int[] affected, boolean isTempDb) throws Exception {
        affected[0] = -1;
        String table = this.normalizeName(command.getStatement().name);
        command.getStatement().name = table;
        // the statement as written: its values' types make the columns of a table its INSERT creates
        SqlCommand written = SqlCommand.of(command.toSql());
        this.prepareParameters(command, list);
        // Translation happens after prepareParameters, so the SQL carries "@paramN" names in place
        // of the literals.
        String sql = database.toSql(SqlCommand.of(command.toSql()));
        database.open();

        try {
            if (isTempDb) {
                // LastResultInfo is never created here. If it is absent, the command must have getDropTable()
                // set.
                if (table.equalsIgnoreCase("LastResultInfo") && !database.hasTable(table)) {
                    if (command.getDropTable() == null) {
                        throw ErrorFormat.error("ExecutionException", "There are no results to retrieve from the last results table.", new Object[0]);
                    }
                } else if (!database.hasTable(table) && command.getCreateTable() == null && command.getDropTable() == null) {
                    // the table does not exist yet in the temp database
                    if (!ProviderCapabilities.INSTANCE.getBoolean("flexibleschema")) {
                        String createSql = "CACHE SCHEMA ONLY SELECT * FROM [" + table + "]";

                        try {
                            this.executeTransactional(database, SqlCommand.of(createSql), new ArrayList(), new int[1], false);
                        } catch (Exception e) {
                            this.session.log("Executed query: " + createSql + ". ", 0);
                            this.session.log("Temp database failed: " + ValueUtil.getMessage(e) + ".", 0);
                            throw ErrorFormat.error("ExecutionException", "Unable to create the table in the temp database. Detail: {0}", new Object[]{ValueUtil.getMessage(e)});
                        }
                    } else if (command.getInsert() != null) {
                        StringBuilder builder = new StringBuilder();
                        ConnectionControl dialect = database.control();
                        builder.append("CREATE TABLE ").append(dialect.quote(table)).append(" (");
                        boolean first = true;

                        for (QueryColumn column : written.getInsert().columns) {
                            if (!first) {
                                builder.append(", ");
                            }

                            String name = column.name;
                            // Numbers become double columns and all other literals text. INSERT
                            // INTO t (a, b) VALUES (1, 'x') creates t with a double and b text.
                            String type = column.value.type == QbValueType.Number ? "double" : "text";
                            builder.append(dialect.quote(name)).append(" ").append(type);
                            first = false;
                        }

                        builder.append(")");
                        database.executeUpdate(builder.toString(), new ArrayList());
                    }
                }
            }

            // Commands that need the server return rows with the connection held. Anything else is
            // run as an update and its count stored in affected.
            if (this.requiresServer(command, this.session)) {
                return Results.of(database, database.executeQuery(sql, flags, list));
            } else {
                affected[0] = database.executeUpdate(sql, list);
                database.release();
                return Results.empty();
            }
        } catch (Exception e) {
            this.session.log("Executed query: " + sql + ". ", 0);
            String prefix = isTempDb ? "Temp database failed: " : "Cache failed: ";
            this.session.log(prefix + ValueUtil.getMessage(e) + ".", 0);
            database.release();
            throw ErrorNumbers.wrap(e);
        }
    }

    // replaces literal values of the statement by named parameters
    private void prepareParameters(SqlCommand command, List<QueryParameter> list) throws Exception {
        // Only inserts, updates and upserts are handled, and only when some columns are not yet
        // bound. Each literal not already a parameter is moved into the list under a unique name,
        // and its column then refers to it. Column types come from the session's column metadata,
        // matched by name without case, and default to "string".
        TableStatement table = null;
        if (command.getInsert() != null) {
            table = command.getInsert();
        } else if (command.getUpdate() != null) {
            table = command.getUpdate();
        } else if (command.getUpsert() != null) {
            table = command.getUpsert();
        }

        List<String> names = new ArrayList<>();
        if (table != null) {
            for (int index = 0; index < list.size(); ++index) {
                names.add(list.get(index).name);
            }

            if (table.columns.size() > table.getBoundColumns().size()) {
                List<QbDataRow> columns = this.session.getColumns(table.name);

                for (int index = 0; index < table.columns.size(); ++index) {
                    // Literals for which isParameter() holds are left inline.
                    if (!table.columns.get(index).value.isParameter()) {
                        String dataType = "string";
                        String name = table.columns.get(index).name;

                        for (QbDataRow row : columns) {
                            if (!name.equalsIgnoreCase(row.getValue("ColumnName"))) {
                                continue;
                            }

                            if (!ValueUtil.isBlank(row.getValue("DataType"))) {
                                dataType = row.getValue("DataType");
                            }

                            break;
                        }

                        Object value = table.columns.get(index).value.text;
                        // Null literals stay in the statement unchanged.
                        if (table.columns.get(index).value.type != QbValueType.Null) {
                            // Date and datetime values are converted through DateParser before binding,
                            // and their parameter is marked "datetime".
                            if (!ValueUtil.isBlank(table.columns.get(index).value.text) && (dataType.equals("datetime") || dataType.equals("date"))) {
                                // For a date or datetime column, the text is parsed and rewritten
                                // in the "yyyy-MM-dd HH:mm:ss" pattern before it is bound.
                                value = DateParser.parse(table.columns.get(index).value.text).format("yyyy-MM-dd HH:mm:ss");
                            }

                            // Naming starts from the column's index. Columns a and b with an empty
                            // list get param0 and param1, but if param1 is already taken, column b
                            // gets param2.
                            String parameterName = this.uniqueName("param", names, index);
                            QueryParameter parameter = new QueryParameter(parameterName, value);
                            if (!ValueUtil.isBlank(table.columns.get(index).value.text) && (dataType.equals("datetime") || dataType.equals("date"))) {
                                parameter.dataType = "datetime";
                            }

                            list.add(parameter);
                            names.add(parameterName);
                            // The value becomes an identifier "@param0", so the statement names
                            // the parameter instead of holding the literal.
                            table.columns.get(index).value.text = "@" + parameterName;
                            table.columns.get(index).value.type = QbValueType.Identifier;
                        }
                    }
                }
            }
        }

    }

    /**
     * With AutoCache on, the rows go to the session cache. Otherwise they go to a new connection
     * built from the session's cache driver and URL. Above verbosity 10 the connection stays open
     * on release. The open result set's SQL is loaded with truncation, so each open replaces the
     * earlier rows.
     */
    private QueryResult createTempCache() throws Exception {
        DatabaseConnection cache;
        if (this.isAutoCacheEnabled()) {
            cache = this.session.cache;
        } else {
            cache = new DatabaseConnection(this.session.getCacheDriver(), this.session.getCacheUrl());
        }

        cache.session = this.session;
        if (this.session.getVerbosity() > 10) {
            cache.closeOnRelease = false;
        }

        // Stored in session.tempCache, which executeResultSet reads when not remote and AutoCache is off.
        this.session.tempCache = cache;
        SqlCommand command = SqlCommand.of("CACHE WITH TRUNCATE " + this.currentCommand.getOpenResultSet().sql);
        int[] affected = new int[]{0};
        return this.executeTransactional(cache, command, this.parameters != null ? this.parameters : new ArrayList(), affected, false);
    }

    /**
     * Reads the rows that createTempCache stored: from session.tempCache in a local session
     * without AutoCache, otherwise from session.cache. On failure the connection is released and
     * the error wrapped.
     */
    private QueryResult executeResultSet(int flags, List<QueryParameter> list, int[] affected) throws Exception {
        DatabaseConnection cache;
        if (!this.isRemoteMode() && !this.isAutoCacheEnabled()) {
            cache = this.session.tempCache;
        } else {
            cache = this.session.cache;
        }

        try {
            cache.open();
            String table = this.currentCommand.getFetchResultSet().table;
            ResultSet resultSet = cache.executeQuery(this.currentCommand.getFetchResultSet().sql, 0, this.parameters);

            // A failure in session.resultSetRead for the table does not fail the query.
            try {
                this.session.resultSetRead(table);
            } catch (Exception ignored) {
            }

            return Results.of(cache, resultSet);
        } catch (Exception e) {
            cache.release();
            throw ErrorNumbers.wrap(e);
        }
    }

    private boolean isRemoteMode() {
        return this.session.isRemote();
    }

    /**
     * With no system tables connection the query returns an empty result. Otherwise the session
     * fills the system tables first, and the result is marked as having unreliable metadata. On
     * failure each of the six tables is dropped, ignoring drop errors, before the connection is
     * released and the error rethrown wrapped.
     */
    private QueryResult executeSystemTableQuery() throws Exception {
        DatabaseConnection database = this.session.systemTables;

        try {
            if (database != null) {
                database.open();
                this.session.fillSystemTables();
                JdbcResult result = (JdbcResult) Results.of(database, database.executeQuery(this.currentCommand.getSystemQuery().sql, 0, this.parameters));
                result.setMetaDataIsReliable(false);
                return result;
            }
        } catch (Exception e) {
            String[] systemTables = new String[]{"asys_tables", "asys_tablecolumns", "asys_procedures", "asys_procedureparameters", "asys_constraints", "asys_constraintcolumns"};

            for (int index = 0; index < systemTables.length; ++index) {
                try {
                    database.dropTable(systemTables[index]);
                } catch (Exception ignored) {
                }
            }

            database.release();
            throw ErrorNumbers.wrap(e);
        }

        return Results.empty();
    }

    private boolean requiresServer(SqlCommand command, Session session) {
        // When isPassThrough() holds, every command counts as needing the server.
        if (session.isPassThrough()) {
            return true;
        } else {
            // Otherwise only selects, writes, system queries and result-set fetches need the
            // server. CACHE statements and resets do not.
            return command.getSelect() != null || command.getWrite() != null || command.getSystemQuery() != null || command.getFetchResultSet() != null;
        }
    }

    /**
     * Chooses the column source for the table. Tables whose source is neither of the two known
     * kinds give null. currentCommand, currentTable and the session's query log are replaced along
     * the way.
     */
    public List<QbDataRow> getColumnMetadata(SqlCommand command) throws Exception {
        List columns = null;
        this.currentCommand = command;
        this.currentTable = command.getStatement().name;
        MetadataSource source = TableNames.metadataSource(this.session.getLocation(), this.session.getScripts(), this.currentTable);
        this.session.queryLog = new QueryLog(this.sessionId, command, this.parameters, this.session);
        if (source == MetadataSource.FROM_COLUMNS) {
            columns = this.session.getColumns(this.currentTable);
        } else if (source == MetadataSource.FROM_SCRIPTINFO) {
            columns = this.session.getTableInfo(this.currentTable);
        }

        return columns;
    }

    /**
     * Same lookup as getColumnMetadata, but the column source yields the table schema in the
     * ADO.NET schema shape.
     */
    public List<QbDataRow> getTableMetadata(SqlCommand command) throws Exception {
        List columns = null;
        this.currentCommand = command;
        this.currentTable = command.getStatement().name;
        MetadataSource source = TableNames.metadataSource(this.session.getLocation(), this.session.getScripts(), this.currentTable);
        this.session.queryLog = new QueryLog(this.sessionId, command, this.parameters, this.session);
        if (source == MetadataSource.FROM_COLUMNS) {
            columns = this.session.getTableSchema(this.currentTable, TableMetadata.Shape.ADO_NET_SCHEMA);
        } else if (source == MetadataSource.FROM_SCRIPTINFO) {
            columns = this.session.getTableInfo(this.currentTable);
        }

        return columns;
    }

    private String normalizeName(String name) {
        return TableNames.baseName(name);
    }

    private QueryResult executeOnSession() throws Exception {
        return this.session.querySystemTables(this.currentCommand, this.parameters);
    }

    /**
     * "dual" counts only when IncludeDualTable is on. Any select whose table name starts with
     * "sys_" in any case counts, so "SYS_TABLES" returns true.
     */
    public static boolean isSystemQuery(Session session, SqlCommand command) {
        if (session.getBooleanSetting("IncludeDualTable", false) && command.getSelect() != null && command.getSelect().name.toLowerCase().equals("dual")) {
            return true;
        } else {
            return command.getSelect() != null ? command.getSelect().name.toLowerCase().startsWith("sys_") : false;
        }
    }
}
