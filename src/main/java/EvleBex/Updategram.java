/*
 * Holds an updategram's XML text, which getXml returns unchanged.
 */
package EvleBex;

/**
 * An updategram: the XML form of inserts, updates and deletes.
 */
public class Updategram {
    private final String xml;

    public Updategram(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }
}
