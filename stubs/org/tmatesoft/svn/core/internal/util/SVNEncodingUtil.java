// Stand-in for the Subversion client library's encoding helpers: only the members this project calls.
package org.tmatesoft.svn.core.internal.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SVNEncodingUtil {

    public static boolean isASCIIControlChar(char c) {
        return c < 0x20 || c == 0x7f;
    }

    /**
     * Decodes %XX escapes of UTF-8 bytes; '+' stays as it is.
     */
    public static String uriDecode(String src) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < src.length(); i++) {
            final char c = src.charAt(i);
            if (c == '%' && i + 2 < src.length()) {
                bytes.write(Integer.parseInt(src.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
