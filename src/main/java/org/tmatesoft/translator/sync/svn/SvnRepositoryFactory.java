package org.tmatesoft.translator.sync.svn;

import org.tmatesoft.translator.config.AbstractRepositoryConfig;
import org.tmatesoft.translator.config.DefaultGroupConfig;

/**
 * The configuration of a Subversion repository served by the translator: conf/subgit.conf.
 */
public class SvnRepositoryFactory {

    public static AbstractRepositoryConfig forStorage(SvnLayout layout) {
        return DefaultGroupConfig.fromSettings(layout);
    }

    public static AbstractRepositoryConfig forLocalStorage(SvnLayout layout) {
        return DefaultGroupConfig.fromSettings(layout);
    }
}
