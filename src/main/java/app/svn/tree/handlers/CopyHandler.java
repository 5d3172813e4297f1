package app.svn.tree.handlers;

import app.svn.ObjectStore;

/**
 * The handler that the edit driver adds for copies; copy sources reach the tree through the branch a node is opened from, so it adds nothing.
 */
public class CopyHandler implements Handler {

    public CopyHandler(ObjectStore store) {
    }
}
