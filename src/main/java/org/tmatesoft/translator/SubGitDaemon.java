/*
 * Runs one repository's daemon. It opens the repository named by the directory option and sends
 * logging to daemon.log in its logs directory. It then hands a sync task, a pid file manager, a
 * loopback server socket and the expiration time to a CommandSession, which a CommandThread serves
 * until it ends.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.tmatesoft.translator.daemon.CommandSession;
import org.tmatesoft.translator.daemon.CommandThread;
import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.PidFileManager;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryLayouts;
import org.tmatesoft.translator.repository.RepositorySyncTask;
import org.tmatesoft.translator.util.SyncOptions;

/**
 * The daemon process of one repository, launched by DaemonClient with the repository directory
 * and the time (epoch ms) past which the launching client no longer waits for it. It listens on a
 * loopback port until a shutdown request is accepted.
 */
public class SubGitDaemon {

    public static final String DIRECTORY_OPTION = "directory";
    public static final String EXPIRATION_OPTION = "expiration";

    public static void main(String[] args) {
        try {
            final CommandLine commandLine = CommandLine.parse(null, args);
            final File directory = new File(commandLine.getOption(DIRECTORY_OPTION));
            final AbstractRepository repository = RepositoryLayouts.open(directory).createContext(SyncOptions.getDefault());
            TranslatorLog.get().setLogFile(new File(repository.getLayout().getLogsDir(), "daemon.log"));
            final RepositorySyncTask syncTask = repository.newSyncTask();
            // Port 0 lets the system pick any free port, with a backlog of 50; binding to the
            // loopback address accepts only local connections.
            final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            final CommandSession session = new CommandSession(directory, syncTask,
                    new PidFileManager(repository.loadConfig().getDaemonSettings().getPidFileLocation()), server,
                    Long.parseLong(commandLine.getOption(EXPIRATION_OPTION)));
            final CommandThread thread = new CommandThread(session, ProcessHandle.current());
            thread.start();
            // The process exits with 0 only after the command thread has finished.
            thread.join();
            System.exit(0);
        } catch (Throwable error) {
            TranslatorLog.get().error(error);
            System.exit(1);
        }
    }
}
