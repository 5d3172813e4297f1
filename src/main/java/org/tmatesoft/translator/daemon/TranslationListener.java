package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.SyncContext;
import org.tmatesoft.translator.sync.SyncDirection;

/**
 * Synchronisation listener.
 *
 */
public interface TranslationListener extends SyncContext {

  /**
   * Shared stateless instance; pass it instead of null when no callbacks are needed.
   */
  public static final TranslationListener NO_OP = new NoOpListener();

  /**
   * Called on synchronisation start.
   *
   * @param direction sync direction
   */
  void onTranslationStart(SyncDirection direction);

  /**
   * Called on synchronisation end.
   *
   * @param direction sync direction
   */
  void onTranslationEnd(SyncDirection direction);

}
