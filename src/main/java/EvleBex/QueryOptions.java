/*
 * Lists the functions a provider evaluates itself. Resolvers ask Functions.isSimpleFunction, which
 * matches a function column's name against that list, ignoring case.
 */
package EvleBex;

/**
 * What the provider can do itself, as the resolvers ask it.
 */
public class QueryOptions {
	public final Functions functions;

	/** simpleFunctions: names of the functions the provider evaluates itself. */
	public QueryOptions(String... simpleFunctions) {
		functions = new Functions(simpleFunctions);
	}

	public static class Functions {
		private final String[] names;

		Functions(String[] names) {
			this.names = names;
		}

		public boolean isSimpleFunction(FunctionColumn column) {
			// This is a linear scan, so with no names given every column answers false.
			for (String name : names) {
				if (name.equalsIgnoreCase(column.name)) {
					return true;
				}
			}
			return false;
		}
	}
}
