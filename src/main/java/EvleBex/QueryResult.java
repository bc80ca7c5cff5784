/*
 * Base of forward-only results: a subclass steps through rows with moveNext and exposes the
 * current row's columns by position. By default close does nothing, getRecordsAffected reports -1,
 * and getColumnNames is built from getColumnCount and getColumnName.
 */
package EvleBex;

/**
 * A forward-only result of a command; it is also its current row.
 */
public abstract class QueryResult implements ResultRow {
    public abstract boolean moveNext() throws Exception;

    public void close() throws Exception {
    }

    /** Rows inserted, updated or deleted, or -1 when the command reported no count. */
    public int getRecordsAffected() {
        return -1;
    }

    /** The names of the result's columns. */
    public String[] getColumnNames() {
        String[] names = new String[getColumnCount()];
        for (int index = 0; index < names.length; ++index) {
            names[index] = getColumnName(index);
        }
        return names;
    }
}
