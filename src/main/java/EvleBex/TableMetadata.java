/*
 * Holds the Shape enum, whose only constant is ADO_NET_SCHEMA.
 */
package EvleBex;

/**
 * Shapes of table metadata.
 */
public class TableMetadata {
    public enum Shape {
        ADO_NET_SCHEMA
    }
}
