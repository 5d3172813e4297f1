// Stand-in for the Subversion client library's checked exception.
package org.tmatesoft.svn.core;

public class SVNException extends Exception {
    private final SVNErrorMessage errorMessage;

    public SVNException(SVNErrorMessage errorMessage) {
        super(errorMessage.toString());
        this.errorMessage = errorMessage;
    }

    public SVNErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
