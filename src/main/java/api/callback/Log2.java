package api.callback;

import android.util.Log;

/** The SDK's log. */
public final class Log2 {
    private static final String TAG = "GtoSdk";

    /** Logs each message's full text when set. */
    public static boolean verbose = false;

    private Log2() {
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /** The transport's log lines. */
    public static void logAlt(String msg) {
        Log.d(TAG, msg);
    }

    /** Text logged on a peer's request, which starts with its own tag. */
    public static void logTagged(String msg) {
        Log.i(TAG + "-Peer", msg);
    }
}
