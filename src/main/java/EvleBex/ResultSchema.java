/*
 * Works out a command's result column names and types from the schema rows the session returns for
 * each table. For a non-select or a lone *, it copies every ColumnName and DataType of the
 * statement's table. Otherwise it walks the select list: function types are guessed from the
 * function name, and plain columns are looked up in the FROM table, then in each joined table.
 * Types are stored lower case and mapped to SQLite types on request.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a command's result, named and typed from its tables' schemas: all of them for
 * *, else the select list (an alias names its column; functions are numbers or text).
 */
public class ResultSchema {
    private final List<String> names = new ArrayList<>();
    private final List<String> types = new ArrayList<>();
    /** The command reads every column of its table. */
    final boolean all;

    public ResultSchema(SqlCommand command, Session session) throws Exception {
        TableStatement statement = command.getStatement();
        // Without a statement or table name there are no schema rows, so * gives no columns and
        // select columns keep their guessed type.
        List<QbDataRow> rows = statement == null || statement.name == null ? new ArrayList<>() : session.getColumns(statement.name);
        SelectStatement select = command.getSelect();
        // && binds before ||, so all is true for non-selects and for a select whose only column is
        // named *, which includes t.* since its name is *.
        all = select == null || select.columns.size() == 1 && "*".equals(select.columns.get(0).name);
        if (all) {
            for (QbDataRow row : rows) {
                add(row.getValue("ColumnName"), row.getValue("DataType"));
            }
            return;
        }
        for (QueryColumn column : select.columns) {
            String type = "string";
            if (column instanceof FunctionColumn) {
                String function = column.name.toUpperCase();
                // COUNT is int; SUM, AVG, MIN, MAX and TOTAL are double; any other function is
                // string.
                type = function.equals("COUNT") ? "int" : function.matches("SUM|AVG|MIN|MAX|TOTAL") ? "double" : "string";
            }
            if (column.kind == ColumnKind.Column) {
                // typed from the table the column's qualifier names: the FROM table, else a joined one
                String schemaType = type(column, select.name, select.alias, rows);
                for (JoinClause join : select.joins) {
                    // The first table that knows the column sets the type, and later joins keep
                    // it.
                    schemaType = schemaType != null ? schemaType : type(column, join.tableName, join.alias, session.getColumns(join.tableName));
                }
                type = schemaType != null ? schemaType : type;
            }
            // Without an alias, the column's serialized SQL text names it; parseSelect gives an
            // alias to every column except Formula ones.
            add(column.alias != null ? column.alias : text(column), type);
        }
    }

    /** The DataType of a column in a table's schema rows; null when the column is not that table's. */
    private static String type(QueryColumn column, String table, String alias, List<QbDataRow> rows) {
        // A qualifier that is neither the table's name nor its alias rules that table out; an
        // unqualified column is tried against each table in turn.
        if (column.table != null && !column.table.equalsIgnoreCase(table) && !column.table.equalsIgnoreCase(alias)) {
            return null;
        }
        for (QbDataRow row : rows) {
            if (column.name.equalsIgnoreCase(row.getValue("ColumnName"))) {
                return row.getValue("DataType");
            }
        }
        return null;
    }

    private static String text(QueryColumn column) {
        StringBuilder text = new StringBuilder();
        new SqlSerializer(false).appendColumn(text, column);
        return text.toString();
    }

    private void add(String name, String type) {
        names.add(name);
        // A null type becomes string, so getSqliteType always has a type to map.
        types.add(type == null ? "string" : type.toLowerCase());
    }

    public String[] getNames() {
        return names.toArray(new String[0]);
    }

    /** The SQLite type of a column. */
    public String getSqliteType(int index) {
        String type = types.get(index);
        // The whole type must match a word in the list: int or boolean gives INTEGER, decimal or
        // money gives REAL, and date or any unknown type gives TEXT.
        return type.matches("int|integer|long|bool|boolean") ? "INTEGER" : type.matches("double|decimal|float|money") ? "REAL" : "TEXT";
    }
}
