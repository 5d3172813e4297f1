/*
 * Tests pushing Git history into Subversion through SvnPush, and a push refused by the
 * synchronizer once Subversion has moved ahead. Before each test, createTrunk commits one layout
 * with svnmucc: trunk/a.txt, trunk/d/b.txt and an empty branches folder. The first test fetches
 * that revision into a bare Git repository, changes a clone and pushes it back. It then checks the
 * new revisions with the svn command line and fetches again. The second test uses the configure
 * and import commands and a sync task instead of the classes directly.
 */
package app.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.git.FetchListener;
import app.svn.edit.Editor;
import gitsvn.lib.core.repo.model.EditCallback;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.Main;
import org.tmatesoft.translator.TestRepos;
import org.tmatesoft.translator.config.SubGitRepository;
import org.tmatesoft.translator.sync.SyncContext;
import org.tmatesoft.translator.util.OutOfDateException;

public class SvnPushTest {

    /**
     * Holds the Subversion repository, the Git repositories and the small input files; each test
     * gets a fresh folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;
    private SVNRepository svn;
    /**
     * Assigned by each test before commit() is called, because commit() works on this clone.
     */
    private Git clone;

    @Before
    public void createTrunk() throws Exception {
        url = TestRepos.createSvnRepository(tmp.newFolder("svn"));
        final File text = write(new File(tmp.getRoot(), "text"), "one\n");
        // The whole layout is a single svnmucc commit, so it is revision 1. The first test relies
        // on this when it fetches only 1..1 and expects its pushes as revisions 2 and 3.
        TestRepos.svnmucc(url, "bob", "layout", "mkdir", "trunk", "mkdir", "branches", "put", text.getPath(), "trunk/a.txt",
                "mkdir", "trunk/d", "put", text.getPath(), "trunk/d/b.txt");
        svn = SVNRepository.create(SVNURL.parseURIEncoded(url));
    }

    /**
     * A trunk fetched into a bare Git repository, changed in a clone (a directory becomes a file) and pushed to
     * Subversion: new files get the auto-props of a configuration directory, added directories a property from the
     * callback.
     */
    @Test
    public void commitsBecomeRevisionsAndANewBranchACopy() throws Exception {
        // create(true) makes the repository bare, so the clone can push into it.
        final Repository git = FileRepositoryBuilder.create(tmp.newFolder("git"));
        git.create(true);
        final ObjectStore store = new ObjectStore(git);
        final EntryLookup layout = new EntryLookup(Arrays.asList("trunk:refs/heads/master", "branches/*:refs/heads/*"));
        // Only revision 1 is fetched, so master holds the initial trunk when the clone is made.
        new SvnFetch(store, layout, null, null).fetch(svn, 1, 1, FetchListener.NONE);
        clone = Git.cloneRepository().setURI(git.getDirectory().toURI().toString()).setDirectory(tmp.newFolder("clone")).call();
        write(new File(clone.getRepository().getWorkTree(), "a.txt"), "two\n");
        // The file goes before its folder because File.delete does not remove a non-empty
        // directory; only then can d be written as a file, turning the directory into a file.
        new File(clone.getRepository().getWorkTree(), "d/b.txt").delete();
        new File(clone.getRepository().getWorkTree(), "d").delete();
        write(new File(clone.getRepository().getWorkTree(), "d"), "a file now\n");
        // The executable bit is expected to come out as svn:executable "*" on trunk/run.sh.
        write(new File(clone.getRepository().getWorkTree(), "run.sh"), "#!/bin/sh\n").setExecutable(true);
        // write creates the missing folder new, so the push has to add a directory, which the
        // callback marks with t:lock.
        write(new File(clone.getRepository().getWorkTree(), "new/c.txt"), "three\n");
        commit("change\n");
        // feature points at the same commit as master; pushing all branches should produce
        // revision 3 as a copy of trunk at revision 2.
        clone.branchCreate().setName("feature").call();
        clone.push().setPushAll().call();
        // The parent folder of this file is passed as the Subversion configuration directory. The
        // later propget expects new/c.txt to get eol-style native, so the upper-case pattern must
        // match it regardless of case.
        final File config = write(new File(tmp.getRoot(), "svnconfig/config"),
                "[miscellany]\nenable-auto-props = yes\n[auto-props]\n*.TX[T] = svn:eol-style=native\n");
        // The commit's author email differs from this mapped email only in case, yet the log
        // expects the mapped short name.
        final File authors = write(new File(tmp.getRoot(), "authors"), "alice = Alice <ALICE@example.com>\n");
        final List<String> pushed = new ArrayList<String>();
        // The dynamic proxy implements EditCallback and returns null for every method. Only addDir
        // acts: it sets t:lock through the Editor passed as its first argument.
        new SvnPush(store, layout, authors, null, config.getParentFile()).push(svn, (EditCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {EditCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addDir")) {
                        ((Editor) args[0]).changeDirProperty("t:lock", SVNPropertyValue.create("1"));
                    }
                    return null;
                }), (commit, revision) -> pushed.add(revision + " " + commit.name()));
        assertEquals("alice|change", TestRepos.run(null, "svn", "log", "-q", "-r", "2", url).split("\n")[1].split(" \\| ")[1]
                + "|" + TestRepos.run(null, "svn", "propget", "--revprop", "-r", "2", "svn:log", url).trim());
        // svn list -R marks folders with a trailing slash: d is now a file, and b.txt is gone.
        assertEquals("a.txt\nd\nnew/\nnew/c.txt\nrun.sh\n", TestRepos.run(null, "svn", "list", "-R", url + "/trunk"));
        assertEquals("two\n", TestRepos.run(null, "svn", "cat", url + "/trunk/a.txt"));
        assertEquals("*|native|1", TestRepos.run(null, "svn", "propget", "svn:executable", url + "/trunk/run.sh").trim() + "|"
                + TestRepos.run(null, "svn", "propget", "svn:eol-style", url + "/trunk/new/c.txt").trim() + "|"
                + TestRepos.run(null, "svn", "propget", "t:lock", url + "/trunk/new").trim());
        assertEquals("A /branches/feature (from /trunk:2)", TestRepos.run(null, "svn", "log", "-v", "-q", "-r", "3", url).split("\n")[3].trim());
        final String master = clone.getRepository().resolve("master").name();
        // Both revisions report master's id because feature was created on the same commit.
        assertEquals(Arrays.asList("2 " + master, "3 " + master), pushed);
        // Fetching 1..3 again returns 3, and master still resolves to the clone's commit, so the
        // pushed revisions map back to the existing commit rather than producing new ones.
        assertEquals(3, new SvnFetch(store, layout, null, null).fetch(svn, 1, 3, FetchListener.NONE));
        assertEquals(master, git.resolve("master").name());
    }

    /**
     * As the daemon pushes, through the repository's synchronizer: a trunk changed after the last translated revision
     * refuses the push as out of date.
     */
    @Test
    public void aChangedTrunkRefusesThePush() throws Exception {
        // The folder does not exist yet; configure creates the repository there.
        final File dir = new File(tmp.getRoot(), "repo.git");
        Main.run("configure", "--svn-url", url, dir.getPath());
        Main.run("import", dir.getPath());
        clone = Git.cloneRepository().setURI(dir.toURI().toString()).setDirectory(tmp.newFolder("clone")).call();
        commit("mine");
        clone.push().call();
        // Revision 2 is committed directly in Subversion and is never imported, so the Git side is
        // behind.
        TestRepos.svnmucc(url, "bob", "theirs", "rm", "trunk/d");
        try {
            // Goes through the same sync task path the daemon uses; reaching fail means the push
            // was accepted.
            SubGitRepository.open(dir).newSyncTask().push(SyncContext.DEFAULT, null);
            fail();
        } catch (OutOfDateException e) {
            assertEquals("Revisions after 1 are not translated yet.", e.getMessage());
        }
        // The refused push committed nothing, so the latest revision is still the svnmucc one.
        assertEquals(2, svn.getLatestRevision());
    }

    private void commit(String message) throws Exception {
        // add "." stages new and changed files but not deletions; setAll on the commit stages the
        // deleted tracked files, such as d/b.txt.
        clone.add().addFilepattern(".").call();
        clone.commit().setAll(true).setAuthor("Alice A", "alice@example.com").setMessage(message).call();
    }

    /**
     * Creates missing parent folders so nested paths work, overwrites any existing content, and
     * returns the file for chaining.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }
}
