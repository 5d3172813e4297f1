/*
 * Carries one Subversion revision to the fetch editor. SvnFetch builds one per log entry and hands
 * it to setRevisionContext before replaying that entry. Every field is set once in the constructor
 * and only read afterwards.
 */
package app.svn;

import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * The Subversion revision being translated: number, author (with its date), message and changed paths.
 */
public class RevisionContext {

    private final long revision;
    private final PersonIdent author;
    private final String message;
    private final RefResolver refResolver;
    private final Map<String, NodeInfo> changes;

    public RevisionContext(long revision, PersonIdent author, String message, RefResolver refResolver, Map<String, NodeInfo> changes) {
        this.revision = revision;
        this.author = author;
        this.message = message;
        this.refResolver = refResolver;
        // The map is kept as given, so getChanges returns the caller's own map and not a copy.
        this.changes = changes;
    }

    public long getRevision() {
        return revision;
    }

    public RefResolver getRefResolver() {
        return refResolver;
    }

    /**
     * Milliseconds since the epoch of the author's date; SvnFetch builds that date from the log
     * entry's date in UTC.
     */
    public long getTimestamp() {
        return author.getWhenAsInstant().toEpochMilli();
    }

    public PersonIdent getAuthor() {
        return author;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The changed paths, relative to the translated URL.
     */
    public Map<String, NodeInfo> getChanges() {
        return changes;
    }
}
