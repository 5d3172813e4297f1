package app.git;

import app.model.CommitHash;
import app.model.RepoNode;

/**
 * Told of each Subversion revision translated into a commit on a branch.
 */
public interface FetchListener {

    void fetched(CommitHash commit, RepoNode node, long revision);

    FetchListener NONE = (commit, node, revision) -> { };
}
