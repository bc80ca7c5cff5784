/*
 * Chooses whether table metadata is read from the column rows or from the table-info row.
 */
package EvleBex;

/**
 * Where a table's metadata comes from: its column rows, or only its table-info row.
 */
public enum MetadataSource {
    FROM_COLUMNS,
    FROM_SCRIPTINFO
}
