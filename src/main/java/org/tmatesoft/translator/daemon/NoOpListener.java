/*
 * Listener whose four callbacks all do nothing; TranslationListener.NO_OP holds a shared instance
 * for callers that need a listener but want no output.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.RevisionMapping;
import org.tmatesoft.translator.sync.SyncDirection;

/**
 * No-op listener, does nothing.
 *
 */
final class NoOpListener implements TranslationListener {

  @Override
  public void onTranslationStart(SyncDirection direction) {
  }

  @Override
  public void onTranslationEnd(SyncDirection direction) {
  }

  @Override
  public void onProgress(long elapsed) {
  }

  @Override
  public void onRevisionTranslated(RevisionMapping record) {
  }
}
