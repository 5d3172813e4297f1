package app.model;

import app.error.RevisionException;
import app.svn.DebugLog;

/**
 * Watches an edit: stops it when its thread is interrupted and logs each recorded step.
 */
public class EditGuard {

    public void check() throws RevisionException {
        if (Thread.currentThread().isInterrupted()) {
            throw new RevisionException("Edit interrupted");
        }
    }

    public void record(long revision, String path, boolean tracked, EditAction action, long fileNo) {
        DebugLog.get().debug("r" + revision + " " + action + " " + path + (tracked ? "" : " (not tracked)") + " #" + fileNo);
    }
}
