/*
 * Configuration failures built from a message, a format or a cause. The one-argument wrap returns
 * an instance of this class as it is instead of nesting it.
 */
package org.tmatesoft.translator.util;

/**
 * Failure while reading or changing a repository's configuration.
 */
public class ConfigUpdateException extends TranslatorException {

    protected ConfigUpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ConfigUpdateException create(String message) {
        return new ConfigUpdateException(message, null);
    }

    public static ConfigUpdateException create(String format, Object... args) {
        return new ConfigUpdateException(String.format(format, args), null);
    }

    /**
     * A ConfigUpdateException comes back unchanged. Any other cause gets its message, or its
     * toString when the message is null.
     */
    public static ConfigUpdateException wrap(Throwable cause) {
        if (cause instanceof ConfigUpdateException) {
            return (ConfigUpdateException) cause;
        }
        return new ConfigUpdateException(messageOf(cause), cause);
    }

    /**
     * Unlike the one-argument wrap, this always creates a new exception, even when the cause
     * already is one.
     */
    public static ConfigUpdateException wrap(Throwable cause, String format, Object... args) {
        return new ConfigUpdateException(String.format(format, args), cause);
    }
}
