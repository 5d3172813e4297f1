// Stand-in for the Subversion client library's text delta window: here it carries the file's full new text.
package org.tmatesoft.svn.core.io.diff;

public class SVNDiffWindow {
    private final byte[] data;

    public SVNDiffWindow(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
