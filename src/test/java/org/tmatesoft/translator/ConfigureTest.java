/*
 * Covers the configure command run through Main.run. On a missing folder it creates a bare Git
 * repository with a subgit folder holding config, authors.txt and passwd. That config is read back
 * raw with JGit's FileBasedConfig and through ConfigLoader. Without --svn-url the config records a
 * local path instead. The refusal cases expect a TranslatorException naming the reason and leave
 * the target as it was.
 */
package org.tmatesoft.translator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configureWritesConfigurationOfNewBareRepository() throws Exception {
        final String url = TestRepos.createSvnRepository(tmp.newFolder("svn"));
        final File dir = new File(tmp.getRoot(), "git");
        // dir does not exist beforehand; short layout names are passed in place of the defaults.
        Main.run("configure", "--svn-url", url, "--trunk", "T", "--branches", "B", "--tags", "G", dir.getPath());

        assertTrue(RepositoryCache.FileKey.isGitRepository(dir, FS.DETECTED));
        final File subgit = new File(dir, "subgit");
        assertTrue(new File(subgit, "authors.txt").isFile());
        assertTrue(new File(subgit, "passwd").isFile());
        final FileBasedConfig written = new FileBasedConfig(new File(subgit, "config"), FS.DETECTED);
        written.load();
        // Each bare layout path becomes a path-to-ref mapping, and shelves, which was not given,
        // gets its own mapping.
        assertEquals("T:refs/heads/master", written.getString("svn", null, "trunk"));
        assertEquals("B/*:refs/heads/*", written.getString("svn", null, "branches"));
        assertEquals("G/*:refs/tags/*", written.getString("svn", null, "tags"));
        assertEquals("shelves/*:refs/shelves/*", written.getString("svn", null, "shelves"));
        // Timeouts and the single auth group "default" are written even though no option asked for
        // them.
        assertEquals(30, written.getInt("svn", "connectTimeout", 0));
        assertEquals(60, written.getInt("svn", "readTimeout", 0));
        assertArrayEquals(new String[] {"default"}, written.getStringList("svn", null, "groups"));
        // The auth group points at passwd by its canonical path.
        assertEquals(new File(subgit, "passwd").getCanonicalPath(), written.getString("auth", "default", "passwords"));
        // With a URL given no localPath is written, unlike in the detached case below.
        assertNull(written.getString("svn", null, "localPath"));

        final RepositoryConfig config = ConfigLoader.load(new File(subgit, "config"));
        assertEquals(url, config.getLocation().getUrl());
        assertEquals(60, config.getFetchInterval());
        assertEquals(dir.getCanonicalFile(), config.getRepositoryDir());
        // -1 means no revision has been translated yet.
        assertEquals(-1, config.getSyncState().getLatestRevision());

        // Running configure a second time on the same repository is refused.
        assertRefused("already configured", dir);
    }

    @Test
    public void configureWithoutUrlKeepsTheConfigurationDetached() throws Exception {
        final File dir = tmp.newFolder("empty");
        // The folder exists but is empty, and it is accepted.
        Main.run("configure", dir.getPath());

        final FileBasedConfig written = new FileBasedConfig(new File(dir, "subgit/config"), FS.DETECTED);
        written.load();
        // Without a URL, localPath holds the canonical path of the repository folder itself.
        assertEquals(dir.getCanonicalPath(), written.getString("svn", null, "localPath"));
    }

    @Test
    public void configureRefusesWhatItCannotServe() throws Exception {
        final File file = tmp.newFile("file");
        assertRefused("it is a file", file);

        final File folder = tmp.newFolder("folder");
        // A folder with content that is not a Git repository is refused; listing it afterwards
        // proves nothing was added.
        Files.write(new File(folder, "x").toPath(), new byte[] {1});
        assertRefused("not a Git repository", folder);
        assertArrayEquals(new String[] {"x"}, folder.list());

        final File nonBare = tmp.newFolder("nonbare");
        // A working-tree repository is refused before the subgit folder is created.
        Git.init().setDirectory(nonBare).call().close();
        assertRefused("it is not bare", nonBare);
        assertFalse(new File(nonBare, "subgit").exists());

        final String url = TestRepos.createSvnRepository(tmp.newFolder("svn"));
        final File linked = tmp.newFolder("linked");
        Git.init().setBare(true).setDirectory(linked).call().close();
        final FileBasedConfig gitConfig = new FileBasedConfig(new File(linked, "config"), FS.DETECTED);
        gitConfig.load();
        // A translator link in the Git config, pointing at a project below the Subversion
        // repository, blocks configure. The message names the repository's folder on disk, not the
        // project URL.
        gitConfig.setString("translator", "default", "url", url + "/project");
        gitConfig.save();
        assertRefused("is already linked to SVN repository at '" + new File(tmp.getRoot(), "svn").getCanonicalPath() + "'", linked);
        assertFalse(new File(linked, "subgit").exists());

        // a link by path to a folder that is gone links nothing
        gitConfig.unset("translator", "default", "url");
        gitConfig.setString("translator", "default", "path", "gone");
        gitConfig.save();
        // With the url link gone and the path link leading nowhere, configure succeeds and writes
        // subgit/config.
        Main.run("configure", linked.getPath());
        assertTrue(new File(linked, "subgit/config").isFile());
    }

    /**
     * Runs configure on dir and expects a TranslatorException whose message contains the given
     * text.
     */
    private static void assertRefused(String message, File dir) {
        try {
            Main.run("configure", dir.getPath());
            fail("configured " + dir);
        } catch (TranslatorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
