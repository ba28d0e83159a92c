package com.calnelio.gtoaccess.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A device's own network, which the pairing hides from the list and waits for the phone to join, is told by its name. */
public class DeviceAPUtilTest {
    @Test
    public void aDoorsOrAGatesSixteenLetterNameIsADeviceNetwork() {
        assertTrue(DeviceAPUtil.isDeviceNetwork("GTO-GDO-3D1E6B52"));
        assertTrue(DeviceAPUtil.isDeviceNetwork("GTO-AGO-94B70E99"));
        assertFalse(DeviceAPUtil.isDeviceNetwork("GTO-GDO-3D1E6B5"));
        assertFalse(DeviceAPUtil.isDeviceNetwork("GTO-GDO-3D1E6B52A"));
        assertFalse(DeviceAPUtil.isDeviceNetwork("GTO-XYZ-3D1E6B52"));
        assertFalse(DeviceAPUtil.isDeviceNetwork("gto-gdo-3d1e6b52"));
        assertFalse(DeviceAPUtil.isDeviceNetwork(null));
    }
}
