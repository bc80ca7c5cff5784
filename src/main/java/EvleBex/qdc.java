package EvleBex;

/**
 * A CACHE statement: copies the rows of its query (E) into the cache table name. A to C begin,
 * commit and roll back the named transaction D; F renames the table; t merges rows, u copies
 * the schema only, v truncates, w makes the table anew, x adds the columns it lacks and y goes on
 * past a failing row.
 */
public class qdc extends tm {
    public boolean A;
    public boolean B;
    public boolean C;
    public String D;
    public tm E;
    public String F;
    public boolean t;
    public boolean u;
    public boolean v;
    public boolean w;
    public boolean x;
    public boolean y;

    public qdc() {
        super("CACHE");
    }

    /** Begins, commits or rolls back a transaction. */
    public boolean c() {
        return A || B || C;
    }

    /** Renames the table. */
    public boolean d() {
        return F != null;
    }

    @Override
    protected void write(StringBuilder sb, SqlSerializer s) {
        sb.append("CACHE");
        if (c()) {
            sb.append(A ? " BEGIN" : B ? " COMMIT" : " ROLLBACK");
        } else if (!name.isEmpty()) {
            sb.append(' ').append(s.name(name));
        }
        sb.append(t ? " MERGE" : "").append(u ? " SCHEMA ONLY" : "").append(v ? " TRUNCATE" : "").append(w ? " DROP" : "")
                .append(x ? " ADD COLUMNS" : "").append(y ? " CONTINUE ON ERROR" : "");
        if (D != null) {
            sb.append(" TRANSACTION ").append(s.name(D));
        }
        if (F != null) {
            sb.append(" RENAME TO ").append(s.name(F));
        }
        if (E != null) {
            sb.append(' ');
            E.write(sb, s);
        }
    }
}
