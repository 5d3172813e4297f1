/*
 * Defines a "test" job whose task does nothing: createDaemonTest pairs the command-line descriptor
 * with DaemonTestConfig and this class, execute is empty, no version checker is offered and any
 * attempt to open a repository fails.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.svn.SvnLayout;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Daemon test job; its repository is never available.
 *
 */
public class DaemonTestTask extends AbstractTask {

  private static final String TEST_NAME = "test";

  private static final org.tmatesoft.translator.process.CommandLine descriptor =
    new org.tmatesoft.translator.process.CommandLineBuilder()
      .setCommand(TEST_NAME)
      .build();

  public static org.tmatesoft.translator.process.JobDefinition createDaemonTest() {
    return org.tmatesoft.translator.process.JobDefinitions.create(descriptor, DaemonTestConfig.class, DaemonTestTask.class);
  }

  /**
   * Creates job.
   *
   * @param context context
   * @param config config
   */
  public DaemonTestTask(TranslatorContext context, DaemonTestConfig config) {
    super(context, config);
  }

  @Override
  public void execute() {
  }

  @Override
  public LatestVersionChecker getVersionTask() {
    // Null means this job has no latest version check.
    return null;
  }

  /**
   * Fails with message.
   */
  @Override
  protected SvnLayout openRepository() throws TranslatorException {
    // Always throws, so any code path that needs a repository ends with this error.
    throw TranslatorException.create("Repository is not available for daemon test");
  }
}
