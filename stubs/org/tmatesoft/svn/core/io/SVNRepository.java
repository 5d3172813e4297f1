// Stand-in for the Subversion client library's repository session. It does the work by running
// Debian's `svn` command line client against the session's URL.
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

public class SVNRepository {
    private final SVNURL location;

    protected SVNRepository(SVNURL location) {
        this.location = location;
    }

    public static SVNRepository create(SVNURL location) {
        return new SVNRepository(location);
    }

    public SVNURL getLocation() {
        return location;
    }

    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
        return SVNURL.parseURIEncoded(info("repos-root-url"));
    }

    public String getRepositoryUUID(boolean forceConnection) throws SVNException {
        return info("repos-uuid");
    }

    public long getLatestRevision() throws SVNException {
        return Long.parseLong(info("revision"));
    }

    public void closeSession() {
    }

    private String info(String item) throws SVNException {
        return new String(run("svn", "info", "--show-item", item, location.toString()), StandardCharsets.UTF_8).trim();
    }

    /**
     * Runs a Subversion command (svn, svnmucc) non-interactively and returns its standard output;
     * a non-zero exit fails with the command's error text.
     */
    protected byte[] run(String... command) throws SVNException {
        final List<String> args = new ArrayList<String>(Arrays.asList(command));
        args.add(1, "--non-interactive");
        try {
            final Process process = new ProcessBuilder(args).redirectInput(ProcessBuilder.Redirect.PIPE).start();
            process.getOutputStream().close();
            final ByteArrayOutputStream err = new ByteArrayOutputStream();
            final Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            errReader.join();
            if (process.waitFor() != 0) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_SVN_CMD_ERR,
                        new String(err.toByteArray(), StandardCharsets.UTF_8).trim()));
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Cannot run " + command[0] + ": " + e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Interrupted: " + command[0]));
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException e) {
            // the exit code tells the failure
        }
    }
}
