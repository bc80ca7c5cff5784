/*
 * Positional access to the current row's column count, names and values.
 */
package EvleBex;

/**
 * The current row of a result: its columns by position.
 */
public interface ResultRow {
    int getColumnCount();

    String getColumnName(int index);

    Object getValue(int index);
}
