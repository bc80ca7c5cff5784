/*
 * Parses a qbXML response with TxnRequest.parse and keeps its root element. getValue then returns
 * the text of the first element with the name at any depth below the root, so parse must be called
 * before getValue.
 */
package EvleBex;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads element values out of a qbXML response.
 */
public class ResponseParser {
	private Element root;

	/** An option of the parse as "Name=Value", such as EnforceMaxLength; this parser reads values whole, so none changes it. */
	public void setOption(String option) {
	}

	public void parse(String text) throws QbException {
		root = TxnRequest.parse(text);
	}

	/** The text of the first element with this name, or null. */
	public String getValue(String name) {
		NodeList found = root.getElementsByTagName(name);
		return found.getLength() == 0 ? null : found.item(0).getTextContent();
	}
}
