/*
 * Declares the calls of an edit drive, used both to build Git commits and to build Subversion
 * revisions. CommitReplay drives CommitEditor with the tree-level calls only, and SvnPush then
 * calls closeEdit. The tree methods may throw IOException and SVNException as well as
 * EditException.
 */
package app.svn.edit;

import app.error.EditException;
import app.error.RevisionException;
import app.model.RepoNode;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Receives the edits of a revision: node-level calls (startEdit ... finishEdit) around the tree edits of one
 * branch, in the order of a Subversion editor drive.
 */
public interface Editor {

    void startEdit(RepoNode node, String copyFromPath, long copyFromRevision) throws EditException;

    void startEditAt(RepoNode node, long baseRevision) throws EditException, SVNException;

    void finishEdit() throws EditException;

    void finishEntry(RepoNode node) throws EditException;

    void flush() throws EditException;

    void targetRevision(long revision) throws RevisionException, SVNException;

    /**
     * CommitReplay calls this first, with the last translated revision, which CommitEditor uses as
     * the commit's base.
     */
    void openRoot(long baseRevision) throws EditException, IOException, SVNException;

    void deleteEntry(String path, long revision) throws EditException, IOException, SVNException;

    void absentDir(String path) throws EditException, IOException, SVNException;

    void absentFile(String path) throws EditException, IOException, SVNException;

    void addDir(String path, String copyFromPath, long copyFromRevision) throws EditException, IOException, SVNException;

    void openDir(String path, long baseRevision) throws EditException, IOException, SVNException;

    /**
     * Takes no path: the property belongs to the directory most recently opened or added and not
     * yet closed.
     */
    void changeDirProperty(String name, SVNPropertyValue value) throws EditException, IOException, SVNException;

    /**
     * CommitReplay's last call closes the root that openRoot opened.
     */
    void closeDir() throws EditException, IOException, SVNException;

    void addFile(String path, String copyFromPath, long copyFromRevision) throws EditException, IOException, SVNException;

    void openFile(String path, long baseRevision) throws EditException, IOException, SVNException;

    void changeFileProperty(String path, String name, SVNPropertyValue value) throws EditException, IOException, SVNException;

    void closeFile(String path, String textChecksum) throws EditException, IOException, SVNException;

    /**
     * CommitEditor commits here and returns the new revision in the commit info.
     */
    SVNCommitInfo closeEdit() throws EditException, IOException, SVNException;

    void abortEdit() throws EditException, IOException, SVNException;

    /**
     * For one file, applyTextDelta, textDeltaChunk and textDeltaEnd come in that order;
     * CommitReplay sends a single chunk between them.
     */
    void applyTextDelta(String path, String baseChecksum) throws EditException, IOException, SVNException;

    /**
     * CommitEditor takes the window's data itself and returns null.
     */
    OutputStream textDeltaChunk(String path, SVNDiffWindow window) throws EditException, IOException, SVNException;

    void textDeltaEnd(String path) throws EditException, IOException, SVNException;
}
