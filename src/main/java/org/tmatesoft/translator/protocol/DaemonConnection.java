package org.tmatesoft.translator.protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * One socket between client and daemon. A packet travels as the type's name, the name, the
 * number of texts and each text as a presence flag plus length-prefixed UTF-8 bytes.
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
                    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(bytes.length);
                    out.write(bytes);
                }
            }
            out.flush();
        } catch (IOException e) {
            throw TranslatorException.create(e);
        }
    }

    /**
     * Returns null when the other side has closed the connection before a packet.
     */
    public CommandPacket receive() throws TranslatorException {
        final String type;
        try {
            type = in.readUTF();
        } catch (EOFException e) {
            return null;
        } catch (IOException e) {
            throw TranslatorException.create(e);
        }
        try {
            final String name = in.readUTF();
            final String[] texts = new String[in.readInt()];
            for (int i = 0; i < texts.length; i++) {
                if (in.readBoolean()) {
                    final byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    texts[i] = new String(bytes, StandardCharsets.UTF_8);
                }
            }
            return new CommandPacket(PacketType.valueOf(type), name, texts);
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
