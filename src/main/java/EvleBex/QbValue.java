/*
 * Holds a statement value as its text plus its kind; equality and hashing both use the two fields,
 * so a value works as a map key only while neither field changes.
 */
package EvleBex;

import java.util.Objects;

/**
 * A value as written in a statement: a string, a number, NULL, a column name or an @name
 * parameter. Two values are equal when kind and text are.
 */
public class QbValue {
	public static final QbValue NULL_VALUE = new QbValue("NULL", QbValueType.Null);

	public String text;
	public QbValueType type;

	public QbValue(String text, QbValueType type) {
		this.text = text;
		this.type = type;
	}

	public boolean isParameter() {
		// Only identifiers starting with @ count as parameters; a string literal whose text begins
		// with @ has type Str and is not one.
		return type == QbValueType.Identifier && text.startsWith("@");
	}

	public String resolve(ParameterBinder binder) {
		return SqlFormatter.format(this, binder);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof QbValue && ((QbValue) o).type == type && Objects.equals(((QbValue) o).text, text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, type);
	}
}
