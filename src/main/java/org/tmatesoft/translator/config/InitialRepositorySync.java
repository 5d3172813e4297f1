package org.tmatesoft.translator.config;

import org.tmatesoft.translator.config.GitConfig;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.sync.SyncDirection;
import org.tmatesoft.translator.util.SyncResult;
import org.tmatesoft.translator.util.TranslatorException;

public class InitialRepositorySync extends RepositorySync {

	protected InitialRepositorySync(SubGitRepository repository) {
		super(repository);
	}

	/**
	 * Differs from RepositorySync in several ways. Direction is always SVN_TO_GIT and prepare
	 * always runs. A fresh GitConfig is built from the working directory. Locations are only
	 * released (releaseOnly true). A failure in context().finish() is logged, so onFinish is still
	 * reached.
	 */
	@Override
	public void execute() throws TranslatorException {
		requireDirectory();
		requireConfigured();

		if (needsRollback()) {
			runWithRollback();
		}

		getRepository().setSyncOptions(getOptions());
		getRepository().setOptions(getOptions());
		RepositoryConfig config = getRepository().getRepositoryConfig();

		context().initUuidFile(config);

		SyncDirection direction = SyncDirection.SVN_TO_GIT;
		prepare(config);
		SyncResult result = createResult(config, direction);

		long head = getRepository().getLatestRevision(config);
		getListener().onSync(config, direction, head);
		GitConfig gitConfig = GitConfig.create(getWorkingDir(), getLayout());
		context().open(config.getRepositoryDir());

		syncRepositories(gitConfig, direction, result, true);
		installHooks(config);
		complete(config);

		try {
			context().finish();
		} catch (TranslatorException e) {
			TranslatorLog.getInstance().error(e);
		}

		getListener().onFinish(head, config);
	}

}
