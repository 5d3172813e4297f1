package app.svn.edit;

import app.error.EditException;
import app.model.CommitHash;
import app.model.RepoNode;
import app.svn.BranchSource;
import app.svn.ObjectStore;
import app.svn.PathUtil;
import app.svn.RevisionContext;
import app.svn.tree.PathFrame;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Edits a node's tree through the edit driver. The node's root frame opens from the branch's commit at the base
 * revision, from the copy source's commit for a branch made by copying, or empty for a new branch; directories
 * become frames, file texts and properties go to the current frame's selected entry. The commit that follows has
 * the commit the frame opened from as its parent (for a new branch, the branch's latest commit, if any).
 */
class PlainFetch extends EditorBase implements DeltaDriver {

    private final ParentEditor parent;
    private final BranchSource source;
    protected RevisionContext revisionContext;
    protected CommitHash firstParent;
    protected CommitHash secondParent;
    private ByteArrayOutputStream text;

    PlainFetch(ParentEditor parent, ObjectStore store, BranchSource source, String authorEncoding) {
        super(null);
        this.parent = parent;
        this.source = source;
    }

    public void setRevisionContext(RevisionContext revisionContext) {
        this.revisionContext = revisionContext;
    }

    public void startEdit(RepoNode node, String copyFromPath, long copyFromRevision) throws EditException {
        final RepoNode from = copyFromPath == null ? null : source.getConfig().getLayout().find(copyFromPath);
        if (from == null) {
            startEditAt(node, -1);
            firstParent = commitAt(node, revisionContext.getRevision() - 1);
        } else {
            startEditAt(from, copyFromRevision);
        }
    }

    public void startEditAt(RepoNode node, long baseRevision) throws EditException {
        parent.getDriver().reset();
        parent.getDriver().openNode(node, baseRevision, node, baseRevision);
        firstParent = commitAt(node, baseRevision);
        secondParent = null;
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws EditException {
        frame().remove(PathUtil.lastSegment(path));
        parent.getDriver().openPath(PathUtil.lastSegment(path));
    }

    public void openDir(String path, long baseRevision) throws EditException {
        parent.getDriver().openPath(PathUtil.lastSegment(path));
    }

    public void closeDir() throws EditException {
        parent.getDriver().closeFrame();
    }

    public void deleteEntry(String path, long revision) throws EditException {
        frame().remove(PathUtil.lastSegment(path));
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws EditException {
        frame().remove(PathUtil.lastSegment(path));
        frame().select(PathUtil.lastSegment(path));
        frame().getState().setFile(true);
    }

    public void openFile(String path, long baseRevision) throws EditException {
        frame().select(PathUtil.lastSegment(path));
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws EditException {
        frame().changeProperty(name, value);
    }

    public void applyTextDelta(String path, String baseChecksum) {
        text = new ByteArrayOutputStream();
    }

    /**
     * The window carries the file's full text.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow window) {
        text.writeBytes(window.getData());
        return null;
    }

    public void textDeltaEnd(String path) throws EditException {
        frame().applyText(text.toByteArray());
        text = null;
    }

    public CommitHash getFirstParent() {
        return firstParent;
    }

    public CommitHash getSecondParent() {
        return secondParent;
    }

    public List<CommitHash> getParents() {
        final List<CommitHash> parents = new ArrayList<CommitHash>();
        if (firstParent != null) {
            parents.add(firstParent);
        }
        return parents;
    }

    protected CommitHash commitAt(RepoNode node, long revision) throws EditException {
        return source.branch(node.getRef()).commitAt(revision);
    }

    private PathFrame frame() {
        return (PathFrame) parent.getDriver().peekFrame();
    }
}
