package EvleBex;

/**
 * Shapes of table metadata.
 */
public class ccb {
    public enum a {
        ADO_NET_SCHEMA
    }
}
