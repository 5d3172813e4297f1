package app.svn.tree.handlers;

import app.svn.BranchSource;
import app.svn.ObjectStore;

/**
 * The handler that the edit driver adds for switches; this program never turns that on, so it adds nothing.
 */
public class MergeHandler implements Handler {

    public MergeHandler(ObjectStore store, TreeWalker walker, BranchSource source) {
    }
}
