/*
 * Keeps one shared log that the three static getters all return. Each level method builds its
 * message and hands it to the synchronized write, which stamps it with the time and level. It
 * prints the line, and any stack trace, to the log file once setLogFile has opened one. Only
 * errors are also copied to stderr, so until a file is set, other messages are dropped.
 */
package org.tmatesoft.translator.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.tmatesoft.translator.util.Environment;

/**
 * The tool's log. Every message goes to the log file once one is set; errors also go to stderr.
 * Debug and trace messages are kept only when the system property {@code <prefix>.debug} is true.
 */
public class TranslatorLog {

    private static final TranslatorLog INSTANCE = new TranslatorLog();

    /**
     * Read once, when the single instance is built, so changing the property later has no effect.
     */
    private final boolean debugEnabled = Boolean.getBoolean(Environment.current().getPrefix() + ".debug");
    private PrintStream out;

    public static TranslatorLog getInstance() {
        return INSTANCE;
    }

    public static TranslatorLog get() {
        return INSTANCE;
    }

    public static TranslatorLog getLogger() {
        return INSTANCE;
    }

    /**
     * Appends the log to the given file from now on.
     */
    public synchronized void setLogFile(File file) {
        try {
            file.getParentFile().mkdirs();
            // The new stream is opened before the old one is closed, so a failed open keeps
            // logging to the previous file; append mode keeps old entries, and autoflush pushes
            // out each println at once.
            final PrintStream stream = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
            if (out != null) {
                out.close();
            }
            out = stream;
        } catch (IOException e) {
            System.err.println("Cannot open log file '" + file + "': " + e.getMessage());
        }
    }

    public void trace(String message) {
        if (debugEnabled) {
            write("TRACE", message, null, false);
        }
    }

    public void debug(String format, Object... args) {
        if (debugEnabled) {
            write("DEBUG", String.format(format, args), null, false);
        }
    }

    public void info(String format, Object... args) {
        write("INFO", String.format(format, args), null, false);
    }

    public void logMessage(String message) {
        write("INFO", message, null, false);
    }

    public void logFormat(String format, Object... args) {
        info(format, args);
    }

    public void error(Throwable error) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        write("ERROR", String.valueOf(error.getMessage()), error, true);
    }

    public void error(Throwable error, String format, Object... args) {
        write("ERROR", String.format(format, args), error, true);
    }

    public void logError(Throwable error) {
        error(error);
    }

    private synchronized void write(String level, String message, Throwable error, boolean console) {
        final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " " + message;
        if (out != null) {
            out.println(line);
            if (error != null) {
                error.printStackTrace(out);
            }
        }
        if (console) {
            System.err.println(line);
        }
    }
}
