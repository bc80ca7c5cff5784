/*
 * Builds the SQL text of a SELECT from its parsed parts, in the fixed clause order SELECT, FROM,
 * AS, JOINs, WHERE, GROUP BY, ORDER BY, LIMIT, OFFSET. Every name and value goes through the
 * SqlSerializer passed in, so one statement can be written bracket-quoted or plain, and a
 * sub-select is written by calling this same method on it.
 */
package EvleBex;

/**
 * A SELECT: columns, FROM a table (name) or a sub-select (source), joins, where, the GROUP BY
 * and ORDER BY clauses, and limit and offset (-1 when not given).
 */
public class SelectStatement extends TableStatement {
	public SelectStatement source;
	public QueryClauses clauses = new QueryClauses();
	public int limit = -1;
	public int offset = -1;

	public SelectStatement() {
		super("SELECT");
	}

	@Override
	protected void write(StringBuilder sb, SqlSerializer s) {
		sb.append("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			sb.append(i > 0 ? ", " : "");
			s.appendColumn(sb, columns.get(i));
		}
		// A sub-select wins over a table name; with neither set, no FROM is written, and an alias
		// is still appended.
		if (source != null) {
			sb.append(" FROM (");
			source.write(sb, s);
			sb.append(")");
		} else if (name != null) {
			sb.append(" FROM ").append(s.name(name));
		}
		if (alias != null) {
			sb.append(" AS ").append(s.name(alias));
		}
		for (JoinClause join : joins) {
			sb.append(" ").append(join.type == null ? "" : join.type + " ").append("JOIN ").append(s.name(join.tableName));
			if (join.alias != null) {
				sb.append(" AS ").append(s.name(join.alias));
			}
			if (join.on != null) {
				sb.append(" ON ");
				join.on.appendTo(sb, s);
			}
		}
		writeWhere(sb, s);
		// The first item brings the " GROUP BY " prefix and later ones a comma, so an empty list
		// writes nothing; ORDER BY below works the same way.
		for (int i = 0; i < clauses.groupBy.size(); i++) {
			sb.append(i > 0 ? ", " : " GROUP BY ").append(s.value(clauses.groupBy.get(i)));
		}
		for (int i = 0; i < clauses.orderBy.size(); i++) {
			OrderClause order = clauses.orderBy.get(i);
			sb.append(i > 0 ? ", " : " ORDER BY ").append(s.value(new QbValue(order.columnName, QbValueType.Identifier))).append(order.direction == SortDirection.Asc ? " ASC" : " DESC");
		}
		// A limit or offset of 0 is written, since only negative values (the -1 default) mean the
		// clause is absent.
		if (limit >= 0) {
			sb.append(" LIMIT ").append(limit);
		}
		if (offset >= 0) {
			sb.append(" OFFSET ").append(offset);
		}
	}
}
