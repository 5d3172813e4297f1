package org.tmatesoft.translator.util;

/**
 * An operation did not complete for a reason the user can act on; reported as a warning.
 */
public class WarningException extends TranslatorException {

    public WarningException(String message) {
        super(message, null);
    }
}
