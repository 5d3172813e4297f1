package app.svn.tree.handlers;

import app.model.RepoNode;

/**
 * Makes the tree walkers that the delta builders and their handlers work with.
 */
public class HandlerFactory {

    public TreeWalker createWalker(RepoNode node) {
        return new TreeWalker();
    }

    public TreeWalker createTarget(RepoNode node, long revision) {
        return new TreeWalker();
    }
}
