// Stand-in for libadb-android's AdbConnection (not served by the registries here): the ADB wire
// protocol over a socket. CNXN, then AUTH answered by signing the device's token with the
// manager's key, then OPEN/OKAY/WRTE/CLSE for each stream.
package io.github.muntashirakon.adb;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AdbConnection implements AutoCloseable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int VERSION = 0x01000001, MAX_DATA = 1024 * 1024;
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2;
    /** DER prefix of a SHA-1 DigestInfo: ADB signs its 20-byte token as if it were a SHA-1 digest. */
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
            0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final long timeoutMs;
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private final Map<Integer, CountDownLatch> opening = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile boolean established;
    private volatile boolean closed;

    AdbConnection(String host, int port, PrivateKey key, long timeoutMs) throws IOException {
        this.timeoutMs = timeoutMs;
        socket = new Socket();
        try {
            int t = (int) Math.min(timeoutMs, Integer.MAX_VALUE);
            socket.connect(new InetSocketAddress(host, port), t);
            socket.setSoTimeout(t);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
            handshake(key);
            socket.setSoTimeout(0);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        Thread reader = new Thread(this::readLoop, "adb-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void handshake(PrivateKey key) throws IOException {
        send(CNXN, VERSION, MAX_DATA, "host::\0".getBytes(StandardCharsets.UTF_8));
        boolean signed = false;
        while (true) {
            Message m = read();
            if (m.command == CNXN) {
                established = true;
                return;
            }
            // This stub skips anything other than CNXN or an AUTH token, so it never answers STLS
            // with the TLS upgrade that libadb-android can perform for wireless debugging.
            if (m.command != AUTH || m.arg0 != AUTH_TOKEN) continue;
            // On a second token this stub gives up, while libadb-android, like the ADB host,
            // answers by sending its public key for the user to accept on the device.
            if (signed) throw new IOException("device refused the key: not paired");
            send(AUTH, AUTH_SIGNATURE, 0, sign(key, m.payload));
            signed = true;
        }
    }

    private static byte[] sign(PrivateKey key, byte[] token) throws IOException {
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(key);
            s.update(SHA1_INFO);
            s.update(token);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException("unable to sign the device's token", e);
        }
    }

    public boolean isConnected() {
        return !closed && socket.isConnected() && !socket.isClosed();
    }

    public boolean isConnectionEstablished() {
        return established;
    }

    AdbStream open(String destination) throws IOException, InterruptedException {
        int id = nextId.getAndIncrement();
        AdbStream stream = new AdbStream(this, id);
        CountDownLatch answered = new CountDownLatch(1);
        streams.put(id, stream);
        opening.put(id, answered);
        send(OPEN, id, 0, (destination + "\0").getBytes(StandardCharsets.UTF_8));
        boolean inTime = answered.await(timeoutMs, TimeUnit.MILLISECONDS);
        opening.remove(id);
        if (!inTime) {
            streams.remove(id);
            throw new IOException("timed out opening stream: " + destination);
        }
        if (stream.remoteId == 0) {
            streams.remove(id);
            throw new IOException("Stream open actively rejected by remote peer: " + destination);
        }
        return stream;
    }

    void closeStream(AdbStream stream) throws IOException {
        if (streams.remove(stream.localId) != null && isConnected()) send(CLSE, stream.localId, stream.remoteId, new byte[0]);
    }

    private void readLoop() {
        try {
            while (!closed) {
                Message m = read();
                AdbStream s = streams.get(m.arg1);
                if (s == null) continue;
                CountDownLatch answered = opening.get(m.arg1);
                if (m.command == OKAY && answered != null) {
                    s.remoteId = m.arg0;
                    answered.countDown();
                } else if (m.command == WRTE) {
                    s.push(m.payload);
                    send(OKAY, s.localId, s.remoteId, new byte[0]);
                } else if (m.command == CLSE) {
                    streams.remove(m.arg1);
                    s.remoteClosed();
                    if (answered != null) answered.countDown();
                }
            }
        } catch (IOException e) {
            // The socket is gone: every stream ends.
        }
        close();
    }

    private synchronized void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
        int sum = 0;
        for (byte b : payload) sum += b & 0xff;
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command);
        out.write(h.array());
        out.write(payload);
        out.flush();
    }

    private Message read() throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Message m = new Message(h.getInt(), h.getInt(), h.getInt(), new byte[h.getInt()]);
        in.readFully(m.payload);
        return m;
    }

    @Override
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (AdbStream s : streams.values()) s.remoteClosed();
        streams.clear();
        for (CountDownLatch l : opening.values()) l.countDown();
    }

    private static final class Message {
        final int command, arg0, arg1;
        final byte[] payload;

        Message(int command, int arg0, int arg1, byte[] payload) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.payload = payload;
        }
    }
}
