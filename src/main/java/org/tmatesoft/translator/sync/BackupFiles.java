package org.tmatesoft.translator.sync;

import java.io.File;

/**
 * A directory and the copy of it taken before a risky step.
 */
public class BackupFiles {

    private final File original;
    private final File backup;

    public BackupFiles(File original, File backup) {
        this.original = original;
        this.backup = backup;
    }

    public File getOriginal() {
        return original;
    }

    public File getBackup() {
        return backup;
    }
}
