package org.tmatesoft.translator.sync.svn;

import org.tmatesoft.translator.command.ErrorHandler;
import org.tmatesoft.translator.repository.AbstractConfigurator;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryId;
import org.tmatesoft.translator.repository.RepositorySyncTask;
import org.tmatesoft.translator.repository.SyncPolicy;
import org.tmatesoft.translator.runtime.ProgressMonitor;
import org.tmatesoft.translator.sync.BaseSyncTask;
import org.tmatesoft.translator.util.SyncException;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A Subversion repository served by the translator, mirrored into a Git repository.
 */
public class SvnContext extends AbstractRepository {

    private SvnContext(SvnLayout layout, SyncOptions options) {
        super(options, layout);
    }

    public static SvnContext create(SvnLayout layout, SyncOptions options) {
        return new SvnContext(layout, options);
    }

    @Override
    public AbstractConfigurator newConfigurator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public RepositorySyncTask newStorage() throws SyncException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void reset() {
    }

    @Override
    public RepositoryId getIdentifier() throws TranslatorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public BaseSyncTask newFetcher() {
        return new SyncWithHistory(this);
    }

    @Override
    public BaseSyncTask newPusher() {
        return new SyncWithHistory(this);
    }

    @Override
    public void uninstall(boolean eliminateRepository, ErrorHandler handler, ProgressMonitor monitor, SyncPolicy syncPolicy)
            throws TranslatorException {
        throw new UnsupportedOperationException();
    }
}
