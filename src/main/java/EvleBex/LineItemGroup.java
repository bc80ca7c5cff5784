/*
 * Reads a transaction's group line lazily from its DOM element: every getter queries the element
 * when it is called, through TxnRequest's helpers. setCustomFields must therefore come before any
 * getter, and setDefaults before the item getters. Item lines are the direct children whose tag is
 * the transaction kind plus LineRet. The item getters rebuild that list on every call, so index j
 * counts only those children, in document order.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A group line of a transaction read from its element: the group reference, its total and the item
 * lines it holds.
 */
public class LineItemGroup {
	/** The group line's element (EstimateLineGroupRet). */
	Element line;
	private String memberName;
	private int type;

	/** The kind of group; estimates pass 2, the one kind this project has. */
	public void setType(int type) {
		this.type = type;
	}

	/** The transaction kind, which names the item lines of the group (e.g. EstimateLineRet). */
	public void setDefaults(String txnType) {
		// Example: "Estimate" gives "EstimateLineRet". Until this is called memberName is null,
		// and members() matches nothing, because equals(null) is false.
		memberName = txnType + "LineRet";
	}

	public void setCustomFields(Element line) {
		this.line = line;
	}

	public String getLineId() { return TxnRequest.text(line, "TxnLineID"); }
	public String getGroupName() { return TxnRequest.text(line, "ItemGroupRef/FullName"); }
	public String getGroupId() { return TxnRequest.text(line, "ItemGroupRef/ListID"); }
	public String getAmount() { return TxnRequest.text(line, "TotalAmount"); }
	/**
	 * False is the fallback handed to ValueUtil.toBoolean along with the element's text.
	 */
	public boolean isPrintItemsInGroup() { return ValueUtil.toBoolean(TxnRequest.text(line, "IsPrintItemsInGroup"), false); }

	/** The group line as qbXML, to be put into a transaction. */
	public String getValue() {
		return TxnRequest.xml(line);
	}

	private List<Element> members() {
		List<Element> out = new ArrayList<>();
		for (Element c : TxnRequest.children(line))
			if (c.getTagName().equals(memberName))
				out.add(c);
		return out;
	}

	/**
	 * Rescans the children on every call, so reading several fields of one item scans once per
	 * field; a j at or past getItemCount throws IndexOutOfBoundsException from List.get.
	 */
	private String item(int j, String path) { return TxnRequest.text(members().get(j), path); }

	public int getItemCount() { return members().size(); }
	public Element getItemCustomFields(int j) { return members().get(j); }
	public String getItemLineId(int j) { return item(j, "TxnLineID"); }
	public String getItemId(int j) { return item(j, "ItemRef/ListID"); }
	public String getItemName(int j) { return item(j, "ItemRef/FullName"); }
	public String getItemDescription(int j) { return item(j, "Desc"); }
	public String getItemQuantity(int j) { return item(j, "Quantity"); }
	public String getItemUOM(int j) { return item(j, "UnitOfMeasure"); }
	public String getItemRate(int j) { return item(j, "Rate"); }
	public String getItemRatePercent(int j) { return item(j, "RatePercent"); }
	public String getItemAmount(int j) { return item(j, "Amount"); }
	public String getItemClass(int j) { return item(j, "ClassRef/FullName"); }
	public String getItemClassId(int j) { return item(j, "ClassRef/ListID"); }
	public String getItemServiceDate(int j) { return item(j, "ServiceDate"); }
	public String getItemOverrideAccount(int j) { return item(j, "OverrideItemAccountRef/FullName"); }
	public String getItemOverrideAccountId(int j) { return item(j, "OverrideItemAccountRef/ListID"); }
	public String getItemTaxCode(int j) { return item(j, "SalesTaxCodeRef/FullName"); }
	public String getItemTaxCodeId(int j) { return item(j, "SalesTaxCodeRef/ListID"); }
	public String getItemOther1(int j) { return item(j, "Other1"); }
	public String getItemOther2(int j) { return item(j, "Other2"); }
}
