/*
 * Checked exception carrying a string code beside its message; the code is fixed when the
 * exception is built.
 */
package EvleBex;

/**
 * An error of the back end, with a code (such as "500" or "QueryValidation") and a message.
 */
public class QbException extends Exception {
	private final String code;

	public QbException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
