package app.svn.tree.handlers;

/**
 * A node of the Subversion tree at a revision, as the delta builder's handlers would see it; none of the handlers
 * this program adds reads one, so it keeps nothing.
 */
public class TreeWalker {

    public void setRevision(long revision) {
    }
}
