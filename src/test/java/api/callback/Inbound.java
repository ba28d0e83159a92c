package api.callback;

/** Test helper: hands a message's wire text to its protocol's handler, as a channel does. */
public final class Inbound {
    private Inbound() {
    }

    public static void deliver(String wireText) {
        Message2 msg = Message2.parse(wireText);
        ChannelRegistry.getHandler(msg.getProtocol()).handleMessage(msg, null);
    }
}
