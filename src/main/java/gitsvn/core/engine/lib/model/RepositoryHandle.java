/*
 * Opens an existing Git repository and pairs it with an ObjectStore built over that same
 * Repository. Both stay usable only until close() or release(), which do the same thing.
 */
package gitsvn.core.engine.lib.model;

import app.error.EditException;
import app.svn.ObjectStore;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.tmatesoft.translator.sync.OpenOptions;

/**
 * An open Git repository and its object store, held until close().
 */
public class RepositoryHandle {

    private final Repository repository;
    private final ObjectStore objectStore;

    private RepositoryHandle(Repository repository) {
        this.repository = repository;
        // The store reads and writes through this repository, so it lives only as long as this
        // handle.
        this.objectStore = new ObjectStore(repository);
    }

    /**
     * Opens the existing Git repository at gitDir (its .git directory or a bare repository).
     */
    public static RepositoryHandle open(File gitDir, OpenOptions options, Object ref) throws EditException {
        try {
            // setMustExist(true) makes build fail instead of creating a repository; JGit reports
            // that as an IOException, which is rethrown as EditException naming gitDir.
            return new RepositoryHandle(new FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build());
        } catch (IOException e) {
            throw new EditException(String.format("Cannot open Git repository at '%s': %s", gitDir, e.getMessage()), e);
        }
    }

    public Repository getRepository() {
        return repository;
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }

    public void close() {
        repository.close();
    }

    /**
     * Another name for close().
     */
    public void release() {
        close();
    }
}
