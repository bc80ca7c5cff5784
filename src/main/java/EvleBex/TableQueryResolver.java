/*
 * Turns a case-insensitive name into a SQL fragment or value taken from the context's parsed
 * query: whole SQL, nested select SQL, table names, WHERE criteria, ORDER BY and GROUP BY lists,
 * limit and offset, parameter lists, flags and column lists. resolve passes straight to
 * resolveQuery, one long if-else chain that returns "" for unknown names or absent query parts.
 * Criteria trees are rendered recursively, either by appendCriteria, which inlines parameter
 * values as literals, or by appendCriteriaWithParams, which resolves operands through a
 * ParameterBinder and formats boolean, date and time literals.
 */
package EvleBex;

import java.util.ArrayList;
import java.util.List;

public class TableQueryResolver extends QueryBuilderBase {
	// Names that resolve() understands
	public static final String TABLE = "Table";
	public static final String JOIN_TABLE = "JoinTable";
	public static final String TEMP_SELECT_TABLE = "TempSelectTable";
	public static final String QUERY = "Query";
	public static final String INSERT_SELECT = "InsertSelect";
	public static final String UPSERT_SELECT = "UpsertSelect";
	public static final String UPDATE_SELECT = "UpdateSelect";
	public static final String DELETE_SELECT = "DeleteSelect";
	public static final String ALIASED_QUERY = "AliasedQuery";
	public static final String MS_QUERY = "MSQuery";
	public static final String CRITERIA = "Criteria";
	public static final String CRITERIA_Q = "Criteriaq";
	public static final String CRITERIA_TEMP_DB = "CriteriaTempDB";
	public static final String ORDER_BY = "OrderBy";
	public static final String ORDER_BY_Q = "OrderByq";
	public static final String GROUP_BY = "GroupBy";
	public static final String GROUP_BY_Q = "GroupByq";
	public static final String LIMIT = "Limit";
	public static final String OFFSET = "Offset";
	public static final String SELECT_COLUMNS = "SelectColumns";
	public static final String PARAMETER_NAMES = "ParameterNames";
	public static final String PARAMETER_VALUES = "ParameterValues";
	public static final String PARAMETER_DATA_TYPES = "ParameterDataTypes";
	public static final String IS_JOIN = "IsJoin";
	public static final String IS_SCHEMA_ONLY = "IsSchemaOnly";
	public static final String NULL_UPDATES = "NullUpdates";
	public static final String BULK_OPERATION_COLUMNS = "BulkOperationColumns";
	public static final String TEMP_TABLE_COLUMNS = "TempTableColumns";

	@Override
	public List<String> listTableNames() {
		// Names come back in a fixed order; JOIN_TABLE and MS_QUERY are not in this list, though
		// resolveQuery handles both.
		List names = new ArrayList();
		names.add(TABLE);
		names.add(TEMP_SELECT_TABLE);

		names.add(QUERY);
		names.add(INSERT_SELECT);
		names.add(UPSERT_SELECT);
		names.add(UPDATE_SELECT);
		names.add(DELETE_SELECT);
		names.add(ALIASED_QUERY);
		names.add(CRITERIA);
		names.add(CRITERIA_Q);
		names.add(CRITERIA_TEMP_DB);
		names.add(ORDER_BY);
		names.add(ORDER_BY_Q);
		names.add(GROUP_BY);
		names.add(GROUP_BY_Q);
		names.add(LIMIT);
		names.add(OFFSET);
		names.add(SELECT_COLUMNS);

		names.add(PARAMETER_NAMES);
		names.add(PARAMETER_VALUES);
		names.add(PARAMETER_DATA_TYPES);

		names.add(IS_JOIN);
		names.add(IS_SCHEMA_ONLY);
		names.add(NULL_UPDATES);
		names.add(BULK_OPERATION_COLUMNS);
		names.add(TEMP_TABLE_COLUMNS);
		return names;
	}

	@Override
	public String resolve(String tableName, QueryContext context)
			throws QbException {
		return resolveQuery(tableName, context);
	}

	/**
	 * Every exception raised while resolving is caught here and becomes a QbException with code
	 * "500" that carries the original message.
	 */
	private String resolveQuery(String tableName, QueryContext context) throws QbException {
		try {
			// Column metadata rows; only the Criteria branches read them, to look up a column's
			// data type.
			List columns = context.columnMetadata;
			// A query with a source takes priority over every name: context.query is replaced by a
			// statement built from the source's target and "" is returned, so the caller sees the
			// new query in the context.
			if (context.query.getSource() != null) {
				context.query = QueryStatement.fromSource(context.query.getSource().target);
				return "";
			}
			if (tableName.equalsIgnoreCase(QUERY)) {
				return context.query.toSql();
			} else if (tableName.equalsIgnoreCase(INSERT_SELECT)) {
				// Each nested-select branch returns "" when the statement kind or its select is
				// absent, rather than failing.
				if (context.query.getInsert() == null
						|| context.query.getInsert().getSelect() == null)
					return "";
				return context.query.getInsert().getSelect().toSql();
			} else if (tableName.equalsIgnoreCase(UPSERT_SELECT)) {
				if (context.query.getUpsert() == null
						|| context.query.getUpsert().getSelect() == null)
					return "";
				return context.query.getUpsert().getSelect().toSql();
			} else if (tableName.equalsIgnoreCase(UPDATE_SELECT)) {
				if (context.query.getUpdate() == null
						|| context.query.getUpdate().getSelect() == null)
					return "";
				return context.query.getUpdate().getSelect().toSql();
			} else if (tableName.equalsIgnoreCase(DELETE_SELECT)) {
				if (context.query.getDelete() == null
						|| context.query.getDelete().getSelect() == null)
					return "";
				return context.query.getDelete().getSelect().toSql();
			} else if (tableName.equalsIgnoreCase(TEMP_SELECT_TABLE)) {
				// Statement kinds are checked as insert, delete, update, upsert, so the first one
				// that has a select supplies the name; "" when none does.
				String res = "";
				if (context.query.getInsert() != null
						&& context.query.getInsert().getSelect() != null) {
					res = context.query.getInsert().getSelect().name;
				} else if (context.query.getDelete() != null
						&& context.query.getDelete().getSelect() != null) {
					res = context.query.getDelete().getSelect().name;
				} else if (context.query.getUpdate() != null
						&& context.query.getUpdate().getSelect() != null) {
					res = context.query.getUpdate().getSelect().name;
				} else if (context.query.getUpsert() != null
						&& context.query.getUpsert().getSelect() != null) {
					res = context.query.getUpsert().getSelect().name;
				}
				return res;
			} else if (tableName.equalsIgnoreCase(ALIASED_QUERY)) {
				return context.query.getAlias();
			} else if (tableName.equalsIgnoreCase(MS_QUERY)) {
				try {
					// The SQL is parsed again and reserialized; any failure while parsing or
					// serializing falls back to the plain SQL instead of surfacing as error 500.
					QueryStatement parsedQuery = QueryStatement.parse(context.query
							.toSql(), true);
					return QbFactories.SQL_SERIALIZER.serialize(parsedQuery);
				} catch (Exception e) {
					return context.query.toSql();
				}
			} else if (tableName.equalsIgnoreCase(SELECT_COLUMNS)) {
				// Builds a comma list: constants are skipped, simple functions are written as
				// calls, other functions contribute their argument column names, and plain columns
				// are written once. Example: columns a, b, a and a constant give "a,b".
				StringBuffer sb = new StringBuffer();
				if (context.query != null && context.query.getSelect() != null
						&& context.query.getSelect().columns != null) {
					// Holds names already written, so a column seen both plainly and inside a
					// formula appears once; formula calls themselves are not recorded here.
					ArrayList columnList = new ArrayList();
					for (QueryColumn column : context.query.getSelect().columns) {
						if (column.kind == ColumnKind.Constant) {
							continue;
						} else if (column.kind == ColumnKind.Formula) {
							FunctionColumn formulaColumn = (FunctionColumn) column;
							if (context.options.functions
									.isSimpleFunction(formulaColumn)) {
								appendFormulaCall(formulaColumn, sb);
							} else {
								// add all column names
								appendColumnNames(formulaColumn, sb,
										columnList);
							}
						} else {
							// Column
							if (columnList.contains(column.name)) {
								continue;
							}
							columnList.add(column.name);
							if (sb.length() > 0) {
								sb.append(",");
							}
							sb.append(column.name);
						}
					}
				}
				// Falls back to "*" when nothing was written, e.g. no select, or only constants.
				if (sb.length() == 0) {
					sb.append("*");
				}
				return sb.toString();
			} else if (tableName.equalsIgnoreCase(CRITERIA)
					|| tableName.equalsIgnoreCase(CRITERIA_Q)) {
				// Criteriaq writes column names in square brackets.
				boolean addQueryBorders = tableName
						.equalsIgnoreCase(CRITERIA_Q);
				StringBuilder where = new StringBuilder();
				if (context.query != null && context.query.getSelect() != null
						&& context.query.getSelect().where != null) {
					appendCriteria(context.query.getSelect().where, where, context.parameters,	columns,
							context.query.getSelect().columns, addQueryBorders);
				}
				String res = where.toString();
				// appendCriteria wraps every node in parentheses, so the result's first and last
				// characters are the outer pair. Example: "(a = 1)" becomes "a = 1"; an empty
				// result stays "".
				if (res.length() > 2) {
					res = res.substring(1, res.length() - 1); // remove outer parentheses
				}
				return res;
			} else if (tableName.equalsIgnoreCase(CRITERIA_TEMP_DB)) {
				StringBuilder where = new StringBuilder();
				if (context.query != null && context.query.getSelect() != null
						&& context.query.getSelect().where != null) {
					// A fresh binder is made on each call, and unlike Criteria the outer
					// parentheses are kept.
					appendCriteriaWithParams(context.query.getSelect().where,
							where, QbFactories.BINDER_FACTORY.createBinder(),
							context.query.getSelect().columns, columns);
				}
				return where.toString();
			} else if (tableName.equalsIgnoreCase(ORDER_BY)
					|| tableName.equalsIgnoreCase(ORDER_BY_Q)) {
				boolean addQueryBorders = tableName
						.equalsIgnoreCase(ORDER_BY_Q);
				StringBuilder orderBy = new StringBuilder();
				if (context.query.clauses != null
						&& context.query.clauses.orderBy != null) {
					int counter = 0;
					for (OrderClause orderColumn : context.query.clauses.orderBy) {
						// Entries are joined with ", ". Bracketed mode keeps only the text after
						// the last dot: "t.col" becomes "[col] ASC". Any direction other than Asc
						// is written as DESC.
						if (counter++ != 0) {
							orderBy.append(", ");
						}
						if (addQueryBorders) {
							orderBy.append("[" + orderColumn.columnName.substring(orderColumn.columnName.lastIndexOf('.') + 1) + "]");
						} else {
							orderBy.append(orderColumn.columnName);
						}
						orderBy.append(" "
								+ (orderColumn.direction == SortDirection.Asc ? "ASC" : "DESC"));
					}
				}
				return orderBy.toString();
			} else if (tableName.equalsIgnoreCase(GROUP_BY)
					|| tableName.equalsIgnoreCase(GROUP_BY_Q)) {
				boolean addQueryBorders = tableName
						.equalsIgnoreCase(GROUP_BY_Q);
				StringBuilder groupBy = new StringBuilder();
				if (context.query.clauses != null
						&& context.query.clauses.groupBy != null) {
					int counter = 0;
					for (QbValue groupByColumn : context.query.clauses.groupBy) {
						if (counter++ != 0) {
							groupBy.append(", ");
						}
						if (addQueryBorders) {
							// As in ORDER BY, "t.col" becomes "[col]"; a name with no dot is
							// bracketed whole.
							groupBy.append("[" + groupByColumn.text.substring(groupByColumn.text.lastIndexOf('.') + 1) + "]");
						} else {
							groupBy.append(groupByColumn.text);
						}
					}
				}
				return groupBy.toString();
			} else if (tableName.equalsIgnoreCase(LIMIT)) {
				String limit = "";
				if (context.query != null && context.query.getSelect() != null
						&& context.query.getSelect().limit >= 0) {
					limit = context.query.getSelect().limit + "";
				}
				return limit;
			} else if (tableName.equalsIgnoreCase(OFFSET)) {
				String offset = "";
				if (context.query != null && context.query.getSelect() != null
						&& context.query.getSelect().offset >= 0) {
					offset = context.query.getSelect().offset + "";
				}
				return offset;
			} else if (tableName.equalsIgnoreCase(PARAMETER_NAMES)) {
				String parameterNames = "";
				if (context.parameters == null) {
					return parameterNames;
				}
				// Names are joined with commas in list order; a null name is appended as the text
				// "null" by string concatenation.
				for (int i = 0; i < context.parameters.size(); i++) {
					if (i > 0) {
						parameterNames += ",";
					}
					QueryParameter parameter = (QueryParameter) context.parameters
							.get(i);
					parameterNames += parameter.name;
				}
				return parameterNames;
			} else if (tableName.equalsIgnoreCase(PARAMETER_VALUES)) {
				String parameterValues = "";
				if (context.parameters == null) {
					return parameterValues;
				}
				int paramSize = context.parameters.size();
				String[] paramVals = new String[paramSize];
				for (int i = 0; i < paramSize; i++) {
					QueryParameter parameter = (QueryParameter) context.parameters
							.get(i);
					// A null value is passed to join as null instead of being turned into text
					// here.
					paramVals[i] = parameter.value == null ? null : parameter.value
							.toString();
				}
				return ValueUtil.join(",", paramVals, true);
			} else if (tableName
					.equalsIgnoreCase(PARAMETER_DATA_TYPES)) {
				String parameterTypes = "";
				if (context.parameters == null) {
					return parameterTypes;
				}
				for (int i = 0; i < context.parameters.size(); i++) {
					if (i > 0) {
						parameterTypes += ",";
					}
					QueryParameter parameter = (QueryParameter) context.parameters
							.get(i);
					// Data types are joined the same way as the names above.
					parameterTypes += parameter.dataType;
				}
				return parameterTypes;
			} else if (tableName
					.equalsIgnoreCase(TABLE)) {
				if (context != null) {
					// Order checked: select, insert, upsert, delete, update, then any other
					// statement; the first present one's name is returned, else the chain ends and
					// the final "" is returned.
					if (context.query.getSelect() != null) {
						return context.query.getSelect().name;
					} else if (context.query.getInsert() != null) {
						return context.query.getInsert().name;
					} else if (context.query.getUpsert() != null) {
						return context.query.getUpsert().name;
					} else if (context.query.getDelete() != null) {
						return context.query.getDelete().name;
					} else if (context.query.getUpdate() != null) {
						return context.query.getUpdate().name;
					} else if (context.query.getStatement() != null) {
						return context.query.getStatement().name;
					}
				} else
					return "";
			} else if (tableName
					.equalsIgnoreCase(IS_JOIN)) {
				if (context != null) {
					String joins = "false";
					// "true" only when the select has at least one join; other statement kinds
					// give "false".
					if (context.query.getSelect() != null && context.query.getSelect().joins != null
							&& context.query.getSelect().joins.size() > 0) {
						joins = "true";
					}
					return joins;
				} else
					return "";
			} else if (tableName.equalsIgnoreCase(JOIN_TABLE)) {
				if (context != null) {
					// Returns the join table names joined with commas, or "false", the IsJoin
					// sentinel, when the select has no joins.
					String joins = "false";
					if (context.query.getSelect() != null && context.query.getSelect().joins != null
							&& context.query.getSelect().joins.size() > 0) {
						joins = "";
						for (JoinClause join : context.query.getSelect().joins) {
							if (joins.length() > 0)
								joins += ",";
							joins += join.tableName;
						}
					}
					return joins;
				} else
					return "";
			} else if (tableName
					.equalsIgnoreCase(IS_SCHEMA_ONLY)) {
				// mode 2 asks for the schema only
				if (context.mode == 2) {
					return "true";
				} else {
					return "false";
				}
			} else if (tableName.equalsIgnoreCase(NULL_UPDATES)) {
				// Lists update columns whose new value is null: no value, the NULL_VALUE constant,
				// or a parameter that is not found or holds null. Example: SET a = NULL, b = :p
				// with p null, c = 1 gives "a,b".
				StringBuffer sb = new StringBuffer(200);
				if (context.query.getUpdate() != null) {
					for (QueryColumn col : context.query.getUpdate().columns) {
						boolean nullColumn = false;
						if (col.value == null || col.value.equals(QbValue.NULL_VALUE)) {
							nullColumn = true;
						} else if (col.value.isParameter()) {
							//check for null value
							QueryParameter param = QbParameterUtil.find(context.parameters, col.value.text);
							if (param==null || param.value == null) {
								nullColumn = true;
							}
						}
						if (nullColumn) {
							if (sb.length() > 0) {
								sb.append(",");
							}
							sb.append(col.name);
						}
					}
				}
				return sb.toString();
			}
			else if (tableName.equalsIgnoreCase(BULK_OPERATION_COLUMNS)){
				List<String> columnNames = null;
				// The first of insert, update, upsert and delete that has a select supplies the
				// names; for insert, update and upsert they are the statement's own columns, for
				// delete its select's. Each is bracketed, e.g. "[a],[b]"; with no match the final
				// "" is returned.
				if (context.query.getInsert() != null && context.query.getInsert().getSelect() != null){
					columnNames = context.query.getInsert().getColumnNames();
				} else if (context.query.getUpdate() != null && context.query.getUpdate().getSelect() != null){
					columnNames = context.query.getUpdate().getColumnNames();
				} else if (context.query.getUpsert() != null && context.query.getUpsert().getSelect() != null){
					columnNames = context.query.getUpsert().getColumnNames();
				} else if (context.query.getDelete() != null && context.query.getDelete().getSelect() != null){
					columnNames = context.query.getDelete().getSelect().getColumnNames();
				}
				if (columnNames != null){
					StringBuilder sb = new StringBuilder();
					for (String col: columnNames){
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append("[" + col + "]");
					}
					return sb.toString();				
				}
			}
			else if (tableName.equalsIgnoreCase(TEMP_TABLE_COLUMNS)){
				List<String> columnNames = null;
				// Same order as the branch above, but the names always come from the nested
				// select.
				if (context.query.getInsert() != null && context.query.getInsert().getSelect() != null){
					columnNames = context.query.getInsert().getSelect().getColumnNames();
				} else if (context.query.getUpdate() != null && context.query.getUpdate().getSelect() != null){
					columnNames = context.query.getUpdate().getSelect().getColumnNames();
				} else if (context.query.getUpsert() != null && context.query.getUpsert().getSelect() != null){
					columnNames = context.query.getUpsert().getSelect().getColumnNames();
				} else if (context.query.getDelete() != null && context.query.getDelete().getSelect() != null){
					columnNames = context.query.getDelete().getSelect().getColumnNames();
				}
				if (columnNames != null){
					StringBuilder sb = new StringBuilder();
					for (String col: columnNames){
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append("[" + col + "]");
					}
					return sb.toString();				
				}
			}
		} catch (Exception e) {
			// Failures in a branch, such as a null query part or a failed cast, surface as this
			// single error code.
			throw new QbException("500", ValueUtil.getMessage(e));
		}
		// Reached for unknown names and for branches that finish without returning.
		return "";
	}
	
	/**
	 * Recurses through nested functions and appends each leaf argument name not yet in
	 * existingColumns, recording it there. Example: f(a, g(b, a)) adds "a,b".
	 */
	private void appendColumnNames(FunctionColumn column, StringBuffer sb,
			List existingColumns) {
		List<QueryColumn> clist = column.getArguments();
		for (QueryColumn qcol : clist) {
			if (qcol instanceof FunctionColumn) {
				appendColumnNames((FunctionColumn) qcol, sb, existingColumns);
			} else {
				if (existingColumns.contains(qcol.name)) {
					continue;
				}
				existingColumns.add(qcol.name);
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(qcol.name);
			}
		}
	}

	/**
	 * Writes "name(arg,...)" with nested calls rendered recursively. Example: f(a, g(b)) gives
	 * "f(a,g(b))".
	 */
	private void appendFormulaCall(FunctionColumn column, StringBuffer sb) {
		if (sb.length() > 0) {
			sb.append(",");
		}
		boolean first = true;
		sb.append(column.name + "(");
		List<QueryColumn> clist = column.getArguments();
		for (QueryColumn qcol : clist) {
			if (!first) {
				sb.append(",");
			} else {
				first = false;
			}
			if (qcol instanceof FunctionColumn) {
				// The nested call is built in its own empty buffer so its leading-comma check does
				// not add an extra comma after "(" or ",".
				StringBuffer call = new StringBuffer();
				appendFormulaCall((FunctionColumn) qcol, call);
				sb.append(call);
			} else {
				sb.append(qcol.name);
			}
		}
		sb.append(")");
	}

	/**
	 * Any node that is not a QbCompoundCriterion must be a QbSimpleCriterion, or the cast throws. A
	 * left name matching an alias of a non-function query column is replaced by that column's
	 * name. A right-hand parameter is inlined as a literal only when it is found with a non-null
	 * value; otherwise its placeholder text is written.
	 */
	private void appendCriteria(QbCriterion crit, StringBuilder sb,
			List<QueryParameter> params, List<QbDataRow> columns, List<QueryColumn> queryCols,
			boolean quoteMode) throws QbException {
		if (!(crit instanceof QbCompoundCriterion)) {
			QbSimpleCriterion compCrit = (QbSimpleCriterion) crit;
			String colName = compCrit.column.name;
			// The loop never breaks, so when several columns share the alias the last one wins.
			for (QueryColumn qc : queryCols) {
				if (qc instanceof FunctionColumn) continue;
				if (qc.alias.equals(colName)) {
					colName = qc.name;
				}
			}
			sb.append("(");
			if (quoteMode) {
				sb.append("[" + colName + "]");
			} else {
				sb.append(colName);
			}
			sb.append(" ").append(compCrit.operator.toUpperCase()).append(" ");
			QbValue rightOperand = compCrit.value;
			// Parameters are looked up only when a list was given; without one the placeholder
			// text is written as is.
			if (compCrit.value.isParameter()&& params != null) {
				QueryParameter qParam = QbParameterUtil.find(params,	compCrit.value.text);

				if (qParam != null && qParam.value != null) {
					// The literal stays a string only when no metadata column matches, or when the
					// match has SystemDataType "string"; any other type makes it a number. The
					// parameter value must be a String, or the cast throws and the whole resolve
					// fails with error 500.
					QbValueType type = QbValueType.Str;
					String dataType = "string";
					for (QbDataRow column : columns) {
						if (column.getValue("ColumnName") != null
								&& StringUtil.sameName(column.getValue("ColumnName"),colName)) {
							// Lowercased so "String" in any case keeps the literal a string.
							dataType = column.getValue("SystemDataType").toLowerCase();
							break;
						}
					}
					if (!dataType.equals("string")) {
						type = QbValueType.Number;
					}
					rightOperand = new QbValue((String) qParam.value,type);
				}
			}
			// An inlined value is no longer a parameter, so SqlFormatter writes it according to
			// its value type.
			if (rightOperand.isParameter()) {
				sb.append(rightOperand.text);
			} else  {
				sb.append(SqlFormatter.format(rightOperand));
			}
			sb.append(")");
		} else {
			QbCompoundCriterion compCrit = (QbCompoundCriterion) crit;
			sb.append("(");
			appendCriteria(compCrit.left, sb, params, columns, queryCols,quoteMode);
			sb.append(" ");
			// Only And and Or write a keyword; any other operator leaves just the surrounding
			// spaces.
			switch(compCrit.operator) {
				case And: {
					sb.append("AND ");
					break;
				}
				case Or: {
					sb.append("OR ");
					break;
				}
			}
			appendCriteria(compCrit.right, sb, params, columns, queryCols,quoteMode);
			sb.append(")");
		}
	}
	
	/**
	 * Same alias mapping as appendCriteria, but the type comes from "DataType" rather than
	 * "SystemDataType", and operands go through the binder. With a null or empty operator only the
	 * left operand is written, e.g. "(x)".
	 */
	private void appendCriteriaWithParams(QbCriterion crit,
			StringBuilder sb, ParameterBinder params, List<QueryColumn> queryCols,
			List<QbDataRow> columns) throws QbException {
		if (!(crit instanceof QbCompoundCriterion)) {
			QbSimpleCriterion compCrit = (QbSimpleCriterion) crit;
			String colName = compCrit.column.name;
			for (QueryColumn qc : queryCols) {
				if (qc instanceof FunctionColumn) continue;
				if (qc.alias.equals(colName)) {
					colName = qc.name;
				}
			}
			String dataType = "string";
			for (QbDataRow column : columns) {
				if (column.getValue("ColumnName") != null
						&& StringUtil.sameName(column.getValue("ColumnName"), colName)) {
					dataType = column.getValue("DataType").toLowerCase();
					break;
				}
			}
			sb.append("(");
			appendOperand(compCrit, sb, params, dataType);
			if (compCrit.operator != null && compCrit.operator.length() > 0) {
				sb.append(" ").append(compCrit.operator.toUpperCase()).append(" ");
				appendOperandValue(compCrit, sb, compCrit.value, params, dataType);
			}
			sb.append(")");
		} else {
			QbCompoundCriterion compCrit = (QbCompoundCriterion) crit;
			sb.append("(");
			appendCriteriaWithParams(compCrit.left, sb, params, queryCols, columns);
			sb.append(" ");
			switch(compCrit.operator) {
				case And: {
					sb.append("AND ");
					break;
				}
				case Or: {
					sb.append("OR ");
					break;
				}
			}
			appendCriteriaWithParams(compCrit.right, sb, params, queryCols, columns);
			sb.append(")");
		}
	}
	
	private void appendOperand(QbSimpleCriterion cc, StringBuilder sb,
			ParameterBinder params, String dataType) throws QbException {
		// The left side is taken from leftRef first, then from a parameter column value, otherwise
		// from the literal.
		if (cc.leftRef != null) {
			sb.append(cc.leftRef.resolve(params));
		} else if (cc.column.value.isParameter()) {
			sb.append(cc.column.value.resolve(params));
		} else {
			// Date and datetime literals are wrapped in TIMESTAMP(...) and time in TIME(...), but
			// only when the right side is a plain literal, not a parameter and not a reference.
			if ((dataType.equalsIgnoreCase("date") || dataType.equalsIgnoreCase("datetime"))
					&& !cc.value.isParameter() && cc.rightRef == null) {
				sb.append("TIMESTAMP(" + SqlFormatter.format(cc.column.value, params) + ")");
			} else if (dataType.equalsIgnoreCase("time")
					&& !cc.value.isParameter() && cc.rightRef == null) {
				sb.append("TIME(" + SqlFormatter.format(cc.column.value, params) + ")");
			} else {
				sb.append(SqlFormatter.format(cc.column.value, params));
			}
		}
	}
	
	private void appendOperandValue(QbSimpleCriterion cc, StringBuilder sb,
			QbValue operandValue, ParameterBinder params, String dataType) throws QbException {
		// Right-side order matches appendOperand: rightRef, then parameter, then literal.
		if (cc.rightRef != null) {
			sb.append(cc.rightRef.resolve(params));
		} else if (operandValue.isParameter()) {
			sb.append(operandValue.resolve(params));
		} else {
			// The literal's text is replaced for formatting and put back afterward, so the
			// criterion tree is unchanged once rendering finishes.
			String tempVal = operandValue.text;
			if (dataType.equalsIgnoreCase("boolean")
					|| dataType.equalsIgnoreCase("bool")) {
				// Boolean literals are written as 1 or 0; text that ValueUtil cannot read counts
				// as false.
				operandValue.text = ValueUtil
								.toBoolean(operandValue.text, false) ? "1" : "0";
				sb.append(operandValue.text);
			} else if ((dataType.equalsIgnoreCase("date")
					|| dataType.equalsIgnoreCase("datetime") || dataType.equalsIgnoreCase("time"))
					&& !cc.value.isParameter() && cc.rightRef == null) {
				// Date and time literals are parsed and rewritten as "yyyy-MM-dd HH:mm:ss" before
				// being wrapped in TIMESTAMP(...) or TIME(...).
				operandValue.text = DateParser.parse(operandValue.text).format(
						"yyyy-MM-dd HH:mm:ss");
				if (dataType.equalsIgnoreCase("date")
						|| dataType.equalsIgnoreCase("datetime")) {
					sb.append("TIMESTAMP(" + SqlFormatter.format(operandValue, params) + ")");
				} else {
					sb.append("TIME(" + SqlFormatter.format(operandValue, params) + ")");
				}
			} else {
				sb.append(SqlFormatter.format(operandValue, params));
			}
			operandValue.text = tempVal;
		}
	}	
}
