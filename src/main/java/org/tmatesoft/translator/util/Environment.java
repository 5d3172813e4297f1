package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.protocol.CommandPacket;

/**
 * What this installation is called and which version it is.
 */
public class Environment {

    private static final Environment CURRENT = new Environment("1.0.0", "1");

    private final String version;
    private final String buildNumber;

    protected Environment(String version, String buildNumber) {
        this.version = version;
        this.buildNumber = buildNumber;
    }

    public static Environment current() {
        return CURRENT;
    }

    public static Environment getInstance() {
        return CURRENT;
    }

    /**
     * The version a daemon announces in its first packet: version and build number are its texts;
     * null without a packet or version.
     */
    public static Environment parse(CommandPacket packet) {
        if (packet == null || packet.getText(new int[]{1, 0}) == null) {
            return null;
        }
        return new Environment(packet.getText(new int[]{1, 0}), packet.getText(new int[]{1, 1}));
    }

    /**
     * Reads "version-build" from the address that the system property {@code <prefix>.versionUrl}
     * gives and, when save is set, keeps the text in the given file. Without the property, or when
     * the address cannot be read, this environment is returned.
     */
    public Environment fetchLatestVersion(File file, boolean save) {
        final String address = System.getProperty(getPrefix() + ".versionUrl");
        if (address == null) {
            return this;
        }
        try (InputStream in = new URL(address).openStream()) {
            final String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (save) {
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), text);
            }
            final int dash = text.lastIndexOf('-');
            return dash < 0 ? new Environment(text, "") : new Environment(text.substring(0, dash), text.substring(dash + 1));
        } catch (IOException e) {
            TranslatorLog.get().error(e);
            return this;
        }
    }

    /**
     * The prefix of this tool's Subversion properties and system properties.
     */
    public String getPrefix() {
        return "translator";
    }

    public String getPropertyPrefix() {
        return getPrefix();
    }

    /**
     * The command name this tool's messages tell the user to run.
     */
    public String getScriptName() {
        return "translator";
    }

    public String getScriptFileName() {
        return getScriptName();
    }

    public String getVersion() {
        return version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String toString() {
        return version + "-" + buildNumber;
    }
}
