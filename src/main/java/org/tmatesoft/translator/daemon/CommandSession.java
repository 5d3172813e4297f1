/*
 * processCommands writes the pid file with this process's pid, port, address and user, then
 * accepts one socket at a time. For each socket, acceptCommand sends the version and reads one
 * request. A shutdown is answered on the accept thread; any other request is counted in
 * activeCommands and passed to a pool thread as a CommandRunnable. handleCommand turns the outcome
 * of runCommand into a reply. runCommand tries JOBS first, then start, fetch and push against the
 * shared process. The idle flag, worked out from activeCommands and the process state, decides
 * whether a shutdown is accepted.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.JobDefinition;
import org.tmatesoft.translator.process.PidFileManager;
import org.tmatesoft.translator.process.PidInfo;
import org.tmatesoft.translator.process.ProcessOption;
import org.tmatesoft.translator.protocol.CommandPacket;
import org.tmatesoft.translator.protocol.DaemonConnection;
import org.tmatesoft.translator.protocol.PacketType;
import org.tmatesoft.translator.repository.RepositorySyncTask;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.WarningException;

/**
 * The daemon's side of the protocol: it greets each connection with its version, answers shutdown
 * itself and runs other requests on a pool thread; fetch and push go to the one sync process.
 */
public class CommandSession {

  /**
   * Because requests are accepted one at a time, this limits how long a silent client can hold up
   * the accept loop.
   */
  private static final int REQUEST_TIMEOUT_MS = 30 * 1000;

  /**
   * Tried in order before the built-in commands; the first definition that matches runs, and the
   * rest are not checked.
   */
  private static final JobDefinition[] JOBS = {FetchTask.createDescriptor(), DaemonTestTask.createDaemonTest()};

  /**
   * Counts requests and version tasks handed to the pool; checkIdle treats any nonzero value as
   * busy.
   */
  final AtomicInteger activeCommands = new AtomicInteger();

  private final File directory;
  private final RepositorySyncTask syncTask;
  private final PidFileManager pidFile;
  private final PidFileManager lockManager;
  private final ServerSocket server;
  private final long expiresAt;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  /**
   * Volatile because pool threads write it through setIdle and checkIdle while the accept thread
   * reads it; it starts true.
   */
  private volatile boolean idle = true;
  /**
   * Created lazily inside the synchronized getProcess; checkIdle reads it without the lock, so it
   * copies the value into a local first.
   */
  private volatile TranslatorProcess process;

  /**
   * The process lock is not the pid file's: clients hold that one while they wait for the daemon.
   */
  public CommandSession(File directory, RepositorySyncTask syncTask, PidFileManager pidFile, ServerSocket server,
                        long expiresAt) {
    this.directory = directory;
    this.syncTask = syncTask;
    this.pidFile = pidFile;
    // For a pid file "d/daemon.pid", the lock file is "d/daemon.pid.daemon".
    this.lockManager = new PidFileManager(new File(pidFile.getFile().getPath() + ".daemon"));
    this.server = server;
    this.expiresAt = expiresAt;
  }

  PidFileManager getLockManager() {
    return lockManager;
  }

  RepositorySyncTask getSyncTask() {
    return syncTask;
  }

  /**
   * Synchronized so two concurrent requests cannot both create and start a process; only the first
   * caller's task is used, and later calls return that same process whatever task they pass.
   */
  synchronized TranslatorProcess getProcess(RepositorySyncTask task) {
    if (process == null) {
      process = task.createProcess(this);
      process.start();
    }
    return process;
  }

  /**
   * Serves until a shutdown is accepted; past expiresAt its client no longer waits, so it quits.
   */
  void processCommands() throws TranslatorException {
    // Checked before the pid file is written, so an expired launch never advertises its port.
    if (System.currentTimeMillis() > expiresAt) {
      throw TranslatorException.create("Daemon launch has expired.");
    }
    pidFile.write(new PidInfo((int) ProcessHandle.current().pid(), server.getLocalPort(),
        server.getInetAddress().getAddress(), SyncOptions.getDefault().getUserName()));
    try {
      boolean stopped = false;
      while (!stopped) {
        // accept blocks; an IOException from it ends the loop and is rethrown as a
        // TranslatorException.
        stopped = acceptCommand(server.accept());
      }
    } catch (IOException e) {
      throw TranslatorException.create(e);
    } finally {
      // The pid file is removed whether the loop ends by shutdown or by failure.
      pidFile.delete();
    }
  }

  /**
   * Returns true when the request was an accepted shutdown.
   */
  private boolean acceptCommand(Socket socket) {
    DaemonConnection connection = null;
    try {
      connection = new DaemonConnection(socket);
      final Environment environment = Environment.current();
      // The version goes out before any request is read, so the client can check it first.
      connection.send(CommandPacket.create(PacketType.VERSION,
          new String[]{environment.getVersion(), environment.getBuildNumber()}));
      socket.setSoTimeout(REQUEST_TIMEOUT_MS);
      final CommandPacket request = connection.receive();
      // The timeout is set back to 0, meaning none, so long-running commands and their progress
      // writes are not cut off.
      socket.setSoTimeout(0);
      if (request != null && "shutdown".equals(request.getName())) {
        // The idle state is recomputed now, so a shutdown is accepted only if no command is
        // counted and the process is absent or not running.
        checkIdle(false);
        if (idle) {
          pidFile.delete();
        }
        connection.send(idle ? CommandPacket.create(PacketType.OK, null)
            : CommandPacket.create(PacketType.WARNING, new String[]{"daemon is busy"}));
        connection.close();
        // The loop ends only for an accepted shutdown; a busy daemon replies WARNING and keeps
        // serving.
        return idle;
      } else if (request != null) {
        // The command is counted before it is handed over, so a shutdown that arrives meanwhile
        // already sees the daemon as busy.
        activeCommands.incrementAndGet();
        pool.execute(new CommandRunnable(this, connection, request));
        return false;
      }
    } catch (IOException | TranslatorException e) {
      TranslatorLog.get().error(e);
    }
    // Reached when the request is null or something failed; a connection passed to the pool is
    // left open for the pool thread.
    if (connection != null) {
      connection.close();
    }
    return false;
  }

  /**
   * Replies OK, WARNING or ERROR with the failure's message, or SKIP for a command not run here.
   */
  void handleCommand(DaemonConnection connection, CommandPacket packet) {
    CommandPacket reply;
    try {
      // The PacketType that runCommand returns becomes the reply's type, with no texts.
      reply = CommandPacket.create(runCommand(connection, CommandLine.parse(packet.getName(), packet.getTexts())), null);
    } catch (WarningException e) {
      // A warning goes back to the client without being logged.
      reply = CommandPacket.create(PacketType.WARNING, new String[]{e.getMessage()});
    } catch (TranslatorException | RuntimeException e) {
      TranslatorLog.get().error(e);
      reply = CommandPacket.create(PacketType.ERROR, new String[]{e.getMessage()});
    }
    // A failed send is only logged, because the client may already be gone.
    try {
      connection.send(reply);
    } catch (TranslatorException e) {
      TranslatorLog.get().error(e);
    }
  }

  private PacketType runCommand(DaemonConnection connection, CommandLine request) throws TranslatorException {
    final List<String> arguments = request.getArguments();
    try {
      // Canonical files are compared so that spellings such as "repo/." or a symlink still match;
      // a request without arguments is taken as meant for this daemon.
      if (!arguments.isEmpty() && !new File(arguments.get(0)).getCanonicalFile().equals(directory.getCanonicalFile())) {
        return PacketType.SKIP;
      }
    } catch (IOException e) {
      throw TranslatorException.create(e);
    }
    // With the QUIET flag, nothing is reported back over the connection while the command runs.
    final TranslatorContext context = new TranslatorContext(this,
        request.hasFlag(ProcessOption.QUIET) ? TranslationListener.NO_OP : new ProgressReporter(this, connection));
    for (JobDefinition job : JOBS) {
      if (job.matches(request)) {
        final AbstractTask task = job.createTask(context, request);
        task.execute();
        final LatestVersionChecker versionTask = task.getVersionTask();
        if (versionTask != null) {
          // Counted like a request, so the daemon stays busy while the version check runs.
          activeCommands.incrementAndGet();
          pool.execute(new AsyncCommandRunnable(this, versionTask));
        }
        return PacketType.OK;
      }
    }
    // start only makes sure the process exists and is started.
    if ("start".equals(request.getCommand())) {
      getProcess(syncTask);
    } else if ("fetch".equals(request.getCommand())) {
      getProcess(syncTask).fetch(context);
    } else if ("push".equals(request.getCommand())) {
      getProcess(syncTask).push(context, null);
    } else {
      return PacketType.SKIP;
    }
    return PacketType.OK;
  }

  void checkIdle(boolean force) {
    final TranslatorProcess current = process;
    // force makes the daemon idle whatever its state; otherwise, for example, a count of 0 with no
    // process gives idle, and a count of 1 gives busy.
    idle = force || (activeCommands.get() == 0 && (current == null || !current.isRunning()));
  }

  void refreshState() {
    checkIdle(false);
  }

  void setIdle(boolean idle) {
    this.idle = idle;
  }
}
