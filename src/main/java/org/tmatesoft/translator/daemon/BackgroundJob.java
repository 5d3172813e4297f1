package org.tmatesoft.translator.daemon;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.tmatesoft.translator.sync.SyncDirection;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Fetches, then pushes the given branches: null means all, an empty list none.
 */
class BackgroundJob extends TranslationCallable {

  private final List branches;

  BackgroundJob(SyncDaemonThread translator, List branches, BlockingQueue<SyncEvent> queue) {
    super(translator, queue);
    this.branches = branches;
  }

  @Override
  public Void call() throws TranslatorException {
    final TranslationEventListener listener = new TranslationEventListener(this);
    emit(SyncEvent.create(EventType.TRANSLATION_STARTED, SyncDirection.SVN_TO_GIT));
    translator.repository.fetch(listener);
    emit(SyncEvent.create(EventType.TRANSLATION_FINISHED, SyncDirection.SVN_TO_GIT));
    if (branches == null || !branches.isEmpty()) {
      emit(SyncEvent.create(EventType.TRANSLATION_STARTED, SyncDirection.GIT_TO_SVN));
      translator.repository.push(listener, branches);
      emit(SyncEvent.create(EventType.TRANSLATION_FINISHED, SyncDirection.GIT_TO_SVN));
    }
    return null;
  }
}
