// Stand-in for the Subversion client library's changed path of a log entry, as `svn log --xml -v` reports it.
package org.tmatesoft.svn.core;

public class SVNLogEntryPath {
    private final String path;
    private final char type;
    private final String copyPath;
    private final long copyRevision;
    private final boolean directory;
    private final boolean textModified;
    private final boolean propertiesModified;

    public SVNLogEntryPath(String path, char type, String copyPath, long copyRevision, boolean directory,
                           boolean textModified, boolean propertiesModified) {
        this.path = path;
        this.type = type;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
        this.directory = directory;
        this.textModified = textModified;
        this.propertiesModified = propertiesModified;
    }

    /**
     * The repository path, starting with '/'.
     */
    public String getPath() {
        return path;
    }

    /**
     * 'A' added, 'D' deleted, 'M' modified, 'R' replaced.
     */
    public char getType() {
        return type;
    }

    /**
     * The copy source's repository path, or null when the path is not a copy.
     */
    public String getCopyPath() {
        return copyPath;
    }

    public long getCopyRevision() {
        return copyRevision;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isTextModified() {
        return textModified;
    }

    public boolean isPropertiesModified() {
        return propertiesModified;
    }
}
