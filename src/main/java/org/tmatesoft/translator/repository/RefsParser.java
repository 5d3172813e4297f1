package org.tmatesoft.translator.repository;

import app.svn.PostFetchHook;

import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reads the refs of a Git repository before a fetch changes them.
 */
public class RefsParser {

    public static PostFetchHook parse(Repository repository) throws TranslatorException {
        throw new UnsupportedOperationException("joined with the fetch pipeline");
    }
}
