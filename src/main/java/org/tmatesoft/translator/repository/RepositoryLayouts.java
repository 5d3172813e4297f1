package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;

import org.tmatesoft.translator.config.GitLayout;
import org.tmatesoft.translator.sync.svn.SvnLayout;

/**
 * Picks the layout of a directory: a Subversion repository (FSFS, with db/fs-type) gets SvnLayout,
 * anything else GitLayout.
 */
public class RepositoryLayouts {

    public static RepositoryLayout open(File directory) {
        File dir;
        try {
            dir = directory.getCanonicalFile();
        } catch (IOException e) {
            dir = directory.getAbsoluteFile();
        }
        if (new File(dir, "db/fs-type").isFile()) {
            return SvnLayout.fromAbsolutePath(dir);
        }
        return GitLayout.create(dir);
    }
}
