package org.tmatesoft.translator.settings;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

/**
 * The configuration file of one repository, held open for writing.
 */
public class RepositoryContext {

    private final FileBasedConfig config;

    private RepositoryContext(FileBasedConfig config) {
        this.config = config;
    }

    /**
     * The Git directory it serves is not kept: nothing reads it back.
     */
    public static RepositoryContext create(File configFile, File gitDir) {
        return new RepositoryContext(new FileBasedConfig(configFile, FS.DETECTED));
    }

    public FileBasedConfig getConfig() {
        return config;
    }
}
