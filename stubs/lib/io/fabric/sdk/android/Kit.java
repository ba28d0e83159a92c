/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric, not served here): a plain stand-in, the base of
 * the kits handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
