package org.tmatesoft.translator.repository;

import gitsvn.core.engine.lib.model.RefInfo;

import org.tmatesoft.translator.command.RepositoryConfigSource;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Writes the configuration of a repository from the settings a user gives, keeping a change log of
 * what it wrote.
 */
public abstract class AbstractConfigurator {

    private final AbstractRepository repository;
    private final ChangeLog changeLog = new ChangeLog();
    private RepositoryConfigSource options;

    protected AbstractConfigurator(AbstractRepository repository) {
        this.repository = repository;
    }

    public abstract void initialize() throws TranslatorException;

    public AbstractConfigurator reset() {
        options = null;
        return this;
    }

    public AbstractConfigurator loadFrom(RepositoryConfigSource source) {
        options = source;
        return this;
    }

    public boolean hasOptions() {
        return options != null;
    }

    public RepositoryConfigSource getOptions() {
        return options;
    }

    /**
     * No location is locked against pushes unless one is set.
     */
    public RefInfo getDefaultLock() {
        return null;
    }

    public AbstractRepository getRepository() {
        return repository;
    }

    public RepositoryLayout getLayout() {
        return repository.getLayout();
    }

    public ChangeLog getChangeLog() {
        return changeLog;
    }

    public SyncPolicy getSyncPolicy() {
        return SyncPolicy.DEFAULT;
    }
}
