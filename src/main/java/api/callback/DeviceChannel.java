package api.callback;

import app.api.site.EntityId;
import app.transport.Transceiver;
import app.transport.WebSocketClient;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ChannelClient to a home device, either direct or relayed through the backend.
 */
final class DeviceChannel extends ChannelClient {
    // channels by device ID
    private static final DeviceChannelCache channels = new DeviceChannelCache();
    private static final AtomicInteger idCounter = new AtomicInteger();
    protected int id;
    private String contactedId;
    private boolean relayed;
    private final String targetDeviceId;

    private static class DeviceChannelCache  {
        // maps a device ID to the channel used to reach that device
        private final ConcurrentHashMap<String, DeviceChannel> channelsByDevice;

        public DeviceChannelCache() {
            channelsByDevice = new ConcurrentHashMap<>();
        }

        /**
         * Returns the GUID text of a home device ID, or the given ID if it does not parse.
         * @param deviceId device ID or address
         * @return the key used in the map
         */
        private String resolveDeviceId(String deviceId) {
            String canonicalDeviceId = deviceId;
            EntityId entityId = EntityId.tryParse(deviceId, EntityId.EntityType.HomeDevice);
            if (entityId != null) {
                canonicalDeviceId = entityId.getGuidText();
            }
            return canonicalDeviceId;
        }

        private void removeMapping(DeviceChannel channel) {
            boolean removed;
            do {
                removed = false;
                for (Map.Entry<String, DeviceChannel> entry : channelsByDevice.entrySet()) {
                    if (entry.getValue() == channel) {
                        Log2.log("DCC: remove mapping " + entry.getKey() + " -> " + entry.getValue());
                        channelsByDevice.remove(entry.getKey());
                        removed = true;
                        break;
                    }
                }
            } while (removed);
        }

        public void closeAllChannels() {
            for (DeviceChannel channel : channelsByDevice.values()) {
                if (!channel.isRelayed()) {
                    Log2.log("DCC: closing channel to device " + channel.toString());
                    channel.closeClientSide();
                }
            }
            channelsByDevice.clear();
        }

        /**
         * Closes the given channel, or else the channel registered for the device.
         * @param deviceId the device
         * @param specificChannel the channel to close, or null
         * @return true if a direct (not relayed) channel was closed
         */
        public boolean closeChannel(String deviceId, DeviceChannel specificChannel) {
            // see if there is already a channel connected to this device.
            DeviceChannel channelForDevice = getChannel(deviceId);
            boolean wasClosed = false;
            // the given channel is the one registered for the device: drop all its mappings
            if (channelForDevice != null && channelForDevice == specificChannel) {
                removeMapping(channelForDevice);
            }

            // if specific channel is not null, close it.
            if (specificChannel != null) {
                wasClosed = !specificChannel.isRelayed();
                if (wasClosed) {
                    grabMessages(specificChannel);
                }
                Log2.log("DCC: closeChannelToDevice: " + specificChannel);
                specificChannel.closeClientSide();
            } else if (channelForDevice != null) {
                wasClosed = !channelForDevice.isRelayed();
                if (wasClosed) {
                    grabMessages(channelForDevice);
                }
                Log2.log("DCC: closeChannelToDevice: " + channelForDevice);
                channelForDevice.closeClientSide();
            }
            return wasClosed;
        }

        public DeviceChannel getChannel(String deviceId) {
            DeviceChannel channel = null;
            deviceId = resolveDeviceId(deviceId);
            if (deviceId != null) {
                channel = channelsByDevice.get(deviceId);
            }
            return channel;
        }

        /**
         * Moves the pending data frames of a direct channel to the connection manager.
         * @param channel the channel to take the frames from
         */
        void grabMessages(DeviceChannel channel) {

            if (channel == null) {
                return;
            }

            Log2.log("DCC: Grabbing messages from: " + channel);
            if (channel.isRelayed()) {
                Log2.log("DCC: Channel is relaying, not grabbing from " + channel);
                return;
            }
            List<WebSocketClient.Frame> messages = channel.removeDataFrames();
            if (messages.size() == 0) {
                Log2.log("DCC: Channel is empty, nothing to grab from " + channel);
                return;
            }
            ChannelRegistry.getCmpProtocol().enqueuePendingMessages(messages);
        }

        public void putChannel(String deviceId, DeviceChannel channel) {
            deviceId = resolveDeviceId(deviceId);
            if (deviceId != null) {
                Log2.log("DCC: put: " + channel);
                channelsByDevice.put(deviceId, channel);
            }
        }
    }

    private DeviceChannel(String hostname, int port, String wsPath,
                          String targetDeviceGuid, WebSocketClient.SocketFactory factory) {
        super(hostname, port, wsPath, factory);
        this.targetDeviceId = targetDeviceGuid;
    }

    private DeviceChannel(String host, int port, String wsPath, String targetDeviceId,
                          WebSocketClient.TransceiverFactory factory) {
        super(host, port, wsPath, factory);
        this.targetDeviceId = targetDeviceId;
    }

    static void putChannel(String deviceId, DeviceChannel channel) {
        channels.putChannel(deviceId, channel);
    }
    private void markRelayed() {
        closeClientSide();
        relayed = true;
    }

    static void closeAllChannels() {
        channels.closeAllChannels();
    }

    static boolean closeChannelToDevice(String deviceId, DeviceChannel specificChannel) {
        return channels.closeChannel(deviceId, specificChannel);
    }

    /**
     * Open a channel to the specified address.
     * @param host ip4 address or device ID
     * @param port the port
     * @param wsPath typically "/Connection"
     * @param targetDeviceId the device ID the channel is for
     */
    private static DeviceChannel openChannel(String host, int port, String wsPath, String targetDeviceId) {
        DeviceChannel channel = null;
        if (ChannelRegistry.getSocketFactory() != null) {
            channel = new DeviceChannel(host, port, wsPath, targetDeviceId, new WebSocketClient.SocketFactory() {
                @Override
                public Socket createSocket(String hostname, int portNumber) throws IOException {
                    return ChannelRegistry.getSocketFactory().createSocketForDeviceChannel(hostname, portNumber);
                }
            });
        }
        if (ChannelRegistry.getRelayConnector() != null) {
            channel = new DeviceChannel(host, port, wsPath, targetDeviceId, new WebSocketClient.TransceiverFactory() {
                @Override
                public Transceiver createTransceiver(String hostname, int portNumber) {
                    return ChannelRegistry.getRelayConnector().createTransceiver(hostname, portNumber);
                }
            });
        }
        if (channel != null) {
            channel.setPingInterval(5000);
        }
        return channel;
    }

    /**
     * Handles a probe response: keeps an existing direct channel to the device,
     * otherwise closes a relayed one and opens a direct channel to the responding address.
     * @param ip4Address the address that responded
     * @param memberId the responding device
     * @param isSiteMember whether the device is a site member
     * @param otaState the device's OTA state
     */
    static void handleProbeResponse(String ip4Address, String memberId, boolean isSiteMember, DeviceListener.OtaState otaState) {
        DeviceChannel availableChannel = channels.getChannel(memberId);
        if (availableChannel != null) {
            if (!availableChannel.isRelayed()) {
                return;
            }
            availableChannel.closeClientSide();
        }
        DeviceChannel newChannel = openChannel(ip4Address, Integer.getInteger("gto.device.port", 443), "/Connection", memberId);
        newChannel.setContactedId(memberId);
        channels.putChannel(ip4Address, newChannel);
        channels.putChannel(memberId, newChannel);
    }

    private static boolean isResolvable(String host) {
        boolean resolved = false;
        try {
            if (InetAddress.getByName(host) != null) {
                resolved = true;
            }
        } catch (UnknownHostException e) {
            // expected
        }
        return resolved;
    }

    /**
     *
     * @param requester is a ChannelClient out of which the message is coming, using it to know the deviceId
     * @param message the received message
     * @return null if the message has no sending device or came through an access point channel,
     *         the requester if it is a device channel, otherwise the channel registered for the sender
     */
    static DeviceChannel getChannelFor(ChannelClient requester, Message2 message) {
        String deviceId = message.getHeader("SendingDeviceID");
        if (deviceId == null) {
            return null;
        }
        if (requester instanceof AccessPointChannel) {
            return null;
        }
        if (requester instanceof DeviceChannel) {
            return (DeviceChannel) requester;
        }
        return channels.getChannel(deviceId);
    }

    // deviceId is a device GUID (relayed) or an address with optional port (direct)
    private static DeviceChannel getOrOpenChannel(String deviceId) {
        if (ChannelRegistry.getCmpProtocol().getUserId() == null) {
            return null; // not logged in
        }
        DeviceChannel deviceChannel = channels.getChannel(deviceId);
        if (deviceChannel != null && deviceChannel.isRelayed()) {
            return deviceChannel;
        }
        if (deviceChannel == null) {
            // close any channel to this device and create a new one.
            closeChannelToDevice(deviceId, null);
            String address = deviceId; // will have port stripped off, if any
            int port;
            int idx = address.indexOf(':');
            boolean relayed;
            if (address.indexOf('.') < 0) {
                relayed = true;
                port = 443;
            } else {
                relayed = false;
                if (idx < 0) {
                    port = Integer.getInteger("gto.device.port", 443);
                } else {
                    address = address.substring(0, idx);
                    try {
                        port = Integer.parseInt(deviceId.substring(idx + 1));
                    } catch (NumberFormatException ex) {
                        // invalid port
                        return null;
                    }
                }
            }
            try {
                deviceChannel = openChannel(address, port, "/Connection", deviceId);
                if (relayed) {
                    deviceChannel.markRelayed();
                }
                channels.putChannel(deviceId, deviceChannel);
            } catch (Exception e) {
                Log2.log("DeviceChannel: Error opening channel to device: " + deviceId + " (" + e + ")");
            }
        }
        if (deviceChannel == null) {
            Log2.log("DeviceChannel: Failed to open channel to device: " + deviceId);
            return null;
        }
        if (deviceChannel.isRelayed() || !deviceChannel.isOpen()) {
            // create hello message and send it to the channel client.
            Message2 hello = ChannelRegistry.getCmpProtocol().createHelloMessage(true, false);
            hello.getHeaders().put("Targets", deviceId);
            deviceChannel.enqueueMessage(hello);
            if (!deviceChannel.isRelayed()) {
                deviceChannel.connect2();
            }
        }
        return deviceChannel;
    }

    /**
     * Send the given message to the specified device, possibly opening a
     * lateral Connection to the device.
     *
     * @param deviceId - if an IP address and a port is given we will open a lateral connection to that.
     * @param message the message to send
     */
    static void sendMessageToDevice (Message2 message, String deviceId) {
        EntityId entity = EntityId.tryParse(deviceId, EntityId.EntityType.HomeDevice);
        if (entity != null) {
            message.getHeaders().put("Targets", entity.getCanonicalId());
        } else if (!isResolvable(deviceId)) {
            String errorMessage = "DeviceChannel.sendMessageToDevice: Invalid deviceID: " + deviceId;
            Log2.log(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        // the connection manager may route the message itself
        if (ChannelRegistry.getCmpProtocol().sendMessageToAccessPoint(message, deviceId)) {
            return;
        }
        final ChannelClient.PendingMessage pendingMessage = new ChannelClient.PendingMessage(message, 15000) {
            @Override
            public void onTimeout() {
                EntityId targets = new EntityId(message.getHeader("Targets"));
                String deviceGuid = targets.getGuid();
                String messageId = message.getHeader("MessageID");
                Log2.log("DeviceChannel: no response received to: " + this);

                if (channel instanceof DeviceChannel) {
                    DeviceChannel myChannel = (DeviceChannel) channel;
                    if (!myChannel.isRelayed() && closeChannelToDevice(deviceGuid, myChannel)) {
                        // closeChannelToDevice closed the channel to the device. Possible new channel.
                        DeviceChannel newChannel = channels.getChannel(deviceGuid);
                        if (newChannel != null) {
                            Log2.log(this + ": Retry sending message (" + messageId + ") to " + deviceGuid + " through current device channel");
                            sendMessageToDevice(getMessage(), deviceGuid);
                        } else {
                            Log2.log(this + ": Retry sending message (" + messageId + ") to " + deviceGuid + " through backend");
                            ChannelRegistry.getCmpProtocol().sendToBackendChannel(this);
                        }
                        return;
                    }
                }
                DeviceChannel channelToDevice = channels.getChannel(deviceGuid);
                // report the device offline only if the timed-out channel is still the one registered for it.
                if (channelToDevice == channel) {
                    ChannelRegistry.getCmpProtocol().notifyDeviceOffline(deviceGuid, DeviceListener.ResetReason.Unexpected);
                }
            }
        };
        ChannelClient channel = getOrOpenChannel(deviceId);
        if (channel != null) {
            Log2.log("DeviceChannel: Sending message " + message.toSummary() + " to device " + deviceId + " through " + channel);
            channel.sendWithTracking(pendingMessage);
        } else {
            Log2.log("DeviceChannel: Sending message " + message.toSummary() + " to device " + deviceId + " through Backend");
            ChannelRegistry.getCmpProtocol().sendToBackendChannel(pendingMessage);
        }
    }

    // close after more than 20 seconds of inactivity, unless ChannelRegistry is online.
    @Override
    protected boolean isResponsive(long backoffSeconds) {
        if (backoffSeconds > 20 && !ChannelRegistry.isOnline()) {
            Log2.log(this + ": Auto-close on inactivity of " + backoffSeconds + " seconds");
            return false;
        }
        return true;
    }

    @Override
    public void enqueueMessage(Message2 message) {
        if (relayed) {
            ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
        } else {
            super.enqueueMessage(message);
        }
    }

    @Override
    protected int getConnectionId() {
        if (id == 0) {
            id = idCounter.incrementAndGet();
        }
        return id;
    }

    public String getTargetDeviceId() {
        return targetDeviceId;
    }

    public boolean isRelayed() {
        return relayed;
    }

    @Override
    protected void onClose(int code, String reason) {
        if (!relayed) {
            super.onClose(code, reason);
            Log2.log(this + ": handleCloseFrame: " + contactedId + " " + reason);

            closeChannelToDevice(contactedId, this);

            if (code != -1) {
                ConnectionManager cmp = ChannelRegistry.getCmpProtocol();
                if (cmp.getBackendChannelState() != DeviceListener.ChannelState.Open && !ChannelRegistry.isOnline()) {
                    Log2.log(this + ": handleCloseFrame: Probe for devices");
                    cmp.probeForDevices(3);
                } else {
                    Log2.log(this + ": handleCloseFrame: Probe for " + contactedId);
                    cmp.startDeviceProbing(3, contactedId);
                }
            }
        }
    }

    public void setContactedId(String contactedId) {
        this.contactedId = contactedId;
    }

    /**
     * Returns true if the channel is open. A relayed channel is open when the
     * backend channel is open.
     *
     * @return true if the channel is open
     */
    @Override
    public boolean isOpen() {
        if (relayed) {
            return ChannelRegistry.getCmpProtocol().getBackendChannelState() == DeviceListener.ChannelState.Open;
        }
        return super.isOpen();
    }

    @Override
    public String toString() {
        String devText = contactedId;
        if (devText == null) {
            devText = targetDeviceId + " (not yet contacted)";
        }
        if (!relayed) {
            return super.toString() + " DevID: " + devText + " *direct*";
        }
        return DeviceChannel.class.getSimpleName() + "[" + getConnectionId() + "] DevID: " + devText +
                " *relayed through* " + ChannelRegistry.getCmpProtocol().describeBackendChannel();
    }
}
