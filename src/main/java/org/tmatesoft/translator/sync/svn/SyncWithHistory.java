/*
 * Runs the base SVN sync, then completes the configuration and finishes the repository; a
 * TranslatorException from those last two steps is only logged.
 */
package org.tmatesoft.translator.sync.svn;

import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncWithHistory extends SvnSyncTask {

	public SyncWithHistory(SvnContext context) {
		super(context);
	}

	@Override
	public void execute() throws TranslatorException {
		super.execute();
		try {
			complete(getRepository().getRepositoryConfig());
			getRepository().finish();
		} catch (TranslatorException e) {
			TranslatorLog.getInstance().error(e);
		}
	}


}
