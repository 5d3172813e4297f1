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
 * The daemon's side of the protocol for one repository. It publishes the pid file, greets every
 * connection with its version, answers shutdown itself and runs every other request on a pool
 * thread; fetch and push go to the one sync process of the repository.
 */
public class CommandSession {

  /**
   * A client sends its request right after reading the version.
   */
  private static final int REQUEST_TIMEOUT_MS = 30 * 1000;

  private static final JobDefinition[] JOBS = {FetchTask.createDescriptor(), DaemonTestTask.createDaemonTest()};

  final AtomicInteger activeCommands = new AtomicInteger();

  private final File directory;
  private final RepositorySyncTask syncTask;
  private final PidFileManager pidFile;
  private final PidFileManager lockManager;
  private final ServerSocket server;
  private final long expiresAt;
  private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
    final Thread thread = new Thread(runnable);
    thread.setDaemon(true);
    return thread;
  });
  private volatile boolean idle = true;
  private volatile TranslatorProcess process;

  /**
   * The process lock lives beside the pid file under a name of its own, because clients hold the
   * pid file's lock while they wait for the daemon to publish.
   */
  public CommandSession(File directory, RepositorySyncTask syncTask, PidFileManager pidFile, ServerSocket server,
                        long expiresAt) {
    this.directory = directory;
    this.syncTask = syncTask;
    this.pidFile = pidFile;
    this.lockManager = new PidFileManager(new File(pidFile.getFile().getPath() + ".daemon"));
    this.server = server;
    this.expiresAt = expiresAt;
  }

  PidFileManager getProcessManager() {
    return lockManager;
  }

  RepositorySyncTask getSyncTask() {
    return syncTask;
  }

  synchronized TranslatorProcess getProcess(RepositorySyncTask task) {
    if (process == null) {
      process = task.createProcess(this);
      process.start();
    }
    return process;
  }

  /**
   * Publishes the pid file and serves connections until a shutdown is accepted. Past expiresAt
   * the client that launched this daemon no longer waits for it, so nothing is published.
   */
  void processCommands() throws TranslatorException {
    if (System.currentTimeMillis() > expiresAt) {
      throw TranslatorException.create("Daemon launch has expired.");
    }
    pidFile.write(new PidInfo((int) ProcessHandle.current().pid(), server.getLocalPort(),
        server.getInetAddress().getAddress(), SyncOptions.getDefault().getUserName()));
    try {
      boolean stopped = false;
      while (!stopped) {
        stopped = acceptCommand(server.accept());
      }
    } catch (IOException e) {
      throw TranslatorException.create(e);
    } finally {
      pidFile.delete();
      try {
        server.close();
      } catch (IOException e) {
        TranslatorLog.get().error(e);
      }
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
      connection.send(CommandPacket.create(PacketType.VERSION,
          new String[]{environment.getVersion(), environment.getBuildNumber()}));
      socket.setSoTimeout(REQUEST_TIMEOUT_MS);
      final CommandPacket request = connection.receive();
      socket.setSoTimeout(0);
      if (request != null && "shutdown".equals(request.getName())) {
        checkIdle(false);
        if (idle) {
          pidFile.delete();
        }
        connection.send(idle ? CommandPacket.create(PacketType.OK, null)
            : CommandPacket.create(PacketType.WARNING, new String[]{"daemon is busy"}));
        connection.close();
        return idle;
      } else if (request != null) {
        activeCommands.incrementAndGet();
        pool.execute(new CommandRunnable(this, connection, request));
        return false;
      }
    } catch (IOException | TranslatorException e) {
      TranslatorLog.get().error(e);
    }
    if (connection != null) {
      connection.close();
    }
    return false;
  }

  /**
   * Replies OK when the command ran, WARNING or ERROR with the failure's message, and SKIP for a
   * command this daemon does not run.
   */
  void handleCommand(DaemonConnection connection, CommandPacket packet) {
    CommandPacket reply;
    try {
      reply = CommandPacket.create(runCommand(connection, CommandLine.parse(packet.getName(), packet.getTexts())), null);
    } catch (WarningException e) {
      reply = CommandPacket.create(PacketType.WARNING, new String[]{e.getMessage()});
    } catch (TranslatorException | RuntimeException e) {
      TranslatorLog.get().error(e);
      reply = CommandPacket.create(PacketType.ERROR, new String[]{e.getMessage()});
    }
    try {
      connection.send(reply);
    } catch (TranslatorException e) {
      TranslatorLog.get().error(e);
    }
  }

  private PacketType runCommand(DaemonConnection connection, CommandLine request) throws TranslatorException {
    final List<String> arguments = request.getArguments();
    if (!arguments.isEmpty() && !isDirectory(new File(arguments.get(0)))) {
      return PacketType.SKIP;
    }
    final TranslatorContext context = new TranslatorContext(this,
        request.hasFlag(ProcessOption.QUIET) ? TranslationListener.NO_OP : new ProgressReporter(this, connection));
    for (JobDefinition job : JOBS) {
      if (job.matches(request)) {
        final AbstractTask task = job.createTask(context, request);
        task.execute();
        final LatestVersionChecker versionTask = task.getVersionTask();
        if (versionTask != null) {
          activeCommands.incrementAndGet();
          pool.execute(new AsyncCommandRunnable(this, versionTask));
        }
        return PacketType.OK;
      }
    }
    if ("start".equals(request.getCommand())) {
      getProcess(syncTask);
    } else if ("fetch".equals(request.getCommand())) {
      getProcess(syncTask).prepare(context);
    } else if ("push".equals(request.getCommand())) {
      getProcess(syncTask).initWithList(context, null);
    } else {
      return PacketType.SKIP;
    }
    return PacketType.OK;
  }

  private boolean isDirectory(File file) throws TranslatorException {
    try {
      return file.getCanonicalFile().equals(directory.getCanonicalFile());
    } catch (IOException e) {
      throw TranslatorException.create(e);
    }
  }

  /**
   * Idle when no command runs and the sync process has nothing queued or running.
   */
  void checkIdle(boolean force) {
    final TranslatorProcess current = process;
    idle = force || (activeCommands.get() == 0 && (current == null || !current.isRunning()));
  }

  void refreshState() {
    checkIdle(false);
  }

  void setIdle(boolean idle) {
    this.idle = idle;
  }
}
