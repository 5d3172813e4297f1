package org.tmatesoft.translator.util;

/**
 * What this installation is called and which version it is.
 */
public class Environment {

    private static final Environment CURRENT = new Environment(
            Environment.class.getPackage().getImplementationVersion() == null
                    ? "1.0.0" : Environment.class.getPackage().getImplementationVersion(), "1");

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
