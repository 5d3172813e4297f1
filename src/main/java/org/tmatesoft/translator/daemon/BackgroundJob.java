package org.tmatesoft.translator.daemon;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.tmatesoft.translator.sync.SyncDirection;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Fetches, then pushes unless the list of branches is empty.
 */
class BackgroundJob extends TranslationCallable {

  private final List branches;

  BackgroundJob(SyncDaemonThread translator, List branches, BlockingQueue<SyncEvent> queue) {
    super(translator, queue);
    this.branches = branches;
  }

  /**
   * The push is TranslationCallable's: a push takes every mapped ref, whichever branches are named.
   */
  @Override
  public Void call() throws TranslatorException {
    emit(SyncEvent.create(EventType.TRANSLATION_STARTED, SyncDirection.SVN_TO_GIT));
    translator.repository.fetch(new TranslationEventListener(this));
    emit(SyncEvent.create(EventType.TRANSLATION_FINISHED, SyncDirection.SVN_TO_GIT));
    return branches == null || !branches.isEmpty() ? super.call() : null;
  }
}
