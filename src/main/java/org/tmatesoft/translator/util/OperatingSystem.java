/*
 * Tells Windows apart from every other operating system, with no finer split.
 */
package org.tmatesoft.translator.util;

public enum OperatingSystem {
    WINDOWS, OTHER
}
