package app.git;

import app.error.EditException;
import app.model.CommitHash;
import app.svn.ChangeSet;
import app.svn.ObjectStore;

import java.io.IOException;

import org.eclipse.jgit.lib.RefUpdate;

/**
 * Applies ref changes to the store's repository.
 */
public class ChangeApplier {

    /**
     * Deletes the change set's ref.
     */
    public static void apply(ObjectStore store, ChangeSet change) throws EditException {
        try {
            final RefUpdate update = store.getRepository().updateRef(change.getRefName());
            update.setForceUpdate(true);
            check(update.delete(), change);
        } catch (IOException e) {
            throw EditException.wrap(e);
        }
    }

    /**
     * Points the change set's ref at the commit. With force the ref may move anywhere; without, a move that is not
     * a fast-forward is left out.
     */
    public static void applyWithCommit(ObjectStore store, ChangeSet change, CommitHash commit, boolean force) throws EditException {
        try {
            final RefUpdate update = store.getRepository().updateRef(change.getRefName());
            update.setNewObjectId(commit.getObjectId());
            update.setForceUpdate(force);
            check(update.update(), change);
        } catch (IOException e) {
            throw EditException.wrap(e);
        }
    }

    private static void check(RefUpdate.Result result, ChangeSet change) throws EditException {
        if (result == RefUpdate.Result.LOCK_FAILURE || result == RefUpdate.Result.IO_FAILURE
                || result == RefUpdate.Result.REJECTED_CURRENT_BRANCH) {
            throw new EditException("Cannot update " + change + ": " + result);
        }
    }
}
