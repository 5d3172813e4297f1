package org.tmatesoft.translator.command;

import java.io.File;

/**
 * Decides whether a configuration without a Subversion URL is kept detached, naming the Git
 * directory it serves until a URL is set.
 */
public class SvnRepositoryDetector {

    /**
     * A detector for settings without a URL; null when a URL was given.
     */
    public static SvnRepositoryDetector forOptions(RepositoryConfigSource options) {
        return options.getUrl() == null ? new SvnRepositoryDetector() : null;
    }

    public boolean accepts(File gitDir) {
        return gitDir.isDirectory();
    }
}
