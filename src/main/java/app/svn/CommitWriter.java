/*
 * Sets a commit builder's message, serializes the commit into the store as a commit object, and
 * logs the new id against its Subversion revision info.
 */
package app.svn;

import app.error.EditException;
import app.model.CommitHash;

import java.io.UnsupportedEncodingException;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;

/**
 * Writes commits into the store and logs which Subversion revision each one stands for.
 */
public class CommitWriter {

    private final ObjectStore store;

    CommitWriter(ObjectStore store) {
        this.store = store;
    }

    /**
     * Only writes a debug line; nothing is stored or kept.
     */
    public void register(CommitHash commit, CommitInfo info) {
        DebugLog.get().debug("commit " + commit + " is " + info);
    }

    public CommitHash write(CommitBuilder builder, String message, CommitInfo info) throws EditException {
        // The message must be set before build(), since later changes are not in the written
        // bytes.
        builder.setMessage(message);
        final CommitHash commit;
        try {
            // Goes through the store's inserter, so the commit can be read through the store's
            // reader at once but reaches the repository only when the store flushes.
            commit = store.insert(Constants.OBJ_COMMIT, builder.build());
        } catch (UnsupportedEncodingException e) {
            throw EditException.wrap(e);
        }
        register(commit, info);
        return commit;
    }
}
