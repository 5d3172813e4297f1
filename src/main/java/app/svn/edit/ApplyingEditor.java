package app.svn.edit;

import app.error.EditException;
import app.model.CommitHash;
import app.svn.ChangeSet;
import app.svn.ObjectStore;

/**
 * Applies ref changes to a store: without a commit the ref goes away, with one it points there.
 */
public interface ApplyingEditor {

    void applyChanges(ObjectStore objectStore, ChangeSet change) throws EditException;

    void applyChangesWithCommit(ObjectStore objectStore, ChangeSet change, CommitHash commit, boolean cache) throws EditException;
}
