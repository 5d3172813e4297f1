package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.command.change.ConfigFileChange;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * What a configuration step changed, so that rollback() can put the files back as they were.
 */
public class ChangeLog {

    private final List<Runnable> undo = new ArrayList<Runnable>();

    /**
     * Remembers a path before it changes: a file's content, a directory's entries, or that it is missing.
     */
    public void backupFile(File file) throws TranslatorException {
        if (file == null) {
            return;
        }
        if (file.isFile()) {
            try {
                final byte[] content = Files.readAllBytes(file.toPath());
                undo.add(() -> write(file, content));
            } catch (IOException e) {
                throw TranslatorException.wrap(e, "Cannot back up '%s': %s", file, e.getMessage());
            }
        } else if (file.isDirectory()) {
            final List<String> entries = Arrays.asList(file.list());
            undo.add(() -> {
                for (String name : file.list()) {
                    if (!entries.contains(name)) {
                        FileUtils.deleteRecursively(new File(file, name));
                    }
                }
            });
        } else {
            registerCreatedFile(file);
        }
    }

    public void registerCreatedFile(File file) {
        undo.add(() -> FileUtils.deleteRecursively(file));
    }

    public void addChange(ConfigFileChange change) {
        undo.add(change::undo);
    }

    /**
     * Undoes the recorded changes, the latest first.
     */
    public void rollback() {
        Collections.reverse(undo);
        for (Runnable step : undo) {
            step.run();
        }
        undo.clear();
    }

    private static void write(File file, byte[] content) {
        try {
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            // the file stays as the failed step left it
        }
    }
}
