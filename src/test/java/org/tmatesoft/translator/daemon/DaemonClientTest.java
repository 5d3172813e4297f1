/*
 * Drives a DaemonClient against a real daemon process that serves a bare Git repository configured
 * to mirror a fresh local SVN repository. configure builds that pair before each test. It also
 * creates the client and a PidFileManager over subgit/daemon.pid, which tests read to learn the
 * daemon's pid and port. stop shuts the daemon down after each test. The commit and head helpers
 * change SVN trunk and read Git's master, so tests can check both sides of a translation.
 */
package org.tmatesoft.translator.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Main;
import org.tmatesoft.translator.TestRepos;
import org.tmatesoft.translator.process.PidFileManager;
import org.tmatesoft.translator.process.PidInfo;
import org.tmatesoft.translator.runtime.ProgressMonitor;
import org.tmatesoft.translator.sync.SyncDirection;
import org.tmatesoft.translator.util.SyncOptions;

/**
 * Each command through DaemonClient and a real daemon process of a configured repository.
 */
public class DaemonClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;
    private File dir;
    private DaemonClient client;
    private PidFileManager pidFile;

    @Before
    public void configure() throws Exception {
        url = TestRepos.createSvnRepository(tmp.newFolder("svn"));
        // This layout commit is revision 1, so the first commit() in a test becomes revision 2 and
        // a later one revision 3.
        TestRepos.svnmucc(url, "alice", "layout", "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags");
        dir = tmp.newFolder("repo.git");
        TestRepos.run(dir, "git", "init", "--bare", "-q");
        Main.run("configure", "--svn-url", url, dir.getPath());
        client = DaemonClient.create(dir, SyncOptions.getDefault(), "test");
        pidFile = new PidFileManager(new File(dir, "subgit/daemon.pid"));
    }

    @After
    public void stop() throws Exception {
        // Runs before the TemporaryFolder rule deletes the repositories, so no daemon a test left
        // running keeps using them.
        client.shutdown(true, 5000, null);
    }

    @Test
    public void fetchAndPushReportEachTranslatedRevision() throws Exception {
        commit("one");
        final List<String> messages = new ArrayList<String>();
        client.fetch(messages::add);
        // The first message is the phase line, and the last one is a translation record that
        // TranslationRecord.parse can read.
        assertEquals("  translating SVN revisions to Git commits...", messages.get(0));
        final TranslationRecord record = TranslationRecord.parse(messages.get(messages.size() - 1));
        assertEquals(SyncDirection.SVN_TO_GIT, record.getDirection());
        // Revision 2: the layout is r1 and commit("one") is r2.
        assertEquals(2, record.getRevision());
        assertEquals(head(), record.getCommitId().name());
        // The daemon started for the fetch is still alive afterwards, checked through the pid it
        // wrote.
        assertTrue(SyncOptions.getDefault().isProcessRunning(pidFile.read().getPid()));

        final File clone = tmp.newFolder("clone");
        TestRepos.run(null, "git", "clone", "-q", dir.getPath(), clone.getPath());
        Files.writeString(new File(clone, "b.txt").toPath(), "b");
        TestRepos.run(clone, "git", "add", "b.txt");
        TestRepos.run(clone, "git", "-c", "user.name=bob", "-c", "user.email=bob@localhost", "commit", "-qm", "b");
        // The Git commit first lands in the bare repository, and client.push then translates it to
        // SVN.
        TestRepos.run(clone, "git", "push", "-q", "origin", "master");
        messages.clear();
        client.push(messages::add);
        final TranslationRecord pushed = TranslationRecord.parse(messages.get(messages.size() - 1));
        assertEquals(SyncDirection.GIT_TO_SVN, pushed.getDirection());
        // Revision 3 follows r1 (layout) and r2 ("one"), and svn cat then proves the file reached
        // trunk.
        assertEquals(3, pushed.getRevision());
        assertEquals("b", TestRepos.run(null, "svn", "cat", url + "/trunk/b.txt"));
    }

    @Test
    public void quietAndPeriodicFetchesMoveTheRefAndCheckTheLatestVersion() throws Exception {
        final File version = tmp.newFile();
        Files.writeString(version.toPath(), "9.9.9-99");
        // Points the daemon's version check at a local file through the repository's
        // subgit/config.
        TestRepos.run(dir, "git", "config", "--file", "subgit/config", "daemon.javaOptions",
                "translator.versionUrl=" + version.toURI());
        TestRepos.run(dir, "git", "config", "--file", "subgit/config", "svn.fetchInterval", "1");
        // Recreated after the config edits above, and this new client is the one that stop shuts
        // down.
        client = DaemonClient.create(dir, SyncOptions.getDefault(), "test");
        commit("one");
        // Gives no messages; afterwards master holds commit "one", which head() records as the
        // baseline.
        client.fetchQuietly();
        final String first = head();
        commit("two");
        // Polls for at most 100 × 100 ms = 10 seconds for the periodic fetch to translate commit
        // "two" without any client call.
        for (int i = 0; i < 100 && head().equals(first); i++) {
            Thread.sleep(100);
        }
        assertNotEquals(first, head());
        // The daemon stored the text it read from the version file verbatim.
        assertEquals("9.9.9-99", Files.readString(new File(dir, "subgit/tmp/latest-version").toPath()));
    }

    @Test
    public void shutdownStopsTheDaemonOnce() throws Exception {
        client.startDaemon();
        final int pid = pidFile.read().getPid();
        final List<Integer> stopped = new ArrayList<Integer>();
        final ProgressMonitor monitor = new ProgressMonitor() {
            public void daemonNotRunning(int pid) {
                stopped.add(pid);
            }

            public void shutdownCompleted(int pid) {
                stopped.add(pid);
            }
        };
        // With no wait, the first call stops the daemon and deletes its pid file. The second call
        // finds no daemon, yet still returns true.
        assertTrue(client.shutdown(false, 0, monitor));
        assertFalse(pidFile.getFile().exists());
        assertTrue(client.shutdown(false, 0, monitor));
        // The first call records the daemon's pid and the second records -1, since no daemon was
        // left to stop.
        assertEquals(List.of(pid, -1), stopped);
    }

    @Test
    public void killedDaemonIsReplacedAndTestReportsPidAndPort() throws Exception {
        client.startDaemon();
        final PidInfo killed = pidFile.read();
        // Killing the process skips a clean shutdown, so the next startDaemon must start a new
        // process rather than reuse the dead one's pid file.
        assertTrue(SyncOptions.getDefault().killProcess(killed.getPid()));
        client.startDaemon();
        final PidInfo info = pidFile.read();
        assertNotEquals(killed.getPid(), info.getPid());
        final List<String> lines = new ArrayList<String>();
        client.test((format, args) -> lines.add(String.format(format, args)), 10000);
        assertEquals("pid  = " + info.getPid(), lines.get(1));
        assertEquals("port = " + info.getPort(), lines.get(2));
    }

    private void commit(String text) throws Exception {
        final File file = tmp.newFile();
        Files.writeString(file.toPath(), text);
        // Each call commits one SVN revision as alice, with text as the log message, replacing
        // trunk/a.txt.
        TestRepos.svnmucc(url, "alice", text, "put", file.getPath(), "trunk/a.txt");
    }

    private String head() throws Exception {
        // With --verify -q, rev-parse prints only master's commit id, and trim drops the trailing
        // newline.
        return TestRepos.run(dir, "git", "rev-parse", "--verify", "-q", "refs/heads/master").trim();
    }
}
