/*
 * Pairs a column name with its sort direction; both fields are public and mutable.
 */
package EvleBex;

/**
 * One ORDER BY entry.
 */
public class OrderClause {
	public String columnName;
	public SortDirection direction;

	public OrderClause(String columnName, SortDirection direction) {
		this.columnName = columnName;
		this.direction = direction;
	}
}
