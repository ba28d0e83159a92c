/*
 * Stateless queries of the device's Wi-Fi and connectivity state, each fetching its system service
 * from the given Context on every call, plus a frequency test for the 5 GHz band.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    /**
     * Maps the connection's RSSI in dBm onto 0..4 using calculateSignalLevel with five buckets;
     * unlike getWifiName, it does not check the manager or connection info for null.
     */
    public static int getWifiLevel(Context context) {
        final WifiManager wifiManager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        final int wifiRssi = wifiInfo.getRssi();

        return WifiManager.calculateSignalLevel(wifiRssi, 5);
    }

    public static String getWifiName(Context context) {
        final WifiManager wifiManager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            final String wifiSSID = wifiManager.getConnectionInfo().getSSID();

            // Rejects the platform's unknown-SSID placeholder and anything of two characters or
            // fewer, such as an empty quoted name. The quotes the platform puts around UTF-8 names
            // are stripped, so "Home" becomes Home, and unquoted names are returned as given.
            if (wifiSSID != null && !wifiSSID.contains("unknown ssid") && wifiSSID.length() > 2) {
                if (wifiSSID.startsWith("\"") && wifiSSID.endsWith("\"")) {
                    return wifiSSID.subSequence(1, wifiSSID.length() - 1).toString();
                }

                return wifiSSID;
            }
        }

        // Returns an empty string, not null, when no usable name is found.
        return "";
    }

    public static boolean isNetworkAvailable(Context p_context) {

        final ConnectivityManager connectivityManager = (ConnectivityManager) p_context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean is5GHz(int frequency) {
        // Both bounds are exclusive: 5180 returns true, while 2437 and 4900 return false.
        return frequency > 4900 && frequency < 5900;
    }
}
