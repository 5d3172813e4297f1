package app.svn;

import app.drarerix.OptionsPropertyProvider;
import app.error.EditException;
import app.error.RevisionException;
import app.model.Config;
import app.model.RepoNode;
import app.svn.edit.CommitEditor;
import app.svn.edit.CommitReplay;
import gitsvn.lib.core.repo.model.EditCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ObjLongConsumer;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Translates new Git commits into Subversion revisions. For each branch ref of the layout, the commits after the one
 * recorded for it at the last translated revision (first parents, oldest first) become one revision each, committed
 * through svnmucc on top of the last translated revision and recorded in the revision map, so that no fetch
 * translates them back. A ref without a recorded commit is a new branch: a copy of the branch and revision that its
 * first recorded ancestor was translated from (refs that have a branch go first), or a new directory.
 */
public class SvnPush {

    private final ObjectStore store;
    private final EntryLookup layout;
    private final File authorsFile;
    private final OptionsPropertyProvider properties;

    /**
     * @param svnConfigDirectory the Subversion configuration directory whose auto-props new files get; null for the
     *        user's default one
     */
    public SvnPush(ObjectStore store, EntryLookup layout, File authorsFile, String pathEncoding, File svnConfigDirectory) {
        this.store = store;
        this.layout = layout;
        this.authorsFile = authorsFile;
        this.properties = svnConfigDirectory == null ? OptionsPropertyProvider.create(new Config(null))
                : OptionsPropertyProvider.create(svnConfigDirectory, new Config(null));
        store.setPathEncoding(pathEncoding);
    }

    /**
     * Pushes every mapped branch, telling the listener of each commit and its revision; fails with RevisionException,
     * before committing anything more, when Subversion has revisions not translated yet or a change is out of date
     * there, or a ref does not descend from its recorded commit.
     */
    public void push(SVNRepository svn, EditCallback callback, ObjLongConsumer<ObjectId> listener) throws EditException, SVNException {
        final Map<String, String[]> authors = SvnFetch.readAuthors(authorsFile);
        try (RevWalk walk = new RevWalk(store.getRepository())) {
            final CommitReplay replay = new CommitReplay(store, walk.getObjectReader(), properties, callback);
            final List<Ref> refs = store.getRepository().getRefDatabase().getRefsByPrefix(Constants.R_HEADS);
            boolean checked = false;
            for (boolean created : new boolean[] {false, true}) {
                for (Ref ref : refs) {
                    final RepoNode branch = layout.findRef(ref.getName());
                    final ObjectId translated = store.getCommit(ref.getName(), store.getLastRevision());
                    if (branch == null || created != (translated == null) || ref.getObjectId().equals(translated)) {
                        continue;
                    }
                    if (!checked && svn.getLatestRevision() > store.getLastRevision()) {
                        throw new RevisionException("Revisions after " + store.getLastRevision() + " are not translated yet.");
                    }
                    checked = true;
                    push(svn, walk, replay, authors, ref, branch.getPath(), translated, refs, listener);
                }
            }
        } catch (IOException e) {
            throw EditException.wrap(e);
        }
    }

    /**
     * Pushes the commits of the ref after its translated one (null: a new branch) to the branch at path.
     */
    private void push(SVNRepository svn, RevWalk walk, CommitReplay replay, Map<String, String[]> authors, Ref ref, String path,
            ObjectId translated, List<Ref> refs, ObjLongConsumer<ObjectId> listener) throws EditException, SVNException, IOException {
        final List<RevCommit> commits = new ArrayList<RevCommit>();
        RevCommit base = walk.parseCommit(ref.getObjectId());
        String[] source = null;
        while (base != null && !base.equals(translated)) {
            if (translated == null && (source = findSource(base, refs)) != null) {
                break;
            }
            commits.add(0, base);
            base = base.getParentCount() == 0 ? null : walk.parseCommit(base.getParent(0));
        }
        if (base == null && translated != null) {
            throw new RevisionException(ref.getName() + " does not descend from " + translated.name() + ", its commit at revision "
                    + store.getLastRevision() + ".");
        }
        if (commits.isEmpty()) {
            // a new branch at a translated commit: a copy of that
            commits.add(base);
        }
        for (RevCommit commit : commits) {
            final CommitEditor editor = new CommitEditor(svn, user(commit.getAuthorIdent(), authors), commit.getFullMessage().stripTrailing());
            replay.replay(editor, store.getLastRevision(), path, translated == null && commit == commits.get(0),
                    source == null ? null : source[0], source == null ? -1 : Long.parseLong(source[1]),
                    base == null ? null : base.getTree(), commit.getTree());
            final long revision = commit(editor);
            store.record(revision, ref.getName(), commit);
            listener.accept(commit, revision);
            base = commit;
        }
    }

    private static long commit(CommitEditor editor) throws EditException, SVNException {
        try {
            return editor.closeEdit().getNewRevision();
        } catch (SVNException e) {
            if (e.getMessage().contains("out of date")) {
                throw new RevisionException(e.getMessage());
            }
            throw e;
        }
    }

    /**
     * The path and revision of the branch that the commit was translated from, or null.
     */
    private String[] findSource(RevCommit commit, List<Ref> refs) throws EditException {
        for (Ref ref : refs) {
            final RepoNode branch = layout.findRef(ref.getName());
            for (long revision = store.getLastRevision(); branch != null && revision >= 0; revision--) {
                if (commit.equals(store.getCommit(ref.getName(), revision))) {
                    return new String[] {branch.getPath(), String.valueOf(revision)};
                }
            }
        }
        return null;
    }

    /**
     * The Subversion user that the authors file maps the author's email to; else the email's local part, or the
     * name without an email.
     */
    private static String user(PersonIdent author, Map<String, String[]> authors) {
        for (Map.Entry<String, String[]> entry : authors.entrySet()) {
            if (entry.getValue()[1].equalsIgnoreCase(author.getEmailAddress())) {
                return entry.getKey();
            }
        }
        final int at = author.getEmailAddress().indexOf('@');
        return at > 0 ? author.getEmailAddress().substring(0, at) : author.getName();
    }
}
