package app.svn.tree.handlers;

import app.model.RepoNode;

/**
 * A node of the Subversion tree at a revision, as the delta builder's handlers see it.
 */
public class TreeWalker {

    private final RepoNode node;
    private long revision;

    public TreeWalker(RepoNode node) {
        this.node = node;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    @Override
    public String toString() {
        return node + "@" + revision;
    }
}
