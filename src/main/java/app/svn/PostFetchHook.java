package app.svn;

import app.model.CommitHash;
import app.model.RepoNode;

/**
 * Lets a caller supply the commit for a branch at a revision instead of writing one, and tells it when that
 * commit was taken.
 */
public interface PostFetchHook {

    /**
     * The commit to take for the branch at the revision, or null to write one.
     */
    CommitHash lookup(RepoNode node, long revision);

    void fetched(CommitHash commit, RepoNode node, long revision);

    PostFetchHook DEFAULT = new PostFetchHook() {
        public CommitHash lookup(RepoNode node, long revision) {
            return null;
        }

        public void fetched(CommitHash commit, RepoNode node, long revision) {
        }
    };
}
