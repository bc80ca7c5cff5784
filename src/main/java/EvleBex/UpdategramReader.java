/*
 * Parses updategram XML once, in the constructor, and turns it into Sync objects of row changes
 * when getSyncs is called. getSyncs walks each child of the root and gathers the rows under its
 * before and after parts. It pairs them by index and passes each pair of attribute maps to
 * Sync.add.
 */
package EvleBex;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads an updategram: sync elements, each with a before and an after element whose children are
 * rows (the element name is the table, the attributes its columns). Rows are paired by position:
 * a pair is an update, an after row alone an insert, a before row alone a delete.
 */
public class UpdategramReader {
    private final Element root;

    public UpdategramReader(String xml) throws Exception {
        // Malformed XML fails here, before any call to getSyncs.
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    public Sync[] getSyncs() {
        List<Sync> syncs = new ArrayList<>();
        // Every element child of the root is taken as a sync, whatever its name.
        for (Element sync : children(root)) {
            List<Element> before = new ArrayList<>();
            List<Element> after = new ArrayList<>();
            // Only a part named exactly "before" fills before; any other part adds its rows to
            // after, and several parts of one kind are joined in order.
            for (Element part : children(sync)) {
                (part.getTagName().equals("before") ? before : after).addAll(children(part));
            }
            Sync statements = new Sync();
            // Example: two before rows and three after rows give two updates, at indexes 0 and 1,
            // and one insert at index 2; pairing goes by position only, not by table name.
            for (int index = 0; index < Math.max(before.size(), after.size()); ++index) {
                Element old = index < before.size() ? before.get(index) : null;
                Element row = index < after.size() ? after.get(index) : null;
                // The table name comes from the after row when there is one, else from the before
                // row; a missing side is passed as null rather than as an empty map.
                statements.add((row != null ? row : old).getTagName(), old == null ? null : values(old), row == null ? null : values(row));
            }
            syncs.add(statements);
        }
        return syncs.toArray(new Sync[0]);
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static Map<String, String> values(Element row) {
        Map<String, String> values = new LinkedHashMap<>();
        NamedNodeMap attributes = row.getAttributes();
        for (int index = 0; index < attributes.getLength(); ++index) {
            // Each attribute becomes a column keyed by its qualified name; the map keeps the order
            // the NamedNodeMap reports, which DOM does not tie to document order.
            values.put(attributes.item(index).getNodeName(), attributes.item(index).getNodeValue());
        }
        return values;
    }
}
