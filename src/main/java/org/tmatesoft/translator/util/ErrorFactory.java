package org.tmatesoft.translator.util;

/**
 * A user error detected before any work started, such as a wrong directory.
 */
public class ErrorFactory extends TranslatorException {

    protected ErrorFactory(String message, Throwable cause) {
        super(message, cause);
    }

    public static ErrorFactory create(String format, Object... args) {
        return new ErrorFactory(String.format(format, args), null);
    }

    public static ErrorFactory createError(String format, Object... args) {
        return create(format, args);
    }

    public static ErrorFactory wrapError(Throwable cause, String format, Object... args) {
        return new ErrorFactory(String.format(format, args), cause);
    }
}
