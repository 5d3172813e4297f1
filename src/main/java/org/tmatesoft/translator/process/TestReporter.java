package org.tmatesoft.translator.process;

/**
 * Receives the lines of a daemon test run.
 */
public interface TestReporter {

    void report(String format, Object... args);
}
