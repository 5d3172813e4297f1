package app.valsavo;

/**
 * The shared encoder used where no path encoding is configured: plain UTF-8.
 */
class DefaultPathEncoder extends PlainPathEncoder {

    DefaultPathEncoder() {
        super("UTF-8");
    }
}
