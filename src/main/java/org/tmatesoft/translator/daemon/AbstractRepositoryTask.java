package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.RepositoryLayouts;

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
    return RepositoryLayouts.open(((RepositoryConfig) getConfig()).getRepositoryDir());
  }

}
