package org.tmatesoft.translator.command.change;

import java.io.File;

/**
 * A configuration file written by a configuration step; undoing the step deletes it.
 */
public class ConfigFileChange {

    private final File file;

    public ConfigFileChange(File file) {
        this.file = file;
    }

    public void undo() {
        file.delete();
    }
}
