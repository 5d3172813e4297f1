// Stand-in for the Subversion client library's repository session. It does the work by running
// Debian's `svn` command line client against the session's URL.
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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

    /**
     * The log entries of revisions start..end of the whole repository, oldest first, with their changed paths
     * (`svn log --xml -v` on the repository root).
     */
    public List<SVNLogEntry> log(long start, long end) throws SVNException {
        final List<SVNLogEntry> entries = new ArrayList<SVNLogEntry>();
        final NodeList logEntries = xml("svn", "log", "--xml", "-v", "-r", start + ":" + end,
                getRepositoryRoot(false).toString()).getElementsByTagName("logentry");
        for (int i = 0; i < logEntries.getLength(); i++) {
            final Element entry = (Element) logEntries.item(i);
            final List<SVNLogEntryPath> paths = new ArrayList<SVNLogEntryPath>();
            final NodeList pathElements = entry.getElementsByTagName("path");
            for (int j = 0; j < pathElements.getLength(); j++) {
                final Element path = (Element) pathElements.item(j);
                final String copyPath = path.hasAttribute("copyfrom-path") ? path.getAttribute("copyfrom-path") : null;
                paths.add(new SVNLogEntryPath(path.getTextContent(), path.getAttribute("action").charAt(0), copyPath,
                        copyPath == null ? -1 : Long.parseLong(path.getAttribute("copyfrom-rev")),
                        "dir".equals(path.getAttribute("kind")), "true".equals(path.getAttribute("text-mods")),
                        "true".equals(path.getAttribute("prop-mods"))));
            }
            final String message = text(entry, "msg");
            entries.add(new SVNLogEntry(Long.parseLong(entry.getAttribute("revision")), text(entry, "author"),
                    Date.from(Instant.parse(text(entry, "date"))), message == null ? "" : message, paths));
        }
        return entries;
    }

    /**
     * The text of a file (path relative to the location) at a revision, keywords not expanded (`svn cat`).
     */
    public byte[] getFile(String path, long revision) throws SVNException {
        return run("svn", "cat", "--ignore-keywords", url(path, revision));
    }

    /**
     * The properties of a path (relative to the location) at a revision, by name (`svn proplist --xml -v`).
     */
    public Map<String, String> getProperties(String path, long revision) throws SVNException {
        final Map<String, String> properties = new LinkedHashMap<String, String>();
        final NodeList elements = xml("svn", "proplist", "--xml", "-v", url(path, revision)).getElementsByTagName("property");
        for (int i = 0; i < elements.getLength(); i++) {
            final Element property = (Element) elements.item(i);
            properties.put(property.getAttribute("name"), property.getTextContent());
        }
        return properties;
    }

    /**
     * Everything below a directory (path relative to the location) at a revision, by path relative to that
     * directory, in path order; the value tells whether the entry is a directory (`svn list -R --xml`).
     */
    public Map<String, Boolean> list(String path, long revision) throws SVNException {
        final Map<String, Boolean> entries = new TreeMap<String, Boolean>();
        final NodeList elements = xml("svn", "list", "-R", "--xml", url(path, revision)).getElementsByTagName("entry");
        for (int i = 0; i < elements.getLength(); i++) {
            final Element entry = (Element) elements.item(i);
            entries.put(text(entry, "name"), "dir".equals(entry.getAttribute("kind")));
        }
        return entries;
    }

    private String url(String path, long revision) {
        return location.appendPath(path, false) + "@" + revision;
    }

    private org.w3c.dom.Document xml(String... command) throws SVNException {
        final byte[] output = run(command);
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(output));
        } catch (Exception e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Cannot read " + command[1] + " output: " + e));
        }
    }

    private static String text(Element parent, String tag) {
        final NodeList elements = parent.getElementsByTagName(tag);
        return elements.getLength() == 0 ? null : elements.item(0).getTextContent();
    }
}
