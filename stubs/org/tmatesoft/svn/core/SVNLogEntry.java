// Stand-in for the Subversion client library's log entry: one revision's author, date, message and changed paths.
package org.tmatesoft.svn.core;

import java.util.Date;
import java.util.List;

public class SVNLogEntry {
    private final long revision;
    private final String author;
    private final Date date;
    private final String message;
    private final List<SVNLogEntryPath> changedPaths;

    public SVNLogEntry(long revision, String author, Date date, String message, List<SVNLogEntryPath> changedPaths) {
        this.revision = revision;
        this.author = author;
        this.date = date;
        this.message = message;
        this.changedPaths = changedPaths;
    }

    public long getRevision() {
        return revision;
    }

    /**
     * Null for a revision without author.
     */
    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public List<SVNLogEntryPath> getChangedPaths() {
        return changedPaths;
    }
}
