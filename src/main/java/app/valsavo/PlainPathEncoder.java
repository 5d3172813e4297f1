package app.valsavo;

import app.error.EditException;

import java.io.UnsupportedEncodingException;

/**
 * Implementation of {@link PathEncoder} that does not escape any characters;
 * it relies on {@link String#getBytes(String)} and
 * {@link String#String(byte[], String)} with the configured encoding.
 */
public class PlainPathEncoder implements PathEncoder {
    private final String encoding;
    
    public PlainPathEncoder(String encoding) {
        // A null encoding means UTF-8.
        if (encoding == null) {
            encoding = "UTF-8";
        }
        this.encoding = encoding;
    }

    /**
     * An unknown encoding name fails here, on first use, not in the constructor.
     */
    public byte[] encode(String path) throws EditException {
        try {
            return path.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw EditException.wrap(e);
        }
    }

    public String decode(byte[] path) throws EditException {
        try {
            return new String(path, encoding);
        } catch (UnsupportedEncodingException e) {
            throw EditException.wrap(e);
        }
    }

    /**
     * Round-trips the path through the encoding; characters it can't represent come back as the
     * charset's replacement, so the result may differ from path.
     */
    public String normalize(String path) throws EditException {
        try {
            return new String(encode(path), encoding);
        } catch (UnsupportedEncodingException e) {
            throw EditException.wrap(e);
        }
    }
}
