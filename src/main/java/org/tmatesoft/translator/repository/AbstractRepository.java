package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.auth.AuthenticationManagerFactory;
import org.tmatesoft.translator.auth.DefaultAuthenticationManagerFactory;
import org.tmatesoft.translator.auth.RemoteSession;
import org.tmatesoft.translator.command.ErrorHandler;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.GitConfig;
import org.tmatesoft.translator.config.RepositorySynchronizer;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.hook.core.HookType;
import org.tmatesoft.translator.runtime.ProgressMonitor;
import org.tmatesoft.translator.sync.BaseSyncTask;
import org.tmatesoft.translator.sync.LocationSync;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.SyncException;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A repository that the translator serves, seen through its layout: its configuration, its
 * locations and the files an install adds. The configuration and the locations are read once and
 * kept until reload().
 */
public abstract class AbstractRepository {

    private static final long LOCK_TIMEOUT = 10 * 1000L;

    private final RepositoryLayout layout;
    private SyncOptions syncOptions;
    private GitConfig gitConfig;
    private RepositoryConfig config;
    private List<LocationSync> locations;

    protected AbstractRepository(SyncOptions options, RepositoryLayout layout) {
        this.syncOptions = options;
        this.layout = layout;
    }

    public abstract AbstractConfigurator newConfigurator();

    /**
     * Either kind of repository syncs through the RepositorySynchronizer.
     */
    public RepositorySyncTask newSyncTask() throws SyncException {
        return RepositorySynchronizer.create(this, loadConfig());
    }

    /**
     * Nothing kept beside what cleanup() forgets.
     */
    protected void reset() {
    }

    public abstract RepositoryId getIdentifier() throws TranslatorException;

    public abstract BaseSyncTask newFetcher();

    public abstract BaseSyncTask newPusher();

    public abstract void uninstall(boolean eliminateRepository, ErrorHandler handler, ProgressMonitor monitor,
                                   SyncPolicy syncPolicy) throws TranslatorException;

    public RepositoryLayout getLayout() {
        return layout;
    }

    public File getDirectory() {
        return layout.getRepositoryDir();
    }

    public boolean isDirectory() {
        return getDirectory().isDirectory();
    }

    public File getConfigFile() {
        return layout.getConfigFile();
    }

    public boolean isConfigured() {
        return getConfigFile().isFile();
    }

    /**
     * Installed: configured, and synced or imported at least once.
     */
    public boolean isInstalled() {
        return isConfigured() && (layout.getFormatFile().isFile() || layout.getRunConfigFile().isFile());
    }

    public RepositoryConfig loadConfig() throws SyncException {
        if (config == null) {
            config = ConfigLoader.load(getConfigFile());
        }
        return config;
    }

    public RepositoryConfig getConfig() throws SyncException {
        return loadConfig();
    }

    public RepositoryConfig getRepositoryConfig() throws SyncException {
        return loadConfig();
    }

    /**
     * Forgets what was read, so that the next call reads the configuration again.
     */
    public void reload() {
        cleanup();
        reset();
    }

    public void cleanup() {
        config = null;
        locations = null;
        gitConfig = null;
    }

    public SyncOptions getSyncOptions() {
        return syncOptions;
    }

    public void setSyncOptions(SyncOptions syncOptions) {
        this.syncOptions = syncOptions;
    }

    public void setOptions(SyncOptions options) {
        setSyncOptions(options);
    }

    /**
     * Nothing to keep: a sync task hands its listener to each location as it syncs it.
     */
    public void setListener(SyncListener listener) {
    }

    /**
     * Nothing to set up: only a Git repository's configuration names an http(s) Subversion server.
     */
    public void setupDav(boolean trustSelfSigned) {
    }

    public GitConfig getGitConfig() throws TranslatorException {
        if (gitConfig == null) {
            gitConfig = GitConfig.create(getDirectory(), layout);
        }
        return gitConfig;
    }

    public void setGitConfig(GitConfig gitConfig) {
        this.gitConfig = gitConfig;
    }

    public String getUserName() {
        return System.getProperty("user.name");
    }

    /**
     * The credentials for Subversion sessions: the "default" auth group's, whose Subversion configuration
     * directory gives the stored ones.
     */
    public AuthenticationManagerFactory getCredentials() throws SyncException {
        return DefaultAuthenticationManagerFactory.create(getConfig().getSubversionConfigDirectory("default"), "default");
    }

    public SVNRepository openSession(RepositoryConfig config) throws TranslatorException {
        return RemoteSession.create(config, getCredentials()).getSession();
    }

    public long getLatestRevision(RepositoryConfig config) throws TranslatorException {
        final RemoteSession session = RemoteSession.create(config, getCredentials());
        try {
            return session.getLatestRevision();
        } finally {
            session.close();
        }
    }

    /**
     * The locations of the configuration, the same objects on every call: one, "default".
     */
    public List<LocationSync> getLocations(RepositoryConfig config) throws TranslatorException {
        if (locations == null) {
            locations = Collections.singletonList(new LocationSync(this, config, "default"));
        }
        return locations;
    }

    public Iterable<LocationSync> getAllLocations() throws TranslatorException {
        return getLocations(getRepositoryConfig());
    }

    /**
     * Releases the locations.
     */
    public void finish() throws TranslatorException {
        if (locations != null) {
            for (LocationSync location : locations) {
                location.release();
            }
        }
    }

    /**
     * Takes the repository's lock file, waiting up to ten seconds; null if another process holds it.
     */
    public RepositoryLock acquireLock(RepositoryConfig config, ProgressMonitor monitor, SyncPolicy policy)
            throws TranslatorException {
        final File lockFile = new File(layout.getRunDir(), "lock");
        lockFile.getParentFile().mkdirs();
        final long expiresAt = System.currentTimeMillis() + LOCK_TIMEOUT;
        try {
            final FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            while (true) {
                policy.checkCancelled();
                try {
                    if (channel.tryLock() != null) {
                        return new RepositoryLock(channel);
                    }
                } catch (OverlappingFileLockException e) {
                    // held in this process
                }
                if (System.currentTimeMillis() > expiresAt) {
                    channel.close();
                    return null;
                }
                Thread.sleep(100);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Cannot lock '%s': %s", lockFile, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Removes what an install added, except the kinds named in keep: the Git hooks, the
     * [translator] sections of the Git config, the tool's files with the configuration and the uuid
     * file (a Subversion repository keeps its own).
     */
    public void removeArtifacts(RepositoryConfig config, EnumSet<RepositoryFlag> keep, ErrorHandler handler) {
        final File gitDir = config != null ? config.getRepositoryDir() : getDirectory();
        if (!keep.contains(RepositoryFlag.HOOKS)) {
            for (HookType type : new HookType[] {HookType.PRE_RECEIVE, HookType.POST_RECEIVE}) {
                final File hook = new File(gitDir, "hooks/" + type.getFileName());
                if (!FileUtils.deleteRecursively(hook)) {
                    handler.handleError(TranslatorException.create("Cannot delete '%s'.", hook));
                }
            }
        }
        if (!keep.contains(RepositoryFlag.GIT_CONFIG)) {
            try {
                final FileBasedConfig gitConfig = ConfigLoader.read(new File(gitDir, "config"));
                gitConfig.unsetSection("translator", null);
                for (String name : gitConfig.getSubsections("translator")) {
                    gitConfig.unsetSection("translator", name);
                }
                gitConfig.save();
            } catch (Exception e) {
                handler.handleError(e);
            }
        }
        if (!keep.contains(RepositoryFlag.TOOL_FILES)) {
            final File uuidFile = layout.getUuidFile();
            // A Subversion repository's own db/uuid stays.
            final boolean ownUuid = !new File(uuidFile.getParentFile(), "fs-type").isFile();
            for (File file : ownUuid ? new File[] {layout.getSubgitDir(), uuidFile} : new File[] {layout.getSubgitDir(), getConfigFile()}) {
                if (!FileUtils.deleteRecursively(file)) {
                    handler.handleError(TranslatorException.create("Cannot delete '%s'.", file));
                }
            }
        }
    }

    public void deletePath(File path) throws TranslatorException {
        if (!FileUtils.deleteRecursively(path)) {
            throw TranslatorException.create("Cannot delete '%s'.", path);
        }
    }

    /**
     * Deletes the Git repository.
     */
    public void removeRepository(RepositoryConfig config) throws TranslatorException {
        deletePath(config != null ? config.getRepositoryDir() : getDirectory());
    }
}
