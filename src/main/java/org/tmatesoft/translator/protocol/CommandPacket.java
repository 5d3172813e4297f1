package org.tmatesoft.translator.protocol;

import java.util.Arrays;
import java.util.List;

import org.tmatesoft.translator.process.CommandLine;

/**
 * A packet of the daemon protocol: a type, a name (the command of a request, empty otherwise) and
 * a list of texts (the arguments of a request, the text of a reply or message).
 */
public class CommandPacket {

    private final PacketType type;
    private final String name;
    private final String[] texts;

    public CommandPacket(PacketType type, String name, String[] texts) {
        this.type = type;
        this.name = name == null ? "" : name;
        this.texts = texts == null ? new String[0] : texts;
    }

    public static CommandPacket create(String name, String[] arguments) {
        return new CommandPacket(PacketType.COMMAND, name, arguments);
    }

    public static CommandPacket create(CommandLine commandLine) {
        final List<String> arguments = commandLine.toArguments();
        return create(commandLine.getCommand(), arguments.toArray(new String[0]));
    }

    public static CommandPacket create(PacketType type, String[] texts) {
        return new CommandPacket(type, null, texts);
    }

    public PacketType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String[] getTexts() {
        return texts;
    }

    /**
     * Reads the nested list [name, [texts...]]: {0} is the name, {1, i} the i-th text; any other
     * path gives null.
     */
    public String getText(int[] path) {
        if (path.length == 1 && path[0] == 0) {
            return name;
        }
        if (path.length == 2 && path[0] == 1 && path[1] >= 0 && path[1] < texts.length) {
            return texts[path[1]];
        }
        return null;
    }

    @Override
    public String toString() {
        return type + " " + name + " " + Arrays.toString(texts);
    }
}
