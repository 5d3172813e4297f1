package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.RepositoryLayouts;
import org.tmatesoft.translator.util.SyncException;

/**
 * Reads a repository's configuration file (kept two levels below the repository: subgit/config
 * or conf/subgit.conf) and its sync state.
 */
public class ConfigLoader {

    public static RepositoryConfig load(File configFile) throws SyncException {
        final RepositoryLayout layout = RepositoryLayouts.open(configFile.getAbsoluteFile().getParentFile().getParentFile());
        if (!configFile.isFile()) {
            throw new SyncException(String.format("Configuration file '%s' is missing.", configFile), null);
        }
        final FileBasedConfig runConfig = read(layout.getRunConfigFile());
        return new RepositoryConfig(read(configFile), layout,
                new SyncState(runConfig.getLong("sync", null, "latestRevision", -1)));
    }

    /**
     * Reads a file in Git's config format; a missing file reads as empty.
     */
    public static FileBasedConfig read(File file) throws SyncException {
        final FileBasedConfig config = new FileBasedConfig(file, FS.DETECTED);
        try {
            config.load();
        } catch (IOException | ConfigInvalidException e) {
            throw new SyncException(String.format("Cannot read configuration file '%s': %s", file, e.getMessage()), e);
        }
        return config;
    }
}
