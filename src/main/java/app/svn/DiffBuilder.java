package app.svn;

import app.error.EditException;
import app.model.RepoNode;

/**
 * Gives the ref change that brings a branch to its commit at a revision.
 */
public interface DiffBuilder {

    ChangeSet build(EntryLookup layout, RepoNode node, long revision) throws EditException;

    /**
     * The branch's own ref.
     */
    DiffBuilder DEFAULT = (layout, node, revision) -> node.getChangeSet();
}
