/*
 * Keeps a websocket link alive. It sets a user ping interval of 9*60*1000, and on each ping it
 * sends a "keepalive" echo through the registry's echo protocol while the registry reports being
 * online. When offline it reports the channel as unresponsive after more than 20 idle seconds. On
 * close, any code other than -1 starts a device probe. Connection ids come lazily from a counter
 * shared by all instances.
 */
package api.callback;

import app.transport.WebSocketClient;
import java.util.concurrent.atomic.AtomicInteger;

final class KeepAliveChannel extends ChannelClient
    {
    private static final AtomicInteger idCounter = new AtomicInteger();

    protected int channelId;

    public KeepAliveChannel
        (String host, int port, String path,
         WebSocketClient.SocketFactory socketFactory)
        {
        super (host, port, path, socketFactory);
        setUserPingInterval (9*60*1000);
        }

    @Override
    protected boolean isResponsive (long secondsIdle)
        {
        // Both conditions are needed: 30 idle seconds while online still counts as responsive, 30
        // while offline does not, and exactly 20 always passes.
        if (secondsIdle > 20 && !ChannelRegistry.isOnline())
            {
            Log2.log (this + ": Auto-close on inactivity of " + secondsIdle + " seconds");
            return false;
            }
        return true;
        }

    @Override
    protected void onUserPing()
        {
        if (ChannelRegistry.isOnline())
            {
            Log2.log (this + ": send keepalive");
            ChannelRegistry.getEchoProtocol().sendEcho ("keepalive",2);
            }
        }

    @Override
    protected int getConnectionId()
        {
        if (channelId == 0)
            channelId = idCounter.incrementAndGet();
        return channelId;
        }

    @Override
    protected void onClose (int code, String message)
        {
        // The base close handling runs before the logging and the probe.
        super.onClose (code,message);
        Log2.log (this + ": handleCloseFrame: " + message);
        // A code of -1 skips the probe; any other code asks the connection manager to probe for
        // devices with argument 3.
        if (code != -1)
            {
            ConnectionManager cmp = ChannelRegistry.getCmpProtocol();
            Log2.log (this + ": handleCloseFrame: Probe for devices");
            cmp.probeForDevices (3);
            }
        }

    public KeepAliveChannel
        (String host, int port, String path,
         WebSocketClient.TransceiverFactory transceiverFactory)
        {
        super (host, port, path, transceiverFactory);
        setUserPingInterval (9*60*1000);
        }
    }
