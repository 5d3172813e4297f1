/*
 * Specializes AbstractRepository for a Git layout and hands out the configurator, synchronizer,
 * fetch and push tasks that work on it. getIdentifier and initUuidFile open an SVN session from a
 * configuration and share writeUuidFile, which stores the repository UUID in the layout only when
 * it is missing. uninstall takes the repository lock, shuts down the daemon and removes the
 * configured artifacts, optionally removing the repository as well. setupDav installs the HTTP
 * connection factory that DAV sessions use.
 */
package org.tmatesoft.translator.config;

import gitsvn.core.engine.lib.common.FileOperations;
import app.error.EditException;

import java.io.File;
import java.util.EnumSet;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.command.ErrorHandler;
import org.tmatesoft.translator.runtime.ProgressMonitor;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.sync.BaseSyncTask;
import org.tmatesoft.translator.repository.RepositoryFlag;
import org.tmatesoft.translator.repository.RepositoryId;
import org.tmatesoft.translator.repository.RepositoryLock;
import org.tmatesoft.translator.repository.RepositorySyncTask;
import org.tmatesoft.translator.repository.SyncPolicy;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.util.ConfigUpdateException;
import org.tmatesoft.translator.util.ErrorFactory;
import org.tmatesoft.translator.util.SyncException;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGitRepository extends AbstractRepository {

    /**
     * Opens with the default sync options, reading the directory through GitLayout.
     */
    public static SubGitRepository open(File repositoryDirectory) throws TranslatorException {
        GitLayout layout = GitLayout.forDirectory(repositoryDirectory);
        return create(layout, SyncOptions.getDefault());
    }

    public static SubGitRepository create(GitLayout layout, SyncOptions options) {
        return new SubGitRepository(layout, options);
    }

    public SubGitRepository(GitLayout layout, SyncOptions options) {
        super(options, layout);
    }

    @Override
    public RepositoryConfigurator newConfigurator() {
        return new RepositoryConfigurator(this);
    }

    @Override
    public RepositorySyncTask newSyncTask() throws SyncException {
        return RepositorySynchronizer.create(this, loadConfig());
    }

    /**
     * Does nothing; the class holds no fields of its own to reset.
     */
    @Override
    protected void reset() {
    }

    /**
     * Builds "user;path;uuid". The path is the configured URL minus the repository root URL. The
     * UUID comes from the config, not the session.
     */
    @Override
    public RepositoryId getIdentifier() throws TranslatorException {
        final RepositoryConfig config = getConfig();

        SVNRepository session = null;

        try {
            session = openSession(config);
            // Writes the UUID file as a side effect if it is missing.
            writeUuidFile(session);

            final String username = getUserName();

            final String repositoryRoot = session.getRepositoryRoot(true).toString();
            // Relies on the configured URL starting with the root. If the root is R and the URL is
            // R followed by "/proj", the path is "/proj", and a URL equal to the root gives an
            // empty path.
            final String path = config.getLocation().getUrl().substring(repositoryRoot.length());

            final String repoUuid = config.getSvnRepository().getUuid().toString();

            return RepositoryId.parse(username + ';' + path + ';' + repoUuid);

        } catch (SVNException e) {
            throw ConfigUpdateException.wrap(e);
        } catch (EditException e) {
            throw ConfigUpdateException.wrap(e);
        } finally {
            // The session is closed on every exit path, including wrapped SVN and edit failures.
            if (session != null) {
                session.closeSession();
            }
        }
    }

    @Override
    public BaseSyncTask newFetcher() {
        return new RepositorySync(this);
    }

    @Override
    public BaseSyncTask newPusher() {
        return new InitialRepositorySync(this);
    }

    /**
     * Writes the SVN repository UUID file unless it already exists.
     *
     * @param config a RepositoryConfig instance used to open SVNRepository session
     * @throws TranslatorException in case of any error
     */
    public void initUuidFile(RepositoryConfig config) throws TranslatorException {
        final File uuidFile = getLayout().getUuidFile();

        // Returns before opening any session when the file already exists, so an existing UUID is
        // never rewritten.
        if (!uuidFile.isFile()) {
            FileOperations.ensureDirectory(uuidFile.getParentFile());
        } else {
            return;
        }

        SVNRepository session = null;

        try {
            session = openSession(config);
            writeUuidFile(session);
        } catch (SVNException e) {
            throw ConfigUpdateException.wrap(e);
        } catch (EditException e) {
            throw ConfigUpdateException.wrap(e);
        } finally {
            if (session != null) {
                session.closeSession();
            }
        }
    }

    private void writeUuidFile(SVNRepository session) throws EditException, SVNException {
        final File uuidFile = getLayout().getUuidFile();

        // Repeats the existence check so that callers such as getIdentifier write the file only
        // once.
        if (!uuidFile.isFile()) {
            FileOperations.ensureDirectory(uuidFile.getParentFile());
        } else {
            return;
        }

        String uuid = session.getRepositoryUUID(true);

        // The UUID text is encoded with the platform default charset.
        FileOperations.writeBytes(getLayout().getUuidFile(), uuid.getBytes());
    }

    @Override
    public void uninstall(
            boolean eliminateRepository, ErrorHandler handler, ProgressMonitor monitor, SyncPolicy syncPolicy)
            throws TranslatorException {

        // Null handler and monitor are replaced by defaults, so callers may pass null.
        if (handler == null) {
            handler = ErrorHandler.DEFAULT;
        }

        if (monitor == null) {
            monitor = ProgressMonitor.NONE;
        }

        if (!(isInstalled() || isConfigured())) {
            throw ErrorFactory.createError("'%s' is not a SubGit configured repository.", getDirectory());
        }

        RepositoryLock lock = null;
        RepositoryConfig config = null;

        try {
            // An installed repository loads its configuration through loadConfig; one that is only
            // configured reads the config file directly.
            if (isInstalled()) {
                config = loadConfig();
            } else if (isConfigured()) {
                config = ConfigLoader.load(getConfigFile());
            }

            if (config != null) {
                lock = acquireLock(config, monitor, syncPolicy);

                if (lock == null) {
                    throw ConfigUpdateException.create("Failed to obtain exclusive lock on '%s'.", getDirectory());
                }

                DaemonClient daemonClient = new DaemonClient(
                        config,
                        getLayout(),
                        getSyncOptions(),
                        syncPolicy,
                        "uninstall command"
                );

                // Waits up to 30000 ms for the daemon. If shutdown reports false, uninstall
                // returns quietly with nothing removed, and the finally block still releases the
                // lock.
                if (!daemonClient.shutdown(true, 30 * 1000L, monitor)) {
                    return;
                }
            }

            EnumSet<RepositoryFlag> flags;

            // The flags name the kinds that removeArtifacts keeps: all of them when the repository
            // itself is removed afterwards, none otherwise.
            if (eliminateRepository) {
                flags = EnumSet.allOf(RepositoryFlag.class);
            } else {
                flags = EnumSet.noneOf(RepositoryFlag.class);
            }

            // Artifacts, cleanup and the temp directory are all handled while the lock is still
            // held.
            removeArtifacts(config, flags, handler);
            cleanup();

            deletePath(getLayout().getTmpDir());

        } finally {
            if (lock != null) {
                lock.release();
            }
        }

        // Runs after the lock is released, and only when the early return after the daemon
        // shutdown did not happen.
        if (eliminateRepository) {
            removeRepository(config);
        }
    }

    @Override
    public void setupDav(boolean trustSelfSigned) {
        // DAVRepositoryFactory.setup is a static registration, so DAV sessions created afterwards
        // use this connection factory with this repository's certificates file and trust setting.
        File certFile = getLayout().getCertificatesFile();
        HttpConnectionFactory connectionFactory = new HttpConnectionFactory(
                this, trustSelfSigned, certFile);

        DAVRepositoryFactory.setup(connectionFactory);
    }
}
