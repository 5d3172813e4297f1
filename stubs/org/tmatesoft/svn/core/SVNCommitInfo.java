// Stand-in for the Subversion client library's commit result: the new revision.
package org.tmatesoft.svn.core;

public class SVNCommitInfo {
    private final long newRevision;

    public SVNCommitInfo(long newRevision) {
        this.newRevision = newRevision;
    }

    public long getNewRevision() {
        return newRevision;
    }
}
