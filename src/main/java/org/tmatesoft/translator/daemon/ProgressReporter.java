/*
 * Turns translation callbacks into MESSAGE packets sent over a daemon connection: one line when a
 * translation starts and one per translated revision, while the progress and end callbacks send
 * nothing.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.sync.RevisionMapping;
import org.tmatesoft.translator.sync.SyncDirection;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Translation progress reporter.
 *
 */
class ProgressReporter implements TranslationListener {

  final CommandSession owner;
  final org.tmatesoft.translator.protocol.DaemonConnection sink;

  ProgressReporter(CommandSession owner, org.tmatesoft.translator.protocol.DaemonConnection sink) {
    this.owner = owner;
    this.sink = sink;
  }

  @Override
  public void onProgress(long elapsed) {
  }

  @Override
  public void onRevisionTranslated(RevisionMapping record) {
    // Indented by four spaces; TranslationRecord.parse trims its input, so a client can parse this
    // line back into a record.
    sendMessage(sink, "    " + TranslationRecord.fromRecord(record));
  }

  @Override
  public void onTranslationStart(SyncDirection direction) {
    // Any direction other than GIT_TO_SVN gets the SVN-to-Git text.
    sendMessage(sink, direction == SyncDirection.GIT_TO_SVN ?
      "  translating Git commits to SVN revisions..." :
      "  translating SVN revisions to Git commits..."
    );
  }

  @Override
  public void onTranslationEnd(SyncDirection direction) {
  }

  /**
   * Send failures are logged and swallowed, so a TranslatorException from the connection does not
   * reach the translation that calls this listener.
   */
  private void sendMessage(org.tmatesoft.translator.protocol.DaemonConnection sink, String message) {
    org.tmatesoft.translator.protocol.CommandPacket packet = org.tmatesoft.translator.protocol.CommandPacket.create(org.tmatesoft.translator.protocol.PacketType.MESSAGE, new String[]{message});
    try {
      sink.send(packet);
    } catch (TranslatorException error) {
      TranslatorLog.getLogger().error(error, "Unable to send progress packet " + packet);
    }
  }

}
