/*
 * Builds, sends and reads back qbXML for a QuickBooks estimate, which it keeps as DOM elements in
 * a private document: a header element and a separate list of line elements. Setters write text at
 * element paths through set and node. buildRequest then emits the header and lines in the fixed
 * HEADER and LINE order, inside an Add or Mod request. load, send and query post over HTTP(S)
 * through exchange, which throws on an Error status; post then replaces the header and lines with
 * the answer's last EstimateRet through read. A usual cycle is buildRequest, send, then
 * buildFollowUp and, when it returns true, send again.
 */
package EvleBex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One estimate as QuickBooks holds it: header fields, line items and line groups, linked
 * transactions and custom fields, kept as the qbXML elements of its EstimateRet. It is written as
 * an EstimateAddRq or EstimateModRq, posted to the QuickBooks URL, and read back from the answer.
 */
public class TxnRequest {
	/**
	 * Every element and request name is built from this prefix, e.g. EstimateRet, EstimateLineRet,
	 * EstimateAddRq, EstimateQueryRq.
	 */
	private static final String TYPE = "Estimate";
	/** Header and line elements in the order qbXML writes them. */
	private static final String[] HEADER = { "TxnID", "EditSequence", "CustomerRef", "ClassRef", "TemplateRef", "TxnDate", "RefNumber", "BillAddress", "ShipAddress",
			"IsActive", "PONumber", "TermsRef", "DueDate", "SalesRepRef", "FOB", "ItemSalesTaxRef", "Memo", "CustomerMsgRef", "IsToBeEmailed", "IsTaxIncluded",
			"CustomerSalesTaxCodeRef", "Other", "ExchangeRate" };
	/**
	 * Used for group lines too, hence ItemGroupRef; line elements not named here are never sent.
	 */
	private static final String[] LINE = { "TxnLineID", "ItemRef", "ItemGroupRef", "Desc", "Quantity", "UnitOfMeasure", "OverrideUOMSetRef", "Rate", "RatePercent",
			"ClassRef", "Amount", "InventorySiteRef", "ServiceDate", "SalesTaxCodeRef", "MarkupRate", "MarkupRatePercent", "OverrideItemAccountRef", "Other1", "Other2" };
	/**
	 * Child order inside any ...Ref element that write emits: ListID before FullName.
	 */
	private static final String[] REF = { "ListID", "FullName" };
	/** Option names that stand for header elements; other options are kept as given. */
	private static final String[][] OPTIONS = { { "FOB", "FOB" }, { "Other", "Other" }, { "ClassName", "ClassRef/FullName" }, { "ClassId", "ClassRef/ListID" },
			{ "TemplateName", "TemplateRef/FullName" }, { "TemplateId", "TemplateRef/ListID" }, { "ExchangeRate", "ExchangeRate" }, { "IsTaxIncluded", "IsTaxIncluded" },
			{ "IsToBeEmailed", "IsToBeEmailed" }, { "BillingAddress", "BillAddress" }, { "ShippingAddress", "ShipAddress" }, { "SalesTaxPercentage", "SalesTaxPercentage" },
			{ "TimeCreated", "TimeCreated" }, { "TimeModified", "TimeModified" }, { "TransactionNumber", "TxnNumber" }, { "EditSequence", "EditSequence" },
			{ "CustomerSalesTaxId", "CustomerSalesTaxCodeRef/ListID" }, { "CustomerSalesTaxName", "CustomerSalesTaxCodeRef/FullName" } };
	/** Line options: LineItems[i].InventorySiteId, LineItems.OverrideUOMSetName[i] and the like. */
	private static final Pattern LINE_OPTION = Pattern.compile("LineItems(?:\\[(\\d+)\\])?\\.(\\w+?)(Id|Name)(?:\\[(\\d+)\\])?");
	/** The socket factory of https posts, kept for the one SslConfig they use, with certificates checked (secure). */
	static final SslSocketFactoryCache SSL_CACHE = new SslSocketFactoryCache();
	/**
	 * A single config shared by all instances; socketFactory checks the cache against this same
	 * object.
	 */
	private static final SslConfig SSL_CONFIG = new SslConfig();

	/**
	 * Every request of this instance is posted here; an https URL gets the cached socket factory.
	 */
	private final String url;
	/**
	 * Owner of the header and of every line; elements from a parsed answer or a group string are
	 * imported into it first, since DOM nodes cannot be appended across documents.
	 */
	private final Document doc;
	/**
	 * Starts as an empty EstimateRet and is replaced whole by read after each post; it holds
	 * header fields and LinkedTxn children but never lines.
	 */
	private Element header;
	/**
	 * Each entry is an EstimateLineRet or EstimateLineGroupRet; read builds a new list from each
	 * answer.
	 */
	private List<Element> lines = new ArrayList<>();
	/**
	 * Names that map to no element, such as RecordToFile and IncludeLinkedTxns, which send and
	 * buildFollowUp read.
	 */
	private final Map<String, String> options = new HashMap<>();
	/**
	 * Insertion order is kept, so DataExtModRq requests go out in the order fields were added;
	 * adding a name again replaces its value in place.
	 */
	private final Map<String, String> customFields = new LinkedHashMap<>();
	/**
	 * No custom field is written until markCustomFields sets this.
	 */
	private boolean customFieldsMarked;
	private String customFieldsOwner;
	/**
	 * Set by buildRequest, buildFollowUp, query and delete but not by load; send posts this text,
	 * so buildRequest or buildFollowUp must run before send.
	 */
	private String requestText;
	private String responseText;
	/**
	 * Set by buildFollowUp; when true, send appends to the record file instead of truncating it.
	 */
	private boolean followUp;

	public TxnRequest(String url) throws QbException {
		this.url = url;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new QbRequestException(e);
		}
		// A new instance starts with an empty header and no lines.
		header = doc.createElement(TYPE + "Ret");
	}

	/** "Name=value" sets an option, "Name" reads it. */
	public String option(String option) {
		// Example: "ClassName=Retail" sets ClassRef/FullName on the header and returns "Retail";
		// "Memo=x" is in neither OPTIONS nor the line pattern, so it goes to the options map and
		// not to the Memo element.
		int eq = option.indexOf('=');
		String name = eq < 0 ? option : option.substring(0, eq);
		String value = eq < 0 ? null : option.substring(eq + 1);
		Element target = header;
		String path = null;
		Matcher m = LINE_OPTION.matcher(name);
		if (m.matches()) {
			target = lines.get(Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(4)));
			// The lazy \w+? lets Id or Name end the match, so OverrideUOMSetName becomes
			// OverrideUOMSetRef/FullName.
			path = m.group(2) + "Ref/" + (m.group(3).equals("Id") ? "ListID" : "FullName");
		}
		// OPTIONS names never start with LineItems, so a match here leaves target as the header.
		for (String[] o : OPTIONS)
			if (o[0].equals(name))
				path = o[1];
		// Other names are stored and read back as given; reading one never set returns null.
		if (path == null) {
			if (value != null)
				options.put(name, value);
			return options.get(name);
		}
		if (value != null)
			set(target, path, value);
		// Read back after any set, so the call returns the stored text, or the child XML for an
		// address.
		return text(target, path);
	}

	/**
	 * Getters return null when the element is absent; setters create any missing elements along
	 * the path.
	 */
	public String getTxnId() { return text(header, "TxnID"); }
	public String getRefNumber() { return text(header, "RefNumber"); }
	public void setReferenceNumber(String v) { set(header, "RefNumber", v); }
	public String getCustomerId() { return text(header, "CustomerRef/ListID"); }
	/**
	 * Through set, setting the id removes any FullName under CustomerRef and setting the name
	 * removes the ListID, so the last call wins; the other Ref setters behave alike.
	 */
	public void setCustomerId(String v) { set(header, "CustomerRef/ListID", v); }
	public String getCustomerName() { return text(header, "CustomerRef/FullName"); }
	public void setCustomerName(String v) { set(header, "CustomerRef/FullName", v); }
	public String getTxnDate() { return text(header, "TxnDate"); }
	public void setTxnDate(String v) { set(header, "TxnDate", v); }
	public String getDueDate() { return text(header, "DueDate"); }
	public void setDueDate(String v) { set(header, "DueDate", v); }
	public String getTerms() { return text(header, "TermsRef/FullName"); }
	public void setTerms(String v) { set(header, "TermsRef/FullName", v); }
	public String getTermsId() { return text(header, "TermsRef/ListID"); }
	public void setTermsId(String v) { set(header, "TermsRef/ListID", v); }
	public String getMemo() { return text(header, "Memo"); }
	public void setMemo(String v) { set(header, "Memo", v); }
	public String getTaxItemName() { return text(header, "ItemSalesTaxRef/FullName"); }
	public void setTaxItemName(String v) { set(header, "ItemSalesTaxRef/FullName", v); }
	public String getTaxItemId() { return text(header, "ItemSalesTaxRef/ListID"); }
	public void setTaxItemId(String v) { set(header, "ItemSalesTaxRef/ListID", v); }
	public boolean isActive() { return ValueUtil.toBoolean(text(header, "IsActive"), true); }
	/**
	 * Stores the text "true" or "false".
	 */
	public void setActive(boolean v) { set(header, "IsActive", String.valueOf(v)); }
	public String getPoNumber() { return text(header, "PONumber"); }
	public void setPoNumber(String v) { set(header, "PONumber", v); }
	public String getMessage() { return text(header, "CustomerMsgRef/FullName"); }
	public void setMessage(String v) { set(header, "CustomerMsgRef/FullName", v); }
	public String getMessageId() { return text(header, "CustomerMsgRef/ListID"); }
	public void setMessageId(String v) { set(header, "CustomerMsgRef/ListID", v); }
	public String getSalesRep() { return text(header, "SalesRepRef/FullName"); }
	public void setSalesRep(String v) { set(header, "SalesRepRef/FullName", v); }
	public String getSalesRepId() { return text(header, "SalesRepRef/ListID"); }
	public void setSalesRepId(String v) { set(header, "SalesRepRef/ListID", v); }
	/**
	 * Gives the address's child elements as serialized XML, not plain text.
	 */
	public String getBillAddress() { return text(header, "BillAddress"); }
	public String getSubtotal() { return text(header, "Subtotal"); }
	public String getSalesTaxTotal() { return text(header, "SalesTaxTotal"); }
	public String getTotalAmount() { return text(header, "TotalAmount"); }
	/** The element names of the transaction's kind, which its line groups are read with. */
	public String getDefaults() { return TYPE; }

	public int getItemCount() { return lines.size(); }
	/**
	 * A new line is a plain EstimateLineRet appended at the end; setItemGroupId or
	 * setItemGroupName turns it into a group line.
	 */
	public void addLineItem() { lines.add(doc.createElement(TYPE + "LineRet")); }
	/**
	 * Lines after i shift down one index.
	 */
	public void removeLineItem(int i) { lines.remove(i); }
	public void clearItems() { lines.clear(); }
	/** The line's own element, which holds its custom fields (and, for a group, its items). */
	public Element getItemCustomFields(int i) { return lines.get(i); }

	/** Puts a line group, written by LineItemGroup.getValue(), in place of line i. */
	public void setLinkedItemName(int i, String group) throws QbException {
		// group must be one well-formed XML element; it is parsed, imported into doc and renamed,
		// dropping its own element name, and a parse failure is thrown as QbRequestException.
		lines.set(i, (Element) doc.renameNode(doc.importNode(parse(group), true), null, TYPE + "LineGroupRet"));
	}

	/**
	 * Every per-line getter and setter goes through these two, so an index out of range throws
	 * from lines.get.
	 */
	private String line(int i, String path) { return text(lines.get(i), path); }
	private void line(int i, String path, String v) { set(lines.get(i), path, v); }

	public String getLineItemId(int i) { return line(i, "TxnLineID"); }
	public void setLineId(int i, String v) { line(i, "TxnLineID", v); }
	public String getItemId(int i) { return line(i, "ItemRef/ListID"); }
	public void setItemId(int i, String v) { line(i, "ItemRef/ListID", v); }
	public String getItemName(int i) { return line(i, "ItemRef/FullName"); }
	public void setItemName(int i, String v) { line(i, "ItemRef/FullName", v); }
	public String getItemGroupId(int i) { return line(i, "ItemGroupRef/ListID"); }
	/**
	 * group runs first so the line is renamed before the ref is written; buildRequest then writes
	 * it as EstimateLineGroupAdd or EstimateLineGroupMod.
	 */
	public void setItemGroupId(int i, String v) { group(i); line(i, "ItemGroupRef/ListID", v); }
	public String getItemGroupName(int i) { return line(i, "ItemGroupRef/FullName"); }
	public void setItemGroupName(int i, String v) { group(i); line(i, "ItemGroupRef/FullName", v); }
	public String getItemDescription(int i) { return line(i, "Desc"); }
	public void setItemDescription(int i, String v) { line(i, "Desc", v); }
	public String getItemQuantity(int i) { return line(i, "Quantity"); }
	public void setItemQuantity(int i, String v) { line(i, "Quantity", v); }
	public String getItemUOM(int i) { return line(i, "UnitOfMeasure"); }
	public void setItemUOM(int i, String v) { line(i, "UnitOfMeasure", v); }
	public String getItemRate(int i) { return line(i, "Rate"); }
	public void setItemRate(int i, String v) { line(i, "Rate", v); }
	public String getItemRatePercent(int i) { return line(i, "RatePercent"); }
	public void setItemRatePercent(int i, String v) { line(i, "RatePercent", v); }
	public String getItemAmount(int i) { return line(i, "Amount"); }
	public void setItemAmount(int i, String v) { line(i, "Amount", v); }
	public String getItemClass(int i) { return line(i, "ClassRef/FullName"); }
	public void setItemClass(int i, String v) { line(i, "ClassRef/FullName", v); }
	public String getItemClassId(int i) { return line(i, "ClassRef/ListID"); }
	public void setItemClassId(int i, String v) { line(i, "ClassRef/ListID", v); }
	public String getItemServiceDate(int i) { return line(i, "ServiceDate"); }
	public void setItemServiceDate(int i, String v) { line(i, "ServiceDate", v); }
	public String getItemOverrideAccount(int i) { return line(i, "OverrideItemAccountRef/FullName"); }
	public void setItemOverrideAccount(int i, String v) { line(i, "OverrideItemAccountRef/FullName", v); }
	public String getItemOverrideAccountId(int i) { return line(i, "OverrideItemAccountRef/ListID"); }
	public void setItemOverrideAccountId(int i, String v) { line(i, "OverrideItemAccountRef/ListID", v); }
	public String getItemTaxCode(int i) { return line(i, "SalesTaxCodeRef/FullName"); }
	public void setItemTaxCode(int i, String v) { line(i, "SalesTaxCodeRef/FullName", v); }
	public String getItemTaxCodeId(int i) { return line(i, "SalesTaxCodeRef/ListID"); }
	public void setItemTaxCodeId(int i, String v) { line(i, "SalesTaxCodeRef/ListID", v); }
	public String getItemOther1(int i) { return line(i, "Other1"); }
	public void setItemOther1(int i, String v) { line(i, "Other1", v); }
	public String getItemOther2(int i) { return line(i, "Other2"); }
	public void setItemOther2(int i, String v) { line(i, "Other2", v); }
	public String getItemMarkupRate(int i) { return line(i, "MarkupRate"); }
	public void setItemMarkupRate(int i, String v) { line(i, "MarkupRate", v); }
	public String getItemMarkupRatePercent(int i) { return line(i, "MarkupRatePercent"); }
	public void setItemMarkupRatePercent(int i, String v) { line(i, "MarkupRatePercent", v); }

	/** A line that names an item group is a group line. */
	private void group(int i) {
		// renameNode may return the same node or a new one, so the result is stored back into the
		// list either way.
		lines.set(i, (Element) doc.renameNode(lines.get(i), null, TYPE + "LineGroupRet"));
	}

	/**
	 * getElementsByTagName searches all of header's descendants in document order; read has taken
	 * the lines out of header, so only header-level LinkedTxn elements count, and an index past
	 * the count gives null.
	 */
	private Element link(int i) { return (Element) header.getElementsByTagName("LinkedTxn").item(i); }
	public int getTxnLinkCount() { return header.getElementsByTagName("LinkedTxn").getLength(); }
	public String getTransactionId(int i) { return text(link(i), "TxnID"); }
	public String getTransactionType(int i) { return text(link(i), "TxnType"); }
	public String getTransactionDate(int i) { return text(link(i), "TxnDate"); }
	public String getTransactionReferenceNumber(int i) { return text(link(i), "RefNumber"); }
	public String getTransactionLinkType(int i) { return text(link(i), "LinkType"); }
	public String getTransactionAmount(int i) { return text(link(i), "Amount"); }

	/** Marks the custom fields to be written to the transaction with this id (an add's new id when null). */
	public void markCustomFields(String txnId) {
		customFieldsMarked = true;
		// With a null id, buildFollowUp uses getTxnId at that moment, which after an add has been
		// sent is the id from the answer.
		customFieldsOwner = txnId;
	}

	public void addCustomField(String name, String value) {
		customFields.put(name, value);
	}

	public String getRequestText() { return requestText; }
	public String getResponseText() { return responseText; }

	/** Reads the estimate with this id, with its lines. */
	public void load(String txnId) throws QbException {
		// On success post replaces the header and lines with the returned estimate.
		post(envelope("<" + TYPE + "QueryRq><TxnID>" + escape(txnId) + "</TxnID><IncludeLineItems>true</IncludeLineItems></" + TYPE + "QueryRq>"));
	}

	/** Writes the add request, or for an update the mod request, from the fields set so far. */
	public void buildRequest(boolean update) {
		// Example: false on a one-line estimate gives EstimateAddRq holding EstimateAdd, the
		// header elements, then one EstimateLineAdd, all inside the envelope.
		String kind = update ? "Mod" : "Add";
		StringBuilder sb = new StringBuilder("<" + TYPE + kind + "Rq><" + TYPE + kind + ">");
		// Only HEADER names are written, so answer-only elements such as Subtotal or LinkedTxn are
		// dropped; TxnID and EditSequence go out whenever present, for Add as for Mod.
		write(sb, header, HEADER);
		for (Element l : lines) {
			// EstimateLineRet becomes EstimateLineAdd or EstimateLineMod, and EstimateLineGroupRet
			// becomes EstimateLineGroupAdd or EstimateLineGroupMod.
			String name = l.getTagName().replace("Ret", kind);
			sb.append('<').append(name).append('>');
			write(sb, l, LINE);
			sb.append("</").append(name).append('>');
		}
		requestText = envelope(sb.append("</" + TYPE + kind + "></" + TYPE + kind + "Rq>").toString());
	}

	/** Sends the request, recording it to the RecordToFile file first (after the request sent before it, if any). */
	public void send() throws QbException {
		// The request is recorded before the post, so it is on file even if the post then fails.
		if (options.get("RecordToFile") != null) {
			try {
				// Double quotes are removed from the path; CREATE with TRUNCATE_EXISTING starts
				// the file afresh for a first request, and APPEND adds a follow-up after the
				// request before it.
				Files.writeString(Path.of(options.get("RecordToFile").replace("\"", "")), requestText, StandardOpenOption.CREATE,
						followUp ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
			} catch (Exception e) {
				throw new QbRequestException(e);
			}
		}
		// The answer's estimate replaces the header and lines, which gives an add its new TxnID
		// and EditSequence.
		post(requestText);
	}

	/**
	 * Writes the request that follows a sent one when it is needed: the marked custom fields and, with
	 * IncludeLinkedTxns, a read of the estimate with its linked transactions. False when none is.
	 */
	public boolean buildFollowUp() {
		StringBuilder more = new StringBuilder();
		// One DataExtModRq per custom field, all ahead of the query, in insertion order; the TxnID
		// is the marked owner or else the current TxnID.
		if (customFieldsMarked)
			for (Map.Entry<String, String> f : customFields.entrySet())
				more.append("<DataExtModRq><DataExtMod><OwnerID>0</OwnerID><DataExtName>" + escape(f.getKey()) + "</DataExtName><TxnDataExtType>" + TYPE
						+ "</TxnDataExtType><TxnID>" + escape(customFieldsOwner != null ? customFieldsOwner : getTxnId()) + "</TxnID><DataExtValue>"
						+ escape(f.getValue()) + "</DataExtValue></DataExtMod></DataExtModRq>");
		boolean links = ValueUtil.toBoolean(options.get("IncludeLinkedTxns"), false);
		// The query is added whenever any follow-up is needed, even for custom fields alone,
		// because post needs an EstimateRet in the answer.
		followUp = more.length() > 0 || links;
		if (followUp)
			requestText = envelope(more + "<" + TYPE + "QueryRq><TxnID>" + escape(getTxnId()) + "</TxnID><IncludeLineItems>true</IncludeLineItems><IncludeLinkedTxns>"
					+ links + "</IncludeLinkedTxns></" + TYPE + "QueryRq>");
		return followUp;
	}

	/** Posts qbXML to QuickBooks and takes the last estimate of the answer; a status error is thrown. */
	private void post(String request) throws QbException {
		// message is the last status seen and becomes the exception text when the answer has no
		// EstimateRet.
		String message = exchange(request);
		NodeList rets = parse(responseText).getElementsByTagName(TYPE + "Ret");
		if (rets.getLength() == 0)
			throw new QbRequestException(message);
		// With several requests in one envelope, as in a follow-up, the last EstimateRet is the
		// query's, after any DataExtMod answers.
		read((Element) rets.item(rets.getLength() - 1));
	}

	/** Posts qbXML to QuickBooks and keeps the answer; a status error is thrown, else the last status is returned. */
	private String exchange(String request) throws QbException {
		try {
			HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
			if (c instanceof HttpsURLConnection)
				((HttpsURLConnection) c).setSSLSocketFactory(socketFactory());
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			// The body is written first and then getInputStream sends the request; an HTTP error
			// status makes getInputStream throw, which is wrapped as QbRequestException.
			try (OutputStream out = c.getOutputStream()) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				// Stored before any status check, so getResponseText shows the answer even after
				// an Error status is thrown.
				responseText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new QbRequestException(e);
		}
		Element root = parse(responseText);
		String message = null;
		// getElementsByTagName("*") lists every descendant in document order, so statuses are
		// checked request by request and the first Error throws before later ones are seen.
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element rs = (Element) all.item(i);
			if (rs.hasAttribute("statusSeverity")) {
				message = rs.getAttribute("statusCode") + ": " + rs.getAttribute("statusMessage");
				// Only Error throws; any other severity just updates message.
				if (rs.getAttribute("statusSeverity").equals("Error"))
					throw new QbRequestException(message);
			}
		}
		// Null when no element carries statusSeverity.
		return message;
	}

	/** The cached socket factory while the config and secure flag are the same; else a new one, stored. */
	private static SSLSocketFactory socketFactory() throws Exception {
		// Locks the shared static cache, so posts from different instances do not build and store
		// factories at the same time.
		synchronized (SSL_CACHE) {
			if (!SSL_CACHE.matches(true, SSL_CONFIG)) {
				SSLContext context = SSLContext.getInstance("TLS");
				// Null arguments make the context use the default key managers, trust managers and
				// random source.
				context.init(null, null, null);
				SSL_CACHE.store(context.getSocketFactory(), true, SSL_CONFIG);
			}
			return SSL_CACHE.getSocketFactory();
		}
	}

	private void read(Element ret) {
		// importNode makes a deep copy owned by doc, since ret comes from a separately parsed
		// document.
		header = (Element) doc.importNode(ret, true);
		lines = new ArrayList<>();
		// children returns a snapshot, so removing lines from header inside the loop skips none;
		// the EstimateLine prefix takes both EstimateLineRet and EstimateLineGroupRet, in answer
		// order.
		for (Element l : children(header))
			if (l.getTagName().startsWith(TYPE + "Line"))
				lines.add((Element) header.removeChild(l));
	}

	/** The estimates a query with these filters answers, each as if it had been loaded alone. */
	public static List<TxnRequest> query(String url, String filters) throws QbException {
		TxnRequest query = new TxnRequest(url);
		// filters go in as given and unescaped, so they must already be qbXML child elements of
		// EstimateQueryRq.
		query.requestText = envelope("<" + TYPE + "QueryRq>" + filters + "</" + TYPE + "QueryRq>");
		// exchange does not need an EstimateRet, so an answer with none gives an empty list, while
		// an Error status still throws.
		query.exchange(query.requestText);
		List<TxnRequest> found = new ArrayList<>();
		// Every element child of the first EstimateQueryRs is read as one estimate.
		for (Element ret : children((Element) parse(query.responseText).getElementsByTagName(TYPE + "QueryRs").item(0))) {
			TxnRequest txn = new TxnRequest(url);
			txn.requestText = query.requestText;
			// Each result gets a responseText that holds only its own EstimateRet, as if loaded
			// alone, and shares the query's requestText.
			txn.responseText = "<QBXML>" + xml(ret) + "</QBXML>";
			txn.read(ret);
			found.add(txn);
		}
		return found;
	}

	/** Deletes the estimate with this id. */
	public void delete(String txnId) throws QbException {
		// Only the request is sent; the answer leaves header and lines as they were.
		requestText = envelope("<TxnDelRq><TxnDelType>" + TYPE + "</TxnDelType><TxnID>" + escape(txnId) + "</TxnID></TxnDelRq>");
		exchange(requestText);
	}

	private static String envelope(String body) {
		// Every request goes into this envelope with qbXML version 13.0; onError=stopOnError asks
		// QuickBooks to skip the requests after a failing one.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><?qbxml version=\"13.0\"?><QBXML><QBXMLMsgsRq onError=\"stopOnError\">" + body + "</QBXMLMsgsRq></QBXML>";
	}

	/** Writes the named child elements in this order; a Ref as ListID and FullName, an address as it is. */
	private static void write(StringBuilder sb, Element e, String[] order) {
		for (String name : order) {
			// A missing child is skipped, so an unset field never appears as an empty element.
			Element c = node(e, name, false);
			if (c == null)
				continue;
			sb.append('<').append(name).append('>');
			// A Ref recurses with REF order; an address from text is already XML and is not
			// escaped again; any other value is escaped.
			if (name.endsWith("Ref"))
				write(sb, c, REF);
			else
				sb.append(name.endsWith("Address") ? text(e, name) : escape(c.getTextContent()));
			sb.append("</").append(name).append('>');
		}
	}

	static List<Element> children(Element e) {
		List<Element> out = new ArrayList<>();
		// Skips text, comments and whitespace, so only element children are returned.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				out.add((Element) n);
		return out;
	}

	/** The element at a path such as "ItemRef/FullName", made when asked to. */
	private static Element node(Element e, String path, boolean create) {
		// Example: "ItemRef/FullName" with create, on a line without ItemRef, appends ItemRef and
		// then FullName; where it lands does not matter because write reorders by HEADER and LINE.
		for (String name : path.split("/")) {
			Element next = null;
			// At each step the first child with a matching name wins.
			for (Element c : children(e))
				if (next == null && c.getTagName().equals(name))
					next = c;
			// Without create, any missing step gives null.
			if (next == null && !create)
				return null;
			e = next != null ? next : (Element) e.appendChild(e.getOwnerDocument().createElement(name));
		}
		return e;
	}

	/** Text at a path; an address is its qbXML parts (<Addr1>..</Addr1><City>..</City>). */
	static String text(Element e, String path) {
		Element n = node(e, path, false);
		// Only a path ending in Address takes the XML branch; a missing element gives null.
		if (n == null || !path.endsWith("Address"))
			return n == null ? null : n.getTextContent();
		StringBuilder sb = new StringBuilder();
		// Example: a BillAddress with Addr1 and City children gives
		// "<Addr1>..</Addr1><City>..</City>", each child serialized by xml.
		for (Element c : children(n))
			sb.append(xml(c));
		return sb.toString();
	}

	/** Sets the text at a path; a reference set by name or by id replaces the whole reference. */
	static void set(Element e, String path, String value) {
		Element n = node(e, path, true);
		// Example: setting CustomerRef/FullName while a ListID exists removes the ListID, so an
		// old id cannot stand beside the new name.
		if (path.matches(".*Ref/(ListID|FullName)"))
			for (Element c : children((Element) n.getParentNode()))
				if (c != n)
					n.getParentNode().removeChild(c);
		// For an address, setTextContent(null) removes all its children, so the new parts replace
		// the whole address.
		n.setTextContent(path.endsWith("Address") ? null : value);
		if (path.endsWith("Address"))
			for (Element c : children(parseQuietly("<a>" + value + "</a>")))
				n.appendChild(n.getOwnerDocument().importNode(c, true));
	}

	/**
	 * Lets set, which declares no checked exception, report a parse error unchecked.
	 */
	private static Element parseQuietly(String xml) {
		try {
			return parse(xml);
		} catch (QbException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	static Element parse(String xml) throws QbException {
		try {
			// The text is parsed from its UTF-8 bytes, which matches the utf-8 declaration that
			// envelope writes.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new QbRequestException(e);
		}
	}

	static String xml(Node n) {
		try {
			StringWriter w = new StringWriter();
			var t = TransformerFactory.newInstance().newTransformer();
			// Leaving out the declaration lets text and query embed the output inside other XML.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(n), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String escape(String s) {
		// & is replaced first so the &lt; and &gt; just made are not escaped twice; quotes stay,
		// since every caller puts the result in element content, and a null argument becomes the
		// text "null" through String.valueOf.
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
