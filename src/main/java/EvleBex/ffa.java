package EvleBex;

/**
 * The current row of a result: its columns by position.
 */
public interface ffa {
    int getColumnCount();

    String getColumnName(int index);

    Object getValue(int index);
}
