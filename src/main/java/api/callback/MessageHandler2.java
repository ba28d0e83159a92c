package api.callback;

import app.transport.WebSocketClient;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all services. A service handles the messages of one protocol
 * and notifies its registered listeners.
 */
abstract class MessageHandler2 {
    private final List<Listener> listeners = new ArrayList<>();
    // the protocol (service) name
    private final String name;

    // private since there is no real default constructor
    private MessageHandler2() {
        this.name = null;
    }

    /**
     * Create a message handler.
     *
     * @param protocolName the protocol name in UPPERCASE
     */
    protected MessageHandler2(String protocolName) {
        this.name = protocolName;
    }

    /**
     * Handle a message.
     *
     * @param message   the messaage to handle
     * @param source    the channel that received the message
     */
    protected abstract void handleMessage(Message2 message, ChannelClient source);


   /**
    * Test whether this service accepts the given device.
    *
    * @param deviceGUID    the device's globally unique ID
    * @return true by default
    */
    boolean acceptsDevice(String deviceGUID)  {
        return true;
	}

    /**
     * Test whether the protocol is willing to attempt to send a message to
     * a device.
     *
     * @param message the message
     * @param payload the frames of the message
     * @return true by default
     */
    boolean acceptsMessage(Message2 message, WebSocketClient.Frame[] payload)  {
        return true;
    }

    /**
     * Test whether this handler handles request sending.
     *
     * @return true if we handle sending
     */
    abstract boolean allowsSend();

    /**
     * Test whether this service is willing to receive a request/notification
     * from a device.
     *
     * @return true if we can receive
     */
    abstract boolean allowsReceive();

    /**
     * Adds a listener unless it is already registered.
     *
     * @param listener to listener to add
     */
    protected void addListener(Listener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    protected List<Listener> getListeners() {
        synchronized (listeners) {
            List<Listener> c = new ArrayList<>(listeners);
            Log2.log(this.getClass().getSimpleName() + " has " + c.size() + " listeners");
            return c;
        }
    }

    String getName() {
        return this.name;
    }

    protected void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
