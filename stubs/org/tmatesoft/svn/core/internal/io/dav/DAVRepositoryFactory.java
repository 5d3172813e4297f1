// Stand-in for the Subversion client library's http(s) repository access setup.
package org.tmatesoft.svn.core.internal.io.dav;

import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnectionFactory;

public class DAVRepositoryFactory {

    private static IHTTPConnectionFactory connectionFactory;

    /**
     * Sessions to http(s) URLs opened from now on take their connections from this factory.
     */
    public static void setup(IHTTPConnectionFactory factory) {
        connectionFactory = factory;
    }
}
