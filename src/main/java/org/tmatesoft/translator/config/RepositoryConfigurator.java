/*
 * Collects settings for first-time configuration of a Git repository against SVN and writes them
 * into the repository's configuration. Callers set fields through the chained setters or loadFrom,
 * then call initialize. initialize refuses a repository that is already configured or linked,
 * registers backups and created files with the change log, writes the default group's settings,
 * saves and applies them, and reloads the repository. The static configureRepository separately
 * makes sure a target path is, or becomes, a bare Git repository.
 */
package org.tmatesoft.translator.config;

import gitsvn.core.engine.lib.model.RefInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.command.RepositoryConfigSource;
import org.tmatesoft.translator.command.SvnRepositoryDetector;
import org.tmatesoft.translator.command.change.ConfigFileChange;
import org.tmatesoft.translator.log.TranslatorLog;
import org.tmatesoft.translator.repository.AbstractConfigurator;
import org.tmatesoft.translator.repository.GitRepositoryFinder;
import org.tmatesoft.translator.sync.svn.SvnLayout;
import org.tmatesoft.translator.settings.ConfigTemplates;
import org.tmatesoft.translator.settings.ConfigWriter;
import org.tmatesoft.translator.settings.RepositoryContext;
import org.tmatesoft.translator.util.ConfigUpdateException;
import org.tmatesoft.translator.util.ErrorFactory;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.LinkLookupException;
import org.tmatesoft.translator.util.TemplateLoader;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryConfigurator extends AbstractConfigurator {

    private static final String DEFAULT_GROUP = "default";

    private static final String SUBGIT_NAME = "subgit";
    private static final String ENCODING = "UTF-8";

    /**
     * Group-level settings. Null paths fall back to the standard trunk, branches, tags and shelves
     * mapping in applyMapping.
     */
    private RefInfo lock;
    private long revision;
    private int limit;
    private String projectName;
    private File authorsFile;
    private String trunkPath;
    private String branchesPath;
    private String tagsPath;
    private String shelvesPath;

    /**
     * The constructor calls reset, so a new configurator starts with the default revision, limit,
     * lock and authors file.
     */
    public RepositoryConfigurator(SubGitRepository repository) {
        super(repository);
        reset();
    }

    public RepositoryConfigurator setLock(RefInfo lock) {
        this.lock = lock;
        return this;
    }

    public RefInfo getLock() {
        return this.lock;
    }

    public long getRevision() {
        // Any negative stored revision reads as -1, so -7 and -1 both mean no revision.
        if (revision < 0) {
            return -1;
        }
        return this.revision;
    }

    public RepositoryConfigurator setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    public RepositoryConfigurator setLimit(int limit) {
        // Negative limits collapse to -1, meaning no limit; -10, for example, is stored as -1, and
        // configureGitRepo then clears the limit.
        this.limit = limit < 0 ? -1 : limit;
        return this;
    }

    public RepositoryConfigurator setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public RepositoryConfigurator setAuthorsFile(File authorsFile) {
        this.authorsFile = authorsFile;
        return this;
    }

    public RepositoryConfigurator setTrunkPath(String trunkPath) {
        this.trunkPath = trunkPath;
        return this;
    }

    public RepositoryConfigurator setBranchesPath(String branchesPath) {
        this.branchesPath = branchesPath;
        return this;
    }

    public RepositoryConfigurator setTagsPath(String tagsPath) {
        this.tagsPath = tagsPath;
        return this;
    }

    public RepositoryConfigurator setShelvesPath(String shelvesPath) {
        this.shelvesPath = shelvesPath;
        return this;
    }

    public int getLimit() {
        return this.limit;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public File getAuthorsFile() {
        return this.authorsFile;
    }

    public String getTrunkPath() {
        return this.trunkPath;
    }

    public String getBranchesPath() {
        return this.branchesPath;
    }

    public String getTagsPath() {
        return this.tagsPath;
    }

    public String getShelvesPath() {
        return this.shelvesPath;
    }

    @Override
    public RepositoryConfigurator reset() {
        super.reset();
        // Defaults are no revision, no limit and the default lock. A null authorsFile makes the
        // layout's authors file apply.
        return setRevision(-1L).setLimit(-1).setLock(getDefaultLock()).setAuthorsFile(null);
    }

    @Override
    public RepositoryConfigurator loadFrom(RepositoryConfigSource source) {
        // Null string and file values from the source keep whatever is already set. Revision and
        // limit are always replaced, and the limit is normalized by setLimit.
        super.loadFrom(source);

        String projectName = source.getProjectName();
        if (projectName != null) {
            setProjectName(projectName);
        }

        File authorsFile = source.getAuthorsFile();
        if (authorsFile != null) {
            setAuthorsFile(authorsFile);
        }

        String trunkPath = source.getTrunkPath();
        if (trunkPath != null) {
            setTrunkPath(trunkPath);
        }

        String branchesPath = source.getBranchesPath();
        if (branchesPath != null) {
            setBranchesPath(branchesPath);
        }

        String tagsPath = source.getTagsPath();
        if (tagsPath != null) {
            setTagsPath(tagsPath);
        }

        String shelvesPath = source.getShelvesPath();
        if (shelvesPath != null) {
            setShelvesPath(shelvesPath);
        }

        return setRevision(source.getRevision()).setLimit(source.getLimit());
    }

    /**
     * Handles four cases. A plain file is rejected, and a missing path or an empty directory gets
     * a new bare repository. A non-empty directory must contain a bare Git repository, which then
     * receives the Git defaults. The same location is returned.
     */
    public static File configureRepository(File repositoryLocation) throws TranslatorException {
        if (repositoryLocation.isFile()) {
            throw ErrorFactory.createError("Cannot configure '%s', it is not a directory, it is a file.",
                    repositoryLocation);
        }

        if (repositoryLocation.isDirectory()) {
            if (FileUtils.isEmptyDirectory(repositoryLocation)) {
                createBareRepository(repositoryLocation);
            } else {
                // Fails when findGitDir returns null for a non-empty directory, and also when JGit
                // cannot open the directory it found.
                final File mayBeGitDirectory = GitRepositoryFinder.findGitDir(repositoryLocation);

                if (mayBeGitDirectory != null) {
                    final RepositoryBuilder builder = new RepositoryBuilder();
                    builder.setMustExist(true);
                    builder.setGitDir(mayBeGitDirectory);

                    Repository localRepository;

                    try {
                        builder.setup();
                        localRepository = builder.build();
                    } catch (IOException e) {
                        throw ErrorFactory.createError("Cannot configure '%s', it is not an empty directory, "
                                + "but not a Git repository.", repositoryLocation);
                    }

                    if (!localRepository.isBare()) {
                        // Closed here because applyDefaultConfig, which otherwise closes the
                        // repository, is not reached on this path.
                        localRepository.close();
                        throw ErrorFactory.createError("Cannot configure Git repository at '%s', it is not bare.",
                                repositoryLocation);
                    }

                    applyDefaultConfig(localRepository);

                } else {
                    throw ErrorFactory.createError("Cannot configure '%s', it is not an empty directory, "
                            + "but not a Git repository.", repositoryLocation);
                }
            }
        } else {
            createBareRepository(repositoryLocation);
        }

        return repositoryLocation;
    }

    /**
     * setMustExist(false) lets the builder point at a path with no repository yet, and
     * create(true) lays it out as bare. An IOException is wrapped together with its message, and
     * applyDefaultConfig closes the repository afterwards.
     */
    private static void createBareRepository(File repositoryDirectory) throws TranslatorException {
        RepositoryBuilder builder;
        builder = new RepositoryBuilder();
        builder.setMustExist(false);
        builder.setGitDir(repositoryDirectory);
        builder.setBare();

        Repository localRepository;

        try {
            builder.setup();
            localRepository = builder.build();
            localRepository.create(true);
        } catch (IOException e) {
            throw ErrorFactory.wrapError(e, "Cannot create bare Git repository at '%s' : %s",
                    repositoryDirectory, e.getMessage());
        }

        applyDefaultConfig(localRepository);
    }

    /**
     * A failure to save Git defaults is only logged, and configuration continues. The repository is
     * closed afterwards.
     */
    private static void applyDefaultConfig(Repository localRepository) {
        try {
            StoredConfig config = localRepository.getConfig();
            FileUtils.applyGitDefaults(config);
            config.save();
        } catch (IOException e) {
            TranslatorLog.getInstance().logError(e);
        } finally {
            localRepository.close();
        }
    }

    @Override
    public void initialize() throws TranslatorException {
        // A config path that is a directory, or a config file that already exists, stops
        // initialization before any change is made.
        File config = getLayout().getConfigFile();

        if (config.isDirectory()) {
            throw ConfigUpdateException.create(
                    "Cannot create configuration file at '%s'; it is a directory.", config);
        } else if (config.isFile()) {
            throw ConfigUpdateException.create("The repository at '%s' is already configured.",
                    getLayout().getRepositoryDir());
        }

        SvnLayout layout = null;

        try {
            // Success here means the Git repository already has an SVN link, which is refused
            // below.
            layout = SvnLayout.fromGitRepository(getLayout().getRepositoryDir());
        } catch (LinkLookupException e) {
            /* we ain't configured yet, as expected. */
        }

        if (layout != null) {
            throw ConfigUpdateException.create("Git repository at '%s' is already linked to SVN repository at '%s'.",
                    getLayout().getRepositoryDir(), layout.getRepositoryDir());
        }

        // Backups are registered before anything is written, so the change log captures these
        // paths before initialization changes them.
        getChangeLog().backupFile(getLayout().getSubgitDir());
        getChangeLog().backupFile(getLayout().getGitConfigFile());
        getChangeLog().backupFile(getLayout().getLogsDir());
        getChangeLog().backupFile(getLayout().getRepositoryDir());

        // Cancellation is checked once the backups exist and again just before the configuration
        // is saved.
        getSyncPolicy().checkCancelled();

        File gitDir = getLayout().getRepositoryDir();

        boolean configDetached;

        // With options, a detector built from them decides, and no detector means not detached.
        // Without options the config is detached, so configureGitRepo records the local Git
        // directory instead of the options URL.
        if (hasOptions()) {
            SvnRepositoryDetector detector = SvnRepositoryDetector.forOptions(getOptions());
            configDetached = detector != null ? detector.accepts(gitDir) : false;
        } else {
            configDetached = true;
        }

        final File authorsFile = getLayout().getAuthorsFile();

        if (!authorsFile.exists()) {
            // Registered as created before writing, so it is listed even if the write fails; write
            // failures are only logged.
            getChangeLog().registerCreatedFile(authorsFile);
            writeAuthorsFile(authorsFile);
        }

        final File passwdFile = getLayout().getPasswdFile();

        // Like the authors file, the passwd file is written only when missing, so an existing one
        // is kept.
        if (!passwdFile.exists()) {
            getChangeLog().registerCreatedFile(passwdFile);
            writePasswdFile(passwdFile);
        }

        DefaultGroupConfig defaultGroup = DefaultGroupConfig.fromSettings(getLayout());
        // The group is cleared, filled by the three helpers, and then extended through
        // configureGitRepo's writer on the same context before save and apply.
        defaultGroup.clear();

        prepareSettings(defaultGroup, false);
        applyMapping(defaultGroup);
        configureGroups(defaultGroup);

        configureGitRepo(defaultGroup.getContext(), gitDir, configDetached);

        getSyncPolicy().checkCancelled();

        // Saved before apply, and the change log records the written file afterwards. The
        // repository is reloaded last so that it picks up the new configuration.
        defaultGroup.save();
        defaultGroup.apply();

        getChangeLog().addChange(new ConfigFileChange(
                defaultGroup
                        .getFile()));

        getRepository().reload();
    }

    /**
     * Renders the authors template and writes it in UTF-8 with a trailing line separator; a
     * failure is logged and initialization carries on.
     */
    private void writeAuthorsFile(File authorsFile) {
        String template = ConfigTemplates.render(
                TemplateLoader.getInstance().getTemplate("authors")
        );

        try {
            SVNFileUtil.writeToFile(authorsFile, template + FileUtils.lineSeparator(), ENCODING);
        } catch (SVNException e) {
            TranslatorLog.getInstance().logError(e);
        }
    }

    /**
     * Writes the rendered passwd template plus one account line for SUBGIT_NAME in UTF-8; errors
     * are logged, not thrown.
     */
    private void writePasswdFile(File passwdFile) {
        String template = ConfigTemplates.render(
                TemplateLoader.getInstance().getTemplate("passwd")
        );

        try {
            SVNFileUtil.writeToFile(passwdFile, template + FileUtils.lineSeparator()
                    + SUBGIT_NAME + " " + "secret", ENCODING);
        } catch (SVNException e) {
            TranslatorLog.getInstance().logError(e);
        }
    }

    private void applyMapping(DefaultGroupConfig defaultGroup) {
        // The lock is set unconditionally, and after reset it is the default lock. The revision is
        // written only when it is non-negative.
        defaultGroup.getSvnSection().setLock(getLock());

        if (getRevision() >= 0) {
            defaultGroup.getSvnSection().setRevision(getRevision());
        }

        defaultGroup.getSvnSection().setTrunk(getTrunkPath() == null ? "trunk:refs/heads/master" : getTrunkPath() + ":refs/heads/master");
        defaultGroup.getSvnSection().setBranches(getBranchesPath() == null ? "branches/*:refs/heads/*" : getBranchesPath() + "/*:refs/heads/*");
        defaultGroup.getSvnSection().setTags(getTagsPath() == null ? "tags/*:refs/tags/*" : getTagsPath() + "/*:refs/tags/*");
        defaultGroup.getSvnSection().setShelves(getShelvesPath() == null ? "shelves/*:refs/shelves/*" : getShelvesPath() + "/*:refs/shelves/*");
        // The fetch interval and both timeouts are fixed values here, not taken from configurator
        // fields, and strict and quiet modes are turned off.
        defaultGroup.getSvnSection().setFetchInterval(60L);
        defaultGroup.getSvnSection().setConnectTimeout(30L);
        defaultGroup.getSvnSection().setReadTimeout(60L);
        defaultGroup.getSvnSection().setStrictMode(false);
        defaultGroup.getSvnSection().setQuietMode(false);
    }

    private void configureGroups(DefaultGroupConfig defaultGroup) {
        /* Default group */
        defaultGroup.getSvnSection().setGroups(Collections.singletonList(DEFAULT_GROUP));
        defaultGroup.getAuthSection(DEFAULT_GROUP).setPasswordsFile(getLayout().getPasswdFile());

        // When SVNKit reports a default configuration directory, the group uses it and is not
        // standalone; otherwise the group is standalone.
        File configDirectory = SVNWCUtil.getDefaultConfigurationDirectory();
        if (configDirectory != null) {
            defaultGroup.getAuthSection(DEFAULT_GROUP).setStandalone(false);
            defaultGroup.getAuthSection(DEFAULT_GROUP).setSubversionConfigDirectory(configDirectory);
        } else {
            defaultGroup.getAuthSection(DEFAULT_GROUP).setStandalone(true);
        }
    }

    /**
     * A set authorsFile replaces the layout's authors file path.
     */
    private DefaultGroupConfig prepareSettings(DefaultGroupConfig defaultGroup, boolean branchesMapped) {
        // initialize always passes false for branchesMapped, and the project name is copied even
        // when it is null.
        defaultGroup.setBranchesMapped(branchesMapped);
        defaultGroup.setLogsDirectory(getLayout().getLogsDir());
        defaultGroup.setTempDirectory(getLayout().getTmpDir());
        defaultGroup.setAuthorsFile(getAuthorsFile() != null ? getAuthorsFile() : getLayout().getAuthorsFile());
        defaultGroup.setEncoding(ENCODING);
        defaultGroup.setProjectName(getProjectName());

        return defaultGroup;
    }

    private void configureGitRepo(RepositoryContext context, File gitDir, boolean configDetached) {
        final ConfigWriter configWriter = new ConfigWriter(context);

        // The layout's default URL is written first, and a configuration that is not detached then
        // overwrites it with the options URL.
        configWriter.setUrl(getLayout().getDefaultUrl());

        // A limit of -1 clears any stored limit; a limit of 0 or more is written as is.
        if (getLimit() < 0) {
            configWriter.clearLimit();
        } else {
            configWriter.setLimit(getLimit());
        }

        if (configDetached) {
            configWriter.setLocalPath(gitDir);
        } else {
            // Reached only when hasOptions was true in initialize, because without options the
            // configuration is always detached.
            configWriter.setUrl(getOptions().getUrl());
        }
    }
}
