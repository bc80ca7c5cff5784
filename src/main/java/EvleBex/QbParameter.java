/*
 * Mutable holder; name may carry a leading @, which QbParameterUtil.find ignores.
 */
package EvleBex;

/**
 * A value bound to an @name placeholder of a statement.
 */
public class QbParameter {
	public String name;
	public Object value;
	public String dataType;
}
