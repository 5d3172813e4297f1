/*
 * Edits the JGit config held by a repository context: the setters write [core] keys, and
 * SvnSection and AuthSection write [svn] and [auth "group"] keys into that same config. save
 * creates the parent directory and then writes the file. apply reads back the two directory keys
 * and creates those directories, so it needs them set beforehand.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.tmatesoft.translator.settings.GroupConfig;
import org.tmatesoft.translator.settings.RepositoryContext;
import org.tmatesoft.translator.util.ConfigUpdateException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A repository's configuration file as it is written: [core], [svn] and one [auth "group"] per
 * authentication group. Nothing reaches the disk before save().
 */
public abstract class AbstractRepositoryConfig {

    private final RepositoryContext context;

    protected AbstractRepositoryConfig(RepositoryContext context) {
        this.context = context;
    }

    public abstract List getGroupNames();

    public abstract GroupConfig getGroup(String groupName);

    public RepositoryContext getContext() {
        return context;
    }

    public File getFile() {
        return context.getConfig().getFile();
    }

    public void clear() {
        context.getConfig().clear();
    }

    public void save() throws TranslatorException {
        try {
            // Creates the directory first so a configuration for a repository whose subgit or conf
            // directory doesn't exist yet can still be written; the result of mkdirs is not
            // checked here.
            getFile().getParentFile().mkdirs();
            context.getConfig().save();
        } catch (IOException e) {
            // The IOException is wrapped as a ConfigUpdateException whose message names the file
            // and the cause.
            throw ConfigUpdateException.wrap(e, "Cannot write configuration file '%s': %s", getFile(), e.getMessage());
        }
    }

    /**
     * Creates the directories the configuration names.
     */
    public void apply() throws TranslatorException {
        // Both keys must already be set, for example by setLogsDirectory and setTempDirectory; a
        // missing key would hand new File a null path.
        for (String key : new String[] {"logsDirectory", "tempDirectory"}) {
            final File dir = new File(context.getConfig().getString("core", null, key));
            // isDirectory is tested first because mkdirs also returns false for a directory that
            // already exists, so an existing one must not count as a failure.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw ConfigUpdateException.create("Cannot create directory '%s'.", dir);
            }
        }
    }

    public void setBranchesMapped(boolean branchesMapped) {
        context.getConfig().setBoolean("core", null, "branchesMapped", branchesMapped);
    }

    public void setLogsDirectory(File dir) {
        setFile("core", null, "logsDirectory", dir);
    }

    public void setTempDirectory(File dir) {
        setFile("core", null, "tempDirectory", dir);
    }

    public void setAuthorsFile(File file) {
        setFile("core", null, "authorsFile", file);
    }

    public void setEncoding(String encoding) {
        context.getConfig().setString("core", null, "encoding", encoding);
    }

    public void setProjectName(String projectName) {
        // A null name leaves any projectName already in the config as it is.
        if (projectName != null) {
            context.getConfig().setString("core", null, "projectName", projectName);
        }
    }

    /**
     * Each call returns a new wrapper, but every wrapper writes into the one config, so changes
     * from all of them are saved together.
     */
    public SvnSection getSvnSection() {
        return new SvnSection(context.getConfig());
    }

    public AuthSection getAuthSection(String group) {
        return new AuthSection(this, group);
    }

    /**
     * Paths are stored absolute, so a relative file is resolved against the current working
     * directory now and not against the directory of whoever reads the file later.
     */
    void setFile(String section, String subsection, String key, File file) {
        context.getConfig().setString(section, subsection, key, file.getAbsolutePath());
    }
}
