package EvleBex;

import java.util.List;

/**
 * The memory temp engine: temp tables held in an in-memory database of the session, made from
 * the table's schema (or from an insert's own columns) on first use.
 */
public class fr {
    private final jo session;
    private final mbc database = new mbc("org.sqlite.JDBC", "jdbc:sqlite::memory:");

    public fr(jo session) {
        this.session = session;
        database.e = session;
    }

    public it a(kic command, List<QueryParameter> params) throws Exception {
        tm statement = command.getStatement();
        if (command.e() == null && command.g() == null && !database.c(statement.name)) {
            List<QbDataRow> columns = session.p(statement.name);
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(database.h().c(statement.name)).append(" (");
            int count = columns.isEmpty() ? statement.columns.size() : columns.size();
            for (int index = 0; index < count; ++index) {
                sql.append(index > 0 ? ", " : "").append(database.h().c(columns.isEmpty() ? statement.columns.get(index).name : columns.get(index).getValue("ColumnName")));
            }
            database.a(sql.append(")").toString(), params);
        }
        if (command.getSelect() != null) {
            return rab.a(database, database.a(command.toSql(), 0, params));
        }
        return rab.a(database.a(command.toSql(), params));
    }
}
