package org.tmatesoft.translator.util;

/**
 * The outcome of a sync run in one direction, which locations add to when hooks are enabled (they
 * are not).
 */
public class SyncResult {
}
