/*
 * Holds the options of a parsed CACHE statement and writes the statement back out as SQL text.
 */
package EvleBex;

/**
 * A CACHE statement: copies the rows of its query into the cache table name. begin, commit
 * and rollback act on the named transaction; renameTo renames the table; merge merges rows,
 * schemaOnly copies the schema only, truncate truncates, drop makes the table anew, addColumns
 * adds the columns it lacks and continueOnError goes on past a failing row.
 */
public class CacheStatement extends TableStatement {
    public boolean begin;
    public boolean commit;
    public boolean rollback;
    public String transaction;
    public TableStatement query;
    public String renameTo;
    public boolean merge;
    public boolean schemaOnly;
    public boolean truncate;
    public boolean drop;
    public boolean addColumns;
    public boolean continueOnError;

    public CacheStatement() {
        super("CACHE");
    }

    /** Begins, commits or rolls back a transaction. */
    public boolean isTransactionControl() {
        return begin || commit || rollback;
    }

    /** Renames the table. */
    public boolean isRename() {
        return renameTo != null;
    }

    @Override
    protected void write(StringBuilder sb, SqlSerializer s) {
        sb.append("CACHE");
        // Transaction control replaces the table name. BEGIN wins over COMMIT and COMMIT over
        // ROLLBACK, and no name is written with any of them.
        if (isTransactionControl()) {
            sb.append(begin ? " BEGIN" : commit ? " COMMIT" : " ROLLBACK");
        } else if (!name.isEmpty()) {
            sb.append(' ').append(s.name(name));
        }
        // The flags are always written in this fixed order, whatever order they were set in; for
        // example, drop with truncate gives TRUNCATE DROP.
        sb.append(merge ? " MERGE" : "").append(schemaOnly ? " SCHEMA ONLY" : "").append(truncate ? " TRUNCATE" : "").append(drop ? " DROP" : "")
                .append(addColumns ? " ADD COLUMNS" : "").append(continueOnError ? " CONTINUE ON ERROR" : "");
        if (transaction != null) {
            sb.append(" TRANSACTION ").append(s.name(transaction));
        }
        if (renameTo != null) {
            sb.append(" RENAME TO ").append(s.name(renameTo));
        }
        // The query comes last, after any TRANSACTION and RENAME TO clauses, and goes through the
        // same serializer, so its names are written the same way.
        if (query != null) {
            sb.append(' ');
            query.write(sb, s);
        }
    }
}
