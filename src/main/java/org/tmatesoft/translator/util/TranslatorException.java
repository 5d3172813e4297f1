/*
 * The base failure type. Static factories build it from a plain message, a format with arguments,
 * or a cause. The one-argument wrap returns an existing TranslatorException, subclasses included,
 * as it is, so wrapping never nests one inside another.
 */
package org.tmatesoft.translator.util;

/**
 * Failure of a translator operation; its message is meant for the user.
 */
public class TranslatorException extends Exception {

    protected TranslatorException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Takes the message as it is, without formatting.
     */
    public static TranslatorException create(String message) {
        return new TranslatorException(message, null);
    }

    public static TranslatorException create(String format, Object... args) {
        return new TranslatorException(String.format(format, args), null);
    }

    /**
     * The message is taken from the cause through messageOf.
     */
    public static TranslatorException create(Throwable cause) {
        return new TranslatorException(messageOf(cause), cause);
    }

    public static TranslatorException create(Throwable cause, String format, Object... args) {
        return new TranslatorException(String.format(format, args), cause);
    }

    public static TranslatorException wrap(Throwable cause) {
        if (cause instanceof TranslatorException) {
            return (TranslatorException) cause;
        }
        return create(cause);
    }

    /**
     * With a message and no further arguments, Java picks this overload over the varargs one, so
     * the text is not formatted and a '%' in it stays literal.
     */
    public static TranslatorException wrap(Throwable cause, String message) {
        return new TranslatorException(message, cause);
    }

    public static TranslatorException wrap(Throwable cause, String format, Object... args) {
        return create(cause, format, args);
    }

    /**
     * A NullPointerException without a message yields "java.lang.NullPointerException", so the
     * message is never null.
     */
    protected static String messageOf(Throwable cause) {
        return cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }
}
