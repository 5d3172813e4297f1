/*
 * Every method forwards its arguments unchanged to the delegate given at construction and does
 * nothing when that delegate is null. The two methods with results, closeEdit and textDeltaChunk,
 * return null in that case. A subclass overrides only the calls it handles and inherits forwarding
 * for the rest. PlainFetch passes a null delegate, so the calls it leaves alone, such as
 * finishEdit, flush and closeEdit, are dropped. No call order is checked here; each call simply
 * goes to the delegate, if there is one.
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
 * Passes every edit to a delegate editor (none: the edits are dropped); subclasses override what they handle.
 */
public abstract class EditorBase implements Editor {

    /**
     * Fixed at construction and never reassigned, so whether edits are forwarded or dropped is
     * decided once per editor and every method makes the same null check.
     */
    private final Editor delegate;

    protected EditorBase(Editor delegate) {
        this.delegate = delegate;
    }

    /**
     * The copy source is passed on as given; PlainFetch overrides this to pick the node to open
     * from that copy source.
     */
    public void startEdit(RepoNode node, String copyFromPath, long copyFromRevision) throws EditException {
        if (delegate != null) {
            delegate.startEdit(node, copyFromPath, copyFromRevision);
        }
    }

    public void startEditAt(RepoNode node, long baseRevision) throws EditException, SVNException {
        if (delegate != null) {
            delegate.startEditAt(node, baseRevision);
        }
    }

    public void finishEdit() throws EditException {
        if (delegate != null) {
            delegate.finishEdit();
        }
    }

    public void finishEntry(RepoNode node) throws EditException {
        if (delegate != null) {
            delegate.finishEntry(node);
        }
    }

    public void flush() throws EditException {
        if (delegate != null) {
            delegate.flush();
        }
    }

    /**
     * RevisionReplay.replay calls targetRevision, openRoot, the directory and file calls, closeDir
     * and then closeEdit, and this class passes each one through in the order it arrives.
     */
    public void targetRevision(long revision) throws RevisionException, SVNException {
        if (delegate != null) {
            delegate.targetRevision(revision);
        }
    }

    public void openRoot(long baseRevision) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.openRoot(baseRevision);
        }
    }

    /**
     * The revision is passed through untouched; RevisionReplay sends the one before the revision
     * being replayed.
     */
    public void deleteEntry(String path, long revision) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.deleteEntry(path, revision);
        }
    }

    public void absentDir(String path) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.absentDir(path);
        }
    }

    public void absentFile(String path) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.absentFile(path);
        }
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.addDir(path, copyFromPath, copyFromRevision);
        }
    }

    public void openDir(String path, long baseRevision) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.openDir(path, baseRevision);
        }
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.changeDirProperty(name, value);
        }
    }

    public void closeDir() throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.closeDir();
        }
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.addFile(path, copyFromPath, copyFromRevision);
        }
    }

    public void openFile(String path, long baseRevision) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.openFile(path, baseRevision);
        }
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.changeFileProperty(path, name, value);
        }
    }

    public void closeFile(String path, String textChecksum) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.closeFile(path, textChecksum);
        }
    }

    /**
     * With no delegate, no commit info exists and null is returned, so a caller must allow for
     * null; RevisionReplay.replay ignores the result.
     */
    public SVNCommitInfo closeEdit() throws EditException, IOException, SVNException {
        return delegate == null ? null : delegate.closeEdit();
    }

    public void abortEdit() throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.abortEdit();
        }
    }

    /**
     * RevisionReplay sends a file's text as applyTextDelta, then exactly one textDeltaChunk
     * holding the full text, then textDeltaEnd, and all three reach the delegate in that order.
     */
    public void applyTextDelta(String path, String baseChecksum) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.applyTextDelta(path, baseChecksum);
        }
    }

    /**
     * Null is also what PlainFetch returns after buffering the window, so callers in this chain
     * must not expect a stream back.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow window) throws EditException, IOException, SVNException {
        return delegate == null ? null : delegate.textDeltaChunk(path, window);
    }

    public void textDeltaEnd(String path) throws EditException, IOException, SVNException {
        if (delegate != null) {
            delegate.textDeltaEnd(path);
        }
    }
}
