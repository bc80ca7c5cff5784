package EvleBex;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class QueryExecutor {
    public kic currentCommand;
    public int sessionId;
    private List<QueryParameter> parameters = new ArrayList<>();
    public jo session;
    public int executionMode;
    /**
     * A one-element array, so called methods can write the count back. -1 means no count was
     * reported.
     */
    public int[] rowsAffected = new int[]{-1};
    private boolean usingTempDb;
    private String currentTable;
    public oba cacheSettings;
    /**
     * This map is shared by every executor in the process. Keys are upper-cased, so transaction
     * names match case-insensitively.
     */
    private static final Hashtable<String, mbc> openTransactions = new Hashtable<>();

    public boolean isCacheClosed() {
        return this.cacheSettings.a() == 4;
    }

    public QueryExecutor(jo session) {
        // Mode 1 selects the main branch of dispatch. Other values go straight to the temp
        // connection or the provider.
        this.executionMode = 1;
        this.usingTempDb = false;
        this.session = session;
    }

    /**
     * Leaves session null, so it must be assigned before execute or any query method.
     */
    public QueryExecutor() {
        this.executionMode = 1;
        this.usingTempDb = false;
    }

    public void setParameters(List<QueryParameter> parameters) {
        this.parameters = parameters;
    }

    public List<QueryParameter> getParameters() {
        return this.parameters;
    }

    public it execute(kic command) throws Exception {
        // An exception stored on the command is thrown unless the session is remote or ad() holds,
        // and only when the command kind is known.
        if (!this.session.B() && !this.session.ad() && command.d() != null && command.b() != kic.a.UNKNOWN) {
            throw command.d();
        }

        // The first part that is set wins: v, then f, then n, else a normal query.
        if (command.v() != null) {
            return this.executeUpdategrams(command.v());
        } else if (command.f() != null) {
            return rab.b();
        } else if (command.n() != null) {
            return (new pp(this.session, command)).e();
        } else {
            return this.executeQuery(command);
        }
    }

    /**
     * True only when the session has a query cache holding an entry for the table whose a() is
     * false.
     */
    public boolean isCached(String table) {
        boolean cached = false;
        if (this.session.i != null) {
            eib entry = this.session.i.d(table);
            if (entry != null && !entry.a()) {
                cached = true;
            }
        }

        return cached;
    }

    private it executeUpdategrams(phc updategram) throws Exception {
        pi parser = new pi(updategram.a());
        StringBuilder errors = new StringBuilder();
        int syncIndex = 1;
        uhd[] syncs = parser.a();
        // More than one sync block needs EnableMultipleSyncs.
        if (syncs.length > 1 && !this.session.u()) {
            throw ghc.a("ExecutionException", "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.", new Object[0]);
        } else {
            int totalAffected = 0;

            for (uhd sync : syncs) {
                String tempTable = "";

                try {
                    if (sync.a() > 1 && !aaa.h.b("IsBulkModeSupport")) {
                        throw ghc.a("ExecutionException", "Bulk operations are not supported.", new Object[0]);
                    }

                    if (sync.a() > 1 && !sync.c()) {
                        throw ghc.a("ExecutionException", "Mixing bulk operation types is not supported.", new Object[0]);
                    }

                    // A sync with more than one statement runs in bulk mode. Its statements fill
                    // the table named with "#Temp", and the statement of entry 0 applies that
                    // table afterwards.
                    boolean bulk = sync.a() > 1;
                    for (int index = 0; index < sync.a(); ++index) {
                        String sql = sync.a(index).a(bulk);
                        Hashtable values = sync.a(index).d;
                        if (bulk) {
                            tempTable = sync.a(index).a + "#Temp";
                        }

                        Enumeration keys = values.keys();
                        // executeQuery and dispatch read this.parameters, so the list is refilled
                        // for each statement from its value table. It is the same list object
                        // given to setParameters.
                        this.parameters.clear();

                        while (keys.hasMoreElements()) {
                            String name = (String) keys.nextElement();
                            this.parameters.add(new QueryParameter(name, values.get(name)));
                        }

                        it result = this.executeQuery(kic.b(sql));
                        // A single statement adds its own count. The rows a bulk sync puts in
                        // its temp table are counted once, by the apply below.
                        if (!bulk && result.getRecordsAffected() > 0) {
                            totalAffected += result.getRecordsAffected();
                        }
                    }

                    if (sync.a() > 1) {
                        // bulk syncs finish with the statement that applies the temp table
                        it result = this.executeQuery(kic.b(sync.a(0).a()));
                        if (result.getRecordsAffected() > 0) {
                            totalAffected += result.getRecordsAffected();
                        }
                    }
                } catch (Exception e) {
                    if (errors.length() > 0) {
                        errors.append(System.getProperty("line.separator"));
                    }

                    errors.append("Sync[" + syncIndex + "]: " + ValueUtil.getMessage(e));
                } finally {
                    // The temp table is dropped whether the sync succeeded or not. A failed drop
                    // is ignored so it cannot hide the sync's own error.
                    try {
                        if (!ValueUtil.isBlank(tempTable)) {
                            this.executeQuery(kic.b("DROP TABLE " + tempTable));
                        }
                    } catch (Exception ignored) {
                    }
                }

                ++syncIndex;
            }

            if (errors.length() > 0) {
                throw ghc.a("ExecutionException", "Updategrams error: {0}", new Object[]{errors.toString()});
            } else {
                return rab.a(totalAffected);
            }
        }
    }

    private void resetCacheState(vca command) {
        if (command.t) {
            jo.ai.clear();
            this.session.aj = new sfb();
        } else if (command.u > 0) {
            wcc.a(command.u);
        }

    }

    private void checkViewUpdatable(kic command) throws Exception {
        // Joins are refused with error 402 unless the provider reports IsJoinSupport.
        if (command.getSelect() != null && command.getSelect().joins.size() > 0 && !aaa.h.b("IsJoinSupport")) {
            throw iq.a(402);
        }

        if (command.getInsert() != null || command.getUpsert() != null || command.getUpdate() != null || command.getDelete() != null) {
            String methods = "";

            try {
                String table = command.getStatement().name;
                // For example, table "Accounts" looks up the script "Accounts.rsd".
                String scriptName = new StringBuilder().append(table).append(".").append("rsd").toString();
                if (new File(this.session.f(), scriptName).exists() || this.session.E().b(scriptName)) {
                    methods = ((QbDataRow) this.session.c(scriptName, true).get(0)).getValue("info:methods");
                }
            } catch (Exception ignored) {
            }

            // Only a method list that is exactly "get", in any case, blocks the change. A missing
            // script or a failed lookup leaves methods empty and lets the change through.
            if (methods != null && methods.length() > 0 && "get".equals(methods.toLowerCase())) {
                throw ghc.a("ExecutionException", "Views cannot be updated.", new Object[0]);
            }
        }

    }

    private it dispatch(int flags, int[] affected) throws Exception {
        // -1 means no count. Branches that only return a result set leave it that way.
        affected[0] = -1;
        List<QueryParameter> params = this.parameters;
        if (this.executionMode == 1 && this.currentCommand.q() == null) {
            if (this.currentCommand.s() != null) {
                return this.executeSystemTableQuery();
            } else if (this.currentCommand.t() != null) {
                return this.executeResultSet(flags, params, affected);
            } else if (this.currentCommand.u() != null) {
                return this.isRemoteMode() ? new vwa() : this.createTempCache();
            } else if (this.currentCommand.p() != null) {
                this.resetCacheState(this.currentCommand.p());
                affected[0] = -1;
                return rab.b();
            } else if (isSystemQuery(this.session, this.currentCommand)) {
                return this.executeOnSession();
            } else if (!this.isRemoteMode() && !this.usingTempDb) {
                if (this.isLocalTable(this.currentCommand)) {
                    return this.executeInDefaultCache(this.currentCommand, flags, params, affected);
                } else if (this.isTempTableQuery(this.currentCommand)) {
                    return this.executeInTempDb(this.currentCommand, flags, params, affected);
                } else if (this.currentCommand.m() != null) {
                    return this.executeCacheCommand(this.currentCommand, params, affected);
                } else {
                    it result = null;
                    jwa queryCache = this.session.i;
                    boolean triedCache = false;
                    // The query cache is tried only for local, joinless queries without flag bit
                    // 2. A cache failure is logged, and the query falls through to the provider.
                    if (queryCache != null && !this.session.B() && (flags & 2) == 0 && this.currentCommand.getSelect() != null && this.currentCommand.getSelect().joins.size() <= 0) {
                        try {
                            result = queryCache.a(this);
                        } catch (Exception e) {
                            this.session.a("Cache failed: " + ValueUtil.getMessage(e), 0);
                            result = null;
                        }

                        triedCache = true;
                    }

                    boolean fromCache = result != null;
                    if (result == null) {
                        xpa log = this.session.al;
                        // The log is told of the miss only when the cache was actually consulted.
                        if (triedCache && log != null) {
                            log.e();
                        }

                        result = this.executeWithMode(flags, params, affected);
                    }

                    // rows that came from the query cache are not copied into it again
                    if (this.isAutoCacheEnabled() && !fromCache) {
                        result = this.autoCache(this.session.b, result);
                    }

                    // AutoIndex is compared with "true" case-insensitively. It runs after
                    // AutoCache, so it sees the wrapped result.
                    if (this.session.c("AutoIndex") != null && this.session.c("AutoIndex").toLowerCase().equals("true")) {
                        result = this.updateIndexCache(result);
                    }

                    return result;
                }
            } else {
                mbc connection = this.session.b;
                if (this.usingTempDb) {
                    connection = this.session.h;
                }

                connection.e();
                String sql = this.currentCommand.a();
                // If the connection cannot rewrite the SQL, the original text is sent unchanged.
                if (this.session.ae()) {
                    try {
                        sql = connection.a(kic.a(sql, true));
                    } catch (Exception ignored) {
                    }
                }

                // Statements that return rows keep the connection inside the result. Other
                // statements report only their update count and release it.
                if (kic.a(this.currentCommand.a())) {
                    return rab.a(connection, connection.a(sql, flags, params));
                } else {
                    try {
                        affected[0] = connection.a(sql, params);
                    } finally {
                        connection.f();
                    }
                    return rab.b();
                }
            }
        } else {
            // Outside mode 1, or when q() is set, a session temp connection takes precedence.
            // Remote mode without one is refused with error 450.
            if (this.session.h != null) {
                ResultSet resultSet = this.session.h.b(this.currentCommand.a(), flags, params);
                return rab.a(this.session.h, resultSet);
            } else if (this.isRemoteMode()) {
                throw iq.a(450);
            } else {
                return this.executeWithMode(flags, params, affected);
            }
        }
    }

    private it executeWithMode(int flags, List<QueryParameter> list, int[] affected) throws Exception {
        return !this.requiresLocalProcessing() ? this.cacheSettings.a(flags, list, affected) : this.executeInMemoryDb(flags, list, affected);
    }

    private it executeInMemoryDb(int flags, List<QueryParameter> list, int[] affected) throws Exception {
        mbc database = null;
        qzc query = this.currentCommand.getSelect();
        Hashtable schemas = new Hashtable();

        try {
            String path = this.session.ah();
            // A null or empty path puts the SQLite database in memory, so the copied tables last
            // only until the finally block closes it.
            if (path == null || path.length() <= 0) {
                path = ":memory:";
            }

            database = new mbc("org.sqlite.JDBC", "jdbc:sqlite:" + path);
            database.e = this.session;
            database.e();
            this.loadTableIntoCache(database, query, schemas);
            String sql;

            try {
                // The command is re-parsed after loadTableIntoCache so the rendered SQL uses the
                // renamed local tables. If rendering fails, the unparsed text is used as is.
                this.currentCommand = kic.b(this.currentCommand.toSql());
                sql = QbFactories.SQL_SERIALIZER.serialize(this.currentCommand);
            } catch (Exception e) {
                sql = this.currentCommand.toSql();
            }

            List rows = new ArrayList();
            // With flags 2 no rows are read, and the result carries only the schemas.
            if (flags != 2) {
                rows = nia.a(database.a(sql, flags, list), this.session);
            }

            return rab.a(rows, schemas, this.currentCommand, this.session, true);
        } finally {
            if (database != null) {
                database.g();
            }

        }
    }

    private boolean requiresLocalProcessing() {
        if (!this.session.ag()) {
            return false;
        } else if (this.currentCommand.getSelect() == null) {
            return false;
        } else {
            boolean canProcessQuery = aaa.h.a("CanProcessQuery", true);
            qzc query = this.currentCommand.getSelect();
            // With CanProcessQuery off, a query with h, j or l set is always processed locally.
            if (!canProcessQuery && (query.where != null || query.clauses.orderBy.size() > 0 || query.joins.size() > 0)) {
                return true;
            } else {
                String[] supportedAggregates = aaa.d;
                // A null list counts as empty, so then any aggregate forces local processing.
                if (supportedAggregates == null) {
                    supportedAggregates = new String[0];
                }

                // Local processing is forced when k is non-empty, or when any aggregate column is
                // missing from the provider's list. With supported {"SUM"}, SUM(a) with MAX(b)
                // gives true, while SUM(a) alone gives false.
                boolean local = this.currentCommand.getSelect().clauses.groupBy.size() > 0;
                if (!local) {
                    Iterator columns = this.currentCommand.getSelect().columns.iterator();

                    // an aggregate the provider does not support has to be computed locally
                    while (columns.hasNext()) {
                        QueryColumn column = (QueryColumn) columns.next();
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

    private boolean isInList(QueryColumn column, String[] names) {
        for (String name : names) {
            if (column.name.toUpperCase().equals(name.toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only formula columns count, matched by function name case-insensitively.
     */
    private boolean isAggregate(QueryColumn column) {
        if (column instanceof FunctionColumn) {
            String function = ((FunctionColumn) column).name.toUpperCase();
            return function.equals("SUM") || function.equals("AVG") || function.equals("MIN") || function.equals("MAX") || function.equals("COUNT") || function.equals("TOTAL");
        } else {
            return false;
        }
    }

    private void loadTableIntoCache(mbc database, tm table, Hashtable schemas) throws Exception {
        StringBuilder sql = new StringBuilder();
        jo session = this.session;

        try {
            ArrayList noParameters = new ArrayList();
            String cacheTable = this.normalizeName(table.name);
            schemas.put(cacheTable.toLowerCase(), session.p(table.name));
            sql.append("CACHE [").append(cacheTable).append("] WITH TRUNCATE SELECT * FROM [").append(table.name).append("] ");
            // the table's alias stays, since the WHERE may name its columns by it
            if (table.alias != null) {
                sql.append("AS [").append(table.alias).append("] ");
            }
            // The WHERE clause is pushed into the copy only when there are no joins. With joins,
            // every table is copied whole and filtered locally.
            if (table.joins.size() <= 0 && table.where != null) {
                sql.append(" WHERE ");
                table.where.appendTo(sql, QbFactories.SQL_SERIALIZER);
            }

            this.executeTransactional(database, kic.b(sql.toString()), this.parameters, new int[1], false);
            // The name is swapped only after the copy, because the CACHE statement selects from
            // the original table.
            table.name = cacheTable;
            if (table.joins.size() > 0) {
                Iterator joins = table.joins.iterator();

                while (joins.hasNext()) {
                    JoinClause join = (JoinClause) joins.next();
                    String joinTable = this.normalizeName(join.tableName);
                    schemas.put(joinTable.toLowerCase(), session.p(join.tableName));
                    sql.setLength(0);
                    sql.append("CACHE [").append(joinTable).append("] WITH TRUNCATE SELECT * FROM [").append(join.tableName).append("]");
                    // Join tables are copied without parameters, since no filter is appended to
                    // their statement.
                    this.executeTransactional(database, kic.b(sql.toString()), noParameters, new int[1], false);
                    join.tableName = joinTable;
                }
            }

        } catch (Exception e) {
            throw ghc.a("ExecutionException", "Unable to load the requested data. Detail: {0}", new Object[]{ValueUtil.getMessage(e)});
        }
    }

    /**
     * Returns the result unchanged. The index is updated only when IndexLocation is set and the
     * query caches all columns or CachePartial is on; otherwise this step is skipped silently.
     */
    private it updateIndexCache(it result) throws Exception {
        db index = null;
        if (!ValueUtil.isBlank(this.session.c("IndexLocation"))) {
            index = new db(this.session.c("IndexLocation"), this.session.c("Location"));
        }

        qzc query = this.currentCommand.getSelect();
        if (index != null && query != null) {
            String table = nia.f(query.name);
            yed schema = new yed(this.currentCommand, this.session);
            boolean allColumns = nia.a(schema);
            boolean cachePartial = ValueUtil.toBoolean(this.session.c("cachepartial"), false);
            if (allColumns || cachePartial) {
                index.a(table, schema);
            }
        }

        return result;
    }

    it autoCache(mbc cache, it result) throws Exception {
        qzc query = this.currentCommand.getSelect();
        if (cache != null && query != null) {
            String table = nia.f(query.name);
            yed schema = new yed(this.currentCommand, this.session);
            boolean allColumns = nia.a(schema);
            boolean cachePartial = ValueUtil.toBoolean(this.session.c("cachepartial"), false);
            boolean mergeRows = cache.c().f();
            boolean truncate = cache.c().g();
            boolean updateFlag = cache.c().d();
            boolean schemaFlag = cache.c().c();
            // A projection is cached only with CachePartial; otherwise error 500 is raised.
            if (allColumns || cachePartial) {
                this.session.a(table, schema, mergeRows);
                // Truncation happens before the schema is applied, so the table is refilled from
                // this result only.
                if (truncate) {
                    cache.d(table);
                }

                cache.a(table, schema, schemaFlag, updateFlag, this.session);

                try {
                    // rows are copied into the cache while the caller reads them
                    result = rab.a(result, new rb() {
                        public void a(Object row) throws Exception {
                            cache.c((ffa) row);
                        }
                    }, new rb() {
                        public void a(Object success) throws Exception {
                            QueryExecutor.this.session.a(table, ((Boolean) success).booleanValue());
                            cache.a(((Boolean) success).booleanValue());
                        }
                    }, this.session);
                } catch (Exception e) {
                    this.session.a(table, false);
                    cache.a(false);
                }
            } else {
                throw iq.a(500, ghc.a("The AutoCache property can only be used for queries that cache all columns (not a projection). To cache partially, set CachePartial=True in addition to AutoCache."));
            }
        }

        return result;
    }

    private boolean isAutoCacheEnabled() {
        return this.session.af();
    }

    private it executeCacheCommand(kic command, List<QueryParameter> list, int[] affected) throws Exception {
        mbc cache = this.session.b;
        if (cache == null) {
            throw ghc.a("ExecutionException", "Cannot execute command: Cache has not been configured.", new Object[0]);
        } else if (!(command.getStatement() instanceof qdc)) {
            return rab.b();
        } else {
            qdc statement = (qdc) command.getStatement();
            // A statement needs a query part, or c() or d(), to run.
            if (statement.E == null && !statement.c() && !statement.d()) {
                throw ghc.a("ExecutionException", "Invalid query [{0}].", new Object[]{command.a()});
            } else {
                // An rhd query goes to executeInCache. A qzc query, or no query, goes to
                // executeTransactional.
                if (statement.E != null && !(statement.E instanceof qzc)) {
                    if (statement.E instanceof rhd) {
                        return this.executeInCache(cache, command, list, affected, true);
                    } else {
                        throw ghc.a("ExecutionException", "Unsupported cache query: {0}", new Object[]{statement.E.toSql()});
                    }
                } else {
                    return this.executeTransactional(cache, command, list, affected, true);
                }
            }
        }
    }

    public it executeInCache(mbc cache, kic command, List<QueryParameter> list, int[] affected, boolean notify) throws Exception {
        affected[0] = -1;
        qdc statement = (qdc) command.getStatement();
        kic query = kic.a(statement.E);
        String table = statement.name;
        this.cacheSettings.a(query);
        xpa previousLog = this.session.al;
        int flags = 0;
        this.session.al = new xpa(flags, query, list, this.session);
        it source = null;

        try {
            source = this.cacheSettings.a(flags, list, affected);
            // If the target table does not exist in the cache, nothing is copied.
            if (!cache.c(table)) {
                return rab.b();
            }

            yed schema = new yed(query, this.session);
            cache.a(table, schema, statement.w || cache.c().c(), statement.x || cache.c().d(), notify ? this.session : null);
            if (notify) {
                this.session.a(table, schema, false);
            }

            int count = 0;

            while (source.moveNext()) {
                cache.b((ffa) source);
                // Only rows for which the cache reports i() above zero are counted.
                if (cache.i() > 0) {
                    ++count;
                }
            }

            cache.a(true);
            if (notify) {
                this.session.a(table, true);
            }

            affected[0] = count;
        } catch (Exception e) {
            cache.a(false);
            if (notify) {
                this.session.a(table, false);
            }

            throw e;
        } finally {
            // The previous log object is restored, and the source closed, on every exit path.
            this.session.al = previousLog;
            if (source != null) {
                source.close();
            }
        }

        return rab.b();
    }

    public it executeTransactional(mbc cache, kic command, List<QueryParameter> list, int[] affected, boolean notify) throws Exception {
        affected[0] = -1;
        qdc statement = (qdc) command.getStatement();
        // Begin, end and plain statements share this method. When any of A, B or C is set, D must
        // name the transaction, or the final branch throws "Transaction Id was missing".
        if (!statement.A && !statement.B && !statement.C || statement.D != null && statement.D.length() > 0) {
            if (statement.D != null && statement.D.length() > 0) {
                if (statement.A) {
                    if (openTransactions.containsKey(statement.D.toUpperCase())) {
                        throw ghc.a("ExecutionException", "Transaction [{0}] is already open.", new Object[]{statement.D});
                    }

                    mbc transaction = this.session.aj();
                    openTransactions.put(statement.D.toUpperCase(), transaction);
                    transaction.n = true;
                    transaction.e();
                    transaction.h().a(false);
                    return rab.b();
                }

                // A statement that names a transaction but sets none of A, B or C runs on that
                // transaction's connection, not on the cache passed in.
                cache = openTransactions.get(statement.D.toUpperCase());
                if (cache == null) {
                    throw ghc.a("ExecutionException", "The transaction [{0}] does not exist.", new Object[]{statement.D});
                }

                // B and C each end the transaction through its h() object, close the connection
                // and remove the name, so the same name can be opened again.
                if (statement.B) {
                    cache.h().e();
                    cache.g();
                    openTransactions.remove(statement.D.toUpperCase());
                    return rab.b();
                }

                if (statement.C) {
                    cache.h().f();
                    cache.g();
                    openTransactions.remove(statement.D.toUpperCase());
                    return rab.b();
                }
            }

            // After the rename, statement.name holds the new name, so the rows below go to the
            // renamed table.
            if (statement.F != null && statement.F.length() > 0) {
                cache.a(statement.name, statement.F);
                statement.name = statement.F;
            }

            if (statement.E == null) {
                return rab.b();
            } else {
                kic query = kic.a(statement.E, this.session.d());
                String table = statement.name;
                this.cacheSettings.a(query);
                xpa previousLog = this.session.al;
                int flags = 0;
                // Flag 2 is passed to the provider. For this flag executeInMemoryDb reads no rows
                // and dispatch skips the query cache.
                if (statement.u) {
                    flags = 2;
                }

                this.session.al = new xpa(flags, query, list, this.session);
                it source = this.cacheSettings.a(flags, list, affected);
                yed schema = new yed(query, this.session);
                odc options = cache.c();
                // An option is on if either the statement or the cache defaults turn it on. A
                // statement cannot switch off a default.
                boolean mergeRows = statement.t || options.f();
                boolean truncate = statement.v || options.g();
                boolean updateFlag = statement.x || options.d();
                boolean schemaFlag = statement.w || options.c();
                boolean continueOnError = statement.y || options.j();
                boolean failed = false;
                int rowCount = 0;

                try {
                    if (notify) {
                        this.session.a(table, schema, mergeRows);
                    }

                    if (truncate) {
                        cache.d(table);
                    }

                    cache.a(table, schema, schemaFlag, updateFlag, notify ? this.session : null);
                    if (mergeRows) {
                        cache.j();
                    }

                    StringBuilder errors = new StringBuilder();

                    // With continueOnError, a failing row is skipped but still counted, and its
                    // error is numbered from 1. The collected errors are thrown after the loop
                    // anyway, so the call fails and affected stays -1.
                    while (source.moveNext()) {
                        try {
                            if (mergeRows) {
                                cache.a((ffa) source);
                            } else {
                                cache.c((ffa) source);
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
                        cache.a(true);
                        throw new Exception(errors.toString());
                    }

                    failed = false;
                    affected[0] = rowCount;
                } catch (Exception e) {
                    Exception error = e;
                    // Only the statement's own x flag adds the partial row count to the message,
                    // not the cache default.
                    if (rowCount > 0 && statement.x) {
                        error = new Exception(ValueUtil.getMessage(e) + " Cache update affected: " + rowCount + ".");
                    }

                    this.session.a("Cache failed: " + ValueUtil.getMessage(error), 0);
                    failed = true;
                    throw error;
                } finally {
                    if (notify) {
                        this.session.a(table, !failed);
                    }

                    cache.a(!failed);
                    this.session.al = previousLog;
                    source.close();
                }

                return rab.b();
            }
        } else {
            throw ghc.a("ExecutionException", "Transaction Id was missing.", new Object[0]);
        }
    }

    private boolean isLocalTable(kic command) {
        if (command.getStatement() == null) {
            return false;
        } else {
            return nia.a(command.getStatement().name);
        }
    }

    private boolean isTempTableQuery(kic command) {
        if (command.getStatement() == null) {
            return false;
        } else {
            return nia.b(command.getStatement().name);
        }
    }

    private it executeQuery(kic command) throws Exception {
        this.session.a("Executing query: [" + command.a() + "].", 2);
        if (this.parameters != null && this.parameters.size() > 0 && this.session.F() >= 2) {
            StringBuffer buffer = new StringBuffer();

            for (int index = 0; index < this.parameters.size(); ++index) {
                QueryParameter parameter = this.parameters.get(index);
                if (index != 0) {
                    buffer.append(", ");
                }

                // Unnamed parameters are logged by their position, and null values as "null".
                buffer.append(parameter.name == null ? index + "" : parameter.name);
                buffer.append(" = ");
                buffer.append(parameter.value == null ? "null" : parameter.value);
            }

            this.session.a("Parameters: [" + buffer.toString() + "].", 2);
        }

        boolean isCacheQuery = command.m() != null && (command.m().E instanceof qzc || command.m().E instanceof rhd);
        kic prepared = this.session.a(command);
        it result;

        try {
            // The view check runs before any executor or session state is changed for this query.
            this.checkViewUpdatable(prepared);
            this.usingTempDb = this.session.h != null;
            this.currentCommand = prepared;
            this.cacheSettings.a(this.currentCommand);
            this.rowsAffected[0] = -1;
            this.session.al = new xpa(this.sessionId, this.currentCommand, this.parameters, this.session);
            this.session.am = new ne(this.currentCommand, this.parameters);
            this.session.an = new kld(this.currentCommand, this.parameters);
            // A table whose name contains "#TEMP" after its first character skips this step; the
            // bulk tables built in executeUpdategrams have such names.
            if ((prepared.getStatement() == null || prepared.getStatement().name.toUpperCase().indexOf("#TEMP") <= 0) && (this.cacheSettings.d() || this.cacheSettings.e())) {
                this.session.b(this.currentCommand);
            }

            result = this.dispatch(this.sessionId, this.rowsAffected);
            // For statements that do not need the server, the result is closed and replaced by a
            // bare count. This is skipped in remote mode or when a session temp connection exists.
            if (!this.requiresServer(this.currentCommand, this.session) && this.executionMode == 1 && this.currentCommand.q() == null && !this.session.B() && this.session.h == null) {
                result.close();
                result = new vwa(this.rowsAffected[0]);
            }

            this.session.a(result);
            this.session.b(this.rowsAffected[0]);
        } catch (Exception e) {
            this.session.a("Error: " + ValueUtil.getMessage(e), 0);
            throw e;
        }

        if (isCacheQuery) {
            this.session.a("Cache: " + this.rowsAffected[0] + " rows inserted or updated.", 1);
        } else if (this.isRemoteMode()) {
            this.session.a(this.sessionId, result.b());
        }

        return result;
    }

    /**
     * Returns the prefix plus the first number, counting up from start, that is not in names. With
     * prefix "param", names [param2, param3] and start 2, the result is "param4".
     */
    private String uniqueName(String prefix, List<String> names, int start) {
        for (; names.contains(prefix + start); ++start) {
        }

        return prefix + start;
    }

    private kic rewriteForCache(kic command) throws Exception {
        if (this.isLocalTable(command)) {
            return command;
        } else if (this.currentCommand.getStatement() == null) {
            throw ghc.a("ExecutionException", "Nontext commands cannot be executed in the cache.", new Object[0]);
        } else {
            tm table = this.currentCommand.getStatement().g();
            table.name = nia.d(table.name);
            return kic.a(table);
        }
    }

    private it executeInDefaultCache(kic command, int flags, List<QueryParameter> list, int[] affected) throws Exception {
        mbc cache = this.session.b;
        if (cache == null) {
            throw ghc.a("ExecutionException", "Cannot execute command: Cache has not been configured.", new Object[0]);
        } else {
            return this.executeInTempTable(cache, command, flags, list, affected, false);
        }
    }

    private it executeInTempDb(kic command, int flags, List<QueryParameter> list, int[] affected) throws Exception {
        // MemoryTempDB defaults to false, which uses the temp database connection and creates it
        // on first use. When true, the statement goes to session.f instead.
        if (!aaa.h.a("MemoryTempDB", false)) {
            mbc tempDb = this.session.e;
            if (tempDb == null) {
                tempDb = this.session.Q();
            }

            return this.executeInTempTable(tempDb, command, flags, list, affected, true);
        }

        return this.executeOnEngine(this.session.f, command, flags, list, affected);
    }

    private it executeOnEngine(fr engine, kic command, int flags, List<QueryParameter> list, int[] affected) throws Exception {
        affected[0] = -1;
        String table = this.normalizeName(command.getStatement().name);
        command.getStatement().name = table;
        it result = engine.a(command, list);
        if (result instanceof vwa) {
            affected[0] = result.getRecordsAffected();
        }

        return result;
    }

    public it executeInTempTable(mbc database, kic command, int flags, List<QueryParameter> list, int[] affected, boolean isTempDb) throws Exception {
        affected[0] = -1;
        // The command is changed in place to the normalized name before parameters and SQL are
        // prepared from it.
        String table = this.normalizeName(command.getStatement().name);
        command.getStatement().name = table;
        // the statement as written: its values' types make the columns of a table its INSERT creates
        kic written = kic.b(command.toSql());
        this.prepareParameters(command, list);
        String sql = database.a(kic.b(command.toSql()));
        database.e();

        try {
            if (isTempDb) {
                // LastResultInfo is never created here. If it is absent, the command must have e()
                // set.
                if (table.equalsIgnoreCase("LastResultInfo") && !database.c(table)) {
                    if (command.e() == null) {
                        throw ghc.a("ExecutionException", "There are no results to retrieve from the last results table.", new Object[0]);
                    }
                } else if (!database.c(table) && command.g() == null && command.e() == null) {
                    // the table does not exist yet in the temp database
                    if (!aaa.h.b("flexibleschema")) {
                        String createSql = "CACHE SCHEMA ONLY SELECT * FROM [" + table + "]";

                        try {
                            this.executeTransactional(database, kic.b(createSql), new ArrayList(), new int[1], false);
                        } catch (Exception e) {
                            this.session.a("Executed query: " + createSql + ". ", 0);
                            this.session.a("Temp database failed: " + ValueUtil.getMessage(e) + ".", 0);
                            throw ghc.a("ExecutionException", "Unable to create the table in the temp database. Detail: {0}", new Object[]{ValueUtil.getMessage(e)});
                        }
                    } else if (command.getInsert() != null) {
                        StringBuilder builder = new StringBuilder();
                        obc dialect = database.h();
                        builder.append("CREATE TABLE ").append(dialect.c(table)).append(" (");
                        boolean first = true;

                        for (QueryColumn column : written.getInsert().columns) {
                            if (!first) {
                                builder.append(", ");
                            }

                            String name = column.name;
                            String type = column.value.type == QbValueType.Number ? "double" : "text";
                            builder.append(dialect.c(name)).append(" ").append(type);
                            first = false;
                        }

                        builder.append(")");
                        database.a(builder.toString(), new ArrayList());
                    }
                }
            }

            // A result set keeps the connection open for the reader. Otherwise the connection is
            // released after the update.
            if (this.requiresServer(command, this.session)) {
                return rab.a(database, database.a(sql, flags, list));
            } else {
                affected[0] = database.a(sql, list);
                database.f();
                return rab.b();
            }
        } catch (Exception e) {
            this.session.a("Executed query: " + sql + ". ", 0);
            String prefix = isTempDb ? "Temp database failed: " : "Cache failed: ";
            this.session.a(prefix + ValueUtil.getMessage(e) + ".", 0);
            database.f();
            throw iq.a(e);
        }
    }

    // replaces literal values of the statement by named parameters
    private void prepareParameters(kic command, List<QueryParameter> list) throws Exception {
        tm table = null;
        if (command.getInsert() != null) {
            table = command.getInsert();
        } else if (command.getUpdate() != null) {
            table = command.getUpdate();
        } else if (command.getUpsert() != null) {
            table = command.getUpsert();
        }

        // Existing parameter names are collected so generated names never clash with them.
        List<String> names = new ArrayList<>();
        if (table != null) {
            for (int index = 0; index < list.size(); ++index) {
                names.add(list.get(index).name);
            }

            if (table.columns.size() > table.f().size()) {
                List columns = this.session.p(table.name);

                for (int index = 0; index < table.columns.size(); ++index) {
                    // Literals for which b() holds are left inline.
                    if (!table.columns.get(index).value.isParameter()) {
                        String dataType = "string";
                        String name = table.columns.get(index).name;

                        // The column's DataType comes from the session's column list. Without a
                        // match it stays "string".
                        for (QbDataRow row : (List<QbDataRow>) columns) {
                            if (!name.equalsIgnoreCase(row.getValue("ColumnName"))) {
                                continue;
                            }

                            if (!ValueUtil.isBlank(row.getValue("DataType"))) {
                                dataType = row.getValue("DataType");
                            }

                            break;
                        }

                        Object value = table.columns.get(index).value.text;
                        // Null literals stay inline. Every other literal becomes an @name
                        // identifier bound to a new parameter.
                        if (table.columns.get(index).value.type != QbValueType.Null) {
                            // Date and datetime values are converted through mkb before binding,
                            // and their parameter is marked "datetime".
                            if (!ValueUtil.isBlank(table.columns.get(index).value.text) && (dataType.equals("datetime") || dataType.equals("date"))) {
                                value = DateParser.parse(table.columns.get(index).value.text).format("yyyy-MM-dd HH:mm:ss");
                            }

                            String parameterName = this.uniqueName("param", names, index);
                            QueryParameter parameter = new QueryParameter(parameterName, value);
                            if (!ValueUtil.isBlank(table.columns.get(index).value.text) && (dataType.equals("datetime") || dataType.equals("date"))) {
                                parameter.dataType = "datetime";
                            }

                            list.add(parameter);
                            names.add(parameterName);
                            table.columns.get(index).value.text = "@" + parameterName;
                            table.columns.get(index).value.type = QbValueType.Identifier;
                        }
                    }
                }
            }
        }

    }

    private it createTempCache() throws Exception {
        mbc cache;
        // With AutoCache the session's main cache is reused; otherwise a fresh connection is
        // built.
        if (this.isAutoCacheEnabled()) {
            cache = this.session.b;
        } else {
            cache = new mbc(this.session.o(), this.session.p());
        }

        cache.e = this.session;
        if (this.session.F() > 10) {
            cache.d = false;
        }

        // Stored in session.c, which executeResultSet reads when not remote and AutoCache is off.
        this.session.c = cache;
        kic command = kic.b("CACHE WITH TRUNCATE " + this.currentCommand.u().t);
        int[] affected = new int[]{0};
        return this.executeTransactional(cache, command, this.parameters != null ? this.parameters : new ArrayList(), affected, false);
    }

    private it executeResultSet(int flags, List<QueryParameter> list, int[] affected) throws Exception {
        mbc cache;
        if (!this.isRemoteMode() && !this.isAutoCacheEnabled()) {
            cache = this.session.c;
        } else {
            cache = this.session.b;
        }

        try {
            cache.e();
            String table = this.currentCommand.t().f;
            ResultSet resultSet = cache.a(this.currentCommand.t().t, 0, this.parameters);

            // A failure in session.f for the table does not fail the query.
            try {
                this.session.f(table);
            } catch (Exception ignored) {
            }

            // On success the connection stays open inside the result. It is released only on
            // failure.
            return rab.a(cache, resultSet);
        } catch (Exception e) {
            cache.f();
            throw iq.a(e);
        }
    }

    private boolean isRemoteMode() {
        return this.session.B();
    }

    private it executeSystemTableQuery() throws Exception {
        mbc database = this.session.d;

        try {
            if (database != null) {
                database.e();
                this.session.aa();
                jy result = (jy) rab.a(database, database.a(this.currentCommand.s().t, 0, this.parameters));
                result.setMetaDataIsReliable(false);
                return result;
            }
        } catch (Exception e) {
            // On failure the system tables are dropped one by one, with errors ignored, before the
            // connection is released.
            String[] systemTables = new String[]{"asys_tables", "asys_tablecolumns", "asys_procedures", "asys_procedureparameters", "asys_constraints", "asys_constraintcolumns"};

            for (int index = 0; index < systemTables.length; ++index) {
                try {
                    database.d(systemTables[index]);
                } catch (Exception ignored) {
                }
            }

            database.f();
            throw iq.a(e);
        }

        return rab.b();
    }

    private boolean requiresServer(kic command, jo session) {
        // When ad() holds, every command counts as needing the server.
        if (session.ad()) {
            return true;
        } else {
            return command.getSelect() != null || command.o() != null || command.s() != null || command.t() != null;
        }
    }

    /**
     * Also replaces currentCommand and the session log object. Returns null when the table's
     * source is neither FROM_COLUMNS nor FROM_SCRIPTINFO.
     */
    public List<QbDataRow> getColumnMetadata(kic command) throws Exception {
        List columns = null;
        this.currentCommand = command;
        this.currentTable = command.getStatement().name;
        xed scripts = this.session.E();
        oib source = nia.a(this.session.f(), scripts, this.currentTable);
        this.session.al = new xpa(this.sessionId, command, this.parameters, this.session);
        if (source == oib.FROM_COLUMNS) {
            columns = this.session.p(this.currentTable);
        } else if (source == oib.FROM_SCRIPTINFO) {
            columns = this.session.g(this.currentTable);
        }

        return columns;
    }

    public List<QbDataRow> getTableMetadata(kic command) throws Exception {
        List columns = null;
        this.currentCommand = command;
        this.currentTable = command.getStatement().name;
        xed scripts = this.session.E();
        oib source = nia.a(this.session.f(), scripts, this.currentTable);
        this.session.al = new xpa(this.sessionId, command, this.parameters, this.session);
        if (source == oib.FROM_COLUMNS) {
            columns = this.session.b(this.currentTable, ccb.a.ADO_NET_SCHEMA);
        } else if (source == oib.FROM_SCRIPTINFO) {
            columns = this.session.g(this.currentTable);
        }

        return columns;
    }

    private String normalizeName(String name) {
        return nia.f(name);
    }

    private it executeOnSession() throws Exception {
        return this.session.a(this.currentCommand, this.parameters);
    }

    /**
     * "dual" counts only when IncludeDualTable is on, while any "sys_" prefix counts. Both checks
     * ignore case.
     */
    public static boolean isSystemQuery(jo session, kic command) {
        if (session.e("IncludeDualTable", false) && command.getSelect() != null && command.getSelect().name.toLowerCase().equals("dual")) {
            return true;
        } else {
            return command.getSelect() != null ? command.getSelect().name.toLowerCase().startsWith("sys_") : false;
        }
    }
}
