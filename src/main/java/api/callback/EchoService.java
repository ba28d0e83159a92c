package api.callback;

/**
 * Echo features for testing. A message received by this service is sent back to
 * its original sender with a decremented EchoCount, until the count runs out.
 */
public final class EchoService extends MessageHandler2 {

    EchoService() {
        super("ECHO");
    }

    @Override
    boolean allowsSend() {
        return true;
    }

    @Override
    boolean allowsReceive() {
        return true;
    }

    @Override
    protected void handleMessage(Message2 message, ChannelClient source) {
        // log channel manager messages
		if (message.getArguments().startsWith("ChannelManager")) {
			Log2.log(message.getBody());
			return;
		}

        if (Log2.verbose) {
            Log2.log("ECHO: handleMessage:");
            Log2.log(message.toWireString());
        }
        try {
            int echoCount = Integer.parseInt(message.getHeader("EchoCount"));
            int remaining = echoCount - 1;
            if (echoCount <= 0) {
                return;
            }
            message.getHeaders().put("EchoCount", "" + remaining);
        } catch (NumberFormatException ex) {
            // do nothing (don't reduce the count)
        }
        // use the same messageID
        String originalSender = message.getHeader("SendingDeviceID");
        message.getHeaders().put("Targets", originalSender);
        source.enqueueMessage(message);
    }

    /**
     * Request to send a number of echoes to the specified device.
     *
     * @param deviceID  the home device's globally unique identifier
     * @param count     the echo count
     */
    public void sendEcho(String deviceID, int count) {
        Message2 echoMsg = new Message2("ECHO", "1.0", deviceID);
        echoMsg.getHeaders().put("Targets", "B/*");
        echoMsg.getHeaders().put("EchoCount", "" + count);
        ChannelRegistry.getCmpProtocol().enqueueToBackend(echoMsg);
    }
}
