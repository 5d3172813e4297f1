/*
 * Kinds of SyncEvent: one translated revision, a direction starting, or a direction finishing.
 */
package org.tmatesoft.translator.daemon;

enum EventType {
  REPOSITORY_EVENT, TRANSLATION_STARTED, TRANSLATION_FINISHED
}
