package org.tmatesoft.translator.sync;

/**
 * Hears of a sync's progress. DEFAULT listens to nothing; LOCAL is the same, named for work on the
 * local Git repository alone.
 */
public interface SyncContext {

    SyncContext DEFAULT = new SyncContext() {
        public void onProgress(long revision) {
        }

        public void onRevisionTranslated(RevisionMapping mapping) {
        }
    };

    SyncContext LOCAL = DEFAULT;

    void onProgress(long revision);

    void onRevisionTranslated(RevisionMapping mapping);
}
