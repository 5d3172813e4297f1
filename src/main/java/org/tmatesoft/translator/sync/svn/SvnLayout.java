/*
 * Maps an SVN repository directory to the paths the translator uses. The standard hooks, db, locks
 * and conf directories sit under the root, and tool state sits under subgit and .subgit. fromPath
 * canonicalizes a path, and fromAbsolutePath only makes it absolute. fromGitRepository reads a Git
 * repository's stored configuration to find the single SVN repository it is synced with and checks
 * that it exists. Getters build File objects without touching the disk. Hook files get a .cmd
 * suffix on Windows, and resolveLocalUrl turns file URLs into local or UNC paths.
 */
package org.tmatesoft.translator.sync.svn;

import app.error.EditException;
import gitsvn.core.engine.lib.model.RefInfo;
import gitsvn.core.engine.lib.model.RepositoryHandle;
import gitsvn.lib.core.repo.storage.ConfigLocator;
import gitsvn.lib.core.repo.storage.Locator;
import app.svn.ObjectStore;
import gitsvn.lib.core.repo.storage.SyncedRepository;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.AbstractRepositoryConfig;
import org.tmatesoft.translator.sync.OpenOptions;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.LinkLookupException;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnLayout implements RepositoryLayout {

	private static final String HOOKS_DIR = "hooks";

	private static final String DB_DIR = "db";

	private static final String LOCKS_DIR = "locks";

	private static final String SUBGIT_DIR = "subgit";
	private static final String DOT_SUBGIT_DIR = ".subgit";

	private static final String LOGS_DIR = "logs";

	private static final String LIB_DIR = "lib";
	private static final String CONF_DIR = "conf";
	private static final String RUN_DIR = ".run";

	public static final String PRE_COMMIT_HOOK = "pre-commit";
	public static final String POST_COMMIT_HOOK = "post-commit";
	public static final String START_COMMIT_HOOK = "start-commit";

	private static final String SUBGIT_CONF_FILE = "subgit.conf";
	private static final String CONFIG_FILE = "config";
	private static final String INFO_FILE = "info";
	private static final String ERROR_LOG_FILE = "error";
	private static final String REPORT_FILE = "report";
	private static final String PID_FILE = "daemon.pid";

	private static final String FORMAT_FILE = "format";
	private static final String TMP_DIR = "tmp";

	private static final String AUTHORS_FILE = "authors.txt";

	private static final String UUID_FILE = "uuid";

	private static final String CERTIFICATES_FILE = "certificates";

	/**
	 * Canonicalizes the path so links and ".." are resolved; an IOException is wrapped in a
	 * TranslatorException.
	 */
	public static SvnLayout fromPath(File path) throws TranslatorException {
		try {
			File repositoryPath = path.getCanonicalFile();
			if (repositoryPath == null) {
				throw TranslatorException.create("Failed to resolve svn repository path '%s'", path);
			}
			return fromAbsolutePath(repositoryPath);
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * Only makes the path absolute; ".." segments and links stay as they are.
	 */
	public static SvnLayout fromAbsolutePath(File path) {
		return new SvnLayout(path.getAbsoluteFile());
	}

	public static SvnLayout fromGitRepository(
			File gitRepository) throws TranslatorException {

		File svnRepository;
		RepositoryHandle handle = null;
		try {
            // The handle is closed in the finally block on every outcome, including each
            // LinkLookupException thrown below.
            handle = RepositoryHandle.open(gitRepository, new OpenOptions(), null);

			ObjectStore store = handle.getObjectStore();
			// The store must be loaded before its config file and synced repositories are read.
			store.load();

            File configFile = store.getConfig().getFile();
			// A missing config file and an unreadable one are rejected separately; the unreadable
			// case names the user when the user.name property is set.
			if (configFile.isFile()) {
				if (configFile.canRead()) {
					Collection<SyncedRepository> repositories = store.getSynced().getAll();
					// Exactly one synced repository is required: zero fails here and more than one
					// fails in the final else branch.
					if (repositories.size() == 0) {
						throw new LinkLookupException(gitRepository,
								"Invalid git repository configuration: no svn repository specified");
					}
					if (repositories.size() == 1) {
						SyncedRepository repository = repositories.iterator().next();
						Locator locator = repository.getLocator();
						RefInfo refInfo = repository.getRefInfo();
						// With a ConfigLocator, the path is read from the stored config key
						// translator.<name>.path. A relative value is resolved against the Git
						// repository: "../svn" under /work/git becomes /work/git/../svn, which
						// fromPath canonicalizes to /work/svn.
						if (locator instanceof ConfigLocator) {
							String svnPath = handle.getObjectStore().getStoredConfig().getString("translator", repository.getName().toString(), "path");
							if (svnPath == null) {
								throw new LinkLookupException(gitRepository,
										"Invalid git repository configuration: no svn repository specified");
							}
							if (SVNPathUtil.isAbsolute(svnPath)) {
								svnRepository = new File(svnPath);
							} else {
								svnRepository = new File(gitRepository, svnPath);
							}
						} else {
							if (refInfo == null) {
								throw new LinkLookupException(gitRepository,
										"Could not find synchronized svn repository for git repository at %s",
										gitRepository);
							} else {
								// Without a ConfigLocator, only a file-scheme URL is accepted and
								// resolved locally; any other scheme is rejected.
								if (refInfo.getScheme().startsWith("file")) {
									svnRepository = resolveLocalUrl(gitRepository, refInfo.getUrl());
								} else {
									throw new LinkLookupException(gitRepository, "Invalid svn repository path specified: %s", refInfo);
								}
							}
						}
						// The resolved path is canonicalized first, and the layout is returned
						// only if that directory exists.
						SvnLayout layout = SvnLayout.fromPath(svnRepository);
						if (layout.getRepositoryDir().exists()) {
							return layout;
						} else {
							throw new LinkLookupException(gitRepository, "Non-existent svn repository path specified: '%s'", svnRepository);
						}
					} else {
						throw new LinkLookupException(gitRepository, "Invalid git repository configuration: multiple svn repositories synchronized");
					}
				} else {
					String user = System.getProperty("user.name", null);
					if (user == null) {
						throw new LinkLookupException(gitRepository,
								"Invalid git repository configuration: not enough permissions to read configuration file '%s'",
								configFile);
					} else {
						throw new LinkLookupException(gitRepository,
								"Invalid git repository configuration: not enough permissions to read configuration file '%s' for user %s",
								configFile, user);
					}
				}
			} else {
				throw new LinkLookupException(gitRepository, "Invalid git repository configuration: configuration file '%s' is missing", configFile);
			}
		} catch (EditException e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (handle != null) {
				handle.close();
			}
		}
	}

	private final File repositoryDir;

	private SvnLayout(File path) {
		repositoryDir = path;
	}

	public SvnContext createContext(SyncOptions options) {
		return SvnContext.create(this, options);
	}

	public File getRepositoryDir() {
		return repositoryDir;
	}

	public File getSubgitDir() {
		return new File(getRepositoryDir(), SUBGIT_DIR);
	}

	public File getRunDir() {
		return new File(getSubgitDir(), RUN_DIR);
	}

	public File getConfDir() {
		// The repository's conf directory holds the config file, authors.txt and certificates
		// together.
		return new File(getRepositoryDir(), CONF_DIR);
	}

	/**
	 * Sits directly under the repository root, next to getSubgitDir() rather than inside it.
	 */
	public File getDotSubgitDir() {
		return new File(getRepositoryDir(), DOT_SUBGIT_DIR);
	}
	public File getLogsDir() {
		return new File(getSubgitDir(), LOGS_DIR);
	}
	public File getPidFile() {
		return new File(getSubgitDir(), PID_FILE);
	}
	public File getLibDir() {
		return new File(getSubgitDir(), LIB_DIR);
	}
	public File getRunConfigFile() {
		return new File(getRunDir(), CONFIG_FILE);
	}
	/**
	 * Resolves to subgit/.run/info.
	 */
	public File getInfoFile() {
		return new File(getRunDir(), INFO_FILE);
	}

	public File getConfigFile() {
		// Resolves to conf/<SUBGIT_CONF_FILE>, unlike the run config, which is .run/config under
		// getSubgitDir().
		return new File(getConfDir(), SUBGIT_CONF_FILE);
	}

	public File getErrorLogFile() {
		return new File(getSubgitDir(), ERROR_LOG_FILE);
	}
	public File getReportFile() {
		return new File(getRunDir(), REPORT_FILE);
	}
	public File getAuthorsFile() {
		return new File(getConfDir(), AUTHORS_FILE);
	}
	public File getHooksDir() {
		return new File(getRepositoryDir(), HOOKS_DIR);
	}

	public File getDbDir() {
		return new File(getRepositoryDir(), DB_DIR);
	}

	public File getLocksDir() {
		return new File(getRepositoryDir(), LOCKS_DIR);
	}

	/**
	 * The message file lives inside the hooks directory.
	 */
	public File getPostCommitMessageFile() {
		return new File(getHooksDir(), "POST_COMMIT_MESSAGE");
	}

	public File getPreCommitHook(OperatingSystem os) {
		return getHookFile(PRE_COMMIT_HOOK, os);
	}

	public File getStartCommitHook(OperatingSystem os) {
		return getHookFile(START_COMMIT_HOOK, os);
	}

	public File getPostCommitHook(OperatingSystem os) {
		return getHookFile(POST_COMMIT_HOOK, os);
	}

	public File getHookFile(String name, OperatingSystem os) {
		// Windows gets a .cmd suffix: pre-commit resolves to hooks/pre-commit.cmd on Windows and
		// hooks/pre-commit elsewhere.
		final String extension = os == OperatingSystem.WINDOWS ? ".cmd" : "";
		return new File(getHooksDir(), name + extension);
	}

	public File getFormatFile() {
		return new File(getSubgitDir(), FORMAT_FILE);
	}

	public File getScriptFile() {
		return new File(getSubgitDir(), Environment.current().getScriptFileName());
	}

	public File getTmpDir() {
		return new File(getSubgitDir(), TMP_DIR);
	}

	public AbstractRepositoryConfig createStorage() {
		return SvnRepositoryFactory.forStorage(this);
	}

	public AbstractRepositoryConfig createLocalStorage() {
		return SvnRepositoryFactory.forLocalStorage(this);
	}

	public File getUuidFile() {
		return new File(getDbDir(), UUID_FILE);
	}

	public File getPasswdFile() {
		// An SVN layout has no passwd file or Git config file; both getters return null.
		return null;
	}

	public File getGitConfigFile() {
		return null;
	}

	public File getCertificatesFile() {
		return new File(getConfDir(), CERTIFICATES_FILE);
	}

	/**
	 * The repository's own file:// URL.
	 */
	public String getDefaultUrl() {
		return "file://" + getRepositoryDir().toURI().getRawPath().replaceAll("/$", "");
	}

	/**
	 * An empty host or "localhost" counts as local, and any other host is accepted only on
	 * Windows. The decoded path is searched for a repository root, with the host passed only when
	 * it is remote. The first "|" is turned into ":", so "/C|/repos/x" becomes "/C:/repos/x", and
	 * a remote host yields a UNC path starting with two backslashes.
	 */
	private static File resolveLocalUrl(File link, SVNURL url) throws LinkLookupException {
		String host = url.getHost();
		final boolean remote = !("".equals(host) || "localhost".equalsIgnoreCase(host));
        if (!SVNFileUtil.isWindows && remote) {
			throw new LinkLookupException(link, "Local URL '%s' contains unsupported hostname", url.toDecodedString());
		}
		String path = FSFS.findRepositoryRoot(remote ? host : null, SVNEncodingUtil.uriDecode(url.getURIEncodedPath()));
		if (path == null) {
			throw new LinkLookupException(link, "Failed to find Subversion repository by local URL '%s'", url.toDecodedString());
		} else {
			final String localPath = path.replaceFirst("\\|", "\\:");
			return remote ? new File("\\\\" + host, localPath).getAbsoluteFile() :
												new File(localPath).getAbsoluteFile();
		}
	}

}
