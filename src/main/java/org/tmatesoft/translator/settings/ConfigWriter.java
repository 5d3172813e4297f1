package org.tmatesoft.translator.settings;

import java.io.File;

/**
 * Writes the Subversion location of a configuration into its context; the owner saves it.
 */
public class ConfigWriter {

    private final RepositoryContext context;

    public ConfigWriter(RepositoryContext context) {
        this.context = context;
    }

    public void setUrl(String url) {
        context.getConfig().setString("svn", null, "url", url);
    }

    public void clearLimit() {
        context.getConfig().unset("svn", null, "limit");
    }

    public void setLimit(int limit) {
        context.getConfig().setInt("svn", null, "limit", limit);
    }

    /**
     * A detached configuration names the local Git directory it serves.
     */
    public void setLocalPath(File gitDir) {
        context.getConfig().setString("svn", null, "localPath", gitDir.getAbsolutePath());
    }
}
