/*
 * Drives EstimateRequestHandler end to end against a QbStandIn server loaded once for the class
 * from stubs/company.xml. Each test gives the handler its inputs as name and value pairs, runs
 * them in mode 0 to add or mode 1 to update an estimate, and checks the rows the RequestContext
 * holds afterwards. The server lives for the whole class, so estimates added by one test stay
 * there for the rest, and tests take ids from their own results. Refusals are checked by message
 * text, which covers both the handler's own checks and status codes the server sends back.
 */
package EvleBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.QbStandIn;

/** Estimate requests run through EstimateRequestHandler against the QuickBooks stand-in. */
class EstimateRequestHandlerTest {
	/**
	 * Id of an estimate that comes with stubs/company.xml, not from a test's own add.
	 */
	static final String LINKED = "100-1100000000";
	static QbStandIn qb;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// One server for all tests, started before and stopped after them.
		qb = QbStandIn.start(0, Path.of("stubs/company.xml"));
	}

	@AfterAll
	static void stop() {
		qb.stop();
	}

	/**
	 * Inputs come in name, value pairs, so an odd count fails with an index error; url goes in
	 * first, so an input named url replaces it, which the https test depends on.
	 */
	static List<Map<String, String>> run(int mode, String... inputs) throws QbException {
		Map<String, String> in = new HashMap<>();
		in.put("url", qb.url());
		for (int i = 0; i < inputs.length; i += 2)
			in.put(inputs[i], inputs[i + 1]);
		RequestContext ctx = new RequestContext(in);
		new EstimateRequestHandler().execute(ctx, mode);
		return ctx.getRows();
	}

	/**
	 * Asserts the whole run fails with a QbException whose message contains the text, and shows
	 * the real message when it does not.
	 */
	static void refused(String message, int mode, String... inputs) {
		QbException e = assertThrows(QbException.class, () -> run(mode, inputs));
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	void addsAnEstimateWithLinesAndAGroup() throws Exception {
		// Expected amounts: 3 x 2.50 = 7.50, 2 x 4 = 8.00, -10% of the 8.00 before it = -0.80, the
		// kit at quantity 2 = 40.00, and 15.00 for installation, which add up to 69.70.
		List<Map<String, String>> rows = run(0, "customername", "Acme Corp", "referencenumber", "Q-1", "date", "05/06/2024",
				"itemname1", "Widget", "itemquantity1", "3", "itemrate1", "2.50", "itemdescription1", "Blue widgets", "itemclass1", "East",
				"itemservicedate1", "05/07/24", "itemtaxcode1", "TAX", "itemother11", "A1",
				// a trailing % is dropped from a rate
				"itemname2", "Gadget", "itemquantity2", "2", "itemrate2", "4%",
				// a rate percent line takes its amount from the line before, not from itemamount
				"itemname3", "Discount", "itemratepercent3", "-10", "itemamount3", "999",
				"itemgroup4", "Starter Kit", "itemquantity4", "2",
				"itemname5", "Installation", "itemamount5", "15");
		assertEquals(1, rows.size());
		Map<String, String> row = rows.get(0);
		assertNotNull(row.get("id"));
		assertEquals("Q-1", row.get("referencenumber"));
		assertEquals("Acme Corp", row.get("customername"));
		assertEquals("2024-05-06", row.get("date"));
		assertEquals("69.70", row.get("totalamount"));
		// itemcount counts the five input lines, while the result numbers the group's items as
		// lines of their own, which moves Installation to index 7.
		assertEquals("5", row.get("itemcount"));
		assertEquals("Blue widgets", row.get("itemdescription1"));
		assertEquals("East", row.get("itemclass1"));
		assertEquals("2024-05-07", row.get("itemservicedate1"));
		assertEquals("TAX", row.get("itemtaxcode1"));
		assertEquals("A1", row.get("itemother11"));
		assertEquals("7.50", row.get("itemamount1"));
		assertEquals("4", row.get("itemrate2"));
		assertEquals("8.00", row.get("itemamount2"));
		assertEquals("-0.80", row.get("itemamount3"));
		// the group line, then its two items
		assertEquals("Starter Kit", row.get("itemgroup4"));
		assertEquals("40.00", row.get("itemamount4"));
		// The kit holds 4 widgets per unit: quantity 2 gives 8, and 8 x 2.50 = 20.00 is half of
		// the group's 40.00.
		assertEquals("Widget", row.get("itemname5"));
		assertEquals("8", row.get("itemquantity5"));
		assertEquals("20.00", row.get("itemamount6"));
		assertEquals("15.00", row.get("itemamount7"));
	}

	@Test
	void updatesLinesByBehaviorAndDeletesAbsentLines() throws Exception {
		// Adds Widget 2 (5.00), Gadget 1 (10.00) and Installation 1 (40.00), so the update below
		// has line ids to name.
		Map<String, String> added = run(0, "customername", "Acme Corp", "itemname1", "Widget", "itemquantity1", "2",
				"itemname2", "Gadget", "itemquantity2", "1", "itemname3", "Installation", "itemquantity3", "1").get(0);
		String id = added.get("id");
		// Behavior names match in any case, as ADD, update and DELETE show.
		Map<String, String> row = run(1, "id", id,
				"item_behavior1", "ADD", "itemname1", "Widget", "itemquantity1", "4",
				// no amount: recomputed from the stored rate 2.50 and the new quantity
				"item_behavior2", "update", "itemlineid2", added.get("itemlineid1"), "itemquantity2", "6",
				"item_behavior3", "DELETE", "itemlineid3", added.get("itemlineid2"),
				"item_behavior4", "ADD", "itemgroup4", "Starter Kit", "itemquantity4", "1").get(0);
		// Result order: the updated Widget keeps its place (6 x 2.50 = 15.00), Gadget is gone,
		// Installation follows, then the new Widget (4 x 2.50 = 10.00) and the kit (20.00), for
		// 85.00 in all.
		assertEquals("4", row.get("itemcount"));
		assertEquals("15.00", row.get("itemamount1"));
		assertEquals("Installation", row.get("itemname2"));
		assertEquals("10.00", row.get("itemamount3"));
		assertEquals("20.00", row.get("itemamount4"));
		assertEquals("85.00", row.get("totalamount"));

		// only the lines named stay (a group is always kept); the group's quantity is updated
		row = run(1, "id", id, "deleteabsentlines", "EstimateLineItems",
				"item_behavior1", "UPDATE", "itemlineid1", added.get("itemlineid1"), "itemdescription1", "kept",
				"item_behavior2", "UPDATE", "itemlineid2", row.get("itemlineid4"), "itemquantity2", "2").get(0);
		// Installation and the second Widget were not named and are dropped; the kit at quantity 2
		// is 40.00, and 15.00 + 40.00 = 55.00.
		assertEquals("2", row.get("itemcount"));
		assertEquals("kept", row.get("itemdescription1"));
		assertEquals("40.00", row.get("itemamount2"));
		assertEquals("55.00", row.get("totalamount"));
	}

	@Test
	void updateRowsFindTheirLinesAndReferencesByNameReplaceTheLoadedOnes() throws Exception {
		Map<String, String> added = run(0, "customername", "Acme Corp", "itemname1", "Widget", "itemname2", "Gadget",
				"itemname3", "Installation", "itemname4", "Discount", "itemamount4", "1").get(0);
		// Customer and item given by name replace the references loaded with the estimate;
		// deleting the first two lines leaves Installation first and the former Discount line, now
		// Gadget, second.
		Map<String, String> row = run(1, "id", added.get("id"), "customername", "Bell Stores",
				"item_behavior1", "DELETE", "itemlineid1", added.get("itemlineid1"),
				"item_behavior2", "DELETE", "itemlineid2", added.get("itemlineid2"),
				"item_behavior3", "UPDATE", "itemlineid3", added.get("itemlineid4"), "itemname3", "Gadget").get(0);
		assertEquals("Bell Stores", row.get("customername"));
		assertEquals("Installation", row.get("itemname1"));
		assertEquals("Gadget", row.get("itemname2"));
		assertEquals("2", row.get("itemcount"));

		// 01-1100000000 is part of the one id named, 101-1100000000, and still absent; the kept line keeps its custom field
		row = run(1, "id", LINKED, "deleteabsentlines", "EstimateLineItems", "item_behavior1", "UPDATE", "itemlineid1", "101-1100000000").get(0);
		// An UPDATE row naming no fields leaves the line's stored custom fields in the result.
		assertEquals("1", row.get("itemcount"));
		assertEquals("<CustomFields><CustomField><Name>Finish</Name><Value>Oak</Value></CustomField></CustomFields>", row.get("itemcustomfields1"));
	}

	@Test
	void standInTaxesTaxableLinesAndResolvesListReferences() throws Exception {
		// Expected tax: only Gadget (10.00) carries taxcode TAX, and 8% of it is 0.80 on a 50.00
		// subtotal.
		Map<String, String> row = run(0, "customername", "Acme Corp", "taxitem", "State Tax", "class", "East", "termsid", "80000041-1100000000",
				"salesrep", "JS", "template", "Custom Estimate", "message", "Thank you",
				"itemname1", "Gadget", "itemtaxcode1", "TAX", "itemname2", "Installation", "itemtaxcode2", "NON",
				"itemoverrideaccount2", "Services", "iteminventorysitename2", "Main").get(0);
		assertEquals("50.00", row.get("subtotal"));
		assertEquals("8.0", row.get("taxpercent"));
		assertEquals("0.80", row.get("tax"));
		assertEquals("50.80", row.get("totalamount"));
		// References given by name come back with their ids, and terms given by id come back with
		// its name.
		assertEquals("80000040-1100000000|Net 30|80000050-1100000000|80000060-1100000000|80000070-1100000000|80000080-1100000000|80000090-1100000000|80000091-1100000000|80000100-1100000000|80000110-1100000000",
				String.join("|", row.get("classid"), row.get("terms"), row.get("salesrepid"), row.get("templateid"), row.get("messageid"), row.get("taxitemid"),
						row.get("itemtaxcodeid1"), row.get("itemtaxcodeid2"), row.get("itemoverrideaccountid2"), row.get("iteminventorysiteid2")));
		// A class name the server does not know makes it answer with status 3140, which reaches
		// the message.
		refused("3140", 0, "customername", "Acme Corp", "class", "Nowhere", "itemname1", "Widget");
	}

	@Test
	void updateRowErrorsStopTheRequest() {
		// Each call breaks one rule for update rows and must fail with that rule's message.
		refused("item_behavior must be specified", 1, "id", LINKED, "item_behavior2", "ADD", "itemname2", "Widget");
		refused("itemlineid must be specified", 1, "id", LINKED, "item_behavior1", "UPDATE", "itemquantity1", "2");
		refused("lineid nope can not be found", 1, "id", LINKED, "item_behavior1", "DELETE", "itemlineid1", "nope");
		// The table named in deleteabsentlines matches in lower case too; deleting the only line
		// kept would leave the estimate with none.
		refused("may not delete the last Line Item", 1, "id", LINKED, "deleteabsentlines", "estimatelineitems",
				"item_behavior1", "DELETE", "itemlineid1", "101-1100000000");
	}

	@Test
	void quickBooksRefusalsAndBadInputsReachTheCaller() {
		// Unknown customer or item names come back as status 3140; an id that is not there, text
		// that is no date, and a day the month does not have are refused too.
		refused("3140", 0, "customername", "Nobody", "itemname1", "Widget");
		refused("3140", 0, "customername", "Acme Corp", "itemname1", "Nothing");
		refused("did not find", 1, "id", "404-1");
		refused("Not a date", 0, "customername", "Acme Corp", "duedate", "tomorrow", "itemname1", "Widget");
		refused("Not a date", 0, "customername", "Acme Corp", "date", "02/30/2025", "itemname1", "Widget");
	}

	@Test
	void writesOneRowPerLineOrPerLinkedTransaction() throws Exception {
		// outputitem lineitem gives one row per line, group items included, with that line's
		// fields at index 1 and the estimate id on every row; items of a kit also carry its group
		// name.
		List<Map<String, String>> rows = run(0, "customername", "Bell Stores", "outputitem", "lineitem",
				"itemname1", "Widget", "itemgroup2", "Starter Kit", "itemquantity2", "1");
		assertEquals(4, rows.size());
		assertEquals(rows.get(0).get("id"), rows.get(3).get("id"));
		assertEquals("Starter Kit", rows.get(1).get("itemgroup1"));
		assertEquals("Widget", rows.get(2).get("itemname1"));
		assertEquals("Starter Kit", rows.get(2).get("itemgroup1"));
		assertEquals("Gadget", rows.get(3).get("itemname1"));

		// includelinkedtxns fetches the estimate's linked transactions, and outputitem linkedtxn
		// gives one row for each, its fields at index 1 beside the estimate's own fields.
		rows = run(1, "id", LINKED, "includelinkedtxns", "true", "outputitem", "linkedtxn");
		assertEquals(2, rows.size());
		assertEquals("200-1100000000", rows.get(0).get("transactionid1"));
		assertEquals("Invoice", rows.get(0).get("transactiontype1"));
		assertEquals("50.00", rows.get(0).get("transactionamount1"));
		assertEquals("SO-3", rows.get(1).get("transactionreferencenumber1"));
		assertEquals("E-100", rows.get(1).get("referencenumber"));
	}

	@Test
	void headerAndCustomFieldsRoundTrip() throws Exception {
		// istobeemailed yes comes back as true, and a custom field with an empty name is dropped
		// together with its value.
		Map<String, String> row = run(0, "customername", "Acme Corp", "memo", "Rush", "ponumber", "PO-9", "class", "East", "fob", "Dock",
				"other", "x", "terms", "Net 30", "duedate", "2024-06-01", "isactive", "false", "istobeemailed", "yes",
				"billingline1", "1 Main St", "billingcity", "Springfield", "shippingcity", "Shelbyville",
				"customfield_name1", "Color", "customfield_value1", "Red", "customfield_name2", "", "customfield_value2", "lost",
				"itemname1", "Widget").get(0);
		assertEquals("Rush", row.get("memo"));
		assertEquals("PO-9", row.get("ponumber"));
		assertEquals("East", row.get("class"));
		assertEquals("Dock", row.get("fob"));
		assertEquals("x", row.get("other"));
		assertEquals("Net 30", row.get("terms"));
		assertEquals("2024-06-01", row.get("duedate"));
		assertEquals("false", row.get("isactive"));
		assertEquals("true", row.get("istobeemailed"));
		assertEquals("1 Main St", row.get("billingline1"));
		assertEquals("Springfield", row.get("billingcity"));
		assertEquals("Shelbyville", row.get("shippingcity"));
		assertEquals("<CustomFields><CustomField><Name>Color</Name><Value>Red</Value></CustomField></CustomFields>", row.get("customfields"));
	}

	@Test
	void logsRequestAndResponseAndRecordsTheRequest() throws Exception {
		Path log = dir.resolve("qb.log"), record = dir.resolve("sent request.xml");
		run(0, "customername", "Acme Corp", "itemname1", "Widget", "logfile", log.toString(), "recordtofile", record.toString(),
				"customfield_name1", "Color", "includelinkedtxns", "true");
		// each request sent, then its own response
		String logged = Files.readString(log).replaceAll("(?s).*?(Add request:|Response:|<\\w+Rq>|<\\w+Rs(?= ))|.+", "$1 ").trim();
		assertEquals("Add request: <EstimateAddRq> Response: <EstimateAddRs Add request: <DataExtModRq> <EstimateQueryRq> Response: <DataExtModRs <EstimateQueryRs", logged);
		String recorded = Files.readString(record);
		// The recorded file holds the request XML as sent, with the customer given by FullName.
		assertTrue(recorded.contains("<EstimateAddRq><EstimateAdd><CustomerRef><FullName>Acme Corp</FullName></CustomerRef>") && recorded.contains("<DataExtModRq>"));
	}

	@Test
	void httpsPostsReuseTheCachedSocketFactory() {
		// port 0 refuses the connection, after the socket factory is taken
		String https = qb.url().replace("http:", "https:").replaceFirst(":\\d+/", ":0/");
		assertThrows(QbException.class, () -> run(0, "url", https, "customername", "Acme Corp"));
		// The first failed post has already filled TxnRequest.SSL_CACHE; assertSame after a second
		// post shows the factory is kept and reused, not built again per request.
		SSLSocketFactory factory = TxnRequest.SSL_CACHE.getSocketFactory();
		assertNotNull(factory);
		assertThrows(QbException.class, () -> run(0, "url", https, "customername", "Acme Corp"));
		assertSame(factory, TxnRequest.SSL_CACHE.getSocketFactory());
	}
}
