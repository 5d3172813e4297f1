package org.tmatesoft.translator.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.TestRepos;

/**
 * Sessions against an svnserve that lets in only alice with password "right".
 */
public class FallbackAuthenticationTest {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static long svnservePid;
    private static String url;
    private static File storedDir;

    @BeforeClass
    public static void startSvnserve() throws Exception {
        final File root = tmp.newFolder("repo");
        TestRepos.createSvnRepository(root);
        Files.writeString(new File(root, "conf/svnserve.conf").toPath(),
                "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\nrealm = test\n");
        Files.writeString(new File(root, "conf/passwd").toPath(), "[users]\nalice = right\n");
        final int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        final File pidFile = new File(tmp.getRoot(), "svnserve.pid");
        TestRepos.run(null, "svnserve", "-d", "--listen-host", "127.0.0.1", "--listen-port", Integer.toString(port),
                "--pid-file", pidFile.getAbsolutePath(), "-r", root.getAbsolutePath());
        // svnserve writes its pid file after it detached and listens.
        while (pidFile.length() == 0) {
            Thread.sleep(20);
        }
        svnservePid = Long.parseLong(Files.readString(pidFile.toPath(), StandardCharsets.UTF_8).trim());
        url = "svn://127.0.0.1:" + port;
        // Subversion stores the right credential in a configuration directory as it does for a user.
        storedDir = tmp.newFolder("subversion");
        TestRepos.run(null, "svn", "info", "--non-interactive", "--config-dir", storedDir.getAbsolutePath(),
                "--config-option", "servers:global:store-plaintext-passwords=yes",
                "--username", "alice", "--password", "right", url);
    }

    @AfterClass
    public static void stopSvnserve() {
        ProcessHandle.of(svnservePid).ifPresent(ProcessHandle::destroy);
    }

    @Test
    public void passwdFileFirstThenStoredCredentials() throws Exception {
        assertEquals(0, latestRevision("alice right\n", null));
        assertEquals(0, latestRevision("# wrong one first\nalice wrong\n", storedDir));
    }

    @Test
    public void failsWhenNoCredentialIsRight() throws Exception {
        assertFails("alice wrong\n", tmp.newFolder("empty"), "No matching credentinals found.");
        assertFails("", null, "No credentinals found.");
    }

    private static long latestRevision(String passwd, File svnConfigDir) throws Exception {
        final File passwdFile = tmp.newFile();
        Files.writeString(passwdFile.toPath(), passwd);
        final SVNRepository session = SVNRepository.create(SVNURL.parseURIEncoded(url));
        session.setAuthenticationManager(new FallbackAuthenticationManager(
                StoredAuthenticationManager.fromPasswdFile(passwdFile),
                DefaultAuthenticationManagerFactory.create(svnConfigDir, "default").getAuthenticationManager("default"),
                30, 60));
        return session.getLatestRevision();
    }

    private static void assertFails(String passwd, File svnConfigDir, String message) throws Exception {
        try {
            latestRevision(passwd, svnConfigDir);
            fail();
        } catch (SVNAuthenticationException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
