// Stand-in for libadb-android's AdbStream (not served by the registries here): one ADB stream,
// its WRTE payloads read through openInputStream(), CLSE sent on close().
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class AdbStream implements AutoCloseable {
    private static final byte[] EOF = new byte[0];
    final int localId;
    volatile int remoteId;
    private final AdbConnection connection;
    private final LinkedBlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    AdbStream(AdbConnection connection, int localId) {
        this.connection = connection;
        this.localId = localId;
    }

    void push(byte[] payload) {
        data.add(payload);
    }

    /** The device closed the stream, or the connection went away. */
    void remoteClosed() {
        closed = true;
        data.add(EOF);
    }

    public InputStream openInputStream() {
        return new InputStream() {
            private byte[] chunk = new byte[0];
            private int pos;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (pos >= chunk.length) {
                    if (chunk == EOF) return -1;
                    try {
                        chunk = data.take();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    pos = 0;
                }
                int n = Math.min(len, chunk.length - pos);
                System.arraycopy(chunk, pos, b, off, n);
                pos += n;
                return n;
            }
        };
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        remoteClosed();
        connection.closeStream(this);
    }
}
