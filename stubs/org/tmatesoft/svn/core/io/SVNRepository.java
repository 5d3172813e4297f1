// Stand-in for the Subversion client library's repository session. It does the work by running
// Debian's `svn` command line client against the session's URL, with the credentials and timeouts
// of its authentication manager.
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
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

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnectionFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SVNRepository {
    private static final Map<String, Integer> DEFAULT_PORTS = Map.of("svn", 3690, "http", 80, "https", 443);

    private final SVNURL location;
    private ISVNAuthenticationManager authenticationManager;
    /**
     * The credential that the server took, reused by the session's later commands.
     */
    private SVNAuthentication authentication;
    private SVNURL root;

    protected SVNRepository(SVNURL location) {
        this.location = location;
    }

    public static SVNRepository create(SVNURL location) {
        return new SVNRepository(location);
    }

    public SVNURL getLocation() {
        return location;
    }

    public void setAuthenticationManager(ISVNAuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
        this.authentication = null;
    }

    /**
     * Asked of svn once per session (each fetch and each log needs it).
     */
    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
        if (root == null) {
            root = SVNURL.parseURIEncoded(info("repos-root-url"));
        }
        return root;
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
     * a non-zero exit fails with the command's error text. With an authentication manager, a
     * command on an svn, http or https URL runs with the manager's credentials, trying the next one
     * while the server refuses them; a refused one is not kept, so the next command asks for the first again.
     */
    protected byte[] run(String... command) throws SVNException {
        if (authenticationManager == null || !DEFAULT_PORTS.containsKey(location.getProtocol())) {
            return exec(command, new ArrayList<String>());
        }
        final String kind = ISVNAuthenticationManager.PASSWORD;
        final String realm = "<" + getServerRoot() + ">";
        boolean accepted = authentication != null;
        if (!accepted) {
            checkConnection();
            authentication = authenticationManager.getFirstAuthentication(kind, realm, location);
        }
        while (true) {
            try {
                final byte[] output = exec(command, getSessionOptions());
                if (!accepted) {
                    authenticationManager.acknowledgeAuthentication(true, kind, realm, null, authentication);
                }
                return output;
            } catch (SVNAuthenticationException e) {
                authenticationManager.acknowledgeAuthentication(false, kind, realm, e.getErrorMessage(), authentication);
                // Cleared first: getNextAuthentication throws when the manager has no other credential.
                authentication = null;
                authentication = authenticationManager.getNextAuthentication(kind, realm, location);
                accepted = false;
            }
        }
    }

    /**
     * "scheme://host:port" of the server, with the scheme's default port where the URL names none.
     */
    private String getServerRoot() {
        final String host = location.getHost().substring(location.getHost().lastIndexOf('@') + 1);
        final boolean hasPort = host.lastIndexOf(':') > host.lastIndexOf(']');
        return location.getProtocol() + "://" + host + (hasPort ? "" : ":" + DEFAULT_PORTS.get(location.getProtocol()));
    }

    /**
     * svn has no connect timeout for svn:// URLs: connect once with the manager's, so an unreachable
     * server fails within it. http(s) is left to svn: its proxy settings may route it, and its
     * http-timeout (the read timeout) bounds the connect too.
     */
    private void checkConnection() throws SVNException {
        final URI server = URI.create(getServerRoot());
        if ("svn".equals(server.getScheme())) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.getHost(), server.getPort()),
                        authenticationManager.getConnectTimeout(this));
            } catch (IOException e) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR,
                        "Cannot connect to " + server + ": " + e.getMessage()));
            }
        }
    }

    /**
     * The current credential, and for http(s) the read timeout and the settings of the connection
     * factory that DAVRepositoryFactory.setup registered.
     */
    private List<String> getSessionOptions() throws SVNException {
        final List<String> options = new ArrayList<String>(Arrays.asList("--username", authentication.getUserName(),
                "--password", ((SVNPasswordAuthentication) authentication).getPassword(), "--no-auth-cache"));
        if (location.getProtocol().startsWith("http")) {
            options.add("--config-option");
            options.add("servers:global:http-timeout=" + (authenticationManager.getReadTimeout(this) + 999) / 1000);
            final IHTTPConnectionFactory factory = DAVRepositoryFactory.getConnectionFactory();
            if (factory != null) {
                options.addAll(factory.createHTTPConnection(this).getCommandOptions());
            }
        }
        return options;
    }

    /**
     * Runs the command with the options after its name; a refused credential fails as an
     * SVNAuthenticationException.
     */
    private byte[] exec(String[] command, List<String> options) throws SVNException {
        final List<String> args = new ArrayList<String>(Arrays.asList(command));
        options.add(0, "--non-interactive");
        args.addAll(1, options);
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
                final String error = new String(err.toByteArray(), StandardCharsets.UTF_8).trim();
                if (error.contains("E170001") || error.contains("E215004")) {
                    throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE, error));
                }
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_SVN_CMD_ERR, error));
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
     * directory, in path order; the value tells whether the entry is a directory (`svn list -R --xml`). Nothing
     * where the path does not exist at the revision.
     */
    public Map<String, Boolean> list(String path, long revision) throws SVNException {
        final Map<String, Boolean> entries = new TreeMap<String, Boolean>();
        final NodeList elements;
        try {
            elements = xml("svn", "list", "-R", "--xml", url(path, revision)).getElementsByTagName("entry");
        } catch (SVNException e) {
            if (e.getMessage().contains("W160013")) {
                return entries;
            }
            throw e;
        }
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

    /**
     * Commits the actions as one revision with svnmucc: each action is svnmucc's, with URLs for paths, applied on
     * top of the base revision, so that a path changed since then fails as out of date. Through file:// the author
     * is the revision's user; a server takes the user of the credentials. Returns svnmucc's "rN committed".
     */
    public SVNCommitInfo commit(String author, String message, long baseRevision, List<String> actions) throws SVNException {
        final List<String> command = new ArrayList<String>(Arrays.asList("svnmucc", "-r", String.valueOf(baseRevision), "-m", message));
        if ("file".equals(location.getProtocol())) {
            command.addAll(Arrays.asList("--username", author, "--no-auth-cache"));
        }
        command.addAll(actions);
        final String output = new String(run(command.toArray(new String[0])), StandardCharsets.UTF_8);
        return new SVNCommitInfo(Long.parseLong(output.substring(1, output.indexOf(' '))));
    }
}
