package app.svn.edit;

import app.model.RepoNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks its entry filters whether a path of a node is skipped, and counts the open levels of a skipped subtree.
 */
public class SkipTracker {

    private final List<EntryFilter> filters = new ArrayList<EntryFilter>();
    private int depth;

    public void add(EntryFilter filter) {
        filters.add(filter);
    }

    public boolean isSkipping() {
        return depth > 0;
    }

    /**
     * @param path the path relative to the node's root; without a node nothing is skipped
     */
    public boolean shouldSkip(RepoNode node, String path, boolean file) {
        if (node == null) {
            return false;
        }
        for (EntryFilter filter : filters) {
            if (!filter.acceptPath(node, path, file)) {
                return true;
            }
        }
        return false;
    }

    public void enter() {
        depth++;
    }

    public void leave() {
        depth--;
    }

    public boolean matches(EntryFilter filter) {
        return filters.contains(filter);
    }
}
