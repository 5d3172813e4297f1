package org.tmatesoft.translator.config;

import java.io.File;
import java.util.Arrays;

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
