package org.tmatesoft.translator.config;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.dav.http.HTTPConnection;
import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnection;
import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnectionFactory;
import org.tmatesoft.svn.core.io.SVNRepository;

class HttpConnectionFactory implements IHTTPConnectionFactory {
	
	final SubGitRepository repository;
	final boolean trustSelfSigned;
	final File certFile;
	
	HttpConnectionFactory(SubGitRepository repository, boolean trustSelfSigned, File certFile) {
		this.repository = repository;
		this.trustSelfSigned = trustSelfSigned;
		this.certFile = certFile;
	}
	
	public boolean useSendAllForDiff(SVNRepository repository) {
		return false;
	}

	/**
	 * The charset comes from the svnkit.http.encoding system property and defaults to UTF-8. The
	 * certificates file is passed only when self-signed certificates are trusted; otherwise the connection gets null.
	 */
	public IHTTPConnection createHTTPConnection(SVNRepository repository) throws SVNException {
		final String charsetName = System.getProperty("svnkit.http.encoding", "UTF-8");
		
		return new HTTPConnection(repository, charsetName, trustSelfSigned ? certFile : null, trustSelfSigned);
	}

}
