package org.tmatesoft.translator.sync;

import org.eclipse.jgit.lib.ObjectId;

/**
 * One translated revision: the Subversion revision, its Git commit and which way it went.
 */
public class RevisionMapping {

    private final SyncDirection direction;
    private final ObjectId commitId;
    private final long revision;

    public RevisionMapping(SyncDirection direction, ObjectId commitId, long revision) {
        this.direction = direction;
        this.commitId = commitId;
        this.revision = revision;
    }

    public SyncDirection getDirection() {
        return direction;
    }

    public ObjectId getCommitId() {
        return commitId;
    }

    public long getRevision() {
        return revision;
    }
}
