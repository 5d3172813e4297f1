package app.svn.tree;

import app.error.EditException;
import app.model.CommitHash;
import app.svn.ObjectStore;

import org.eclipse.jgit.lib.Constants;

/**
 * Writes the empty tree, the tree of a commit with no files.
 */
public class EmptyCommitFactory {

    public CommitHash create(ObjectStore store) throws EditException {
        return store.insert(Constants.OBJ_TREE, new byte[0]);
    }
}
