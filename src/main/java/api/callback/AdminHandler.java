/*
 * Handles ADMINP protocol messages, both sent and received: the LOG command writes the message
 * body to the tagged log. Any other command is dumped as wire text, but only when verbose logging
 * is on.
 */
package api.callback;

public final class AdminHandler extends MessageHandler2
    {
    AdminHandler()
        { super ("ADMINP"); }

    private void handleLog (Message2 msg, ChannelClient cc)
        { Log2.logTagged (msg.getBody()); }

    @Override
    protected void handleMessage (Message2 msg, ChannelClient cc)
        {
        String cmd = msg.getArguments ();

        if (cmd.equals ("LOG"))
            handleLog (msg,cc);
        else if (Log2.verbose)
            {
            Log2.log ("ADMINP: handleMessage:");
            Log2.log (msg.toWireString());
            }
        }

    @Override
    boolean allowsSend()
        { return true; }

    @Override
    boolean allowsReceive()
        { return true; }
    }
