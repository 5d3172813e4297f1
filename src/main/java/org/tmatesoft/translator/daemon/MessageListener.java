package org.tmatesoft.translator.daemon;

/**
 * Receives the progress lines that the daemon sends while a command runs.
 */
public interface MessageListener {

  void onMessage(String message);
}
