package EvleBex;

/**
 * A node of a WHERE or ON condition.
 */
public abstract class QbCriterion {
	/** Writes the condition as SQL text. */
	public abstract void appendTo(StringBuilder sb, SqlSerializer serializer);
}
