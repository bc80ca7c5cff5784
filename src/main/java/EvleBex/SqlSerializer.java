package EvleBex;

/**
 * Writes statements as SQL text that QueryStatement reads back. With quoteAll every identifier
 * is written in [brackets] (the dialect of QbFactories.SQL_SERIALIZER); otherwise only names that
 * are not plain words, or are keywords, are.
 */
public class SqlSerializer {
	private final boolean quoteAll;

	public SqlSerializer(boolean quoteAll) {
		this.quoteAll = quoteAll;
	}

	/** The statement's SQL; a statement that was not understood keeps its own text. */
	public String serialize(QueryStatement query) {
		return query.getStatement() == null ? query.sql : write(query.getStatement());
	}

	public String write(tm statement) {
		StringBuilder sb = new StringBuilder();
		statement.write(sb, this);
		return sb.toString();
	}

	public String name(String name) {
		if (!quoteAll && name.matches("[A-Za-z_][A-Za-z0-9_]*") && !QueryStatement.KEYWORDS.contains(name.toUpperCase())) {
			return name;
		}
		return "[" + name.replace("]", "]]") + "]";
	}

	public void appendName(StringBuilder sb, String table, String name) {
		if (table != null) {
			sb.append(name(table)).append(".");
		}
		sb.append(name.equals("*") ? name : name(name));
	}

	/** A column reference is written as a (qualified) name, any other value as SqlFormatter does. */
	public String value(QbValue value) {
		if (value.type != QbValueType.Identifier || value.isParameter()) {
			return SqlFormatter.format(value);
		}
		StringBuilder sb = new StringBuilder();
		int dot = value.text.lastIndexOf('.');
		appendName(sb, dot > 0 ? value.text.substring(0, dot) : null, value.text.substring(dot + 1));
		return sb.toString();
	}

	/** Writes a select-list item; the alias is written when it differs from the item's own name. */
	public void appendColumn(StringBuilder sb, QueryColumn column) {
		String own = column.name;
		if (column instanceof FunctionColumn) {
			sb.append(column.name).append("(");
			for (int i = 0; i < ((FunctionColumn) column).getArguments().size(); i++) {
				sb.append(i > 0 ? ", " : "");
				appendColumn(sb, ((FunctionColumn) column).getArguments().get(i));
			}
			sb.append(")");
		} else if (column.kind == ColumnKind.Constant) {
			sb.append(value(column.value));
			own = column.value.text;
		} else {
			appendName(sb, column.table, column.name);
		}
		if (column.alias != null && !column.alias.equals(own)) {
			sb.append(" AS ").append(name(column.alias));
		}
	}
}
