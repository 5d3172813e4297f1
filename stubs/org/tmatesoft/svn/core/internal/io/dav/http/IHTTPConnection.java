// Stand-in for the Subversion client library's http(s) connection: here, the settings of one.
package org.tmatesoft.svn.core.internal.io.dav.http;

import java.util.List;

public interface IHTTPConnection {

    /**
     * The svn command-line options that give a command these connection settings.
     */
    List<String> getCommandOptions();
}
