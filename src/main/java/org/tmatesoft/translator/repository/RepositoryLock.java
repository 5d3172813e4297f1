package org.tmatesoft.translator.repository;

import java.nio.channels.FileChannel;

import org.tmatesoft.translator.process.ProcessLock;

/**
 * An exclusive lock on a repository's lock file, held until release().
 */
public class RepositoryLock extends ProcessLock {

    RepositoryLock(FileChannel channel) {
        super(channel);
    }
}
