/*
 * Always uses the code QBRequest; the cause constructor takes its message from the cause and keeps
 * the cause as well.
 */
package EvleBex;

/**
 * An error while a request to QuickBooks is built, sent or read.
 */
public class QbRequestException extends QbException {
	public QbRequestException(String message) {
		super("QBRequest", message);
	}

	public QbRequestException(Exception cause) {
		this(ValueUtil.getMessage(cause));
		initCause(cause);
	}
}
