package org.tmatesoft.translator.util;

/**
 * Failure to set up or run a synchronization.
 */
public class SyncException extends TranslatorException {

    public SyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
