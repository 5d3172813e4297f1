// Stand-in for the Subversion client library's authentication manager: where a repository session gets its
// credentials and connection timeouts.
package org.tmatesoft.svn.core.auth;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

public interface ISVNAuthenticationManager {

    /**
     * The kind of a user name and password credential.
     */
    String PASSWORD = "svn.simple";

    ISVNProxyManager getProxyManager(SVNURL url) throws SVNException;

    TrustManager getTrustManager(SVNURL url) throws SVNException;

    /**
     * The first credential for the realm, null (or an SVNAuthenticationException) when there is none.
     */
    SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException;

    /**
     * The credential to try after the last one failed, null (or an SVNAuthenticationException) when there is none.
     */
    SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException;

    void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage,
            SVNAuthentication authentication) throws SVNException;

    void acknowledgeTrustManager(TrustManager trustManager);

    /**
     * Milliseconds that a session waits for the server's answer.
     */
    int getReadTimeout(SVNRepository repository);

    /**
     * Milliseconds that a session waits for a connection to the server.
     */
    int getConnectTimeout(SVNRepository repository);
}
