// Stand-in for the Subversion client library's http(s) connection: the certificate settings that svn gets as
// command-line options.
package org.tmatesoft.svn.core.internal.io.dav.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.io.SVNRepository;

public class HTTPConnection implements IHTTPConnection {
    private final File certificatesFile;
    private final boolean trustSelfSigned;

    /**
     * The charset is not used: svn chooses its own. certificatesFile (nullable) holds extra trusted authorities;
     * trustSelfSigned accepts server certificates that no known authority signed.
     */
    public HTTPConnection(SVNRepository repository, String charset, File certificatesFile, boolean trustSelfSigned) {
        this.certificatesFile = certificatesFile;
        this.trustSelfSigned = trustSelfSigned;
    }

    public List<String> getCommandOptions() {
        final List<String> options = new ArrayList<String>();
        if (trustSelfSigned) {
            options.add("--trust-server-cert-failures=unknown-ca,cn-mismatch,expired,not-yet-valid,other");
        }
        if (certificatesFile != null && certificatesFile.isFile()) {
            options.add("--config-option");
            options.add("servers:global:ssl-authority-files=" + certificatesFile.getAbsolutePath());
        }
        return options;
    }
}
