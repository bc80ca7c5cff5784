/*
 * Runs SQL through QueryExecutor the way a session does, against a fresh QbStandIn server per
 * test. session() builds a Session from setting pairs, run() makes a new executor for each
 * statement and gives it the session's provider and parameters, and rows() flattens a result to
 * text. Some tests change state kept outside any session, Session.cachedTables and the
 * ProviderCapabilities properties, so start() clears the first and stop() resets the second. The
 * tests cover selects finished locally, system tables, writes, the cache and its transactions,
 * temp tables, auto-caching, updategrams, result sets and pass-through.
 */
package EvleBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.QbStandIn;

/** SQL run through QueryExecutor as a session joins it, against the QuickBooks stand-in. */
class QueryExecutorTest {
	QbStandIn qb;
	@TempDir
	Path dir;
	QueryExecutor executor;

	@BeforeEach
	void start() throws Exception {
		qb = QbStandIn.start(0, Path.of("stubs/company.xml"));
		// Session.cachedTables is static and outlives sessions, so without this one test's cache
		// records would carry into the next.
		Session.cachedTables.clear();
	}

	@AfterEach
	void stop() {
		qb.stop();
		// Tests switch these provider-wide properties; putting them back after each test keeps
		// later tests on a disk temp database with joins supported.
		ProviderCapabilities.INSTANCE.properties.setProperty("MemoryTempDB", "false");
		ProviderCapabilities.INSTANCE.properties.setProperty("IsJoinSupport", "true");
	}

	Session session(String... settings) {
		Map<String, String> map = new HashMap<>();
		map.put("URL", qb.url());
		for (int i = 0; i < settings.length; i += 2)
			map.put(settings[i], settings[i + 1].replace("$dir", dir.toString()));
		return new Session(map);
	}

	QueryResult run(Session session, String sql, Object... params) throws Exception {
		// The field keeps the last executor, so tests can read rowsAffected and metadata of the
		// statement just run.
		executor = new QueryExecutor(session);
		executor.provider = session.provider;
		List<QueryParameter> list = new ArrayList<>();
		for (int i = 0; i < params.length; i += 2)
			list.add(new QueryParameter((String) params[i], params[i + 1]));
		executor.setParameters(list);
		return executor.execute(SqlCommand.of(sql));
	}

	/** The rows as "a|b" texts, numbers without a fraction of zero. */
	List<String> rows(Session session, String sql, Object... params) throws Exception {
		QueryResult result = run(session, sql, params);
		List<String> out = new ArrayList<>();
		while (result.moveNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < result.getColumnCount(); i++)
				sb.append(i > 0 ? "|" : "").append(String.valueOf(result.getValue(i)).replaceAll("\\.0+$", ""));
			out.add(sb.toString());
		}
		result.close();
		return out;
	}

	void refused(String message, Session session, String sql) {
		// Any exception type counts; only the message text is checked.
		Exception e = assertThrows(Exception.class, () -> rows(session, sql));
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	void selectsFromQuickBooksAndFinishesLocally() throws Exception {
		Session s = session("Logfile", "$dir/log.txt", "Verbosity", "3");
		// The server starts with one estimate, E-100, totalling 110.
		assertEquals(List.of("100-1100000000|E-100|Bell Stores|110"), rows(s, "SELECT ID, ReferenceNumber, CustomerName, TotalAmount FROM Estimates"));
		// Q-2 (4 widgets) and Q-3 (1 gadget) total 10 each, which the GROUP BY below sums to 20
		// for Acme Corp.
		run(s, "INSERT INTO Estimates (CustomerName, ReferenceNumber, Date, ItemName1, ItemQuantity1) VALUES ('Acme Corp', 'Q-2', '2024-05-02', 'Widget', 4)");
		run(s, "INSERT INTO Estimates (CustomerName, ReferenceNumber, Date, ItemName1, ItemQuantity1) VALUES ('Acme Corp', 'Q-3', '2024-06-02', 'Gadget', 1)");
		// the WHERE goes to QuickBooks as filters, and is finished locally
		assertEquals(List.of("Q-3", "Q-2"), rows(s, "SELECT ReferenceNumber FROM Estimates WHERE ReferenceNumber LIKE @ref AND Date >= '2024-05-01' ORDER BY ReferenceNumber DESC", "ref", "Q%"));
		String log = Files.readString(dir.resolve("log.txt"));
		// The log shows LIKE 'Q%' sent as a STARTSWITH filter and Date >= as the start of a
		// transaction date range.
		assertTrue(log.contains("<TxnDateRangeFilter><FromTxnDate>2024-05-01</FromTxnDate></TxnDateRangeFilter><RefNumberFilter><MatchCriterion>STARTSWITH</MatchCriterion><RefNumber>Q</RefNumber>"), log);
		// no filter that could drop a row the WHERE keeps: none from an OR, none of a LIKE with _; other columns are finished locally
		assertEquals(List.of("E-100", "Q-3"), rows(s, "SELECT ReferenceNumber FROM Estimates WHERE Date < '2024-04-01' OR ReferenceNumber = @ref ORDER BY ReferenceNumber", "ref", "Q-3"));
		assertEquals(List.of("E-100"), rows(s, "SELECT ReferenceNumber FROM Estimates WHERE ReferenceNumber LIKE '_-10_' AND TotalAmount > 100"));
		// A pattern with % in the middle is still finished locally, keeping only Q-3 of the Q
		// rows.
		assertEquals(List.of("Q-3"), rows(s, "SELECT ReferenceNumber FROM Estimates WHERE ReferenceNumber LIKE 'Q%3'"));
		assertEquals(List.of("Q-3"), rows(s, "SELECT e.ReferenceNumber FROM Estimates e WHERE e.Date >= '2024-06-01'"));
		assertEquals(List.of("E-100"), rows(s, "SELECT ReferenceNumber AS [When] FROM Estimates LIMIT 1"));
		assertEquals(List.of("Acme Corp|2|20", "Bell Stores|1|110"), rows(s, "SELECT CustomerName, COUNT(*) AS n, SUM(TotalAmount) AS total FROM Estimates GROUP BY CustomerName ORDER BY CustomerName"));
		// LIMIT 1 with OFFSET 1 asks the server for 2 rows, as the MaxReturned check shows.
		assertEquals(List.of("Q-2"), rows(s, "SELECT ReferenceNumber FROM Estimates LIMIT 1 OFFSET 1"));
		assertTrue(Files.readString(dir.resolve("log.txt")).contains("<MaxReturned>2</MaxReturned>"));
		// On the line item view, LIMIT 3 is not sent as MaxReturned.
		rows(s, "SELECT ItemName FROM EstimateLineItems LIMIT 3");
		assertFalse(Files.readString(dir.resolve("log.txt")).contains("<MaxReturned>3<"));
		// E-100 has two lines, 30 and 80, which make its 110.
		assertEquals(List.of("E-100|Gadget|30", "E-100|Installation|80"),
				rows(s, "SELECT e.ReferenceNumber, l.ItemName, l.ItemAmount FROM Estimates e JOIN EstimateLineItems l ON e.ID = l.ID WHERE e.CustomerName = 'Bell Stores' ORDER BY l.ItemName"));
		// a criteria column QuickBooks does not know is refused when it answers alone, and joins where the provider cannot join
		refused("not recognized as a valid criteria column", session("LocalProcessing", "false"), "SELECT * FROM Estimates WHERE Memo = 'x'");
		ProviderCapabilities.INSTANCE.properties.setProperty("IsJoinSupport", "false");
		// With joins switched off at the provider, a join fails with code 402.
		assertEquals("402", assertThrows(QbException.class, () -> rows(s, "SELECT * FROM Estimates e JOIN EstimateLineItems l ON e.ID = l.ID")).getCode());
	}

	@Test
	void answersSystemTablesAndDualFromTheSession() throws Exception {
		Session s = session("IncludeDualTable", "true");
		// sys_tables lists Estimates as a table and EstimateLineItems as a view.
		assertEquals(List.of("EstimateLineItems|VIEW", "Estimates|TABLE"), rows(s, "SELECT TableName, TableType FROM sys_tables ORDER BY TableName"));
		assertEquals(List.of("ItemLineId|string"), rows(s, "SELECT ColumnName, DataType FROM sys_tablecolumns WHERE TableName = 'EstimateLineItems' LIMIT 1"));
		// asys_tablecolumns answers like sys_tablecolumns, and the join of both system tables
		// counts the same 15 view columns.
		assertEquals(List.of("15"), rows(s, "SELECT COUNT(*) FROM asys_tablecolumns WHERE TableName = @t", "t", "EstimateLineItems"));
		assertEquals(List.of("15"), rows(s, "SELECT COUNT(*) FROM sys_tables t JOIN sys_tablecolumns c ON t.TableName = c.TableName WHERE t.TableType = 'VIEW'"));
		assertEquals(List.of("X"), rows(s, "SELECT dummy FROM dual"));
		// Without IncludeDualTable, dual is looked up as a table definition file and not found.
		refused("[dual.rsd] was not found", session(), "SELECT dummy FROM dual");
		// executor is the one the last run() left, so these metadata calls work on the same
		// session.
		assertEquals("ReferenceNumber", executor.getColumnMetadata(SqlCommand.of("SELECT * FROM Estimates")).get(1).getValue("ColumnName"));
		assertEquals("VIEW", executor.getTableMetadata(SqlCommand.of("SELECT * FROM EstimateLineItems")).get(0).getValue("TABLE_TYPE"));
	}

	@Test
	void writesEstimatesThroughTheProvider() throws Exception {
		Session s = session();
		// LastResultInfo#TEMP has nothing until a write returns rows.
		refused("no results to retrieve", s, "SELECT * FROM LastResultInfo#TEMP");
		QueryResult added = run(s, "INSERT INTO Estimates (CustomerName, ReferenceNumber, ItemName1, ItemQuantity1, ItemRate1) VALUES (@c, 'Q-5', 'Widget', 2, 3)", "c", "Acme Corp");
		assertEquals(1, executor.rowsAffected[0]);
		assertTrue(added.moveNext());
		String id = (String) added.getValue(0);
		// TotalAmount is column 15 of the written row; 2 x 3 gives 6.00, returned as text.
		assertEquals("TotalAmount", added.getColumnName(15));
		assertEquals("6.00", added.getValue(15));
		assertEquals(List.of(id + "|Q-5"), rows(s, "SELECT ID, ReferenceNumber FROM LastResultInfo#TEMP"));
		run(s, "UPDATE Estimates SET Memo = 'Rush', ReferenceNumber = 'Q-6' WHERE ID = @id", "id", id);
		assertEquals(1, executor.rowsAffected[0]);
		// Memo changed and the total is still 6, so updating header fields kept the lines.
		assertEquals(List.of("Rush|6"), rows(s, "SELECT Memo, TotalAmount FROM Estimates WHERE ReferenceNumber = 'Q-6'"));
		// A view refuses updates, an unknown ID finds nothing, and DROP TABLE is a statement the
		// server cannot run.
		refused("Views cannot be updated", s, "UPDATE EstimateLineItems SET ItemName = 'Gadget' WHERE ID = 'x'");
		refused("did not find a matching object", s, "UPDATE Estimates SET Memo = 'x' WHERE ID = 'none'");
		refused("QuickBooks cannot run [DROP TABLE Estimates]", s, "DROP TABLE Estimates");
	}

	@Test
	void cachesQueryRowsWithItsOptions() throws Exception {
		Session s = session("CacheLocation", "$dir/cache.db");
		run(s, "CACHE SELECT * FROM Estimates");
		// rowsAffected counts the one estimate copied.
		assertEquals(1, executor.rowsAffected[0]);
		run(s, "INSERT INTO Estimates (CustomerName, ReferenceNumber) VALUES ('Acme Corp', 'Q-7')");
		// With no option, the named cache table gets the new row beside the old, giving E-100 and
		// Q-7.
		run(s, "CACHE [Estimates] SELECT ID, ReferenceNumber FROM Estimates WHERE ReferenceNumber = 'Q-7'");
		assertEquals(List.of("E-100", "Q-7"), rows(s, "SELECT ReferenceNumber FROM Estimates#CACHE ORDER BY ReferenceNumber"));
		run(s, "CACHE [Estimates] WITH TRUNCATE SELECT * FROM Estimates WHERE ReferenceNumber = 'E-100'");
		// WITH TRUNCATE empties the table first, leaving E-100 alone with its 110.
		assertEquals(List.of("E-100|110"), rows(s, "SELECT ReferenceNumber, TotalAmount FROM Estimates#CACHE"));
		run(s, "CACHE [Estimates] MERGE SELECT * FROM Estimates");
		run(s, "CACHE [Estimates] MERGE SELECT * FROM Estimates");
		// MERGE twice over both estimates leaves 2 rows, so a merge matches rows already there
		// instead of adding them again.
		assertEquals(List.of("2"), rows(s, "SELECT COUNT(*) FROM Estimates#CACHE"));
		// a write's rows go into the cache table when it is there
		run(s, "CACHE [Estimates] INSERT INTO Estimates (CustomerName, ReferenceNumber) VALUES ('Bell Stores', 'Q-8')");
		assertEquals(1, executor.rowsAffected[0]);
		assertEquals(List.of("E-100", "Q-7", "Q-8"), rows(s, "SELECT ReferenceNumber FROM Estimates#CACHE ORDER BY ReferenceNumber"));
		// Naming a cache table that does not exist still runs the insert but makes no table, as
		// the hasTable check below shows.
		run(s, "CACHE [Absent] INSERT INTO Estimates (CustomerName) VALUES ('Bell Stores')");
		run(s, "CACHE [Index] SELECT e.ReferenceNumber, l.ItemAmount FROM Estimates e JOIN EstimateLineItems l ON e.ID = l.ID");
		// A cached join keeps the aliased columns under their plain names.
		assertEquals(List.of("E-100|30", "E-100|80"), rows(s, "SELECT * FROM Index#CACHE WHERE ItemAmount < 100 ORDER BY ItemAmount"));
		assertFalse(s.cache.hasTable("Absent"));
		// the merge key makes a second plain copy fail on the rows it has; the errors are gathered, the new row stays
		refused("Failed to cache row [2]", s, "CACHE [Estimates] CONTINUE ON ERROR SELECT * FROM Estimates");
		// Count 4: E-100, Q-7, Q-8 and the Bell Stores row from the Absent insert, added while the
		// three already cached failed.
		assertEquals(List.of("4"), rows(s, "SELECT COUNT(*) FROM Estimates#CACHE"));
		assertTrue(Session.cachedTables.get("estimates").isUnusable(), "a failed load cannot serve queries");
		run(s, "CACHE [Lines] SCHEMA ONLY SELECT * FROM EstimateLineItems");
		// SCHEMA ONLY makes the table and copies no rows.
		assertEquals(List.of("0"), rows(s, "SELECT COUNT(*) FROM Lines#CACHE"));
		run(s, "CACHE [Lines] RENAME TO [Lines2] SELECT ItemLineId, ItemName FROM EstimateLineItems WHERE ReferenceNumber = 'E-100'");
		// RENAME TO moves the table; columns the new copy did not select, such as ItemAmount, stay
		// null.
		assertEquals(List.of("Gadget|null", "Installation|null"), rows(s, "SELECT ItemName, ItemAmount FROM Lines2#CACHE ORDER BY ItemName"));
		run(s, "CACHE [Lines2] DROP SELECT ItemLineId, ItemName FROM EstimateLineItems");
		// DROP rebuilds the table from the new select, so only its two columns remain.
		assertEquals(List.of("ItemLineId", "ItemName"), List.of(run(s, "SELECT * FROM Lines2#CACHE").getColumnNames()));
		// A CACHE with no statement after the table is invalid, and without CacheLocation both
		// writing and reading the cache fail.
		refused("Invalid query [CACHE [Estimates]]", s, "CACHE [Estimates]");
		refused("Cache has not been configured", session(), "CACHE SELECT * FROM Estimates");
		refused("Cache has not been configured", session(), "SELECT * FROM Estimates#CACHE");
	}

	@Test
	void runsNamedCacheTransactions() throws Exception {
		Session s = session("CacheLocation", "$dir/cache.db");
		run(s, "CACHE BEGIN TRANSACTION t1");
		// Open transaction names compare without case, so T1 clashes with t1.
		refused("Transaction [T1] is already open", s, "CACHE BEGIN TRANSACTION T1");
		run(s, "CACHE [Copy] TRANSACTION t1 SELECT * FROM Estimates");
		run(s, "CACHE ROLLBACK TRANSACTION t1");
		// Rollback removes the table the transaction made.
		refused("no such table", s, "SELECT * FROM Copy#CACHE");
		run(s, "CACHE BEGIN TRANSACTION t1");
		run(s, "CACHE [Copy] TRANSACTION t1 SELECT * FROM Estimates");
		run(s, "CACHE COMMIT TRANSACTION t1");
		assertEquals(List.of("E-100"), rows(s, "SELECT ReferenceNumber FROM Copy#CACHE"));
		// A committed name is closed, and COMMIT without a name is refused.
		refused("The transaction [t1] does not exist", s, "CACHE COMMIT TRANSACTION t1");
		refused("Transaction Id was missing", s, "CACHE COMMIT");
	}

	@Test
	void keepsTempTablesInTheTempDatabase() throws Exception {
		Session s = session();
		run(s, "INSERT INTO Estimates#TEMP (CustomerName, Memo, Date) VALUES ('Acme Corp', @memo, NULL)", "memo", "first");
		run(s, "INSERT INTO Estimates#TEMP (CustomerName, Date) VALUES ('Bell Stores', '05/06/2024')");
		// made from the first INSERT's columns; a date is bound in the schema's form
		assertEquals(List.of("Acme Corp|first|null", "Bell Stores|null|2024-05-06 00:00:00"),
				rows(s, "SELECT CustomerName, Memo, Date FROM Estimates#TEMP ORDER BY CustomerName"));
		// a number value makes a number column
		run(s, "INSERT INTO Foo#TEMP (Name, Qty) VALUES ('a', 100)");
		run(s, "INSERT INTO Foo#TEMP (Name, Qty) VALUES ('b', 40)");
		// Qty holds numbers, so 40 sorts before 100 and Qty > 20 compares by value.
		assertEquals(List.of("b|40", "a|100"), rows(s, "SELECT Name, Qty FROM Foo#TEMP WHERE Qty > 20 ORDER BY Qty"));
		run(s, "DELETE FROM Estimates#TEMP WHERE CustomerName = 'Acme Corp'");
		// DELETE on a temp table reports the one row it removed.
		assertEquals(1, executor.rowsAffected[0]);
		run(s, "DROP TABLE Estimates#TEMP");
		refused("no such table", s, "SELECT * FROM Estimates#TEMP");
		// the memory temp engine, when the provider says so
		ProviderCapabilities.INSTANCE.properties.setProperty("MemoryTempDB", "true");
		run(s, "INSERT INTO Notes#TEMP (Note) VALUES ('kept')");
		assertEquals(List.of("kept"), rows(s, "SELECT Note FROM Notes#TEMP"));
		// With the memory engine on, Notes must not be in s.tempDb.
		assertNull(s.tempDb.hasTable("Notes") ? "in the temp database" : null);
	}

	@Test
	void autoCachesIndexesAndServesTheQueryCache() throws Exception {
		Session s = session("CacheLocation", "$dir/cache.db", "AutoCache", "true", "QueryCache", "true", "AutoIndex", "TRUE", "IndexLocation", "$dir/index.db");
		// executor is still null in a new test instance, so a fresh executor checks that nothing
		// is cached yet.
		assertFalse(executor == null ? new QueryExecutor(s).isCached("Estimates") : false);
		assertEquals(1, rows(s, "SELECT * FROM Estimates").size());
		// AutoCache copied the selected table into the cache.
		assertTrue(executor.isCached("Estimates"));
		assertEquals(List.of("E-100"), rows(s, "SELECT ReferenceNumber FROM Estimates#CACHE"));
		// With IndexLocation set, the list of cached tables sits in the index database, read here
		// through a session whose cache is that file.
		assertEquals(List.of("Estimates"), rows(session("CacheLocation", "$dir/index.db"), "SELECT TableName FROM cached_tables#CACHE"));
		// now answered from the cache: a new estimate is not seen
		run(s, "INSERT INTO Estimates (CustomerName) VALUES ('Acme Corp')");
		assertEquals(1, rows(s, "SELECT * FROM Estimates").size());
		// QueryCache answers the repeat from the cache and records one hit.
		assertEquals(1, s.cacheStats.hits);
		// its rows are not copied into the cache again
		assertEquals(1, rows(s, "SELECT * FROM Estimates WHERE CustomerName = 'Bell Stores'").size());
		// RESET CACHE with a number keeps Estimates cached here, while a bare RESET CACHE clears
		// it.
		run(s, "RESET CACHE 3600");
		assertTrue(executor.isCached("Estimates"));
		run(s, "RESET CACHE");
		assertFalse(executor.isCached("Estimates"));
		// Once cleared, the query is refused with a message naming CachePartial=True, and the hit
		// count reads 0.
		refused("CachePartial=True", s, "SELECT ReferenceNumber FROM Estimates");
		assertEquals(0, s.cacheStats.hits);
		assertFalse(executor.isProviderClosed());
		// Closing the session closes the provider the executor used.
		s.close();
		assertTrue(executor.isProviderClosed());
		// A new session with CachePartial true gets rows again and sees both estimates.
		assertEquals(2, rows(session("CacheLocation", "$dir/cache.db", "AutoCache", "true", "CachePartial", "true"), "SELECT ID FROM Estimates").size());
	}

	static String sync(String before, String after) {
		// An empty before with an after inserts, before and after together update, and a before
		// alone deletes.
		return "<sync><before>" + before + "</before><after>" + after + "</after></sync>";
	}

	@Test
	void appliesUpdategrams() throws Exception {
		Session s = session("EnableMultipleSyncs", "true");
		run(s, "<updategram>" + sync("", "<Estimates CustomerName='Acme Corp' ReferenceNumber='U-1' ItemName1='Widget'/>") + "</updategram>");
		String id = rows(s, "SELECT ID FROM Estimates WHERE ReferenceNumber = 'U-1'").get(0);
		// a bulk sync fills Estimates#Temp and applies it in one statement
		QueryResult bulk = run(s, "<updategram>" + sync("", "<Estimates CustomerName='Acme Corp' ReferenceNumber='U-2'/><Estimates CustomerName='Bell Stores' ReferenceNumber='U-3'/>")
				+ sync("<Estimates ID='" + id + "'/>", "<Estimates ID='" + id + "' Memo='changed'/>") + "</updategram>");
		// the bulk rows count once, the single update once
		assertEquals(3, bulk.getRecordsAffected());
		assertEquals(List.of("U-1|changed", "U-2|null", "U-3|null"), rows(s, "SELECT ReferenceNumber, Memo FROM Estimates WHERE ReferenceNumber LIKE 'U%' ORDER BY ReferenceNumber"));
		// a bulk sync takes every column of its rows, line items too
		run(s, "<updategram>" + sync("", "<Estimates CustomerName='Acme Corp' ReferenceNumber='BD-1' ItemName1='Widget' ItemQuantity1='2'/><Estimates CustomerName='Acme Corp' ReferenceNumber='BD-2' Memo='side door'/>") + "</updategram>");
		// BD-1's two widgets make 5; BD-2 has no lines and totals 0.
		assertEquals(List.of("BD-1|null|5", "BD-2|side door|0"), rows(s, "SELECT ReferenceNumber, Memo, TotalAmount FROM Estimates WHERE ReferenceNumber LIKE 'BD%' ORDER BY ReferenceNumber"));
		run(s, "<updategram>" + sync("<Estimates ID='" + id + "' ReferenceNumber='U-1'/>", "") + "</updategram>");
		assertEquals(List.of("U-2", "U-3"), rows(s, "SELECT ReferenceNumber FROM Estimates WHERE ReferenceNumber LIKE 'U%' ORDER BY ReferenceNumber"));
		// Two syncs: the first inserts an unknown customer, the second deletes b while updating a.
		String two = "<updategram>" + sync("", "<Estimates CustomerName='Nobody'/>") + sync("<Estimates ID='a'/><Estimates ID='b'/>", "<Estimates ID='a' Memo='x'/>") + "</updategram>";
		// Without EnableMultipleSyncs the second sync is refused; with it, each error carries its
		// sync number.
		refused("Multiple sync blocks", session(), two);
		refused("Sync[1]: 3140", s, two);
		refused("Sync[2]: Mixing bulk operation types is not supported.", s, two);
	}

	@Test
	void runsResultSetsRemoteAndTempConnectionCommands() throws Exception {
		Session s = session();
		run(s, "OPEN RESULTSET SELECT ID, ReferenceNumber FROM Estimates");
		// A result set opened by one statement is read by a later FETCH RESULTSET.
		assertEquals(List.of("E-100"), rows(s, "FETCH RESULTSET SELECT ReferenceNumber FROM Estimates"));
		// remote: SQL runs as it is on the cache database
		Session remote = session("CacheLocation", "$dir/cache.db", "Remote", "true", "TranslateSql", "true");
		run(remote, "CREATE TABLE Estimates (ID TEXT, ReferenceNumber TEXT)");
		run(remote, "INSERT INTO Estimates (ID, ReferenceNumber) VALUES ('r1', 'R-1')");
		assertEquals(1, executor.rowsAffected[0]);
		// Bracketed names and IN lists also run on the remote path.
		assertEquals(List.of("R-1"), rows(remote, "SELECT ReferenceNumber FROM [Estimates]"));
		assertEquals(List.of("R-1"), rows(remote, "SELECT ReferenceNumber FROM Estimates WHERE ID IN ('r1', 'r2')"));
		// a session temp connection takes every statement
		Session temp = session("TempConnection", "$dir/temp.db");
		run(temp, "CREATE TABLE Notes (Note TEXT)");
		run(temp, "INSERT INTO Notes (Note) VALUES ('n')");
		assertEquals(List.of("n"), rows(temp, "SELECT * FROM Notes"));
		QueryExecutor other = new QueryExecutor(remote);
		// executionMode 2 on an executor of the remote session makes a select fail with code 450.
		other.executionMode = 2;
		other.provider = remote.provider;
		QbException e = assertThrows(QbException.class, () -> other.execute(SqlCommand.of("SELECT * FROM Estimates")));
		assertEquals("450", e.getCode());
		// a statement that was not understood fails as such, unless its kind is unknown or it is passed through
		refused("Expected a name but found 'FROM'", s, "SELECT FROM");
		// An unknown statement kind goes to the server and fails there; with PassThrough even an
		// unparsable SELECT does.
		refused("QuickBooks cannot run [FOO BAR]", s, "FOO BAR");
		refused("QuickBooks cannot run [SELECT FROM]", session("PassThrough", "true"), "SELECT FROM");
		// Statements split at semicolons run in order and the last select's rows come back, while
		// a semicolon inside quotes stays part of the value.
		assertEquals(List.of("9"), rows(session("PassThrough", "true"), "CREATE TABLE Pans#TEMP (Size TEXT); INSERT INTO Pans#TEMP (Size) VALUES ('9'); SELECT Size FROM Pans#TEMP"));
		assertEquals(List.of("b;"), rows(s, "INSERT INTO Estimates#TEMP (Memo) VALUES ('b;'); SELECT Memo FROM Estimates#TEMP"));
	}
}
