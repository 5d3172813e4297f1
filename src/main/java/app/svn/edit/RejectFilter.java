/*
 * Change filter that rejects every change, whatever arguments it receives.
 */
package app.svn.edit;

import app.svn.BranchSource;
import app.svn.ChangeSet;
import app.svn.ObjectStore;
import app.model.RepoNode;

import java.util.List;

class RejectFilter implements ChangeFilter {
	public boolean accept(ObjectStore store, BranchSource remoteSource, RepoNode node, ChangeSet changeSet, List changeList, boolean checkout) {
		// No argument is read, so even null arguments yield false.
		return false;
	}
}
