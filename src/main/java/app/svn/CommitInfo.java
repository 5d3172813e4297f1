package app.svn;

import gitsvn.core.engine.lib.model.RefInfo;

/**
 * The Subversion location, revision and time that a commit stands for.
 */
public class CommitInfo {

    private final RefInfo ref;
    private final long revision;
    private final long timestamp;

    public CommitInfo(RefInfo ref, long revision, long timestamp) {
        this.ref = ref;
        this.revision = revision;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return ref + "@" + revision + " at " + timestamp;
    }
}
