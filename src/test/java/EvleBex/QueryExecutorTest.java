package EvleBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.QbStandIn;

/** SQL run through QueryExecutor as a session joins it, against the QuickBooks stand-in. */
class QueryExecutorTest {
	static QbStandIn qb;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		qb = QbStandIn.start(0, Path.of("stubs/company.xml"));
	}

	@AfterAll
	static void stop() {
		qb.stop();
	}

	static jo session(String... settings) {
		Map<String, String> map = new HashMap<>();
		map.put("URL", qb.url());
		for (int i = 0; i < settings.length; i += 2)
			map.put(settings[i], settings[i + 1]);
		return new jo(map);
	}

	static it run(jo session, String sql, Object... params) throws Exception {
		QueryExecutor executor = new QueryExecutor(session);
		executor.cacheSettings = session.provider;
		List<QueryParameter> list = new ArrayList<>();
		for (int i = 0; i < params.length; i += 2)
			list.add(new QueryParameter((String) params[i], params[i + 1]));
		executor.setParameters(list);
		return executor.execute(kic.b(sql));
	}

	static List<String> rows(it result, String... columns) throws Exception {
		List<String> out = new ArrayList<>();
		while (result.moveNext()) {
			StringBuilder sb = new StringBuilder();
			for (String c : columns)
				sb.append(sb.length() > 0 ? "|" : "").append(result.getValue(c));
			out.add(sb.toString());
		}
		result.close();
		return out;
	}

	@Test
	void smoke() throws Exception {
		jo s = session();
		System.out.println(rows(run(s, "SELECT ID, ReferenceNumber, CustomerName, TotalAmount FROM Estimates"), "ID", "ReferenceNumber", "CustomerName", "TotalAmount"));
		System.out.println(rows(run(s, "SELECT * FROM EstimateLineItems"), "ItemLineId", "ItemName", "ItemAmount"));
		System.out.println(rows(run(s, "SELECT e.ReferenceNumber, l.ItemName FROM Estimates e JOIN EstimateLineItems l ON e.ID = l.ID WHERE e.ReferenceNumber = 'E-100' ORDER BY ItemName DESC"), "ReferenceNumber", "ItemName"));
		it r = run(s, "INSERT INTO Estimates (CustomerName, ReferenceNumber, ItemName1, ItemQuantity1) VALUES ('Acme Corp', @ref, 'Widget', 4)", "ref", "Q-9");
		System.out.println(rows(r, "ID", "ReferenceNumber", "TotalAmount"));
		System.out.println(rows(run(s, "SELECT COUNT(*) AS n, CustomerName FROM Estimates GROUP BY CustomerName"), "n", "CustomerName"));
	}
}
