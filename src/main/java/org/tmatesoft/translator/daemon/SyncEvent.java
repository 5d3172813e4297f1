package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.RevisionMapping;
import org.tmatesoft.translator.sync.SyncDirection;

/**
 * What a sync job reports to the thread that waits for it: a translated revision, or the start or
 * end of a direction.
 */
class SyncEvent {

  final EventType type;
  final RevisionMapping mapping;
  final SyncDirection direction;

  private SyncEvent(EventType type, RevisionMapping mapping, SyncDirection direction) {
    this.type = type;
    this.mapping = mapping;
    this.direction = direction;
  }

  static SyncEvent create(EventType type, SyncDirection direction) {
    return new SyncEvent(type, null, direction);
  }

  static SyncEvent create(EventType type, RevisionMapping mapping) {
    return new SyncEvent(type, mapping, null);
  }
}
