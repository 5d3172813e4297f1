package app.svn.tree;

import app.svn.tree.handlers.Handler;
import app.svn.tree.handlers.TreeWalker;

/**
 * The handler that the driver adds for relocation; this program never turns relocation on, so it adds nothing.
 */
public class RemoteDiffHandler implements Handler {

    public RemoteDiffHandler(TreeWalker walker, TreeWalker target) {
    }
}
