/*
 * Part of the stand-ins of the cloud server and its devices (not the real ones): a TLS WebSocket
 * server on the stand-in's loopback address (CloudServer.ADDRESS) that takes one path; the cloud
 * server (CloudServer) and a device's access point and direct channel (LocalDevice) are such.
 */
package standin.cloud;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

abstract class StandInSocket extends WebSocketServer {
    private final String path;
    private final CountDownLatch started = new CountDownLatch(1);

    StandInSocket(int port, String path) {
        super(new InetSocketAddress(CloudServer.ADDRESS, port));
        this.path = path;
        setReuseAddr(true);
        setConnectionLostTimeout(0);
    }

    /** Starts over TLS and returns once it listens. */
    void listen(SSLContext tls) throws InterruptedException {
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("stand-in on port " + getPort() + " did not start");
        }
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        if (!request.getResourceDescriptor().equals(path)) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "No such path");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println(getClass().getSimpleName() + ": " + ex);
    }
}
