package org.tmatesoft.translator.sync;

import app.error.EditException;
import app.error.RevisionException;
import app.svn.EntryLookup;
import app.svn.ObjectStore;
import app.svn.PostFetchHook;
import app.svn.SvnFetch;
import app.svn.SvnPush;
import gitsvn.core.engine.lib.model.RepositoryHandle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.translator.Main;
import org.tmatesoft.translator.auth.RemoteSession;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.hook.core.HookType;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.FetchResult;
import org.tmatesoft.translator.repository.PushOptions;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.SyncPolicy;
import org.tmatesoft.translator.runtime.ClasspathBuilder;
import org.tmatesoft.translator.util.ConfigUpdateException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.OutOfDateException;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.SyncResult;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * One Subversion location and the Git repository that mirrors it: the link between the two (a
 * [translator "name"] section of the Git config), the Git hooks that hand pushes to the tool, and
 * the translation both ways (SvnFetch, SvnPush) through the one object store of the Git
 * repository, kept open until release().
 */
public class LocationSync {

    private static final String SECTION = "translator";

    private final AbstractRepository repository;
    private final RepositoryConfig config;
    private final String name;
    private final LocationState state;
    private SyncOptions options;
    private long targetRevision = -1;
    private long headRevision = -1;
    private RepositoryHandle handle;

    public LocationSync(AbstractRepository repository, RepositoryConfig config, String name) {
        this.repository = repository;
        this.config = config;
        this.name = name;
        this.state = new LocationState(repository.getLayout().getReportFile());
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return config.getLocation();
    }

    public File getGitDir() {
        return config.getRepositoryDir();
    }

    public LocationState getState() {
        return state;
    }

    public SyncOptions getOptions() {
        return options != null ? options : SyncOptions.getDefault();
    }

    public boolean isInitialized() {
        return options != null;
    }

    public void setOptions(SyncOptions options) {
        this.options = options;
    }

    public void setConfig(SyncOptions options) {
        this.options = options;
    }

    /**
     * Translates no further than the given revision, which the repository must have.
     */
    public void setRevision(long revision, RemoteSession remote) throws TranslatorException {
        final long latest = remote.getLatestRevision();
        if (revision > latest) {
            throw TranslatorException.create("No revision %d in '%s'; the latest is %d.", revision, getLocation().getUrl(), latest);
        }
        targetRevision = revision;
    }

    /**
     * The head revision of this run.
     */
    public void setHeadRevision(long head) {
        headRevision = head;
    }

    public boolean isCreated() {
        return RepositoryCache.FileKey.isGitRepository(getGitDir(), FS.DETECTED);
    }

    /**
     * Creates the bare Git repository and links it.
     */
    public void createRepository() throws TranslatorException {
        try {
            final org.eclipse.jgit.lib.Repository git = new FileRepositoryBuilder().setGitDir(getGitDir()).setBare().build();
            git.create(true);
            FileUtils.applyGitDefaults(git.getConfig());
            git.getConfig().save();
            git.close();
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Cannot create Git repository at '%s': %s", getGitDir(), e.getMessage());
        }
        installConfig();
    }

    /**
     * Fails when the Git repository is linked to another Subversion URL.
     */
    public void updateConfiguration() throws TranslatorException {
        final String linked = gitConfig().getString(SECTION, name, "url");
        if (linked != null && !linked.equals(getLocation().getUrl())) {
            throw ConfigUpdateException.create("Git repository '%s' is synced with '%s', not with '%s'.",
                    getGitDir(), linked, getLocation().getUrl());
        }
    }

    public boolean matches(RepositoryLayout layout) {
        return getGitDir().equals(layout.getRepositoryDir());
    }

    public void resetConfiguration() throws TranslatorException {
        final FileBasedConfig git = gitConfig();
        git.unsetSection(SECTION, name);
        save(git);
    }

    /**
     * Writes the link: translator.<name>.url.
     */
    public void installConfig() throws TranslatorException {
        final FileBasedConfig git = gitConfig();
        git.setString(SECTION, name, "url", getLocation().getUrl());
        save(git);
    }

    /**
     * Writes the Git hooks: pre-receive brings in Subversion's new revisions first and refuses a push that they put
     * out of date, before Git takes it, so that a rebase keeps its commits; post-receive hands the pushed commits to
     * this program's push command.
     */
    public void installHooks() throws TranslatorException {
        final String command = quote(new File(System.getProperty("java.home"), "bin/java").getPath()) + " -cp "
                + quote(ClasspathBuilder.create(null, null).build()) + " " + Main.class.getName();
        final String directory = quote(repository.getDirectory().getPath());
        writeHook(HookType.PRE_RECEIVE, "refs=$(cat)\n"
                + command + " fetch --quiet " + directory + " || exit 1\n"
                + "echo \"$refs\" | while read old new ref; do\n"
                + "    if [ \"$(git rev-parse -q --verify \"$ref\" || echo " + ObjectId.zeroId().name() + ")\" != \"$old\" ]; then\n"
                + "        printf 'Failed to push some refs to Subversion repository because they are out of date.\\n"
                + "Run\\n $ git pull --rebase\\nand try again.\\n'\n"
                + "        exit 1\n"
                + "    fi\n"
                + "done\n");
        writeHook(HookType.POST_RECEIVE, "exec " + command + " push " + directory + "\n");
    }

    private void writeHook(HookType type, String commands) throws TranslatorException {
        final File hook = new File(getGitDir(), "hooks/" + type.getFileName());
        try {
            hook.getParentFile().mkdirs();
            Files.write(hook.toPath(), ("#!/bin/sh\n# Written by the translator's install.\n" + commands).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Cannot write hook '%s': %s", hook, e.getMessage());
        }
        if (!hook.setExecutable(true)) {
            throw TranslatorException.create("Cannot make hook '%s' executable.", hook);
        }
    }

    /**
     * Fails when the Subversion repository is not the one whose uuid the repository keeps.
     */
    public void updateRemote(RemoteSession remote) throws TranslatorException {
        final String known = config.getSvnRepository().getUuid();
        try {
            final String uuid = remote.getSession().getRepositoryUUID(true);
            if (known != null && !known.equals(uuid)) {
                throw ConfigUpdateException.create("'%s' is repository %s, not %s.", getLocation().getUrl(), uuid, known);
            }
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * True when a branch ref is not at the commit its last translated revision gave it.
     */
    public boolean hasGitChanges() throws TranslatorException {
        final ObjectStore store = handle().getObjectStore();
        final EntryLookup layout = new EntryLookup(config.getMappings());
        try {
            for (Ref ref : handle().getRepository().getRefDatabase().getRefsByPrefix("refs/heads/")) {
                if (layout.findRef(ref.getName()) != null
                        && !ref.getObjectId().equals(store.getCommit(ref.getName(), store.getLastRevision()))) {
                    return true;
                }
            }
            return false;
        } catch (IOException | EditException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public void collectResult(SyncOptions options, SyncResult result) {
    }

    /**
     * Translates the new revisions, up to the requested revision or the head of this run.
     */
    public void sync(RemoteSession remote, boolean fetch, SyncListener listener, File logFile) throws TranslatorException {
        sync(remote, fetch, listener, SyncPolicy.DEFAULT);
    }

    public void sync(RemoteSession remote, boolean fetch, SyncContext context, SyncPolicy policy) throws TranslatorException {
        translate(remote, context, policy, targetRevision >= 0 ? targetRevision : headRevision, PostFetchHook.DEFAULT);
    }

    public void fetch(RemoteSession remote, SyncContext context, SyncPolicy policy, FetchResult refs) throws TranslatorException {
        translate(remote, context, policy, -1, refs.getHook());
    }

    /**
     * Translates the new commits of the mapped branches into revisions (SvnPush); a Subversion side that moved on
     * since the last translated revision refuses them as out of date.
     */
    public void push(RemoteSession remote, SyncContext context, SyncPolicy policy, PushOptions options) throws TranslatorException {
        policy.checkCancelled();
        try {
            new SvnPush(handle().getObjectStore(), new EntryLookup(config.getMappings()), config.getAuthorsFile(), config.getEncoding(),
                    config.getSubversionConfigDirectory(name)).push(remote.getSession(), options.getCallback(), (commit, revision) -> {
                        context.onProgress(revision);
                        context.onRevisionTranslated(new RevisionMapping(SyncDirection.GIT_TO_SVN, commit, revision));
                    });
        } catch (RevisionException e) {
            throw new OutOfDateException(e.getMessage());
        } catch (EditException | SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Translates the history again: drops the revision map and the refs it maps, then translates as sync does.
     */
    public void rebuild() throws TranslatorException {
        try {
            handle().getObjectStore().reset();
        } catch (EditException e) {
            throw TranslatorException.wrap(e);
        }
        sync(RemoteSession.create(config, repository.getCredentials()), true, SyncContext.DEFAULT, SyncPolicy.DEFAULT);
    }

    /**
     * Translates the revisions after the last translated one (from the configured start revision,
     * at most the configured limit of them) up to upTo, -1 for the latest.
     */
    private void translate(RemoteSession remote, SyncContext context, SyncPolicy policy, long upTo, PostFetchHook hook)
            throws TranslatorException {
        policy.checkCancelled();
        final ObjectStore store = handle().getObjectStore();
        try {
            // Revision 0 is the empty root: translation starts at 1 at the earliest.
            final long from = Math.max(Math.max(1, config.getRevision()), store.getLastRevision() + 1);
            long to = upTo < 0 ? remote.getLatestRevision() : upTo;
            if (config.getLimit() >= 0) {
                to = Math.min(to, from + config.getLimit() - 1);
            }
            new SvnFetch(store, new EntryLookup(config.getMappings()), config.getAuthorsFile(), config.getEncoding())
                    .fetch(remote.getSession(), from, to, (commit, node, revision) -> {
                        hook.fetched(commit, node, revision);
                        context.onProgress(revision);
                        context.onRevisionTranslated(new RevisionMapping(SyncDirection.SVN_TO_GIT, commit.getObjectId(), revision));
                    });
        } catch (EditException | SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Runs the Git repository's hook of that type, if it has one; a failing hook fails the sync.
     */
    public void runHook(HookType type) throws TranslatorException {
        final File hook = new File(getGitDir(), "hooks/" + type.getFileName());
        if (!hook.canExecute()) {
            return;
        }
        try {
            final Process process = new ProcessBuilder(hook.getPath()).directory(getGitDir()).inheritIO().start();
            if (process.waitFor() != 0) {
                throw TranslatorException.create("Hook '%s' failed with exit code %d.", hook, process.exitValue());
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Cannot run hook '%s': %s", hook, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw TranslatorException.create("Hook '%s' interrupted.", hook);
        }
    }

    public void finish() throws TranslatorException {
        release();
    }

    public void release() {
        if (handle != null) {
            handle.close();
            handle = null;
        }
    }

    public RepositoryHandle open(SyncContext context) throws TranslatorException {
        try {
            return RepositoryHandle.open(getGitDir(), new OpenOptions(), null);
        } catch (EditException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private RepositoryHandle handle() throws TranslatorException {
        if (handle == null) {
            handle = open(SyncContext.LOCAL);
        }
        return handle;
    }

    public static void prepare(RepositoryHandle handle, RemoteSession session) throws TranslatorException {
    }

    public void updateRefs(List refs) throws TranslatorException {
    }

    private FileBasedConfig gitConfig() throws TranslatorException {
        return ConfigLoader.read(new File(getGitDir(), "config"));
    }

    private static void save(StoredConfig config) throws TranslatorException {
        try {
            config.save();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
