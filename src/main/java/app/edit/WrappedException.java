package app.edit;

import java.io.IOException;

/**
 * Carries an I/O failure through code that declares no I/O errors.
 */
public class WrappedException extends RuntimeException {

    public WrappedException(IOException cause) {
        super(cause);
    }
}
