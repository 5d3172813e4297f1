package app.svn;

import org.eclipse.jgit.lib.Repository;

/**
 * A change to one Git ref: ChangeApplier points it at a commit or deletes it.
 */
public class ChangeSet {

    private final String refName;

    private ChangeSet(String refName) {
        this.refName = refName;
    }

    public static ChangeSet of(String refName) {
        return new ChangeSet(refName);
    }

    public String getRefName() {
        return refName;
    }

    /**
     * The ref's short name, e.g. "v1" for refs/tags/v1: the name of a tag made for it.
     */
    public String getName() {
        return Repository.shortenRefName(refName);
    }

    @Override
    public String toString() {
        return refName;
    }
}
