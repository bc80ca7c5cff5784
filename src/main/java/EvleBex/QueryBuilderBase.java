/*
 * Subclasses list the table names they handle and resolve each one against a QueryContext, or
 * throw QbException.
 */
package EvleBex;

import java.util.List;

/**
 * A resolver of placeholder names against a query context.
 */
public abstract class QueryBuilderBase {
	public abstract List<String> listTableNames();

	public abstract String resolve(String tableName, QueryContext context) throws QbException;
}
