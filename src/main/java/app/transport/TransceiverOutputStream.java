/*
 * Adapts a Transceiver to OutputStream by passing each write and the close straight through.
 */
package app.transport;

import java.io.IOException;
import java.io.OutputStream;

/** Writes to a Transceiver as a stream. */
public class TransceiverOutputStream extends OutputStream {
    private final Transceiver transceiver;

    public TransceiverOutputStream(Transceiver transceiver) {
        this.transceiver = transceiver;
    }

    @Override
    public void write(int b) throws IOException {
        // Only the low 8 bits are written, as OutputStream requires; for example, 0x1FF writes the
        // byte 0xFF.
        transceiver.write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException {
        transceiver.write(buffer, offset, len);
    }

    @Override
    public void close() throws IOException {
        transceiver.close();
    }
}
