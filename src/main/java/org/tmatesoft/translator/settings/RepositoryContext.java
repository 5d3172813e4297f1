package org.tmatesoft.translator.settings;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

/**
 * The configuration file of one repository, held open for writing, and the Git directory it serves.
 */
public class RepositoryContext {

    private final FileBasedConfig config;
    private final File gitDir;

    private RepositoryContext(FileBasedConfig config, File gitDir) {
        this.config = config;
        this.gitDir = gitDir;
    }

    public static RepositoryContext create(File configFile, File gitDir) {
        return new RepositoryContext(new FileBasedConfig(configFile, FS.DETECTED), gitDir);
    }

    public FileBasedConfig getConfig() {
        return config;
    }

    public File getGitDir() {
        return gitDir;
    }
}
