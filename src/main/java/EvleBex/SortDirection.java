/*
 * ORDER BY direction, written by SelectStatement as ASC or DESC.
 */
package EvleBex;

/**
 * The direction of an ORDER BY entry.
 */
public enum SortDirection {
	Asc, Desc
}
