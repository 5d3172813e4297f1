package org.tmatesoft.translator.config;

/**
 * What the last sync left behind.
 */
public class SyncState {

    private final long latestRevision;

    SyncState(long latestRevision) {
        this.latestRevision = latestRevision;
    }

    /**
     * The Subversion head revision that the last sync reached; -1 before the first sync.
     */
    public long getLatestRevision() {
        return latestRevision;
    }
}
