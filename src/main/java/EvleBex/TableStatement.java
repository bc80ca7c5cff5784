/*
 * Holds one INSERT, UPSERT, UPDATE or DELETE on a table as public fields and renders it as SQL
 * through SqlSerializer, which writes the names and values. toSql makes a serializer and calls
 * write. write picks the UPDATE ... SET form or the column-list form, which ends in VALUES or a
 * nested SELECT, and then appends the WHERE clause.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement on one table: INSERT, UPSERT, UPDATE or DELETE (and, as SelectStatement, SELECT). columns are
 * the INSERT/UPSERT columns or the UPDATE SET columns, each with its value; select is the
 * SELECT of the "... SELECT ..." forms.
 */
public class TableStatement implements Cloneable {
	/**
	 * Compared as an exact, case-sensitive string; any verb other than DELETE and UPDATE is
	 * written as the verb followed by INTO.
	 */
	public String verb;
	public String name;
	public String alias;
	public List<QueryColumn> columns = new ArrayList<>();
	public QbCriterion where;
	public List<JoinClause> joins = new ArrayList<>();
	public SelectStatement select;

	public TableStatement(String verb) {
		this.verb = verb;
	}

	/** A copy whose table name and other fields can be changed on their own. */
	public TableStatement copy() {
		try {
			// For a plain TableStatement, Object.clone copies field references only, so the
			// columns and joins lists, where and select stay shared with the original; only
			// reassigned fields, such as name, are independent.
			return (TableStatement) clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; it is rethrown unchecked so
			// callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	/** The columns whose value is not a literal written inline: parameters, or none at all. */
	public List<QueryColumn> getBoundColumns() {
		List<QueryColumn> bound = new ArrayList<>();
		for (QueryColumn column : columns) {
			// Literal values are left out; a column with a null value is kept together with
			// parameter columns, in columns order.
			if (column.value == null || column.value.isParameter()) {
				bound.add(column);
			}
		}
		return bound;
	}

	public SelectStatement getSelect() {
		return select;
	}

	public List<String> getColumnNames() {
		List<String> names = new ArrayList<>();
		for (QueryColumn column : columns) {
			names.add(column.name);
		}
		return names;
	}

	public String toSql() {
		return new SqlSerializer(false).write(this);
	}

	protected void write(StringBuilder sb, SqlSerializer s) {
		// Only an UPDATE without a nested SELECT takes the SET form, e.g. "UPDATE t SET a = v1, b
		// = v2"; an UPDATE with a select falls to the other branch as UPDATE t (a, b) SELECT ....
		if (verb.equals("UPDATE") && select == null) {
			sb.append("UPDATE ").append(s.name(name)).append(" SET ");
			for (int i = 0; i < columns.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(s.name(columns.get(i).name)).append(" = ").append(s.value(columns.get(i).value));
			}
		} else {
			// Example: INSERT on T with columns a and b and no select gives INSERT INTO T (a, b)
			// VALUES (va, vb); DELETE on T with no columns gives DELETE FROM T.
			sb.append(verb.equals("DELETE") ? "DELETE FROM " : verb.equals("UPDATE") ? "UPDATE " : verb + " INTO ").append(s.name(name));
			// An empty column list writes no parentheses at all.
			if (!columns.isEmpty()) {
				sb.append(" (");
				for (int i = 0; i < columns.size(); i++) {
					sb.append(i > 0 ? ", " : "").append(s.name(columns.get(i).name));
				}
				sb.append(")");
			}
			if (select != null) {
				sb.append(" ");
				select.write(sb, s);
			} else if (!verb.equals("DELETE")) {
				sb.append(" VALUES (");
				for (int i = 0; i < columns.size(); i++) {
					sb.append(i > 0 ? ", " : "").append(s.value(columns.get(i).value));
				}
				sb.append(")");
			}
		}
		// Appended after every form, INSERT included, whenever where is set.
		writeWhere(sb, s);
	}

	protected void writeWhere(StringBuilder sb, SqlSerializer s) {
		if (where != null) {
			// The leading space joins the clause onto what write has already appended.
			sb.append(" WHERE ");
			where.appendTo(sb, s);
		}
	}
}
