/*
 * Runs a deferred command for a CommandSession, then lowers the session's active command count and
 * asks it to check for idleness.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.TranslatorLog;

/**
 * Deferred command handler.
 *
 */
class AsyncCommandRunnable implements Runnable {

  final CommandSession owner;
  final Runnable delegate;

  AsyncCommandRunnable(CommandSession owner, Runnable delegate) {
    this.owner = owner;
    this.delegate = delegate;
  }

  public void run() {
    try {
      delegate.run();
    } catch (Throwable error) {
      TranslatorLog.getLogger().error(error);
    } finally {
      // Done in finally so a throwing delegate still gives back its count.
      int n = owner.activeCommands.decrementAndGet();
      TranslatorLog.getLogger().info("Async command completed, commands remains: %s.", n);
      owner.checkIdle(false);
    }
  }

}
