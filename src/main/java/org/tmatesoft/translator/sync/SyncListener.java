package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.config.RepositoryConfig;

/**
 * Hears of a sync task's steps; every step is ignored unless a listener says otherwise.
 */
public interface SyncListener extends SyncContext {

    default void onProgress(long revision) {
    }

    default void onRevisionTranslated(RevisionMapping mapping) {
    }

    default void onSync(RepositoryConfig config, SyncDirection direction, long head) {
    }

    default void onLocation(RepositoryConfig config, Location location, File gitDir) {
    }

    default void onFinish(long head, RepositoryConfig config) {
    }

    default void onBackup(BackupFiles files) {
    }

    default void onRestore(BackupFiles files) {
    }

    default void flush() {
    }
}
