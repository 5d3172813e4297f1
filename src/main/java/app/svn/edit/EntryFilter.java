package app.svn.edit;

import app.model.RepoNode;

/**
 * Decides which entries of a node are translated, and counts the levels of a skipped subtree.
 */
public class EntryFilter {

    /**
     * Accepts every path.
     */
    public static final EntryFilter DEFAULT = new EntryFilter();

    private int skipDepth;

    public boolean isSkipping() {
        return skipDepth > 0;
    }

    public void beginSkip() {
        skipDepth++;
    }

    public void endSkip() {
        skipDepth--;
    }

    /**
     * @param path the path relative to the node's root
     */
    public boolean acceptPath(RepoNode repoNode, String path, boolean file) {
        return true;
    }
}
