package org.tmatesoft.translator.config;

import java.io.File;

/**
 * The [auth "group"] section of a configuration being written: where the group's credentials are.
 */
public class AuthSection {

    private final AbstractRepositoryConfig owner;
    private final String group;

    AuthSection(AbstractRepositoryConfig owner, String group) {
        this.owner = owner;
        this.group = group;
    }

    public void setPasswordsFile(File file) {
        owner.setFile("auth", group, "passwords", file);
    }

    /**
     * A standalone group takes credentials from its passwords file only.
     */
    public void setStandalone(boolean standalone) {
        owner.getContext().getConfig().setBoolean("auth", group, "standalone", standalone);
    }

    public void setSubversionConfigDirectory(File dir) {
        owner.setFile("auth", group, "subversionConfigDirectory", dir);
    }
}
