package app.svn;

import app.error.EditException;
import gitsvn.lib.core.repo.storage.SyncedRepositories;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;

/**
 * The Git object database and refs of one repository.
 */
public class ObjectStore {

    private final Repository repository;

    public ObjectStore(Repository repository) {
        this.repository = repository;
    }

    /**
     * Reads the Git config again from its file.
     */
    public void load() throws EditException {
        try {
            repository.getConfig().load();
        } catch (IOException | ConfigInvalidException e) {
            throw EditException.wrap(e);
        }
    }

    public FileBasedConfig getConfig() {
        return (FileBasedConfig) repository.getConfig();
    }

    public StoredConfig getStoredConfig() {
        return repository.getConfig();
    }

    public SyncedRepositories getSynced() {
        return new SyncedRepositories(repository.getConfig());
    }

    public Repository getRepository() {
        return repository;
    }
}
