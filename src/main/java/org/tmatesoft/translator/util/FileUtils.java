package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.eclipse.jgit.lib.StoredConfig;
import org.tmatesoft.translator.sync.BackupFiles;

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

    /**
     * Deletes a file or a directory with everything in it; true when nothing is left.
     */
    public static boolean deleteRecursively(File file) {
        final File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Copies a directory to a new sibling "<name>.backup-<time>".
     */
    public static BackupFiles createBackup(File dir) throws TranslatorException {
        final File backup = new File(dir.getParentFile(), dir.getName() + ".backup-" + System.currentTimeMillis());
        copyRecursively(dir, backup);
        return new BackupFiles(dir, backup);
    }

    public static void copyRecursively(File src, File dst) throws TranslatorException {
        final Path source = src.toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, dst.toPath().resolve(source.relativize(path)));
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Cannot copy '%s' to '%s': %s", src, dst, e.getMessage());
        }
    }
}
