package app.svn;

import app.model.RepoNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.Constants;

/**
 * The branch layout parsed from mappings such as "trunk:refs/heads/master" or "branches/*:refs/heads/*": a '*' is
 * one path segment, the last on both sides. Earlier mappings win.
 */
public class EntryLookup {

    private final List<RepoNode> mappings = new ArrayList<RepoNode>();

    public EntryLookup(List<String> mappings) {
        for (String mapping : mappings) {
            if (mapping != null && !mapping.isEmpty()) {
                final int colon = mapping.lastIndexOf(':');
                this.mappings.add(new RepoNode(PathUtil.normalize(mapping.substring(0, colon)), mapping.substring(colon + 1).trim()));
            }
        }
    }

    /**
     * The branch whose root is exactly the path, or null.
     */
    public RepoNode find(String path) {
        final RepoNode node = findNode(path);
        return node != null && node.getPath().equals(path) ? node : null;
    }

    /**
     * The branch that contains the path (its root or anything below), or null.
     */
    public RepoNode findNode(String path) {
        for (RepoNode mapping : mappings) {
            if (mapping.contains(path)) {
                return mapping.branchOf(path);
            }
        }
        return null;
    }

    /**
     * The branch that a Git ref maps to, or null.
     */
    public RepoNode findRef(String ref) {
        for (RepoNode mapping : mappings) {
            final RepoNode node = mapping.branchOfRef(ref);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * The mapping whose branches become Git tags (its ref is under refs/tags/), or null.
     */
    public RepoNode getCurrentBranch() {
        for (RepoNode mapping : mappings) {
            if (mapping.getRef().startsWith(Constants.R_TAGS)) {
                return mapping;
            }
        }
        return null;
    }
}
