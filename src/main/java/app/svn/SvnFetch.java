package app.svn;

import app.error.EditException;
import app.git.FetchListener;
import app.model.Config;
import app.model.EditGuard;
import app.model.ReceivedFileStats;
import app.svn.edit.EditDriver;
import app.svn.edit.EditorChain;
import app.svn.edit.EntryFilteringEditor;
import app.svn.edit.ParentEditor;
import app.svn.edit.PathTrackingEditor;
import app.svn.edit.RevisionReplay;
import app.svn.edit.SvnFetchEditor;
import app.svn.edit.SvnModulesFilter;
import app.svn.tree.handlers.HandlerFactory;
import gitsvn.core.engine.lib.model.RefInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Translates Subversion revisions into Git commits: each revision is replayed through the editor chain (entry
 * filter, path tracking, fetch editor over the edit driver) into the store, one commit per branch it changes.
 */
public class SvnFetch {

    private final ObjectStore store;
    private final EntryLookup layout;
    private final File authorsFile;

    public SvnFetch(ObjectStore store, EntryLookup layout, File authorsFile, String pathEncoding) {
        this.store = store;
        this.layout = layout;
        this.authorsFile = authorsFile;
        store.setPathEncoding(pathEncoding);
    }

    /**
     * Translates the revisions from..to that come after the last translated one; returns the last translated
     * revision.
     */
    public long fetch(SVNRepository svn, long from, long to, FetchListener listener) throws EditException, SVNException {
        final long start = Math.max(from, store.getLastRevision() + 1);
        if (start > to) {
            return store.getLastRevision();
        }
        final String uuid = svn.getRepositoryUUID(true);
        final String prefix = svn.getLocation().getPath().substring(svn.getRepositoryRoot(true).getPath().length());
        final Map<String, String[]> authors = readAuthors(authorsFile);
        final BranchSource source = new BranchSource(new Config(null, layout), store, new RefInfo(svn.getLocation()));
        final EditDriver driver = new EditDriver(store, source, false, false, false, false, false, new HandlerFactory());
        final ReceivedFileStats stats = new ReceivedFileStats();
        final SvnFetchEditor fetchEditor = new SvnFetchEditor(new ParentEditor(driver), store, source, false, "UTF-8", true, stats);
        fetchEditor.setListener(listener);
        final EditorChain chain = new EditorChain(layout, new EditGuard(), stats);
        // The repository root always exists: a branch mapped to it is never entered as new.
        chain.setRootOpened(true);
        chain.addEditor(new EntryFilteringEditor(new PathTrackingEditor(fetchEditor), chain, new SvnModulesFilter()));
        final RefResolver resolver = new RefResolver(svn.getLocation());
        try {
            for (SVNLogEntry entry : svn.log(start, to)) {
                final boolean first = store.getLastRevision() < 0 && entry.getRevision() > 1;
                final RevisionReplay replay = new RevisionReplay(svn, layout, prefix,
                        first || addsLocation(prefix, entry) ? addAll(svn, prefix, entry, !first) : entry);
                final String user = entry.getAuthor() == null ? "(no author)" : entry.getAuthor();
                final String[] author = authors.getOrDefault(user, new String[] {user, user + "@" + uuid});
                fetchEditor.setRevisionContext(new RevisionContext(entry.getRevision(),
                        new PersonIdent(author[0], author[1], entry.getDate().toInstant(), ZoneOffset.UTC),
                        entry.getMessage(), resolver, replay.getChanges()));
                replay.replay(chain, stats);
                store.finishRevision(entry.getRevision());
            }
        } catch (IOException e) {
            throw EditException.wrap(e);
        } finally {
            driver.cleanup();
        }
        return store.getLastRevision();
    }

    /**
     * Whether the entry adds or replaces the translated URL or a folder above it.
     */
    private static boolean addsLocation(String prefix, SVNLogEntry entry) {
        for (SVNLogEntryPath changed : entry.getChangedPaths()) {
            if ((changed.getType() == 'A' || changed.getType() == 'R') && (prefix + "/").startsWith(changed.getPath() + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entry with everything that the translated URL holds at its revision as added paths, nothing while it does
     * not exist: the first translated revision, when history before it is left out, starts from the whole tree, and
     * a revision that adds or replaces the URL or a folder above it brings what the URL then holds, after what it
     * held before as deleted (replace).
     */
    private static SVNLogEntry addAll(SVNRepository svn, String prefix, SVNLogEntry entry, boolean replace) throws SVNException {
        final List<SVNLogEntryPath> paths = new ArrayList<SVNLogEntryPath>();
        if (replace) {
            for (Map.Entry<String, Boolean> item : svn.list("", entry.getRevision() - 1).entrySet()) {
                if (item.getKey().indexOf('/') < 0) {
                    paths.add(new SVNLogEntryPath(prefix + "/" + item.getKey(), 'D', null, -1, item.getValue(), false, false));
                }
            }
        }
        for (Map.Entry<String, Boolean> item : svn.list("", entry.getRevision()).entrySet()) {
            paths.add(new SVNLogEntryPath(prefix + "/" + item.getKey(), 'A', null, -1, item.getValue(), true, true));
        }
        return new SVNLogEntry(entry.getRevision(), entry.getAuthor(), entry.getDate(), entry.getMessage(), paths);
    }

    /**
     * The authors file's lines "svn_user = Git Name <email>" by user, as {name, email}; '#' starts a comment.
     */
    static Map<String, String[]> readAuthors(File authorsFile) throws EditException {
        final Map<String, String[]> authors = new HashMap<String, String[]>();
        if (authorsFile == null || !authorsFile.isFile()) {
            return authors;
        }
        try {
            for (String line : Files.readAllLines(authorsFile.toPath(), StandardCharsets.UTF_8)) {
                final int equals = line.indexOf('=');
                final int open = line.indexOf('<', equals);
                final int close = line.lastIndexOf('>');
                if (!line.trim().startsWith("#") && equals > 0 && open > equals && close > open) {
                    authors.put(line.substring(0, equals).trim(),
                            new String[] {line.substring(equals + 1, open).trim(), line.substring(open + 1, close).trim()});
                }
            }
        } catch (IOException e) {
            throw EditException.wrap(e);
        }
        return authors;
    }
}
