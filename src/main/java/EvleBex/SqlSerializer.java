/*
 * Writes statement parts as SQL text, deciding for each identifier whether it needs [bracket]
 * quoting. Statements call back into name, value and appendColumn while writing themselves, so one
 * serializer sets the quoting for a whole statement. SqlFormatter writes other values and uses a
 * serializer for column references, so the two classes call each other for identifiers.
 */
package EvleBex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes statements as SQL text that QueryStatement reads back. With quoteAll every identifier
 * is written in [brackets] (the dialect of QbFactories.SQL_SERIALIZER); otherwise only names that
 * are not plain words, or are keywords of the parser or of SQLite, are.
 */
public class SqlSerializer {
	/** Keywords of SQLite, which runs the SQL written here: a name that is one is quoted. */
	static final Set<String> SQLITE_KEYWORDS = new HashSet<>(Arrays.asList(("ABORT ACTION ADD AFTER ALL ALTER ALWAYS ANALYZE AND AS ASC ATTACH "
			+ "AUTOINCREMENT BEFORE BEGIN BETWEEN BY CASCADE CASE CAST CHECK COLLATE COLUMN COMMIT CONFLICT CONSTRAINT CREATE CROSS CURRENT "
			+ "CURRENT_DATE CURRENT_TIME CURRENT_TIMESTAMP DATABASE DEFAULT DEFERRABLE DEFERRED DELETE DESC DETACH DISTINCT DO DROP EACH ELSE "
			+ "END ESCAPE EXCEPT EXCLUDE EXCLUSIVE EXISTS EXPLAIN FAIL FILTER FIRST FOLLOWING FOR FOREIGN FROM FULL GENERATED GLOB GROUP GROUPS "
			+ "HAVING IF IGNORE IMMEDIATE IN INDEX INDEXED INITIALLY INNER INSERT INSTEAD INTERSECT INTO IS ISNULL JOIN KEY LAST LEFT LIKE LIMIT "
			+ "MATCH MATERIALIZED NATURAL NO NOT NOTHING NOTNULL NULL NULLS OF OFFSET ON OR ORDER OTHERS OUTER OVER PARTITION PLAN PRAGMA "
			+ "PRECEDING PRIMARY QUERY RAISE RANGE RECURSIVE REFERENCES REGEXP REINDEX RELEASE RENAME REPLACE RESTRICT RETURNING RIGHT ROLLBACK "
			+ "ROW ROWS SAVEPOINT SELECT SET TABLE TEMP TEMPORARY THEN TIES TO TRANSACTION TRIGGER UNBOUNDED UNION UNIQUE UPDATE USING VACUUM "
			+ "VALUES VIEW VIRTUAL WHEN WHERE WINDOW WITH WITHOUT").split(" ")));
	/**
	 * When true every name is bracketed, even plain ones.
	 */
	private final boolean quoteAll;

	public SqlSerializer(boolean quoteAll) {
		this.quoteAll = quoteAll;
	}

	/** The statement's SQL; a statement that was not understood keeps its own text. */
	public String serialize(QueryStatement query) {
		// A statement that was not parsed has none, and its own text is returned.
		return query.getStatement() == null ? query.sql : write(query.getStatement());
	}

	public String write(TableStatement statement) {
		StringBuilder sb = new StringBuilder();
		statement.write(sb, this);
		return sb.toString();
	}

	public String name(String name) {
		// A plain word that is not a keyword is left bare: "Name" stays as is, while "order" gives
		// [order] and "my col" gives [my col].
		if (!quoteAll && name.matches("[A-Za-z_][A-Za-z0-9_]*") && !QueryStatement.KEYWORDS.contains(name.toUpperCase()) && !SQLITE_KEYWORDS.contains(name.toUpperCase())) {
			return name;
		}
		// A ']' in the name is doubled, so "a]b" gives [a]]b].
		return "[" + name.replace("]", "]]") + "]";
	}

	public void appendName(StringBuilder sb, String table, String name) {
		if (table != null) {
			sb.append(name(table)).append(".");
		}
		// "*" is never quoted, so "t.*" stays a wildcard.
		sb.append(name.equals("*") ? name : name(name));
	}

	/** A column reference is written as a (qualified) name, any other value as SqlFormatter does. */
	public String value(QbValue value) {
		if (value.type != QbValueType.Identifier || value.isParameter()) {
			return SqlFormatter.format(value);
		}
		StringBuilder sb = new StringBuilder();
		// Splits at the last dot: "t.Name" gives table t and name Name, and "a.b.c" gives table
		// "a.b" quoted as one name. A dot at index 0 counts as no table, so ".x" gives x.
		int dot = value.text.lastIndexOf('.');
		appendName(sb, dot > 0 ? value.text.substring(0, dot) : null, value.text.substring(dot + 1));
		return sb.toString();
	}

	/** Writes a select-list item; the alias is written when it differs from the item's own name. */
	public void appendColumn(StringBuilder sb, QueryColumn column) {
		String own = column.name;
		if (column instanceof FunctionColumn) {
			// The function name is written as is, not quoted, and each argument is written by this
			// method in turn.
			sb.append(column.name).append("(");
			for (int i = 0; i < ((FunctionColumn) column).getArguments().size(); i++) {
				sb.append(i > 0 ? ", " : "");
				appendColumn(sb, ((FunctionColumn) column).getArguments().get(i));
			}
			sb.append(")");
		} else if (column.kind == ColumnKind.Constant) {
			sb.append(value(column.value));
			// A constant's own name is its text, so an alias equal to it is not repeated.
			own = column.value.text;
		} else {
			appendName(sb, column.table, column.name);
		}
		// "Name AS Name" is written as just Name.
		if (column.alias != null && !column.alias.equals(own)) {
			sb.append(" AS ").append(name(column.alias));
		}
	}
}
