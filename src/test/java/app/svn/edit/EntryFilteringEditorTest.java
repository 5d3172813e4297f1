/*
 * Checks that an EntryFilteringEditor with SvnModulesFilter drops a .gitsvnextmodules file
 * directly under a branch root but passes one in a subfolder. Two recording proxies join one
 * EditorChain that maps trunk to master: the first is wrapped by the filter, the second is not.
 * Both must end up with the same call list.
 */
package app.svn.edit;

import static org.junit.Assert.assertEquals;

import app.model.EditGuard;
import app.model.ReceivedFileStats;
import app.svn.EntryLookup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EntryFilteringEditorTest {

    @Test
    public void skipsModulesFileAtBranchRootOnly() throws Exception {
        // calls is filled by the filtered recorder and unfiltered by the plain one.
        final List<String> calls = new ArrayList<String>();
        final List<String> unfiltered = new ArrayList<String>();
        final EditorChain chain = new EditorChain(new EntryLookup(Arrays.asList("trunk:refs/heads/master")), new EditGuard(), new ReceivedFileStats());
        chain.addEditor(new EntryFilteringEditor(recorder(calls), chain, new SvnModulesFilter()));
        // the chain skips what the filter rejects on every editor, a deletion too
        chain.addEditor(recorder(unfiltered));
        // The root and trunk openings reach the editors only as startEditAt; every call on
        // trunk/.gitsvnextmodules, including its delta and deletion, must vanish.
        chain.openRoot(1);
        chain.openDir("trunk", 1);
        chain.addFile("trunk/.gitsvnextmodules", null, -1);
        chain.applyTextDelta("trunk/.gitsvnextmodules", null);
        chain.textDeltaEnd("trunk/.gitsvnextmodules");
        chain.closeFile("trunk/.gitsvnextmodules", null);
        chain.deleteEntry("trunk/.gitsvnextmodules", 1);
        chain.addDir("trunk/sub", null, -1);
        chain.addFile("trunk/sub/.gitsvnextmodules", null, -1);
        chain.closeFile("trunk/sub/.gitsvnextmodules", null);
        // The first closeDir closes trunk/sub and reaches the editors as closeDir; the second
        // closes trunk and arrives as finishEdit.
        chain.closeDir();
        chain.closeDir();
        assertEquals(Arrays.asList("startEditAt", "addDir trunk/sub", "addFile trunk/sub/.gitsvnextmodules",
                "closeFile trunk/sub/.gitsvnextmodules", "closeDir", "finishEdit"), calls);
        assertEquals(calls, unfiltered);
    }

    /**
     * Proxy that appends the method name, plus the first argument when it is a String path; it
     * returns null for every method.
     */
    private static Editor recorder(List<String> calls) {
        return (Editor) Proxy.newProxyInstance(Editor.class.getClassLoader(), new Class[] {Editor.class},
                (proxy, method, args) -> {
                    // args is null for methods without parameters, such as closeDir, so the check
                    // prevents a NullPointerException.
                    calls.add(method.getName() + (args != null && args[0] instanceof String ? " " + args[0] : ""));
                    return null;
                });
    }
}
