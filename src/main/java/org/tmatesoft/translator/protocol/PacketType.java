package org.tmatesoft.translator.protocol;

/**
 * Kind of a packet: a request, the daemon's version, a reply or a progress message.
 */
public enum PacketType {
    COMMAND, VERSION, OK, MESSAGE, WARNING, ERROR, SKIP
}
