package org.tmatesoft.translator.settings;

/**
 * One group of a configuration with its sync mode and policy. Nothing reads a group's settings
 * yet: every group syncs the way the configuration's svn section says.
 */
public class GroupConfig {

    public GroupConfig(RepositoryContext context, String mode, String policy, Object ref) {
    }
}
