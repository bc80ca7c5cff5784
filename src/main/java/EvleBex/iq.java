package EvleBex;

/**
 * Makes errors by error number.
 */
public class iq {
    public static QbException a(int number) {
        switch (number) {
            case 402:
                return a(number, "Joins are not supported by this provider.");
            case 450:
                return a(number, "Remote mode needs a session temp connection.");
            default:
                return a(number, "Error " + number + ".");
        }
    }

    public static QbException a(int number, String message) {
        return new QbException(String.valueOf(number), message);
    }

    /** The error itself when it is already a QbException, else error 500 with its message. */
    public static QbException a(Exception e) {
        if (e instanceof QbException) {
            return (QbException) e;
        }
        QbException error = a(500, ValueUtil.getMessage(e));
        error.initCause(e);
        return error;
    }
}
