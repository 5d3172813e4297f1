/*
 * Parses and prints an id of three ';'-separated parts; toString joins them back the same way.
 */
package org.tmatesoft.translator.repository;

/**
 * Who mirrors which Subversion location: "user;path-in-repository;repository-uuid".
 */
public class RepositoryId {

    private final String user;
    private final String path;
    private final String uuid;

    private RepositoryId(String user, String path, String uuid) {
        this.user = user;
        this.path = path;
        this.uuid = uuid;
    }

    public static RepositoryId parse(String id) {
        // Limit 3 keeps any further ';' inside the uuid ("u;p;x;y" gives uuid "x;y"); fewer than
        // three parts makes parts[1] or parts[2] throw ArrayIndexOutOfBoundsException.
        final String[] parts = id.split(";", 3);
        return new RepositoryId(parts[0], parts[1], parts[2]);
    }

    @Override
    public String toString() {
        return user + ';' + path + ';' + uuid;
    }
}
