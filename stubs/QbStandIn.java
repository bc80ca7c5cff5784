package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A stand-in for the QuickBooks host, which these machines lack: a plain HTTP server that takes a
 * qbXML request in a POST body and answers qbXML. It keeps its records in memory, loaded at start
 * from a company file (customers, items, item groups, the other lists of LISTS and estimates), and
 * answers EstimateAddRq, EstimateModRq, EstimateQueryRq, DataExtModRq and TxnDelRq. It assigns ids,
 * edit sequences and times, computes line amounts, subtotal, sales tax and total, and answers a
 * status error for an unknown customer, item, list record, transaction or line id.
 *
 * By hand: java stubs/QbStandIn.java stubs/company.xml 8080
 */
public class QbStandIn {
	private final Document db;
	/** The other lists references are looked up in: the reference, the records of the company file, the kind. */
	private static final String[][] LISTS = { { "ClassRef", "ClassRet", "Class" }, { "TermsRef", "StandardTermsRet", "Terms" },
			{ "SalesRepRef", "SalesRepRet", "SalesRep" }, { "TemplateRef", "TemplateRet", "Template" }, { "CustomerMsgRef", "CustomerMsgRet", "CustomerMsg" },
			{ "ItemSalesTaxRef", "ItemSalesTaxRet", "ItemSalesTax" }, { "SalesTaxCodeRef", "SalesTaxCodeRet", "SalesTaxCode" },
			{ "CustomerSalesTaxCodeRef", "SalesTaxCodeRet", "SalesTaxCode" }, { "OverrideItemAccountRef", "AccountRet", "Account" },
			{ "InventorySiteRef", "InventorySiteRet", "InventorySite" } };
	private final Map<String, Element> customers = new HashMap<>(), items = new HashMap<>(), groups = new HashMap<>();
	private final Map<String, Map<String, Element>> lists = new HashMap<>();
	private final List<Element> estimates = new ArrayList<>();
	private int next = 1;
	private HttpServer server;

	private static class StatusError extends Exception {
		final int code;

		StatusError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private QbStandIn(Path companyFile) throws Exception {
		db = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(companyFile.toFile());
		Element root = db.getDocumentElement();
		index(root, "CustomerRet", customers);
		index(root, "ItemRet", items);
		index(root, "ItemGroupRet", groups);
		for (String[] list : LISTS)
			index(root, list[1], lists.computeIfAbsent(list[0], k -> new HashMap<>()));
		for (Element e : children(root, "EstimateRet")) {
			for (Element l : lines(e))
				if (text(l, "TxnLineID") == null)
					append(l, "TxnLineID", nextId());
			if (text(e, "TimeCreated") == null)
				set(e, "TimeCreated", now());
			stamp(e);
			total(e);
			estimates.add(e);
		}
	}

	/** Starts the stand-in on the port (0 = a free one) with the records of the company file. */
	public static QbStandIn start(int port, Path companyFile) throws Exception {
		QbStandIn s = new QbStandIn(companyFile);
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", x -> {
			byte[] out;
			int status = 200;
			try {
				out = s.handle(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				status = 500;
				out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			x.getResponseHeaders().set("Content-Type", "text/xml");
			x.sendResponseHeaders(status, out.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(out);
			}
		});
		s.server.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		QbStandIn s = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, Path.of(args[0]));
		System.out.println("QuickBooks stand-in listening at " + s.url());
	}

	private synchronized String handle(String body) throws Exception {
		Document rq = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" ?><QBXML><QBXMLMsgsRs>");
		for (Element r : children(first(rq.getDocumentElement(), "QBXMLMsgsRq"), null)) {
			String rs = r.getTagName().replaceAll("Rq$", "Rs");
			String id = r.getAttribute("requestID").isEmpty() ? "" : " requestID=\"" + r.getAttribute("requestID") + "\"";
			try {
				String ret;
				switch (r.getTagName()) {
				case "EstimateAddRq": ret = xml(copy(add(first(r, "EstimateAdd")), true, false, null)); break;
				case "EstimateModRq": ret = xml(copy(mod(first(r, "EstimateMod")), true, false, null)); break;
				case "EstimateQueryRq": ret = query(r); break;
				case "DataExtModRq": ret = dataExt(first(r, "DataExtMod")); break;
				case "TxnDelRq": ret = delete(r); break;
				// Only these five request types are answered; any other qbXML request, such as
				// CustomerQueryRq, gets status 3030 here, whereas QuickBooks answers it.
				default: throw new StatusError(3030, "The request " + r.getTagName() + " is not supported.");
				}
				if (ret.isEmpty())
					out.append("<" + rs + id + " statusCode=\"1\" statusSeverity=\"Info\" statusMessage=\"A query request did not find a matching object in QuickBooks\"/>");
				else
					out.append("<" + rs + id + " statusCode=\"0\" statusSeverity=\"Info\" statusMessage=\"Status OK\">" + ret + "</" + rs + ">");
			} catch (StatusError e) {
				out.append("<" + rs + id + " statusCode=\"" + e.code + "\" statusSeverity=\"Error\" statusMessage=\""
						+ e.getMessage().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>");
				// Processing stops at the first status error whatever the onError attribute of
				// QBXMLMsgsRq says, whereas QuickBooks carries on with the remaining requests when
				// it is continueOnError.
				break;
			}
		}
		return out.append("</QBXMLMsgsRs></QBXML>").toString();
	}

	private Element add(Element rq) throws StatusError {
		Element est = db.createElement("EstimateRet");
		append(est, "TxnID", nextId());
		append(est, "TimeCreated", now());
		append(est, "TxnNumber", String.valueOf(estimates.size() + 1));
		for (Element c : children(rq, null))
			est.appendChild(c.getTagName().startsWith("EstimateLine") ? line(c, null) : db.importNode(c, true));
		if (first(est, "CustomerRef") == null)
			throw new StatusError(3140, "There is a missing reference to QuickBooks Customer in the Estimate.");
		resolve(first(est, "CustomerRef"), customers, "Customer");
		references(est);
		if (text(est, "TxnDate") == null)
			append(est, "TxnDate", LocalDate.now().toString());
		if (text(est, "RefNumber") == null)
			append(est, "RefNumber", String.valueOf(1000 + estimates.size() + 1));
		stamp(est);
		total(est);
		estimates.add(est);
		return est;
	}

	/** Header elements given replace the stored ones; given lines replace the line list, as qbXML does. */
	private Element mod(Element rq) throws StatusError {
		Element old = find(text(rq, "TxnID"));
		if (!text(old, "EditSequence").equals(text(rq, "EditSequence")))
			throw new StatusError(3200, "The provided edit sequence \"" + text(rq, "EditSequence") + "\" is out-of-date.");
		Element est = (Element) old.cloneNode(true);
		List<Element> newLines = new ArrayList<>();
		for (Element c : children(rq, null)) {
			String name = c.getTagName();
			if (name.startsWith("EstimateLine")) {
				String lineId = text(c, "TxnLineID");
				Element before = null;
				for (Element l : lines(old))
					if (text(l, "TxnLineID").equals(lineId))
						before = l;
				if (before == null && !"-1".equals(lineId))
					throw new StatusError(3120, "Object \"" + lineId + "\" specified in the request cannot be found.");
				newLines.add(line(c, before));
			} else if (!name.equals("TxnID") && !name.equals("EditSequence")) {
				for (Element e : children(est, name))
					est.removeChild(e);
				est.appendChild(db.importNode(c, true));
				if (name.equals("CustomerRef"))
					resolve(first(est, name), customers, "Customer");
			}
		}
		references(est);
		if (!newLines.isEmpty()) {
			for (Element l : lines(est))
				est.removeChild(l);
			for (Element l : newLines)
				est.appendChild(l);
		}
		stamp(est);
		total(est);
		estimates.set(estimates.indexOf(old), est);
		return est;
	}

	/** Makes a stored line from a request line; a group line is filled from its item group. */
	private Element line(Element rq, Element before) throws StatusError {
		boolean group = rq.getTagName().contains("Group");
		Element l = db.createElement(group ? "EstimateLineGroupRet" : "EstimateLineRet");
		append(l, "TxnLineID", before != null ? text(before, "TxnLineID") : nextId());
		for (Element c : children(rq, null))
			if (!c.getTagName().equals("TxnLineID") && !c.getTagName().startsWith("EstimateLine"))
				l.appendChild(db.importNode(c, true));
		for (Element d : before == null ? List.<Element>of() : children(before, "DataExtRet"))
			l.appendChild(d.cloneNode(true));
		references(l);
		if (group) {
			Element def = resolve(first(l, "ItemGroupRef"), groups, "ItemGroup");
			List<Element> oldMembers = before == null ? List.of() : children(before, "EstimateLineRet");
			int k = 0;
			for (Element gl : children(def, "ItemGroupLine")) {
				Element m = db.createElement("EstimateLineRet");
				append(m, "TxnLineID", k < oldMembers.size() ? text(oldMembers.get(k), "TxnLineID") : nextId());
				Element item = resolve((Element) m.appendChild(db.importNode(first(gl, "ItemRef"), true)), items, "Item");
				append(m, "Quantity", BigDecimal.valueOf(num(text(gl, "Quantity"), 1) * num(text(l, "Quantity"), 1)).stripTrailingZeros().toPlainString());
				append(m, "Rate", text(item, "Price"));
				l.appendChild(m);
				k++;
			}
		} else if (first(l, "ItemRef") != null) {
			Element item = resolve(first(l, "ItemRef"), items, "Item");
			if (text(l, "Rate") == null && text(l, "RatePercent") == null && text(l, "Amount") == null && text(item, "Price") != null)
				append(l, "Rate", text(item, "Price"));
		}
		return l;
	}

	/**
	 * Amount = rate x quantity unless given, or a rate percent of the line before; then subtotal, the
	 * sales tax item's rate of the lines whose tax code is taxable, and total.
	 */
	private void total(Element est) throws StatusError {
		double subtotal = 0, previous = 0, taxable = 0;
		for (Element l : lines(est)) {
			double amount = 0;
			if (l.getTagName().equals("EstimateLineGroupRet")) {
				for (Element m : children(l, "EstimateLineRet"))
					amount += amount(m, 0);
				set(l, "TotalAmount", money(amount));
			} else {
				amount = amount(l, previous);
			}
			subtotal += amount;
			previous = amount;
			Element code = record(first(l, "SalesTaxCodeRef"));
			if (code != null && "true".equals(text(code, "IsTaxable")))
				taxable += amount;
		}
		Element taxItem = record(first(est, "ItemSalesTaxRef"));
		double tax = taxItem == null ? 0 : Math.round(taxable * num(text(taxItem, "TaxRate"), 0)) / 100.0;
		if (taxItem != null)
			set(est, "SalesTaxPercentage", text(taxItem, "TaxRate"));
		set(est, "Subtotal", money(subtotal));
		set(est, "SalesTaxTotal", money(tax));
		set(est, "TotalAmount", money(subtotal + tax));
	}

	private static double amount(Element l, double previous) {
		double amount;
		if (text(l, "RatePercent") != null)
			amount = previous * num(text(l, "RatePercent"), 0) / 100;
		else if (text(l, "Amount") != null)
			amount = num(text(l, "Amount"), 0);
		else
			amount = num(text(l, "Rate"), 0) * num(text(l, "Quantity"), 1);
		set(l, "Amount", money(amount));
		return amount;
	}

	/** The plain filters of EstimateQueryRq, all of them applied together. */
	private String query(Element q) {
		List<String> ids = texts(q, "TxnID"), refs = texts(q, "RefNumber"), only = texts(q, "IncludeRetElement");
		Element entity = first(q, "EntityFilter"), modified = first(q, "ModifiedDateRangeFilter"), txnDate = first(q, "TxnDateRangeFilter"), refFilter = first(q, "RefNumberFilter");
		double max = num(text(q, "MaxReturned"), Integer.MAX_VALUE);
		StringBuilder out = new StringBuilder();
		int count = 0;
		for (Element e : estimates) {
			if (count >= max)
				break;
			if (!ids.isEmpty() && !ids.contains(text(e, "TxnID")) || !refs.isEmpty() && !refs.contains(text(e, "RefNumber")))
				continue;
			if (entity != null && !entity(entity, first(e, "CustomerRef")))
				continue;
			if (modified != null && !inRange(text(e, "TimeModified"), text(modified, "FromModifiedDate"), text(modified, "ToModifiedDate")))
				continue;
			if (txnDate != null && !inRange(text(e, "TxnDate"), text(txnDate, "FromTxnDate"), text(txnDate, "ToTxnDate")))
				continue;
			if (refFilter != null && !matches(text(e, "RefNumber"), text(refFilter, "MatchCriterion"), text(refFilter, "RefNumber")))
				continue;
			out.append(xml(copy(e, "true".equals(text(q, "IncludeLineItems")), "true".equals(text(q, "IncludeLinkedTxns")), only)));
			count++;
		}
		return out.toString();
	}

	private boolean entity(Element filter, Element ref) {
		String id = text(ref, "ListID"), name = text(ref, "FullName");
		for (Element c : children(filter, null)) {
			String v = c.getTextContent();
			if (c.getTagName().equals("ListIDWithChildren") && customers.containsKey(v))
				v = text(customers.get(v), "FullName");
			if (c.getTagName().startsWith("ListID") && v.equals(id) || v.equals(name) || c.getTagName().endsWith("WithChildren") && name.startsWith(v + ":"))
				return true;
		}
		return false;
	}

	/** Compares as far as the bound goes, so a date bound takes the whole day of a date-time. */
	private static boolean inRange(String v, String from, String to) {
		return v != null && (from == null || v.substring(0, Math.min(v.length(), from.length())).compareTo(from) >= 0)
				&& (to == null || v.substring(0, Math.min(v.length(), to.length())).compareTo(to) <= 0);
	}

	private static boolean matches(String v, String criterion, String ref) {
		v = v.toLowerCase(Locale.ROOT);
		ref = ref.toLowerCase(Locale.ROOT);
		switch (String.valueOf(criterion).toUpperCase(Locale.ROOT)) {
		case "STARTSWITH": return v.startsWith(ref);
		case "CONTAINS": return v.contains(ref);
		case "ENDSWITH": return v.endsWith(ref);
		default: return v.equals(ref);
		}
	}

	private String dataExt(Element rq) throws StatusError {
		Element est = find(text(rq, "TxnID"));
		for (Element d : children(est, "DataExtRet"))
			if (text(d, "DataExtName").equals(text(rq, "DataExtName")))
				est.removeChild(d);
		Element d = db.createElement("DataExtRet");
		append(d, "OwnerID", text(rq, "OwnerID"));
		append(d, "DataExtName", text(rq, "DataExtName"));
		// The type is always STR255TYPE, whereas QuickBooks reports the type the data extension
		// was defined with.
		append(d, "DataExtType", "STR255TYPE");
		append(d, "DataExtValue", text(rq, "DataExtValue") == null ? "" : text(rq, "DataExtValue"));
		return xml(est.appendChild(d));
	}

	private String delete(Element rq) throws StatusError {
		// TxnDelType is echoed but never checked, so any value removes the estimate with that
		// TxnID, whereas QuickBooks deletes only a transaction of the named type.
		estimates.remove(find(text(rq, "TxnID")));
		return "<TxnDelType>" + text(rq, "TxnDelType") + "</TxnDelType><TxnID>" + text(rq, "TxnID") + "</TxnID><TimeDeleted>" + now() + "</TimeDeleted>";
	}

	private Element find(String txnId) throws StatusError {
		for (Element e : estimates)
			if (text(e, "TxnID").equals(txnId))
				return e;
		throw new StatusError(3120, "Object \"" + txnId + "\" specified in the request cannot be found.");
	}

	/** Finds the record a reference names, by ListID or else FullName, and fills in both. */
	private static Element resolve(Element ref, Map<String, Element> list, String kind) throws StatusError {
		String key = text(ref, "ListID") != null ? text(ref, "ListID") : text(ref, "FullName");
		Element found = key == null ? null : list.get(key);
		if (found == null)
			throw new StatusError(3140, "There is an invalid reference to QuickBooks " + kind + " \"" + key + "\" in the Estimate.");
		set(ref, "ListID", text(found, "ListID"));
		set(ref, "FullName", text(found, "FullName"));
		return found;
	}

	/** Looks up each reference of LISTS among the children, as resolve does. */
	private void references(Element e) throws StatusError {
		for (Element c : children(e, null))
			record(c);
	}

	/** The record a reference of LISTS names, filled in as resolve does; null for no such reference. */
	private Element record(Element ref) throws StatusError {
		for (String[] list : LISTS)
			if (ref != null && ref.getTagName().equals(list[0]))
				return resolve(ref, lists.get(list[0]), list[2]);
		return null;
	}

	private static Element copy(Element e, boolean lines, boolean links, List<String> only) {
		Element r = (Element) e.cloneNode(true);
		for (Element c : children(r, null))
			if (!lines && c.getTagName().startsWith("EstimateLine") || !links && c.getTagName().equals("LinkedTxn") || only != null && !only.isEmpty() && !only.contains(c.getTagName()))
				r.removeChild(c);
		return r;
	}

	private void stamp(Element e) {
		set(e, "TimeModified", now());
		set(e, "EditSequence", String.valueOf(next++));
	}

	private String nextId() {
		return Integer.toHexString(next++).toUpperCase(Locale.ROOT) + "-" + System.currentTimeMillis() / 1000;
	}

	private static String now() {
		return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private static double num(String s, double otherwise) {
		return s == null ? otherwise : Double.parseDouble(s.trim());
	}

	private static void index(Element root, String name, Map<String, Element> map) {
		for (Element e : children(root, name)) {
			map.put(text(e, "ListID"), e);
			map.put(text(e, "FullName"), e);
		}
	}

	private static List<Element> lines(Element est) {
		List<Element> out = new ArrayList<>();
		for (Element c : children(est, null))
			if (c.getTagName().startsWith("EstimateLine"))
				out.add(c);
		return out;
	}

	private static List<Element> children(Element e, String name) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name)))
				out.add((Element) n);
		return out;
	}

	private static Element first(Element e, String name) {
		List<Element> c = children(e, name);
		return c.isEmpty() ? null : c.get(0);
	}

	private static String text(Element e, String name) {
		Element c = first(e, name);
		return c == null ? null : c.getTextContent();
	}

	private static List<String> texts(Element e, String name) {
		List<String> out = new ArrayList<>();
		for (Element c : children(e, name))
			out.add(c.getTextContent());
		return out;
	}

	private static void append(Element e, String name, String value) {
		e.appendChild(e.getOwnerDocument().createElement(name)).setTextContent(value);
	}

	private static void set(Element e, String name, String value) {
		if (first(e, name) == null)
			append(e, name, value);
		else
			first(e, name).setTextContent(value);
	}

	private static String xml(Node n) {
		try {
			StringWriter w = new StringWriter();
			var t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(n), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
