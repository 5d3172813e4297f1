package gitsvn.core.engine.lib.model;

/**
 * When a pushed commit's mapping is recorded: after the Subversion transaction is committed.
 */
public enum CommitTiming {
    AFTER_TRANSACTION
}
