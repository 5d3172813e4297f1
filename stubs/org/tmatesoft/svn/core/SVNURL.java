// Stand-in for the Subversion client library's URL: a parsed, URI-encoded repository URL.
package org.tmatesoft.svn.core;

import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * Host here keeps any user info and port, which SVNKit's SVNURL splits out into getUserInfo and
 * getPort; any scheme is accepted, where SVNKit rejects protocols it does not know.
 */
public class SVNURL {
    private final String protocol;
    private final String host;
    private final String encodedPath;

    private SVNURL(String protocol, String host, String encodedPath) {
        this.protocol = protocol;
        this.host = host;
        this.encodedPath = encodedPath;
    }

    /**
     * Parses "protocol://host/path" with a URI-encoded path; a trailing slash is dropped.
     */
    public static SVNURL parseURIEncoded(String url) throws SVNException {
        final int schemeEnd = url == null ? -1 : url.indexOf("://");
        if (schemeEnd <= 0) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.BAD_URL, "Malformed URL '" + url + "'"));
        }
        final String rest = url.substring(schemeEnd + 3);
        final int slash = rest.indexOf('/');
        String path = slash < 0 ? "" : rest.substring(slash);
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new SVNURL(url.substring(0, schemeEnd).toLowerCase(), slash < 0 ? rest : rest.substring(0, slash), path);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getURIEncodedPath() {
        return encodedPath;
    }

    public String getPath() {
        return SVNEncodingUtil.uriDecode(encodedPath);
    }

    public SVNURL appendPath(String segment, boolean uriEncoded) {
        if (segment == null || segment.isEmpty()) {
            return this;
        }
        final String encoded = uriEncoded ? segment : encode(segment);
        return new SVNURL(protocol, host, encodedPath + (encoded.startsWith("/") ? "" : "/") + encoded);
    }

    public String toDecodedString() {
        return protocol + "://" + host + getPath();
    }

    @Override
    public String toString() {
        return protocol + "://" + host + encodedPath;
    }

    private static String encode(String path) {
        final StringBuilder result = new StringBuilder();
        for (byte b : path.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            final char c = (char) (b & 0xff);
            if (c < 128 && (Character.isLetterOrDigit(c) || "/-_.~!$&'()*+,;=:@".indexOf(c) >= 0)) {
                result.append(c);
            } else {
                result.append('%').append(String.format("%02X", (int) c));
            }
        }
        return result.toString();
    }
}
