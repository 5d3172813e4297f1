// Stand-in for the Subversion client library's HTTP connection factory interface.
package org.tmatesoft.svn.core.internal.io.dav.http;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public interface IHTTPConnectionFactory {

    boolean useSendAllForDiff(SVNRepository repository);

    IHTTPConnection createHTTPConnection(SVNRepository repository) throws SVNException;
}
