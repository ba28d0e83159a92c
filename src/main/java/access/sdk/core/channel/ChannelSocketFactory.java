package access.sdk.core.channel;

import java.io.IOException;
import java.net.Socket;

/** Opens the sockets that the channels to the backend and to devices run over. */
public interface ChannelSocketFactory {
    Socket createSocketForBackendChannel(String host, int port) throws IOException;

    Socket createSocketForDeviceChannel(String host, int port) throws IOException;
}
