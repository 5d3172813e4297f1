package org.tmatesoft.translator.util;

/**
 * The Subversion repository has revisions that are not translated yet, so a push must wait.
 */
public class OutOfDateException extends TranslatorException {

    public OutOfDateException(String message) {
        super(message, null);
    }
}
