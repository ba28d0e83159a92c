package com.calnelio.gtoaccess.model;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.util.NetworkUtil;
import com.linearproaccess.smartcontrol.R;

/**
 * A Wi-Fi network found by a scan, shown as one row of the pairing list. Scan results with the
 * same SSID and security are folded into one access point that keeps the strongest signal.
 * Natural order: strongest signal level first, then by SSID.
 */
public class AccessPoint implements Comparable<AccessPoint> {
    /** Security types, as the pairing flow hands them on: 0 open, 1 WEP, 2 WPA/WPA2. */
    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_PSK = 2;

    private static final int SIGNAL_LEVELS = 5;

    private final String ssid;
    private final int security;
    private String bssid;
    private int rssi;

    /** Whether this is the network the phone is on; looked up again after clearConfig. */
    private Boolean connected;

    public AccessPoint(ScanResult result) {
        ssid = result.SSID;
        security = getSecurity(result);
        bssid = result.BSSID;
        rssi = result.level;
    }

    public static String removeDoubleQuotes(String string) {
        if (string == null) return null;
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    private static int getSecurity(ScanResult result) {
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK") || result.capabilities.contains("EAP")
                || result.capabilities.contains("WPA")) {
            return SECURITY_PSK;
        }
        return SECURITY_NONE;
    }

    public String getSSIDStr() {
        return ssid;
    }

    public String getBSSID() {
        return bssid;
    }

    public int getSecurity() {
        return security;
    }

    /**
     * The signal level 0..4, or -1 when the signal is unknown.
     */
    public int getLevel() {
        if (rssi == Integer.MAX_VALUE) {
            return -1;
        }
        return WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVELS);
    }

    public int getWifiIcon() {
        return GtoApplication.WIFI_ICONS[Math.max(getLevel(), 0)];
    }

    /**
     * The text under the name: "connected" for the network the phone is on, else empty.
     */
    public String getConnectedString() {
        if (connected == null) {
            connected = ssid != null
                    && ssid.equals(removeDoubleQuotes(NetworkUtil.getWifiName(GtoApplication.getAppContext())));
        }
        return connected ? GtoApplication.getAppContext().getString(R.string.wifi_connected) : "";
    }

    public boolean matches(ScanResult result) {
        return ssid != null && ssid.equals(result.SSID) && security == getSecurity(result);
    }

    /**
     * Takes in a scan result of the same network; the stronger signal and its BSSID are kept.
     *
     * @return false when the result is of another network.
     */
    public boolean update(ScanResult result) {
        if (!matches(result)) {
            return false;
        }
        if (rssi == Integer.MAX_VALUE || result.level > rssi) {
            rssi = result.level;
            bssid = result.BSSID;
        }
        return true;
    }

    public void clearConfig() {
        connected = null;
    }

    @Override
    public int compareTo(AccessPoint other) {
        if (other.getLevel() != getLevel()) {
            return other.getLevel() - getLevel();
        }
        return String.valueOf(ssid).compareToIgnoreCase(String.valueOf(other.ssid));
    }
}
