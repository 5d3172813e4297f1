/*
 * Builds the flat word list that svn.commit receives: each edit appends an action name and its
 * arguments, with every path turned into a URL under the session location. A stack of open
 * directory paths lets changeDirProperty, which gets no path, target the innermost open directory.
 * The temporary text files last only until closeEdit or abortEdit deletes them.
 */
package app.svn.edit;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Collects the edits of one revision as svnmucc actions (paths relative to the session's location) and commits
 * them in closeEdit, on top of the revision openRoot names. File texts wait in temporary files until then; file
 * properties follow the file's text, so that they apply to an added file.
 */
public class CommitEditor extends EditorBase {

    private final SVNRepository svn;
    private final String author;
    private final String message;
    /**
     * One flat list of words, each action's name followed by its arguments, in the order the edits
     * arrive.
     */
    private final List<String> actions = new ArrayList<String>();
    private final List<String> fileActions = new ArrayList<String>();
    /**
     * Open directory paths, innermost on top; openRoot pushes "" so that a root property change
     * targets the session location itself.
     */
    private final Deque<String> dirs = new ArrayDeque<String>();
    private final List<File> texts = new ArrayList<File>();
    private long baseRevision;

    public CommitEditor(SVNRepository svn, String author, String message) {
        super(null);
        this.svn = svn;
        this.author = author;
        this.message = message;
    }

    @Override
    public void openRoot(long baseRevision) {
        this.baseRevision = baseRevision;
        dirs.push("");
    }

    @Override
    public void deleteEntry(String path, long revision) {
        add(actions, "rm", url(path));
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        dirs.push(path);
        if (copyFromPath == null) {
            add(actions, "mkdir", url(path));
        } else {
            // Example: copying trunk at revision 7 to branches/x appends "cp", "7",
            // location/trunk, location/branches/x.
            add(actions, "cp", String.valueOf(copyFromRevision), url(copyFromPath), url(path));
        }
    }

    @Override
    public void openDir(String path, long baseRevision) {
        dirs.push(path);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        setProperty(actions, dirs.peek(), name, value);
    }

    @Override
    public void closeDir() {
        dirs.pop();
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        setProperty(fileActions, path, name, value);
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow window) throws IOException {
        // Each window gets a new temporary file and a put of that file. CommitReplay sends a
        // file's whole content as one window, so it gives one put per file.
        final File text = Files.createTempFile("push", null).toFile();
        texts.add(text);
        Files.write(text.toPath(), window.getData());
        add(actions, "put", text.getPath(), url(path));
        return null;
    }

    @Override
    public void closeFile(String path, String textChecksum) {
        // Appending here places the file's property actions after its put.
        actions.addAll(fileActions);
        fileActions.clear();
    }

    @Override
    public SVNCommitInfo closeEdit() throws SVNException {
        try {
            // SvnPush turns a failure whose message contains "out of date" into RevisionException.
            return svn.commit(author, message, baseRevision, actions);
        } finally {
            // Runs whether the commit succeeds or throws, so no temporary text file outlives the
            // edit.
            abortEdit();
        }
    }

    @Override
    public void abortEdit() {
        for (File text : texts) {
            text.delete();
        }
        texts.clear();
    }

    private void setProperty(List<String> target, String path, String name, SVNPropertyValue value) {
        // A null value means removal. CommitReplay passes null for svn:executable when a file
        // loses its executable bit, which gives "propdel", "svn:executable", url.
        if (value == null) {
            add(target, "propdel", name, url(path));
        } else {
            add(target, "propset", name, value.getString(), url(path));
        }
    }

    private String url(String path) {
        // The false flag means the path is appended as an unencoded repository path.
        return svn.getLocation().appendPath(path, false).toString();
    }

    private static void add(List<String> target, String... action) {
        target.addAll(Arrays.asList(action));
    }
}
