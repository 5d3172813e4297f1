// Stand-in for the Subversion client library's proxy settings (a type only here).
package org.tmatesoft.svn.core.auth;

public interface ISVNProxyManager {
}
