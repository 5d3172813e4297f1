package gitsvn.lib.core.repo.storage;

import gitsvn.core.engine.lib.model.RefInfo;

/**
 * A Subversion repository that a Git repository is synced with, as its Git config records it.
 */
public class SyncedRepository {

    private final String name;
    private final Locator locator;
    private final RefInfo refInfo;

    public SyncedRepository(String name, Locator locator, RefInfo refInfo) {
        this.name = name;
        this.locator = locator;
        this.refInfo = refInfo;
    }

    public String getName() {
        return name;
    }

    /**
     * A ConfigLocator when a local path is recorded; null when the URL (getRefInfo) locates it.
     */
    public Locator getLocator() {
        return locator;
    }

    public RefInfo getRefInfo() {
        return refInfo;
    }
}
