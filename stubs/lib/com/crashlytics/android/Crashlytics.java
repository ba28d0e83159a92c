/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics, not served here): a plain stand-in
 * for the crash-reporting kit; nothing is collected or sent.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
