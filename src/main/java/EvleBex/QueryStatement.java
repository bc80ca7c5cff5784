/*
 * Turns SQL text into a TableStatement tree in two passes. First tokenize splits the text into a
 * token list. Then recursive-descent methods consume that list through the cursor pos, using peek,
 * next, accept and expect. read drives one parse and stores the result through set, which also
 * exposes a select's clauses; on a syntax error it leaves both null and either rethrows the error
 * or keeps it. The accessors pick the statement out by type or verb, and toSql writes it back
 * through SqlSerializer.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A parsed SQL statement, read by one hand-written parser: SELECT, INSERT and UPSERT (VALUES or
 * SELECT), UPDATE (SET, or a column list and SELECT), DELETE (WHERE, or SELECT). Identifiers are
 * bare words or in [brackets]; values are 'strings', numbers, NULL, column names or @name
 * parameters. A subclass reads further statement kinds by overriding parseStatement, using the
 * token reader below.
 */
public class QueryStatement {
	/** Words that are never read as a bare name. */
	public static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("SELECT", "FROM", "WHERE",
			"AND", "OR", "NOT", "IS", "NULL", "LIKE", "AS", "ON", "JOIN", "INNER", "LEFT", "RIGHT", "OUTER",
			"CROSS", "GROUP", "ORDER", "BY", "ASC", "DESC", "LIMIT", "OFFSET", "INSERT", "UPSERT", "INTO",
			"VALUES", "UPDATE", "SET", "DELETE"));
	/**
	 * parseComparison upper-cases the operator token before looking it up here, so "like" matches
	 * LIKE.
	 */
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "<", "<=", ">", ">=", "LIKE");

	/** A select's FROM sub-select. */
	public static class Source {
		public final SelectStatement target;

		Source(SelectStatement target) {
			this.target = target;
		}
	}

	protected String sql;
	protected TableStatement statement;
	public QueryClauses clauses;
	/** The error of a statement read with throwErrors false. */
	protected QbException error;
	/**
	 * tokenize fills this list, and pos indexes the next unread token; every reader method
	 * advances the same cursor.
	 */
	protected List<String> tokens;
	protected int pos;

	/**
	 * Reads one statement. With throwErrors a syntax error is thrown; without, it is kept on the
	 * statement, which then has no parts and writes its text unchanged.
	 */
	public static QueryStatement parse(String sql, boolean throwErrors) throws QbException {
		QueryStatement query = new QueryStatement();
		query.read(sql, throwErrors);
		return query;
	}

	/** A statement made of the given part, such as a source's target. */
	public static QueryStatement fromSource(TableStatement target) {
		QueryStatement query = new QueryStatement();
		// Built without text, so sql, tokens and error stay null and only the parts are set.
		query.set(target);
		return query;
	}

	protected void set(TableStatement statement) {
		this.statement = statement;
		// clauses is the select's own object, so a change made through either reference shows in
		// both; other statements have no clauses.
		clauses = statement instanceof SelectStatement ? ((SelectStatement) statement).clauses : null;
	}

	protected void read(String sql, boolean throwErrors) throws QbException {
		this.sql = sql;
		try {
			tokens = tokenize(sql);
			pos = 0;
			// Empty text gives a null keyword, which is turned into "" so that parseStatement
			// fails with Unknown statement.
			String keyword = next();
			set(parseStatement(keyword == null ? "" : keyword.toUpperCase()));
			// One trailing semicolon is allowed and any other leftover token is an error: "SELECT
			// a FROM t x y" reads x as the alias and fails at y.
			accept(";");
			if (peek() != null) {
				throw syntaxError("Unexpected '" + peek() + "'");
			}
		} catch (QbException e) {
			// The parts are cleared whether or not the error is rethrown, so a failed statement
			// never keeps a half-read tree.
			statement = null;
			clauses = null;
			if (throwErrors) {
				throw e;
			}
			error = e;
		}
	}

	public String toSql() {
		return new SqlSerializer(false).serialize(this);
	}

	public TableStatement getStatement() {
		return statement;
	}

	public SelectStatement getSelect() {
		return statement instanceof SelectStatement ? (SelectStatement) statement : null;
	}

	public TableStatement getInsert() {
		return part("INSERT");
	}

	public TableStatement getUpsert() {
		return part("UPSERT");
	}

	public TableStatement getUpdate() {
		return part("UPDATE");
	}

	public TableStatement getDelete() {
		return part("DELETE");
	}

	private TableStatement part(String verb) {
		// The verb is compared exactly; parseStatement passes upper-cased keywords and the other
		// verbs are written upper case, so the match holds.
		return statement != null && statement.verb.equals(verb) ? statement : null;
	}

	/** The sub-select a select reads FROM, or null. */
	public Source getSource() {
		// Each call wraps the sub-select in a new Source; a select that reads FROM a table name
		// gives null.
		return getSelect() != null && getSelect().source != null ? new Source(getSelect().source) : null;
	}

	public String getAlias() {
		return statement == null ? null : statement.alias;
	}

	/** Reads the statement that starts with the (upper-case) keyword already taken. */
	protected TableStatement parseStatement(String keyword) throws QbException {
		if (keyword.equals("SELECT")) {
			return parseSelect();
		} else if (keyword.equals("INSERT") || keyword.equals("UPSERT")) {
			// INSERT and UPSERT both require INTO and share parseInsert, which keeps the keyword
			// as the statement's verb.
			expect("INTO");
			return parseInsert(keyword);
		} else if (keyword.equals("UPDATE")) {
			return parseUpdate();
		} else if (keyword.equals("DELETE")) {
			TableStatement delete = new TableStatement("DELETE");
			// FROM is optional, so "DELETE t WHERE ..." is read as well; with neither SELECT nor
			// WHERE the delete has no condition.
			accept("FROM");
			delete.name = identifier();
			if (accept("SELECT")) {
				delete.select = parseSelect();
			} else if (accept("WHERE")) {
				delete.where = parseCriteria();
			}
			return delete;
		}
		throw syntaxError("Unknown statement '" + keyword + "'");
	}

	/** Reads a select after its SELECT keyword. */
	protected SelectStatement parseSelect() throws QbException {
		SelectStatement select = new SelectStatement();
		do {
			QueryColumn column = parseColumn();
			column.alias = parseAlias();
			// An unaliased column takes its own name as alias, and a constant takes its text
			// ("SELECT 5" gives alias 5, "SELECT 'ab'" gives ab); a Formula column keeps a null
			// alias.
			if (column.alias == null && column.kind != ColumnKind.Formula) {
				column.alias = column.kind == ColumnKind.Constant ? column.value.text : column.name;
			}
			select.columns.add(column);
		} while (accept(","));
		if (accept("FROM")) {
			// A parenthesized FROM reads a nested select, and its alias follows the closing
			// parenthesis just as a table's would.
			if (accept("(")) {
				expect("SELECT");
				select.source = parseSelect();
				expect(")");
			} else {
				select.name = identifier();
			}
			select.alias = parseAlias();
			while (true) {
				// Each pass reads one join: an optional INNER, LEFT, RIGHT or CROSS, an optional
				// OUTER, then JOIN. A bare JOIN gives a null type, and any other token ends the
				// list.
				String type = accept("INNER") ? "INNER" : accept("LEFT") ? "LEFT" : accept("RIGHT") ? "RIGHT" : accept("CROSS") ? "CROSS" : null;
				if (type != null) {
					accept("OUTER");
				} else if (!at("JOIN")) {
					break;
				}
				expect("JOIN");
				JoinClause join = new JoinClause(type, identifier());
				join.alias = parseAlias();
				// ON is optional, so a join without a condition keeps a null on.
				if (accept("ON")) {
					join.on = parseCriteria();
				}
				select.joins.add(join);
			}
		}
		if (accept("WHERE")) {
			select.where = parseCriteria();
		}
		if (accept("GROUP")) {
			expect("BY");
			do {
				// Each GROUP BY entry is kept as an Identifier value holding the possibly
				// qualified name, such as t.c.
				select.clauses.groupBy.add(new QbValue(qualifiedName(), QbValueType.Identifier));
			} while (accept(","));
		}
		if (accept("ORDER")) {
			expect("BY");
			do {
				String column = qualifiedName();
				// DESC is tested before ASC is skipped, so a column with no direction sorts
				// ascending.
				select.clauses.orderBy.add(new OrderClause(column, accept("DESC") ? SortDirection.Desc : SortDirection.Asc));
				accept("ASC");
			} while (accept(","));
		}
		// LIMIT and OFFSET take unsigned integers and are read only in that order; "OFFSET 5 LIMIT
		// 2" leaves LIMIT unread, and read then rejects it.
		if (accept("LIMIT")) {
			select.limit = number();
		}
		if (accept("OFFSET")) {
			select.offset = number();
		}
		return select;
	}

	/** Reads *, a column, a function call or a literal, without its alias. */
	protected QueryColumn parseColumn() throws QbException {
		if (accept("*")) {
			return new QueryColumn(ColumnKind.Column, "*");
		}
		// A name followed by "(" is a function call. Its arguments are read recursively as
		// columns, so nested calls and COUNT(*) parse, and an empty argument list is allowed.
		if (isName(peek()) && "(".equals(peek(1))) {
			String function = next();
			next();
			List<QueryColumn> arguments = new ArrayList<>();
			if (!accept(")")) {
				do {
					arguments.add(parseColumn());
				} while (accept(","));
				expect(")");
			}
			return new FunctionColumn(function, arguments);
		}
		QbValue value = parseValue();
		// A plain or dotted name becomes a column reference. @parameters, strings, numbers and
		// NULL become Constant columns named by their text.
		if (value.type == QbValueType.Identifier && !value.isParameter()) {
			return referenceColumn(value);
		}
		QueryColumn column = new QueryColumn(ColumnKind.Constant, value.text);
		column.value = value;
		return column;
	}

	// A column for a (qualified) name read as a value; t.* is read here too.
	private QueryColumn referenceColumn(QbValue value) {
		// The text splits at its last dot: "t.c" gives table t and name c, and "t.*" gives name *.
		// A plain name has dot -1, so the whole text is the name and table stays null.
		int dot = value.text.lastIndexOf('.');
		QueryColumn column = new QueryColumn(ColumnKind.Column, value.text.substring(dot + 1));
		column.table = dot > 0 ? value.text.substring(0, dot) : null;
		// value is rebuilt from the bare name, so the qualifier is kept only in table.
		column.value = new QbValue(column.name, QbValueType.Identifier);
		return column;
	}

	protected String parseAlias() throws QbException {
		// An alias needs AS or a non-keyword name next; this is why FROM or a comma ends a column
		// instead of being taken as its alias.
		if (accept("AS") || isName(peek())) {
			return identifier();
		}
		return null;
	}

	/** A new INSERT, UPSERT or UPDATE statement. */
	protected TableStatement newStatement(String verb) {
		// A protected hook used for INSERT, UPSERT and UPDATE, so a subclass can return its own
		// TableStatement type; DELETE does not go through it.
		return new TableStatement(verb);
	}

	protected TableStatement parseInsert(String verb) throws QbException {
		TableStatement insert = newStatement(verb);
		insert.name = identifier();
		parseColumnNames(insert);
		if (accept("SELECT")) {
			insert.select = parseSelect();
		} else {
			expect("VALUES");
			expect("(");
			// count keeps going past the column list so that the mismatch can be reported: "(a, b)
			// VALUES (1, 2, 3)" fails with "3 values for 2 columns". Without a column list, any
			// VALUES fails.
			int count = 0;
			do {
				QbValue value = parseValue();
				if (count < insert.columns.size()) {
					insert.columns.get(count).value = value;
				}
				count++;
			} while (accept(","));
			expect(")");
			if (count != insert.columns.size()) {
				throw syntaxError(count + " values for " + insert.columns.size() + " columns");
			}
		}
		return insert;
	}

	protected TableStatement parseUpdate() throws QbException {
		TableStatement update = newStatement("UPDATE");
		update.name = identifier();
		// SET reads name = value pairs; otherwise the form is "UPDATE t (a, b) SELECT ...". WHERE
		// may follow either form.
		if (accept("SET")) {
			do {
				QueryColumn column = new QueryColumn(ColumnKind.Column, identifier());
				expect("=");
				column.value = parseValue();
				update.columns.add(column);
			} while (accept(","));
		} else {
			parseColumnNames(update);
			expect("SELECT");
			update.select = parseSelect();
		}
		if (accept("WHERE")) {
			update.where = parseCriteria();
		}
		return update;
	}

	private void parseColumnNames(TableStatement statement) throws QbException {
		if (accept("(")) {
			do {
				statement.columns.add(new QueryColumn(ColumnKind.Column, identifier()));
			} while (accept(","));
			expect(")");
		}
	}

	/** Reads conditions joined by OR and AND (AND binds first), grouped by parentheses. */
	protected QbCriterion parseCriteria() throws QbException {
		// AND is read below OR, so "a OR b AND c" gives Or(a, And(b, c)), and a chain such as "a
		// AND b AND c" nests to the left as And(And(a, b), c).
		QbCriterion criterion = parseAnd();
		while (accept("OR")) {
			criterion = new QbCompoundCriterion(criterion, QbCompoundCriterion.Operator.Or, parseAnd());
		}
		return criterion;
	}

	private QbCriterion parseAnd() throws QbException {
		QbCriterion criterion = parseComparison();
		while (accept("AND")) {
			criterion = new QbCompoundCriterion(criterion, QbCompoundCriterion.Operator.And, parseComparison());
		}
		return criterion;
	}

	private QbCriterion parseComparison() throws QbException {
		// A leading "(" opens a nested group of conditions, which parseCriteria reads before the
		// closing parenthesis is required.
		if (accept("(")) {
			QbCriterion criterion = parseCriteria();
			expect(")");
			return criterion;
		}
		QbSimpleCriterion comparison = new QbSimpleCriterion();
		QbValue left = parseValue();
		// leftRef and rightRef are set only for column references, so a resolver can tell which
		// sides name columns; a constant left side still gets a Constant QueryColumn.
		if (left.type == QbValueType.Identifier && !left.isParameter()) {
			comparison.column = referenceColumn(left);
			comparison.leftRef = comparison.column.value;
		} else {
			comparison.column = new QueryColumn(ColumnKind.Constant, left.text);
			comparison.column.value = left;
		}
		// IS [NOT] NULL reads no value token; the right side is fixed to a Null value.
		if (accept("IS")) {
			comparison.operator = accept("NOT") ? "IS NOT" : "IS";
			expect("NULL");
			comparison.value = new QbValue("NULL", QbValueType.Null);
			return comparison;
		}
		// The operator is a single token: tokenize emits <>, <= and >= whole. At the end of input
		// next gives null, so the message reads found 'null'.
		String operator = next();
		if (operator == null || !OPERATORS.contains(operator.toUpperCase())) {
			throw syntaxError("Expected a comparison operator but found '" + operator + "'");
		}
		comparison.operator = operator.toUpperCase();
		comparison.value = parseValue();
		if (comparison.value.type == QbValueType.Identifier && !comparison.value.isParameter()) {
			comparison.rightRef = comparison.value;
		}
		return comparison;
	}

	/** Reads a 'string', a number, NULL, an @parameter or a (qualified) name. */
	protected QbValue parseValue() throws QbException {
		String token = next();
		if (token == null) {
			throw syntaxError("Unexpected end of statement");
		} else if (token.startsWith("'")) {
			// The surrounding quotes are stripped and doubled quotes undone, so 'it''s' becomes
			// it's.
			return new QbValue(token.substring(1, token.length() - 1).replace("''", "'"), QbValueType.Str);
		} else if (token.startsWith("@")) {
			// @name keeps its @ and is typed Identifier; callers tell it apart from a column name
			// through isParameter.
			return new QbValue(token, QbValueType.Identifier);
		} else if (Character.isDigit(token.charAt(0))) {
			return new QbValue(token, QbValueType.Number);
		} else if (token.equals("-") && peek() != null && Character.isDigit(peek().charAt(0))) {
			return new QbValue("-" + next(), QbValueType.Number);
		} else if (token.equalsIgnoreCase("NULL")) {
			return new QbValue("NULL", QbValueType.Null);
		}
		// Otherwise the token is pushed back and read again as a possibly qualified name; a stray
		// keyword or symbol then raises "Expected a name".
		pos--;
		return new QbValue(qualifiedName(), QbValueType.Identifier);
	}

	/** A name, qualified by table names (t.c, t.*) or not. */
	protected String qualifiedName() throws QbException {
		String name = identifier();
		while (accept(".")) {
			// t.* is accepted after a dot, and each part may be bracketed: "[my t].c" gives the
			// text "my t.c".
			name += "." + (accept("*") ? "*" : identifier());
		}
		return name;
	}

	// ---- token reader ----

	protected String peek() {
		return peek(0);
	}

	protected String peek(int ahead) {
		// Past the end this gives null instead of throwing, which the readers use to detect the
		// end of the statement.
		return pos + ahead < tokens.size() ? tokens.get(pos + ahead) : null;
	}

	protected String next() {
		return pos < tokens.size() ? tokens.get(pos++) : null;
	}

	/** Whether the next token is the word or symbol, ignoring case. */
	protected boolean at(String word) {
		// equalsIgnoreCase(null) is false, so at the end of input no word matches.
		return word.equalsIgnoreCase(peek());
	}

	protected boolean accept(String word) {
		if (at(word)) {
			pos++;
			return true;
		}
		return false;
	}

	protected void expect(String word) throws QbException {
		if (!accept(word)) {
			throw syntaxError("Expected " + word + " but found '" + peek() + "'");
		}
	}

	/** Whether the token is a name: a bracketed identifier, or a word that is not a keyword. */
	protected boolean isName(String token) {
		// A bracketed token is always a name, even [SELECT]. A bare word must start with a letter,
		// _ or # and must not be a keyword, so numbers and @parameters are never names.
		return token != null && (token.startsWith("[")
				|| (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_' || token.charAt(0) == '#')
				&& !KEYWORDS.contains(token.toUpperCase()));
	}

	protected String identifier() throws QbException {
		String token = peek();
		if (!isName(token)) {
			throw syntaxError("Expected a name but found '" + token + "'");
		}
		pos++;
		// Brackets are stripped and a doubled ]] is undone: [a]]b] gives a]b.
		return token.startsWith("[") ? token.substring(1, token.length() - 1).replace("]]", "]") : token;
	}

	protected int number() throws QbException {
		String token = next();
		// Only plain digits are accepted, with no sign or decimal point; a value beyond the int
		// range makes parseInt throw NumberFormatException.
		if (token == null || !token.matches("[0-9]+")) {
			throw syntaxError("Expected a number but found '" + token + "'");
		}
		return Integer.parseInt(token);
	}

	protected QbException syntaxError(String message) {
		// Every message ends with the full statement text, so the statement that failed appears in
		// the error.
		return new QbException("SyntaxError", message + " in: " + sql);
	}

	/** Splits the text into words, [names], 'strings', numbers, @parameters and symbols. */
	protected List<String> tokenize(String sql) throws QbException {
		List<String> list = new ArrayList<>();
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			} else if (c == '\'' || c == '[') {
				// A string or bracketed name runs to its closing character. The token keeps both
				// delimiters and any doubled closer, which parseValue and identifier undo.
				char close = c == '[' ? ']' : c;
				i++;
				while (true) {
					if (i >= sql.length()) {
						throw syntaxError("Unclosed " + c);
					}
					// a doubled closing character stands for itself
					if (sql.charAt(i++) == close) {
						if (i < sql.length() && sql.charAt(i) == close) {
							i++;
						} else {
							break;
						}
					}
				}
			} else if (Character.isDigit(c)) {
				// A number takes digits and dots, so 1.5 is one token; a leading minus stays a
				// separate "-" token.
				while (i < sql.length() && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
					i++;
				}
			} else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
				// A word may start with a letter, _, @ or # and continue with letters, digits, _,
				// @, # or $, so @p1 is one token; a dot is not included, so t.c splits into three
				// tokens.
				while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || "_@#$".indexOf(sql.charAt(i)) >= 0)) {
					i++;
				}
			} else if (sql.startsWith("<>", i) || sql.startsWith("<=", i) || sql.startsWith(">=", i)) {
				i += 2;
			} else {
				i++;
			}
			list.add(sql.substring(start, i));
		}
		return list;
	}
}
