package org.tmatesoft.translator.repository;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * An exclusive lock on a repository's lock file, held until release().
 */
public class RepositoryLock {

    private final FileChannel channel;
    private final FileLock lock;

    RepositoryLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    public void release() {
        try {
            lock.release();
            channel.close();
        } catch (IOException e) {
            // closing the channel frees the lock in any case
        }
    }
}
