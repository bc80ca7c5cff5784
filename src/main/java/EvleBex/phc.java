package EvleBex;

/**
 * An updategram: the XML form of inserts, updates and deletes.
 */
public class phc {
    private final String xml;

    public phc(String xml) {
        this.xml = xml;
    }

    public String a() {
        return xml;
    }
}
