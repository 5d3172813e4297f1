/*
 * Receives each step of a push's edit of a Subversion tree, with the editor in use and the path
 * the step touches. Directories and files each have open, add and close steps, and entries have a
 * delete step.
 */
package gitsvn.lib.core.repo.model;

import app.error.EditException;
import app.svn.edit.Editor;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

/**
 * Called while a push edits a Subversion tree, at each step with the editor and the path.
 */
public interface EditCallback {

    /**
     * Each step may throw EditException, IOException or SVNException, which go back to the code
     * driving the edit.
     */
    void openRoot(Editor editor, String path) throws EditException, IOException, SVNException;

    void openDir(Editor editor, String path) throws EditException, IOException, SVNException;

    void closeDir(Editor editor, String path) throws EditException, IOException, SVNException;

    void addDir(Editor editor, String path) throws EditException, IOException, SVNException;

    void deleteEntry(Editor editor, String path) throws EditException, IOException, SVNException;

    void addFile(Editor editor, String path) throws EditException, IOException, SVNException;

    void openFile(Editor editor, String path) throws EditException, IOException, SVNException;

    void closeFile(Editor editor, String path) throws EditException, IOException, SVNException;
}
