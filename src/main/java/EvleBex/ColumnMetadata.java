/*
 * Matches request input names against wildcard patterns and splits a row-column name into its
 * column and row number.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The input names of a request, such as itemname1 or itemquantity3, read against the handler's
 * input fields, where a row column is declared with "#" (itemname#, itemother1#).
 */
public class ColumnMetadata {
	private final Collection<String> names;
	private final List<String> rowColumns = new ArrayList<>();

	public ColumnMetadata(Collection<String> names, String inputFields) {
		this.names = names;
		// Collects each name declared with a trailing #. A null spec becomes the text null, which
		// declares nothing.
		Matcher m = Pattern.compile("name=(\\w+)#").matcher(String.valueOf(inputFields));
		while (m.find())
			rowColumns.add(m.group(1));
	}

	/** The names matching a pattern in which * stands for any text, e.g. "item*". */
	public String[] findNames(String pattern) {
		// Pattern.quote makes the text literal, and each * closes the literal, inserts .* and
		// reopens it. Since matches() needs the whole name, item* matches itemname1 but not
		// lineitem.
		String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q");
		return names.stream().filter(n -> n.matches(regex)).toArray(String[]::new);
	}

	/** The row number after the longest row column the name starts with (itemother12 gives 2), or 0. */
	public int getIndex(String name) {
		String column = "";
		for (String c : rowColumns)
			if (name.matches(Pattern.quote(c) + "\\d+") && c.length() > column.length())
				column = c;
		// The digits after the longest matching column give the row. A name with no row column,
		// such as customername, gives 0, and digits beyond int range throw NumberFormatException.
		return column.isEmpty() ? 0 : Integer.parseInt(name.substring(column.length()));
	}
}
