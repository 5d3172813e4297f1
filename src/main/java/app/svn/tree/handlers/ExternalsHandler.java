package app.svn.tree.handlers;

import app.svn.ObjectStore;

/**
 * The handler that the edit driver adds for validation; this program never turns that on, so it adds nothing.
 */
public class ExternalsHandler implements Handler {

    public ExternalsHandler(ObjectStore store, TreeWalker walker) {
    }
}
