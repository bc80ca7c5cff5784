/*
 * Runs a command against a private in-memory SQLite database. Before that, it creates the target
 * table when the command neither creates nor drops a table and the table does not exist yet. The
 * columns come from the session's schema rows, or from the statement's own columns when the schema
 * has none, and they are given no types.
 */
package EvleBex;

import java.util.List;

/**
 * The memory temp engine: temp tables held in an in-memory database of the session, made from
 * the table's schema (or from an insert's own columns) on first use.
 */
public class MemoryTempEngine {
    private final Session session;
    private final DatabaseConnection database = new DatabaseConnection("org.sqlite.JDBC", "jdbc:sqlite::memory:");

    public MemoryTempEngine(Session session) {
        this.session = session;
        database.session = session;
    }

    public QueryResult execute(SqlCommand command, List<QueryParameter> params) throws Exception {
        TableStatement statement = command.getStatement();
        // Create and drop commands skip this, so they act on the table themselves.
        if (command.getDropTable() == null && command.getCreateTable() == null && !database.hasTable(statement.name)) {
            List<QbDataRow> columns = session.getColumns(statement.name);
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(database.control().quote(statement.name)).append(" (");
            // Example: a schema with no rows and an INSERT naming A and B gives a table with
            // columns A and B, each quoted by the database's control.
            int count = columns.isEmpty() ? statement.columns.size() : columns.size();
            for (int index = 0; index < count; ++index) {
                sql.append(index > 0 ? ", " : "").append(database.control().quote(columns.isEmpty() ? statement.columns.get(index).name : columns.get(index).getValue("ColumnName")));
            }
            database.executeUpdate(sql.append(")").toString(), params);
        }
        if (command.getSelect() != null) {
            // Selects return their rows over this same database; any other command returns its
            // update count.
            return Results.of(database, database.executeQuery(command.toSql(), 0, params));
        }
        return Results.count(database.executeUpdate(command.toSql(), params));
    }
}
