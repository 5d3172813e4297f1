/*
 * Checked failure for editing, where wrap turns any throwable into one.
 */
package app.error;

/**
 * Failure while editing or translating a tree.
 */
public class EditException extends Exception {

    public EditException(String message) {
        super(message);
    }

    public EditException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * An EditException comes back as is, not nested; otherwise a null message falls back to
     * toString().
     */
    public static EditException wrap(Throwable cause) {
        if (cause instanceof EditException) {
            return (EditException) cause;
        }
        return new EditException(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
    }
}
