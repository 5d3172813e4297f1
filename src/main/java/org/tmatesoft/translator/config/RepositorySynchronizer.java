/*
 * Runs fetch and push for a repository under a loaded configuration, one location at a time, in
 * the order the repository lists them for that config. Both loops share one RemoteSession created
 * on first use, install the DAV connection factory before contacting the server, and log
 * per-location and total times. A failure at any location marks that location's state as failed,
 * flushes it and rethrows it wrapped, so later locations are skipped.
 */
package org.tmatesoft.translator.config;

import app.svn.PostFetchHook;
import gitsvn.core.engine.lib.model.CommitTiming;
import gitsvn.core.engine.lib.model.PropertyTiming;
import gitsvn.core.engine.lib.model.RepositoryHandle;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.daemon.CommandSession;
import org.tmatesoft.translator.daemon.SyncDaemonThread;
import org.tmatesoft.translator.daemon.TranslatorProcess;
import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.FetchResult;
import org.tmatesoft.translator.sync.LocationSync;
import org.tmatesoft.translator.repository.MetadataMode;
import org.tmatesoft.translator.repository.PushOptions;
import org.tmatesoft.translator.repository.RefsParser;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.RepositorySyncTask;
import org.tmatesoft.translator.sync.SyncContext;
import org.tmatesoft.translator.repository.SyncPolicy;
import org.tmatesoft.translator.auth.RemoteSession;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositorySynchronizer implements RepositorySyncTask {

    public static RepositorySynchronizer create(AbstractRepository repository, RepositoryConfig config) {
        return new RepositorySynchronizer(repository, config);
    }

    /**
     * Both constants are 3; one sizes each FetchResult, and the other is the batch size passed to
     * PushOptions.
     */
    private static final int FETCH_RESULT_SIZE = 3;
    private static final int DEFAULT_BATCH_SIZE = 3;

    private final AbstractRepository repository;
    private final RepositoryConfig config;
    private RemoteSession remoteSession;

    private RepositorySynchronizer(AbstractRepository repository, RepositoryConfig config) {
        this.repository = repository;
        this.config = config;
    }

    public AbstractRepository getRepository() {
        return repository;
    }

    public RepositoryConfig getConfig() {
        return config;
    }

    public RepositoryLayout getLayout() {
        return repository.getLayout();
    }

    public File getDirectory() {
        return repository.getDirectory();
    }

    /**
     * The daemon thread receives this task together with the command session.
     */
    public TranslatorProcess createProcess(CommandSession session) {
        return new SyncDaemonThread(session, this);
    }

    public RemoteSession getRemoteSession() throws TranslatorException {
        // Created from the config and the repository credentials on the first call; the same
        // instance then serves every location and every later fetch or push of this object.
        if (remoteSession == null) {
            remoteSession = RemoteSession.create(getConfig(), getRepository().getCredentials());
        }

        return remoteSession;
    }

    public void fetch(SyncContext sctx) throws TranslatorException {
        TranslatorLog.getInstance().logMessage("Repository fetch started.");
        // Set up before the loop so that every location's HTTP connections use the configured
        // self-signed certificate policy.
        getRepository().setupDav(getConfig().isTrustSelfSigned());
        long startTime = System.currentTimeMillis();

        for (LocationSync location : this.repository.getLocations(this.config)) {
            long locationStartTime = System.currentTimeMillis();

            try {
                // Refs are collected locally before each location's fetch; getRemoteSession is
                // called twice but returns the cached session both times.
                location.fetch(getRemoteSession(), sctx, SyncPolicy.DEFAULT, collectRefs(location, getRemoteSession()));

                long locationFetchTime = System.currentTimeMillis() - locationStartTime;

                TranslatorLog.getInstance().logFormat(
                        "Location '%s' fetch completed, fetch took %s ms.",
                        location.getName(), locationFetchTime);

            } catch (Throwable th) {
                location.getState().fail(th).flush();
                throw TranslatorException.wrap(th);
            }
        }

        long fetchTime = System.currentTimeMillis() - startTime;
        TranslatorLog.getInstance().logFormat("Repository fetch completed, fetch took %s ms.", fetchTime);
    }

    public void push(SyncContext sctx, List pushBatch) throws TranslatorException {
        TranslatorLog.getInstance().logMessage("Repository push started.");

        this.repository.setupDav(getConfig().isTrustSelfSigned());
        long startTime = System.currentTimeMillis();

        for (LocationSync location : repository.getLocations(config)) {
            long locationStartTime = System.currentTimeMillis();

            try {
                // Each location gets freshly built PushOptions over the same push batch.
                location.push(getRemoteSession(), sctx, SyncPolicy.DEFAULT, createTransferOptions(pushBatch));

                long locationPushTime = System.currentTimeMillis() - locationStartTime;
                TranslatorLog.getInstance().logFormat(
                        "Location '%s' push completed, push took %s ms.",
                        location.getName(), locationPushTime);

            } catch (Throwable th) {
                location.getState().fail(th).flush();
                throw TranslatorException.wrap(th);
            }
        }

        long pushTime = System.currentTimeMillis() - startTime;
        TranslatorLog.getInstance().logFormat("Repository push completed, push took %s ms.", pushTime);
    }

    /**
     * All flags are fixed, and only the batch varies. Commit and property updates are timed after
     * the transaction, the lock hook is LockPropertyHook.LOCK, metadata comes from parents, and
     * the batch size is DEFAULT_BATCH_SIZE.
     */
    public static PushOptions createTransferOptions(List pushBatch) {
        return new PushOptions(
                pushBatch,
                true,
                false,
                true,
                false,
                true,
                true,
                true,
                CommitTiming.AFTER_TRANSACTION,
                PropertyTiming.AFTER_TRANSACTION,
                LockPropertyHook.LOCK,
                MetadataMode.METADATA_OF_PARENTS,
                DEFAULT_BATCH_SIZE,
                false,
                true
        );
    }

    /**
     * Opens the location's local handle, prepares it with the remote session, parses its refs into
     * the fetch hook and reads the LFS option. The handle is released in finally even when a step
     * throws.
     */
    private static FetchResult collectRefs(LocationSync location, RemoteSession session) throws TranslatorException {
        RepositoryHandle handle = location.open(SyncContext.LOCAL);

        try {
            LocationSync.prepare(handle, session);

            boolean lfsEnabled = location.getOptions().isLfsEnabled();

            return newResult(RefsParser.parse(handle.getRepository()), lfsEnabled);
        } finally {
            handle.release();
        }
    }

    public static FetchResult newResult(PostFetchHook hook, boolean lfsEnabled) {
        return new FetchResult(hook, lfsEnabled, FETCH_RESULT_SIZE);
    }

    /**
     * Every location receives the same refs list.
     */
    public void updateLocations(List refs) throws TranslatorException {
        for (LocationSync location : repository.getLocations(config)) {
            location.updateRefs(refs);
        }
    }

    /**
     * Both values are read from the loaded configuration, not from the server.
     */
    public long getLatestRevision() {
        return getConfig().getRevision();
    }

    public long getFetchInterval() {
        return getConfig().getFetchInterval();
    }
}
