package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Tells long operations when to stop: the default policy stops once the running thread is
 * interrupted.
 */
public class SyncPolicy {

    public static final SyncPolicy DEFAULT = new SyncPolicy();

    public void checkCancelled() throws TranslatorException {
        if (Thread.currentThread().isInterrupted()) {
            throw TranslatorException.create("Operation cancelled.");
        }
    }
}
