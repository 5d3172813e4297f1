// Stand-in for the Subversion client library's user name and password credential.
package org.tmatesoft.svn.core.auth;

public class SVNPasswordAuthentication extends SVNAuthentication {
    private final String password;

    public SVNPasswordAuthentication(String userName, String password) {
        super(userName);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
