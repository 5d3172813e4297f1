package app.svn.edit;

/**
 * Marks an editor that completes the edits of a fetch.
 */
public interface EditCallbacks {
}
