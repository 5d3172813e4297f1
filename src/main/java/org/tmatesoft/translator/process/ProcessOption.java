package org.tmatesoft.translator.process;

/**
 * A flag of a command line, written as --name in lower case.
 */
public enum ProcessOption {
    QUIET
}
