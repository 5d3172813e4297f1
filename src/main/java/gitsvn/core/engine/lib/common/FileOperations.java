/*
 * Wraps the file steps of a sync so that failures come back as the tool's own exceptions: writes
 * raise EditException, and deletes and replacements raise TranslatorException. replace builds on
 * delete, so a delete that fails stops the copy.
 */
package gitsvn.core.engine.lib.common;

import app.error.EditException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * File steps of a sync that fail with the tool's own errors.
 */
public class FileOperations {

    public static void ensureDirectory(File dir) {
        // The result of mkdirs is not checked, so an existing directory and a failed create both
        // return quietly.
        dir.mkdirs();
    }

    public static void writeBytes(File file, byte[] bytes) throws EditException {
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new EditException(String.format("Cannot write '%s': %s", file, e.getMessage()), e);
        }
    }

    /**
     * Puts a copy of src where dst is.
     */
    public static void replace(File src, File dst) throws TranslatorException {
        delete(dst);
        FileUtils.copyRecursively(src, dst);
    }

    public static void delete(File file) throws TranslatorException {
        if (!FileUtils.deleteRecursively(file)) {
            throw TranslatorException.create("Cannot delete '%s'.", file);
        }
    }
}
