// Stand-in for the Subversion client library's cancellation of an operation.
package org.tmatesoft.svn.core;

public class SVNCancelException extends SVNException {

    public SVNCancelException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }
}
