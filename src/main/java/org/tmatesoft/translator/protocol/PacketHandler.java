package org.tmatesoft.translator.protocol;

/**
 * Receives the MESSAGE packets that arrive while a command runs.
 */
public interface PacketHandler {

    void handle(CommandPacket packet);
}
