/*
 * Checks two property providers. The first is a fixed rule that adds svn:eol-style=native to a
 * node's existing properties. The second reads the auto-props of a Subversion configuration
 * directory, once keeping every property and once with a set of property names to drop.
 */
package app.drarerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNPropertyValue;

import app.model.Config;
import app.model.NodeState;

public class PropertyProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eolNativeRuleSetsEolStyle() {
        final NodeState base = new NodeState();
        base.getProperties().put("svn:mime-type", SVNPropertyValue.create("text/plain"));
        // The result must hold the base mime-type plus eol-style, while the base map stays at one
        // entry, so the provider must not write into the node's map.
        final Map props = RulePropertyProvider.EOL_NATIVE.getProperties(null, "dir/a.c", base);
        assertEquals(SVNPropertyValue.create("native"), props.get("svn:eol-style"));
        assertEquals(SVNPropertyValue.create("text/plain"), props.get("svn:mime-type"));
        assertEquals(1, base.getProperties().size());
    }

    @Test
    public void autoPropsOfConfigurationDirectoryAreAddedExceptIgnored() throws Exception {
        final File configDir = tmp.newFolder("svnconfig");
        // Auto-props are switched on, and *.txt maps to two properties separated by ';'.
        Files.write(new File(configDir, "config").toPath(),
                "[miscellany]\nenable-auto-props = yes\n[auto-props]\n*.txt = svn:eol-style=native;svn:keywords=Id\n"
                        .getBytes(StandardCharsets.UTF_8));

        final Map<String, SVNPropertyValue> expected = new HashMap<String, SVNPropertyValue>();
        expected.put("svn:eol-style", SVNPropertyValue.create("native"));
        expected.put("svn:keywords", SVNPropertyValue.create("Id"));
        // A Config with null ignores nothing, so both auto-props apply to doc/a.txt.
        assertEquals(expected, OptionsPropertyProvider.create(configDir, new Config(null)).getProperties(null, "doc/a.txt", new NodeState()));

        // Naming svn:keywords as ignored leaves only eol-style for a.txt.
        final OptionsPropertyProvider ignoring = OptionsPropertyProvider.create(configDir, new Config(Collections.singleton("svn:keywords")));
        assertEquals(Collections.singletonMap("svn:eol-style", SVNPropertyValue.create("native")),
                ignoring.getProperties(null, "a.txt", new NodeState()));

        final NodeState binary = new NodeState();
        // When no pattern matches, the node's own map object comes back, not an empty or copied
        // one.
        assertSame(binary.getProperties(), ignoring.getProperties(null, "a.bin", binary));
    }
}
