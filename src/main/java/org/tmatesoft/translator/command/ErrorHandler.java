package org.tmatesoft.translator.command;

import org.tmatesoft.translator.log.TranslatorLog;

/**
 * Takes the errors of a step that goes on after a failure; DEFAULT logs them.
 */
public interface ErrorHandler {

    ErrorHandler DEFAULT = error -> TranslatorLog.getInstance().error(error);

    void handleError(Throwable error);
}
