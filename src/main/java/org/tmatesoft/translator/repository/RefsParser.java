/*
 * Snapshots the name and object id of every ref before a fetch and returns a hook that logs each
 * fetched commit as a move of its ref. The snapshot map is shared with the hook, and each fetched
 * call updates it.
 */
package org.tmatesoft.translator.repository;

import app.model.CommitHash;
import app.model.RepoNode;
import app.svn.PostFetchHook;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reads the refs of a Git repository before a fetch, so that the fetch can log where each ref moved.
 */
public class RefsParser {

    public static PostFetchHook parse(Repository repository) throws TranslatorException {
        // Ref name to object id; fetched overwrites entries, so a ref moved twice logs its second
        // move from the first fetched commit.
        final Map<String, ObjectId> before = new HashMap<String, ObjectId>();
        try {
            for (Ref ref : repository.getRefDatabase().getRefs()) {
                before.put(ref.getName(), ref.getObjectId());
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
        return new PostFetchHook() {
            public CommitHash lookup(RepoNode node, long revision) {
                // No node resolves to an existing commit here.
                return null;
            }

            public void fetched(CommitHash commit, RepoNode node, long revision) {
                // put returns the previous id; null means no such ref existed, logged as "(new)".
                // Example: main at a, commit b fetched in r5 logs "r5: main a -> b".
                final ObjectId old = before.put(node.getRef(), commit.getObjectId());
                TranslatorLog.getInstance().logFormat("r%d: %s %s -> %s", revision, node.getRef(),
                        old == null ? "(new)" : old.name(), commit.getObjectId().name());
            }
        };
    }
}
