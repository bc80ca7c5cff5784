/*
 * Checks how QbSelectCriteria turns a parsed SELECT into the filter values of a QuickBooks query,
 * one key at a time. Each key is resolved against a QbRequestContext holding the statement, its
 * bound parameters, schema rows and a table info row. The tests cover which operators give start
 * and end values, how LIKE patterns become match types, which criterion wins when a column
 * repeats, how parameters bind, how selected columns are listed, and which queries are refused
 * with which code.
 */
package EvleBex;

import static EvleBex.TableQueryResolverTest.param;
import static EvleBex.TableQueryResolverTest.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class QbSelectCriteriaTest {
	/**
	 * The table info row names the table, and qbXML version 13.0 is set because the selected
	 * column list depends on it.
	 */
	private static QbRequestContext context(String sql, List<QbParameter> parameters, QbDataRow... rows) throws QbException {
		QbRequestContext c = new QbRequestContext(QueryStatement.parse(sql, true), parameters, Arrays.asList(rows),
				row("tablename", "Estimates"));
		c.settings.put("_temp_qbxmlversion", "13.0");
		return c;
	}

	private static void check(QbRequestContext context, String... keysAndResults) throws QbException {
		for (int i = 0; i < keysAndResults.length; i += 2) {
			// The key is the assertion message, so a failure names it.
			assertEquals(keysAndResults[i + 1], new QbSelectCriteria().resolve(keysAndResults[i], context), keysAndResults[i]);
		}
	}

	private static String where(String criteria, String key) throws QbException {
		return new QbSelectCriteria().resolve(key, context("SELECT * FROM Estimates WHERE " + criteria, null));
	}

	@Test
	void resolvesEveryKeyAndFallsBack() throws Exception {
		// Expected: > and >= give start values and < and <= end values; Date counts as TxnDate; an
		// Id column gives match type ID; a trailing % gives NameWithChildren and a leading one is
		// dropped; ParentName gains a colon; both delete types join with a comma.
		QbRequestContext c = context("SELECT * FROM Estimates WHERE TimeModified > '2024-01-01' AND TimeModified <= '2024-02-01' "
				+ "AND TxnDate >= '2024-01-05' AND Date < '2024-01-31' AND EntityId = '80-1' AND ItemName LIKE 'Wid%' "
				+ "AND ClassName = 'East' AND AccountName LIKE '%Bank' AND Balance >= 5 AND Balance < 100 AND RefNumber LIKE '%12%' "
				+ "AND ParentName LIKE 'Acme%' AND TxnDelType = 'Invoice' AND ListDelType = 'Customer' LIMIT 3", null);
		check(c, "QBStartModifiedDate", "2024-01-01", "QBEndModifiedDate", "2024-02-01", "QBStartTxnDate", "2024-01-05",
				"QBEndTxnDate", "2024-01-31", "QBEntity", "80-1", "QBEntityMatchType", "ID", "QBItem", "Wid",
				"QBItemMatchType", "NameWithChildren", "QBClass", "East", "QBClassMatchType", "Name", "QBAccount", "Bank",
				"QBAccountMatchType", "NameWithChildren", "QBMinBalance", "5", "QBMaxBalance", "100", "QBReferenceNumber", "12",
				"QBReferenceNumberMatchType", "CONTAINS", "QBName", "Acme:", "QBNameMatchType", "STARTSWITH",
				"QBDelType", "Invoice,Customer",
				// no value of its own: TableQueryResolver's names answer
				"QBTotalBalance", "", "Table", "Estimates", "Limit", "3");
		List<String> names = new QbSelectCriteria().listTableNames();
		assertTrue(names.containsAll(List.of("Table", "QBItemMatchType", "QBClassMatchType", "QBDelType")));
		// the Templates table gets no modified range and no name
		c = new QbRequestContext(c.query, null, List.of(), row("tablename", "Templates"));
		// Entity still resolves from the same query for Templates.
		check(c, "QBStartModifiedDate", "", "QBName", "", "QBEntity", "80-1");
	}

	@Test
	void matchTypesFromEqualsAndLikePatterns() throws Exception {
		// Each case holds the WHERE text, the expected QBNameMatchType and the expected QBName;
		// percent signs leave the value even under =, which stays EXACT.
		String[][] cases = { { "Name = '%x%'", "EXACT", "x" }, { "FullName LIKE '%x%'", "CONTAINS", "x" },
				{ "Name LIKE '%x'", "ENDSWITH", "x" }, { "Name LIKE 'x%'", "STARTSWITH", "x" }, { "Name LIKE 'x'", "EXACT", "x" },
				{ "ParentName = 'P:'", "STARTSWITH", "P:" } };
		for (String[] t : cases) {
			assertEquals(t[1], where(t[0], "QBNameMatchType"), t[0]);
			assertEquals(t[2], where(t[0], "QBName"), t[0]);
			// Each case is replayed on RefNumber; ParentName = 'P:' gave STARTSWITH, but RefNumber
			// = 'P:' is expected to give EXACT.
			String ref = t[0].replace("FullName", "Name").replace("ParentName = 'P:'", "RefNumber = 'P:'").replace("Name", "RefNumber");
			assertEquals(t[1].equals("STARTSWITH") && ref.contains("=") ? "EXACT" : t[1], where(ref, "QBReferenceNumberMatchType"), ref);
		}
		// Entity, Item and Class columns pick Name or ID by the column, and the WithChildren form
		// when the pattern ends in %.
		assertEquals("Name", where("Entity = 'A'", "QBEntityMatchType"));
		assertEquals("NameWithChildren", where("Entity LIKE 'A%'", "QBEntityMatchType"));
		assertEquals("IDWithChildren", where("ItemId LIKE '1%'", "QBItemMatchType"));
		assertEquals("ID", where("ClassId = '1'", "QBClassMatchType"));
	}

	@Test
	void firstCriterionWins() throws Exception {
		String criteria = "(Name = 'A' OR Name LIKE 'B%') AND TimeModified < '2024-03-01' AND TimeModified <= '2024-04-01' "
				+ "AND (Balance = 7 OR TxnDate > '2024-01-01') AND Date >= '2024-02-01' AND Balance = 8";
		// Expected: the first occurrence counts even inside an OR group, so Name = 'A' beats LIKE
		// 'B%', the first < gives the end date, and TxnDate > comes before Date >=.
		for (String[] t : new String[][] { { "QBName", "A" }, { "QBNameMatchType", "EXACT" }, { "QBEndModifiedDate", "2024-03-01" },
				{ "QBStartTxnDate", "2024-01-01" }, { "QBTotalBalance", "7" } }) {
			assertEquals(t[1], where(criteria, t[0]), t[0]);
		}
	}

	@Test
	void parametersBoundFromTheContext() throws Exception {
		QbRequestContext c = context("SELECT * FROM Estimates WHERE Name LIKE @n AND TimeModified > @from AND Balance <= @missing "
				+ "AND RefNumber = @none", new ArrayList<>(List.of(param("@n", "%Acme%"), param("FROM", "2024-01-01"), param("none", null))));
		check(c, "QBName", "Acme", "QBNameMatchType", "CONTAINS", "QBStartModifiedDate", "2024-01-01",
				"QBMaxBalance", "@missing", "QBReferenceNumber", "@none");
	}

	@Test
	void selectedColumnsFromSchemaRows() throws Exception {
		QbDataRow[] rows = { row("ColumnName", "ID", "other:selectcolumnname", "TxnID"),
				row("ColumnName", "Customer", "other:selectcolumnname", "CustomerRef,TxnID", "normalized", "true"),
				row("ColumnName", "Memo", "other:selectcolumnname", "Memo", "other:columnname", "14", "normalized", "true"),
				row("ColumnName", "Secret", "other:selectcolumnname", "Secret", "ishidden", "true", "normalized", "true"),
				row("ColumnName", "Amount", "other:selectcolumnname", "Amount", "normalized", "true") };
		QbRequestContext c = context("SELECT Memo, SUM(amount), customer, ID, Memo, 'x' FROM Estimates", null, rows);
		// schema order, the version floor of Memo, names split and kept once
		check(c, "QBSelectedColumns", "TxnID,CustomerRef,Amount");
		c.settings.put("_temp_qbxmlversion", "14.0");
		check(c, "QBSelectedColumns", "TxnID,CustomerRef,Memo,Amount");
		c = context("SELECT * FROM Estimates", null, rows);
		// A plain * lists nothing; starselectmode then lists every non-hidden column that passes
		// the version check, and normalizeschema keeps only rows marked normalized, so TxnID
		// arrives through Customer's list and ID's row drops out.
		check(c, "QBSelectedColumns", "");
		c.settings.put("starselectmode", "SelectIndividualColumns");
		check(c, "QBSelectedColumns", "TxnID,CustomerRef,Amount");
		c.settings.put("normalizeschema", "true");
		check(c, "QBSelectedColumns", "CustomerRef,TxnID,Amount");
	}

	@Test
	void onlyEqualsAndLikeOnNameColumns() throws Exception {
		// Greater-than and not-equal on a name or reference column fail with code
		// QBQueryValidation.
		for (String[] t : new String[][] { { "Name > 'A'", "QBNameMatchType" }, { "RefNumber <> '1'", "QBReferenceNumberMatchType" } }) {
			QbException e = assertThrows(QbException.class, () -> where(t[0], t[1]));
			assertEquals("QBQueryValidation", e.getCode());
		}
		// a match type already found to the left ends the search; QBName skips other operators
		assertEquals("EXACT", where("Name = 'A' AND Name > 'B'", "QBNameMatchType"));
		assertEquals("B", where("Name > 'A' AND Name = 'B'", "QBName"));
	}

	@Test
	void validateQueryAcceptsOnlyListedColumns() throws Exception {
		// Columns inside OR groups are checked too; a column outside the list fails with code
		// QueryValidation and is named in the message.
		assertEquals("", where("Name = 'A' AND (TimeModified > '1' OR RefNumber = '2')", "QBValidateQuery"));
		QbException e = assertThrows(QbException.class, () -> where("Name = 'A' AND Memo = 'x'", "QBValidateQuery"));
		assertEquals("QueryValidation", e.getCode());
		assertTrue(e.getMessage().contains(" Memo is not recognized"));
	}

	@Test
	void tableInfoIsRequired() throws Exception {
		// With no table info row, even a plain key fails with code 500.
		QbRequestContext c = new QbRequestContext(QueryStatement.parse("SELECT * FROM Estimates", true), null, List.of(), null);
		assertEquals("500", assertThrows(QbException.class, () -> new QbSelectCriteria().resolve("QBName", c)).getCode());
	}
}
