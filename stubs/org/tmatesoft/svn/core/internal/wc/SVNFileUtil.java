// Stand-in for the Subversion client library's file helpers: only the members this project calls.
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

public class SVNFileUtil {

    public static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");

    public static void writeToFile(File file, String contents, String charset) throws SVNException {
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), contents.getBytes(charset));
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Cannot write '" + file + "': " + e.getMessage()));
        }
    }

    public static void rename(File src, File dst) throws SVNException {
        try {
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR,
                    "Cannot rename '" + src + "' to '" + dst + "': " + e.getMessage()));
        }
    }
}
