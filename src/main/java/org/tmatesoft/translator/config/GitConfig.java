package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.sync.SyncDirection;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The sync state of a repository's Git side, kept in the layout's run config: which way each
 * location went last and the Subversion head the last sync reached (read back as SyncState).
 */
public class GitConfig {

    private final FileBasedConfig config;

    private GitConfig(FileBasedConfig config) {
        this.config = config;
    }

    public static GitConfig create(File workingDir, RepositoryLayout layout) throws TranslatorException {
        return new GitConfig(ConfigLoader.read(layout.getRunConfigFile()));
    }

    public void record(String path, SyncDirection direction) {
        config.setString("location", path, "direction", direction.name());
    }

    public void setLatestRevision(long revision) {
        config.setLong("sync", null, "latestRevision", revision);
    }

    public void save() throws TranslatorException {
        try {
            config.getFile().getParentFile().mkdirs();
            config.save();
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Cannot write '%s': %s", config.getFile(), e.getMessage());
        }
    }

    /**
     * Holds nothing open: the sync task's updateGitConfig saves it.
     */
    public void close() {
    }
}
