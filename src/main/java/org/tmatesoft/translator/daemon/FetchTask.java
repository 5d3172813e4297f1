/*
 * Daemon task that runs a quiet fetch for one repository, handing the work to the daemon's sync
 * task either queued or awaited, depending on the request arguments.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.JobDefinition;
import org.tmatesoft.translator.process.JobDefinitions;
import org.tmatesoft.translator.process.ProcessOption;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.RepositoryLayouts;
import org.tmatesoft.translator.repository.RepositorySyncTask;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchTask extends AbstractTask {

  /**
   * The command line this task answers to: the fetch command with the quiet flag.
   */
  static final CommandLine FETCH_REQUEST = new CommandLineBuilder().setCommand("fetch")
      .addFlag(ProcessOption.QUIET).build();

  /**
   * Binds that command line to FetchArgs and FetchTask in one job definition.
   */
  public static JobDefinition createDescriptor() {
    return JobDefinitions.create(FETCH_REQUEST, FetchArgs.class, FetchTask.class);
  }

  public FetchTask(TranslatorContext ctx, FetchArgs args) {
    super(ctx, args);
  }

  /**
   * The arguments must be FetchArgs; the repository opened is the directory they carry.
   */
  @Override
  protected RepositoryLayout openRepository() {
    return RepositoryLayouts.open(((FetchArgs) getConfig()).getDirectory());
  }

  @Override
  public void execute() throws TranslatorException {
    TranslatorLog.get().info("Running fetch command.");
    FetchArgs opts = (FetchArgs) getConfig();
    RepositorySyncTask task = getDaemon().getSyncTask();
    // Async requests call fetchAsync on the created process; all others call fetch.
    if (opts.isAsync()) {
      createProcess(task).fetchAsync(getContext());
    } else {
      createProcess(task).fetch(getContext());
    }
  }
}
