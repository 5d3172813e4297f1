package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

/**
 * How the background daemon of a repository is started and found, as the configuration gives it.
 */
public class DaemonSettings {

  private final int launchTimeout;
  private final List<String> javaOptions;
  private final File pidFileLocation;
  private final String installationPath;

  public DaemonSettings(int launchTimeout, List<String> javaOptions, File pidFileLocation, String installationPath) {
    this.launchTimeout = launchTimeout;
    this.javaOptions = javaOptions;
    this.pidFileLocation = pidFileLocation;
    this.installationPath = installationPath;
  }

  /**
   * Milliseconds to wait for a connection to a starting daemon.
   */
  public int getLaunchTimeout() {
    return launchTimeout;
  }

  public List<String> getJavaOptions() {
    return javaOptions;
  }

  public File getPidFileLocation() {
    return pidFileLocation;
  }

  /**
   * The directory the daemon's classpath is built from; null for the running program's classpath.
   */
  public String getInstallationPath() {
    return installationPath;
  }
}
