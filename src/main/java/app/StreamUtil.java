/*
 * Closes a resource, doing nothing for null and swallowing IOException.
 */
package app;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtil {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Unchecked exceptions from close still propagate.
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do on close
        }
    }
}
