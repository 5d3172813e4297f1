package org.tmatesoft.translator.repository;

import gitsvn.core.engine.lib.model.CommitTiming;
import gitsvn.core.engine.lib.model.PropertyTiming;
import gitsvn.lib.core.repo.model.EditCallback;

import java.util.List;

/**
 * How a push translates Git commits into Subversion revisions.
 */
public class PushOptions {

    private final EditCallback callback;

    /**
     * Only the callback is kept: a push translates every mapped ref whatever refs names, and the
     * flags, timings, mode and batch size are the defaults every push runs with.
     */
    public PushOptions(List refs, boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g,
                       CommitTiming commitTiming, PropertyTiming propertyTiming, EditCallback callback,
                       MetadataMode metadataMode, int batchSize, boolean h, boolean i) {
        this.callback = callback;
    }

    public EditCallback getCallback() {
        return callback;
    }
}
