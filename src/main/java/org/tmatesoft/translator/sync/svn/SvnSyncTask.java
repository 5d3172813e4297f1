/*
 * Runs one Subversion-to-Git pass. On the first run it writes the default configuration, then
 * opens a remote session and reads the latest revision once. It syncs every location to that
 * revision and reports to the listener at the start, before each location and at the end. The
 * session is closed even when a location fails, and onFinish is reached only when every location
 * succeeded.
 */
package org.tmatesoft.translator.sync.svn;

import org.tmatesoft.translator.auth.RemoteSession;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.sync.BaseSyncTask;
import org.tmatesoft.translator.sync.LocationSync;
import org.tmatesoft.translator.sync.SyncDirection;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Mirrors a Subversion repository into its Git repository, configuring it with the defaults on the
 * first run.
 */
public class SvnSyncTask extends BaseSyncTask {

    public SvnSyncTask(SvnContext context) {
        super(context);
    }

    @Override
    public void execute() throws TranslatorException {
        final AbstractRepository repository = getRepository();
        // The configuration read just below depends on this, so an unconfigured repository is
        // initialized first.
        if (!repository.isConfigured()) {
            repository.newConfigurator().initialize();
        }
        final RepositoryConfig config = repository.getRepositoryConfig();
        prepare(config);
        final RemoteSession remote = RemoteSession.create(config, repository.getCredentials());
        final long head;
        try {
            // The head is read once, so every location targets the same revision even if commits
            // arrive during the pass.
            head = remote.getLatestRevision();
            getListener().onSync(config, SyncDirection.SVN_TO_GIT, head);
            for (LocationSync location : repository.getLocations(config)) {
                if (!location.isCreated()) {
                    location.createRepository();
                }
                location.setHeadRevision(head);
                // A value of -1 means no revision was requested. Otherwise each location is
                // positioned at that revision through the remote session.
                if (getRevision() != -1) {
                    location.setRevision(getRevision(), remote);
                }
                getListener().onLocation(config, location.getLocation(), location.getGitDir());
                location.sync(remote, true, getListener(), getLogFile());
                // Hooks are installed only after the location's sync returns, so a failed sync
                // leaves them uninstalled.
                location.installHooks();
            }
        } finally {
            remote.close();
        }
        getListener().onFinish(head, config);
    }
}
