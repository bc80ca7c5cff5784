/*
 * Binary AND/OR node that writes both sides with the operator between them, parenthesizing a side
 * only when it is itself compound with the other operator.
 */
package EvleBex;

/**
 * Two conditions joined by AND or OR.
 */
public class QbCompoundCriterion extends QbCriterion {
	public enum Operator {
		And, Or
	}

	public QbCriterion left;
	public Operator operator;
	public QbCriterion right;

	public QbCompoundCriterion(QbCriterion left, Operator operator, QbCriterion right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	@Override
	public void appendTo(StringBuilder sb, SqlSerializer serializer) {
		appendSide(left, sb, serializer);
		sb.append(operator == Operator.And ? " AND " : " OR ");
		appendSide(right, sb, serializer);
	}

	// A side joined by the other operator is parenthesized.
	private void appendSide(QbCriterion side, StringBuilder sb, SqlSerializer serializer) {
		// Example: (a OR b) AND c writes the OR side in parentheses, while a AND b AND c needs
		// none, because a chain of one operator reads the same without them.
		boolean group = side instanceof QbCompoundCriterion && ((QbCompoundCriterion) side).operator != operator;
		sb.append(group ? "(" : "");
		side.appendTo(sb, serializer);
		sb.append(group ? ")" : "");
	}
}
