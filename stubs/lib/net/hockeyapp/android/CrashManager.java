/*
 * Stand-in for net.hockeyapp.android.CrashManager (HockeySDK), the crash-report service that
 * NavigationActivity registers with on every resume: a plain stand-in that reports nothing. The
 * served HockeySDK 5.2.0 rejects the app's placeholder id "YOUR_APP_ID" (it wants 32 hex digits)
 * with an IllegalArgumentException and uploads crash reports to an outside server.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    private CrashManager() {
    }

    public static void register(Context context, String appIdentifier) {
    }
}
