/*
 * Wraps a JGit ObjectId as a value: equality, hash and text all come from that id.
 */
package app.model;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;

/**
 * The id of a Git object (commit, tree, blob or tag), compared by value.
 */
public class CommitHash {

    private final ObjectId id;

    private CommitHash(ObjectId id) {
        this.id = id;
    }

    public static CommitHash fromId(ObjectId id) {
        // Null maps to null, so a lookup that may find nothing passes straight through.
        return id == null ? null : new CommitHash(id.copy());
    }

    /**
     * Throws NullPointerException when the hash is null.
     */
    public static AnyObjectId toObjectId(CommitHash hash) {
        return hash.id;
    }

    public ObjectId getObjectId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CommitHash && ((CommitHash) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // name() gives the id's 40-character hex form.
        return id.name();
    }
}
