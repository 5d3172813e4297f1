// Stand-in for the Subversion client library's FSFS repository access: finding a repository's root on disk.
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;

public class FSFS {

    /**
     * Walks up from the path (on host, a Windows share, when not null) to the first directory with a
     * "format" file and a "db" directory, and returns it as given; null if there is none. "X|" reads
     * as the drive "X:".
     */
    public static String findRepositoryRoot(String host, String path) {
        for (String candidate = path; candidate != null && !candidate.isEmpty(); candidate = parent(candidate)) {
            final String local = candidate.replaceFirst("\\|", ":");
            final File dir = host != null ? new File("\\\\" + host, local) : new File(local);
            if (new File(dir, "format").isFile() && new File(dir, "db").isDirectory()) {
                return candidate;
            }
        }
        return null;
    }

    private static String parent(String path) {
        final int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : null;
    }
}
