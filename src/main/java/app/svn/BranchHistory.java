package app.svn;

import app.model.CommitHash;

import java.util.Map;
import java.util.TreeMap;

/**
 * The commits of one ref by Subversion revision; a null commit marks a revision that deleted the ref. A revision
 * without an entry has the commit of the latest entry before it.
 */
public class BranchHistory {

    private final ObjectStore store;
    private final String ref;
    final TreeMap<Long, CommitHash> commits = new TreeMap<Long, CommitHash>();

    BranchHistory(ObjectStore store, String ref) {
        this.store = store;
        this.ref = ref;
    }

    public CommitHash getCommit(long revision) {
        final Map.Entry<Long, CommitHash> entry = commits.floorEntry(revision);
        return entry == null ? null : entry.getValue();
    }

    public CommitHash commitAt(long revision) {
        return getCommit(revision);
    }

    /**
     * The latest revision at or below the given one that has an entry (mode 0) or a commit (mode 1); -1 if none.
     */
    public long findRevision(long revision, int mode) {
        for (Map.Entry<Long, CommitHash> entry = commits.floorEntry(revision); entry != null; entry = commits.lowerEntry(entry.getKey())) {
            if (mode == 0 || entry.getValue() != null) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public void clear() {
        commits.clear();
    }

    /**
     * Records the ref's commit (null: deleted) at a revision; the store writes it on its next flush.
     */
    public void put(CommitHash commit, long revision) {
        commits.put(revision, commit);
        store.append(revision + " " + ref + " " + (commit == null ? "-" : commit.toString()));
    }
}
