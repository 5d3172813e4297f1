/*
 * Abstract base of a sync run: subclasses supply execute, and this class holds the repository,
 * options, listener and target revision and offers the steps. prepare makes the run, logs and tmp
 * directories, installHooks writes each location's hooks, saveRevision and updateGitConfig record
 * the head in the Git config, and complete writes the format file. All paths come from the
 * repository's layout.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.GitConfig;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.util.SyncOptions;
import org.tmatesoft.translator.util.SyncResult;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A sync run over a repository: translates up to the requested revision (-1: the latest) and
 * reports its steps to the listener.
 */
public abstract class BaseSyncTask {

    /**
     * The content complete writes into the format file.
     */
    private static final String FORMAT = "1";

    private final AbstractRepository repository;
    /**
     * No setter exists, so every task keeps SyncOptions.getDefault().
     */
    private SyncOptions options = SyncOptions.getDefault();
    /**
     * Overrides no method of SyncListener until setListener replaces it.
     */
    private SyncListener listener = new SyncListener() {
    };
    private long revision = -1;

    protected BaseSyncTask(AbstractRepository repository) {
        this.repository = repository;
    }

    public abstract void execute() throws TranslatorException;

    public AbstractRepository getRepository() {
        return repository;
    }

    public SyncOptions getOptions() {
        return options;
    }

    public SyncListener getListener() {
        return listener;
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public File getDirectory() {
        return repository.getDirectory();
    }

    public RepositoryLayout getLayout() {
        return repository.getLayout();
    }

    /**
     * The working directory is the repository directory itself.
     */
    public File getWorkingDir() {
        return getDirectory();
    }

    public File getLogFile() {
        return new File(getLayout().getLogsDir(), "sync.log");
    }

    /**
     * Prepared: the run directory exists (made by prepare before the first sync).
     */
    public boolean isPrepared() {
        // Only the run directory is checked; the logs or tmp directory may still be missing.
        return getLayout().getRunDir().isDirectory();
    }

    public boolean needsRollback() {
        return false;
    }

    public boolean isHookEnabled() {
        return false;
    }

    public void prepare(RepositoryConfig config) throws TranslatorException {
        for (File dir : new File[] {getLayout().getRunDir(), getLayout().getLogsDir(), getLayout().getTmpDir()}) {
            // The isDirectory check comes first because mkdirs returns false for a directory that
            // already exists, which would throw here.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw TranslatorException.create("Cannot create directory '%s'.", dir);
            }
        }
    }

    public SyncResult createResult(RepositoryConfig config, SyncDirection direction) {
        return new SyncResult();
    }

    public void saveRevision(long head, GitConfig gitConfig) {
        // Only sets the value; updateGitConfig is the call that saves the config.
        gitConfig.setLatestRevision(head);
    }

    public void updateGitConfig(GitConfig gitConfig) throws TranslatorException {
        gitConfig.save();
    }

    public void installHooks(RepositoryConfig config) throws TranslatorException {
        // A location that fails stops the loop; hooks already written for earlier locations stay.
        for (LocationSync location : repository.getLocations(config)) {
            location.installHooks();
        }
    }

    /**
     * Marks the repository as translated by writing its format file.
     */
    public void complete(RepositoryConfig config) throws TranslatorException {
        try {
            // Overwrites any existing format file; an SVNException becomes a TranslatorException.
            SVNFileUtil.writeToFile(getLayout().getFormatFile(), FORMAT, StandardCharsets.UTF_8.name());
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Does nothing here; a subclass may override it.
     */
    public void finishRepository(RepositoryConfig config) {
    }
}
