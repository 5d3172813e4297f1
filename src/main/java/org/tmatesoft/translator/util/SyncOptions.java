package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

    public boolean isProcessRunning(int pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * Kills the process and waits up to five seconds for it to end; true once it is gone.
     */
    public boolean killProcess(int pid) {
        final ProcessHandle process = ProcessHandle.of(pid).orElse(null);
        if (process == null) {
            return true;
        }
        process.destroyForcibly();
        try {
            process.onExit().get(5, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            return !process.isAlive();
        }
    }

    public String getUserName() {
        return System.getProperty("user.name");
    }

    /**
     * Starts the main class in a new Java process that outlives this one; its output is dropped.
     */
    public boolean launchJavaProcess(File workingDir, List<String> javaOptions, Class<?> mainClass,
                                     List<String> arguments, String classpath) {
        final List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(javaOptions);
        command.add("-cp");
        command.add(classpath);
        command.add(mainClass.getName());
        command.addAll(arguments);
        try {
            new ProcessBuilder(command).directory(workingDir).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectErrorStream(true).start();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
