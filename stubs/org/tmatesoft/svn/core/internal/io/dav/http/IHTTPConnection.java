// Stand-in for the Subversion client library's HTTP connection interface.
package org.tmatesoft.svn.core.internal.io.dav.http;

public interface IHTTPConnection {
}
