package app.svn.edit;

import app.model.CommitHash;
import app.svn.RevisionContext;

import java.util.List;

/**
 * Turns the edits of a node into trees and knows the parents of the commit that follows.
 */
public interface DeltaDriver extends Editor {

    void setRevisionContext(RevisionContext revisionContext);

    CommitHash getFirstParent();

    CommitHash getSecondParent();

    /**
     * The parents of the node's next commit.
     */
    List<CommitHash> getParents();
}
