/*
 * Builds QueryResult instances: empty and count-only results, JDBC-backed results, and in-memory
 * row lists. watch wraps a result and reports each row and the end of reading to callbacks. Rows
 * is the in-memory form, and its cursor starts before the first row, so moveNext must be called
 * before getValue.
 */
package EvleBex;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Makes results.
 */
public class Results {
    /** An empty result. */
    public static QueryResult empty() {
        return new CountResult();
    }

    /** A result with no rows that reports a count. */
    public static QueryResult count(int affected) {
        return new CountResult(affected);
    }

    public static QueryResult of(DatabaseConnection connection, ResultSet resultSet) throws Exception {
        return new JdbcResult(connection, resultSet);
    }

    /**
     * A result over rows read into memory: the first element is the String[] of column names and
     * each other one an Object[] row. Without rows the names come from the command's schema.
     */
    public static QueryResult of(List rows, Hashtable schemas, SqlCommand command, Session session, boolean local) throws Exception {
        // Given [names, row1, row2], this builds a two-row result named by names; an empty list
        // gives zero rows whose names come from ResultSchema, so an empty read still has columns.
        String[] names = rows.isEmpty() ? new ResultSchema(command, session).getNames() : (String[]) rows.get(0);
        // subList is a view, so changes made to the list later show in the result.
        return new Rows(names, rows.isEmpty() ? rows : rows.subList(1, rows.size()));
    }

    /** Hands each row read to onRow, and the success of the whole read to onEnd once. */
    public static QueryResult watch(QueryResult result, Callback onRow, Callback onEnd, Session session) {
        return new QueryResult() {
            private boolean ended;

            public boolean moveNext() throws Exception {
                boolean more;
                try {
                    // A failing moveNext reports failure to onEnd before the exception is
                    // rethrown.
                    more = result.moveNext();
                } catch (Exception e) {
                    end(false);
                    throw e;
                }
                if (more) {
                    // onRow receives the wrapper itself, which is the current row, so it reads the
                    // same positions the caller does.
                    onRow.call(this);
                } else {
                    // Reaching the end reports success once; the ended flag keeps a later close
                    // from reporting again.
                    end(true);
                }
                return more;
            }

            private void end(boolean success) throws Exception {
                if (!ended) {
                    ended = true;
                    onEnd.call(Boolean.valueOf(success));
                }
            }

            public void close() throws Exception {
                result.close();
                // close reports false only when reading had not ended, so a result closed early
                // counts as unfinished.
                end(false);
            }

            public int getRecordsAffected() {
                return result.getRecordsAffected();
            }

            public int getColumnCount() {
                return result.getColumnCount();
            }

            public String getColumnName(int index) {
                return result.getColumnName(index);
            }

            public Object getValue(int index) {
                return result.getValue(index);
            }
        };
    }

    static class Rows extends QueryResult {
        private final String[] names;
        private final List rows;
        private final int affected;
        /**
         * -1 puts the cursor before the first row; the first moveNext moves it to row 0.
         */
        private int current = -1;

        Rows(String[] names, List rows) {
            this(names, rows, -1);
        }

        /** Rows a write returned, reporting how many it wrote. */
        Rows(String[] names, List rows, int affected) {
            this.names = names;
            this.rows = rows;
            this.affected = affected;
        }

        public int getRecordsAffected() {
            return affected;
        }

        public boolean moveNext() {
            return ++current < rows.size();
        }

        public int getColumnCount() {
            return names.length;
        }

        public String getColumnName(int index) {
            return names[index];
        }

        public Object getValue(int index) {
            // Each row is an Object[] whose positions follow names.
            return ((Object[]) rows.get(current))[index];
        }
    }
}
