// Stand-in for libadb-android's AbsAdbConnectionManager (not served by the registries here):
// only the members that GA calls, speaking the ADB wire protocol through AdbConnection.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

public abstract class AbsAdbConnectionManager implements Closeable {
    private long timeoutMs = Long.MAX_VALUE;
    private AdbConnection connection;

    public abstract PrivateKey getPrivateKey();

    public abstract Certificate getCertificate();

    public abstract String getDeviceName();

    /** The stand-in speaks one protocol version whatever the device's API level. */
    public void setApi(int api) {
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        timeoutMs = unit.toMillis(timeout);
    }

    /**
     * Sends the pairing code and this manager's certificate to the device's pairing port:
     * each as a 4-byte big-endian length and its bytes. The device answers 1 when the code is right.
     */
    public boolean pair(String host, int port, String pairingCode) throws Exception {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), (int) Math.min(timeoutMs, Integer.MAX_VALUE));
            s.setSoTimeout((int) Math.min(timeoutMs, Integer.MAX_VALUE));
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] code = pairingCode.getBytes(StandardCharsets.UTF_8);
            byte[] cert = getCertificate().getEncoded();
            out.writeInt(code.length);
            out.write(code);
            out.writeInt(cert.length);
            out.write(cert);
            out.flush();
            int answer = new DataInputStream(s.getInputStream()).read();
            return answer == 1;
        }
    }

    public synchronized boolean connect(String host, int port) throws IOException, InterruptedException {
        if (connection != null && connection.isConnected()) return true;
        connection = new AdbConnection(host, port, getPrivateKey(), timeoutMs);
        return connection.isConnectionEstablished();
    }

    public AdbStream openStream(String destination) throws IOException, InterruptedException {
        AdbConnection c = connection;
        if (c == null || !c.isConnected()) throw new IOException("Not connected to ADB");
        return c.open(destination);
    }

    public AdbConnection getAdbConnection() {
        return connection;
    }

    @Override
    public synchronized void close() throws IOException {
        if (connection != null) connection.close();
        connection = null;
    }
}
