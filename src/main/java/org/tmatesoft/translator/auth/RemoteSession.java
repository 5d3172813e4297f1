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
    private SVNRepository session;

    private RemoteSession(RepositoryConfig config) {
        this.config = config;
    }

    /**
     * The credentials are not asked for: sessions run with what the Subversion client has stored.
     */
    public static RemoteSession create(RepositoryConfig config, AuthenticationManagerFactory credentials) {
        return new RemoteSession(config);
    }

    public SVNRepository getSession() throws TranslatorException {
        if (session == null) {
            try {
                session = SVNRepository.create(SVNURL.parseURIEncoded(config.getLocation().getUrl()));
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
