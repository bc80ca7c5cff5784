/*
 * Four kinds of value; a parameter is an Identifier whose text starts with @.
 */
package EvleBex;

/**
 * The kind of a value in a statement. Identifier covers column references and @name parameters.
 */
public enum QbValueType {
	Str, Number, Null, Identifier
}
