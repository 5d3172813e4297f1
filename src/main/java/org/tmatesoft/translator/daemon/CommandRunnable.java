/*
 * Handles one command packet on a session, then, in finally, lowers the active command count,
 * closes the connection and asks the session to check for idleness.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.TranslatorLog;

/**
 * Command handler.
 *
 */
class CommandRunnable implements Runnable {

  final CommandSession owner;
  final org.tmatesoft.translator.protocol.DaemonConnection sink;
  final org.tmatesoft.translator.protocol.CommandPacket packet;

  CommandRunnable(CommandSession owner, org.tmatesoft.translator.protocol.DaemonConnection sink, org.tmatesoft.translator.protocol.CommandPacket packet) {
    this.owner = owner;
    this.sink = sink;
    this.packet = packet;
  }

  public void run() {
    try {
      // Exceptions are not caught here; the cleanup still runs before they propagate.
      owner.handleCommand(sink, packet);
    } finally {
      int n = owner.activeCommands.decrementAndGet();
      TranslatorLog.getLogger().info("Command completed, commands running: %s.", n);
      sink.close();
      owner.checkIdle(false);
    }
  }

}
