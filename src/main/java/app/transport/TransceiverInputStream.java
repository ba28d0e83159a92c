/*
 * Adapts a Transceiver to InputStream, passing bulk reads straight through and building
 * single-byte reads on top of them.
 */
package app.transport;

import java.io.IOException;
import java.io.InputStream;

/** Reads a Transceiver as a stream. */
public class TransceiverInputStream extends InputStream {
    private final Transceiver transceiver;

    public TransceiverInputStream(Transceiver transceiver) {
        this.transceiver = transceiver;
    }

    @Override
    public int read() throws IOException {
        // Loops while the transceiver returns 0, so this blocks until a byte or the end arrives;
        // the mask maps a byte of -1 to 255, keeping it apart from the end marker -1.
        byte[] one = new byte[1];
        int n;
        do {
            n = transceiver.read(one, 0, 1);
        } while (n == 0);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        return transceiver.read(buffer, offset, len);
    }

    @Override
    public void close() throws IOException {
        transceiver.close();
    }
}
