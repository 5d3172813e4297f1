/*
 * Client side of a local daemon protocol: it finds a repository's daemon through a pid file,
 * launches one when the file is missing or stale, and exchanges command packets with it over a TCP
 * socket. Each public command builds a packet and passes it to sendRequest. sendRequest opens a
 * connection through openConnection, forwards MESSAGE packets to an optional handler and returns
 * the first packet of any other type. checkResponse then turns every reply other than OK into an
 * exception. Each new connection reads a version greeting before anything is sent. Shutdown only
 * talks to a daemon that already exists: it retries while the daemon answers busy and can kill its
 * process. Long steps poll the SyncPolicy for cancellation.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.PidFileManager;
import org.tmatesoft.translator.process.PidInfo;
import org.tmatesoft.translator.process.ProcessLock;
import org.tmatesoft.translator.process.ProcessOption;
import org.tmatesoft.translator.process.TestReporter;
import org.tmatesoft.translator.protocol.CommandPacket;
import org.tmatesoft.translator.protocol.DaemonConnection;
import org.tmatesoft.translator.protocol.PacketHandler;
import org.tmatesoft.translator.protocol.PacketType;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.RepositoryLayouts;
import org.tmatesoft.translator.repository.SyncPolicy;
import org.tmatesoft.translator.runtime.ClasspathBuilder;
import org.tmatesoft.translator.runtime.ProgressMonitor;
import org.tmatesoft.translator.util.ConfigUpdateException;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.SyncException;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.WarningException;

public class DaemonClient {

  /**
   * Used as the socket read timeout; a zero SO_TIMEOUT makes reads block with no time limit, so
   * each receive waits until a packet arrives or the connection ends.
   */
  private static final int NO_WAIT = 0;
  /**
   * Limit for establishing the TCP connection, separate from the read timeout.
   */
  private static final int CONNECT_TIMEOUT_MS = 1000;

  /**
   * Used by launchDaemon when the given timeout is zero or negative: 600 * 1000 = 600000 ms, ten
   * minutes.
   */
  public static final int DEFAULT_LAUNCH_TIMEOUT_MS = 600 * 1000;
  /**
   * The constructor substitutes this for a null name; the name appears only in checkResponse error
   * messages.
   */
  public static final String DEFAULT_CLIENT_NAME = "client";

  private static final String COMMAND_START = "start";
  private static final String COMMAND_SHUTDOWN = "shutdown";
  private static final String COMMAND_FETCH = "fetch";
  private static final String COMMAND_PUSH = "push";
  private static final String COMMAND_TEST = "test";

  private final String clientName;
  private final RepositoryConfig config;
  /**
   * Used here only for process operations: checking, killing and launching processes and reading
   * the current user name.
   */
  private final SyncOptions processManager;
  private final RepositoryLayout directory;
  /**
   * Polled through checkCancelled before and between blocking steps; never null after
   * construction.
   */
  private SyncPolicy checkpoint;
  /**
   * Created lazily by getPidFile from the configured location and then reused.
   */
  private PidFileManager pidFile;

  /**
   * Absolute path with the platform separator replaced by '/'; C:\repo becomes C:/repo, and a Unix
   * path is unchanged.
   */
  public static String toUnixPath(File file) {
    return file.getAbsolutePath().replace(File.separatorChar, '/');
  }

  /**
   * Opens the repository layout under dir, loads its configuration file and builds a client with
   * the default policy and the given name; a failure in either step propagates as an exception.
   */
  public static DaemonClient create(File dir, SyncOptions processManager, String clientName) throws SyncException {
    RepositoryLayout syncDir = RepositoryLayouts.open(dir);
    RepositoryConfig config = ConfigLoader.load(syncDir.getConfigFile());
    return new DaemonClient(config, syncDir, processManager, SyncPolicy.DEFAULT, clientName);
  }

  public DaemonClient(RepositoryConfig config, RepositoryLayout directory, SyncOptions processManager,
                      SyncPolicy checkpoint, String clientName) {
    this.config = config;
    this.processManager = processManager;
    this.directory = directory;
    // A null policy or a null name falls back to a default, so later getters never return null for
    // them.
    this.checkpoint = checkpoint == null ? SyncPolicy.DEFAULT : checkpoint;
    this.clientName = clientName == null ? DEFAULT_CLIENT_NAME : clientName;
  }

  /**
   * Sends a start command for this repository, launching the daemon first if none is alive, and
   * throws unless the reply is OK.
   */
  public void startDaemon() throws TranslatorException {
    final CommandPacket request = buildStartRequest();
    checkResponse(request, sendRequest(request, null));
  }

  /**
   * Returns true when the daemon acknowledged the shutdown, was killed, or was not running at all.
   * Returns false when a forced kill failed, or when an error reply was reported to the monitor
   * without force. A timeoutMsec of zero or less waits for a busy daemon without limit. The daemon
   * is never launched here.
   */
  public boolean shutdown(boolean force, long timeoutMsec, ProgressMonitor monitor) throws TranslatorException {
    if (monitor == null) {
      monitor = ProgressMonitor.DEFAULT;
    }
    monitor.shutdownStarted();
    PidInfo info = readPidInfo();
    if (info.isValid()) {
      // A pid file that points to a dead daemon is removed, and info becomes null so the request
      // loop is skipped.
      if (!isAlive(info)) {
        monitor.daemonNotRunning(info.getPid());
        getPidFile().delete();
        info = null;
      }
    } else {
      // An invalid descriptor also skips the loop, and the method reports success.
      monitor.daemonNotRunning(-1);
    }
    if (info != null && info.isValid()) {
      long beginTime = System.currentTimeMillis();
      long interval = 1000;
      final int pid = info.getPid();
      final CommandPacket request = CommandPacket.create(COMMAND_SHUTDOWN, null);
      try {
        // Each pass opens a fresh connection, reads the version greeting, sends the shutdown
        // packet and handles exactly one reply.
        while (true) {
          getCheckpoint().checkCancelled();
          final DaemonConnection connection = connect(info, NO_WAIT);
          try {
            Environment env = readVersion(connection);
            if (env != null) {
              TranslatorLog.get().debug("Daemon version is '%s-%s'.", env.getVersion(), env.getBuildNumber());
            }
            getCheckpoint().checkCancelled();
            connection.send(request);
            monitor.shutdownRequested(pid);
            CommandPacket response = connection.receive();
            // A WARNING reply means the daemon is busy; it is retried until timeoutMsec has
            // elapsed since beginTime.
            if (response != null && response.getType() == PacketType.WARNING) {
              long currentTime = System.currentTimeMillis();
              if (timeoutMsec <= 0 || currentTime - beginTime <= timeoutMsec) {
                // daemon is busy: wait a little longer each time, up to 5 seconds
                monitor.waitingForShutdown(pid, interval);
                getCheckpoint().checkCancelled();
                try {
                  Thread.sleep(interval);
                } catch (InterruptedException e) {
                  // kept, so the next checkCancelled ends the wait
                  Thread.currentThread().interrupt();
                }
                // Sleeps run 1000, 2000, 3000, 4000 and 5000 ms, then stay at 5000.
                if (interval < 5000) {
                  interval += 1000;
                }
              } else {
                monitor.shutdownTimeout(pid);
                if (force) {
                  return killDaemon(info, monitor);
                } else {
                  throw ConfigUpdateException.create("Timeout exceeded waiting for the daemon shutdown;\ndaemon is busy performing translation, try again later.");
                }
              }
            } else if (response != null && response.getType() == PacketType.OK) {
              monitor.shutdownCompleted(pid);
              return true;
            } else {
              if (force) {
                return killDaemon(info, monitor);
              } else {
                String errorMessage = response == null ? "unknown error"
                    : extractError(response);
                monitor.shutdownFailed(pid, ConfigUpdateException.create("Error occurred when trying to shutdown daemon: %s.", errorMessage));
                return false;
              }
            }
          } finally {
            // Closed on every pass, including returns and throws, so a retry never reuses a
            // socket.
            connection.close();
          }
        }
      } finally {
        // Notifies the monitor whether the loop returns or throws.
        monitor.shutdownFinished();
      }
    }
    // Reached only when no live daemon was found.
    monitor.shutdownFinished();
    return true;
  }

  /**
   * Daemon MESSAGE packets reach the listener through a forwarder; with a null listener they are
   * dropped.
   */
  public void fetch(MessageListener listener) throws TranslatorException {
    MessageForwarder forwarder = null;
    if (listener != null) {
      forwarder = new MessageForwarder(listener);
    }
    final CommandPacket request = buildFetchRequest();
    checkResponse(request, sendRequest(request, forwarder));
  }

  /**
   * Same command with the quiet flag and no handler, so progress messages are discarded.
   */
  public void fetchQuietly() throws TranslatorException {
    final CommandPacket request = buildFetchQuietRequest();
    checkResponse(request, sendRequest(request, null));
  }

  public void push(MessageListener listener) throws TranslatorException {
    MessageForwarder forwarder = null;
    if (listener != null) {
      forwarder = new MessageForwarder(listener);
    }
    final CommandPacket request = buildPushRequest();
    checkResponse(request, sendRequest(request, forwarder));
  }

  public void pushQuietly() throws TranslatorException {
    final CommandPacket request = buildPushQuietRequest();
    checkResponse(request, sendRequest(request, null));
  }

  /**
   * The result mirrors the kill: on success it calls processKilled and returns true; otherwise it
   * calls killFailed and returns false.
   */
  private boolean killDaemon(PidInfo info, ProgressMonitor monitor) {
    if (getProcessManager().killProcess(info.getPid())) {
      monitor.processKilled(info.getPid());
      return true;
    } else {
      monitor.killFailed(info.getPid());
      return false;
    }
  }

  /**
   * Opens a connection with the configured launch timeout, launching the daemon if needed, and
   * sends the request. It then keeps reading: each MESSAGE goes to the handler or is discarded,
   * and the first packet of any other type, or null, is returned. The connection is closed on
   * every exit.
   */
  public CommandPacket sendRequest(CommandPacket request, PacketHandler handler) throws TranslatorException {
    final DaemonConnection connection = openConnection(getOptions().getLaunchTimeout());
    try {
      getCheckpoint().checkCancelled();
      connection.send(request);
      while (true) {
        getCheckpoint().checkCancelled();
        CommandPacket packet = connection.receive();
        if (packet != null && packet.getType() == PacketType.MESSAGE) {
          if (handler != null) {
            handler.handle(packet);
          }
        } else {
          return packet;
        }
      }
    } finally {
      connection.close();
    }
  }

  /**
   * OK passes silently. Null, WARNING, ERROR, SKIP and any other type each throw: WARNING as a
   * WarningException, the rest as a TranslatorException.
   */
  public void checkResponse(CommandPacket request, CommandPacket response) throws TranslatorException {
    if (response == null) {
      throw TranslatorException.create("%s failed to read daemon response",
              getClientName());
    }
    if (response.getType() == PacketType.WARNING) {
      throw new WarningException(extractWarning(response));
    } else if (response.getType() == PacketType.ERROR) {
      throw TranslatorException.create(extractError(response));
    } else if (response.getType() == PacketType.SKIP) {
      throw TranslatorException.create("'%s' packet sent by %s has been rejected "
              + "by the daemon", request.getName(), getClientName());
    } else if (response.getType() != PacketType.OK) {
      throw TranslatorException.create("%s received packet of unknown type '%s'",
              getClientName(), response.getType());
    }
  }

  /**
   * Opens a connection within timeoutMsec and reports the pid and port from the pid file.
   * Afterwards it always kills the daemon and deletes its pid file, even after a failure, and
   * reports the elapsed time last.
   */
  public void test(TestReporter reporter, int timeoutMsec) throws TranslatorException {
    final long beginTime = System.currentTimeMillis();
    try {
      DaemonConnection connection = openConnection(timeoutMsec);
      if (connection == null) {
        throw TranslatorException.create("Failed to open socket");
      }
      try {
        reporter.report("Opened connection:");
        PidInfo info = readPidInfo();
        if (info != null && info.isValid()) {
          reporter.report("pid  = %s", info.getPid());
          reporter.report("port = %s", info.getPort());
        } else {
          throw TranslatorException.create("Failed to read pid file");
        }
      } finally {
        connection.close();
      }
    } finally {
      // Pid-file read errors during cleanup are logged, not thrown, so the pid file is still
      // deleted and the time still reported.
      try {
        PidInfo info = readPidInfo();
        if (!info.isValid()) {
          TranslatorLog.get().debug("Daemon generated invalid descriptor %s", info);
        }
        if (info.isValid()) {
          getProcessManager().killProcess(info.getPid());
        }
      } catch (TranslatorException error) {
        TranslatorLog.get().error(error);
      }
      getPidFile().delete();
      final long endTime = System.currentTimeMillis();
      reporter.report("Total test time: %s milliseconds", (endTime - beginTime));
    }
  }

  /**
   * Start, fetch and push requests share one shape: the command name followed by the repository
   * directory in '/'-separated form.
   */
  private CommandPacket buildStartRequest() throws TranslatorException {
    final CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(COMMAND_START);
    builder.addArgument(toUnixPath(getDaemonDirectory()));
    return CommandPacket.create(builder.build());
  }

  private CommandPacket buildFetchRequest() throws TranslatorException {
    final CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(COMMAND_FETCH);
    builder.addArgument(toUnixPath(getDaemonDirectory()));
    return CommandPacket.create(builder.build());
  }

  private CommandPacket buildPushRequest() throws TranslatorException {
    final CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(COMMAND_PUSH);
    builder.addArgument(toUnixPath(getDaemonDirectory()));
    return CommandPacket.create(builder.build());
  }

  /**
   * Identical to the fetch request plus the quiet flag; the push variant below follows the same
   * pattern.
   */
  private CommandPacket buildFetchQuietRequest() throws TranslatorException {
    final CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(COMMAND_FETCH);
    builder.addArgument(toUnixPath(getDaemonDirectory()));
    builder.addFlag(ProcessOption.QUIET);
    return CommandPacket.create(builder.build());
  }

  private CommandPacket buildPushQuietRequest() throws TranslatorException {
    final CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(COMMAND_PUSH);
    builder.addArgument(toUnixPath(getDaemonDirectory()));
    builder.addFlag(ProcessOption.QUIET);
    return CommandPacket.create(builder.build());
  }

  /**
   * Connects to the address and port stored in the pid info with a one-second connect limit; IO
   * failures are rethrown as TranslatorException.
   */
  private DaemonConnection connect(PidInfo info, int waitForMsec) throws TranslatorException {
    try {
      Socket socket = createSocket(info.getPort(), info.getAddress(),
              CONNECT_TIMEOUT_MS, waitForMsec);
      return new DaemonConnection(socket);
    } catch (IOException e) {
      throw TranslatorException.create(e);
    }
  }

  /**
   * Holds the pid-file lock while it deletes a stale pid file and, when no valid info remains,
   * launches a daemon. It then connects and consumes the version greeting. On a connect or
   * greeting failure the opened connection is closed and the error is wrapped with the pid info.
   * The lock is released on every exit.
   */
  private DaemonConnection openConnection(int timeoutMsec) throws TranslatorException {
    ProcessLock lock = null;
    try {
      lock = getPidFile().lock();
      PidInfo info = readPidInfo();
      if (info.isValid() && !isAlive(info)) {
        getPidFile().delete();
        info = null;
      }
      if (info == null || !info.isValid()) {
        // launchDaemon waits for the new daemon's pid file and returns what it reads.
        info = launchDaemon(timeoutMsec);
      }
      if (info.isValid()) {
        getCheckpoint().checkCancelled();
        DaemonConnection connection = null;
        try {
          connection = connect(info, NO_WAIT);
          Environment env = readVersion(connection);
          if (env != null) {
            TranslatorLog.get().debug("Daemon version is '%s-%s'.", env.getVersion(), env.getBuildNumber());
          }
          return connection;
        } catch (TranslatorException error) {
          if (connection != null) {
            connection.close();
          }
          throw TranslatorException.create(error, "Failed to open connection to the daemon '%s'.", info);
        }
      }
      // Reached when even a fresh launch yields invalid pid info.
      throw TranslatorException.create("Failed to open connection to the daemon '%s'.", info);
    } finally {
      TranslatorLog.get().debug("About to release lock: %s", lock);
      if (lock != null) {
        lock.release();
      }
    }
  }

  /**
   * A process visible to the process manager counts as alive. If it is not visible and the pid
   * file records the current user name, it counts as dead. Otherwise liveness is decided over the
   * socket: a connection, a readable greeting and a sent test packet mean alive, and any failure
   * is logged and means dead.
   */
  private boolean isAlive(PidInfo info) throws TranslatorException {
    if (getProcessManager().isProcessRunning(info.getPid())) {
      return true;
    }

    final String username = info.getUserName();
    if (username != null) {
      if (username.equals(getProcessManager().getUserName())) {
        //this is not valid daemon
        TranslatorLog.get().debug("Daemon was launched on behalf of current user: %s", username);
        return false;
      }
    }

    // otherwise check the daemon by talking to it over its socket
    DaemonConnection connection = null;
    try {
      connection = connect(info, NO_WAIT);
      if (connection != null) {
        readVersion(connection);
        ping(connection);
        return true;
      }
    } catch (TranslatorException error) {
      TranslatorLog.get().error(error, "Failed to open connection to daemon: %s", info);
    } finally {
      if (connection != null) {
        try {
          connection.close();
        } catch (Throwable error) {
          TranslatorLog.get().error(error);
        }
      }
    }
    return false;
  }

  /**
   * Sends a test command without waiting for any reply.
   */
  private void ping(DaemonConnection connection) throws TranslatorException {
    final CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(COMMAND_TEST);
    connection.send(CommandPacket.create(builder.build()));
  }

  /**
   * address holds raw IP bytes as InetAddress.getByAddress expects: 4 for IPv4, 16 for IPv6.
   * readTimeoutMsec becomes SO_TIMEOUT and is set before connecting.
   */
  private Socket createSocket(int port, byte[] address,
                              int connectTimeoutMsec, int readTimeoutMsec) throws IOException {
    final Socket socket = new Socket();
    socket.setSoTimeout(readTimeoutMsec);
    socket.setReuseAddress(true);
    socket.connect(new InetSocketAddress(InetAddress.getByAddress(address),
            port), connectTimeoutMsec);
    return socket;
  }

  /**
   * Parses the first packet of a connection as the daemon's version environment; every caller
   * reads it before sending anything.
   */
  private Environment readVersion(DaemonConnection connection) throws TranslatorException {
    return Environment.parse(connection.receive());
  }

  /**
   * Deletes any old pid file, starts the daemon as a separate Java process in the repository
   * directory, and waits for its pid file until expiresAt. With timeoutMsec 0, expiresAt is now +
   * 600000 ms, and the same instant is passed to the daemon on its command line.
   */
  private PidInfo launchDaemon(int timeoutMsec) throws TranslatorException {
    getCheckpoint().checkCancelled();
    getPidFile().delete();
    final File directory = getDaemonDirectory();
    final String classpath = buildClasspath();
    if (timeoutMsec <= 0) {
      timeoutMsec = DEFAULT_LAUNCH_TIMEOUT_MS;
    }
    final long expiresAt = System.currentTimeMillis() + timeoutMsec;
    final CommandLineBuilder builder = new CommandLineBuilder();
    builder.setOption(SubGitDaemon.DIRECTORY_OPTION, getDaemonDirectory().getAbsolutePath());
    builder.setOption(SubGitDaemon.EXPIRATION_OPTION, String.valueOf(expiresAt));
    final CommandLine cmdLine = builder.build();
    final List<String> javaOptions = new ArrayList<String>();
    for (String option : getOptions().getJavaOptions()) {
      // Bare options become system properties: 'a=b' turns into '-Da=b', while '-Xmx1g' is kept as
      // it is.
      option = option.startsWith("-") ? option : "-D" + option;
      javaOptions.add(option);
    }
    TranslatorLog.get().debug("Launching daemon, classpath: %s\n" +
                    "java options: %s\n" +
                    "working directory: %s\n" +
                    "launch timeout: %s\n" +
                    "arguments: %s",
            classpath, javaOptions, directory, timeoutMsec, cmdLine);
    if (!getProcessManager().launchJavaProcess(directory, javaOptions, SubGitDaemon.class, cmdLine.toArguments(), classpath)) {
      throw TranslatorException.create("Failed to launch daemon process.");
    }
    getCheckpoint().checkCancelled();
    return getPidFile().waitForDaemon(expiresAt, getCheckpoint());
  }

  /**
   * Built from the installation path in the daemon settings and the repository directory.
   */
  private String buildClasspath() {
    String basePath = getConfig().getDaemonSettings().getInstallationPath();
    return ClasspathBuilder.create(getDaemonDirectory(), basePath).build();
  }


  /**
   * Reads the text at index path {1, 0} of the packet. Blank text becomes null; null and non-blank
   * text are returned unchanged.
   */
  private static String extractError(CommandPacket packet) {
    final String message = packet.getText(new int[]{1, 0});
    return message == null || !message.trim().isEmpty() ? message : null;
  }

  /**
   * Same extraction as extractError, used for WARNING replies.
   */
  private static String extractWarning(CommandPacket packet) {
    final String message = packet.getText(new int[]{1, 0});
    return message == null || !message.trim().isEmpty() ? message : null;
  }

  private SyncOptions getProcessManager() {
    return processManager;
  }

  private RepositoryConfig getConfig() {
    return config;
  }

  /**
   * Read from the loaded configuration on each call.
   */
  private DaemonSettings getOptions() {
    return getConfig().getDaemonSettings();
  }

  /**
   * Created once, on first use, from the configured pid-file location.
   */
  private PidFileManager getPidFile() throws TranslatorException {
    if (pidFile == null) {
      pidFile = new PidFileManager(getOptions().getPidFileLocation());
    }
    return pidFile;
  }

  /**
   * Reads the pid file and logs what was found together with the file path.
   */
  private PidInfo readPidInfo() throws TranslatorException {
    PidInfo info = getPidFile().read();
    TranslatorLog.get().debug("Daemon info %s from file '%s'", info, getPidFile().getFile());
    return info;
  }

  private File getDaemonDirectory() {
    return getDirectory().getRepositoryDir();
  }

  private RepositoryLayout getDirectory() {
    return directory;
  }

  private SyncPolicy getCheckpoint() {
    return checkpoint;
  }

  private String getClientName() {
    return clientName;
  }
}
