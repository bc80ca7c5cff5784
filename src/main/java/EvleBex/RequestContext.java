/*
 * Gives a request handler its named inputs and collects its output rows. A row's inputs are read
 * by appending a 1-based number to the name, and getCount finds the highest such number. setValue
 * writes into the current row; nextRow moves that row into the list and restarts numbering. A row
 * is kept only once nextRow is called for it.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The inputs and output rows of one request. Inputs are named as a handler reads them, a row's
 * values with its 1-based row number (itemname1). An output name ending in "#" takes the next
 * number in the current row each time it is set (itemname1, itemname2, ...).
 */
public class RequestContext {
	private final Map<String, String> inputs;
	private final List<Map<String, String>> rows = new ArrayList<>();
	private Map<String, String> row = new LinkedHashMap<>();
	private final Map<String, Integer> numbers = new HashMap<>();
	private String inputFields;

	public RequestContext(Map<String, String> inputs) {
		this.inputs = inputs;
	}

	public String getValue(String name) {
		return inputs.get(name);
	}

	/** The value of a row, counted from 0: getValue("itemname", 0) is itemname1. */
	public String getValue(String name, int row) {
		return inputs.get(name + (row + 1));
	}

	/** The highest row number given for the name. */
	public int getCount(String name) {
		int count = 0;
		// Only the name followed by digits counts, matched literally through Pattern.quote: with
		// item1 and item3 present the count is 3, and itemx is ignored.
		for (String n : inputs.keySet())
			if (n.matches(Pattern.quote(name) + "\\d+"))
				count = Math.max(count, Integer.parseInt(n.substring(name.length())));
		return count;
	}

	/** The handler's input fields (its getInputFields()), which declare the row columns. */
	void setInputFields(String inputFields) {
		this.inputFields = inputFields;
	}

	public ColumnMetadata getColumnMetadata() {
		return new ColumnMetadata(inputs.keySet(), inputFields);
	}

	public void setValue(String name, String value) {
		if (name.endsWith("#")) {
			name = name.substring(0, name.length() - 1);
			// merge stores 1 the first time and adds 1 each time after, counting separately for
			// each name with its # stripped.
			name += numbers.merge(name, 1, Integer::sum);
		}
		row.put(name, value);
	}

	/** Ends the current output row. */
	public void nextRow() {
		rows.add(row);
		row = new LinkedHashMap<>();
		// Clearing the counters makes each new row number its # names from 1 again.
		numbers.clear();
	}

	public List<Map<String, String>> getRows() {
		return rows;
	}
}
