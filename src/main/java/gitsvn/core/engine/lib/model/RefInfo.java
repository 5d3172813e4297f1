package gitsvn.core.engine.lib.model;

import org.tmatesoft.svn.core.SVNURL;

/**
 * A reference to a location in a Subversion repository: its URL.
 */
public class RefInfo {

    private final SVNURL url;

    public RefInfo(SVNURL url) {
        this.url = url;
    }

    public String getScheme() {
        return url.getProtocol();
    }

    public SVNURL getUrl() {
        return url;
    }

    public String getPath() {
        return url.getPath();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
