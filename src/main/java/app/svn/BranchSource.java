/*
 * Bundles the translation settings, the object store and the root location of one source. Both
 * history lookups go to the store, which makes an empty history for a ref it has not seen.
 */
package app.svn;

import app.error.EditException;
import app.model.Config;
import gitsvn.core.engine.lib.model.RefInfo;

/**
 * The Subversion location being translated into a store: its settings and the history of each ref.
 */
public class BranchSource {

    private final Config config;
    private final ObjectStore store;
    private final RefInfo root;

    public BranchSource(Config config, ObjectStore store, RefInfo root) {
        this.config = config;
        this.store = store;
        this.root = root;
    }

    /**
     * Same as branch(change.getRefName()).
     */
    public BranchHistory getHistory(ChangeSet change) throws EditException {
        return store.getHistory(change.getRefName());
    }

    public BranchHistory branch(String ref) throws EditException {
        return store.getHistory(ref);
    }

    public Config getConfig() {
        return config;
    }

    public RefInfo getRoot() {
        return root;
    }

    /**
     * A null root makes this throw NullPointerException.
     */
    public String getName() {
        return root.toString();
    }
}
