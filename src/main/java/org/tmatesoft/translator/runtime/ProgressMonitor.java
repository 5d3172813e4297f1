/*
 * Every step is a default no-op, so an implementation overrides only the steps it reports.
 */
package org.tmatesoft.translator.runtime;

import org.tmatesoft.translator.util.ConfigUpdateException;

/**
 * Told of each step of a daemon shutdown; every step is ignored unless overridden.
 */
public interface ProgressMonitor {

    /**
     * Overrides nothing, so it reports no step.
     */
    ProgressMonitor NONE = new ProgressMonitor() {
    };

    /**
     * The same instance as NONE, so comparing the two with == cannot tell them apart.
     */
    ProgressMonitor DEFAULT = NONE;

    default void shutdownStarted() {
    }

    default void daemonNotRunning(int pid) {
    }

    default void shutdownRequested(int pid) {
    }

    default void waitingForShutdown(int pid, long interval) {
    }

    default void shutdownTimeout(int pid) {
    }

    default void shutdownCompleted(int pid) {
    }

    default void shutdownFailed(int pid, ConfigUpdateException error) {
    }

    default void shutdownFinished() {
    }

    default void processKilled(int pid) {
    }

    default void killFailed(int pid) {
    }
}
