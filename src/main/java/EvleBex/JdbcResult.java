/*
 * Adapts a JDBC ResultSet to QueryResult, turning zero-based column indexes into JDBC's one-based
 * ones and rethrowing SQLException from the accessors as IllegalStateException. A null result set
 * acts as empty: moveNext is false and there are no columns.
 */
package EvleBex;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A result over a JDBC result set; closing it releases the connection it came from.
 */
public class JdbcResult extends QueryResult {
    private final DatabaseConnection connection;
    private final ResultSet resultSet;
    private final ResultSetMetaData metaData;
    private boolean metaDataIsReliable = true;

    public JdbcResult(DatabaseConnection connection, ResultSet resultSet) throws SQLException {
        this.connection = connection;
        this.resultSet = resultSet;
        // Metadata is read once, up front; a null result set leaves it null, which getColumnCount
        // reports as zero columns.
        this.metaData = resultSet == null ? null : resultSet.getMetaData();
    }

    /** False when the column types the driver reports are not to be trusted (tables made on the fly). */
    public void setMetaDataIsReliable(boolean reliable) {
        this.metaDataIsReliable = reliable;
    }

    public boolean moveNext() throws SQLException {
        return resultSet != null && resultSet.next();
    }

    public void close() throws Exception {
        if (resultSet != null) {
            resultSet.close();
        }
        // The connection is released even with no result set, but only when closing the result set
        // did not throw first.
        connection.release();
    }

    public int getColumnCount() {
        try {
            return metaData == null ? 0 : metaData.getColumnCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getColumnName(int index) {
        try {
            // The label rather than the name, so a column alias in the SQL is what callers see;
            // index 0 is JDBC column 1.
            return metaData.getColumnLabel(index + 1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getValue(int index) {
        try {
            return resultSet.getObject(index + 1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
