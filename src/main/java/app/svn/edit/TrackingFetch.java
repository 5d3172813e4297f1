package app.svn.edit;

import app.error.EditException;
import app.model.RepoNode;
import app.svn.BranchSource;
import app.svn.ObjectStore;

/**
 * Like PlainFetch, but a branch made by copying keeps its own latest commit as first parent and has the copy
 * source's commit as second parent.
 */
class TrackingFetch extends PlainFetch {

    TrackingFetch(ParentEditor parent, ObjectStore store, BranchSource source, String authorEncoding) {
        super(parent, store, source, authorEncoding);
    }

    @Override
    public void startEdit(RepoNode node, String copyFromPath, long copyFromRevision) throws EditException {
        super.startEdit(node, copyFromPath, copyFromRevision);
        if (copyFromPath != null) {
            secondParent = firstParent;
            firstParent = commitAt(node, revisionContext.getRevision() - 1);
        }
    }
}
