package org.tmatesoft.translator.daemon;

/**
 * Configuration of the daemon test job.
 *
 */
public class DaemonTestConfig implements org.tmatesoft.translator.process.JobConfig {

  /**
   * The settings are ignored; the test job has no configuration.
   */
  public DaemonTestConfig(org.tmatesoft.translator.process.CommandLine request) {
  }

  @Override
  public String getName() {
    return "test";
  }
}
