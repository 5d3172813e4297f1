package app.svn.tree.handlers;

import app.svn.ObjectStore;

/**
 * The handler that the edit driver adds for checkouts; this program never turns that on, so it adds nothing.
 */
public class PruneHandler implements Handler {

    public PruneHandler(ObjectStore store) {
    }
}
