/*
 * Runs a WebSocket channel of protocol messages. Outgoing messages get their missing sender
 * headers filled in and go out through the transport's frame queue. Incoming text is parsed, used
 * to end waits on tracked messages, and then passed to the handler registered for its protocol.
 * All channels share one static map of tracked sends, keyed by MessageID, and one daemon timer, so
 * a message on any channel can end a wait begun on another. The handshake and close callbacks keep
 * the channel's state and report each change to the connection manager that ChannelRegistry holds.
 */
package api.callback;

import app.transport.WebSocketClient;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A WebSocket channel that carries {@link Message2} messages. Incoming messages go to the
 * handler of their protocol; state changes go to the connection manager.
 */
abstract class ChannelClient extends WebSocketClient {

    /**
     * A message sent with tracking: when nothing comes back from its target within the
     * timeout, {@link #onTimeout()} runs.
     */
    abstract static class PendingMessage {
        private final Message2 message;
        /**
         * Delay in milliseconds from the send to the timeout; for example, 5000 gives up after
         * about five seconds.
         */
        private final long timeoutMs;
        /**
         * The timeout task of the latest send; a resend cancels it before it schedules a new one.
         */
        private TimerTask timer;
        /** The channel the message was last sent through. */
        protected ChannelClient channel;

        protected PendingMessage(Message2 message, long timeoutMs) {
            this.message = message;
            this.timeoutMs = timeoutMs;
        }

        public Message2 getMessage() {
            return message;
        }

        public abstract void onTimeout();

        @Override
        public String toString() {
            return "PendingMessage " + message.toSummary();
        }
    }

    /**
     * One daemon thread serves the timeouts of all channels, so it does not keep the process
     * alive, and every onTimeout runs on it.
     */
    private static final Timer timeoutTimer = new Timer("Channel-Timeout", true);

    /** Tracked messages of every channel, by MessageID: a reply may come on another channel. */
    private static final Map<String, PendingMessage> pending = new ConcurrentHashMap<>();

    /**
     * Starts as Closed and becomes Open or Unreachable through the handshake and close callbacks;
     * volatile so a read from another thread sees the latest change.
     */
    private volatile DeviceListener.ChannelState state = DeviceListener.ChannelState.Closed;
    /**
     * opened records that a handshake happened, which onClose uses to tell Closed from
     * Unreachable; closed is set once the close callback has run and is never reset.
     */
    private volatile boolean opened, closed;
    private String channelName, senderGuid, senderName;

    /**
     * Runs over a socket from the given factory, while the other constructor runs over a
     * transceiver; both hand the new channel to the connection manager's addSenderInfo.
     */
    ChannelClient(String host, int port, String path, WebSocketClient.SocketFactory socketFactory) {
        super(host, port, path, socketFactory);
        ChannelRegistry.getCmpProtocol().addSenderInfo(this);
    }

    ChannelClient(String host, int port, String path, WebSocketClient.TransceiverFactory transceiverFactory) {
        super(host, port, path, transceiverFactory);
        ChannelRegistry.getCmpProtocol().addSenderInfo(this);
    }

    /** Stamps the sender's headers on a message and queues it for sending. */
    public void enqueueMessage(Message2 msg) {
        Map<String, String> h = msg.getHeaders();
        // getHeader gives "" for a missing header, so a header that is absent or has an empty
        // value gets filled, while a value the caller set is kept.
        if (msg.getHeader("MessageID").isEmpty()) {
            h.put("MessageID", UUID.randomUUID().toString().toUpperCase());
        }
        String userId = ChannelRegistry.getCmpProtocol().getUserId();
        if (msg.getHeader("SendingUserID").isEmpty() && userId != null) {
            h.put("SendingUserID", userId);
        }
        // The guard checks senderGuid, but the value written is the connection manager's own
        // device id in canonical form.
        if (msg.getHeader("SendingDeviceID").isEmpty() && senderGuid != null) {
            h.put("SendingDeviceID", ChannelRegistry.getCmpProtocol().getThisDeviceId().getCanonicalId());
        }
        if (msg.getHeader("SendingName").isEmpty() && senderName != null) {
            h.put("SendingName", senderName);
        }
        sendFrame(msg);
    }

    /** Sends a message and starts its timeout; any message from its target ends the wait. */
    void sendWithTracking(final PendingMessage pm) {
        // Records which channel the message last went out on, so a resend through another channel
        // moves it.
        pm.channel = this;
        // The ID must be set before the entry goes into the map, because both the map key and
        // resolvePending's match use it; a non-empty ID also keeps an incoming message without a
        // MessageID from matching.
        if (pm.getMessage().getHeader("MessageID").isEmpty()) {
            pm.getMessage().getHeaders().put("MessageID", UUID.randomUUID().toString().toUpperCase());
        }
        final String id = pm.getMessage().getHeader("MessageID");
        // On a resend of the same PendingMessage the earlier timer is cancelled, so one object
        // never has two timeouts running.
        if (pm.timer != null) {
            pm.timer.cancel();
        }
        pm.timer = new TimerTask() {
            @Override
            public void run() {
                // remove(id, pm) succeeds only while this very object is still waiting; if a reply
                // already removed it, or a later send put another PendingMessage under the same
                // ID, the timeout does nothing.
                if (pending.remove(id, pm)) {
                    // The catch keeps the exception off the shared timer thread, where an uncaught
                    // one would end the java.util.Timer and stop the timeouts of every channel.
                    try {
                        pm.onTimeout();
                    } catch (RuntimeException ex) {
                        Log2.log(pm + ": timeout handling failed: " + ex);
                    }
                }
            }
        };
        // Registered and scheduled before the message is queued, so a reply that comes back at
        // once already finds the entry; with timeoutMs 5000, onTimeout runs about five seconds
        // later unless a matching message cancels it.
        pending.put(id, pm);
        timeoutTimer.schedule(pm.timer, pm.timeoutMs);
        enqueueMessage(pm.getMessage());
    }

    /** Ends the wait of every tracked message that this incoming message answers. */
    private static void resolvePending(Message2 msg) {
        String sender = msg.getHeader("SendingDeviceID");
        String inReplyTo = msg.getHeader("MessageID");
        for (PendingMessage pm : pending.values()) {
            Message2 sent = pm.getMessage();
            if (sent.getHeader("MessageID").equals(inReplyTo)
                    || (!sender.isEmpty() && sender.equalsIgnoreCase(sent.getHeader("Targets")))) {
                pending.remove(sent.getHeader("MessageID"), pm);
                pm.timer.cancel();
            }
        }
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    void setSenderGuid(String senderGuid) {
        this.senderGuid = senderGuid;
    }

    void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public DeviceListener.ChannelState getState() {
        return state;
    }

    public boolean isClosed() {
        return closed;
    }

    private void changeState(DeviceListener.ChannelState newState, String reason) {
        state = newState;
        ChannelRegistry.getCmpProtocol().onChannelStateChanged(this, newState, reason);
    }

    /**
     * A message whose protocol has a registered handler is queued only if that handler accepts it,
     * given the frames already in preQueue; messages of unknown protocols and all other frames are
     * queued.
     */
    @Override
    protected boolean shouldQueue(Frame frame, Frame[] preQueue) {
        if (frame instanceof Message2) {
            Message2 msg = (Message2) frame;
            MessageHandler2 handler = ChannelRegistry.getHandler(msg.getProtocol());
            return handler == null || handler.acceptsMessage(msg, preQueue);
        }
        return true;
    }

    @Override
    protected boolean shouldSend(Frame frame) {
        return true;
    }

    @Override
    protected void onFrameSent(Frame frame) {
        if (frame instanceof Message2 && Log2.verbose) {
            Log2.log(this + ": sent " + ((Message2) frame).toSummary());
        }
    }

    @Override
    protected void onTextMessage(String payload) {
        Message2 msg;
        try {
            // A payload whose first line is not PROTOCOL/VERSION ARGUMENT is logged and dropped,
            // with nothing else done for it.
            msg = Message2.parse(payload);
        } catch (IllegalArgumentException ex) {
            Log2.log(this + ": " + ex.getMessage());
            return;
        }
        // Runs before the handler lookup, so even a message of an unknown protocol, or one its
        // handler refuses, ends the waits it answers.
        resolvePending(msg);
        MessageHandler2 handler = ChannelRegistry.getHandler(msg.getProtocol());
        if (handler == null || !handler.allowsReceive()) {
            Log2.log(this + ": no handler for " + msg.toSummary());
            return;
        }
        // A handler's runtime failure is logged and swallowed, so it does not escape this receive
        // callback.
        try {
            handler.handleMessage(msg, this);
        } catch (RuntimeException ex) {
            Log2.log(this + ": " + handler.getName() + " failed on " + msg.toSummary() + ": " + ex);
        }
    }

    @Override
    protected void onBinaryMessage(byte[] payload) {
        Log2.log(this + ": binary frame of " + payload.length + " bytes ignored");
    }

    @Override
    protected void onHandshake(List<String> headers) {
        // Set before the state change, so a later close is reported as Closed, not Unreachable.
        opened = true;
        changeState(DeviceListener.ChannelState.Open, "");
    }

    @Override
    protected void onClose(int code, String reason) {
        closed = true;
        // Without a prior handshake the channel never opened and is reported Unreachable; after
        // one it is Closed, and in both cases the close reason goes along.
        changeState(opened ? DeviceListener.ChannelState.Closed : DeviceListener.ChannelState.Unreachable, reason);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getConnectionId() + "] to " + peerName
                + (channelName == null ? "" : " (" + channelName + ")");
    }
}
