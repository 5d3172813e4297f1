// Stand-in for the Subversion client library's factory of http(s) connections.
package org.tmatesoft.svn.core.internal.io.dav.http;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public interface IHTTPConnectionFactory {

    IHTTPConnection createHTTPConnection(SVNRepository repository) throws SVNException;
}
