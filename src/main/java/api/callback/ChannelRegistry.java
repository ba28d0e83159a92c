package api.callback;

import access.sdk.core.channel.ChannelSocketFactory;
import app.transport.WebSocketClient;
import java.io.IOException;
import java.net.Socket;

/**
 * Creates and hands out the protocol handlers and the channels, and holds the socket factory
 * and the network monitor that the app gives it.
 */
public final class ChannelRegistry {

    public enum NetworkType { Unknown, NoNetwork, WiFi, Cellular }

    /** Tells the channels whether the app is in use and which network the phone is on. */
    public interface NetworkMonitor {
        boolean isAvailable();

        NetworkType detectNetworkType();
    }

    private static final ConnectionManager cmp = new ConnectionManager();
    private static final SiteManagementProtocol smp = new SiteManagementProtocol();
    private static final AcpHandler acp = new AcpHandler();
    private static final EventReportService erp = new EventReportService();
    private static final EchoService echo = new EchoService();
    private static final AdminHandler admin = new AdminHandler();
    private static final MessageHandler2[] handlers = {cmp, smp, acp, erp, echo, admin};

    private static volatile ChannelSocketFactory socketFactory;
    private static volatile WebSocketClient.TransceiverFactory relayConnector;
    private static volatile NetworkMonitor networkMonitor;
    private static volatile NetworkType networkType;

    private ChannelRegistry() {
    }

    public static ConnectionManager getCmpProtocol() {
        return cmp;
    }

    public static SiteManagementProtocol getSmpProtocol() {
        return smp;
    }

    public static AcpHandler getAcpProtocol() {
        return acp;
    }

    public static EventReportService getErpProtocol() {
        return erp;
    }

    public static EchoService getEchoProtocol() {
        return echo;
    }

    /** @return the handler of a protocol name, or null */
    static MessageHandler2 getHandler(String protocol) {
        for (MessageHandler2 handler : handlers) {
            if (handler.getName().equals(protocol)) {
                return handler;
            }
        }
        return null;
    }

    static KeepAliveChannel createBackendClient(String host, int port, String path) {
        return new KeepAliveChannel(host, port, path, new WebSocketClient.SocketFactory() {
            @Override
            public Socket createSocket(String h, int p) throws IOException {
                return socketFactory.createSocketForBackendChannel(h, p);
            }
        });
    }

    static AccessPointChannel createClient() {
        return new AccessPointChannel(new WebSocketClient.SocketFactory() {
            @Override
            public Socket createSocket(String h, int p) throws IOException {
                return socketFactory.createSocketForDeviceChannel(h, p);
            }
        });
    }

    public static ChannelSocketFactory getSocketFactory() {
        return socketFactory;
    }

    public static void setSocketFactory(ChannelSocketFactory factory) {
        socketFactory = factory;
    }

    /** @return the connector that relays device channels, or null to use sockets */
    static WebSocketClient.TransceiverFactory getRelayConnector() {
        return relayConnector;
    }

    public static void setNetworkMonitor(NetworkMonitor monitor) {
        networkMonitor = monitor;
    }

    /** @return the network last reported, else the one the monitor detects */
    public static NetworkType getNetworkType() {
        NetworkType reported = networkType;
        if (reported != null) {
            return reported;
        }
        NetworkMonitor monitor = networkMonitor;
        return monitor == null ? NetworkType.Unknown : monitor.detectNetworkType();
    }

    /** Takes a reported network as the current one, in place of what the monitor detects. */
    static NetworkType overrideNetworkType(NetworkType reported) {
        networkType = reported;
        return reported;
    }

    /** @return true while the app is in use */
    public static boolean isOnline() {
        NetworkMonitor monitor = networkMonitor;
        return monitor != null && monitor.isAvailable();
    }
}
