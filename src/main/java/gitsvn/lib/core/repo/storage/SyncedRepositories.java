package gitsvn.lib.core.repo.storage;

import gitsvn.core.engine.lib.model.RefInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.lib.Config;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * The Subversion repositories a Git repository is synced with: one [translator "name"] section of
 * its config each, with a url and/or a local path.
 */
public class SyncedRepositories {

    private final Config config;

    public SyncedRepositories(Config config) {
        this.config = config;
    }

    public Collection<SyncedRepository> getAll() {
        final List<SyncedRepository> result = new ArrayList<SyncedRepository>();
        for (String name : config.getSubsections("translator")) {
            final String url = config.getString("translator", name, "url");
            RefInfo refInfo = null;
            try {
                refInfo = url == null ? null : new RefInfo(SVNURL.parseURIEncoded(url));
            } catch (SVNException e) {
                // a malformed url locates nothing
            }
            final Locator locator = config.getString("translator", name, "path") != null ? new ConfigLocator() : null;
            result.add(new SyncedRepository(name, locator, refInfo));
        }
        return result;
    }
}
