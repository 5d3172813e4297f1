/*
 * Hands the text of each packet the daemon sends to a MessageListener, so progress lines reach the
 * caller as they arrive.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.protocol.CommandPacket;
import org.tmatesoft.translator.protocol.PacketHandler;

class MessageForwarder implements PacketHandler {

  private final MessageListener listener;

  MessageForwarder(MessageListener listener) {
    this.listener = listener;
  }

  @Override
  public void handle(CommandPacket packet) {
    listener.onMessage(packet.getText(new int[]{1, 0}));
  }
}
