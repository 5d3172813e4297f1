package org.tmatesoft.translator.sync;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * The Subversion URL that one location of a repository translates.
 */
public class Location {

    private final String url;

    public Location(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The URL's decoded path, e.g. "/var/svn/repo/project".
     */
    public String getPath() {
        try {
            return SVNURL.parseURIEncoded(url).getPath();
        } catch (SVNException e) {
            return url;
        }
    }
}
