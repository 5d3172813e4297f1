// Stand-in for the Subversion client library's property value: a text value.
package org.tmatesoft.svn.core;

/**
 * Text only here; SVNKit's property value can also hold binary bytes.
 */
public class SVNPropertyValue {
    private final String value;

    private SVNPropertyValue(String value) {
        this.value = value;
    }

    public static SVNPropertyValue create(String value) {
        return value == null ? null : new SVNPropertyValue(value);
    }

    public String getString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNPropertyValue && ((SVNPropertyValue) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
