package org.tmatesoft.translator.config;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.dav.http.HTTPConnection;
import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnection;
import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnectionFactory;
import org.tmatesoft.svn.core.io.SVNRepository;

class HttpConnectionFactory implements IHTTPConnectionFactory {
	
	final SubGitRepository context;
	final boolean logEnabled;
	final File logFile;
	
	HttpConnectionFactory(SubGitRepository context, boolean logEnabled, File logFile) {
		this.context = context;
		this.logEnabled = logEnabled;
		this.logFile = logFile;
	}
	
	public boolean useSendAllForDiff(SVNRepository repository) {
		return false;
	}

	/**
	 * The charset comes from the svnkit.http.encoding system property and defaults to UTF-8. The
	 * log file is passed only when logging is enabled; otherwise the connection gets null.
	 */
	public IHTTPConnection createHTTPConnection(SVNRepository repository) throws SVNException {
		final String charsetName = System.getProperty("svnkit.http.encoding", "UTF-8");
		
		return new HTTPConnection(repository, charsetName, logEnabled ? logFile : null, logEnabled);
	}

}
