/*
 * Points a channel client at a device's own WiFi access point, on the "/Connection" path, with the
 * host and port read from system properties and built-in defaults used when they are absent. Both
 * constructors set the same target and differ only in the factory passed to the base class. The
 * connection id comes lazily from a counter shared by all instances.
 */
package api.callback;

import app.transport.WebSocketClient;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends {@code ChannelClient} with vars and methods specific to device
 * WiFi access point communications.
 */
final class AccessPointChannel extends ChannelClient
  {
  private static final AtomicInteger idCounter = new AtomicInteger();

  protected int channelId;
  public boolean apInfoSent = false;
  public boolean sendingEnabled = false;

  public AccessPointChannel
    (WebSocketClient.SocketFactory socketFactory)
    {
    super (System.getProperty ("gto.accessPoint.host", "192.168.1.1"),
           Integer.getInteger ("gto.accessPoint.port", 443),
           "/Connection",socketFactory);
    }

  @Override
  protected int getConnectionId()
    {
    // Zero means no id yet, so the first call takes the next counter value (1 for the first
    // instance) and later calls reuse it.
    if (channelId == 0)
      channelId = idCounter.incrementAndGet();
    return channelId;
    }

  public String toString()
    { return "AccessPointChannel to: " + peerName; }

  public AccessPointChannel
    (WebSocketClient.TransceiverFactory transceiverFactory)
    { super (System.getProperty ("gto.accessPoint.host", "192.168.1.1"),
             Integer.getInteger ("gto.accessPoint.port", 443),
             "/Connection", transceiverFactory); }
  }
