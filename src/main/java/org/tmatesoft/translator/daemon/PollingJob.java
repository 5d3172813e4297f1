/*
 * A Callable that runs a fetch through the daemon thread's repository. A failure propagates as a
 * TranslatorException to whoever runs it, and on success it returns null.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.Callable;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * The periodic fetch; nobody listens to it.
 */
class PollingJob implements Callable<Void> {

  private final SyncDaemonThread translator;

  PollingJob(SyncDaemonThread translator) {
    this.translator = translator;
  }

  public Void call() throws TranslatorException {
    translator.repository.fetch(TranslationListener.NO_OP);
    return null;
  }
}
