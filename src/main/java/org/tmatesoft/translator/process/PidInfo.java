package org.tmatesoft.translator.process;

import java.util.HexFormat;

/**
 * What the daemon publishes in its pid file: its process id, the port and address it listens on
 * and the user it runs as.
 */
public class PidInfo {

    private final int pid;
    private final int port;
    private final byte[] address;
    private final String userName;

    public PidInfo(int pid, int port, byte[] address, String userName) {
        this.pid = pid;
        this.port = port;
        this.address = address;
        this.userName = userName;
    }

    public boolean isValid() {
        return pid > 0 && port > 0 && port < 65536 && address != null && (address.length == 4 || address.length == 16);
    }

    public int getPid() {
        return pid;
    }

    public int getPort() {
        return port;
    }

    public byte[] getAddress() {
        return address;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "pid=" + pid + " port=" + port + " address=" + (address == null ? null : HexFormat.of().formatHex(address))
                + " user=" + userName;
    }
}
