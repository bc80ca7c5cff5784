/*
 * Mutable holder whose constructor sets only type and table, so alias and on stay null until
 * assigned.
 */
package EvleBex;

/**
 * A JOIN of a select: its type (INNER, LEFT, RIGHT, CROSS, or null for a plain JOIN), table,
 * alias and ON condition.
 */
public class JoinClause {
	public String type;
	public String tableName;
	public String alias;
	public QbCriterion on;

	public JoinClause(String type, String tableName) {
		this.type = type;
		this.tableName = tableName;
	}
}
