/*
 * Static helpers that copy a JDBC result set into a list of rows, recognise and strip the #CACHE
 * and #TEMP marks in table names, and choose where a table's metadata is read from. The methods
 * share no state, so they can be called in any order.
 */
package EvleBex;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Table names and result rows. A name ending in #CACHE is a table of the cache database, one
 * with #TEMP (after its first character) a table of the temp database; without the mark it is
 * the table's own name.
 */
public class TableNames {
    /** The column names (a String[]) followed by every row (an Object[]). */
    public static List readRows(ResultSet resultSet, Session session) throws Exception {
        // The first element is always the String[] of labels, so a result with no rows still gives
        // a one-element list; callers reach data rows from element 1 on.
        List rows = new ArrayList();
        ResultSetMetaData metaData = resultSet.getMetaData();
        String[] names = new String[metaData.getColumnCount()];
        for (int index = 0; index < names.length; ++index) {
            // JDBC columns are numbered from 1, hence index + 1; getColumnLabel gives the alias
            // where the query sets one.
            names[index] = metaData.getColumnLabel(index + 1);
        }
        rows.add(names);
        while (resultSet.next()) {
            Object[] row = new Object[names.length];
            for (int index = 0; index < names.length; ++index) {
                row[index] = resultSet.getObject(index + 1);
            }
            rows.add(row);
        }
        // The result set is closed after the last row, so the caller must not read from it
        // afterwards.
        resultSet.close();
        return rows;
    }

    public static boolean isCacheTable(String table) {
        // The check is case-insensitive, so "orders#cache" counts, and the mark must end the name.
        return table != null && table.toUpperCase().endsWith("#CACHE");
    }

    public static boolean isTempTable(String table) {
        // Uses > 0 rather than >= 0, so a #TEMP at position 0 does not count; after that, the mark
        // may sit anywhere, not only at the end.
        return table != null && table.toUpperCase().indexOf("#TEMP") > 0;
    }

    public static String toCacheTable(String table) {
        return table + "#CACHE";
    }

    public static String baseName(String table) {
        // The search starts at index 1 to step over a leading '#': "Orders#CACHE" gives mark 6 and
        // "Orders", and "#Orders#TEMP" gives mark 7 and "#Orders".
        int mark = table.indexOf('#', 1);
        return isCacheTable(table) || isTempTable(table) ? table.substring(0, mark) : table;
    }

    public static boolean readsAllColumns(ResultSchema schema) {
        return schema.all;
    }

    /** Where a table's metadata comes from: its column rows, its table-info row alone, or nowhere (null). */
    public static MetadataSource metadataSource(String folder, Scripts scripts, String table) throws Exception {
        List<QbDataRow> rows = scripts.read(folder, table + ".rsd");
        // More than one row means column rows follow the table-info row; one row, or an empty
        // list, gives FROM_SCRIPTINFO; a null from read gives null.
        return rows == null ? null : rows.size() > 1 ? MetadataSource.FROM_COLUMNS : MetadataSource.FROM_SCRIPTINFO;
    }
}
