/*
 * Drives one add or update transaction request through a fixed sequence in which subclasses supply
 * each step. The input fields are declared, a TxnRequest is built (and first loaded when
 * updating), and the customer, addresses, header fields, line items, custom fields and
 * record-to-file settings are applied before the request is logged and sent. When a follow-up
 * request is needed, the first reply is logged, and the follow-up is logged and sent before the
 * subclass fills the outputs. Shared helpers convert addresses, custom fields, dates and amounts
 * between inputs and qbXML.
 */
package EvleBex;

import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs one transaction request against QuickBooks for a handler such as EstimateRequestHandler:
 * it makes the TxnRequest, loads the transaction first when updating (request mode 1; mode 0
 * adds), lets the handler apply its inputs, logs and sends the request (and the one that follows
 * it for custom fields or linked transactions, each logged with its response), and lets the handler
 * write the output rows.
 */
public abstract class BaseRequestHandler {
	/** qbXML address parts and the input and output names (after "billing" or "shipping") for them. */
	private static final String[][] ADDRESS = { { "Addr1", "line1" }, { "Addr2", "line2" }, { "Addr3", "line3" }, { "City", "city" }, { "State", "state" },
			{ "PostalCode", "postalcode" }, { "Country", "country" }, { "Note", "note" } };

	/** Item outputs every handler writes besides those it lists. */
	public static String sharedItemOutputSpec =
		"<output name=itemcustomfields#        desc='Custom fields of the line item, as XML.'/>" +
		"<output name=ItemUOMSetListID#        desc='The unit of measure set of the line item.'/>" +
		"<output name=ItemUOMSetFullName#      desc='The unit of measure set of the line item.'/>" +
		"<output name=ItemIsGetPrintItemsInGroup#  desc='Whether the items of a group line are printed.'/>";
	/** Outputs every handler writes besides those it lists. */
	public static String sharedOutputSpec =
		"<output name=customfields             desc='Custom fields of the transaction, as XML.'/>" +
		"<output name=transactioncount         desc='The count of linked transactions.'/>";

	/**
	 * Set at the start of execute; subclasses read it through getRequestMode while they apply
	 * inputs and fill outputs.
	 */
	private int requestMode;

	/**
	 * Runs the request in mode 0 (add) or 1 (update the transaction named by the "id" input). The
	 * QuickBooks address is the "url" input; the customer is "customername" or "customerid".
	 */
	public void execute(RequestContext ctx, int mode) throws QbException {
		requestMode = mode;
		ctx.setInputFields(getInputFields());
		TxnRequest txn = new TxnRequest(ctx.getValue("url"));
		// In update mode the existing transaction is loaded before any input is applied, so the
		// inputs change it rather than replace it.
		if (mode == 1)
			txn.load(ctx.getValue("id"));
		if (ctx.getValue("customername") != null)
			txn.setCustomerName(ctx.getValue("customername"));
		// Both customer inputs may be given; the ID is applied after the name.
		if (ctx.getValue("customerid") != null)
			txn.setCustomerId(ctx.getValue("customerid"));
		applyAddress(ctx, txn, "billing", "BillingAddress");
		applyAddress(ctx, txn, "shipping", "ShippingAddress");
		applyHeaderFields(ctx, txn);
		applyLineItems(ctx, txn);
		applyCustomFields(ctx, txn);
		applyRecordToFile(ctx, txn);
		// The request is built only after every apply step has run, so each step's changes are
		// included.
		txn.buildRequest(mode == 1);
		logRequest(ctx, txn);
		txn.send();
		// When a follow-up is built, the first reply is logged before the second request replaces
		// it, and fillResponse then sees the reply to the follow-up.
		if (txn.buildFollowUp()) {
			logResponse(ctx, txn);
			logRequest(ctx, txn);
			txn.send();
		}
		fillResponse(ctx, txn);
	}

	/** The handler's inputs as <input name=.../> specs; a name ending in "#" is a row column. */
	protected abstract String getInputFields();

	protected abstract void applyHeaderFields(RequestContext ctx, TxnRequest txn) throws QbException;

	protected abstract void applyLineItems(RequestContext ctx, TxnRequest txn) throws QbException;

	protected abstract void applyCustomFields(RequestContext ctx, TxnRequest txn) throws QbException;

	protected abstract void applyRecordToFile(RequestContext ctx, TxnRequest txn) throws QbException;

	protected abstract void logRequest(RequestContext ctx, TxnRequest txn) throws QbException;

	protected abstract void logResponse(RequestContext ctx, TxnRequest txn) throws QbException;

	protected abstract void fillResponse(RequestContext ctx, TxnRequest txn) throws QbException;

	protected int getRequestMode() {
		return requestMode;
	}

	/**
	 * Only parts whose input is non-null are written, in ADDRESS order, and an empty value still
	 * counts. Example: billingcity Boston and billingstate MA give the option
	 * BillingAddress=<City>Boston</City><State>MA</State>. With no parts given, no option is set.
	 */
	private void applyAddress(RequestContext ctx, TxnRequest txn, String prefix, String option) {
		StringBuilder address = new StringBuilder();
		for (String[] part : ADDRESS)
			if (ctx.getValue(prefix + part[1]) != null)
				address.append("<" + part[0] + ">" + TxnRequest.escape(ctx.getValue(prefix + part[1])) + "</" + part[0] + ">");
		if (address.length() > 0)
			txn.option(option + "=" + address);
	}

	protected String inputAddressSpec(String name, String txnType, String desc) {
		return addressSpec("input", name, txnType, desc);
	}

	protected static String outputAddressSpec(String name, String txnType, String desc) {
		return addressSpec("output", name, txnType, desc);
	}

	/**
	 * desc is placed directly before the word address, so it needs its own trailing space.
	 * Example: name billing, txnType estimate and desc "billing " give <input name=billingline1
	 * desc='The billing address Addr1 of the estimate.'/>.
	 */
	private static String addressSpec(String kind, String name, String txnType, String desc) {
		StringBuilder spec = new StringBuilder();
		for (String[] part : ADDRESS)
			spec.append("<" + kind + " name=" + name + part[1] + " desc='The " + desc + "address " + part[0] + " of the " + txnType + ".'/>");
		return spec.toString();
	}

	/** Writes the parts of a qbXML address (<Addr1>..</Addr1><City>..</City>) as the outputs named after the prefix. */
	protected void setAddressOutputs(RequestContext ctx, String prefix, String address) throws QbException {
		// The <a> wrapper gives the sibling parts a single root so that they parse. Every part is
		// written, including those the address lacks, and a null address parses as an empty root.
		Element parts = TxnRequest.parse("<a>" + (address == null ? "" : address) + "</a>");
		for (String[] part : ADDRESS)
			ctx.setValue(prefix + part[1], TxnRequest.text(parts, part[0]));
	}

	/** Writes the transaction's own custom fields (those of the last estimate in the response) as "customfields". */
	protected void setCustomFieldOutputs(RequestContext ctx, String responseText) throws QbException {
		NodeList rets = TxnRequest.parse(responseText).getElementsByTagName("EstimateRet");
		ctx.setValue("customfields", customFields((Element) rets.item(rets.getLength() - 1), false));
	}

	protected String formatItemCustomFields(RequestContext ctx, Element line) {
		return customFields(line, false);
	}

	/** A group line's custom fields, with those of its items too when withItems. */
	protected String formatGroupCustomFields(RequestContext ctx, Element line, boolean withItems) {
		return customFields(line, withItems);
	}

	/**
	 * getElementsByTagName searches all descendants, so without nested only the DataExtRet
	 * elements that are direct children of e are kept, and the fields of a group's items are
	 * skipped. Names and values are escaped, and when no fields match the result is empty rather
	 * than an empty wrapper.
	 */
	private static String customFields(Element e, boolean nested) {
		StringBuilder sb = new StringBuilder();
		NodeList fields = e.getElementsByTagName("DataExtRet");
		for (int i = 0; i < fields.getLength(); i++) {
			Element f = (Element) fields.item(i);
			if (nested || f.getParentNode() == e)
				sb.append("<CustomField><Name>" + TxnRequest.escape(TxnRequest.text(f, "DataExtName")) + "</Name><Value>"
						+ TxnRequest.escape(TxnRequest.text(f, "DataExtValue")) + "</Value></CustomField>");
		}
		return sb.length() == 0 ? "" : "<CustomFields>" + sb + "</CustomFields>";
	}

	/** An optional input is applied when given at all, even empty. */
	protected boolean isSpecified(String value) {
		// An empty string counts as given; only null means the input was left out.
		return value != null;
	}

	/** A date in yyyy-MM-dd, MM-dd-yy, MM-dd-yyyy, MM/dd/yy or MM/dd/yyyy as qbXML writes it (yyyy-MM-dd); empty stays empty. */
	protected String formatDate(String date) throws QbException {
		try {
			// Example: 12/31/24 is read by DateParser as 2024-12-31 and written that way. A value
			// DateParser cannot read becomes a QbRequestException.
			return ValueUtil.isBlank(date) ? date : DateParser.parse(date).format("yyyy-MM-dd");
		} catch (IllegalArgumentException e) {
			throw new QbRequestException(e);
		}
	}

	/** An amount as a number; -1 when there is none. */
	protected double parseAmount(String amount) {
		// A real amount of -1 cannot be told apart from a missing one.
		return ValueUtil.toDouble(amount, -1);
	}

	protected String formatAmount(double amount) {
		// Locale.ROOT keeps the decimal point a dot whatever the default locale, so 3.5 is written
		// as 3.50.
		return String.format(Locale.ROOT, "%.2f", amount);
	}

	/**
	 * Handles an update row that adds a group line (item_behavior ADD with itemgroup or itemgroupid)
	 * or updates one (UPDATE with the itemlineid of a group in groups): the group gets the row's
	 * group reference, quantity and unit of measure. Other rows are left to the caller.
	 */
	protected boolean addLineItemGroup(Vector groups, int type, RequestContext ctx, int row) throws QbException {
		// Locale.ROOT keeps the upper-casing the same in every locale, so add, Add and ADD all
		// match.
		String behavior = ctx.getValue("item_behavior", row).toUpperCase(Locale.ROOT);
		String lineId = ctx.getValue("itemlineid", row);
		LineItemGroup group = null;
		// ADD makes a group only when itemgroup or itemgroupid is non-blank. The new group gets a
		// line whose TxnLineID is -1.
		if (behavior.equals("ADD") && !(ValueUtil.isBlank(ctx.getValue("itemgroup", row)) && ValueUtil.isBlank(ctx.getValue("itemgroupid", row)))) {
			group = new LineItemGroup();
			group.setType(type);
			group.setCustomFields(TxnRequest.parse("<Group><TxnLineID>-1</TxnLineID></Group>"));
			groups.add(group);
		} else if (behavior.equals("UPDATE")) {
			// When several groups share the line ID, the last one wins. With no match, the row is
			// left to the caller.
			for (Object g : groups)
				if (((LineItemGroup) g).getLineId().equals(lineId))
					group = (LineItemGroup) g;
		}
		if (group == null)
			return false;
		String[][] inputs = { { "itemgroup", "ItemGroupRef/FullName" }, { "itemgroupid", "ItemGroupRef/ListID" }, { "itemquantity", "Quantity" }, { "itemunitofmeasure", "UnitOfMeasure" } };
		// Only non-blank inputs are set, so a blank quantity keeps the value the group already
		// holds.
		for (String[] input : inputs)
			if (!ValueUtil.isBlank(ctx.getValue(input[0], row)))
				TxnRequest.set(group.line, input[1], ctx.getValue(input[0], row));
		return true;
	}
}
