package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A session to the configured Subversion URL, opened on first use and kept until close().
 */
public class RemoteSession {

    private final RepositoryConfig config;
    private final AuthenticationManagerFactory credentials;
    private SVNRepository session;

    private RemoteSession(RepositoryConfig config, AuthenticationManagerFactory credentials) {
        this.config = config;
        this.credentials = credentials;
    }

    /**
     * The session takes credentials from the passwd file of the factory's auth group first, then from the
     * factory's manager, with the config's connect and read timeouts.
     */
    public static RemoteSession create(RepositoryConfig config, AuthenticationManagerFactory credentials) {
        return new RemoteSession(config, credentials);
    }

    public SVNRepository getSession() throws TranslatorException {
        if (session == null) {
            try {
                session = SVNRepository.create(SVNURL.parseURIEncoded(config.getLocation().getUrl()));
                final String group = credentials.getKey(null);
                session.setAuthenticationManager(new FallbackAuthenticationManager(
                        StoredAuthenticationManager.fromPasswdFile(config.getPasswordsFile(group)),
                        credentials.getAuthenticationManager(group), config.getConnectTimeout(), config.getReadTimeout()));
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        }
        return session;
    }

    public long getLatestRevision() throws TranslatorException {
        try {
            return getSession().getLatestRevision();
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public void close() {
        if (session != null) {
            session.closeSession();
            session = null;
        }
    }
}
