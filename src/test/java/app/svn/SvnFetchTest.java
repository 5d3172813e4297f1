/*
 * Builds an eight-revision Subversion repository with svnmucc and fetches it into a bare Git
 * repository. Each resulting commit is compared with svn export of the same path and revision,
 * file by file, on content and executable bit. The test then checks authors, messages, dates,
 * parents of copied branches and an annotated tag. A second fetch must report only the newly added
 * revision.
 */
package app.svn;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.TestRepos;

public class SvnFetchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void translatesRevisionsIntoCommitsOnTheirRefs() throws Exception {
        final String url = TestRepos.createSvnRepository(tmp.newFolder("svn"));
        final File a = file("a", "one\n"), b = file("b", "two\n"), sh = file("sh", "#!/bin/sh\n");
        // r1 makes the layout. r2 adds files, including an executable run.sh. r3 edits them, and
        // r4 branches b1 from trunk@3. r5 edits b1, r6 tags trunk@5, r7 copies trunk/d@2 to b2 and
        // removes b1, and r8 recreates b1 empty.
        TestRepos.svnmucc(url, "alice", "layout", "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags");
        TestRepos.svnmucc(url, "alice", "add", "put", a.getPath(), "trunk/a.txt", "put", sh.getPath(), "trunk/run.sh",
                "propset", "svn:executable", "*", "trunk/run.sh", "mkdir", "trunk/d", "put", b.getPath(), "trunk/d/b.txt",
                "put", b.getPath(), "trunk/.gitsvnextmodules");
        TestRepos.svnmucc(url, "bob", "change", "put", b.getPath(), "trunk/a.txt", "rm", "trunk/d", "put", a.getPath(), "trunk/c.txt");
        TestRepos.svnmucc(url, "bob", "branch", "cp", "3", "trunk", "branches/b1", "put", b.getPath(), "branches/b1/new.txt");
        TestRepos.svnmucc(url, "bob", "on branch", "put", a.getPath(), "branches/b1/a.txt", "rm", "branches/b1/c.txt");
        TestRepos.svnmucc(url, "alice", "tag", "cp", "5", "trunk", "tags/v1");
        TestRepos.svnmucc(url, "bob", "from a directory", "cp", "2", "trunk/d", "branches/b2", "rm", "branches/b1");
        TestRepos.svnmucc(url, "bob", "again", "mkdir", "branches/b1");
        // Only alice is mapped here, so bob's commits fall back to a name@UUID address.
        final File authors = file("authors", "# users\nalice = Alice A <alice@example.com>\n");

        final Repository git = FileRepositoryBuilder.create(tmp.newFolder("git"));
        git.create(true);
        final List<String> fetched = new ArrayList<String>();
        final SvnFetch fetch = new SvnFetch(new ObjectStore(git), new EntryLookup(Arrays.asList("trunk:refs/heads/master",
                "branches/*:refs/heads/*", "tags/*:refs/tags/*", null)), authors, "UTF-8");
        final SVNRepository svn = SVNRepository.create(SVNURL.parseURIEncoded(url));
        // The callback receives the commit, node and revision for each translated revision and
        // records "revision path commitId".
        assertEquals(8, fetch.fetch(svn, 1, 8, (commit, node, revision) -> fetched.add(revision + " " + node.getPath() + " " + commit)));
        // The commit id, the last field, is cut off, leaving revision and branch path in fetch
        // order.
        assertEquals("1 trunk, 2 trunk, 3 trunk, 4 branches/b1, 5 branches/b1, 6 tags/v1, 7 branches/b2, 8 branches/b1",
                fetched.stream().map(line -> line.substring(0, line.lastIndexOf(' '))).collect(Collectors.joining(", ")));
        final RevWalk walk = new RevWalk(git);
        final List<RevCommit> commits = new ArrayList<RevCommit>();
        for (String line : fetched) {
            final String[] fields = line.split(" ");
            commits.add(walk.parseCommit(ObjectId.fromString(fields[2])));
            final File export = new File(tmp.getRoot(), "export" + fields[0]);
            TestRepos.run(null, "svn", "export", "-q", url + "/" + fields[1] + "@" + fields[0], export.getPath());
            // .gitsvnextmodules is dropped from the export because the Git tree is expected to
            // lack it.
            new File(export, ".gitsvnextmodules").delete();
            // Both sides map each path to its content followed by its executable flag, so a
            // missing svn:executable translation fails here.
            assertEquals(line, files(export), files(git, commits.get(commits.size() - 1)));
        }
        assertEquals("Alice A <alice@example.com>", commits.get(1).getAuthorIdent().getName() + " <" + commits.get(1).getAuthorIdent().getEmailAddress() + ">");
        assertEquals("add", commits.get(1).getFullMessage());
        // Git keeps whole seconds, so the svn:date is truncated before the comparison.
        assertEquals(Instant.parse(TestRepos.run(null, "svn", "propget", "--revprop", "-r", "2", "svn:date", url).trim())
                .truncatedTo(ChronoUnit.SECONDS), commits.get(1).getAuthorIdent().getWhenAsInstant());
        // Index 3 is r4 by bob, who is not in the authors file.
        assertEquals("bob@" + svn.getRepositoryUUID(true), commits.get(3).getAuthorIdent().getEmailAddress());
        assertEquals(commits.get(2), commits.get(3).getParent(0)); // a branch copied from trunk
        assertEquals(commits.get(3), commits.get(4).getParent(0));
        // Indices 6 and 7 are r7 and r8. b2 copies a directory that is not a branch root, and b1
        // is recreated by mkdir, so neither has a parent.
        assertEquals(0, commits.get(6).getParentCount() + commits.get(7).getParentCount()); // copied from no branch; made anew
        final RevTag tag = walk.parseTag(git.resolve("refs/tags/v1"));
        assertEquals("tag", tag.getFullMessage());
        // The tag copies trunk@5, but trunk last changed in r3, so the tag points at r3's commit
        // (index 2). The callback for r6 reports that same commit.
        assertEquals(commits.get(2), tag.getObject()); // a plain copy takes the commit it copies
        assertEquals(commits.get(2), commits.get(5));

        TestRepos.svnmucc(url, "bob", "more", "put", b.getPath(), "trunk/c.txt");
        fetched.clear();
        // The second fetch maps only trunk and has no authors file or encoding. It returns 9, and
        // its callback hears only revision 9, on refs/heads/master.
        assertEquals(9, new SvnFetch(new ObjectStore(git), new EntryLookup(Arrays.asList("trunk:refs/heads/master")), null, null)
                .fetch(svn, 1, 9, (commit, node, revision) -> fetched.add(revision + " " + node.getRef())));
        assertEquals(Arrays.asList("9 refs/heads/master"), fetched);
    }

    private File file(String name, String text) throws Exception {
        final File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Each regular file maps to its content with its executable flag appended, for example
     * "one\nfalse".
     */
    private static Map<String, String> files(File dir) throws Exception {
        final Map<String, String> files = new TreeMap<String, String>();
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(dir.toPath().relativize(path).toString(), new String(Files.readAllBytes(path), "UTF-8") + Files.isExecutable(path));
            }
        }
        return files;
    }

    /**
     * Builds the same map shape from a commit tree, where the EXECUTABLE_FILE mode gives "true",
     * so the two maps compare directly.
     */
    private static Map<String, String> files(Repository git, RevCommit commit) throws Exception {
        final Map<String, String> files = new TreeMap<String, String>();
        try (TreeWalk walk = new TreeWalk(git)) {
            walk.addTree(commit.getTree());
            walk.setRecursive(true);
            while (walk.next()) {
                files.put(walk.getPathString(), new String(git.open(walk.getObjectId(0)).getBytes(), "UTF-8")
                        + (walk.getFileMode(0) == FileMode.EXECUTABLE_FILE));
            }
        }
        return files;
    }
}
