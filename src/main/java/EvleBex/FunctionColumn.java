/*
 * Select-list column of kind Formula that holds its argument columns as the list it was given.
 */
package EvleBex;

import java.util.List;

/**
 * A function call in a select list; its name is the function's.
 */
public class FunctionColumn extends QueryColumn {
	private final List<QueryColumn> arguments;

	public FunctionColumn(String name, List<QueryColumn> arguments) {
		super(ColumnKind.Formula, name);
		this.arguments = arguments;
	}

	public List<QueryColumn> getArguments() {
		return arguments;
	}
}
