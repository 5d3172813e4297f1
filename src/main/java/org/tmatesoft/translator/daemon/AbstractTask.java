package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.RepositorySyncTask;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A daemon job built from a request: it runs in a context with the config made of the request.
 */
public abstract class AbstractTask {

  private final TranslatorContext context;
  private final Object config;

  protected AbstractTask(TranslatorContext context, Object config) {
    this.context = context;
    this.config = config;
  }

  public TranslatorContext getContext() {
    return context;
  }

  public Object getConfig() {
    return config;
  }

  public CommandSession getDaemon() {
    return context.getSession();
  }

  /**
   * The session's one sync process, started on first use.
   */
  protected TranslatorProcess createProcess(RepositorySyncTask task) {
    return getDaemon().getProcess(task);
  }

  protected abstract RepositoryLayout openRepository() throws TranslatorException;

  /**
   * Run by the session after the job; it keeps the latest available version in the repository's
   * temporary directory.
   */
  public LatestVersionChecker getVersionTask() throws TranslatorException {
    return new LatestVersionChecker(new File(openRepository().getTmpDir(), "latest-version"));
  }

  public abstract void execute() throws TranslatorException;
}
