// Stand-in for the Subversion client library's working-copy helpers: the default configuration directory.
package org.tmatesoft.svn.core.wc;

import java.io.File;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class SVNWCUtil {

    public static File getDefaultConfigurationDirectory() {
        if (SVNFileUtil.isWindows && System.getenv("APPDATA") != null) {
            return new File(System.getenv("APPDATA"), "Subversion");
        }
        return new File(System.getProperty("user.home"), ".subversion");
    }
}
