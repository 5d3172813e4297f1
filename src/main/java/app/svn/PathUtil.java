package app.svn;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Operations on '/'-separated repository paths without leading or trailing slashes; "" is the root.
 */
public class PathUtil {

    public static String join(String parent, String child) {
        if (parent == null || parent.isEmpty()) {
            return child;
        }
        if (child == null || child.isEmpty()) {
            return parent;
        }
        return parent + "/" + child;
    }

    public static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String parent(String path) {
        final int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    public static String normalize(String path) {
        final StringBuilder result = new StringBuilder();
        for (String segment : split(path.replace('\\', '/'))) {
            if (segment.equals(".")) {
                continue;
            }
            if (result.length() > 0) {
                result.append('/');
            }
            result.append(segment);
        }
        return result.toString();
    }

    public static List<String> split(String path) {
        final List<String> segments = new ArrayList<String>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * Matches a path against a glob pattern where '*' stands for any run within one segment and
     * '**' for any run across segments. With prefix set, the pattern also matches everything below.
     */
    public static boolean matches(String path, String pattern, boolean prefix) {
        final StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            if (c == '*' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '*') {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        if (prefix) {
            regex.append("(/.*)?");
        }
        return path.matches(regex.toString());
    }

    /**
     * The URI reserved characters (RFC 3986 gen-delims and sub-delims), all ASCII.
     */
    public static boolean isReservedChar(char c) {
        return c < 128 && ":/?#[]@!$&'()*+,;=".indexOf(c) >= 0;
    }
}
