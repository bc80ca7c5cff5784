/*
 * Runs four statements in order through QueryExecutor on one Session: an insert, a select by
 * reference number, a CACHE that copies the selected rows into a local table, and a select that
 * reads that cached copy back. Each result is printed row by row and then closed.
 */
import EvleBex.QueryExecutor;
import EvleBex.QueryParameter;
import EvleBex.QueryResult;
import EvleBex.Session;
import EvleBex.SqlCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens a session on QuickBooks (the stand-in's URL is the first argument), inserts an estimate,
 * selects it back with a WHERE, caches it and reads the cached copy.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Map<String, String> settings = new HashMap<>();
		// With no argument, the session points at port 8080 on the local machine, and the cache
		// file is kept under target.
		settings.put("URL", args.length > 0 ? args[0] : "http://127.0.0.1:8080/");
		settings.put("CacheLocation", "target/example-cache.db");
		Session session = new Session(settings);
		print(run(session, "INSERT INTO Estimates (CustomerName, ReferenceNumber, ItemName1, ItemQuantity1) VALUES ('Acme Corp', @ref, 'Widget', 3)", "EX-1"));
		print(run(session, "SELECT ID, ReferenceNumber, CustomerName, TotalAmount FROM Estimates WHERE ReferenceNumber = @ref", "EX-1"));
		print(run(session, "CACHE [Estimates] WITH TRUNCATE SELECT * FROM Estimates WHERE ReferenceNumber = @ref", "EX-1"));
		// This statement has no @ref, so the null value that run binds goes unused.
		print(run(session, "SELECT ReferenceNumber, TotalAmount FROM Estimates#CACHE", null));
		session.close();
	}

	static QueryResult run(Session session, String sql, String ref) throws Exception {
		QueryExecutor executor = new QueryExecutor(session);
		// Each executor is given the session's provider, the same step BatchRunner takes before it
		// executes a statement.
		executor.provider = session.provider;
		List<QueryParameter> parameters = new ArrayList<>();
		parameters.add(new QueryParameter("ref", ref));
		executor.setParameters(parameters);
		System.out.println("> " + sql);
		QueryResult result = executor.execute(SqlCommand.of(sql));
		System.out.println("  rows affected: " + executor.rowsAffected[0]);
		return result;
	}

	static void print(QueryResult result) throws Exception {
		while (result.moveNext()) {
			StringBuilder row = new StringBuilder("  ");
			for (int i = 0; i < result.getColumnCount(); i++)
				row.append(result.getColumnName(i)).append('=').append(result.getValue(i)).append("  ");
			System.out.println(row);
		}
		// Every result passes through here, even a count with no rows, and is closed after its
		// last row.
		result.close();
	}
}
