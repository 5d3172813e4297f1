package app.svn.edit;

import app.model.RepoNode;
import app.svn.BranchSource;
import app.svn.ChangeSet;
import app.svn.ObjectStore;

import java.util.List;

/**
 * Decides whether a node whose content equals its only parent still gets a commit of its own.
 */
public interface ChangeFilter {

    boolean accept(ObjectStore store, BranchSource remoteSource, RepoNode node, ChangeSet changeSet, List changeList, boolean checkout);

    /**
     * No commit of its own: a plain copy points at the commit it was copied from.
     */
    ChangeFilter DEFAULT = new RejectFilter();
}
