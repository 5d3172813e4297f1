/*
 * Converts paths to bytes, back to text and to a normal form, each step able to fail with
 * EditException.
 */
package app.valsavo;

import app.error.EditException;

/**
 * Interface for encoding/decoding paths.
 */
public interface PathEncoder {
    byte[] encode(String path) throws EditException;
    
    String decode(byte[] path) throws EditException;
    
    String normalize(String path) throws EditException;
    
    PathEncoder DEFAULT = new DefaultPathEncoder();
}
