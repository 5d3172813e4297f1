package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Subversion repository a configuration is bound to, known by the uuid kept in its uuid file.
 */
public class SvnRepositoryInfo {

    private final File uuidFile;

    SvnRepositoryInfo(File uuidFile) {
        this.uuidFile = uuidFile;
    }

    /**
     * The uuid as the uuid file holds it (its first line); null while there is no uuid file.
     */
    public String getUuid() {
        try {
            return new String(Files.readAllBytes(uuidFile.toPath()), StandardCharsets.UTF_8).split("\n")[0].trim();
        } catch (IOException e) {
            return null;
        }
    }
}
