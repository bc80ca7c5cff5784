/*
 * Builds QbException values whose message replaces every occurrence of each numbered placeholder
 * with String.valueOf of its argument; placeholders with no matching argument stay as written.
 */
package EvleBex;

/**
 * Makes errors whose message fills {0}, {1}, ... from its arguments.
 */
public class ErrorFormat {
    public static QbException error(String code, String format, Object[] args) {
        return new QbException(code, fill(format, args));
    }

    public static String fill(String format, Object... args) {
        for (int index = 0; index < args.length; ++index) {
            format = format.replace("{" + index + "}", String.valueOf(args[index]));
        }
        return format;
    }
}
