// Stand-in for the Subversion client library's credential: the user name it names.
package org.tmatesoft.svn.core.auth;

public class SVNAuthentication {
    private final String userName;

    public SVNAuthentication(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
