package org.tmatesoft.translator.auth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Hands out stored user name and password credentials in their order: either those that Subversion
 * stored in a configuration directory (auth/svn.simple, for the server's realm), or every line
 * "user password" of a passwd file. It keeps nothing that the server accepts or refuses.
 */
public class StoredAuthenticationManager implements ISVNAuthenticationManager {

    private final File svnAuthDir;
    private final File passwdFile;
    private List<SVNAuthentication> credentials = new ArrayList<SVNAuthentication>();
    private int next;

    /**
     * Credentials stored in the Subversion configuration directory svnAuthDir (none when it is null).
     * The key (the auth group) does not narrow them: every group shares the directory's credentials.
     */
    public StoredAuthenticationManager(File svnAuthDir, String key) {
        this.svnAuthDir = svnAuthDir;
        this.passwdFile = null;
    }

    private StoredAuthenticationManager(File passwdFile) {
        this.svnAuthDir = null;
        this.passwdFile = passwdFile;
    }

    /**
     * Credentials from the lines "user password" of passwdFile; blank lines and lines starting
     * with '#' are skipped, a missing file has none.
     */
    public static StoredAuthenticationManager fromPasswdFile(File passwdFile) {
        return new StoredAuthenticationManager(passwdFile);
    }

    public ISVNProxyManager getProxyManager(SVNURL url) {
        return null;
    }

    public TrustManager getTrustManager(SVNURL url) {
        return null;
    }

    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
        try {
            credentials = passwdFile != null ? readPasswdFile() : readStored(realm);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e.getMessage()));
        }
        next = 0;
        return getNextAuthentication(kind, realm, url);
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) {
        return next < credentials.size() ? credentials.get(next++) : null;
    }

    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage,
            SVNAuthentication authentication) {
    }

    public void acknowledgeTrustManager(TrustManager trustManager) {
    }

    public int getReadTimeout(SVNRepository repository) {
        return FallbackAuthenticationManager.DEFAULT_LONG_TIMEOUT;
    }

    public int getConnectTimeout(SVNRepository repository) {
        return FallbackAuthenticationManager.DEFAULT_SHORT_TIMEOUT;
    }

    private List<SVNAuthentication> readPasswdFile() throws IOException {
        final List<SVNAuthentication> result = new ArrayList<SVNAuthentication>();
        if (passwdFile.isFile()) {
            for (String line : Files.readAllLines(passwdFile.toPath(), StandardCharsets.UTF_8)) {
                final String[] userAndPassword = line.trim().split("\\s+", 2);
                if (userAndPassword.length == 2 && !userAndPassword[0].startsWith("#")) {
                    result.add(new SVNPasswordAuthentication(userAndPassword[0], userAndPassword[1]));
                }
            }
        }
        return result;
    }

    /**
     * Each file in auth/svn.simple is a hash dump: "K length", key, "V length", value, ..., "END".
     * Its credential counts when its svn:realmstring starts with realm ("<svn://host:port>").
     */
    private List<SVNAuthentication> readStored(String realm) throws IOException {
        final List<SVNAuthentication> result = new ArrayList<SVNAuthentication>();
        final File[] files = svnAuthDir == null ? null : new File(svnAuthDir, "auth/svn.simple").listFiles();
        for (File file : files == null ? new File[0] : files) {
            final List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            final Map<String, String> hash = new HashMap<String, String>();
            for (int i = 0; i + 3 < lines.size() && lines.get(i).startsWith("K "); i += 4) {
                hash.put(lines.get(i + 1), lines.get(i + 3));
            }
            final String realmString = hash.get("svn:realmstring");
            if (realmString != null && realmString.startsWith(realm) && hash.containsKey("password")) {
                result.add(new SVNPasswordAuthentication(hash.get("username"), hash.get("password")));
            }
        }
        return result;
    }
}
