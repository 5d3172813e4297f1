package org.tmatesoft.translator.process;

import java.io.IOException;
import java.nio.channels.FileChannel;

import org.tmatesoft.translator.log.TranslatorLog;

/**
 * An exclusive lock on a file, held until released.
 */
public class ProcessLock {

    private final FileChannel channel;

    protected ProcessLock(FileChannel channel) {
        this.channel = channel;
    }

    /**
     * Closing the channel frees its lock.
     */
    public void release() {
        try {
            channel.close();
        } catch (IOException e) {
            TranslatorLog.get().error(e);
        }
    }
}
