/*
 * Wraps two SVNKit authentication managers so that credentials come from the primary first and
 * from the secondary when the primary has none. The credential lookups record in current which
 * manager supplied the latest credential, and both acknowledge calls go to that manager, so a
 * first lookup must come before next lookups and acknowledgements. Trust managers fall back the
 * same way, while proxy managers come only from the secondary. Timeouts start from constructor
 * seconds, which system properties may override.
 */
package org.tmatesoft.translator.auth;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.Environment;

public class FallbackAuthenticationManager implements ISVNAuthenticationManager {

    public static final int DEFAULT_LONG_TIMEOUT = 60 * 1000;
    public static final int DEFAULT_SHORT_TIMEOUT = 30 * 1000;

    private final ISVNAuthenticationManager primary;
    private final ISVNAuthenticationManager secondary;
    /**
     * Set by the credential lookups and read by getNextAuthentication and both acknowledge
     * methods; null until the first lookup.
     */
    private ISVNAuthenticationManager current;

    /**
     * Both timeouts are held in seconds and turned into milliseconds by the timeout getters.
     */
    private final long readTimeoutSeconds;
    private final long connectTimeoutSeconds;

    public FallbackAuthenticationManager(ISVNAuthenticationManager primary, ISVNAuthenticationManager secondary,
    final long connectTimeoutSeconds, final long readTimeoutSeconds) {
        this.primary = primary;
        this.secondary = secondary;
        this.connectTimeoutSeconds = connectTimeoutSeconds;
        this.readTimeoutSeconds = readTimeoutSeconds;
    }

    public void setAuthenticationProvider(ISVNAuthenticationProvider authenticationProvider) {
        /* Ignored: credentials come from the wrapped managers. */
    }

    /**
     * Only the secondary manager is asked; with no secondary there is no proxy manager.
     */
    public ISVNProxyManager getProxyManager(SVNURL svnurl) throws SVNException {
        return secondary != null ? secondary.getProxyManager(svnurl) : null;
    }

    public TrustManager getTrustManager(SVNURL svnurl) throws SVNException {
        TrustManager result = primary.getTrustManager(svnurl);

        if (result == null && secondary != null) {
            result = secondary.getTrustManager(svnurl);
        }

        return result;
    }

    /**
     * Authentication and cancel errors from either manager count as no credentials, so a failing
     * primary still falls through to the secondary. AUTHN_CREDS_UNAVAILABLE is raised only when
     * both give nothing.
     */
    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL svnurl) throws SVNException {
        this.current = primary;
        SVNAuthentication authentication = firstAuthenticationFrom(primary, kind, realm, svnurl);

        if (authentication == null && secondary != null) {
            authentication = firstAuthenticationFrom(secondary, kind, realm, svnurl);
            this.current = secondary;
        }

        if (authentication == null) {
            throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE,
                    "No credentinals found."));
        }

        return authentication;
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL svnurl) throws SVNException {
        // Asks whichever manager served last. Once the primary runs out, the search restarts at
        // the secondary's first credential, and after that only the secondary's next credentials
        // are tried.
        SVNAuthentication authentication = nextAuthenticationFrom(this.current, kind, realm, svnurl);

        if (authentication == null && secondary != null && this.current != secondary) {
            this.current = secondary;
            // Calls the secondary directly rather than through firstAuthenticationFrom, so its
            // authentication or cancel errors propagate instead of becoming the final unavailable
            // error.
            authentication = secondary.getFirstAuthentication(kind, realm, svnurl);
        }

        if (authentication == null) {
            throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.AUTHN_CREDS_UNAVAILABLE,
                    "No matching credentinals found."));
        }

        return authentication;
    }

    /**
     * Turns an authentication or cancel failure into null so the caller can fall back; any other
     * SVNException still propagates.
     */
    private SVNAuthentication nextAuthenticationFrom(
            ISVNAuthenticationManager authenticationManager, String kind, String realm, SVNURL svnurl)
            throws SVNException {

        try {
            return authenticationManager.getNextAuthentication(kind, realm, svnurl);
        } catch (SVNAuthenticationException authenticationException) {
            return null;
        } catch (SVNCancelException cancelException) {
            return null;
        }
    }


    private SVNAuthentication firstAuthenticationFrom(
            ISVNAuthenticationManager authenticationManager, String kind, String realm, SVNURL svnurl)
            throws SVNException {

        try {
            return authenticationManager.getFirstAuthentication(kind, realm, svnurl);
        } catch (SVNAuthenticationException authenticationException) {
            return null;
        } catch (SVNCancelException cancelException) {
            return null;
        }
    }

    /**
     * Sent to the manager that supplied the credential, so only that manager records acceptance or
     * rejection; ignored if no lookup has run yet.
     */
    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage,
            SVNAuthentication authentication) throws SVNException {

        if (this.current != null) {
            this.current.acknowledgeAuthentication(accepted, kind, realm, errorMessage, authentication);
        }
    }

    public void acknowledgeTrustManager(TrustManager trustManager) {
        if (this.current != null) {
            this.current.acknowledgeTrustManager(trustManager);
        }
    }

    public boolean isAuthenticationForced() {
        return false;
    }

    /**
     * Both property names are built once, when the class loads, from the environment's property
     * prefix.
     */
    private static final String readTimeoutKey = String.format("%s.svn.readTimeout",
            Environment.getInstance().getPropertyPrefix());

    private static final String connectTimeoutKey = String.format("%s.svn.connectTimeout",
            Environment.getInstance().getPropertyPrefix());

    public int getReadTimeout(SVNRepository repository) {
        return readIntProperty(readTimeoutKey, (int) readTimeoutSeconds * 1000);
    }

    public int getConnectTimeout(SVNRepository repository) {
        return readIntProperty(connectTimeoutKey, (int) connectTimeoutSeconds * 1000);
    }

    /**
     * A missing property yields the default. Text that fails to parse, or parses as negative, also
     * falls back, so "abc" or "-5" give the default while "0" gives 0. A connect timeout of 30
     * seconds, for example, gives 30000 unless the property overrides it.
     */
    private static int readIntProperty(String propertyKey, int defaultValue) {
        final String rawValue = System.getProperty(propertyKey, Integer.toString(defaultValue));

        int value;

        try {
            value = Integer.parseInt(rawValue);
        } catch (NumberFormatException nfe) {
            value = -1;
        }

        if (value < 0) {
            value = defaultValue;
        }

        return value;
    }
}
