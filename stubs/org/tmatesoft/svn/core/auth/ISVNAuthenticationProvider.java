// Stand-in for the Subversion client library's interactive credential provider (a type only here).
package org.tmatesoft.svn.core.auth;

public interface ISVNAuthenticationProvider {
}
