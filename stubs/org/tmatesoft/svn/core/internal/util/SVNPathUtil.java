// Stand-in for the Subversion client library's path helpers: only the members this project calls.
package org.tmatesoft.svn.core.internal.util;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class SVNPathUtil {

    /**
     * "/..." is absolute; on Windows also "X:/", "X:\" and "\\host".
     */
    public static boolean isAbsolute(String path) {
        if (path.startsWith("/")) {
            return true;
        }
        return SVNFileUtil.isWindows && (path.startsWith("\\\\")
                || path.length() > 2 && path.charAt(1) == ':' && (path.charAt(2) == '/' || path.charAt(2) == '\\'));
    }
}
