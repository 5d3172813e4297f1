package org.tmatesoft.translator.command;

import java.io.File;

/**
 * The settings a user gives for a new configuration; null (or -1) where none was given.
 */
public interface RepositoryConfigSource {

    String getUrl();

    String getProjectName();

    /**
     * The authors file to use instead of the repository's own.
     */
    File getAuthorsFile();

    String getTrunkPath();

    String getBranchesPath();

    String getTagsPath();

    String getShelvesPath();

    long getRevision();

    int getLimit();
}
