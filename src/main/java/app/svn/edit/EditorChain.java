package app.svn.edit;

import app.svn.DebugLog;
import app.svn.EntryLookup;
import app.svn.PathUtil;
import app.model.EditAction;
import app.model.EditGuard;
import app.model.ReceivedFileStats;
import app.model.RepoNode;
import app.error.EditException;
import app.error.RevisionException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Editor chain that forwards edit calls to several editors.
 * Opening and editing calls go to every editor in the order they were added;
 * closing calls go to the final editors list, where insertEditor puts an
 * editor ahead of the last one added through addEditor.
 */
public class EditorChain implements Editor {
    /**
     * Every editor in editors is also in finalEditors; only the order can differ, so closing calls
     * still reach every editor.
     */
    private final List<Editor> editors;
    private final List<Editor> finalEditors;
    private final EditGuard guard;
    private final EntryLookup lookup;
    private final SkipTracker skipper;
    private ReceivedFileStats fileStats;
    private String currentPath;
    /**
     * The last revision passed to targetRevision; it is stamped on every guard record.
     */
    private long targetRev;
    private RepoNode currentNode;
    /**
     * Counts the directories forwarded below the node's own directory; zero means the next
     * closeDir closes the node itself.
     */
    private int depth;
    /**
     * The position in finalEditors where insertEditor puts editors; it stays -1 until the first
     * insertEditor after an addEditor.
     */
    private int insertIndex;
    private boolean rootOpened;

    public EditorChain(EntryLookup lookup, EditGuard guard, ReceivedFileStats fileStats) {
        this.guard = guard;
        this.fileStats = fileStats;
        editors = new ArrayList<Editor>();
        finalEditors = new ArrayList<Editor>();
        this.lookup = lookup;
        currentNode = null;
        depth = 0;
        insertIndex = -1;    // by default, elements are appended to the end
        rootOpened = false;
        skipper = new SkipTracker();
    }

    /**
     * Makes the node current, resets the relative path and passes the node
     * to all editors.
     *
     * @param node the node to enter
     * @param from the copy-from path, may be null
     * @param revision the copy-from revision
     */
    public void startEdit(final RepoNode node, final String from,
                          final long revision) throws EditException {
        guard.check();
        currentNode = node;
        depth = 0;
        currentPath = "";
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().startEdit(node, from, revision);
        }
    }

    /**
     * Same as startEdit, but passes a base revision to the editors.
     *
     * @param node the newly entered node
     * @param baseRevision a revision to use as a base
     */
    public void startEditAt(RepoNode node, long baseRevision) throws EditException, SVNException {
        guard.check();
        currentNode = node;
        depth = 0;
        currentPath = "";
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().startEditAt(node, baseRevision);
        }
    }

    /**
     * Finishes the current node on the final editors and clears it.
     */
    public void finishEdit() throws EditException {
        guard.check();
        for (Iterator<Editor> j = finalEditors.iterator(); j.hasNext(); ) {
            j.next().finishEdit();
        }
        currentPath = "";
        currentNode = null;
    }

    /**
     * Finishes the node on all editors and clears the current node.
     *
     * @param node the node to finish
     */
    public void finishEntry(RepoNode node) throws EditException {
        guard.check();
        for (Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().finishEntry(node);
        }
        currentPath = "";
        currentNode = null;
    }

    public void targetRevision(long revision) throws RevisionException, SVNException {
        guard.check();
        targetRev = revision;
        for (Iterator<Editor> iterator = editors.iterator(); iterator.hasNext(); ) {
            iterator.next().targetRevision(revision);
        }
    }

    /**
     * Enters the node found for the root path and forwards the call to the
     * editors. The first call enters the node without a base revision.
     * If no node is found for the root path, nothing happens.
     *
     * @param baseRevision Revision to start tracking from
     */
    public void openRoot(long baseRevision) throws EditException, IOException, SVNException {
        guard.check();
        final RepoNode node = lookup.find(""); // root path
        if (node == null) { // entering a non-tracked branch
            // Editors get no openRoot at all in this case, and the current node is left as it was.
            return;
        }
        // Only the first root opening after construction or setRootOpened(false) enters the node
        // without a base revision; later ones pass baseRevision.
        if (!rootOpened) {
            rootOpened = true;
            startEdit(node, null, -1);
        } else {
            startEditAt(node, baseRevision);
        }
        // Editors see openRoot after the node entry, so the node is already current for them.
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().openRoot(baseRevision);
        }
    }

    /**
     * Deletes the given path unless it is skipped. Without a current node,
     * a node found for the path is finished instead.
     *
     * @param path     path to delete
     * @param revision revision of the entry
     */
    public void deleteEntry(String path, long revision) throws EditException, IOException, SVNException {
        guard.check();
        // This is recorded before the skip checks, so skipped and untracked deletions are recorded
        // too; the flag tells whether a node was current.
        guard.record(targetRev, path, currentNode != null, EditAction.DELETE_ENTRY, fileStats.current());
        if (skipper.isSkipping() || skipper.shouldSkip(currentNode, PathUtil.join(currentPath, PathUtil.lastSegment(path)), false))
            return;
        if (currentNode == null) { // got a branch root?
            final RepoNode node = lookup.find(path);
            if (node != null) {
                // Deleting a tracked branch root finishes that node on every editor instead of
                // forwarding deleteEntry.
                finishEntry(node);
            }
            return;
        }
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().deleteEntry(path, revision);
        }
    }

    /**
     * Indicates that the given directory is marked absent by SVN; the call
     * is logged and forwarded to the editors.
     */
    public void absentDir(String path) throws EditException, IOException, SVNException {
        DebugLog.instance().debug("Absent dir: " + path);
        guard.check();
        // This is forwarded even with no current node or while skipping.
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().absentDir(path);
        }
    }

    /**
     * Indicates that the given file is marked absent by SVN; the call
     * is logged and forwarded to the editors.
     */
    public void absentFile(String path) throws EditException, IOException, SVNException {
        DebugLog.instance().debug("Absent file: " + path);
        guard.check();
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().absentFile(path);
        }
    }

    /**
     * Adds a directory; unless it is skipped, all the editors
     * receive the call.
     */
    public void addDir(String path, String copyFromPath, long copyFromRevision) throws EditException, IOException, SVNException {
        guard.check();
        if (currentNode == null) { // got a root of non-tracked branch
            final RepoNode node = lookup.find(path);
            guard.record(targetRev, path, node != null,
                    EditAction.ADD_DIR, fileStats.current());
            if (node != null) {
                // The directory itself becomes the entered node, so addDir is not forwarded and
                // depth stays zero; its closeDir finishes the node.
                startEdit(node, copyFromPath, copyFromRevision);
                depth = 0;
            }
            return;
        }
        if (copyFromPath != null) {
            DebugLog.instance().debug("addDir is called with path=" + path +
                    ", copyFromPath=" + copyFromPath +
                    ", copyFromRevision=" + copyFromRevision);
        }
        // currentPath grows even when the directory is skipped, so closeDir can always step back
        // to the parent.
        currentPath = PathUtil.join(currentPath, PathUtil.lastSegment(path));
        if (skipper.isSkipping() || skipper.shouldSkip(currentNode, currentPath, false)) {
            // Inside a skipped subtree every nested open is counted as well, so the leave calls in
            // closeDir and closeFile stay balanced; depth is left alone.
            skipper.enter();
            return;
        }
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().addDir(path, copyFromPath, copyFromRevision);
        }
        // Only forwarded directories are counted, matching the decrement in closeDir.
        ++depth;
    }

    /**
     * Opens directory with path given; behaves almost like addDir
     */
    public void openDir(String path, long baseRevision) throws EditException, IOException, SVNException {
        guard.check();
        if (currentNode == null) { // got a root of non-tracked branch
            final RepoNode node = lookup.find(path);
            guard.record(targetRev, path, node != null, EditAction.OPEN_DIR, fileStats.current());
            if (node != null) {
                // An opened branch root is entered with its base revision instead of forwarding
                // openDir.
                startEditAt(node, baseRevision);
                depth = 0;
            }
            return;
        }
        currentPath = PathUtil.join(currentPath, PathUtil.lastSegment(path));
        if (skipper.isSkipping() || skipper.shouldSkip(currentNode, currentPath, false)) {
            skipper.enter();
            return;
        }
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().openDir(path, baseRevision);
        }
        ++depth;
    }

    /**
     * Changes directory property; if skipper is on, do nothing. If
     * there is no current node, do nothing too. Otherwise notify
     * all the editors
     */
    public void changeDirProperty(String property, SVNPropertyValue value) throws EditException, IOException, SVNException {
        guard.check();
        if (currentNode == null) { // non-tracked
            return;
        }
        if (skipper.isSkipping() || skipper.shouldSkip(currentNode, currentPath, false))
            return;

        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().changeDirProperty(property, value);
        }
    }

    /**
     * Closes the current directory on the final editors; at depth zero
     * the node is finished instead.
     */
    public void closeDir() throws EditException, IOException, SVNException {
        guard.check();
        if (currentNode == null) { // non-tracked
            return;
        }
        // The path is shortened before the skip check so it stays in step with the extension made
        // on open.
        currentPath = PathUtil.parent(currentPath);
        if (skipper.isSkipping()) {
            skipper.leave();
            return;
        }
        // Depth zero means this closes the node's own directory. The node is finished on the final
        // editors and currentNode is cleared, so later calls are ignored until a node is entered
        // again.
        if (depth == 0) {
            finishEdit();
            return;
        }
        // Closing calls follow finalEditors order, where inserted editors close before the last
        // editor added through addEditor.
        for (final Iterator<Editor> i = finalEditors.iterator(); i.hasNext(); ) {
            i.next().closeDir();
        }
        --depth;
    }

    /**
     * Add plain file on a given path; forward it to editors
     */
    public void addFile(String path, String copyFromPath,
                        long copyFromRevision) throws EditException, IOException, SVNException {
        guard.check();
        // Untracked files are recorded as well, with the flag false.
        guard.record(targetRev, path, currentNode != null, EditAction.ADD_FILE, fileStats.current());
        if (currentNode == null)
            return;
        currentPath = PathUtil.join(currentPath, PathUtil.lastSegment(path));
        // true marks a file for the skip decision; a skipped file counts as one skipper level
        // until closeFile.
        if (skipper.isSkipping() || skipper.shouldSkip(currentNode, currentPath, true)) {
            skipper.enter();
            return;
        }
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().addFile(path, copyFromPath, copyFromRevision);
        }
    }

    /**
     * Open plain file for editing on a given path; forward it to editors
     */
    public void openFile(String path, long baseRevision) throws EditException, IOException, SVNException {
        guard.check();
        guard.record(targetRev, path, currentNode != null, EditAction.OPEN_FILE, fileStats.current());
        if (currentNode == null)
            return;
        currentPath = PathUtil.join(currentPath, PathUtil.lastSegment(path));
        if (skipper.isSkipping() || skipper.shouldSkip(currentNode, currentPath, true)) {
            skipper.enter();
            return;
        }
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().openFile(path, baseRevision);
        }
    }

    /**
     * Change some property and forward it to editors
     */
    public void changeFileProperty(String path, String property, SVNPropertyValue value) throws EditException, IOException, SVNException {
        guard.check();
        guard.record(targetRev, path, currentNode != null,
                EditAction.CHANGE_FILE_PROPERTY, fileStats.current());
        if (currentNode == null) {
            return;
        }
        // The skip decision for a file is made in addFile or openFile; here only the running skip
        // state is checked.
        if (skipper.isSkipping()) {
            return;
        }
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().changeFileProperty(path, property, value);
        }
    }

    /**
     * Close file - forward method call to the final editors
     */
    public void closeFile(String path, String textChecksum) throws EditException, IOException, SVNException {
        guard.check();
        if (currentNode == null) { // non-tracked
            return;
        }
        // The file name was appended in addFile or openFile, so dropping it returns to the
        // directory path.
        currentPath = PathUtil.parent(currentPath);
        if (skipper.isSkipping()) {
            skipper.leave();
            return;
        }
        for (final Iterator<Editor> i = finalEditors.iterator(); i.hasNext(); ) {
            i.next().closeFile(path, textChecksum);
        }
    }

    /**
     * Closes the edit on the final editors.
     *
     * @return the last non-null commit info
     */
    public SVNCommitInfo closeEdit() throws EditException, IOException, SVNException {
        guard.check();
        SVNCommitInfo info = null;
        // Every final editor is closed; a later non-null result replaces an earlier one.
        for (final Iterator<Editor> i = finalEditors.iterator(); i.hasNext(); ) {
            final SVNCommitInfo newInfo = i.next().closeEdit();
            if (newInfo != null) {
                info = newInfo;
            }
        }
        return info;
    }

    /**
     * Abort edit driver; just pass this method to editors...
     */
    public void abortEdit() throws EditException, IOException, SVNException {
        guard.check();
        // Abort goes to the editors in the order they were added, not through finalEditors.
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().abortEdit();
        }
    }

    /**
     * Apply text delta; unless skipped, notify editors
     */
    public void applyTextDelta(final String path, final String baseChecksum) throws EditException, IOException, SVNException {
        guard.check();
        guard.record(targetRev, path, currentNode != null,
                EditAction.APPLY_TEXT_DELTA, fileStats.current());
        if (currentNode == null)
            return;
        if (skipper.isSkipping()) {
            return;
        }
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().applyTextDelta(path, baseChecksum);
        }
    }

    /**
     * Forward received text delta further and return the last non-null
     * output stream of the editors
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow textDelta) throws EditException, IOException, SVNException {
        guard.check();
        if (currentNode == null) { // non-tracked
            return null;
        }
        if (skipper.isSkipping()) {
            return null;
        }
        // Only the last non-null stream is returned; streams from earlier editors do not reach the
        // caller.
        OutputStream out = null;
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            final OutputStream o = i.next().textDeltaChunk(path, textDelta);
            if (o != null) {
                out = o;
            }
        }
        return out;
    }

    /**
     * Call textDeltaEnd method on each editor
     */
    public void textDeltaEnd(String path) throws EditException, IOException, SVNException {
        guard.check();
        if (currentNode == null) { // non-tracked
            return;
        }
        if (skipper.isSkipping()) {
            return;
        }
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().textDeltaEnd(path);
        }
    }

    /**
     * Flush all pending operations of the editors
     */
    public void flush() throws EditException {
        // No guard check and no current-node or skip test here; every editor is flushed.
        for (final Iterator<Editor> i = editors.iterator(); i.hasNext(); ) {
            i.next().flush();
        }
    }

    public void setRootOpened(boolean rootOpened) {
        this.rootOpened = rootOpened;
    }

    public RepoNode getCurrentNode() {
        return currentNode;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public boolean matches(EntryFilter filter) {
        return skipper.matches(filter);
    }

    public SkipTracker getSkipper() {
        return skipper;
    }

    public void addEditor(Editor editor) {
        editors.add(editor);
        finalEditors.add(editor); // append to the end by default
        // The next insertEditor computes its position relative to this editor.
        insertIndex = -1; // reset the index
    }

    /**
     * Example: with final editors [A, B], inserting C gives [A, C, B], and then inserting D gives
     * [A, D, C, B].
     */
    public void insertEditor(Editor editor) {
        editors.add(editor);
        // With no final editors the editor is just appended and insertIndex stays -1, so the next
        // insert goes to index 0, ahead of it.
        if (finalEditors.size() == 0) {
            finalEditors.add(editor);
        } else {
            if (insertIndex == -1) { // index not set yet
                // The index is fixed once and not advanced, so each later insert lands ahead of
                // the earlier ones.
                insertIndex = finalEditors.size() - 1;
            }
            finalEditors.add(insertIndex, editor);
        }
    }
}
