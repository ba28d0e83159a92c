package api.callback;

import app.api.site.EntityId;
import app.api.site.RecordFormat;
import app.transport.WebSocketClient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Handles ACP protocol messages.
 */
final public class AcpHandler extends MessageHandler2 
{
    /** Device IDs mapped to most recent device state times. */
    private final HashMap<String, Date> deviceStates = new LinkedHashMap();

    public enum AttributeName 
    {
        // These names match the names sent by devices.
        Unknown,
        Open_B, Open_P, Opening_P, CloseWarning_P, Closing_P, Fault_I,
        On_B, On_P,
        VcnMode_B, LastObs_I,
        ACDisc_B, BatChrg_B, BatLvl_I, BatCond_I, BeamBlk_B, UOpDis_B,
        Event_B;

        /**
         * Finds the name of {@code acpEntry} in {@code attributeValue} and converts the text
         * after the following ':' (up to the next ',') by the type suffix of that name.
         *
         * @param attributeValue The attribute name/value text.
         *
         * @param acpEntry  The attribute to look for.
         *
         * @return  A Boolean, Integer, Double or String by the type suffix, 0 or 0.0 if a
         *          number can't be parsed, or a new {@code Object} for {@code Unknown}
         *          or an unknown suffix.
         */
        public static Object parseAttribute (String attributeValue, AttributeName acpEntry)
        {
            final String aseName = acpEntry.name ();

            // Takes the first occurrence of the name anywhere in the text, even inside a longer
            // name or a value.
            int startPos = attributeValue.indexOf (aseName);
            // Stays empty when the name or a following ':' is missing. Empty text then converts to
            // false, 0 or an empty String, never to null.
            String value = "";
            int pos = -1;

            if (startPos >= 0)
                {
                // The ':' is searched from the name onward, so earlier pairs are skipped. For
                // "Open_B:true, BatLvl_I:80", BatLvl_I yields "80", which becomes 80.
                if ((pos = attributeValue.indexOf (':',startPos)) >= 0)
                    {
                    value = attributeValue.substring (pos+1).trim ();
                    if ((pos = value.indexOf (',')) >= 0)
                        {
                        value = value.substring (0,pos).trim ();
                        }
                    }                
                }
            return parseAttributeValue (value,acpEntry);
        }

        private static Object parseAttributeValue (String attributeValue, AttributeName ae)
        {
            // The null check only matters for direct callers, since parseAttribute always passes a
            // non-null value.
            if (attributeValue == null || ae == Unknown)
                return new Object ();

            String name = ae.name ();

            // For example, "BatLvl_I" gives "I".
            int pos = name.indexOf ('_'); // the type suffix follows the '_'

            if (pos >= 0)
                name = name.substring (pos+1);

            return convertValue (attributeValue,name);
        }

        private static Object convertValue (String s, String token)
        {
            if (s == null || token == null)
                return new Object ();

            if (token.startsWith ("_"))
                token = token.substring (1);

            if (token.equals ("B"))
            {
                // Boolean.valueOf is true only for "true" in any case; any other text is false.
                return Boolean.valueOf (s);
            }
            else if (token.equals ("P") || token.equals ("I"))
            {
                try
                {
                    return Integer.valueOf (s);
                }
                catch (NumberFormatException e)
                {
                    return 0;
                }
            }
            else if (token.equals ("D"))
            {
                try
                {
                    return Double.valueOf (s);
                }
                catch (NumberFormatException e)
                {
                    return 0.0;
                }
            }
            else if (token.equals ("S"))
            {
                return s;
            }

            return new Object ();
        }
    }

    public enum DeviceAction {Unknown, Open, Close, On, Off, DimPercent,
        EnableVacationMode, DisableVacationMode}

    public enum DeviceStateType {Report, Event}

    public enum DeviceType {Unknown, GDO, Gate, DSwing, Light, Outlet, Aux}

    /**
     * Container for an attribute name and value.
     */
    public static class DeviceAttribute
    {
        private final AttributeName attributeName;
        private final Object value;

        public DeviceAttribute (AttributeName attributeName, Object value)
        {
            this.attributeName = attributeName;
            this.value = value;
        }

        /** Returns the value if it is a Boolean, else false. */
        public boolean booleanValue ()
            {
            final Object o = value;
            // instanceof is already false for null.
            return (o != null && o instanceof Boolean) && (Boolean) o;        
            }

        public AttributeName getAttributeName ()
            { return attributeName; }

        /** Returns the value if it is an Integer, else 0. */
        public int intValue ()
            {
            final Object o = value;
            return (o != null && o instanceof Integer) ? (Integer) o : 0;        
            }

        /**
         * Values above 100 become 100, negatives become -1 rather than 0, and a non-Integer value
         * gives 0. For example, 150 gives 100 and -5 gives -1.
         */
        public int percentValue ()
            {
            int value = intValue ();
            if (value > 100)
                value = 100;
            else if (value < 0)
                value = -1;
            return value;
            }

        public Object getValue ()
        {
            return value;
        }

        public String toString ()
            { return "" + attributeName + "=" + value; }
    }

    AcpHandler() { super ("ACP"); }

    private boolean hasPercentValue (DeviceAction action)
        {
        switch (action)
            {
            case DimPercent:
                return true;

            default:
                return false;
            }
        }

    /**
     * Types by name suffix, case-sensitive. P and D values are clamped to 0..100: "Open_P" with
     * "150" gives 100, and "-3" gives 0. Unparseable numbers give 0.
     */
    private static Object parseValue (String attributeName, String attributeValue)
    {
        if (attributeValue == null || attributeName.equalsIgnoreCase ("Unknown"))
        {
            return new Object ();
        }
        else if (attributeName.endsWith ("_B"))
        {
            return Boolean.valueOf (attributeValue);
        }
        else if (attributeName.endsWith ("_I"))
        {
            int value = 0;

            try {value = Integer.valueOf (attributeValue);}
            catch (NumberFormatException ignored) {}
            
            return value;
        }
        else if (attributeName.endsWith ("_P"))
        {
            int value = 0;

            try
            {
                value = Integer.valueOf (attributeValue);

                if (value < 0)
                    value = 0;
                else if (value > 100)
                    value = 100;
            }
            catch (NumberFormatException ignored) {}

            return value;
        }
        else if (attributeName.endsWith ("_S"))
        {
            return attributeValue;
        }
        else if (attributeName.endsWith ("_D"))
        {
            double value = 0;

            try
            {
                double dvalue = Double.valueOf (attributeValue);

                if (dvalue < 0)
                    value = 0;
                else if (dvalue > 100)
                    value = 100;
                else
                    value = dvalue;
            }
            catch (NumberFormatException ignored) {}

            return value;
        }

        // An unknown suffix keeps the raw pair, so "Foo" with "bar" gives the String "Foo:bar".
        return attributeName + ":" + attributeValue;
    }

    /**
     * Everything, including the listener calls, runs while holding the deviceStates lock. Messages
     * are handled one at a time, and a listener that blocks holds up all devices.
     */
    private void handleDeviceState (Message2 msg, ChannelClient cc)
    {
        final String    siteId = msg.getHeader ("SendingSiteID");
        final String    deviceId = new EntityId (msg.getHeader ("SendingDeviceID")).getGuid ();
        final String    sEsn = msg.getHeader ("ESN");
        // ESN stays 0 when the header is empty or not a number.
        long            esn = 0L;

        if (sEsn.length () > 0)
        {
            try {esn = Long.parseLong (sEsn);}
            catch (NumberFormatException ignored) {}
        }

        synchronized (deviceStates)
        {
            Date d0 = deviceStates.get (deviceId);
            final Date d1 = msg.getSendTime();

            // A first message for a device is compared with itself, so it is always accepted.
            if (d0 == null)
                d0 = d1;

            // Only strictly older send times are dropped; an equal time is accepted. A null send
            // time is accepted and stored, and the next message for that device is then accepted
            // whatever its time.
            if (d0 != null && d1 != null && d1.getTime () < d0.getTime ())
            {
                Log2.log ("Ignoring out-of-date device state for " + deviceId +
                    " most recent: " + RecordFormat.formatIso (d0) +
                    " this one: " + RecordFormat.formatIso (d1));
                return;
            }

            deviceStates.put (deviceId, d1);

            Log2.log ("Issuing device state callbacks for " + deviceId);

            // Keyed by the text after "SubDev-": the header "SubDev-2" gives key "2", with one
            // attribute list per such header.
            HashMap<String,List<DeviceAttribute>> subDevices = new HashMap<> ();        

            for (String tag : msg.getHeaders().keySet())
                {
                if (!tag.startsWith ("SubDev-"))
                    continue;
                String subDeviceTag = tag.substring (7);  // the tag after 'SubDev-'
                List<DeviceAttribute> attributeList = new ArrayList<> ();
                subDevices.put (subDeviceTag,attributeList);
                
                for (String attributeStr : msg.getHeaderValues (tag))
                    {
                    int n = attributeStr.indexOf (':');
                    String attributeName = null;
                    String attributeValue = null;  // stays null when there is no 'name:value' pair
                    // n > 0 means a leading ':' counts as no pair. The whole string is then the
                    // name, and the value stays null, which parseValue turns into a bare Object.
                    if (n > 0)
                        {
                        attributeName = attributeStr.substring (0,n).trim ();
                        attributeValue = attributeStr.substring (n+1).trim ();
                        // The name is trimmed here so the enum lookup and suffix tests see no
                        // spaces.
                        attributeStr = attributeName;
                        }

                    attributeList.add (new DeviceAttribute (toAttributeName(attributeStr),parseValue(attributeStr,attributeValue)));
                    }
                }


            DeviceStateType type;
            // An unrecognized Type falls back to Report.
            try {type = DeviceStateType.valueOf (msg.getHeader ("Type"));}
            catch (IllegalArgumentException e) {type = AcpHandler.DeviceStateType.Report;}

            for (Listener l : getListeners())
            {
                if (l instanceof DeviceStateListener)
                    {
                    DeviceStateListener dl = (DeviceStateListener) l;
                    dl.deviceState (siteId,deviceId,esn,type,subDevices);
                    }
            }    
        }
    }

    /**
     * Catches every exception, so any input that fails to parse counts as not an integer.
     */
    private boolean isInteger (String s) 
    {
        try
            {
            Integer.parseInt (s);
            return true;
            }
        catch (Exception ex)
            {
            return false;
            }
    }

    @Override
    protected void handleMessage (Message2 msg, ChannelClient cc)
    {
        String cmd = msg.getArguments ();

        if (cmd.equals ("DEVICE_STATE"))
            handleDeviceState (msg,cc);
    }

    @Override
    boolean acceptsMessage (Message2 msg2, WebSocketClient.Frame[] writeQue)
        {
        // Only REQUEST_DEVICE_STATE is filtered. It is dropped when a queued request has equal
        // Targets; all other messages are always accepted.
        if (msg2.getArguments().equals ("REQUEST_DEVICE_STATE"))
            {
            String targets = msg2.getHeader ("Targets");
            for (WebSocketClient.Frame qf : writeQue)
                {
                if (qf instanceof Message2)
                    {
                    Message2 m2 = (Message2) qf;
                    if (m2.getArguments().equals ("REQUEST_DEVICE_STATE"))
                        if (m2.getHeader ("Targets").equals (targets))
                            {
                            Log2.log ("ACP: discarding duplicate: " + msg2);
                            return false;
                            }
                    }
                }
            }
        return true;
        }
    
    /**
     * Adds {@code deviceStateListener} to handler.
     *
     * @param deviceStateListener The listener to add.
     *
     * @see #requestDeviceState (String)
     */
    public void performAction (DeviceStateListener deviceStateListener)
    {
        // Only registers the listener; nothing is sent to a device.
        addListener (deviceStateListener);
    }

    /**
     * Converts {@code s} to an {@code AttributeName}.  Returns {@code AttributeName.Unknown}
     * if {@code s} names no attribute.
     *
     * @param s The attribute name.
     */
    AttributeName toAttributeName (String s)
    {
        // Exact, case-sensitive match on the enum name.
        try
        {
            return AttributeName.valueOf (s);
        }
        catch (IllegalArgumentException e)
        {
            return AttributeName.Unknown;
        }
    }

    /**
     * Splits {@code deviceConfig} into its fields.
     *
     * @param deviceConfig Not null.  Not blank.
     *
     * @return  The fields as a list.
     */
    public List<String> splitDeviceConfig (String deviceConfig)
    {
        RecordFormat.requireNotBlank (deviceConfig, "deviceConfig");

        String[] als = RecordFormat.splitFields (deviceConfig);
        List<String> rslt = new ArrayList<> ();
        Collections.addAll (rslt, als);

        return rslt;
    }

    /**
     * Sends an {@code OPERATE_DEVICE} message to the device specified by {@code deviceID}
     * for its sub-device {@code subDeviceTag}.  {@code percentValue} is sent only with
     * actions that take a percentage ({@code DimPercent}).
     *
     * @param deviceID Not null or blank.
     *
     * @param subDeviceTag The sub-device tag.  Not null or blank.
     *
     * @param action Not null.
     *
     * @param percentValue Used only if the action takes a percentage.
     *
     * @see #splitDeviceConfig
     */
    public void operateDevice (String deviceID, final String subDeviceTag, DeviceAction action, int percentValue)
    {
        RecordFormat.requireNotBlank (deviceID, "deviceID");
        RecordFormat.requireNotBlank (subDeviceTag, "subDeviceTag");
        RecordFormat.requireNotNull (action, "action");

        Message2 m2 = new Message2 ("ACP","1.0","OPERATE_DEVICE");
        String tag = "SubDev-" + subDeviceTag;
        // DimPercent with 40 gives "DimPercent:40". Every other action is sent by name alone, and
        // percentValue is ignored.
        String value = action.name() + ((hasPercentValue(action)) ? ":" + percentValue : "");
        m2.getHeaders ().put (tag,value);

        DeviceChannel.sendMessageToDevice (m2,deviceID);
    }

    /**
     * Sends an {@code REQUEST_DEVICE_STATE} message to the device specified by {@code deviceID}.
     *
     * @param deviceID Not null or blank.
     *
     * @see #performAction
     */
    public void requestDeviceState (String deviceID)
    {
        RecordFormat.requireNotBlank (deviceID, "deviceID");

        Message2 m2 = new Message2 ("ACP","1.0","REQUEST_DEVICE_STATE");
        DeviceChannel.sendMessageToDevice (m2,deviceID);
    }

    /**
     * Sends an {@code REQUEST_DEVICE_STATE} message to the device specified by {@code deviceID}.
     *
     * @param deviceID Not null or blank.
     *
     * @param reportAsEvent Sent as the {@code ReportAsEvent} header.
     *
     * @see #performAction
     */
    public void requestDeviceStateReport (String deviceID, boolean reportAsEvent)
    {
        RecordFormat.requireNotBlank (deviceID, "deviceID");

        Message2 m2 = new Message2 ("ACP","1.0","REQUEST_DEVICE_STATE");
        // Sent as "true" or "false".
        m2.getHeaders ().put ("ReportAsEvent",""+reportAsEvent);
        DeviceChannel.sendMessageToDevice (m2,deviceID);
    }

    /**
     * Accepts "group.type.instance", "group.type", "type.group" or "type". It writes group and
     * instance into groupAndInstance[0] and [1], so the array needs at least two slots. For
     * example, "2.Light.3" gives Light with [2,3], and "Gate.1" gives Gate with [1,0].
     */
    public DeviceType parseDeviceType (String s, int[] groupAndInstance)
    {
        RecordFormat.requireNotBlank (s, "s");
        RecordFormat.requireNotNull (groupAndInstance, "groupAndInstance");

        String sGroup = "0";
        String sInstance = "0";
        String sDevType = s;
        int pos1 = s.indexOf ('.');
        int pos2 = s.lastIndexOf ('.');

        // pos1 and pos2 are both -1 or both set, so either test alone would do.
        if (pos1 >= 0 || pos2 >= 0)
        {
            if (pos1 != pos2)
            {
                sGroup = s.substring (0,pos1);
                // With three or more dots, the middle keeps inner dots: "1.A.B.2" gives type
                // "A.B", which becomes Unknown.
                sDevType = s.substring (pos1+1,pos2);
                sInstance = s.substring (pos2+1);
            }
            else
            {
                // one dot: either group.type or type.group; the numeric part is the group

                sGroup = s.substring (0,pos1);
                sDevType = s.substring (pos2+1);

                boolean isnum1 = isInteger(sGroup);
                boolean isnum2 = isInteger(sDevType);

                // "1.2" and "Light.Gate" both end as Unknown with group and instance 0.
                if (isnum1 == isnum2)  // ambiguous, can't be sure
                {
                    sGroup = "0";
                    sInstance = "0";
                    sDevType = "Unknown";
                }
                else if (isnum1) // the first one is numeric, the second not
                {
                    sInstance = "0";
                }
                else // the first one is not numeric but the second one is
                {
                    sInstance = "0";
                    String first = sGroup;
                    sGroup = sDevType;
                    sDevType = first;
                }
            }
        }

        // A non-numeric group or instance becomes 0.
        try {groupAndInstance [0] = Integer.parseInt (sGroup);}
        catch (NumberFormatException e) {groupAndInstance [0] = 0;}

        try {groupAndInstance [1] = Integer.parseInt (sInstance);}
        catch (NumberFormatException e) {groupAndInstance [1] = 0;}

        try {return DeviceType.valueOf (sDevType);}

        catch (IllegalArgumentException e) {return DeviceType.Unknown;}
    }

    @Override
    boolean allowsSend ()
        {
        return false;
        }

    @Override
    boolean allowsReceive ()
        {
        return true;
        }

}
