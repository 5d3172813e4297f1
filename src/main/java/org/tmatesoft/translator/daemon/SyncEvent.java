package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.RevisionMapping;
import org.tmatesoft.translator.sync.SyncDirection;

/**
 * What a sync job reports to the thread that waits for it: a translated revision, or the start or
 * end of a direction.
 */
class SyncEvent {

  final EventType type;
  final RevisionMapping repositoryEvent;
  final SyncDirection translation;

  private SyncEvent(EventType type, RevisionMapping repositoryEvent, SyncDirection translation) {
    this.type = type;
    this.repositoryEvent = repositoryEvent;
    this.translation = translation;
  }

  static SyncEvent create(EventType type, SyncDirection translation) {
    return new SyncEvent(type, null, translation);
  }

  static SyncEvent create(EventType type, RevisionMapping repositoryEvent) {
    return new SyncEvent(type, repositoryEvent, null);
  }
}
