package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.daemon.CommandSession;
import org.tmatesoft.translator.daemon.TranslatorProcess;
import org.tmatesoft.translator.sync.SyncContext;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Keeps a configured repository in step with its Subversion repository, on request.
 */
public interface RepositorySyncTask {

    File getDirectory();

    /**
     * The daemon's process that runs this task's fetches and pushes for the session.
     */
    TranslatorProcess createProcess(CommandSession session);

    /**
     * Translates new Subversion revisions into Git commits.
     */
    void fetch(SyncContext context) throws TranslatorException;

    /**
     * Translates new Git commits of the mapped refs into Subversion revisions; refs does not narrow them.
     */
    void push(SyncContext context, List refs) throws TranslatorException;
}
