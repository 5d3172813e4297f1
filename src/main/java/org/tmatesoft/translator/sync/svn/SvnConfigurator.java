/*
 * Writes a repository's first configuration. The layout supplies the storage object, the log, temp
 * and authors locations and the default URL. Fixed branch mappings and settings are set on that
 * storage, a ConfigWriter on the same context gets the URL and the Git path, and then the
 * configuration is saved and applied.
 */
package org.tmatesoft.translator.sync.svn;

import java.io.File;
import java.util.Collections;

import org.tmatesoft.translator.config.AbstractRepositoryConfig;
import org.tmatesoft.translator.repository.AbstractConfigurator;
import org.tmatesoft.translator.settings.ConfigWriter;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Writes the default configuration of a Subversion repository (conf/subgit.conf): the whole
 * repository through its own file:// URL, standard branch mappings, mirrored into the bare Git
 * repository "<repository>.git" beside it.
 */
public class SvnConfigurator extends AbstractConfigurator {

    SvnConfigurator(SvnContext repository) {
        super(repository);
    }

    @Override
    public void initialize() throws TranslatorException {
        // Every path and URL below comes from the layout of the repository given to the
        // constructor.
        final AbstractRepositoryConfig config = getLayout().createStorage();
        config.setLogsDirectory(getLayout().getLogsDir());
        config.setTempDirectory(getLayout().getTmpDir());
        config.setAuthorsFile(getLayout().getAuthorsFile());
        config.setEncoding("UTF-8");
        // Each mapping pairs a Subversion path pattern with a Git ref pattern, separated by a
        // colon.
        config.getSvnSection().setTrunk("trunk:refs/heads/master");
        config.getSvnSection().setBranches("branches/*:refs/heads/*");
        config.getSvnSection().setTags("tags/*:refs/tags/*");
        config.getSvnSection().setShelves("shelves/*:refs/shelves/*");
        config.getSvnSection().setFetchInterval(60L);
        config.getSvnSection().setGroups(Collections.singletonList("default"));
        // The writer works on the config's own context, so its URL and local path must be set
        // before save runs.
        final ConfigWriter writer = new ConfigWriter(config.getContext());
        writer.setUrl(getLayout().getDefaultUrl());
        // For a repository directory /srv/repos/proj, the Git path becomes /srv/repos/proj.git in
        // the same parent directory.
        final File dir = getLayout().getRepositoryDir();
        writer.setLocalPath(new File(dir.getParentFile(), dir.getName() + ".git"));
        config.save();
        config.apply();
    }
}
