/*
 * Holds one directory as NodeStates in a map keyed by decoded name, loaded once from the Git tree
 * given at construction, or left empty without one, and written back as a new tree object. Select
 * picks a stored entry or a new pending one that is only stored by setState or flush. OpenChild
 * builds a separate RootEditor from the selected entry's id, so this directory's tree reflects a
 * child's edits only once that entry gets a new id. Every method that reads or changes entries
 * calls prepare first.
 */
package app.svn.tree;

import app.error.EditException;
import app.model.CommitHash;
import app.model.NodeState;
import app.svn.ObjectStore;
import app.valsavo.PathEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * A directory held in memory, read from a Git tree on first use and written back as one. Entry names go through
 * the store's path encoder; a file with svn:executable gets the executable mode and back.
 */
public class RootEditor implements EditFrame {

    private static final String EXECUTABLE = "svn:executable";

    private final ObjectStore store;
    /**
     * Null stands for an empty directory, and prepare then leaves the map empty.
     */
    private final CommitHash tree;
    /**
     * Null until prepare runs; after that the map is created exactly once.
     */
    private Map<String, NodeState> entries;
    /**
     * May hold a pending state that is not in entries until setState or flush stores it.
     */
    private NodeState selected;

    public RootEditor(ObjectStore store, CommitHash tree) {
        this.store = store;
        this.tree = tree;
    }

    public static EditFrame createEmpty(ObjectStore store) {
        return new RootEditor(store, null);
    }

    /**
     * Returns at once after the first call, so repeated calls never reread the tree or discard
     * edits. The map is created before the null-tree check, so an empty frame still has one.
     */
    public void prepare() throws EditException {
        if (entries != null) {
            return;
        }
        entries = new HashMap<String, NodeState>();
        if (tree == null) {
            return;
        }
        final PathEncoder encoder = store.getPathEncoder();
        try (ObjectReader reader = store.getReader(); TreeWalk walk = new TreeWalk(reader)) {
            walk.addTree(tree.getObjectId());
            while (walk.next()) {
                final NodeState state = new NodeState();
                state.setName(encoder.decode(walk.getRawPath()));
                state.setId(CommitHash.fromId(walk.getObjectId(0)));
                state.setFile(walk.getFileMode(0) != FileMode.TREE);
                if (walk.getFileMode(0) == FileMode.EXECUTABLE_FILE) {
                    state.getProperties().put(EXECUTABLE, SVNPropertyValue.create("*"));
                }
                entries.put(state.getName(), state);
            }
        } catch (IOException e) {
            throw EditException.wrap(e);
        }
    }

    public void select(String name) throws EditException {
        prepare();
        // A name that is not stored gets a state with no id, and writeTree skips it until it is
        // given an id.
        selected = entries.get(name);
        if (selected == null) {
            selected = new NodeState();
            selected.setName(name);
            selected.setPending(true);
        }
    }

    public NodeState getState() {
        return selected;
    }

    public void flush() throws EditException {
        setState(selected);
    }

    public EditFrame openChild() {
        // A selected entry without an id, such as a new directory, yields a frame over an empty
        // directory.
        return new RootEditor(store, selected.getId());
    }

    public CommitHash writeTree() throws EditException {
        prepare();
        final PathEncoder encoder = store.getPathEncoder();
        final List<Object[]> items = new ArrayList<Object[]>();
        for (NodeState state : entries.values()) {
            // An entry with no id or the empty tree's id is left out, so a directory left empty
            // disappears from its parent's tree.
            if (state.getId() != null && !state.getId().getObjectId().equals(Constants.EMPTY_TREE_ID)) {
                final FileMode mode = !state.isFile() ? FileMode.TREE
                        : state.getProperties().containsKey(EXECUTABLE) ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
                final byte[] name = encoder.encode(state.getName());
                // Git orders entries by name, a directory as if its name ended in '/'.
                final byte[] key = Arrays.copyOf(name, name.length + (state.isFile() ? 0 : 1));
                if (!state.isFile()) {
                    key[name.length] = '/';
                }
                // Each item holds the sort key, the encoded name, the mode and the id.
                items.add(new Object[] {key, name, mode, state.getId()});
            }
        }
        // Bytes compare unsigned, as Git orders them. For example, a file "a.txt" (0x2E after "a")
        // sorts before a directory "a", whose key is "a/" (0x2F).
        items.sort((a, b) -> Arrays.compareUnsigned((byte[]) a[0], (byte[]) b[0]));
        final TreeFormatter formatter = new TreeFormatter();
        for (Object[] item : items) {
            formatter.append((byte[]) item[1], (FileMode) item[2], ((CommitHash) item[3]).getObjectId());
        }
        // With no entries left, the formatter's output is empty and the result is the empty tree.
        return store.insert(Constants.OBJ_TREE, formatter.toByteArray());
    }

    public void setState(NodeState state) throws EditException {
        prepare();
        // Storing a state clears its pending flag and replaces any entry with the same name.
        state.setPending(false);
        entries.put(state.getName(), state);
        selected = state;
    }

    public void remove(String name) throws EditException {
        prepare();
        // The selection is left as it is, so a later flush of a removed, still-selected entry
        // stores it again.
        entries.remove(name);
    }
}
