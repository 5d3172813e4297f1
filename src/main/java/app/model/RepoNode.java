package app.model;

import app.svn.ChangeSet;
import app.svn.PathUtil;

/**
 * A branch of the layout: a Subversion path (relative to the translated URL) and the Git ref it maps to. A pattern
 * node, such as "branches/*" to "refs/heads/*", stands for every branch one segment below its parent path.
 */
public class RepoNode {

    private final String path;
    private final String ref;

    public RepoNode(String path, String ref) {
        this.path = path;
        this.ref = ref;
    }

    public String getPath() {
        return path;
    }

    public String getRef() {
        return ref;
    }

    public ChangeSet getChangeSet() {
        return ChangeSet.of(ref);
    }

    /**
     * True when the path is the root of a branch this node stands for, or lies below one.
     */
    public boolean contains(String path) {
        return rootOf(path) != null;
    }

    /**
     * The ref of the branch that contains the path; call only when contains(path) holds.
     */
    public String toRefName(String path) {
        return isPattern() ? ref.substring(0, ref.length() - 1) + PathUtil.lastSegment(rootOf(path)) : ref;
    }

    /**
     * The concrete branch that contains the path, or null.
     */
    public RepoNode branchOf(String path) {
        final String root = rootOf(path);
        return root == null ? null : new RepoNode(root, toRefName(path));
    }

    /**
     * The concrete branch that the ref maps to, or null.
     */
    public RepoNode branchOfRef(String refName) {
        if (!isPattern()) {
            return ref.equals(refName) ? this : null;
        }
        final String prefix = ref.substring(0, ref.length() - 1);
        final String name = refName.startsWith(prefix) ? refName.substring(prefix.length()) : "";
        return name.isEmpty() || name.indexOf('/') >= 0 ? null
                : new RepoNode(PathUtil.join(PathUtil.parent(path), name), refName);
    }

    /**
     * The path relative to this node's root ("" for the root); a path outside the node is returned as it is.
     */
    public String relativePath(String path) {
        if (path.equals(this.path)) {
            return "";
        }
        return this.path.isEmpty() ? path : path.startsWith(this.path + "/") ? path.substring(this.path.length() + 1) : path;
    }

    private boolean isPattern() {
        return path.equals("*") || path.endsWith("/*");
    }

    private String rootOf(String path) {
        if (!isPattern()) {
            return this.path.isEmpty() || path.equals(this.path) || path.startsWith(this.path + "/") ? this.path : null;
        }
        final String parent = PathUtil.parent(this.path);
        final String rest = parent.isEmpty() ? path : path.startsWith(parent + "/") ? path.substring(parent.length() + 1) : "";
        final int slash = rest.indexOf('/');
        return rest.isEmpty() ? null : PathUtil.join(parent, slash < 0 ? rest : rest.substring(0, slash));
    }

    @Override
    public String toString() {
        return path + ":" + ref;
    }
}
