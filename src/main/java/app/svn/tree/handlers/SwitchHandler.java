package app.svn.tree.handlers;

import app.model.RepoNode;
import app.svn.BranchSource;
import app.svn.ObjectStore;

/**
 * The handler that the edit driver adds for merges; this program never turns that on, so it adds nothing.
 */
public class SwitchHandler implements Handler {

    public SwitchHandler(ObjectStore store, BranchSource source, RepoNode node) {
    }
}
