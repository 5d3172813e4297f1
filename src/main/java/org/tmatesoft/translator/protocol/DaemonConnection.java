package org.tmatesoft.translator.protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * One socket between client and daemon. A packet travels as its type, its name, the number of
 * texts and each text behind a flag that tells whether it is present.
 */
public class DaemonConnection {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public DaemonConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public synchronized void send(CommandPacket packet) throws TranslatorException {
        try {
            out.writeUTF(packet.getType().name());
            out.writeUTF(packet.getName());
            out.writeInt(packet.getTexts().length);
            for (String text : packet.getTexts()) {
                out.writeBoolean(text != null);
                if (text != null) {
                    out.writeUTF(text);
                }
            }
            out.flush();
        } catch (IOException e) {
            throw TranslatorException.create(e);
        }
    }

    /**
     * Returns null when the other side has closed the connection.
     */
    public CommandPacket receive() throws TranslatorException {
        try {
            final PacketType type = PacketType.valueOf(in.readUTF());
            final String name = in.readUTF();
            final String[] texts = new String[in.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readBoolean() ? in.readUTF() : null;
            }
            return new CommandPacket(type, name, texts);
        } catch (EOFException e) {
            return null;
        } catch (IOException e) {
            throw TranslatorException.create(e);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to do with a broken socket
        }
    }
}
