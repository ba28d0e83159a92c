/*
 * Parses one access point record, split into fields by RecordFormat, into an immutable SSID,
 * security type, signal strength and room, with a default for each missing or malformed field.
 */
package api.callback;

import app.api.site.RecordFormat;

/**
 * Contains device WiFi access point info.
 */
public class AccessPointInfo
    {
    private final String ssid;
    private final ConnectionManager.SecurityType security;
    private final int rssi;
    private final String room;

    AccessPointInfo (String s)
        {
        String[] als = RecordFormat.splitFields (s);

        ssid = (als.length < 1 ? "" : als [0]);

        // Only the exact texts "Open" and "WEP" select those types; a missing second field or any
        // other text gives WPA2.
        security = (als.length < 2 ? ConnectionManager.SecurityType.WPA2 :
                als [1].equals ("Open") ? ConnectionManager.SecurityType.Open :
                        als [1].equals ("WEP") ? ConnectionManager.SecurityType.WEP :
                                ConnectionManager.SecurityType.WPA2);

        int tmpRssi = -100;
        try
            {
            // A missing third field keeps -100, and so does a non-numeric one such as "abc", whose
            // exception is caught.
            tmpRssi = (als.length < 3 ? -100 : Integer.parseInt (als [2]));
            }
        catch (NumberFormatException e)
            {}
        rssi = tmpRssi;

        // A missing fourth field gives the room "??".
        room = (als.length < 4 ? "??" : als [3]);
        }

    public String getSsid()
        { return ssid; }

    public int getRssi()
        { return rssi; }

    public String getRoom()
        { return room; }

    public String toString()
        { return ssid + " " + security + " " + rssi + " dBm " + room; }
    }
