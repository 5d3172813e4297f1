package org.tmatesoft.translator.process;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HexFormat;
import java.util.List;

import org.tmatesoft.translator.repository.SyncPolicy;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The daemon's pid file: four lines with pid, port, address (hex) and user. Its lock lives in a
 * sibling file with the suffix ".lock".
 */
public class PidFileManager {

    private final File file;

    public PidFileManager(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * A missing or unreadable file gives an invalid PidInfo.
     */
    public PidInfo read() {
        try {
            final List<String> lines = Files.readAllLines(file.toPath());
            return new PidInfo(Integer.parseInt(lines.get(0)), Integer.parseInt(lines.get(1)),
                    HexFormat.of().parseHex(lines.get(2)), lines.get(3));
        } catch (IOException | RuntimeException e) {
            return new PidInfo(0, 0, null, null);
        }
    }

    /**
     * Written to a temporary file first and moved into place, so a reader never sees half of it.
     */
    public void write(PidInfo info) throws TranslatorException {
        final File tmp = new File(file.getPath() + ".tmp");
        try {
            Files.write(tmp.toPath(), List.of(String.valueOf(info.getPid()), String.valueOf(info.getPort()),
                    HexFormat.of().formatHex(info.getAddress()), info.getUserName()));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw TranslatorException.create(e);
        }
    }

    public void delete() {
        file.delete();
    }

    /**
     * Blocks until the lock is free.
     */
    public ProcessLock lock() throws TranslatorException {
        try {
            final FileChannel channel = FileChannel.open(new File(file.getPath() + ".lock").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            channel.lock();
            return new ProcessLock(channel);
        } catch (IOException e) {
            throw TranslatorException.create(e);
        }
    }

    /**
     * Polls the file until a valid one appears or expiresAt (epoch ms) has passed; then the last
     * read, invalid, is returned.
     */
    public PidInfo waitForDaemon(long expiresAt, SyncPolicy policy) throws TranslatorException {
        while (true) {
            policy.checkCancelled();
            final PidInfo info = read();
            if (info.isValid() || System.currentTimeMillis() > expiresAt) {
                return info;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw TranslatorException.create(e);
            }
        }
    }
}
