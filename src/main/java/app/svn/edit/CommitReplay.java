package app.svn.edit;

import app.drarerix.PropertyProvider;
import app.error.EditException;
import app.model.NodeState;
import app.svn.ObjectStore;
import app.svn.PathUtil;
import gitsvn.lib.core.repo.model.EditCallback;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.NameConflictTreeWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Replays the change between two Git trees of a branch into an editor as a Subversion editor drive: each changed
 * entry becomes a PathEditNode (a deleted entry a deleteEntry), in the trees' order, and the edit callback hears of
 * every step. An added file gets the properties that the property provider gives, starting from svn:executable for
 * an executable file; a changed executable bit sets or deletes svn:executable.
 */
public class CommitReplay {

    private static final String EXECUTABLE = "svn:executable";

    private final ObjectStore store;
    private final ObjectReader reader;
    private final PropertyProvider properties;
    private final EditCallback callback;

    public CommitReplay(ObjectStore store, ObjectReader reader, PropertyProvider properties, EditCallback callback) {
        this.store = store;
        this.reader = reader;
        this.properties = properties;
        this.callback = callback;
    }

    /**
     * Drives the editor from the root to the branch and replays the change from parentTree (null: nothing) to
     * tree there. A new branch is added, as a copy of copyPath at copyRevision when copyPath is not null. The
     * caller closes the edit.
     */
    public void replay(Editor editor, long baseRevision, String branch, boolean add, String copyPath, long copyRevision,
            AnyObjectId parentTree, AnyObjectId tree) throws EditException, IOException, SVNException {
        editor.openRoot(baseRevision);
        callback.openRoot(editor, "");
        final List<String> segments = PathUtil.split(branch);
        String path = "";
        for (int i = 0; i < segments.size(); i++) {
            path = PathUtil.join(path, segments.get(i));
            final boolean last = i == segments.size() - 1;
            open(editor, new PathEditNode(path, false, add && last, last ? copyPath : null, last ? copyRevision : -1),
                    add && last, baseRevision);
        }
        replayDir(editor, branch, parentTree, tree, baseRevision);
        for (; !path.isEmpty(); path = PathUtil.parent(path)) {
            close(editor, new PathEditNode(path, false, false, null, -1));
        }
        editor.closeDir();
    }

    private void replayDir(Editor editor, String dir, AnyObjectId oldTree, AnyObjectId newTree, long baseRevision)
            throws EditException, IOException, SVNException {
        try (NameConflictTreeWalk walk = new NameConflictTreeWalk(reader)) {
            if (oldTree == null) {
                walk.addTree(new EmptyTreeIterator());
            } else {
                walk.addTree(oldTree);
            }
            walk.addTree(newTree);
            while (walk.next()) {
                final FileMode oldMode = walk.getFileMode(0);
                final FileMode newMode = walk.getFileMode(1);
                if (walk.idEqual(0, 1) && oldMode == newMode) {
                    continue;
                }
                final String path = PathUtil.join(dir, store.getPathEncoder().decode(walk.getRawPath()));
                final boolean add = oldMode == FileMode.MISSING || (oldMode == FileMode.TREE) != (newMode == FileMode.TREE);
                if (oldMode != FileMode.MISSING && (add || newMode == FileMode.MISSING)) {
                    editor.deleteEntry(path, baseRevision);
                    callback.deleteEntry(editor, path);
                }
                if (newMode == FileMode.MISSING) {
                    continue;
                }
                final PathEditNode node = new PathEditNode(path, newMode != FileMode.TREE, add, null, -1);
                open(editor, node, add, baseRevision);
                if (node.isDirectory()) {
                    replayDir(editor, path, add ? null : walk.getObjectId(0), walk.getObjectId(1), baseRevision);
                } else {
                    sendFile(editor, path, add ? null : oldMode, newMode, add || !walk.idEqual(0, 1) ? walk.getObjectId(1) : null);
                }
                close(editor, node);
            }
        }
    }

    /**
     * Sends the properties of an added file (oldMode null) or the change of its executable bit, and the text
     * when there is a new one.
     */
    private void sendFile(Editor editor, String path, FileMode oldMode, FileMode newMode, ObjectId text)
            throws EditException, IOException, SVNException {
        final SVNPropertyValue executable = newMode == FileMode.EXECUTABLE_FILE ? SVNPropertyValue.create("*") : null;
        if (oldMode == null) {
            final NodeState state = new NodeState();
            if (executable != null) {
                state.getProperties().put(EXECUTABLE, executable);
            }
            for (Object entry : properties.getProperties(store, path, state).entrySet()) {
                editor.changeFileProperty(path, (String) ((Map.Entry) entry).getKey(), (SVNPropertyValue) ((Map.Entry) entry).getValue());
            }
        } else if ((oldMode == FileMode.EXECUTABLE_FILE) != (executable != null)) {
            editor.changeFileProperty(path, EXECUTABLE, executable);
        }
        if (text != null) {
            editor.applyTextDelta(path, null);
            editor.textDeltaChunk(path, new SVNDiffWindow(reader.open(text).getBytes(Integer.MAX_VALUE)));
            editor.textDeltaEnd(path);
        }
    }

    private void open(Editor editor, PathEditNode node, boolean add, long baseRevision) throws EditException, IOException, SVNException {
        node.applyOpen(editor, baseRevision);
        if (node.isDirectory() && add) {
            callback.addDir(editor, node.getPath());
        } else if (node.isDirectory()) {
            callback.openDir(editor, node.getPath());
        } else if (add) {
            callback.addFile(editor, node.getPath());
        } else {
            callback.openFile(editor, node.getPath());
        }
    }

    private void close(Editor editor, PathEditNode node) throws EditException, IOException, SVNException {
        if (node.isDirectory()) {
            callback.closeDir(editor, node.getPath());
        } else {
            callback.closeFile(editor, node.getPath());
        }
        node.closeEntry(editor, null);
    }
}
