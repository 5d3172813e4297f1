package app.error;

/**
 * Failure tied to the revision being edited.
 */
public class RevisionException extends EditException {

    public RevisionException(String message) {
        super(message);
    }
}
