/*
 * Reports an affected-row count as a result with no columns and no rows.
 */
package EvleBex;

/**
 * A result with no rows that carries only a count of affected rows.
 */
public class CountResult extends QueryResult {
    private final int affected;

    public CountResult() {
        // With no argument, the count it reports is -1.
        this(-1);
    }

    public CountResult(int affected) {
        this.affected = affected;
    }

    public boolean moveNext() {
        return false;
    }

    public int getRecordsAffected() {
        return affected;
    }

    public int getColumnCount() {
        return 0;
    }

    public String getColumnName(int index) {
        // There are no columns, so every index is out of range.
        throw new IndexOutOfBoundsException(index);
    }

    public Object getValue(int index) {
        throw new IndexOutOfBoundsException(index);
    }
}
