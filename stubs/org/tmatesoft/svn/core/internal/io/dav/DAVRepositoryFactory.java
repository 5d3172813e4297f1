// Stand-in for the Subversion client library's http/https session factory: it keeps the connection factory that
// http(s) sessions ask for their connection settings.
package org.tmatesoft.svn.core.internal.io.dav;

import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnectionFactory;

public class DAVRepositoryFactory {
    private static volatile IHTTPConnectionFactory connectionFactory;

    /**
     * Registers the connection factory for the whole process; the last call wins.
     */
    public static void setup(IHTTPConnectionFactory factory) {
        connectionFactory = factory;
    }

    /**
     * The registered factory, null before setup.
     */
    public static IHTTPConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
}
