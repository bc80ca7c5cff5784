/*
 * Drives TableQueryResolver.resolve by name against statements parsed in strict mode, asserting
 * the exact text each name yields. Each QueryContext joins a parsed statement, an optional
 * parameter list and schema rows built by row, and some tests also set options or mode before
 * resolving. Resolving can change the context: a FROM sub-select is swapped in by the first
 * "Query" call, so the order of names passed to check matters.
 */
package EvleBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TableQueryResolverTest {
	private final TableQueryResolver resolver = new TableQueryResolver();

	/**
	 * Takes alternating key and value strings into one schema row; an odd count throws
	 * ArrayIndexOutOfBoundsException on the missing value.
	 */
	static QbDataRow row(String... keysAndValues) {
		Map<String, String> values = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new QbDataRow(values);
	}

	static QueryParameter param(String name, Object value) {
		return new QueryParameter(name, value);
	}

	private QueryContext context(String sql, List<QueryParameter> parameters, QbDataRow... rows) throws QbException {
		// The true flag selects the strict parse that throws SyntaxError, as syntaxErrors shows;
		// the rows become the schema the resolver reads column types from.
		return new QueryContext(QueryStatement.parse(sql, true), parameters, Arrays.asList(rows));
	}

	private void check(QueryContext context, String... namesAndResults) throws QbException {
		for (int i = 0; i < namesAndResults.length; i += 2) {
			// The resolved name is passed as the failure message, so a failing assertion reports
			// which name went wrong.
			assertEquals(namesAndResults[i + 1], resolver.resolve(namesAndResults[i], context), namesAndResults[i]);
		}
	}

	@Test
	void writesTheStatementInBothDialects() throws Exception {
		QueryContext c = context("select Name, [Total Amount] as t, count(*), 'x' from Estimates e where Name like 'A''s%' "
				+ "and (Amount >= -10 or Ref = @r) and Memo is not null order by Name desc", null);
		// "Query" uppercases keywords and adds AS before the table alias; "MSQuery" also brackets
		// every identifier, aliases included, while literals, count(*) and @r stay as written.
		check(c, "Query", "SELECT Name, [Total Amount] AS t, count(*), 'x' FROM Estimates AS e WHERE Name LIKE 'A''s%' "
				+ "AND (Amount >= -10 OR Ref = @r) AND Memo IS NOT NULL ORDER BY Name DESC",
				"MSQuery", "SELECT [Name], [Total Amount] AS [t], count(*), 'x' FROM [Estimates] AS [e] WHERE [Name] LIKE 'A''s%' "
				+ "AND ([Amount] >= -10 OR [Ref] = @r) AND [Memo] IS NOT NULL ORDER BY [Name] DESC",
				"AliasedQuery", "e");
		// a FROM sub-select replaces the query on the first call, which resolves to nothing
		c = context("SELECT * FROM (SELECT Name FROM Estimates WHERE ID = 1) AS x", null);
		// Both checks must run in this order: the first replaces the statement and gives "", the
		// second gives the inner select.
		check(c, "Query", "", "Query", "SELECT Name FROM Estimates WHERE ID = 1");
	}

	@Test
	void bulkStatementsNameTheirTempSelect() throws Exception {
		String select = " SELECT Cust, Ref FROM [Estimates#Temp]";
		// Each row is the statement head, the name that yields its trailing SELECT, and the
		// expected BulkOperationColumns; DELETE has no column list, so its bulk columns come from
		// the select's own columns.
		String[][] cases = { { "INSERT INTO Estimates (Customer, RefNumber)", "InsertSelect", "[Customer],[RefNumber]" },
				{ "UPSERT INTO Estimates (Customer, RefNumber)", "UpsertSelect", "[Customer],[RefNumber]" },
				{ "UPDATE Estimates (Customer, RefNumber)", "UpdateSelect", "[Customer],[RefNumber]" },
				{ "DELETE FROM Estimates", "DeleteSelect", "[Cust],[Ref]" } };
		for (String[] t : cases) {
			QueryContext c = context(t[0] + select, null);
			check(c, "Query", t[0] + select, t[1], select.trim(), "TempSelectTable", "Estimates#Temp", "Table", "Estimates",
					"BulkOperationColumns", t[2], "TempTableColumns", "[Cust],[Ref]");
		}
		// A VALUES insert has no temp select, so every bulk name gives "" while "Query" still
		// returns the text unchanged.
		check(context("INSERT INTO Estimates (Customer, Memo) VALUES ('Acme', @m)", null), "InsertSelect", "",
				"TempSelectTable", "", "BulkOperationColumns", "", "Query", "INSERT INTO Estimates (Customer, Memo) VALUES ('Acme', @m)");
	}

	@Test
	void selectColumnsKeepEachNameOnce() throws Exception {
		QueryContext c = context("SELECT Name, 'x', SUM(Amount), ROUND(Total, Rate), Name, Amount, Rate FROM Estimates", null);
		// Only functions named in QueryOptions stay whole: SUM(Amount) is kept, the unlisted ROUND
		// gives up its arguments Total and Rate, the literal 'x' is dropped, and the later Name
		// and Rate are skipped as repeats, leaving first-seen order.
		c.options = new QueryOptions("sum");
		check(c, "SelectColumns", "Name,SUM(Amount),Total,Rate,Amount");
		c = context("SELECT upper(trim(Cust)), Total, round(abs(Total), Places) FROM Estimates", null);
		c.options = new QueryOptions("upper", "trim", "round", "abs");
		// Listed functions nest whole with spaces after commas removed, so Places appears only
		// inside round and is not added on its own.
		check(c, "SelectColumns", "upper(trim(Cust)),Total,round(abs(Total),Places)");
		// With no column name in the list, the result falls back to "*".
		check(context("SELECT 1 FROM Estimates", null), "SelectColumns", "*");
	}

	@Test
	void criteriaInlineFoundParameters() throws Exception {
		// Parameters match by name regardless of case (AMT against @amt) and the alias n maps back
		// to Name; the string column's value is quoted and the double's is not, while a
		// null-valued parameter stays as @ref.
		QueryContext c = context("SELECT Name AS n, Amount FROM Estimates WHERE n = @name AND (Amount > @amt OR Memo IS NULL OR Ref = @ref)",
				new ArrayList<>(List.of(param("name", "Acme"), param("AMT", "10"), param("ref", null))),
				row("ColumnName", "Name", "SystemDataType", "string"), row("ColumnName", "Amount", "SystemDataType", "double"));
		// Every comparison and every AND/OR gets its own parentheses, nesting from the left; the q
		// form differs only by bracketing columns.
		check(c, "Criteria", "(Name = 'Acme') AND (((Amount > 10) OR (Memo IS NULL)) OR (Ref = @ref))",
				"Criteriaq", "([Name] = 'Acme') AND ((([Amount] > 10) OR ([Memo] IS NULL)) OR ([Ref] = @ref))");
	}

	@Test
	void criteriaTempDbWritesDateTimeAndBooleanLiterals() throws Exception {
		// These schema rows use the DataType key, where the previous test used SystemDataType.
		QueryContext c = context("SELECT * FROM Estimates WHERE TxnDate >= '03/01/2024' AND StartTime < '10:30' AND IsActive = 'yes' "
				+ "AND Name = @n AND Shipped = TxnDate",
				null, row("ColumnName", "TxnDate", "DataType", "date"), row("ColumnName", "StartTime", "DataType", "time"),
				row("ColumnName", "IsActive", "DataType", "bool"), row("ColumnName", "Shipped", "DataType", "datetime"));
		// '03/01/2024' is read month first into midnight of 2024-03-01, a bare time is placed on
		// 1970-01-01, 'yes' becomes 1, and a parameter or a column-to-column comparison is left as
		// is.
		check(c, "CriteriaTempDB", "((((([TxnDate] >= TIMESTAMP('2024-03-01 00:00:00')) AND ([StartTime] < TIME('1970-01-01 10:30:00')))"
				+ " AND ([IsActive] = 1)) AND ([Name] = @n)) AND ([Shipped] = [TxnDate]))");
		// the literal in the tree is left as it was
		check(c, "Query", "SELECT * FROM Estimates WHERE TxnDate >= '03/01/2024' AND StartTime < '10:30' AND IsActive = 'yes' "
				+ "AND Name = @n AND Shipped = TxnDate");
		// a literal that is no date fails, rather than leaving the criteria out
		QueryContext bad = context("SELECT * FROM Estimates WHERE TxnDate >= 'soon'", null, row("ColumnName", "TxnDate", "DataType", "date"));
		assertEquals("Not a date: soon", assertThrows(QbException.class, () -> resolver.resolve("CriteriaTempDB", bad)).getMessage());
	}

	@Test
	void clausesLimitAndOffset() throws Exception {
		QueryContext c = context("SELECT Customer, SUM(Total) FROM Estimates GROUP BY Customer, Class ORDER BY Customer, Total DESC LIMIT 10 OFFSET 20", null);
		// An ORDER BY item with no direction gets ASC, and Limit and Offset give the bare numbers
		// as text.
		check(c, "OrderBy", "Customer ASC, Total DESC", "OrderByq", "[Customer] ASC, [Total] DESC", "GroupBy", "Customer, Class",
				"GroupByq", "[Customer], [Class]", "Limit", "10", "Offset", "20");
		// A clause that is absent gives an empty string, not null.
		check(context("SELECT * FROM Estimates", null), "Limit", "", "Offset", "", "OrderBy", "");
		// The q forms drop the o. qualifier before bracketing the column.
		check(context("SELECT o.Cust FROM Estimates o GROUP BY o.Cust ORDER BY o.Total DESC", null), "OrderByq", "[Total] DESC",
				"GroupByq", "[Cust]");
	}

	@Test
	void parameterLists() throws Exception {
		QueryParameter a = param("a", 1);
		a.dataType = "int";
		QueryParameter b = param("b", null);
		b.dataType = "string";
		// A null value is written as nothing, so the two values join as "1,"; a null parameter
		// list gives "" for names and values alike.
		check(context("SELECT * FROM Estimates", List.of(a, b)), "ParameterNames", "a,b", "ParameterValues", "1,",
				"ParameterDataTypes", "int,string");
		check(context("SELECT * FROM Estimates", null), "ParameterNames", "", "ParameterValues", "");
	}

	@Test
	void tableJoinsAndSchemaOnly() throws Exception {
		String sql = "SELECT * FROM Estimates AS e JOIN Customers AS c ON e.CustomerId = c.ID LEFT JOIN Items ON e.ItemId = Items.ID";
		// The statement was written with "left outer", yet "Query" gives the plain LEFT form;
		// JoinTable lists the joined tables in order, leaving out the main table.
		QueryContext c = context(sql.replace("LEFT", "left outer"), null);
		check(c, "Query", sql, "Table", "Estimates", "IsJoin", "true", "JoinTable", "Customers,Items", "IsSchemaOnly", "false");
		c = context("DELETE FROM Estimates WHERE ID = '5'", null);
		// Setting mode to 2 is what turns IsSchemaOnly true here.
		c.mode = 2;
		// With no join, JoinTable gives the text "false" rather than an empty string, and a name
		// the resolver does not know gives "".
		check(c, "Table", "Estimates", "IsJoin", "false", "JoinTable", "false", "IsSchemaOnly", "true", "Unknown", "");
	}

	@Test
	void nullUpdates() throws Exception {
		String sql = "UPDATE Estimates SET Memo = NULL, Ref = @r, Cust = @c, Other = 'x', Rate = @rate WHERE ID = '1'";
		QueryContext c = context(sql, List.of(param("r", null), param("rate", "2")));
		// Memo is set to NULL, @r has a null value and @c is not supplied at all, so all three are
		// listed; Other has a literal and @rate has a value.
		check(c, "NullUpdates", "Memo,Ref,Cust", "Query", sql, "Table", "Estimates");
	}

	@Test
	void syntaxErrors() throws Exception {
		for (String sql : new String[] { "SELEC x FROM t", "SELECT a FROM t WHERE a ! 1", "SELECT a FROM t WHERE b = 'x",
				"INSERT INTO t (a, b) VALUES (1)", "SELECT a FROM t LIMIT x", "SELECT a FROM t extra words" }) {
			// The strict parse must reject each statement with the SyntaxError code, while the
			// lenient parse below accepts it and gives back the same text from toSql.
			QbException e = assertThrows(QbException.class, () -> QueryStatement.parse(sql, true), sql);
			assertEquals("SyntaxError", e.getCode());
			assertEquals(sql, QueryStatement.parse(sql, false).toSql());
		}
	}
}
