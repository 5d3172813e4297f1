/*
 * Converts paths to bytes one character at a time and back again, using percent escapes so that
 * decoding can recover what the configured charset cannot hold. encode picks a branch per
 * character: a percent sign is checked against the hex digits after it, non-control characters
 * PathUtil reserves become one raw byte, encodable ones go through the charset, the rest become
 * UTF-8 escapes. decode runs the charset decoder in passes, scans each pass's text for escapes and
 * turns undecodable bytes into "%00XX". The encoder and decoder are created on first use and kept
 * on the instance.
 */
package app.valsavo;

import app.svn.DebugLog;
import app.svn.PathUtil;
import app.StreamUtil;
import app.error.EditException;
import app.edit.WrappedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * Implementation of {@link PathEncoder} that keeps characters representable in the
 * configured encoding and writes all others, as well as ASCII control characters,
 * as percent escapes of their UTF-8 bytes. Bytes that cannot be decoded are
 * written back as percent escapes.
 */
public class UrlPathEncoder implements PathEncoder {
    private static final int MAX_UTF8_BYTES = 6;
    
    private static final int HEX_DIGITS_PER_BYTE = 2;

    private static final String HEX_ZERO_PAIR = "00";
    private static final int HEX_ZERO_LENGTH = HEX_ZERO_PAIR.length();

    /**
     * Twelve hex digits, the most decodeHexRun reads in one attempt, which gives at most six
     * bytes.
     */
    private static final int MAX_RUN_LENGTH = MAX_UTF8_BYTES * HEX_DIGITS_PER_BYTE;
    /**
     * Equals 2 + 2 = 4, so "%c3a9" qualifies as an escape while "%41" alone does not, in both
     * directions.
     */
    private static final int ENCODED_CHAR_LENGTH = HEX_DIGITS_PER_BYTE + 2 /* hex digits checked after a percent sign */;

    private final String encoding;
    /**
     * Created by encoder() and decoder() on first use and then kept, so an unknown encoding name
     * is reported only when a path is first converted.
     */
    private CharsetEncoder encoder;
    private CharsetDecoder decoder;

    public UrlPathEncoder(String encoding) {
        if (encoding == null) {
            encoding = "UTF-8";
        }
        this.encoding = encoding;
        this.encoder = null;
    }

    public byte[] encode(String path) throws EditException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // UnsupportedEncodingException is a subclass of IOException, so its catch must come first
        // to be reported as an encoding error instead of being wrapped.
        try {
            encodeTo(path, os);
            return os.toByteArray();
        } catch (UnsupportedEncodingException e) {
            throw encodingError(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        } finally {
            StreamUtil.closeQuietly(os);
        }
    }

    public String decode(byte[] path) throws EditException {
        StringBuilder buf = new StringBuilder();
        decodeTo(path, buf);
        return buf.toString();
    }

    /**
     * Reads the encoded bytes back with the configured charset rather than through decode, so
     * escapes stay as text: "\n" becomes "%000a", while "%0041" collapses to "A".
     */
    public String normalize(String path) throws EditException {
        try {
            return new String(encode(path), encoding);
        } catch (UnsupportedEncodingException e) {
            throw encodingError(e);
        } catch (UnsupportedCharsetException e) {
            throw encodingError(e);
        } catch (IllegalCharsetNameException e) {
            throw illegalEncodingError(e);
        }
    }

    private void encodeTo(String path, ByteArrayOutputStream os) throws EditException, IOException {
        // Each step returns the index just past what it consumed: one or two chars for a
        // character, five for a "%00XX" sequence.
        for (int i = 0; i < path.length();) {
            i = encodeCharAt(path, i, os);
        }
    }

    /**
     * The percent test comes first, so '%' never reaches the other branches; the control-character
     * checks send control characters to the escape branch even when they are reserved or
     * encodable.
     */
    private int encodeCharAt(String path, int i, ByteArrayOutputStream os) throws EditException, IOException {
        char next = path.charAt(i);
        // A character beyond the Basic Multilingual Plane is a surrogate pair, taken whole.
        String whole = path.substring(i, path.offsetByCodePoints(i, 1));
        if (isPercent(next)) {
            // ensure we can safely escape it for decoding
            return encodeEscapeAt(path, i, os);
        } else if (needsEscaping(next) && !SVNEncodingUtil.isASCIIControlChar(next)) {
            writeChar(next, os);
            return i + 1;
        } else if (canEncodeChar(whole) && !SVNEncodingUtil.isASCIIControlChar(next)) {
            // Advancing by whole.length() consumes a surrogate pair in one step.
            writeEncodedChar(whole, os);
            return i + whole.length();
        } else {
            // not representable in the path encoding: write a UTF-8 escape
            writeUtf8Escaped(whole, os);
            return i + whole.length();
        }
    }

    /**
     * i points at the percent sign. Example: "%0041" writes byte 0x41 and resumes after five
     * chars; "%41ab" writes "%0025" and resumes at '4'; "%4" or "%zz" writes a bare '%'.
     */
    private int encodeEscapeAt(String path, int i, ByteArrayOutputStream os) throws IOException {
        if (isEscapeHexAt(path, i + 1)) {
            // Looking two chars ahead cannot run past the end, because isEscapeHexAt has already
            // confirmed four chars follow.
            if (isZeroPairAt(path, i + "%".length())) {
                // "%00XX": write the byte XX itself
                os.write(parseHexPair(path, i + "%".length() + HEX_ZERO_LENGTH, i + "%".length() + HEX_ZERO_LENGTH + HEX_DIGITS_PER_BYTE));
                return i + "%".length() + HEX_ZERO_LENGTH + HEX_DIGITS_PER_BYTE;
            } else {
                // a percent sign before hex digits is escaped as "%0025"
                os.write("%0025".getBytes());
                // Only the percent sign is consumed; the hex digits after it are then encoded as
                // ordinary characters, so decode turns "%0025" back into '%' and copies them
                // unchanged.
                return i + 1;
            }
        } else {
            // next chars aren't a hex escape, write % and move on
            writeChar('%', os);
            return i + 1;
        }
    }

    private byte parseHexPair(String s, int from, int to) {
        return parseHexSequence(s.subSequence(from, to));
    }

    private boolean isZeroPairAt(String s, int i) {
        return s.charAt(i) == HEX_ZERO_PAIR.charAt(0) && s.charAt(i + 1) == HEX_ZERO_PAIR.charAt(1);
    }

    private boolean isEscapeHexAt(String s, int i) {
        // False when fewer than four chars follow, as for a path ending in "%00".
        if (i + ENCODED_CHAR_LENGTH > s.length()) {
            return false;
        }
        return isHexString(s.substring(i, i + ENCODED_CHAR_LENGTH));
    }

    /**
     * s must hold at least length characters from the starting index, or charAt throws.
     */
    private boolean isHexRun(String s, int from, int length) {
        for (int i = from; i < from + length; i++) {
            char next = s.charAt(i);
            if (!isHexDigit(next)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty string counts as hex; the only caller passes four-character substrings.
     */
    private boolean isHexString(String s) {
        for (int i = 0; i < s.length(); i++) {
            char next = s.charAt(i);
            if (!isHexDigit(next)) {
                return false;
            }
        }
        return true;
    }

    // "0" .. "9" (0x30 .. 0x39)
    // "A" .. "F" (0x41 .. 0x46)
    // "a" .. "f" (0x61 .. 0x66)
    private boolean isHexDigit(char next) {
        return next >= '0' && next <= '9' ||
               next >= 'a' && next <= 'f' ||
               next >= 'A' && next <= 'F';
    }

    /**
     * Chars for which this holds are written as one raw byte by encodeCharAt, without an escape.
     */
    private boolean needsEscaping(char next) {
        return PathUtil.isReservedChar(next);
    }

    private boolean isPercent(char next) {
        return next == '%';
    }

    private void writeChar(char next, ByteArrayOutputStream os) {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits of the char.
        os.write(next);
    }

    private void writeEncodedChar(String next, ByteArrayOutputStream os) throws IOException {
        // An unknown encoding name throws UnsupportedEncodingException here, which encode reports
        // as an encoding error.
        os.write(next.getBytes(getEncodingName()));
    }

    /**
     * Writes one percent sign and two lowercase hex digits per UTF-8 byte; a one-byte sequence is
     * padded with "00" so decode finds four hex digits. Example: '\n' gives "%000a", U+20AC gives
     * "%e282ac".
     */
    private void writeUtf8Escaped(String next, ByteArrayOutputStream os) throws UnsupportedEncodingException {
        byte[] buf = next.getBytes("UTF-8");
        DebugLog.assertTrue(buf.length <= MAX_UTF8_BYTES);
        os.write('%');
        // a single-byte sequence gets a leading zero pair
        for (int i = 0; i < 2 - buf.length; i++) {
            writeHexDigit((byte) 0, os);
            writeHexDigit((byte) 0, os);
        }
        for (int i = 0; i < buf.length; i++) {
            byte b = buf[i];
            writeHexDigit(getHigh(b), os);
            writeHexDigit(getLow(b), os);
        }
    }

    private static byte getHigh(byte b) {
        // The mask undoes sign extension: byte 0xE9 is -23, -23 >> 4 is -2, and -2 & 0xF is 0xE.
        return (byte) ((b >> 4) & 0xF);
    }

    private static byte getLow(byte b) {
        return (byte) (b & 0xF);
    }

    private void writeHexDigit(byte nibble, ByteArrayOutputStream os) {
        // forDigit gives lowercase letters for nibbles 10 to 15.
        os.write(Character.forDigit(nibble, 16));
    }

    /**
     * In UTF-8, bytes 61 FF 62 become "a", then "%00ff" for the malformed byte, then "b" on the
     * next pass.
     */
    private void decodeTo(byte[] path, StringBuilder buf) throws EditException {
        ByteBuffer bb = ByteBuffer.wrap(path);
        int escapeLength = "%".length() + HEX_ZERO_LENGTH + HEX_DIGITS_PER_BYTE;
        // Five chars per input byte, e.g. 15 for three bytes; the buffer is cleared before each
        // pass.
        CharBuffer cb = CharBuffer.allocate(bb.limit() * escapeLength);
        decoder().reset();
        while (bb.hasRemaining()) {
            cb.clear();
            // decode as much as possible
            CoderResult result = decoder().decode(bb, cb, false);
            // Flipping lets decodeChars read from index zero up to what this pass wrote.
            cb.flip();
            decodeChars(cb, buf);

            if (result.isError()) {
                // escape the malformed or unmappable bytes
                decodeRawBytes(bb, result.length(), buf);
            } else if (result.isUnderflow()) {
                // escape the bytes left undecoded
                // Decoding is given all input at once, so bytes left after an underflow are a
                // sequence cut off at the end.
                decodeRawBytes(bb, bb.remaining(), buf);
            }
            decoder().reset();
        }
        decoder().decode(bb, cb, true);
        decoder().flush(cb);
    }
    
    /**
     * Consumes exactly length bytes, moving bb past the bytes the decoder stopped on so the next
     * pass makes progress.
     */
    private void decodeRawBytes(ByteBuffer bb, int length, StringBuilder buf) {
        for (int i = 0; i < length; i++) {
            appendEscaped(bb.get(), buf);
        }
    }

    /**
     * Escapes are matched only within this pass's text; the chars are copied out and then scanned
     * by decodeAt.
     */
    private void decodeChars(CharBuffer cb, StringBuilder buf) throws EditException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cb.limit(); i++) {
            sb.append(cb.get());
        }
        String input = sb.toString();
        for (int i = 0; i < input.length();) {
            i = decodeAt(i, input, buf);
        }
    }

    /**
     * Always five chars, "%00" plus two lowercase hex digits, e.g. byte 0xFF as "%00ff"; these go
     * straight into the result without being scanned again.
     */
    private void appendEscaped(byte next, StringBuilder buf) {
        buf.append('%');
        buf.append(HEX_ZERO_PAIR);
        buf.append(Character.forDigit(getHigh(next), 16));
        buf.append(Character.forDigit(getLow(next), 16));
    }

    private int decodeAt(int i, String input, StringBuilder buf) throws EditException {
        char next = input.charAt(i);
        if (isPercent(next)) {
            // The check that i + 4 is in range guarantees that the five chars read by
            // matchesDoubleEscape and matchesEscapePrefix exist. Example: "%41" is copied
            // literally.
            if (i + ENCODED_CHAR_LENGTH < input.length() && isHexRun(input, i + "%".length(), ENCODED_CHAR_LENGTH)) {
                return decodeEscapeAt(i, input, buf);
            } else {
                // % not followed by enough hex digits, add as-is
                return appendPercent(i, buf);
            }
        } else {
            return appendChar(i, buf, next);
        }
    }

    private int appendChar(int i, StringBuilder buf, char next) {
        buf.append(next);
        return i + 1;
    }

    private int appendPercent(int i, StringBuilder buf) {
        return appendChar(i, buf, '%');
    }

    private int decodeEscapeAt(int i, String input, StringBuilder buf) throws EditException {
        // we have escape sequence, let's decode
        if (matchesDoubleEscape(i, input)) {
            // "%0025" stands for an escaped percent sign
            buf.append('%');
            return i + "%0025".length();
        } else if (matchesEscapePrefix(i, input)) {
            int begin = i + "%00".length();
            int localDecoded = decodeHexRun(begin, input, buf, HEX_DIGITS_PER_BYTE);
            if (localDecoded != -1) {
                // Each byte consumed covers two hex digits, hence the doubling.
                return begin + localDecoded * HEX_DIGITS_PER_BYTE;
            }
        } 
        // no special escapes found, decode as much as possible
        int begin = i + "%".length();
        // Example: "%e282ac" gives bytes E2 82 AC, decoded to U+20AC, and resumes 1 + 6 chars
        // later; in "%e282ac41" only that first character is taken and "41" stays as text.
        int maxDecoded = decodeHexRun(begin, input, buf, Integer.MAX_VALUE);
        if (maxDecoded == -1) {
            // Keeps the percent sign and resumes right after it, so the digits are copied as text:
            // "%ffff" stays "%ffff".
            buf.append('%');
            return begin;
        } else {
            return begin + maxDecoded * HEX_DIGITS_PER_BYTE;
        }
    }

    // returns -1 if no character could be decoded, otherwise appends the decoded
    // character to the string builder and returns the number of bytes consumed
    private int decodeHexRun(int begin, String input, StringBuilder buf, int limit) throws EditException {
        // Seven remaining chars give 7 / 2 = 3 bytes; the twelve-char cap limits the result to
        // six, and limit can lower it further.
        int runSize = Math.min(input.length() - begin, MAX_RUN_LENGTH) / HEX_DIGITS_PER_BYTE /* we decode bytes, not nibbles */;
        runSize = Math.min(runSize, limit);
        byte[] bytes = new byte[runSize];
        int index = 0;
        for (int i = 0; i < bytes.length; i++) {
            CharSequence next = input.subSequence(begin + i * HEX_DIGITS_PER_BYTE, begin + (i + 1) * HEX_DIGITS_PER_BYTE);
            if (isHexDigit(next.charAt(0)) && isHexDigit(next.charAt(1))) {
                bytes[i] = parseHexSequence(next);
            } else {
                // Parsing stops at the first pair that is not two hex digits; index counts the
                // bytes parsed before it.
                break;
            }
            index++;
        }
        
        // let's see if we can decode something
        ByteBuffer rawBuf = ByteBuffer.wrap(bytes, 0, index);
        // A one-char buffer makes the decoder stop after the first character, which bounds how
        // many bytes are consumed.
        CharBuffer bf = CharBuffer.allocate(1);
        // UTF-8 is a charset every Java platform must support, so this lookup is independent of
        // the configured encoding.
        CharsetDecoder utf8Decoder = lookupCharset("UTF-8").newDecoder();
        utf8Decoder.reset();
        // Overflow with nothing written means the first character needs two chars, so the decoder
        // is reset and run again into a larger buffer.
        if (utf8Decoder.decode(rawBuf, bf, true).isOverflow() && bf.position() == 0) {
            // a character beyond the Basic Multilingual Plane takes two chars, a surrogate pair
            bf = CharBuffer.allocate(2);
            utf8Decoder.reset();
            utf8Decoder.decode(rawBuf, bf, true);
        }
        
        // rawBuf's position counts the bytes that produced the appended character.
        int consumed = rawBuf.position();
        bf.flip();
        // The buffer takes at most one character per call; invalid UTF-8 at the start leaves it
        // empty.
        if (bf.limit() == 0) {
            return -1;
        } else {
            buf.append(bf);
            return consumed;
        }
    }

    private byte parseHexSequence(CharSequence next) {
        // Callers pass two hex digits; the cast keeps the low eight bits, so "ff" parses to 255
        // and becomes -1.
        return (byte) Integer.parseInt(String.valueOf(next), 16);
    }

    /**
     * Reads five chars starting at i, which decodeAt's length check guarantees exist;
     * matchesEscapePrefix relies on the same guarantee.
     */
    private boolean matchesDoubleEscape(int i, String input) {
        for (int j = 0; j < "%0025".length(); j++) {
            if (input.charAt(j + i) != "%0025".charAt(j)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesEscapePrefix(int i, String input) {
        for (int j = 0; j < "%00".length(); j++) {
            if (input.charAt(j + i) != "%00".charAt(j)) {
                return false;
            }
        }
        return true;
    }

    private String getEncodingName() {
        return encoding;
    }

    private boolean canEncodeChar(String next) throws EditException {
        return encoder().canEncode(next);
    }

    private CharsetDecoder decoder() throws EditException {
        // One decoder serves every decode call on this instance; decodeTo resets it before its
        // first pass and after each one.
        if (decoder == null) {
            decoder = charset().newDecoder();
        }
        return decoder;
    }

    private CharsetEncoder encoder() throws EditException {
        if (encoder == null) {
            encoder = charset().newEncoder();
        }
        return encoder;
    }

    private Charset charset() throws EditException {
        return lookupCharset(getEncodingName());
    }
    
    /**
     * Turns the runtime exceptions of Charset.forName into EditException.
     */
    private Charset lookupCharset(String name) throws EditException {
        try {
            return Charset.forName(name);
        } catch (IllegalCharsetNameException e) {
            throw illegalEncodingError(e);
        } catch (UnsupportedCharsetException e) {
            throw encodingError(e);
        }
        
    }

    private EditException encodingError(Exception e) {
        return new EditException("Unsupported path encoding '" + getEncodingName() + "', please check the repository configuration", e);
    }

    private EditException illegalEncodingError(IllegalCharsetNameException e) {
        return new EditException("Illegal path encoding '" + getEncodingName() + "', please check the repository configuration", e);
    }
}
