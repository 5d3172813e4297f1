package org.tmatesoft.translator.sync.svn;

import org.tmatesoft.translator.sync.BaseSyncTask;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Mirrors a Subversion repository into its Git repository.
 */
public class SvnSyncTask extends BaseSyncTask {

    public SvnSyncTask(SvnContext context) {
        super(context);
    }

    @Override
    public void execute() throws TranslatorException {
        throw new UnsupportedOperationException();
    }
}
