/*
 * A single shared instance forwards debug and info messages to TranslatorLog, and the static
 * checks throw IllegalStateException when a condition fails.
 */
package app.svn;

import org.tmatesoft.translator.log.TranslatorLog;

/**
 * Debug output and internal assertions of the translation engine.
 */
public class DebugLog {

    private static final DebugLog INSTANCE = new DebugLog();

    public static DebugLog get() {
        return INSTANCE;
    }

    public static DebugLog instance() {
        return INSTANCE;
    }

    /**
     * Passing the message as the argument of a fixed "%s" format keeps percent signs in it from
     * being read as format directives.
     */
    public void debug(String message) {
        TranslatorLog.get().debug("%s", message);
    }

    public void info(String message) {
        TranslatorLog.get().info("%s", message);
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Assertion failed");
        }
    }

    public static void assertEquals(int expected, int actual) {
        if (expected != actual) {
            throw new IllegalStateException("Assertion failed: expected " + expected + " but was " + actual);
        }
    }

    /**
     * Returns its argument unchanged so the check can wrap an expression inline.
     */
    public static Object requireNonNull(Object value) {
        if (value == null) {
            throw new IllegalStateException("Assertion failed: null value");
        }
        return value;
    }
}
