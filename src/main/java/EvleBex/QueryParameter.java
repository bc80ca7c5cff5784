/*
 * A named parameter value given with a command, stored as a QbParameter.
 */
package EvleBex;

/**
 * A parameter a caller gives with a command.
 */
public class QueryParameter extends QbParameter {
	public QueryParameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}
