/*
 * Parses a command word, options and one directory, then runs that command. configure writes a new
 * configuration and reads the parsed options back through the getters; install and import run a
 * fetch or push sync task directly; fetch, push and shutdown go through a DaemonClient. Errors
 * reach the user as a TranslatorException's message and exit status 1.
 */
package org.tmatesoft.translator;

import java.io.File;

import org.tmatesoft.translator.command.RepositoryConfigSource;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfigurator;
import org.tmatesoft.translator.config.SubGitRepository;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryLayouts;
import org.tmatesoft.translator.repository.SyncPolicy;
import org.tmatesoft.translator.runtime.ProgressMonitor;
import org.tmatesoft.translator.sync.BaseSyncTask;
import org.tmatesoft.translator.sync.RevisionMapping;
import org.tmatesoft.translator.sync.SyncDirection;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The command line: {@code <command> [options] DIR}. It holds the options it was given, which
 * configure hands on as the settings of the new configuration.
 */
public class Main implements RepositoryConfigSource {

    /**
     * Each %1$s takes the same argument, the script name that usage() passes, so every line starts
     * with it.
     */
    private static final String USAGE = "usage: %1$s configure [--svn-url URL] [--trunk PATH] [--branches PATH] [--tags PATH]\n"
            + "           [--shelves PATH] [--authors-file FILE] [--project NAME] [--revision R] [--limit N] DIR\n"
            + "       %1$s install [--revision R] DIR\n"
            + "       %1$s import DIR\n"
            + "       %1$s uninstall [--purge] DIR\n"
            + "       %1$s info DIR\n"
            + "       %1$s fetch [--quiet] DIR\n"
            + "       %1$s push [--quiet] DIR\n"
            + "       %1$s shutdown DIR";

    private String url;
    private String projectName;
    private File authorsFile;
    private String trunkPath;
    private String branchesPath;
    private String tagsPath;
    private String shelvesPath;
    /**
     * revision and limit stay -1 when their option is absent, and that is the value sync and the
     * getters hand on.
     */
    private long revision = -1;
    private int limit = -1;
    private boolean purge;
    private boolean quiet;
    private File directory;

    /**
     * Only TranslatorException becomes a printed message and exit status 1; any other exception
     * escapes main.
     */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (TranslatorException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Runs one command.
     */
    public static void run(String... args) throws TranslatorException {
        // This check runs before parse, which treats args[0] as the command and starts reading
        // options at args[1].
        if (args.length == 0) {
            throw usage();
        }
        final Main options = new Main();
        // Options are parsed before the command is checked, so every command validates them the
        // same way and ignores those it does not use. An unknown command still ends in usage.
        options.parse(args);
        switch (args[0]) {
            case "configure":
                options.configure();
                break;
            case "install":
                options.sync(options.open().newFetcher());
                break;
            case "import":
                options.sync(options.open().newPusher());
                break;
            case "uninstall":
                options.open().uninstall(options.purge, null, null, SyncPolicy.DEFAULT);
                System.out.println("Uninstalled '" + options.directory + "'.");
                break;
            case "info":
                System.out.println(options.open().getIdentifier());
                break;
            case "fetch":
                if (options.quiet) {
                    // fetch and push run in the repository's daemon, and the command word becomes
                    // the client's description, e.g. 'fetch command'.
                    options.client(args[0]).fetchQuietly();
                } else {
                    options.client(args[0]).fetch(System.out::println);
                }
                break;
            case "push":
                if (options.quiet) {
                    options.client(args[0]).pushQuietly();
                } else {
                    options.client(args[0]).push(System.out::println);
                }
                break;
            case "shutdown":
                options.shutdown();
                break;
            default:
                throw usage();
        }
    }

    private static TranslatorException usage() {
        return TranslatorException.create(USAGE, Environment.current().getScriptName());
    }

    private void parse(String[] args) throws TranslatorException {
        // Starts at 1 to skip the command word. Flags without a value and the single directory
        // argument are handled first; any other token must be a '--' option followed by its value.
        for (int i = 1; i < args.length; i++) {
            final String arg = args[i];
            if ("--purge".equals(arg)) {
                purge = true;
                continue;
            }
            if ("--quiet".equals(arg)) {
                quiet = true;
                continue;
            }
            if (!arg.startsWith("--")) {
                // A second non-option argument is a usage error, e.g. 'fetch a b' fails on b.
                if (directory != null) {
                    throw usage();
                }
                directory = new File(arg);
                continue;
            }
            // A valued option given as the last token has no value, e.g. 'configure DIR --trunk'
            // ends in usage.
            if (i + 1 == args.length) {
                throw usage();
            }
            // The next token is taken as the value whatever it looks like, so '--trunk --tags'
            // sets trunkPath to '--tags'.
            final String value = args[++i];
            try {
                switch (arg) {
                    case "--svn-url": url = value; break;
                    case "--trunk": trunkPath = value; break;
                    case "--branches": branchesPath = value; break;
                    case "--tags": tagsPath = value; break;
                    case "--shelves": shelvesPath = value; break;
                    // Made absolute against the current working directory at parse time.
                    case "--authors-file": authorsFile = new File(value).getAbsoluteFile(); break;
                    case "--project": projectName = value; break;
                    case "--revision": revision = Long.parseLong(value); break;
                    case "--limit": limit = Integer.parseInt(value); break;
                    default: throw usage();
                }
            } catch (NumberFormatException e) {
                throw TranslatorException.create("'%s' is not a number.", value);
            }
        }
        if (directory == null) {
            throw usage();
        }
    }

    private void configure() throws TranslatorException {
        // configureRepository returns the directory to work on, and that directory is used from
        // here on instead of the argument as given.
        final File dir = RepositoryConfigurator.configureRepository(directory);
        final RepositoryConfigurator configurator = SubGitRepository.open(dir).newConfigurator().loadFrom(this);
        try {
            configurator.initialize();
        } catch (TranslatorException e) {
            // If initialize fails, the configurator's change log is rolled back and the same
            // exception is rethrown, so main still reports it and exits with 1.
            configurator.getChangeLog().rollback();
            throw e;
        }
        System.out.println("Configured '" + dir + "'; adjust " + configurator.getLayout().getConfigFile()
                + " if needed, then run '" + Environment.current().getScriptName() + " install " + dir + "'.");
    }

    private AbstractRepository open() {
        return RepositoryLayouts.open(directory).createContext(SyncOptions.getDefault());
    }

    private DaemonClient client(String command) throws TranslatorException {
        return DaemonClient.create(directory, SyncOptions.getDefault(), command + " command");
    }

    private void shutdown() throws TranslatorException {
        // The monitor only prints messages. Whether the daemon stopped comes from the returned
        // flag, and false is turned into an error.
        final boolean stopped = client("shutdown").shutdown(false, 0, new ProgressMonitor() {
            public void daemonNotRunning(int pid) {
                System.out.println("No daemon is running for '" + directory + "'.");
            }

            public void shutdownCompleted(int pid) {
                System.out.println("Daemon " + pid + " has shut down.");
            }
        });
        if (!stopped) {
            throw TranslatorException.create("Failed to shut down the daemon of '%s'.", directory);
        }
    }

    private void sync(BaseSyncTask task) throws TranslatorException {
        // The parsed revision, which is -1 unless --revision was given, is handed to the task
        // before execute.
        task.setRevision(revision);
        // The listener only prints progress: the URL and head revision at the start, one 'rN ->
        // commit' line per translated revision, and the final revision.
        task.setListener(new SyncListener() {
            public void onSync(RepositoryConfig config, SyncDirection direction, long head) {
                System.out.println("Translating " + config.getLocation().getUrl() + " up to revision " + head + "...");
            }

            public void onRevisionTranslated(RevisionMapping mapping) {
                System.out.println("r" + mapping.getRevision() + " -> " + mapping.getCommitId().name());
            }

            public void onFinish(long head, RepositoryConfig config) {
                System.out.println("Done: '" + config.getRepositoryDir() + "' is at revision " + head + ".");
            }
        });
        task.execute();
    }

    /**
     * These getters serve RepositoryConfigSource for configure; each returns null, or -1, for an
     * option that was not given.
     */
    public String getUrl() {
        return url;
    }

    public String getProjectName() {
        return projectName;
    }

    public File getAuthorsFile() {
        return authorsFile;
    }

    public String getTrunkPath() {
        return trunkPath;
    }

    public String getBranchesPath() {
        return branchesPath;
    }

    public String getTagsPath() {
        return tagsPath;
    }

    public String getShelvesPath() {
        return shelvesPath;
    }

    public long getRevision() {
        return revision;
    }

    public int getLimit() {
        return limit;
    }
}
