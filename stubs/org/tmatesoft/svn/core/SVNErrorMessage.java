// Stand-in for the Subversion client library's error message: the text of an error (its code is not kept: nothing
// reads it).
package org.tmatesoft.svn.core;

public class SVNErrorMessage {
    private final String message;

    private SVNErrorMessage(String message) {
        this.message = message;
    }

    public static SVNErrorMessage create(SVNErrorCode code, String message) {
        return new SVNErrorMessage(message);
    }

    @Override
    public String toString() {
        return message;
    }
}
