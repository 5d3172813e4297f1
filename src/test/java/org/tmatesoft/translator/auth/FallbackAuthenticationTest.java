/*
 * Starts one svnserve daemon for the class on a free loopback port. The repository it serves
 * refuses anonymous access and accepts a single user with a password kept in conf/passwd.
 * install() configures a fresh Git repository, overwrites its subgit/passwd and points the
 * Subversion configuration directory at a chosen folder. The tests use this to check the order in
 * which credentials are tried, and the exact messages when they fail. A later fetch must pick up a
 * corrected passwd file.
 */
package org.tmatesoft.translator.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Main;
import org.tmatesoft.translator.TestRepos;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * configure + install against an svnserve that lets in only alice with password "right".
 */
public class FallbackAuthenticationTest {

    /**
     * A class rule, because the repository, svnserve and the stored credentials are shared by
     * every test.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read from svnserve's pid file so stopSvnserve can end the detached daemon.
     */
    private static long svnservePid;
    private static String url;
    private static File storedDir;

    @BeforeClass
    public static void startSvnserve() throws Exception {
        System.setProperty("translator.daemon", "false");
        final File root = tmp.newFolder("repo");
        TestRepos.svnmucc(TestRepos.createSvnRepository(root), "alice", "layout", "mkdir", "trunk");
        // Anonymous users get no access, and password-db is resolved relative to the conf folder.
        Files.writeString(new File(root, "conf/svnserve.conf").toPath(),
                "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\nrealm = test\n");
        Files.writeString(new File(root, "conf/passwd").toPath(), "[users]\nalice = right\n");
        final int port;
        // Binding port 0 picks a free port, and the socket is closed again so svnserve can listen
        // on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        final File pidFile = new File(tmp.getRoot(), "svnserve.pid");
        // With -d, svnserve detaches, so run returns while the daemon keeps serving.
        TestRepos.run(null, "svnserve", "-d", "--listen-host", "127.0.0.1", "--listen-port", Integer.toString(port),
                "--pid-file", pidFile.getAbsolutePath(), "-r", root.getAbsolutePath());
        // svnserve writes its pid file after it detached and listens.
        while (pidFile.length() == 0) {
            // Polls until the pid file has content, which means svnserve is ready.
            Thread.sleep(20);
        }
        svnservePid = Long.parseLong(Files.readString(pidFile.toPath(), StandardCharsets.UTF_8).trim());
        url = "svn://127.0.0.1:" + port;
        // Subversion stores the right credential in a configuration directory as it does for a user.
        storedDir = tmp.newFolder("subversion");
        // The svn client logs in once with the right password and, since plaintext storage is
        // allowed, writes it to the auth cache under storedDir.
        TestRepos.run(null, "svn", "info", "--non-interactive", "--config-dir", storedDir.getAbsolutePath(),
                "--config-option", "servers:global:store-plaintext-passwords=yes",
                "--username", "alice", "--password", "right", url);
    }

    @AfterClass
    public static void stopSvnserve() {
        // Ends svnserve if the pid still belongs to a live process.
        ProcessHandle.of(svnservePid).ifPresent(ProcessHandle::destroy);
    }

    @Test
    public void installTakesPasswdFileThenStoredCredentials() throws Exception {
        // First the right passwd file with an empty configuration folder; then a wrong passwd
        // file, where the stored credentials must succeed.
        install("alice right\n", tmp.newFolder());
        install("alice wrong\n", storedDir);
    }

    @Test
    public void installFailsWhenNoCredentialIsRight() throws Exception {
        // A wrong entry gives the "no matching" message, while a file with only a comment line
        // gives the "none found" message.
        assertFails("alice wrong\n", "No matching credentinals found.");
        assertFails("# none\n", "No credentinals found.");
    }

    @Test
    public void daemonFetchTakesTheCorrectedPasswdAfterARefusal() throws Exception {
        final File dir = install("alice right\n", tmp.newFolder());
        final File passwd = new File(dir, "subgit/passwd");
        // Breaks the passwd file after a successful install, so the next fetch is refused.
        Files.writeString(passwd.toPath(), "alice wrong\n");
        try {
            try {
                Main.run("fetch", dir.getPath());
                fail();
            } catch (TranslatorException e) {
                assertEquals("No matching credentinals found.", e.getMessage());
            }
            Files.writeString(passwd.toPath(), "alice right\n");
            Main.run("fetch", dir.getPath());
        } finally {
            // Shuts down whatever the fetch commands started, even when an assertion fails.
            Main.run("shutdown", dir.getPath());
        }
    }

    /**
     * Configures a Git repository with this passwd file and Subversion configuration directory, then installs it.
     */
    private static File install(String passwd, File svnConfigDir) throws Exception {
        // nanoTime keeps the folder names distinct, because several installs share the class-wide
        // temporary folder.
        final File dir = new File(tmp.getRoot(), "git" + System.nanoTime());
        Main.run("configure", "--svn-url", url, dir.getPath());
        Files.writeString(new File(dir, "subgit/passwd").toPath(), passwd);
        final FileBasedConfig config = new FileBasedConfig(new File(dir, "subgit/config"), FS.DETECTED);
        config.load();
        // Chooses where stored Subversion credentials are looked up: an empty folder holds none,
        // and storedDir holds the right one.
        config.setString("auth", "default", "subversionConfigDirectory", svnConfigDir.getPath());
        config.save();
        Main.run("install", dir.getPath());
        try (Git git = Git.open(dir)) {
            // A resolvable master proves install actually translated revision 1 with the
            // credentials it chose.
            assertNotNull(git.getRepository().resolve("refs/heads/master"));
        }
        return dir;
    }

    private static void assertFails(String passwd, String message) throws Exception {
        try {
            install(passwd, tmp.newFolder());
            fail();
        } catch (TranslatorException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
