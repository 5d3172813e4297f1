package org.tmatesoft.translator.repository;

/**
 * Kinds of files that an install adds to a repository; a set of them names what an uninstall keeps.
 */
public enum RepositoryFlag {
    HOOKS, GIT_CONFIG, TOOL_FILES
}
