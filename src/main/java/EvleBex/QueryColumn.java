/*
 * Carries one column of a parsed statement: its kind, its bare name, an optional table qualifier
 * and alias, and the value bound to it.
 */
package EvleBex;

/**
 * A column of a statement: a selected item, an INSERT/UPDATE target with its value, or the left
 * side of a comparison (whose value is then that operand).
 */
public class QueryColumn {
	public String name;
	public ColumnKind kind;
	public String alias;
	public QbValue value;
	/** The table or alias the name is qualified with, or null. */
	public String table;

	public QueryColumn(ColumnKind kind, String name) {
		this.kind = kind;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
