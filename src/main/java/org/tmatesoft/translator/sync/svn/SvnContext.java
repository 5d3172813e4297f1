/*
 * Binds a Subversion layout and sync options into a repository. It hands out its configurator, its
 * identifier and new sync tasks for both directions. On uninstall it stops the daemon, then
 * removes what the installation added.
 */
package org.tmatesoft.translator.sync.svn;

import java.util.EnumSet;

import org.tmatesoft.translator.command.ErrorHandler;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.repository.AbstractConfigurator;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryFlag;
import org.tmatesoft.translator.repository.RepositoryId;
import org.tmatesoft.translator.repository.SyncPolicy;
import org.tmatesoft.translator.runtime.ProgressMonitor;
import org.tmatesoft.translator.sync.BaseSyncTask;
import org.tmatesoft.translator.util.ErrorFactory;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A Subversion repository served by the translator, mirrored as a whole into a Git repository.
 */
public class SvnContext extends AbstractRepository {

    /**
     * The constructor is private, so instances come only from create.
     */
    private SvnContext(SvnLayout layout, SyncOptions options) {
        super(options, layout);
    }

    public static SvnContext create(SvnLayout layout, SyncOptions options) {
        return new SvnContext(layout, options);
    }

    @Override
    public AbstractConfigurator newConfigurator() {
        return new SvnConfigurator(this);
    }

    /**
     * "user;;uuid": the mirror takes the whole repository.
     */
    @Override
    public RepositoryId getIdentifier() throws TranslatorException {
        // For user "alice" and repository UUID "u1", the identifier text is "alice;;u1".
        return RepositoryId.parse(getUserName() + ";;" + getConfig().getSvnRepository().getUuid());
    }

    @Override
    public BaseSyncTask newFetcher() {
        // A new task is built on each call, so fetches never share task state.
        return new SyncWithHistory(this);
    }

    @Override
    public BaseSyncTask newPusher() {
        // Pushing uses the same task type as fetching, also built anew on each call.
        return new SyncWithHistory(this);
    }

    /**
     * Stops the daemon, then removes the configuration and the mirror's hook and link; --purge removes the mirror too.
     */
    @Override
    public void uninstall(boolean eliminateRepository, ErrorHandler handler, ProgressMonitor monitor, SyncPolicy syncPolicy)
            throws TranslatorException {
        // Fails with a user error before the daemon is contacted, so an unconfigured directory is
        // left untouched.
        if (!isConfigured()) {
            throw ErrorFactory.createError("'%s' is not a configured repository.", getDirectory());
        }
        final RepositoryConfig config = loadConfig();
        final DaemonClient daemon = new DaemonClient(config, getLayout(), getSyncOptions(), syncPolicy, "uninstall command");
        // The daemon gets up to 30 000 ms to stop. If it does not, the method returns quietly and
        // nothing is removed.
        if (!daemon.shutdown(true, 30 * 1000L, monitor)) {
            return;
        }
        // No repository flags are passed, and a null handler falls back to ErrorHandler.DEFAULT.
        removeArtifacts(config, EnumSet.noneOf(RepositoryFlag.class), handler != null ? handler : ErrorHandler.DEFAULT);
        cleanup();
        // The repository is removed last and only on request, after its artifacts and the cleanup
        // are done.
        if (eliminateRepository) {
            removeRepository(config);
        }
    }
}
