package app.svn;

import app.error.EditException;
import app.model.CommitHash;
import app.valsavo.PathEncoder;
import app.valsavo.UrlPathEncoder;
import gitsvn.core.engine.lib.model.RefInfo;
import gitsvn.lib.core.repo.storage.SyncedRepositories;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileBasedConfig;

/**
 * The Git object database and refs of one repository, and the map of the Subversion revisions translated into it:
 * the file svn-revisions in the Git directory, with lines "revision ref commit" ("-" for a deleted ref) and
 * "revision" for each translated revision.
 */
public class ObjectStore {

    private final Repository repository;

    public ObjectStore(Repository repository) {
        this.repository = repository;
    }

    /**
     * Reads the Git config again from its file.
     */
    public void load() throws EditException {
        try {
            repository.getConfig().load();
        } catch (IOException | ConfigInvalidException e) {
            throw EditException.wrap(e);
        }
    }

    public FileBasedConfig getConfig() {
        return (FileBasedConfig) repository.getConfig();
    }

    public StoredConfig getStoredConfig() {
        return repository.getConfig();
    }

    public SyncedRepositories getSynced() {
        return new SyncedRepositories(repository.getConfig());
    }

    public Repository getRepository() {
        return repository;
    }

    private ObjectInserter inserter;
    private RevWalk walk;
    private final CommitWriter commitWriter = new CommitWriter(this);
    private PathEncoder pathEncoder = PathEncoder.DEFAULT;
    private Map<String, BranchHistory> histories;
    private long lastRevision = -1;
    private final List<String> deletedRefs = new ArrayList<String>();
    private final StringBuilder pending = new StringBuilder();

    /**
     * The last translated Subversion revision, -1 before the first.
     */
    public long getLastRevision() throws EditException {
        loadMap();
        return lastRevision;
    }

    /**
     * The commit of the ref at the revision, or null when it had none or was deleted.
     */
    public ObjectId getCommit(String ref, long revision) throws EditException {
        final CommitHash commit = getHistory(ref).getCommit(revision);
        return commit == null ? null : commit.getObjectId();
    }

    /**
     * Records that the revision on the ref is the commit and that the revision is translated.
     */
    public void record(long revision, String ref, ObjectId commit) throws EditException {
        getHistory(ref).put(CommitHash.fromId(commit), revision);
        finishRevision(revision);
    }

    BranchHistory getHistory(String ref) throws EditException {
        loadMap();
        return histories.computeIfAbsent(ref, name -> new BranchHistory(this, name));
    }

    /**
     * Marks the revision as translated; refs deleted during it and not made again are recorded as deleted.
     */
    void finishRevision(long revision) throws EditException {
        for (String ref : deletedRefs) {
            if (!getHistory(ref).commits.containsKey(revision)) {
                getHistory(ref).put(null, revision);
            }
        }
        deletedRefs.clear();
        lastRevision = Math.max(lastRevision, revision);
        append(String.valueOf(revision));
        flush();
    }

    void append(String line) {
        pending.append(line).append('\n');
    }

    /**
     * Forgets every translated revision: deletes the refs that the revision map names, and the map.
     */
    public void reset() throws EditException {
        try {
            loadMap();
            for (Map.Entry<String, BranchHistory> history : histories.entrySet()) {
                if (!history.getValue().commits.isEmpty()) {
                    final RefUpdate update = repository.updateRef(history.getKey());
                    update.setForceUpdate(true);
                    update.delete();
                }
            }
            Files.deleteIfExists(mapFile().toPath());
        } catch (IOException e) {
            throw EditException.wrap(e);
        }
        histories = null;
        lastRevision = -1;
        pending.setLength(0);
    }

    public boolean isReadOnly() {
        return !repository.getDirectory().canWrite();
    }

    /**
     * Takes note of a deleted ref (ChangeApplier.apply deletes it).
     */
    public void storeChangeSet(ChangeSet change) {
        deletedRefs.add(change.getRefName());
    }

    /**
     * Makes the written objects visible and writes the new lines of the revision map.
     */
    public void flush() throws EditException {
        try {
            inserter().flush();
            if (pending.length() > 0) {
                Files.write(mapFile().toPath(), pending.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                pending.setLength(0);
            }
        } catch (IOException e) {
            throw EditException.wrap(e);
        }
    }

    /**
     * True while nothing from the source has been translated.
     */
    public boolean isInitial(RefInfo root) throws EditException {
        return getLastRevision() < 0;
    }

    public CommitWriter getCommitWriter() {
        return commitWriter;
    }

    public CommitHash writeTag(TagBuilder builder) throws EditException {
        try {
            return CommitHash.fromId(inserter().insert(builder));
        } catch (IOException e) {
            throw EditException.wrap(e);
        }
    }

    public CommitHash getTree(CommitHash commit) throws EditException {
        return CommitHash.fromId(lookupCommit(commit).getTree());
    }

    public RevCommit lookupCommit(CommitHash commit) throws EditException {
        try {
            if (walk == null) {
                walk = new RevWalk(getReader());
            }
            return walk.parseCommit(commit.getObjectId());
        } catch (IOException e) {
            throw EditException.wrap(e);
        }
    }

    public CommitHash insert(int type, byte[] data) throws EditException {
        try {
            return CommitHash.fromId(inserter().insert(type, data));
        } catch (IOException e) {
            throw EditException.wrap(e);
        }
    }

    /**
     * Reads objects, including those written but not yet flushed.
     */
    public ObjectReader getReader() {
        return inserter().newReader();
    }

    public PathEncoder getPathEncoder() {
        return pathEncoder;
    }

    void setPathEncoding(String pathEncoding) {
        this.pathEncoder = pathEncoding == null ? PathEncoder.DEFAULT : new UrlPathEncoder(pathEncoding);
    }

    private ObjectInserter inserter() {
        if (inserter == null) {
            inserter = repository.newObjectInserter();
        }
        return inserter;
    }

    private File mapFile() {
        return new File(repository.getDirectory(), "svn-revisions");
    }

    private void loadMap() throws EditException {
        if (histories != null) {
            return;
        }
        histories = new HashMap<String, BranchHistory>();
        try {
            if (!mapFile().isFile()) {
                return;
            }
            for (String line : Files.readAllLines(mapFile().toPath(), StandardCharsets.UTF_8)) {
                // A ref name may hold spaces: the commit is after the last one.
                final String[] fields = line.split(" ", 2);
                final long revision = Long.parseLong(fields[0]);
                if (fields.length == 1) {
                    lastRevision = Math.max(lastRevision, revision);
                } else {
                    final String commit = fields[1].substring(fields[1].lastIndexOf(' ') + 1);
                    getHistory(fields[1].substring(0, fields[1].lastIndexOf(' '))).commits.put(revision,
                            commit.equals("-") ? null : CommitHash.fromId(ObjectId.fromString(commit)));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new EditException("Cannot read " + mapFile(), e);
        }
    }
}
