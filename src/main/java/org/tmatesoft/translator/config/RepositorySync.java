/*
 * Runs a synchronisation between an SVN repository and its Git locations. execute checks that the
 * directory exists and is configured, and may roll the tool directory back from a backup. It can
 * pin every location to a requested revision and picks the direction: Git-to-SVN as soon as any
 * location has Git changes. It then prepares, syncs every location in phases through
 * syncRepositories, saves the head revision, updates the Git config, installs hooks and may start
 * the daemon. The protected helpers let subclasses run the same steps in their own order, and the
 * listener is told about each stage.
 */
package org.tmatesoft.translator.config;

import gitsvn.core.engine.lib.common.FileOperations;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.GitConfig;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.hook.core.HookType;
import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.sync.BackupFiles;
import org.tmatesoft.translator.sync.BaseSyncTask;
import org.tmatesoft.translator.sync.LocationSync;
import org.tmatesoft.translator.sync.SyncContext;
import org.tmatesoft.translator.sync.SyncDirection;
import org.tmatesoft.translator.repository.SyncPolicy;
import org.tmatesoft.translator.auth.RemoteSession;
import org.tmatesoft.translator.util.ConfigUpdateException;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.ErrorFactory;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.SyncResult;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositorySync extends BaseSyncTask {

	public RepositorySync(SubGitRepository repository) {
		super(repository);
	}

	@Override
	public void execute() throws TranslatorException {
		requireDirectory();
		requireConfigured();

		final GitConfig gitConfig = getRepository().getGitConfig();
        getRepository().setGitConfig(gitConfig);

		// Captured before any rollback runs; it decides later whether prepare(config) still has to
		// be called.
		boolean prepared = isPrepared();
		if (needsRollback()) {
			runWithRollback();
		}

        getRepository().setListener(getListener());
		getRepository().setOptions(getOptions());

        RepositoryConfig config = getRepository().getRepositoryConfig();

		context().initUuidFile(config);

        // -1 means no revision was requested; otherwise each configured location is set to that
        // revision with its own new RemoteSession.
        if (getRevision() != -1) {
            for (LocationSync location : getRepository().getLocations(config)) {
                location.setRevision(getRevision(), RemoteSession.create(config, getRepository().getCredentials()));
            }
        }

		// Uses getAllLocations, not the config-based list, so any location with pending Git
		// changes switches the direction.
		SyncDirection direction = detectDirection();
		// The context is opened before prepare and before any location is synced.
		context().open(config.getRepositoryDir());

		if (!prepared) {
			prepare(config);
		}

		SyncResult result = createResult(config, direction);

		long head = getRepository().getLatestRevision(config);
		getListener().onSync(config, direction, head);
		syncRepositories(gitConfig, direction, result, false);
		// The head read before syncing is saved, and gitConfig is closed before updateGitConfig
		// runs on it.
		saveRevision(head, gitConfig);
        gitConfig.close();
        updateGitConfig(gitConfig);
        installHooks(config);
		// The daemon may be started only after hooks are installed.
		runInstallCommand(config);
		getListener().onFinish(head, config);
	}

    /**
     * Returns on the first location with Git changes; an empty list or no changes gives
     * SVN_TO_GIT.
     */
    private SyncDirection detectDirection () throws TranslatorException {
        for (LocationSync locationSync : getRepository().getAllLocations()) {
            if (locationSync.hasGitChanges()) {
                return SyncDirection.GIT_TO_SVN;
            }
        }
        return SyncDirection.SVN_TO_GIT;
    }

    /**
     * Backs up the directory, then replaces the live tool directory with the one from the backup.
     * On any Throwable the backup is restored; a failure during that restore is only logged, and
     * the original error is rethrown wrapped.
     */
    protected void runWithRollback() throws TranslatorException {
		BackupFiles files = FileUtils.createBackup(getDirectory());
		try {
			getListener().onBackup(files);
			// The source is found by laying out the backup copy as a Git repository and taking its
			// tool directory.
			File src = GitLayout.forDirectory(files.getBackup()).getSubgitDir();
			File dst = getLayout().getSubgitDir();
			FileOperations.replace(src, dst);
		} catch (Throwable error) {
			try {
				getListener().onRestore(files);
				restoreFromBackups(Collections.singletonList(files));
			} catch (Throwable re) {
				TranslatorLog.getInstance().error(re);
			}
			throw TranslatorException.wrap(error);
		}
	}

	/**
	 * Casts the repository; a repository that is not a SubGitRepository makes this throw
	 * ClassCastException.
	 */
	protected SubGitRepository context() {
		return (SubGitRepository)getRepository();
	}

	protected void requireDirectory() throws ErrorFactory {
		if (!getRepository().isDirectory()) {
			throw ErrorFactory.create("'%s' is not a directory.", getDirectory());
		}
	}

	protected void requireConfigured() throws ErrorFactory {
		// A location counts as configured only when the layout's config file exists; the error
		// tells the user to run the configure command with the current script name.
		if (!FileUtils.exists(getLayout().getConfigFile())) {
			final Environment environment = Environment.current();
			throw ErrorFactory.create(
				"'%s' is not a configured location;\nrun '%s configure %s' first",
				getDirectory(), environment.getScriptName(), getDirectory()
			);
		}
	}

	/**
	 * Starts the daemon only while the sync state has no latest revision yet (-1) and the options
	 * allow a daemon; otherwise nothing is started.
	 */
	private void runInstallCommand(RepositoryConfig config) throws TranslatorException {
		if (config.getSyncState().getLatestRevision() != -1 || !getOptions().isDaemonEnabled()) return;

		DaemonClient client = new DaemonClient(config,
			getLayout(), getRepository().getSyncOptions(), SyncPolicy.DEFAULT, "install command");
		client.startDaemon();
	}

	/**
	 * Runs in phases, and each phase covers every location before the next starts. The phases are:
	 * prepare and record, a listener-driven sync, finishRepository, a second sync with default
	 * context and policy (plus a rebuild if configured), then release or finish. With releaseOnly,
	 * locations are only released and never finished, whatever the hook setting.
	 */
	protected void syncRepositories(GitConfig gitConfig,
		SyncDirection direction, SyncResult result, boolean releaseOnly)
		throws TranslatorException
	{
		// The latest revision is read once, so every location is prepared against the same head.
		RepositoryConfig config = getRepository().getRepositoryConfig();
		long revision = getRepository().getLatestRevision(config);
		List<LocationSync> locations = getRepository().getLocations(config);

		RemoteSession remote = RemoteSession.create(config, getRepository().getCredentials());
		// First pass: every location is prepared and its path recorded in gitConfig with the
		// direction before any syncing starts.
		for (LocationSync location : locations) {
			prepareLocation(location, revision, result, remote);
			gitConfig.record(location.getLocation().getPath(), direction);
		}

		for (LocationSync location : locations) {
            getListener().onLocation(config, location.getLocation(), location.getGitDir());
            // The listener is flushed after each location, so its output appears location by
            // location.
            location.sync(remote, true, getListener(), getLogFile());
            getListener().flush();
		}

        // finishRepository runs once, between the listener-driven pass and the additional pass.
        finishRepository(config);

        for (LocationSync location : locations) {
            TranslatorLog.getInstance().info("Additional repository sync for location '%s'", location.getLocation().getPath());
            // The additional pass uses default context and policy instead of the listener and log
            // file; with isRebuild, each location is rebuilt right after its own sync.
            location.sync(remote, true, SyncContext.DEFAULT, SyncPolicy.DEFAULT);
            if (config.isRebuild()) {
                location.rebuild();
            }
        }

		for (LocationSync location : locations) {
			if (releaseOnly) {
				releaseLocation(location);
			} else if (isHookEnabled()) {
				finishLocationWithHook(location);
			} else {
				location.finish();
			}
		}
	}

	private void finishLocation(LocationSync location) throws TranslatorException {
		if (isHookEnabled()) {
			finishLocationWithHook(location);
		} else {
			location.finish();
		}
	}

	/**
	 * Runs the pre-commit hook and then always releases the location. If the hook fails, its
	 * exception propagates and a release failure is only logged. If the hook succeeds, a release
	 * failure is wrapped and thrown.
	 */
	private void finishLocationWithHook(LocationSync location)
		throws TranslatorException
	{
		TranslatorException exception = null;
		try {
			location.runHook(HookType.PRE_COMMIT);
		} catch (TranslatorException te) {
			exception = te;
			throw te;
		} finally {
			try {
				location.release();
			} catch (Throwable re) {
				if (exception == null) {
					throw TranslatorException.wrap(re);
				} else {
					TranslatorLog.getInstance().error(re);
				}
			}
		}
	}

	private void releaseLocation(LocationSync location) throws TranslatorException {
		location.release();
	}

	private void prepareLocation(LocationSync location,
		long revision, SyncResult result, RemoteSession remote)
		throws TranslatorException
	{
		// The head revision is set on every location, whether new or existing.
		location.setHeadRevision(revision);
		// Options are applied only to locations that are not initialized yet.
		if (!location.isInitialized()) {
			location.setOptions(getOptions());
		}

		// A new location only gets its repository created. An existing one has its configuration
		// updated, hooks and config reinstalled, and its remote updated.
		if (!location.isCreated()) {
			location.createRepository();

			TranslatorLog.getInstance().info("Created new Git repository at '%s'.", location.getGitDir());
		} else {
			try {
				location.updateConfiguration();
			} catch (ConfigUpdateException cue) {
				// Rewraps the failure with a hint to check the SVN configuration or use --rebuild.
				throw ConfigUpdateException.wrap(cue, "Unable to update configuration for Git repositories '%s'.\n" +
					"Review SVN repository configuration or use " +
					"--rebuild option to rebuild Git repository.", location.getGitDir());
			}

			// When the location does not match this layout its configuration is reset; otherwise
			// the current options are applied. Both paths then reinstall hooks and config.
			if (!location.matches(getLayout())) {
				location.resetConfiguration();
				location.installHooks();
				location.installConfig();
			} else {
				location.setConfig(getOptions());
				location.installHooks();
				location.installConfig();
			}

			location.updateRemote(remote);
		}
		// Results are collected only when hooks are enabled.
		if (isHookEnabled()) {
			location.collectResult(getOptions(), result);
		}
	}

	/**
	 * Restores in list order, and the first failing restore stops the rest.
	 */
	protected void restoreFromBackups(List<BackupFiles> files) throws TranslatorException {
		for (BackupFiles backup : files) {
			getListener().onRestore(backup);
			restoreBackup(backup);
		}
	}

	/**
	 * Deletes the original first, then renames the backup into its place; a failed rename is
	 * reported through failRestore with the backup path.
	 */
	private void restoreBackup(BackupFiles backup) throws TranslatorException {
		File original = backup.getOriginal();
		FileOperations.delete(original);
		File backupFile = backup.getBackup();
		try {
			SVNFileUtil.rename(backupFile, original);
		} catch (SVNException e) {
			failRestore(e, backupFile);
		}
	}

	/**
	 * Always throws: a null error gives a plain message, and otherwise the cause is wrapped with
	 * its message appended.
	 */
	private void failRestore(Throwable error, File file) throws TranslatorException {
		if (error == null) {
			throw TranslatorException.create("Unable to restore git repository from backup at '%s'.", file);
		} else {
			throw TranslatorException.wrap(error,
				"Unable to restore git repository from backup at '%s': %s.",
				file, error.getMessage());
		}
	}

}
