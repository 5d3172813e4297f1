package org.tmatesoft.translator.hook.core;

/**
 * The Git hooks that a location runs or installs; each names its script in the repository's hooks directory.
 */
public enum HookType {
    PRE_COMMIT("pre-commit"), PRE_RECEIVE("pre-receive"), POST_RECEIVE("post-receive");

    private final String fileName;

    HookType(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
