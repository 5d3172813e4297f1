package org.tmatesoft.translator.repository;

import java.io.File;

import org.tmatesoft.translator.config.AbstractRepositoryConfig;
import org.tmatesoft.translator.util.SyncOptions;

/**
 * Where a repository served by the translator keeps its files: the repository itself, the tool's
 * configuration, logs, run state and temporary files.
 */
public interface RepositoryLayout {

    File getRepositoryDir();

    File getSubgitDir();

    File getRunDir();

    File getLogsDir();

    File getTmpDir();

    File getPidFile();

    File getRunConfigFile();

    File getReportFile();

    File getConfigFile();

    File getAuthorsFile();

    File getPasswdFile();

    File getFormatFile();

    File getUuidFile();

    /**
     * The Git repository's own config file; null where the layout has no Git repository.
     */
    File getGitConfigFile();

    /**
     * Additional trusted certificates for https connections.
     */
    File getCertificatesFile();

    /**
     * The Subversion URL written into a new configuration until a real one is given.
     */
    String getDefaultUrl();

    AbstractRepositoryConfig createStorage();

    /**
     * The repository this layout is the layout of.
     */
    AbstractRepository createContext(SyncOptions options);
}
