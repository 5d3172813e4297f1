package app.svn.edit;

import app.error.EditException;
import app.model.ReceivedFileStats;
import app.svn.EntryLookup;
import app.svn.NodeInfo;
import app.svn.PathUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Replays one revision into an editor as a Subversion editor drive. The log entry's changed paths below the
 * translated URL become PathEditNodes, with their parent directories opened, and are replayed as a tree: deletions
 * first, then each entry in path order. File texts and properties are read through the repository session. A copy
 * keeps its source only when a branch root is copied from a branch root; any other copy is replayed as the plain
 * addition of everything it holds at this revision.
 */
public class RevisionReplay {

    private static final String EXECUTABLE = "svn:executable";

    private final SVNRepository svn;
    private final EntryLookup layout;
    private final long revision;
    private final Map<String, Set<PathEditNode>> children = new HashMap<String, Set<PathEditNode>>();
    private final Map<String, List<String>> deletions = new HashMap<String, List<String>>();
    private final Set<String> texts = new HashSet<String>();
    private final Set<String> properties = new HashSet<String>();
    private final Map<String, NodeInfo> changes = new HashMap<String, NodeInfo>();

    /**
     * @param prefix the translated URL's path in the repository, "" or starting with '/'
     */
    public RevisionReplay(SVNRepository svn, EntryLookup layout, String prefix, SVNLogEntry entry) throws SVNException {
        this.svn = svn;
        this.layout = layout;
        this.revision = entry.getRevision();
        for (SVNLogEntryPath changed : entry.getChangedPaths()) {
            final String path = relative(prefix, changed.getPath());
            if (path == null || path.isEmpty()) {
                continue;
            }
            changes.put(path, new NodeInfo(changed.isDirectory(), changed.getType()));
            if (changed.getType() == 'D' || changed.getType() == 'R') {
                addParents(path);
                deletions.computeIfAbsent(PathUtil.parent(path), key -> new ArrayList<String>()).add(path);
            }
            final String copyPath = relative(prefix, changed.getCopyPath());
            if (changed.getType() == 'M') {
                add(path, !changed.isDirectory(), false, null, -1, changed.isTextModified(), changed.isPropertiesModified());
            } else if (changed.getType() != 'D' && changed.getCopyPath() != null
                    && (copyPath == null || layout.find(path) == null || layout.find(copyPath) == null)) {
                add(path, !changed.isDirectory(), true, null, -1, true, true);
                if (changed.isDirectory()) {
                    for (Map.Entry<String, Boolean> item : svn.list(path, revision).entrySet()) {
                        add(PathUtil.join(path, item.getKey()), !item.getValue(), true, null, -1, true, true);
                    }
                }
            } else if (changed.getType() != 'D') {
                add(path, !changed.isDirectory(), true, copyPath, changed.getCopyRevision(), true, changed.isPropertiesModified());
            }
        }
    }

    /**
     * The changed paths, relative to the translated URL.
     */
    public Map<String, NodeInfo> getChanges() {
        return changes;
    }

    public void replay(Editor editor, ReceivedFileStats stats) throws EditException, IOException, SVNException {
        editor.targetRevision(revision);
        editor.openRoot(revision - 1);
        replayDir(editor, "", stats);
        editor.closeDir();
        editor.closeEdit();
    }

    private void replayDir(Editor editor, String dir, ReceivedFileStats stats) throws EditException, IOException, SVNException {
        for (String path : deletions.getOrDefault(dir, Collections.<String>emptyList())) {
            editor.deleteEntry(path, revision - 1);
        }
        for (PathEditNode node : children.getOrDefault(dir, Collections.<PathEditNode>emptySet())) {
            node.applyOpen(editor, revision - 1);
            if (node.isDirectory()) {
                replayDir(editor, node.getPath(), stats);
            } else if (layout.findNode(node.getPath()) != null) {
                sendFile(editor, node.getPath(), stats);
            }
            node.closeEntry(editor, null);
        }
    }

    private void sendFile(Editor editor, String path, ReceivedFileStats stats) throws EditException, IOException, SVNException {
        if (properties.contains(path)) {
            final Map<String, String> values = svn.getProperties(path, revision);
            for (Map.Entry<String, String> value : values.entrySet()) {
                editor.changeFileProperty(path, value.getKey(), SVNPropertyValue.create(value.getValue()));
            }
            if (!values.containsKey(EXECUTABLE)) {
                editor.changeFileProperty(path, EXECUTABLE, null);
            }
        }
        if (texts.contains(path)) {
            stats.received();
            editor.applyTextDelta(path, null);
            editor.textDeltaChunk(path, new SVNDiffWindow(svn.getFile(path, revision)));
            editor.textDeltaEnd(path);
        }
    }

    /**
     * Adds the node; an addition replaces an earlier open of the path, an open never replaces anything.
     */
    private void add(String path, boolean file, boolean add, String copyPath, long copyRevision, boolean text, boolean props) {
        final Set<PathEditNode> siblings = addParents(path);
        final PathEditNode node = new PathEditNode(path, file, add, copyPath, copyRevision);
        if (add) {
            siblings.remove(node);
        }
        siblings.add(node);
        if (text && file) {
            texts.add(path);
        }
        if (props && file) {
            properties.add(path);
        }
    }

    /**
     * Opens the path's parent directories that have no node yet; returns the parent's set of children.
     */
    private Set<PathEditNode> addParents(String path) {
        final String parent = PathUtil.parent(path);
        if (!parent.isEmpty()) {
            addParents(parent).add(new PathEditNode(parent, false, false, null, -1));
        }
        return children.computeIfAbsent(parent, key -> new TreeSet<PathEditNode>());
    }

    private static String relative(String prefix, String path) {
        if (path == null) {
            return null;
        }
        if (path.equals(prefix)) {
            return "";
        }
        return path.startsWith(prefix + "/") ? path.substring(prefix.length() + 1) : null;
    }
}
