package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.RepositoryLayout;
import org.tmatesoft.translator.sync.RepositoryLayoutFactory;

/**
 * Generic task.
 *
 */
public abstract class AbstractRepositoryTask extends AbstractTask {

  /**
   * Creates repository task.
   *
   * @param context daemon context
   * @param config job config
   */
  protected AbstractRepositoryTask(TranslatorContext context, RepositoryConfig config) {
    super(context, config);
  }

  /**
   * @return repository layout
   */
  @Override
  protected RepositoryLayout openRepository() {
    // The cast relies on the constructor taking only a RepositoryConfig; a new layout is built
    // from its location on every call.
    return RepositoryLayoutFactory.create(((RepositoryConfig) getConfig()).getRepositoryLocation());
  }

}
