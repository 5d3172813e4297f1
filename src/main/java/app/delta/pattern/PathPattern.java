package app.delta.pattern;

import app.svn.PathUtil;

/**
 * A glob over paths: a pattern without '/' matches the last segment (the file name), one with '/'
 * matches the whole path.
 */
public class PathPattern {

    private final String pattern;

    public PathPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean matches(String path) {
        final String subject = pattern.indexOf('/') < 0 ? PathUtil.lastSegment(path) : path;
        return PathUtil.matches(subject, pattern, false);
    }
}
