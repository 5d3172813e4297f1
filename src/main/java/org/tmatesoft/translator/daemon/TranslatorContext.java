package org.tmatesoft.translator.daemon;

/**
 * What a command runs with: the session that received it and the listener its progress goes to.
 */
public class TranslatorContext {

  private final CommandSession session;
  private final TranslationListener listener;

  public TranslatorContext(CommandSession session, TranslationListener listener) {
    this.session = session;
    this.listener = listener;
  }

  public CommandSession getSession() {
    return session;
  }

  public TranslationListener getTranslationListener() {
    return listener;
  }
}
