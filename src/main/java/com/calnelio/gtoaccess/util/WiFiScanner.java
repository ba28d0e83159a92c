/*
 * Handler that drives periodic Wi-Fi scans by posting message 0 to itself: each handled message
 * calls WifiManager.startScan and reposts itself 10 seconds later, so at most one pending message
 * keeps the loop alive. forceScan, resume and pause control the loop from outside. The loop also
 * stops by itself after three consecutive failed starts, showing a toast, or when no WifiManager
 * is set.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.linearproaccess.smartcontrol.R;

public class WiFiScanner extends Handler {

    /**
     * Counts consecutive startScan failures; it is reset on a success, on the third failure and by
     * pause.
     */
    private int scanFailures = 0;
    private WifiManager wifiManager = null;

    Context context = null;

    /**
     * The no-argument Handler base constructor binds to the calling thread's Looper, so scan
     * messages run on that thread.
     */
    public WiFiScanner(Context p_ctx, WifiManager p_wMgr) {
        setWiFiManager(p_ctx, p_wMgr);
    }

    public void forceScan() {
        // Dropping any pending tick first keeps a single loop instead of starting a second one.
        removeMessages(0);
        sendEmptyMessage(0);
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case 0:
                // With no manager the message is not reposted, so the loop ends until forceScan or
                // resume restarts it.
                if (wifiManager == null) {
                    break;
                }

                // start scanning each 10 seconds
                if (wifiManager.startScan()) {
                    scanFailures = 0;
                } else {

                    // keep retrying; after 3 consecutive failures stop and inform the user
                    if (++scanFailures >= 3) {
                        scanFailures = 0;

                        if (context != null) {
                            Toast.makeText(context, R.string.failed_to_start_wifi_scan,
                                    Toast.LENGTH_LONG).show();
                        }
                        // Returning skips the repost, so scanning stays stopped until forceScan or
                        // resume restarts it.
                        return;
                    }
                }
                sendEmptyMessageDelayed(0, 10000);
                break;
        }
    }

    public void pause() {
        // Clearing the counter gives a later resume a fresh budget of three failures.
        scanFailures = 0;
        removeMessages(0);
    }

    public void resume() {

        // Starting only when no tick is pending avoids running two loops side by side.
        if (!hasMessages(0)) {
            sendEmptyMessage(0);
        }
    }

    public void setWiFiManager(Context p_ctx, WifiManager p_manager) {
        context = p_ctx;
        wifiManager = p_manager;
    }
}
