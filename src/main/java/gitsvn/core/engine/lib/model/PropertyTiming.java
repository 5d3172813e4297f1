package gitsvn.core.engine.lib.model;

/**
 * When a pushed commit's revision properties are set: after the Subversion transaction is committed.
 */
public enum PropertyTiming {
    AFTER_TRANSACTION
}
