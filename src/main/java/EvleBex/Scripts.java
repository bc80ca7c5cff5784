/*
 * Loads table-definition scripts as lists of QbDataRow. A script file in the given folder takes
 * precedence over the copy bundled as a class resource under schema/. The root element becomes the
 * first row and each child element one more row, each built from its attribute names and values.
 */
package EvleBex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The table scripts (<Table>.rsd) that ship with the library, in the schema folder beside this
 * class. A script is one XML element whose attributes make the table-info row, with one child
 * element a column, whose attributes make that column's row.
 */
public class Scripts {
    /** The scripts that ship. */
    static final String[] SCRIPTS = {"Estimates.rsd", "EstimateLineItems.rsd"};

    public boolean ships(String scriptName) {
        // Only the bundled resource is checked; a script that exists only in a folder does not
        // count.
        return Scripts.class.getResource("schema/" + scriptName) != null;
    }

    /** The script's rows, the table-info row first, from the folder, else from those that ship; null when there is none. */
    public List<QbDataRow> read(String folder, String scriptName) throws Exception {
        File file = folder == null ? null : new File(folder, scriptName);
        // A folder of null skips the file check, and a file missing from the folder falls back to
        // the bundled copy.
        InputStream in = file != null && file.exists() ? new FileInputStream(file) : Scripts.class.getResourceAsStream("schema/" + scriptName);
        if (in == null) {
            return null;
        }
        // try (in) closes the stream, whether file or resource, when parsing ends or fails.
        try (in) {
            Element table = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            List<QbDataRow> rows = new ArrayList<>();
            rows.add(row(table));
            for (Node node = table.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Only element children become rows; text, comments and whitespace between them
                // are skipped, and grandchildren are not read.
                if (node instanceof Element) {
                    rows.add(row((Element) node));
                }
            }
            return rows;
        }
    }

    private static QbDataRow row(Element element) {
        Map<String, String> values = new LinkedHashMap<>();
        NamedNodeMap attributes = element.getAttributes();
        for (int index = 0; index < attributes.getLength(); ++index) {
            values.put(attributes.item(index).getNodeName(), attributes.item(index).getNodeValue());
        }
        return new QbDataRow(values);
    }
}
