/*
 * Sorts each column of a parsed statement into one of three kinds.
 */
package EvleBex;

/**
 * What a column of a statement is: a table column, a function call, or a literal.
 */
public enum ColumnKind {
	Column, Formula, Constant
}
