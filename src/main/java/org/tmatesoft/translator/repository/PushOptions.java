package org.tmatesoft.translator.repository;

import gitsvn.core.engine.lib.model.CommitTiming;
import gitsvn.core.engine.lib.model.PropertyTiming;
import gitsvn.lib.core.repo.model.EditCallback;

import java.util.List;

/**
 * How a push translates Git commits into Subversion revisions.
 */
public class PushOptions {

    private final List refs;
    private final EditCallback callback;

    /**
     * refs: the refs to push, null for all; the flags, timings, mode and batch size are the
     * defaults every push runs with.
     */
    public PushOptions(List refs, boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g,
                       CommitTiming commitTiming, PropertyTiming propertyTiming, EditCallback callback,
                       MetadataMode metadataMode, int batchSize, boolean h, boolean i) {
        this.refs = refs;
        this.callback = callback;
    }

    public EditCallback getCallback() {
        return callback;
    }
}
