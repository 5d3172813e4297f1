/*
 * Checks how branch mappings resolve paths and refs: exact branch directories, files inside a
 * branch, refs back to branches, and a path turned into its ref. The mapping list includes an
 * empty entry and a null entry alongside the real ones.
 */
package app.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class EntryLookupTest {

    private final EntryLookup layout = new EntryLookup(Arrays.asList("trunk:refs/heads/master", "branches/*:refs/heads/*",
            "tags/*:refs/tags/*", "", null));

    @Test
    public void findsBranchesByPathAndByRef() {
        assertEquals("trunk:refs/heads/master", layout.find("trunk").toString());
        assertEquals("branches/b1:refs/heads/b1", layout.find("branches/b1").toString());
        // find matches only a branch directory itself, so neither the container "branches" nor a
        // directory inside b1 is a branch.
        assertNull(layout.find("branches"));
        assertNull(layout.find("branches/b1/dir"));
        // findNode accepts deeper paths and resolves to the enclosing branch, whose relativePath
        // strips the branch prefix.
        assertEquals("branches/b1:refs/heads/b1", layout.findNode("branches/b1/dir/file").toString());
        assertEquals("dir/file", layout.findNode("branches/b1/dir/file").relativePath("branches/b1/dir/file"));
        // "trunkish" does not match "trunk", so matching is by whole path segment, not by prefix.
        assertNull(layout.findNode("trunkish/file"));
        assertEquals("trunk:refs/heads/master", layout.findRef("refs/heads/master").toString());
        assertEquals("tags/v1:refs/tags/v1", layout.findRef("refs/tags/v1").toString());
        // A "*" stands for one name only, so a ref with two levels below refs/heads/ maps to no
        // branch.
        assertNull(layout.findRef("refs/heads/a/b"));
        assertEquals("refs/tags/v1", layout.getCurrentBranch().toRefName("tags/v1/dir"));
    }
}
