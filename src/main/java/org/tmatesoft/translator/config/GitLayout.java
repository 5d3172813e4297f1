/*
 * Maps a Git repository directory to the fixed set of paths the translator reads and writes. Most
 * of those paths sit under one working directory (getSubgitDir) inside the repository root, and
 * db/uuid and the repository-level config sit at the root itself. Each getter builds a fresh File
 * from the stored directory and never touches the disk. The SVN-only paths (hooks, locks, dot
 * directory, commit hooks, post-commit message) return null. The two storage factories hand this
 * layout to DefaultGroupConfig.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;

import org.tmatesoft.translator.config.AbstractRepositoryConfig;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.TranslatorException;

public class GitLayout implements RepositoryLayout {

    private static final String SUBGIT_DIR = "subgit";
    private static final String LOGS_DIR = "logs";
    private static final String LIB_DIR = "lib";
    private static final String RUN_DIR = ".run";
    private static final String CONFIG_FILE = "config";
    private static final String RUN_CONFIG_FILE = "config";
    private static final String ERROR_LOG_FILE = "error";
    private static final String REPORT_FILE = "report";
    private static final String DAEMON_PID_FILE = "daemon.pid";
    private static final String TMP_DIR = "tmp";

    private static final String AUTHORS_FILE = "authors.txt";
    private static final String FORMAT_FILE = "format";
    private static final String INFO_FILE = "info";
    private static final String PASSWD_FILE = "passwd";
    private static final String CERTIFICATES_FILE = "certificates";
    private static final String DEFAULT_URL = "http://svn.example.com/svn/repository";

    /**
     * Canonicalizes the path first, so relative paths, ".." segments and symbolic links are
     * resolved before any getter uses it; for example "repo/../repo" becomes the absolute
     * canonical "repo" path. An IOException is rethrown wrapped in a TranslatorException.
     */
    public static GitLayout forDirectory(File directory) throws TranslatorException {
        File dir;
        try {
            dir = directory.getCanonicalFile();

            if (dir == null) {
                throw TranslatorException.create("'%s' path cannot be resolved.", directory);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
        return create(dir);
    }

    /**
     * Uses the directory exactly as given, with no canonicalization; a relative path stays
     * relative in every path derived from it.
     */
    public static GitLayout create(File dir) {
        return new GitLayout(dir);
    }

    /**
     * Root that every path getter derives from; it is final, so one layout always describes one
     * repository.
     */
    private final File directory;

    protected GitLayout(File dir) {
        this.directory = dir;
    }

    public SubGitRepository createContext(SyncOptions options) {
        return SubGitRepository.create(this, options);
    }

    /**
     * All tool state hangs off this directory: with root /work/repo it is /work/repo/subgit, and
     * logs, lib, .run and tmp are its children.
     */
    public File getSubgitDir() {
        return new File(getRepositoryDir(), SUBGIT_DIR);
    }

    public File getLogsDir() {
        return new File(getSubgitDir(), LOGS_DIR);
    }

    public File getLibDir() {
        return new File(getSubgitDir(), LIB_DIR);
    }

    public File getRunDir() {
        return new File(getSubgitDir(), RUN_DIR);
    }

    /**
     * The configuration directory is the same as getSubgitDir(), so authors.txt, config and
     * certificates sit beside logs and lib rather than in a separate conf directory.
     */
    public File getConfDir() {
        return getSubgitDir();
    }

    public File getAuthorsFile() {
        return new File(getConfDir(), AUTHORS_FILE);
    }

    /**
     * Resolves to subgit/config; getGitConfigFile uses the same name "config" but directly under
     * the repository root, so the two must not be confused.
     */
    public File getConfigFile() {
        return new File(getConfDir(), CONFIG_FILE);
    }

    public File getRepositoryDir() {
        return directory;
    }

    /**
     * Lives in .run and also uses the name "config": subgit/.run/config is a different file from
     * subgit/config.
     */
    public File getRunConfigFile() {
        return new File(getRunDir(), RUN_CONFIG_FILE);
    }

    public File getErrorLogFile() {
        return new File(getSubgitDir(), ERROR_LOG_FILE);
    }

    public File getReportFile() {
        return new File(getRunDir(), REPORT_FILE);
    }

    public File getPidFile() {
        return new File(getSubgitDir(), DAEMON_PID_FILE);
    }

    public File getFormatFile() {
        return new File(getSubgitDir(), FORMAT_FILE);
    }

    public File getInfoFile() {
        return new File(getRunDir(), INFO_FILE);
    }

    public File getTmpDir() {
        return new File(getSubgitDir(), TMP_DIR);
    }

    /**
     * The file name comes from the current Environment, so it can differ between platforms.
     */
    public File getScriptFile() {
        return new File(getSubgitDir(), Environment.current().getScriptFileName());
    }

    /**
     * Returns null, as do the other SVN-only getters below; callers working through
     * RepositoryLayout must check for null.
     */
    public File getPreCommitHook(OperatingSystem os) {
        return null;
    }

    public File getDotSubgitDir() {
        return null;
    }

    public File getPostCommitMessageFile() {
        return null;
    }

    public File getPostCommitHook(OperatingSystem os) {
        return null;
    }

    /**
     * Sits directly under the repository root, so getUuidFile resolves to <root>/db/uuid.
     */
    public File getDbDir() {
        return new File(getRepositoryDir(), "db");
    }

	public File getHooksDir() {
		return null;
	}

    public File getLocksDir() {
        return null;
    }

    /**
     * createStorage builds its config from settings, while createLocalStorage below builds it from
     * the repository.
     */
    public AbstractRepositoryConfig createStorage() {
        return DefaultGroupConfig.fromSettings(this);
    }

    public AbstractRepositoryConfig createLocalStorage() {
        return DefaultGroupConfig.fromRepository(this);
    }

    public File getUuidFile() {
        return new File(getDbDir(), "uuid");
    }

    public File getPasswdFile() {
        return new File(getSubgitDir(), PASSWD_FILE);
    }

    public File getGitConfigFile() {
        return new File(getRepositoryDir(), CONFIG_FILE);
    }

    public File getCertificatesFile() {
        return new File(getConfDir(), CERTIFICATES_FILE);
    }

    /**
     * A fixed placeholder URL, not derived from the directory.
     */
    public String getDefaultUrl() {
        return DEFAULT_URL;
    }

}
