// Stand-in for the Subversion client library's HTTP connection: the settings an http(s) session runs with.
package org.tmatesoft.svn.core.internal.io.dav.http;

import java.io.File;

import org.tmatesoft.svn.core.io.SVNRepository;

public class HTTPConnection implements IHTTPConnection {

    public HTTPConnection(SVNRepository repository, String charset, File file, boolean flag) {
    }
}
