/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric, not served here): a plain stand-in for the
 * crash-reporting service's start-up, which keeps the kits it is given and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static volatile Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /** The first call sets the kits; later calls return the same instance. */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(Arrays.asList(kits));
                }
            }
        }
        return singleton;
    }
}
