/*
 * Runs install, import, uninstall and shutdown end to end through Main.run and counts the Git
 * commits that result. configured() prepares each scenario: one svnmucc commit that creates
 * trunk/f.txt and p/trunk/f.txt as revision 1, then configure into tmp/git with the URL plus a
 * project path and extra options. Later commits made with svnmucc become revisions 2, 3 and so on.
 * Each test then checks what install or import translated from them.
 */
package org.tmatesoft.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.config.SubGitRepository;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;

    @BeforeClass
    public static void noDaemon() {
        // Set once before any test, and it stays set for the rest of the JVM.
        System.setProperty("translator.daemon", "false");
    }

    /**
     * A configured Git repository of url + path; the Subversion repository has trunk/f.txt and p/trunk/f.txt.
     */
    private File configured(String path, String... options) throws Exception {
        // TemporaryFolder refuses names that already exist, so configured can run only once per
        // test. f.txt is empty, and both puts upload it.
        final File file = tmp.newFile("f.txt");
        url = TestRepos.createSvnRepository(tmp.newFolder("svn"));
        TestRepos.svnmucc(url, "alice", "layout", "mkdir", "p", "mkdir", "p/trunk", "mkdir", "trunk",
                "put", file.getPath(), "p/trunk/f.txt", "put", file.getPath(), "trunk/f.txt");
        final File dir = new File(tmp.getRoot(), "git");
        // Extra options go between the URL and the target folder, which must come last.
        final List<String> args = new ArrayList<String>(Arrays.asList("configure", "--svn-url", url + path));
        args.addAll(Arrays.asList(options));
        args.add(dir.getPath());
        Main.run(args.toArray(new String[0]));
        return dir;
    }

    /**
     * Counts the commits reachable from HEAD in git log order.
     */
    private static int commits(File dir) throws Exception {
        int count = 0;
        try (Git git = Git.open(dir)) {
            for (RevCommit ignored : git.log().call()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void installTranslatesAndThenOnlyNewRevisions() throws Exception {
        final File dir = configured("/p");
        Main.run("install", dir.getPath());
        // Revision 1 yields one commit, and install also leaves an executable post-receive hook.
        assertEquals(1, commits(dir));
        assertTrue(new File(dir, "hooks/post-receive").canExecute());

        TestRepos.svnmucc(url, "bob", "more", "mkdir", "p/trunk/d");
        // A second install adds only the commit for the new revision 2.
        Main.run("install", dir.getPath());
        assertEquals(2, commits(dir));
    }

    @Test
    public void importInfoAndUninstall() throws Exception {
        final File dir = configured("/p");
        Main.run("import", dir.getPath());
        assertEquals(1, commits(dir));

        final String uuid = TestRepos.run(null, "svn", "info", "--show-item", "repos-uuid", url).trim();
        // The identifier joins the system user name, the project path and the Subversion
        // repository UUID with ';'.
        assertEquals(System.getProperty("user.name") + ";/p;" + uuid, SubGitRepository.open(dir).getIdentifier().toString());

        // Uninstall removes subgit and the hook but keeps the translated commits; install then
        // asks for configure first.
        Main.run("uninstall", dir.getPath());
        assertFalse(new File(dir, "subgit").exists());
        assertFalse(new File(dir, "hooks/post-receive").exists());
        assertEquals(1, commits(dir));
        assertRefused("run 'translator configure " + dir.getCanonicalPath() + "' first", "install", dir);

        Main.run("configure", "--svn-url", url, dir.getPath());
        // --purge removes the whole repository folder, so afterwards install finds no directory
        // and uninstall finds no configured repository.
        Main.run("uninstall", "--purge", dir.getPath());
        assertFalse(dir.exists());
        assertRefused("is not a directory", "install", dir);
        assertRefused("configured repository", "uninstall", dir);
    }

    @Test
    public void installMirrorsSubversionRepositoryFolder() throws Exception {
        configured("/p");
        final File svn = new File(tmp.getRoot(), "svn");
        // Given the Subversion repository folder itself, install creates a mirror in a svn.git
        // folder beside it.
        Main.run("install", svn.getPath());
        assertEquals(1, commits(new File(tmp.getRoot(), "svn.git")));
    }

    @Test
    public void pushIntoSubversionRepositoryFolderMirrorCommitsEachCommit() throws Exception {
        configured("/p");
        final File svn = new File(tmp.getRoot(), "svn");
        Main.run("install", svn.getPath());
        final File clone = tmp.newFolder("clone");
        // The two commits below are pushed together in one push.
        TestRepos.run(null, "git", "clone", "-q", svn.getPath() + ".git", clone.getPath());
        for (String text : new String[] {"one", "two"}) {
            Files.writeString(new File(clone, "b.txt").toPath(), text);
            TestRepos.run(clone, "git", "add", "b.txt");
            TestRepos.run(clone, "git", "-c", "user.name=bob", "-c", "user.email=bob@localhost", "commit", "-qm", text);
        }
        try {
            TestRepos.run(clone, "git", "push", "-q", "origin", "master");
        } finally {
            // shutdown runs even when the push fails.
            Main.run("shutdown", svn.getPath());
        }
        // Revision 1 plus one revision per pushed commit gives 3. The mirror maps trunk at the
        // repository root, so b.txt appears as trunk/b.txt.
        assertEquals("3", TestRepos.run(null, "svn", "info", "--show-item", "revision", url).trim());
        assertEquals("two", TestRepos.run(null, "svn", "cat", url + "/trunk/b.txt"));
    }

    @Test
    public void limitedInstallsTranslateEveryRevisionInTurn() throws Exception {
        // With --limit 1 and revisions 2 and 3 waiting, each install adds only one more commit: 2,
        // then 3.
        final File dir = configured("/p", "--limit", "1");
        TestRepos.svnmucc(url, "bob", "d", "mkdir", "p/trunk/d");
        TestRepos.svnmucc(url, "bob", "e", "mkdir", "p/trunk/e");
        Main.run("install", dir.getPath());
        assertEquals(2, commits(dir));
        Main.run("install", dir.getPath());
        assertEquals(3, commits(dir));
    }

    @Test
    public void startRevisionBeginsWithTheWholeTree() throws Exception {
        // Starting at revision 2, the first commit holds the whole tree of that revision, so g.txt
        // from revision 3 lands in a second commit.
        final File dir = configured("/p", "--revision", "2");
        TestRepos.svnmucc(url, "bob", "g", "put", new File(tmp.getRoot(), "f.txt").getPath(), "p/trunk/g.txt");
        Main.run("import", dir.getPath());
        assertEquals(1, commits(dir));
        assertEquals("f.txt\ng.txt\n", TestRepos.run(dir, "git", "ls-tree", "--name-only", "master"));
    }

    @Test
    public void movedProjectHoldsItsTreeAndReplacedOneOnlyWhatItThenHolds() throws Exception {
        // /q does not exist at revision 1; revision 2 moves p to q, and import must still give
        // master the full tree listed under q/trunk.
        final File dir = configured("/q");
        TestRepos.svnmucc(url, "bob", "move", "mv", "p", "q");
        Main.run("import", dir.getPath());
        assertEquals(TestRepos.run(null, "svn", "list", "-R", url + "/q/trunk"), TestRepos.run(dir, "git", "ls-tree", "-r", "--name-only", "master"));

        // Revision 3 replaces q with a folder holding only branches/b2. After install, b2 is the
        // only ref left, and it holds just g.txt.
        TestRepos.svnmucc(url, "bob", "replace", "rm", "q", "mkdir", "q", "mkdir", "q/branches", "mkdir", "q/branches/b2",
                "put", new File(tmp.getRoot(), "f.txt").getPath(), "q/branches/b2/g.txt");
        Main.run("install", dir.getPath());
        assertEquals("refs/heads/b2\n", TestRepos.run(dir, "git", "for-each-ref", "--format=%(refname)"));
        assertEquals("g.txt\n", TestRepos.run(dir, "git", "ls-tree", "-r", "--name-only", "b2"));
    }

    @Test
    public void branchWithSpaceKeepsTheRevisionMapReadable() throws Exception {
        final File dir = configured("");
        // Revision 2 copies trunk to a branch whose name contains a space; revision 3 then changes
        // trunk.
        TestRepos.svnmucc(url, "bob", "branch", "mkdir", "branches", "cp", "1", "trunk", "branches/with space");
        Main.run("install", dir.getPath());
        TestRepos.svnmucc(url, "bob", "d", "mkdir", "trunk/d");
        Main.run("install", dir.getPath());
        // master counts revisions 1 and 3; the branch copy adds no commit to its log.
        assertEquals(2, commits(dir));
    }

    @Test
    public void rebuildTranslatesTheHistoryAgain() throws Exception {
        final File dir = configured("/p");
        TestRepos.svnmucc(url, "bob", "d", "mkdir", "p/trunk/d");
        Main.run("install", dir.getPath());
        final String head = TestRepos.run(dir, "git", "rev-parse", "master");
        // Master is moved back one commit and svn.rebuild is set, so install has to translate the
        // history again.
        TestRepos.run(dir, "git", "update-ref", "refs/heads/master", "master~1");
        TestRepos.run(dir, "git", "config", "-f", "subgit/config", "svn.rebuild", "true");
        Main.run("install", dir.getPath());
        // The rebuilt head has the same id as before, so translating the same revisions again
        // yields identical commits.
        assertEquals(head, TestRepos.run(dir, "git", "rev-parse", "master"));
    }

    /**
     * Runs command on dir and expects a TranslatorException whose message contains the given text.
     */
    private static void assertRefused(String message, String command, File dir) {
        try {
            Main.run(command, dir.getPath());
            fail(command + " " + dir);
        } catch (TranslatorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
