// Stand-in for the Subversion client library's error codes: only the codes this project uses.
package org.tmatesoft.svn.core;

public enum SVNErrorCode {
    AUTHN_CREDS_UNAVAILABLE, IO_ERROR, BAD_URL, RA_SVN_CMD_ERR
}
