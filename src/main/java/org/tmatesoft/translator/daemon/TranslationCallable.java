package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import org.tmatesoft.translator.sync.SyncDirection;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Callable for translation.
 *
 */
class TranslationCallable implements Callable<Void> {

  final SyncDaemonThread translator;
  private final BlockingQueue<SyncEvent> queue;

  TranslationCallable(SyncDaemonThread translator, BlockingQueue<SyncEvent> queue) {
    this.translator = translator;
    this.queue = queue;
  }

  final void emit(SyncEvent event) {
    // A null queue means nobody listens, and events are dropped.
    if (queue != null) {
      queue.add(event);
    }
  }

  public Void call() throws TranslatorException {
    TranslationEventListener listener = new TranslationEventListener(this);

    // Both events carry GIT_TO_SVN. If push throws, no finished event is sent and the
    // exception fails the future.
    emit(SyncEvent.create(EventType.TRANSLATION_STARTED, SyncDirection.GIT_TO_SVN));
    translator.repository.push(listener, null);
    emit(SyncEvent.create(EventType.TRANSLATION_FINISHED, SyncDirection.GIT_TO_SVN));
    return null;
  }
}
