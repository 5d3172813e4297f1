// Stand-in for the Subversion client library's error message: an error code with its text.
package org.tmatesoft.svn.core;

public class SVNErrorMessage {
    private final SVNErrorCode code;
    private final String message;

    private SVNErrorMessage(SVNErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public static SVNErrorMessage create(SVNErrorCode code, String message) {
        return new SVNErrorMessage(code, message);
    }

    @Override
    public String toString() {
        return message;
    }
}
