// Stand-in for the Subversion client library's authentication manager: the members this project calls.
package org.tmatesoft.svn.core.auth;

public interface ISVNAuthenticationManager {
}
