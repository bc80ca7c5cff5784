/*
 * Runs commit, rollback and autocommit on a DatabaseConnection's JDBC connection, and quotes SQL
 * identifiers.
 */
package EvleBex;

/**
 * Transaction control and identifier quoting of a connection.
 */
public class ConnectionControl {
    private final DatabaseConnection database;

    ConnectionControl(DatabaseConnection database) {
        this.database = database;
    }

    /**
     * Each call goes through connection(), which reopens a released connection first.
     */
    public void setAutoCommit(boolean autoCommit) throws Exception {
        database.connection().setAutoCommit(autoCommit);
    }

    public void commit() throws Exception {
        database.connection().commit();
    }

    public void rollback() throws Exception {
        database.connection().rollback();
    }

    public String quote(String name) {
        // Embedded double quotes are doubled, so my"t becomes "my""t".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
