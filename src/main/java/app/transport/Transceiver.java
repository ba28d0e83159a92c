package app.transport;

import java.io.Closeable;
import java.io.IOException;

/** A byte link that a WebSocketClient runs over in place of a socket. */
public interface Transceiver extends Closeable {
    /** Reads up to len bytes; -1 at the end of the link. */
    int read(byte[] buffer, int offset, int len) throws IOException;

    void write(byte[] buffer, int offset, int len) throws IOException;

    /** Ends both directions, so that a blocked read returns. */
    void shutdown();
}
