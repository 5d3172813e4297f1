package app.model;

/**
 * The kinds of edit that EditGuard records.
 */
public enum EditAction {
    DELETE_ENTRY, ADD_DIR, OPEN_DIR, ADD_FILE, OPEN_FILE, CHANGE_FILE_PROPERTY, APPLY_TEXT_DELTA
}
