// Stand-in for the Subversion client library's authentication failure: no credential that the server accepts.
package org.tmatesoft.svn.core;

public class SVNAuthenticationException extends SVNException {

    public SVNAuthenticationException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }
}
