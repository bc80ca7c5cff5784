/*
 * Adds the @ prefix only when it is missing, so "id" and "@id" both give "@id".
 */
package EvleBex;

/**
 * Writes a statement's parameter as the named placeholder (@name) that the temp database binds
 * from the command's parameter list.
 */
public class ParameterBinder {
	public String bind(String name) {
		return name.startsWith("@") ? name : "@" + name;
	}
}
