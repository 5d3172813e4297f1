package org.tmatesoft.translator.sync;

/**
 * Hears of a sync's progress. DEFAULT and LOCAL listen to nothing; LOCAL marks work on the local
 * Git repository alone.
 */
public interface SyncContext {

    SyncContext DEFAULT = new SyncContext() {
        public void onProgress(long revision) {
        }

        public void onRevisionTranslated(RevisionMapping mapping) {
        }
    };

    SyncContext LOCAL = new SyncContext() {
        public void onProgress(long revision) {
        }

        public void onRevisionTranslated(RevisionMapping mapping) {
        }
    };

    void onProgress(long revision);

    void onRevisionTranslated(RevisionMapping mapping);
}
