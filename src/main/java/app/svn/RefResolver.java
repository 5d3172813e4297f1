package app.svn;

import gitsvn.core.engine.lib.model.RefInfo;

import org.tmatesoft.svn.core.SVNURL;

/**
 * Turns paths relative to the translated URL into Subversion locations.
 */
public class RefResolver {

    private final SVNURL location;

    public RefResolver(SVNURL location) {
        this.location = location;
    }

    public RefInfo resolve(String path, boolean uriEncoded) {
        return new RefInfo(location.appendPath(path, uriEncoded));
    }
}
