// Stand-in for the Subversion client library's options interface: the auto-properties lookup.
package org.tmatesoft.svn.core.wc;

import java.io.File;
import java.util.Map;

public interface ISVNOptions {
    /**
     * Returns the auto-properties (name to value) for the file's name, added to target if given.
     */
    Map applyAutoProperties(File file, Map target);
}
