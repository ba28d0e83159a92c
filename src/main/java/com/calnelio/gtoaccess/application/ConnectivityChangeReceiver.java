/*
 * Turns connectivity broadcasts into a network type of WiFi, Cellular or NoNetwork, and passes
 * each change to the CMP protocol object from ChannelRegistry together with the WiFi name. Static
 * fields keep the last reported type and name across broadcasts, so a broadcast that repeats the
 * same state is not passed on. A connection is reported only while a login email and password are
 * both present, but a disconnection is always reported. getNetworkType gives the same
 * classification on demand.
 */
package com.calnelio.gtoaccess.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

import api.callback.ChannelRegistry;

import com.calnelio.gtoaccess.util.NetworkUtil;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Stays false until the first report, which forces the first qualifying broadcast through.
     */
    private static boolean informed = false;
    private static ChannelRegistry.NetworkType lastNetworkType = ChannelRegistry.NetworkType.Unknown;
    /**
     * Non-WiFi states also use the empty string, so the equals check in onReceive needs no null
     * handling.
     */
    private static String lastWifiName="";

    static ChannelRegistry.NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwi = cm.getActiveNetworkInfo();

        return toNetworkType(nwi);
    }

    /**
     * A null NetworkInfo, or one that is not both available and connected, gives NoNetwork. A
     * connected TYPE_WIFI gives WiFi and every other connected type gives Cellular. Unknown is
     * never returned.
     */
    private static ChannelRegistry.NetworkType toNetworkType(NetworkInfo nwi) {
        ChannelRegistry.NetworkType nt = ChannelRegistry.NetworkType.NoNetwork;
        if (nwi!=null) {
            if ( nwi.isAvailable() && nwi.isConnected()  ) {
                int type = nwi.getType();
                if ( type == ConnectivityManager.TYPE_WIFI  ) {
                    nt = ChannelRegistry.NetworkType.WiFi;
                } else {
                    nt = ChannelRegistry.NetworkType.Cellular;
                }
            } else {
                nt = ChannelRegistry.NetworkType.NoNetwork;
            }
        }

        return nt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Extras are only logged here and do not affect the decision below.
        Bundle extras = intent.getExtras();
        Log.d("ConnectivityChange","action: "+ intent.getAction());
        String key;
        if(extras != null) {
            Set<String> keys = extras.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                key = it.next();
                Log.d("ConnectivityChange","key ["+key + "]: " + extras.get(key));
            }
        }
        else {
            Log.d("ConnectivityChange","no extras");
        }
        // The no-connectivity flag overrides whatever the active network reports.
        boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwi = cm.getActiveNetworkInfo();
        ChannelRegistry.NetworkType nt = toNetworkType(nwi);
        if ( isNoConnectivity ) {
            nt = ChannelRegistry.NetworkType.NoNetwork;
        }

        String wifiName = (nt == ChannelRegistry.NetworkType.WiFi) ? NetworkUtil.getWifiName(context) : "";

        // a disconnect is always reported; a connect only when logged in
        if ( nt != ChannelRegistry.NetworkType.NoNetwork )  {
            String currentEmail   = GtoApplication.getLoggedInEmail();
            String currentPassWord= GtoApplication.getLoggedInPassword();
            if ( (currentEmail == null) ||  (currentPassWord == null ) ) {
                Log.d("ConnectivityChange","Ignoring network connection change as email or password are null");
                return;
            }
        }

        // For example, WiFi "A" followed by WiFi "B" is forwarded twice, but two Cellular
        // broadcasts in a row are forwarded only once.
        if ( !informed || lastNetworkType != nt || !lastWifiName.equals(wifiName)) {
            Log.d("ConnectivityChange","Inform CMP network connectivity is: " + nt +
                    (nt == ChannelRegistry.NetworkType.WiFi ? " SSID: "+ wifiName : "")
            );
            // The state is stored only after this call returns, so if it throws, the next
            // broadcast tries again.
            ChannelRegistry.getCmpProtocol().networkConnectivityChanged(nt, wifiName);
            informed = true;
            lastNetworkType = nt;
            lastWifiName = wifiName;
        }

    }
}
