package org.tmatesoft.translator.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.Config;
import org.tmatesoft.translator.daemon.DaemonSettings;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.sync.Location;

/**
 * A repository's configuration as ConfigLoader read it, with the sync state of that moment.
 */
public class RepositoryConfig {

    private final Config config;
    private final RepositoryLayout layout;
    private final SyncState syncState;

    RepositoryConfig(Config config, RepositoryLayout layout, SyncState syncState) {
        this.config = config;
        this.layout = layout;
        this.syncState = syncState;
    }

    /**
     * The Git repository: the local path of a detached configuration, else the layout's directory.
     */
    public File getRepositoryDir() {
        final String localPath = config.getString("svn", null, "localPath");
        return localPath != null ? new File(localPath) : layout.getRepositoryDir();
    }

    public SyncState getSyncState() {
        return syncState;
    }

    /**
     * The branch mappings, trunk first, e.g. "trunk:refs/heads/master".
     */
    public List<String> getMappings() {
        final List<String> mappings = new ArrayList<String>();
        for (String key : new String[] {"trunk", "branches", "tags", "shelves"}) {
            mappings.add(config.getString("svn", null, key));
        }
        return mappings;
    }

    public File getAuthorsFile() {
        final String authors = config.getString("core", null, "authorsFile");
        return authors != null ? new File(authors) : layout.getAuthorsFile();
    }

    public String getEncoding() {
        return config.getString("core", null, "encoding");
    }

    /**
     * The most revisions one sync translates; -1 for no limit.
     */
    public int getLimit() {
        return config.getInt("svn", "limit", -1);
    }

    public Location getLocation() {
        return new Location(config.getString("svn", null, "url"));
    }

    public SvnRepositoryInfo getSvnRepository() {
        return new SvnRepositoryInfo(layout.getUuidFile());
    }

    /**
     * The revision to start from; -1 for the first one.
     */
    public long getRevision() {
        return config.getLong("svn", null, "revision", -1);
    }

    /**
     * Seconds between the daemon's fetches; negative for none.
     */
    public long getFetchInterval() {
        return config.getLong("svn", null, "fetchInterval", 60);
    }

    public boolean isRebuild() {
        return config.getBoolean("svn", null, "rebuild", false);
    }

    /**
     * Seconds that a Subversion session waits for a connection, and for an answer.
     */
    public long getConnectTimeout() {
        return config.getLong("svn", null, "connectTimeout", 30);
    }

    public long getReadTimeout() {
        return config.getLong("svn", null, "readTimeout", 60);
    }

    /**
     * The passwd file of an auth group: lines "user password".
     */
    public File getPasswordsFile(String group) {
        final String passwords = config.getString("auth", group, "passwords");
        return passwords != null ? new File(passwords) : layout.getPasswdFile();
    }

    /**
     * The Subversion configuration directory whose stored credentials an auth group also takes; null for none.
     */
    public File getSubversionConfigDirectory(String group) {
        final String directory = config.getString("auth", group, "subversionConfigDirectory");
        return directory != null ? new File(directory) : null;
    }

    public boolean isTrustSelfSigned() {
        return config.getBoolean("svn", null, "trustSelfSigned", false);
    }

    public DaemonSettings getDaemonSettings() {
        final String pidFile = config.getString("daemon", null, "pidFile");
        return new DaemonSettings(
                config.getInt("daemon", null, "launchTimeout", 30000),
                Arrays.asList(config.getStringList("daemon", null, "javaOptions")),
                pidFile != null ? new File(pidFile) : layout.getPidFile(),
                config.getString("daemon", null, "installationPath"));
    }
}
