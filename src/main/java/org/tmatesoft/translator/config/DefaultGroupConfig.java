/*
 * Repository configuration that always reports a single group named "default" and hands out a
 * group built from the fixed defaults, whatever name is asked for. Both factories take the
 * configuration file and the Git repository directory from a layout and wrap them in a
 * RepositoryContext.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.config.AbstractRepositoryConfig;
import org.tmatesoft.translator.settings.GroupConfig;
import org.tmatesoft.translator.settings.GroupDefaults;
import org.tmatesoft.translator.settings.RepositoryContext;

public class DefaultGroupConfig extends AbstractRepositoryConfig {

    protected DefaultGroupConfig(RepositoryContext context) {
        super(context);
    }

    public static DefaultGroupConfig fromSettings(RepositoryLayout layout) {
        File configurationFile = layout.getConfigFile();
        File gitDirectory = layout.getRepositoryDir();

        return new DefaultGroupConfig(RepositoryContext.create(configurationFile, gitDirectory));
    }

    public static DefaultGroupConfig fromRepository(GitLayout layout) {
        File configurationFile = layout.getConfigFile();
        File gitDirectory = layout.getRepositoryDir();

        return new DefaultGroupConfig(RepositoryContext.create(configurationFile, gitDirectory));
    }

    @Override
    public List getGroupNames() {
        return Collections.singletonList("default");
    }

    @Override
    public GroupConfig getGroup(String groupName) {
        return new GroupConfig(
                getContext(), GroupDefaults.DEFAULT_MODE,
                GroupDefaults.DEFAULT_POLICY, null);
    }
}
