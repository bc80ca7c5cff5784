/*
 * Turns the WHERE clause and select list of a parsed query into the plain values that fill named
 * placeholders of a QuickBooks request. resolve takes a placeholder key, and resolveInternal
 * matches it case-insensitively against the static key names. It then calls one recursive helper
 * that walks the criterion tree, left branch before right, and writes into a StringBuilder. Most
 * helpers stop once the builder holds text, so the first qualifying simple criterion wins, and
 * parameter references are swapped for their bound values first. A key that yields an empty string
 * is resolved by the base class instead, and the instance caches the request's table name on its
 * first resolve call.
 */
package EvleBex;

import java.util.List;
import java.util.Vector;

/**
* QbSelectCriteria handles converting select criteria into QbXml that can be sent to QuickBooks.
*/
public class QbSelectCriteria extends QbBaseCriteria
{

	/**
	 * Placeholder keys this class recognises; resolveInternal compares each with equalsIgnoreCase,
	 * so a key spelled qbname still matches QBName.
	 */
	private static String selectedColumns = "QBSelectedColumns";
	private static String startModifiedDate = "QBStartModifiedDate";
	private static String endModifiedDate = "QBEndModifiedDate";
	private static String startTxnDate = "QBStartTxnDate";
	private static String endTxnDate = "QBEndTxnDate";
	private static String nameMatchType = "QBNameMatchType";
	private static String name = "QBName";
	private static String entity = "QBEntity";
	private static String item = "QBItem";
	private static String account = "QBAccount";
	private static String classFilter = "QBClass";
	private static String referenceNumberMatchType = "QBReferenceNumberMatchType";
	private static String referenceNumber = "QBReferenceNumber";
	private static String totalBalance = "QBTotalBalance";
	private static String maxBalance = "QBMaxBalance";
	private static String minBalance = "QBMinBalance";
	private static String accountMatchType = "QBAccountMatchType";
	private static String entityMatchType = "QBEntityMatchType";
	private static String itemMatchType = "QBItemMatchType";
	private static String classMatchType = "QBClassMatchType";
	/**
	 * Produces no text of its own; resolving this key only walks the WHERE clause and throws if a
	 * column is not allowed as criteria.
	 */
	private static String validateQuery = "QBValidateQuery";
	/**
	 * Unlike the other keys, every matching criterion contributes to this one, joined with commas.
	 */
	private static String delType = "QBDelType";

	/**
	 * Table name of the current request, loaded from context.getTableInfo on the first resolve
	 * call; an empty string means not yet loaded, so an instance keeps the first table it sees for
	 * all later keys.
	 */
	private String tableName = "";

	@Override
	public List<String> listTableNames() {
		// Adds this class's keys, in declaration order, to the list object returned by the base
		// class and returns that same object.
		List tableNames = super.listTableNames();
		tableNames.add(startModifiedDate);
		tableNames.add(endModifiedDate);
		tableNames.add(startTxnDate);
		tableNames.add(endTxnDate);
		tableNames.add(nameMatchType);
		tableNames.add(name);
		tableNames.add(entity);
		tableNames.add(item);
		tableNames.add(account);
		tableNames.add(classFilter);
		tableNames.add(referenceNumberMatchType);
		tableNames.add(referenceNumber);
		tableNames.add(totalBalance);
		tableNames.add(maxBalance);
		tableNames.add(minBalance);
		tableNames.add(accountMatchType);
		tableNames.add(entityMatchType);
		tableNames.add(itemMatchType);
		tableNames.add(classMatchType);
		tableNames.add(validateQuery);
		tableNames.add(delType);

		return tableNames;
	}

	/**
	* Resolve special entity key words and primary key names as QuickBooks compatible qbXml.
	*/
	@Override
	public String resolve(String key, QbRequestContext context) throws QbException {
		// Keys this class handles are tried first. An empty result falls through to the base
		// class: an unknown key, a known key whose criterion is absent from the WHERE clause, and
		// QBValidateQuery (which always yields "") all end up there.
		String result = resolveInternal(key, context);

		if (result == null || result.length() <= 0)
			result = super.resolve(key, context);

		return result;
	}

	private String resolveInternal(String key, QbRequestContext context) throws QbException {
		// Cache the table name of the request on first use.
		try {
			// Runs the lookup only while tableName is still empty. Any exception, whatever its
			// type, is rewrapped as a QbException with code 500 and the message from
			// ValueUtil.getMessage.
			if (tableName.equals(""))
				tableName = context.getTableInfo(true).getValue("tablename");
		} catch (Exception ex) {
			throw new QbException("500", ValueUtil.getMessage(ex));
		}

		// Look for the special QB entity and column names if this is a select

		// QBSelectedColumns
		if (key.equalsIgnoreCase(selectedColumns)) {
			// Distinct column names used by the select list, with formula arguments flattened in;
			// appendSelectedColumns removes entries from this Vector as it matches them.
			Vector selectedColumnNames = new Vector();
			// With no select list the vector stays empty, nothing is matched, the result is "" and
			// resolve hands the key to the base class.
			if (context.query.getSelect() != null && context.query.getSelect().columns != null)
				collectColumns(selectedColumnNames, context.query.getSelect().columns);

			StringBuilder selectColumn = new StringBuilder();
			appendSelectedColumns(context, selectedColumnNames, selectColumn);
			return selectColumn.toString();
		}
		// QBStartModifiedDate
		else if (key.equalsIgnoreCase(startModifiedDate)) {
			StringBuilder qbStartModifiedDate = new StringBuilder();
			// Templates tables get no modified-date bound. For other tables a SELECT's WHERE
			// clause is preferred; the generic statement's WHERE clause is used only when there is
			// no SELECT or it has no WHERE.
			if (!tableName.equals("Templates")) {
				if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
					appendStartModified(context.query.getSelect().where, qbStartModifiedDate, context.parameters);
				else if (context.query != null && context.query.getStatement() != null && context.query.getStatement().where != null)
					appendStartModified(context.query.getStatement().where, qbStartModifiedDate, context.parameters);
			}
			return qbStartModifiedDate.toString();
		}
		// QBEndModifiedDate
		else if (key.equalsIgnoreCase(endModifiedDate)) {
			StringBuilder qbEndModifiedDate = new StringBuilder();
			// Same Templates exclusion and SELECT-then-statement fallback as the start bound, so
			// both bounds come from the same clause.
			if (!tableName.equals("Templates")) {
				if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
					appendEndModified(context.query.getSelect().where, qbEndModifiedDate, context.parameters);
				else if (context.query != null && context.query.getStatement() != null && context.query.getStatement().where != null)
					appendEndModified(context.query.getStatement().where, qbEndModifiedDate, context.parameters);
			}
			return qbEndModifiedDate.toString();
		}
		// QBStartTxnDate
		else if (key.equalsIgnoreCase(startTxnDate)) {
			StringBuilder qbStartTxnDate = new StringBuilder();
			// Transaction-date bounds are read only from a SELECT's WHERE clause; a generic
			// statement's WHERE is not consulted for them.
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendStartTxnDate(context.query.getSelect().where, qbStartTxnDate, context.parameters);
			}
			return qbStartTxnDate.toString();
		}
		// QBEndTxnDate
		else if (key.equalsIgnoreCase(endTxnDate)) {
			StringBuilder qbEndTxnDate = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendEndTxnDate(context.query.getSelect().where, qbEndTxnDate, context.parameters);
			}
			return qbEndTxnDate.toString();
		}
		// QBNameMatchType
		else if (key.equalsIgnoreCase(nameMatchType)) {
			StringBuilder qbNameMatchType = new StringBuilder();
			// The name match type is skipped for Templates tables, matching the QBName key below,
			// so a Templates request gets neither a name nor a match type.
			if (!tableName.equals("Templates") && context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendNameMatchType(context.query.getSelect().where, qbNameMatchType, context.parameters);
			}
			return qbNameMatchType.toString();
		}
		// QBReferenceNumberMatchType
		else if (key.equalsIgnoreCase(referenceNumberMatchType)) {
			StringBuilder qbReferenceMatchType = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendReferenceMatchType(context.query.getSelect().where, qbReferenceMatchType, context.parameters);
			}
			return qbReferenceMatchType.toString();
		}
		// QBTotalBalance
		else if (key.equalsIgnoreCase(totalBalance)) {
			StringBuilder qbTotalBalance = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendTotalBalance(context.query.getSelect().where, qbTotalBalance, context.parameters);
			}
			return qbTotalBalance.toString();
		}
		// QBMaxBalance
		else if (key.equalsIgnoreCase(maxBalance)) {
			StringBuilder qbMaxBalance = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendMaxBalance(context.query.getSelect().where, qbMaxBalance, context.parameters);
			}
			return qbMaxBalance.toString();
		}
		// QBMinBalance
		else if (key.equalsIgnoreCase(minBalance)) {
			StringBuilder qbMinBalance = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendMinBalance(context.query.getSelect().where, qbMinBalance, context.parameters);
			}
			return qbMinBalance.toString();
		}
		// QBName
		else if (key.equalsIgnoreCase(name)) {
			StringBuilder qbName = new StringBuilder();
			// Same Templates exclusion as the match type, so the name and its match type are
			// produced together or not at all.
			if (!tableName.equals("Templates") && context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendName(context.query.getSelect().where, qbName, context.parameters);
			}
			return qbName.toString();
		}
		// QBEntity
		else if (key.equalsIgnoreCase(entity)) {
			StringBuilder qbEntity = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendEntity(context.query.getSelect().where, qbEntity, context.parameters);
			}
			return qbEntity.toString();
		}
		// QBItem
		else if (key.equalsIgnoreCase(item)) {
			StringBuilder qbItem = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendItem(context.query.getSelect().where, qbItem, context.parameters);
			}
			return qbItem.toString();
		}
		// QBAccount
		else if (key.equalsIgnoreCase(account)) {
			StringBuilder qbAccount = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendAccount(context.query.getSelect().where, qbAccount, context.parameters);
			}
			return qbAccount.toString();
		}
		// QBClass
		else if (key.equalsIgnoreCase(classFilter)) {
			StringBuilder qbClass = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendClass(context.query.getSelect().where, qbClass, context.parameters);
			}
			return qbClass.toString();
		}
		// QBReferenceNumber
		else if (key.equalsIgnoreCase(referenceNumber)) {
			StringBuilder qbReferenceNumber = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendReferenceNumber(context.query.getSelect().where, qbReferenceNumber, context.parameters);
			}
			return qbReferenceNumber.toString();
		}
		// QBAccountMatchType
		else if (key.equalsIgnoreCase(accountMatchType)) {
			StringBuilder qbAccountMatchType = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendAccountMatchType(context.query.getSelect().where, qbAccountMatchType, context.parameters);
			}
			return qbAccountMatchType.toString();
		}
		// QBEntityMatchType
		else if (key.equalsIgnoreCase(entityMatchType)) {
			StringBuilder qbEntityMatchType = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendEntityMatchType(context.query.getSelect().where, qbEntityMatchType, context.parameters);
			}
			return qbEntityMatchType.toString();
		}
		// QBItemMatchType
		else if (key.equalsIgnoreCase(itemMatchType)) {
			StringBuilder qbItemMatchType = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendItemMatchType(context.query.getSelect().where, qbItemMatchType, context.parameters);
			}
			return qbItemMatchType.toString();
		}
		// QBClassMatchType
		else if (key.equalsIgnoreCase(classMatchType)) {
			StringBuilder qbClassMatchType = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendClassMatchType(context.query.getSelect().where, qbClassMatchType, context.parameters);
			}
			return qbClassMatchType.toString();
		}
		else if (key.equalsIgnoreCase(delType)) {
			// Builds the comma-joined list of every delete-type value found in the WHERE clause,
			// not just the first.
			StringBuilder fullDelType = new StringBuilder();
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				appendDelType(context.query.getSelect().where, fullDelType, context.parameters);
			}
			return fullDelType.toString();
		}
		// QBValidateQuery
		else if (key.equalsIgnoreCase(validateQuery)) {
			// Validation either passes or throws; the key still resolves to "", so resolve then
			// asks the base class for QBValidateQuery as well.
			if (context.query != null && context.query.getSelect() != null && context.query.getSelect().where != null)
			{
				validateCriteria(context.query.getSelect().where, context.parameters);
			}

			return "";

		}
		// Unrecognised keys yield an empty string, which resolve treats as the signal to use the
		// base class.
		return "";

	}

	/**
	* Collects the names of all columns referenced by the selected columns.
	*/
	private static void collectColumns(Vector columns, List<QueryColumn> selectColumns) {
		// Recurses into formula arguments so a column used only inside a function call is still
		// requested. Plain columns are added once each by Vector.contains, which is
		// case-sensitive, so Name and name would both be kept. Other column kinds add nothing.
		// Example: UPPER(Name), Name, Balance gives [Name, Balance].
		for (QueryColumn selectColumn : selectColumns) {
			// Collect the columns from a formula expression.
			if (selectColumn.kind == ColumnKind.Formula) {
				// Only Formula columns are cast to FunctionColumn; their arguments are
				// QueryColumns themselves and may nest further formulas, which the recursion
				// handles at any depth.
				FunctionColumn formulaColumn = (FunctionColumn)selectColumn;

				// Collect the columns.
				collectColumns(columns, formulaColumn.getArguments());

			} else if (selectColumn.kind == ColumnKind.Column) {
				if (!columns.contains(selectColumn.name)) {

					columns.add(selectColumn.name);
				}
			}
		}
	}

	/**
	* Appends the QuickBooks names of all the selected columns, comma-separated.
	*/
	private static void appendSelectedColumns(QbRequestContext context, Vector columns, StringBuilder selectColumn) throws QbException {

		// QuickBooks-side select names, deduplicated by appendColumn; their order follows the
		// metadata rows, not the select list.
		Vector selectedColumns = new Vector();
		// The requested qbXML version gates columns whose metadata names a minimum version.
		double qbxmlVersion = qbVersion(context);

		// normalizeschema defaults to false and only matters for SELECT *; a missing
		// starselectmode becomes "" so the equalsIgnoreCase test below cannot hit a null.
		boolean normalizeSchema = ValueUtil.toBoolean(context.settings.get("normalizeschema"), false);
		String starSelectMode = context.settings.get("starselectmode");
		if (starSelectMode == null)
			starSelectMode = "";

		List<QbDataRow> baseRows = context.columnMetadata;
		boolean selectAll = false;
		// Only a select list of exactly one "*" means select-all. A "*" alongside other columns is
		// compared as an ordinary name.
		if (columns.size() == 1 && ((String)columns.elementAt(0)).equals("*"))
			selectAll = true;

		// For select-all, a row is added only in selectindividualcolumns mode, and only when it is
		// not hidden and, if normalizeschema is on, is marked normalized. In every other mode each
		// row is skipped, the result is "" and the base class resolves the key.
		for (QbDataRow baseRow : baseRows) {
			for (int i = 0; i < columns.size(); i++) {
				String baseColumnName = baseRow.getValue("columnname");

				if (selectAll) {
					if (starSelectMode.equalsIgnoreCase("selectindividualcolumns")) {
						// Missing ishidden and normalized values are read as false, so a row
						// lacking both flags is included unless normalizeschema is on.
						boolean isHidden = ValueUtil.toBoolean(baseRow.getValue("ishidden"), false);
						boolean isColumnNormalized = ValueUtil.toBoolean(baseRow.getValue("normalized"), false);
						if (isHidden || (normalizeSchema && !isColumnNormalized))
							continue;
						appendColumn(baseRow, qbxmlVersion, selectedColumns);
						// The vector holds a single "*", so this break just ends the one pass for
						// the row; the "*" entry is never removed and stays available for the next
						// row.
						break;
					} else {
						continue;
					}
				}

				// Names are compared case-insensitively here, unlike the case-sensitive dedupe in
				// collectColumns.
				if (baseColumnName.equalsIgnoreCase((String)columns.elementAt(i))) {
					appendColumn(baseRow, qbxmlVersion, selectedColumns);
					// Removing the matched name stops it from matching a second metadata row, and
					// break is needed because index i now points at the next name. Example: names
					// [Name, Balance] against rows Balance then Name: Balance matches i=1 leaving
					// [Name], then Name matches i=0.
					columns.removeElementAt(i);
					break;
				}
			}
		}

		// Joins with bare commas and no spaces: [ListID, Name] becomes ListID,Name.
		for (int i = 0; i < selectedColumns.size(); i++) {
			if (i > 0)
				selectColumn.append(",");

			selectColumn.append(selectedColumns.elementAt(i));
		}
	}

	private static void appendColumn(QbDataRow baseRowColumn, double qbxmlVersion, Vector selectedColumns) throws QbException {
		String selectColumnName = baseRowColumn.getValue("other:selectcolumnname");
		double minQbxmlVersion = 1;
		if (!ValueUtil.isNullOrEmpty(baseRowColumn.getValue("other:columnname")))
			minQbxmlVersion = ValueUtil.toDouble(baseRowColumn.getValue("other:columnname"), 1);

		// The whole select name is checked for duplicates before any split, and a row below the
		// minimum version is dropped silently rather than raising an error.
		if (qbxmlVersion >= minQbxmlVersion && !ValueUtil.isNullOrEmpty(selectColumnName) && !selectedColumns.contains(selectColumnName)) {
			// A comma after the first character marks several QuickBooks elements for one column,
			// and each part is added once. Example: with TxnID already present, TxnID,TimeCreated
			// adds only TimeCreated. A name that starts with a comma is added whole.
			if (selectColumnName.indexOf(",") > 0) {
				String[] selectColumns = selectColumnName.split(",");
				for (int col = 0; col < selectColumns.length; col++) {
					if (!selectedColumns.contains(selectColumns[col]))
						selectedColumns.add(selectColumns[col]);
				}
			} else {
				selectedColumns.add(selectColumnName);
			}
		}
	}

	private static double qbVersion(QbRequestContext context) throws QbException {
		// Determine the requested QB version.
		double qbxmlVersion = 8;
		String tempVersion = context.settings.get("_temp_qbxmlversion").toLowerCase();
		// Drop trailing characters while the value does not end with a digit.
		for (int i = 0; i < tempVersion.length() && !(tempVersion.charAt(tempVersion.length() - 1) >= 48 && tempVersion.charAt(tempVersion.length() - 1) <= 57); i++) {
			tempVersion = tempVersion.substring(0, tempVersion.length() - 1);
			i--;
		}
		if (tempVersion.length() > 0)
			qbxmlVersion = ValueUtil.toDouble(tempVersion, 8);
		return qbxmlVersion;
	}

	/**
	* Returns the qbXml for the start date modified.
	*/
	private static void appendStartModified(QbCriterion criterion, StringBuilder qbStartModified, List<QbParameter> parms) {
		// Don't use this criteria if criteria is already set.
		if (qbStartModified.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			// Left is visited before right, and the length check at entry skips every branch after
			// a value is written, so the leftmost qualifying criterion wins. The compound's own
			// operator is not consulted.
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendStartModified(compound.left, qbStartModified, parms);
			appendStartModified(compound.right, qbStartModified, parms);
			return;

		} else {
			// Anything that is not compound is cast as a simple criterion.
			QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
			// Only TimeModified with > or >= gives a start bound. Both operators are treated
			// alike, and the value passes through unchanged.
			if (!StringUtil.equalsIgnoreCase(simple.column.name, "timemodified"))
				return;

			if (!simple.operator.equals(">") && !simple.operator.equals(">="))
				return;

			QbValue actualValue = simple.value;

			// A parameter reference is replaced by its bound value, converted by string
			// concatenation. If the parameter list is null, no parameter has that name, or its
			// value is null, the reference text itself is written.
			if (simple.value.isParameter()) {
				if (parms != null) {
					QbParameter p = QbParameterUtil.find(parms, simple.value.text);
					if (p != null && p.value != null) {
						actualValue = new QbValue("" + p.value, QbValueType.Str);
					}
				}
			}

			// Appended as-is, with no quoting or reformatting of the date text.
			qbStartModified.append(actualValue.text);
		}
	}

	/**
	* Returns the qbXml for the end date modified.
	*/
	private static void appendEndModified(QbCriterion criterion, StringBuilder qbEndModified, List<QbParameter> parms) {
		// Don't use this criteria if criteria is already set.
		if (qbEndModified.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendEndModified(compound.left, qbEndModified, parms);
			appendEndModified(compound.right, qbEndModified, parms);
			return;
		}

		// Mirror of the start bound using < or <=. For TimeModified >= a AND TimeModified <= b,
		// the start key resolves to a and this key to b.
		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "timemodified"))
			return;

		// A TimeModified criterion with = or any other operator gives neither bound.
		if (!simple.operator.equals("<") && !simple.operator.equals("<="))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		qbEndModified.append(actualValue.text);
	}

	/**
	* Returns the qbXml for the start transaction date.
	*/
	private static void appendStartTxnDate(QbCriterion criterion, StringBuilder qbStartTxnDate, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbStartTxnDate.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendStartTxnDate(compound.left, qbStartTxnDate, parms);
			appendStartTxnDate(compound.right, qbStartTxnDate, parms);
			return;

		} else {
			QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
			// Date and TxnDate are both accepted as the transaction-date column.
			if (!StringUtil.equalsIgnoreCase(simple.column.name, "date") && !StringUtil.equalsIgnoreCase(simple.column.name, "txndate"))
				return;

			// Same rule as the modified-date start: > or >= only, so TxnDate = x sets no bound.
			if (!simple.operator.equals(">") && !simple.operator.equals(">="))
				return;

			QbValue actualValue = simple.value;

			if (simple.value.isParameter()) {
				if (parms != null) {
					QbParameter p = QbParameterUtil.find(parms, simple.value.text);
					if (p != null && p.value != null) {
						actualValue = new QbValue("" + p.value, QbValueType.Str);
					}
				}
			}

			qbStartTxnDate.append(actualValue.text);
		}
	}

	/**
	* Returns the qbXml for the end transaction date.
	*/
	private static void appendEndTxnDate(QbCriterion criterion, StringBuilder qbEndTxnDate, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbEndTxnDate.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendEndTxnDate(compound.left, qbEndTxnDate, parms);
			appendEndTxnDate(compound.right, qbEndTxnDate, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "date") && !StringUtil.equalsIgnoreCase(simple.column.name, "txndate"))
			return;

		// < or <= only; with two upper bounds on TxnDate, only the leftmost in the tree is used.
		if (!simple.operator.equals("<") && !simple.operator.equals("<="))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		qbEndTxnDate.append(actualValue.text);
	}

	/**
	* Resolve QbNameMatchType.
	*/
	private static void appendNameMatchType(QbCriterion criterion, StringBuilder qbNameMatchType, List<QbParameter> parms) throws QbException {
		// Only use the first criteria.
		if (qbNameMatchType.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendNameMatchType(compound.left, qbNameMatchType, parms);
			appendNameMatchType(compound.right, qbNameMatchType, parms);
			return;

		} else {
			// Name, FullName and ParentName all drive the name match type, and the first of them
			// in the tree decides it.
			QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
			if (!StringUtil.equalsIgnoreCase(simple.column.name, "name") && !StringUtil.equalsIgnoreCase(simple.column.name, "fullname") && !StringUtil.equalsIgnoreCase(simple.column.name, "parentname"))
				return;

			// Any other operator on these columns throws QBQueryValidation, which aborts the whole
			// resolution instead of skipping the criterion. QBName itself silently skips the same
			// case.
			if (!simple.operator.equals("=") && !StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
				throw new QbException("QBQueryValidation", simple.operator + " is not supported for the Name column. Only = and LIKE may be used.");

			QbValue actualValue = simple.value;

			if (simple.value.isParameter()) {
				if (parms != null) {
					QbParameter p = QbParameterUtil.find(parms, simple.value.text);
					if (p != null && p.value != null) {
						actualValue = new QbValue("" + p.value, QbValueType.Str);
					}
				}
			}

			// Only leading and trailing % characters are examined; _ and inner % are not
			// interpreted.
			String fullname = actualValue.text;
			// ParentName always maps to STARTSWITH, pairing with the colon appendName adds.
			// Otherwise = gives EXACT, and LIKE follows % placement: %abc% CONTAINS, %abc
			// ENDSWITH, abc% STARTSWITH, plain abc EXACT.
			if (StringUtil.equalsIgnoreCase(simple.column.name, "parentname"))
				qbNameMatchType.append("STARTSWITH");
			else if (simple.operator.equals("="))
				qbNameMatchType.append("EXACT");
			else if (fullname.startsWith("%") && fullname.endsWith("%"))
				qbNameMatchType.append("CONTAINS");
			else if (fullname.startsWith("%"))
				qbNameMatchType.append("ENDSWITH");
			else if (fullname.endsWith("%"))
				qbNameMatchType.append("STARTSWITH");
			else
				qbNameMatchType.append("EXACT");
		}
	}

	/**
	* Resolve QBReferenceNumberMatchType.
	*/
	private static void appendReferenceMatchType(QbCriterion criterion, StringBuilder qbReferenceMatchType, List<QbParameter> parms) throws QbException {
		// Only use the first criteria.
		if (qbReferenceMatchType.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendReferenceMatchType(compound.left, qbReferenceMatchType, parms);
			appendReferenceMatchType(compound.right, qbReferenceMatchType, parms);
			return;
		}

		// ReferenceNumber and RefNumber are accepted. As with names, any operator other than = or
		// LIKE throws QBQueryValidation.
		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "referencenumber") && !StringUtil.equalsIgnoreCase(simple.column.name, "refnumber"))
			return;

		if (!simple.operator.equals("=") && !StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			throw new QbException("QBQueryValidation", simple.operator + " is not supported for the ReferenceNumber column. Only = and LIKE may be used.");

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		// After a LIKE pattern is dropped below, the builder stays empty, so a later
		// reference-number criterion in the tree may still set the match type.
		String referenceNumber = actualValue.text;
		// A LIKE pattern with _, or with % anywhere but at its ends, has no match type: QuickBooks
		// would read them as written.
		if (!simple.operator.equals("=") && (referenceNumber.contains("_") || referenceNumber.replaceAll("^%|%$", "").contains("%")))
			return;

		// Example: LIKE '%' loses its single % to the regex check and passes it, then starts and
		// ends with %, so it maps to CONTAINS; LIKE 'A%B' keeps an inner % and gets no match type.
		if (simple.operator.equals("="))
			qbReferenceMatchType.append("EXACT");
		else if (referenceNumber.startsWith("%") && referenceNumber.endsWith("%"))
			qbReferenceMatchType.append("CONTAINS");
		else if (referenceNumber.startsWith("%"))
			qbReferenceMatchType.append("ENDSWITH");
		else if (referenceNumber.endsWith("%"))
			qbReferenceMatchType.append("STARTSWITH");
		else
			qbReferenceMatchType.append("EXACT");
	}

	/**
	 * Only Balance = value gives an exact total; range operators are left to the min and max
	 * helpers, and other columns are ignored.
	 */
	private static void appendTotalBalance(QbCriterion criterion, StringBuilder totalBalance, List<QbParameter> parms) {
		// Only use the first criteria.
		if (totalBalance.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendTotalBalance(compound.left, totalBalance, parms);
			appendTotalBalance(compound.right, totalBalance, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "balance"))
			return;

		if (!simple.operator.equals("="))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		totalBalance.append(actualValue.text);
	}

	/**
	 * Balance with > or >= gives the lower bound, treated alike; the value text is written as
	 * given.
	 */
	private static void appendMinBalance(QbCriterion criterion, StringBuilder minBalance, List<QbParameter> parms) {
		// Only use the first criteria.
		if (minBalance.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendMinBalance(compound.left, minBalance, parms);
			appendMinBalance(compound.right, minBalance, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "balance"))
			return;

		if (!simple.operator.equals(">") && !simple.operator.equals(">="))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		minBalance.append(actualValue.text);
	}

	/**
	 * Balance with < or <= gives the upper bound. Balance BETWEEN-style pairs such as > 10 AND <
	 * 50 fill min with 10 and max with 50.
	 */
	private static void appendMaxBalance(QbCriterion criterion, StringBuilder maxBalance, List<QbParameter> parms) {
		// Only use the first criteria.
		if (maxBalance.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendMaxBalance(compound.left, maxBalance, parms);
			appendMaxBalance(compound.right, maxBalance, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "balance"))
			return;

		if (!simple.operator.equals("<") && !simple.operator.equals("<="))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		maxBalance.append(actualValue.text);
	}

	/**
	 * Writes the bare name for the QBName key. = and LIKE are accepted, and other operators are
	 * skipped silently here because the match-type key is the one that throws.
	 */
	private static void appendName(QbCriterion criterion, StringBuilder qbName, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbName.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendName(compound.left, qbName, parms);
			appendName(compound.right, qbName, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "name") && !StringUtil.equalsIgnoreCase(simple.column.name, "fullname") && !StringUtil.equalsIgnoreCase(simple.column.name, "parentname"))
			return;

		if (!simple.operator.equals("=") && !StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		// One trailing % and then one leading % are removed, so %Acme% becomes Acme and a lone %
		// becomes an empty string that leaves the builder empty. Inner % and _ are kept.
		String name = actualValue.text;
		if (name.endsWith("%"))
			name = name.substring(0, name.length() - 1);

		if (name.startsWith("%"))
			name = name.substring(1, name.length());

		// If the name is a parent name
		if (StringUtil.equalsIgnoreCase(simple.column.name, "parentname") && !name.endsWith(":"))
			name = name + ":";

		qbName.append(name);
	}

	/**
	 * Writes the reference number for the QBReferenceNumber key. It applies the same column,
	 * operator and pattern tests as appendReferenceMatchType, so for a given criterion the value
	 * and its match type are either both written or both omitted.
	 */
	private static void appendReferenceNumber(QbCriterion criterion, StringBuilder qbReferenceNumber, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbReferenceNumber.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendReferenceNumber(compound.left, qbReferenceNumber, parms);
			appendReferenceNumber(compound.right, qbReferenceNumber, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "referencenumber") && !StringUtil.equalsIgnoreCase(simple.column.name, "refnumber"))
			return;

		if (!simple.operator.equals("=") && !StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		String referenceNumber = actualValue.text;
		if (!simple.operator.equals("=") && (referenceNumber.contains("_") || referenceNumber.replaceAll("^%|%$", "").contains("%")))
			return;

		// Edge % characters are stripped one at a time, trailing first: %123% becomes 123.
		if (referenceNumber.endsWith("%"))
			referenceNumber = referenceNumber.substring(0, referenceNumber.length() - 1);

		if (referenceNumber.startsWith("%"))
			referenceNumber = referenceNumber.substring(1, referenceNumber.length());

		qbReferenceNumber.append(referenceNumber);
	}

	/**
	 * Entity or EntityID with = or LIKE supplies the value; whether it is a name or an ID, and
	 * whether children are included, is carried by appendEntityMatchType rather than by this text.
	 */
	private static void appendEntity(QbCriterion criterion, StringBuilder qbEntity, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbEntity.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendEntity(compound.left, qbEntity, parms);
			appendEntity(compound.right, qbEntity, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "entity") && !StringUtil.equalsIgnoreCase(simple.column.name, "entityid"))
			return;

		if (!simple.operator.equals("=") && !StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		// Only one % at each end is stripped; the value is otherwise passed through unchanged.
		String name = actualValue.text;
		if (name.endsWith("%"))
			name = name.substring(0, name.length() - 1);

		if (name.startsWith("%"))
			name = name.substring(1, name.length());

		// If the name is a parent name
		if (StringUtil.equalsIgnoreCase(simple.column.name, "parentname") && !name.endsWith(":"))
			name = name + ":";
		qbEntity.append(name);
	}

	/**
	 * ItemName or ItemID with = or LIKE supplies the item filter value. The edge % characters are
	 * removed the same way as for entities.
	 */
	private static void appendItem(QbCriterion criterion, StringBuilder qbItem, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbItem.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendItem(compound.left, qbItem, parms);
			appendItem(compound.right, qbItem, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "itemname") && !StringUtil.equalsIgnoreCase(simple.column.name, "itemid"))
			return;

		if (!simple.operator.equals("=") && !StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		String name = actualValue.text;
		if (name.endsWith("%"))
			name = name.substring(0, name.length() - 1);

		if (name.startsWith("%"))
			name = name.substring(1, name.length());

		// If the name is a parent name
		if (StringUtil.equalsIgnoreCase(simple.column.name, "parentname") && !name.endsWith(":"))
			name = name + ":";

		qbItem.append(name);
	}

	/**
	 * AccountName or AccountID with = or LIKE supplies the account filter value, with one %
	 * stripped from each end.
	 */
	private static void appendAccount(QbCriterion criterion, StringBuilder qbAccount, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbAccount.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendAccount(compound.left, qbAccount, parms);
			appendAccount(compound.right, qbAccount, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "accountname") && !StringUtil.equalsIgnoreCase(simple.column.name, "accountid"))
			return;

		if (!simple.operator.equals("=") && !StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		String name = actualValue.text;
		if (name.endsWith("%"))
			name = name.substring(0, name.length() - 1);

		if (name.startsWith("%"))
			name = name.substring(1, name.length());

		// If the name is a parent name
		if (StringUtil.equalsIgnoreCase(simple.column.name, "parentname") && !name.endsWith(":"))
			name = name + ":";

		qbAccount.append(name);
	}

	/**
	 * ClassName or ClassID with = or LIKE supplies the class filter value, handled like the item
	 * and account helpers.
	 */
	private static void appendClass(QbCriterion criterion, StringBuilder qbClass, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbClass.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendClass(compound.left, qbClass, parms);
			appendClass(compound.right, qbClass, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;
		if (!StringUtil.equalsIgnoreCase(simple.column.name, "classname") && !StringUtil.equalsIgnoreCase(simple.column.name, "classid"))
			return;

		if (!simple.operator.equals("=") && !StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			return;

		QbValue actualValue = simple.value;

		if (simple.value.isParameter()) {
			if (parms != null) {
				QbParameter p = QbParameterUtil.find(parms, simple.value.text);
				if (p != null && p.value != null) {
					actualValue = new QbValue("" + p.value, QbValueType.Str);
				}
			}
		}

		String name = actualValue.text;
		if (name.endsWith("%"))
			name = name.substring(0, name.length() - 1);

		if (name.startsWith("%"))
			name = name.substring(1, name.length());

		// If the name is a parent name
		if (StringUtil.equalsIgnoreCase(simple.column.name, "parentname") && !name.endsWith(":"))
			name = name + ":";

		qbClass.append(name);
	}

	private static void appendEntityMatchType(QbCriterion criterion, StringBuilder qbEntityMatchType, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbEntityMatchType.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendEntityMatchType(compound.left, qbEntityMatchType, parms);
			appendEntityMatchType(compound.right, qbEntityMatchType, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;

		// Chosen from the column and operator alone: Entity = gives Name, Entity LIKE gives
		// NameWithChildren, EntityID = gives ID, and EntityID LIKE gives IDWithChildren. The value
		// and parms are not read, so LIKE 'Acme' and LIKE 'Acme%' both give NameWithChildren.
		// Criteria on other columns leave the builder empty and the walk goes on.
		if (StringUtil.equalsIgnoreCase(simple.column.name, "entity") && simple.operator.equals("="))
			qbEntityMatchType.append("Name");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "entity") && StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			qbEntityMatchType.append("NameWithChildren");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "entityid") && simple.operator.equals("="))
			qbEntityMatchType.append("ID");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "entityid") && StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			qbEntityMatchType.append("IDWithChildren");
		else
			return;
	}

	private static void appendAccountMatchType(QbCriterion criterion, StringBuilder qbAccountMatchType, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbAccountMatchType.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendAccountMatchType(compound.left, qbAccountMatchType, parms);
			appendAccountMatchType(compound.right, qbAccountMatchType, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;

		// Same four-way choice as for entities, on AccountName and AccountID. Because it and
		// appendAccount apply the same column and operator test, they settle on the same
		// criterion.
		if (StringUtil.equalsIgnoreCase(simple.column.name, "accountname") && simple.operator.equals("="))
			qbAccountMatchType.append("Name");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "accountname") && StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			qbAccountMatchType.append("NameWithChildren");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "accountid") && simple.operator.equals("="))
			qbAccountMatchType.append("ID");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "accountid") && StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			qbAccountMatchType.append("IDWithChildren");
		else
			return;
	}

	private static void appendItemMatchType(QbCriterion criterion, StringBuilder qbItemMatchType, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbItemMatchType.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendItemMatchType(compound.left, qbItemMatchType, parms);
			appendItemMatchType(compound.right, qbItemMatchType, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;

		// Same four-way choice on ItemName and ItemID; an ItemID LIKE criterion gives
		// IDWithChildren no matter what its value holds.
		if (StringUtil.equalsIgnoreCase(simple.column.name, "itemname") && simple.operator.equals("="))
			qbItemMatchType.append("Name");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "itemname") && StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			qbItemMatchType.append("NameWithChildren");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "itemid") && simple.operator.equals("="))
			qbItemMatchType.append("ID");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "itemid") && StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			qbItemMatchType.append("IDWithChildren");
		else
			return;
	}

	private static void appendClassMatchType(QbCriterion criterion, StringBuilder qbClassMatchType, List<QbParameter> parms) {
		// Only use the first criteria.
		if (qbClassMatchType.length() != 0)
			return;

		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendClassMatchType(compound.left, qbClassMatchType, parms);
			appendClassMatchType(compound.right, qbClassMatchType, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;

		// Same four-way choice on ClassName and ClassID; any other operator gives no match type
		// here, and the class value helper skips such a criterion too.
		if (StringUtil.equalsIgnoreCase(simple.column.name, "classname") && simple.operator.equals("="))
			qbClassMatchType.append("Name");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "classname") && StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			qbClassMatchType.append("NameWithChildren");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "classid") && simple.operator.equals("="))
			qbClassMatchType.append("ID");
		else if (StringUtil.equalsIgnoreCase(simple.column.name, "classid") && StringUtil.equalsIgnoreCase(simple.operator, "LIKE"))
			qbClassMatchType.append("IDWithChildren");
		else
			return;
	}

	private static void appendDelType(QbCriterion criterion, StringBuilder qbDelType, List<QbParameter> parms) {
		// There is no early exit, so every TxnDelType or ListDelType criterion anywhere in the
		// tree is collected, left branch first.
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			appendDelType(compound.left, qbDelType, parms);
			appendDelType(compound.right, qbDelType, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;

		// Both column names feed the one list, and the operator is not checked. Values a and b
		// give a,b.
		if (StringUtil.equalsIgnoreCase(simple.column.name, "TxnDelType") || StringUtil.equalsIgnoreCase(simple.column.name, "ListDelType")) {
			if (qbDelType.length() > 0)
				qbDelType.append(",");
			// The value's own text is written; parms is not consulted, so a parameter reference
			// appears as the reference text.
			qbDelType.append(simple.value.text);
		}
	}

	/**
	 * Walks the entire tree and throws at the first simple criterion, in left-to-right order,
	 * whose column is not on the allowed list. Only the column name is checked here, not operators
	 * or values. The error code here is QueryValidation, unlike the QBQueryValidation code thrown
	 * by the match-type helpers.
	 */
	private static void validateCriteria(QbCriterion criterion, List<QbParameter> parms) throws QbException {
		// Handle compound criteria
		if (criterion instanceof QbCompoundCriterion) {
			QbCompoundCriterion compound = (QbCompoundCriterion)criterion;
			validateCriteria(compound.left, parms);
			validateCriteria(compound.right, parms);
			return;
		}

		QbSimpleCriterion simple = (QbSimpleCriterion)criterion;

		// Names are compared case-insensitively. Adding a name here only lets it pass validation;
		// an append helper must also read that column for it to reach the request.
		if (StringUtil.equalsIgnoreCase(simple.column.name, "account")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "accountid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "accountname")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "accountspayable")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "accountspayableid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "accountsreceivable")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "accountsreceivableid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "activestatus")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "balance")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "billid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "billpaymentid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "buildassemblyid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "ccchargeid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "cccreditid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "checkid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "class")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "classid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "classname")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "creditmemoid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "customerid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "customername")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "date")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "depositid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "deposittoaccount")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "deposittoaccountid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "deposittoaccountname")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "employeename")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "employeeid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "endmodifieddate")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "endtxndate")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "entity")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "entityid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "estimateid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "fullname")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "id")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "includejobs")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "inventoryadjustmentid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "invoiceid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "isactive")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "ispaid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "itemid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "itemname")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "itemreceiptid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "lineaccount")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "lineaccountid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "lineentityname")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "lineentityid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "listdeltype")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "journalentryid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "totalbalance")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "maxbalance")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "minbalance")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "name")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "namematch")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "namematchtype")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "parentname")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "payee")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "payeeid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "payeename")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "payeestatus")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "postingstatus")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "purchaseorderid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "receivepaymentid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "referencenumber")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "refnumber")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "salesorderid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "salesreceiptid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "startmodifieddate")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "starttxndate")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "timemodified")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "transferinventoryid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "txndeltype")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "type")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "vendorcreditid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "vendorid")
				|| StringUtil.equalsIgnoreCase(simple.column.name, "vendorname"))
			return;

		else
			throw new QbException("QueryValidation", "QuickBooks only allows certain columns to be used as criteria in a "
					+ "SELECT statement. " + simple.column + " is not recognized as a valid criteria column in QuickBooks.");
	}
}
