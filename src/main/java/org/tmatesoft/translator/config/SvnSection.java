/*
 * Writes the [svn] keys, all without a subsection, into the JGit config that
 * AbstractRepositoryConfig.getSvnSection passes in. Each setter replaces any earlier value of its
 * key, and nothing reaches the disk until the owning configuration's save.
 */
package org.tmatesoft.translator.config;

import gitsvn.core.engine.lib.model.RefInfo;

import java.util.List;

import org.eclipse.jgit.lib.Config;

/**
 * The [svn] section of a configuration being written: what to translate and how often.
 */
public class SvnSection {

    private static final String SVN = "svn";

    private final Config config;

    SvnSection(Config config) {
        this.config = config;
    }

    /**
     * The location whose changes a push must not overwrite; null for none.
     */
    public void setLock(RefInfo lock) {
        if (lock == null) {
            // The key is removed instead of being stored empty, so a reader finds no lock at all.
            config.unset(SVN, null, "lock");
        } else {
            // The lock is stored in the form RefInfo's toString gives it.
            config.setString(SVN, null, "lock", lock.toString());
        }
    }

    public void setRevision(long revision) {
        // RepositoryConfig reads this back with -1 as the default when the key is absent.
        config.setLong(SVN, null, "revision", revision);
    }

    public void setTrunk(String mapping) {
        config.setString(SVN, null, "trunk", mapping);
    }

    public void setBranches(String mapping) {
        config.setString(SVN, null, "branches", mapping);
    }

    public void setTags(String mapping) {
        config.setString(SVN, null, "tags", mapping);
    }

    public void setShelves(String mapping) {
        config.setString(SVN, null, "shelves", mapping);
    }

    /**
     * When the key is absent, RepositoryConfig.getFetchInterval falls back to 60 seconds.
     */
    public void setFetchInterval(long seconds) {
        config.setLong(SVN, null, "fetchInterval", seconds);
    }

    public void setConnectTimeout(long seconds) {
        config.setLong(SVN, null, "connectTimeout", seconds);
    }

    public void setReadTimeout(long seconds) {
        config.setLong(SVN, null, "readTimeout", seconds);
    }

    public void setStrictMode(boolean strict) {
        config.setBoolean(SVN, null, "strictMode", strict);
    }

    public void setQuietMode(boolean quiet) {
        config.setBoolean(SVN, null, "quietMode", quiet);
    }

    public void setGroups(List<String> groups) {
        // The list is stored as a multi-valued key, one "groups" entry for each name.
        config.setStringList(SVN, null, "groups", groups);
    }
}
