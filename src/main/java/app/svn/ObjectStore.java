package app.svn;

import org.eclipse.jgit.lib.Repository;

/**
 * The Git object database and refs of one repository.
 */
public class ObjectStore {

    private final Repository repository;

    public ObjectStore(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
