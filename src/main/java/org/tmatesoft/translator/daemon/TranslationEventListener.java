/*
 * Adapts a TranslationCallable to SyncContext: each translated revision becomes a REPOSITORY_EVENT
 * passed to the job's emit.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.RevisionMapping;
import org.tmatesoft.translator.sync.SyncContext;

/**
 * Turns each translated revision into an event of its job.
 */
class TranslationEventListener implements SyncContext {

  private final TranslationCallable owner;

  TranslationEventListener(TranslationCallable owner) {
    this.owner = owner;
  }

  /**
   * Elapsed time is ignored; only translated revisions produce events.
   */
  @Override
  public void onProgress(long elapsed) {
  }

  @Override
  public void onRevisionTranslated(RevisionMapping mapping) {
    owner.emit(SyncEvent.create(EventType.REPOSITORY_EVENT, mapping));
  }
}
