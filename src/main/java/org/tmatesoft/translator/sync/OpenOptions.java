package org.tmatesoft.translator.sync;

/**
 * How a Git repository is opened: as it is, never created.
 */
public class OpenOptions {
}
