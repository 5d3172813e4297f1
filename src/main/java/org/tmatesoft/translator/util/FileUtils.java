package org.tmatesoft.translator.util;

import java.io.File;

import org.eclipse.jgit.lib.StoredConfig;

public class FileUtils {

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean isEmptyDirectory(File dir) {
        final String[] children = dir.list();
        return children != null && children.length == 0;
    }

    /**
     * Settings every repository this tool serves gets: bare, and history that Subversion already
     * holds cannot be rewritten by a push.
     */
    public static void applyGitDefaults(StoredConfig config) {
        config.setBoolean("core", null, "bare", true);
        config.setBoolean("receive", null, "denyNonFastForwards", true);
    }

    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }
}
