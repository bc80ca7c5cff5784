/*
 * Turns numeric error codes into QbException values whose code is the number as text; known
 * numbers get fixed messages, any other number a generic one, and wrap passes a QbException
 * through unchanged.
 */
package EvleBex;

/**
 * Makes errors by error number.
 */
public class ErrorNumbers {
    public static QbException error(int number) {
        switch (number) {
            case 402:
                return error(number, "Joins are not supported by this provider.");
            case 450:
                return error(number, "Remote mode needs a session temp connection.");
            default:
                return error(number, "Error " + number + ".");
        }
    }

    public static QbException error(int number, String message) {
        return new QbException(String.valueOf(number), message);
    }

    /** The error itself when it is already a QbException, else error 500 with its message. */
    public static QbException wrap(Exception e) {
        if (e instanceof QbException) {
            return (QbException) e;
        }
        QbException error = error(500, ValueUtil.getMessage(e));
        // Keeps the original exception as the cause, so its stack trace survives the wrap.
        error.initCause(e);
        return error;
    }
}
