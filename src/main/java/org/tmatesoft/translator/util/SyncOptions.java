package org.tmatesoft.translator.util;

/**
 * Options of a sync run. The default options start the background daemon on the first install
 * unless the system property {@code <prefix>.daemon} is false.
 */
public class SyncOptions {

    private final boolean daemonEnabled;

    protected SyncOptions(boolean daemonEnabled) {
        this.daemonEnabled = daemonEnabled;
    }

    public static SyncOptions getDefault() {
        return new SyncOptions(!"false".equals(System.getProperty(Environment.current().getPrefix() + ".daemon")));
    }

    public boolean isDaemonEnabled() {
        return daemonEnabled;
    }

    /**
     * Large files are kept in Git as they are; no LFS pointers are written.
     */
    public boolean isLfsEnabled() {
        return false;
    }
}
