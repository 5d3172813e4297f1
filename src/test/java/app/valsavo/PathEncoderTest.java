/*
 * Exercises UrlPathEncoder, which turns path strings into bytes of a named charset and back. A
 * character the charset cannot represent becomes a % escape of hex digits, and decode turns it
 * back. Names that already contain % and bytes the charset cannot decode also survive the round
 * trip. An unknown charset name surfaces as an EditException.
 */
package app.valsavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import app.error.EditException;

public class PathEncoderTest {

    @Test
    public void unrepresentableCharacterIsEscapedAndDecodedBack() throws Exception {
        final UrlPathEncoder encoder = new UrlPathEncoder("US-ASCII");
        final byte[] encoded = encoder.encode("caf\u00e9/a b");
        // In US-ASCII, é becomes %c3a9, the hex of its UTF-8 bytes, while the slash and the space
        // stay as they are.
        assertEquals("caf%c3a9/a b", new String(encoded, StandardCharsets.US_ASCII));
        assertEquals("caf\u00e9/a b", encoder.decode(encoded));
        // a character beyond the Basic Multilingual Plane is one escape, or its own UTF-8 bytes
        assertEquals("a%f09f9880", new String(encoder.encode("a\ud83d\ude00"), StandardCharsets.US_ASCII));
        assertEquals("a\ud83d\ude00", encoder.decode(encoder.encode("a\ud83d\ude00")));
        // With UTF-8 as the path encoding nothing needs escaping, so the output equals the plain
        // UTF-8 bytes.
        assertArrayEquals("a\ud83d\ude00".getBytes(StandardCharsets.UTF_8), new UrlPathEncoder("UTF-8").encode("a\ud83d\ude00"));
    }

    @Test
    public void escapesInNamesRoundTrip() throws Exception {
        final UrlPathEncoder encoder = new UrlPathEncoder("UTF-8");
        // A name that already looks like an escape, or ends in a bare %, must come back unchanged,
        // so plain % signs cannot be mistaken for escapes.
        assertEquals("%1234", encoder.decode(encoder.encode("%1234")));
        assertEquals("100%", encoder.decode(encoder.encode("100%")));
        final byte[] undecodable = {(byte) 0xff, 'a'};
        // The byte 0xff is not valid UTF-8; decode renders it as the escape %00ff before the a,
        // and encoding that string gives the original two bytes back.
        assertEquals("%00ffa", encoder.decode(undecodable));
        assertArrayEquals(undecodable, encoder.encode("%00ffa"));
    }

    @Test
    public void unknownEncodingFails() {
        try {
            new UrlPathEncoder("no-such-charset").encode("a");
            fail();
        } catch (EditException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unsupported path encoding 'no-such-charset'"));
        }
    }
}
