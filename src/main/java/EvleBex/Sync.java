/*
 * Turns one updategram sync block into SQL, one statement per changed row, told apart by which of
 * before and after are present. Each statement keeps parameter values under the names its SQL
 * binds. In bulk mode each row is first inserted into the table's #Temp table using the union of
 * all the block's columns, and getApplySql then moves that table into the real one, which is why
 * isSingleKind matters.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One sync block of an updategram: its statements, each an insert, an update or a delete of one
 * row. Values are bound as @column, and the before values of a row as @before_column.
 */
public class Sync {
    /**
     * Kept in the order added; bulk SQL and columns() rely on that order.
     */
    private final List<Statement> statements = new ArrayList<>();

    void add(String table, Map<String, String> before, Map<String, String> after) {
        statements.add(new Statement(table, before, after));
    }

    public int size() {
        return statements.size();
    }

    public Statement get(int index) {
        return statements.get(index);
    }

    /** Whether every statement is of one kind, as a bulk sync needs. */
    public boolean isSingleKind() {
        // True for an empty sync, since allMatch on no statements never reads the first one.
        return statements.stream().allMatch(statement -> statement.kind().equals(statements.get(0).kind()));
    }

    public class Statement {
        public final String table;
        /**
         * After values under their column names and before values under before_ plus the name,
         * matching the @ names in getSql.
         */
        public final Hashtable parameterValues = new Hashtable();
        private final Map<String, String> before;
        private final Map<String, String> after;

        Statement(String table, Map<String, String> before, Map<String, String> after) {
            this.table = table;
            this.before = before;
            this.after = after;
            if (after != null) {
                parameterValues.putAll(after);
            }
            if (before != null) {
                before.forEach((name, value) -> parameterValues.put("before_" + name, value));
            }
        }

        String kind() {
            // No before values means an insert, no after values a delete, both an update.
            return before == null ? "INSERT" : after == null ? "DELETE" : "UPDATE";
        }

        /** The statement; in bulk, the insert of its row into the table's #Temp table, NULL in the sync's columns it lacks. */
        public String getSql(boolean bulk) {
            // A delete in bulk has only before values, so its row and @before_ names are used.
            if (bulk || before == null) {
                Map<String, String> row = after != null ? after : before;
                String prefix = after != null ? "@" : "@before_";
                // Bulk uses every column of the sync so each temp insert has the same columns; a
                // column this row lacks is written as NULL.
                Set<String> names = bulk ? columns() : row.keySet();
                StringBuilder values = new StringBuilder();
                for (String name : names) {
                    values.append(values.length() > 0 ? ", " : "").append(row.containsKey(name) ? prefix + name : "NULL");
                }
                // An insert of {Name, Phone} into Customer gives "INSERT INTO [Customer] ([Name],
                // [Phone]) VALUES (@Name, @Phone)".
                return "INSERT INTO [" + table + (bulk ? "#Temp" : "") + "] (" + list(names, "[", "]") + ") VALUES (" + values + ")";
            }
            StringBuilder sql = new StringBuilder(after == null ? "DELETE FROM [" + table + "]" : "UPDATE [" + table + "] SET ");
            int index = 0;
            // A delete has no after values and so no SET part.
            for (String name : after == null ? new ArrayList<String>() : after.keySet()) {
                sql.append(index++ > 0 ? ", " : "").append('[').append(name).append("] = @").append(name);
            }
            index = 0;
            for (String name : before.keySet()) {
                // Every before value becomes a condition, joined by AND.
                sql.append(index++ > 0 ? " AND " : " WHERE ").append('[').append(name).append("] = @before_").append(name);
            }
            return sql.toString();
        }

        /** The statement that applies the #Temp table of a bulk sync to the table. */
        public String getApplySql() {
            // Uses the same ordered columns as the bulk inserts, so the select matches what was
            // put in #Temp.
            Set<String> names = columns();
            String select = " SELECT " + list(names, "[", "]") + " FROM [" + table + "#Temp]";
            String kind = kind();
            return kind.equals("INSERT") ? "INSERT INTO [" + table + "] (" + list(names, "[", "]") + ")" + select
                    : kind.equals("UPDATE") ? "UPDATE [" + table + "] (" + list(names, "[", "]") + ")" + select
                    : "DELETE FROM [" + table + "]" + select;
        }

        /** The columns of every row of the sync. */
        private Set<String> columns() {
            // LinkedHashSet keeps first-seen order and drops repeats, so a column in many rows
            // appears once.
            Set<String> names = new LinkedHashSet<>();
            for (Statement statement : statements) {
                names.addAll((statement.after != null ? statement.after : statement.before).keySet());
            }
            return names;
        }

        private static String list(Collection<String> names, String prefix, String suffix) {
            StringBuilder text = new StringBuilder();
            // Joins the names with ", ", each wrapped in prefix and suffix, giving "[a], [b]" for
            // brackets.
            for (String name : names) {
                text.append(text.length() > 0 ? ", " : "").append(prefix).append(name).append(suffix);
            }
            return text.toString();
        }
    }
}
