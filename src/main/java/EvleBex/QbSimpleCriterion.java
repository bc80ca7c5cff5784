/*
 * Writes the left operand, the operator and the right value separated by spaces. A constant column
 * is written as a value and any other column as a table-qualified name through the serializer.
 */
package EvleBex;

/**
 * One comparison: column (the left operand), operator (=, <>, <, <=, >, >=, LIKE, IS, IS NOT)
 * and value (the right operand). leftRef and rightRef hold an operand that is a column
 * reference, and are null otherwise.
 */
public class QbSimpleCriterion extends QbCriterion {
	public QueryColumn column;
	public String operator;
	public QbValue value;
	public QbValue leftRef;
	public QbValue rightRef;

	@Override
	public void appendTo(StringBuilder sb, SqlSerializer serializer) {
		if (column.kind == ColumnKind.Constant) {
			sb.append(serializer.value(column.value));
		} else {
			serializer.appendName(sb, column.table, column.name);
		}
		sb.append(" ").append(operator).append(" ").append(serializer.value(value));
	}
}
