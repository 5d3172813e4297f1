package org.tmatesoft.translator.repository;

import java.io.File;

import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.util.FS;

/**
 * Finds the Git directory at a path: the path itself (bare) or its .git; null if neither.
 */
public class GitRepositoryFinder {

    public static File findGitDir(File directory) {
        return RepositoryCache.FileKey.resolve(directory, FS.DETECTED);
    }
}
