/*
 * Groups the sub-devices found in one home device's configuration string and fans parent-level
 * events out to them. createSubDevices builds a GarageDoor, DimmableLight, GateDevice or Outlet
 * for each recognised entry; init and setMode send state requests for the whole device through the
 * protocol. Incoming reports arrive through applyReports keyed by sub-device id, and refresh asks
 * every sub-device to re-merge its pending state.
 */
package app.device;

import api.callback.AcpHandler;
import api.callback.AcpHandler.DeviceAttribute;
import api.callback.ChannelRegistry;
import app.api.site.EntityId;
import device.types.DeviceType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class MultiDevice extends Device {
    /**
     * A LinkedHashMap, so refresh and applyReports visit sub-devices in configuration order.
     */
    private final HashMap<String, SubDevice> subDevices = new LinkedHashMap<>();

    MultiDevice(EntityId deviceId, DeviceType profile) {
        super(deviceId, profile);
    }

    protected final void init() {
        requestRefresh();
    }

    protected final void createSubDevices(String config) {
        int[] args = new int[2];
        // The first matching type check wins; entries of any unrecognised type are skipped, and a
        // repeated id replaces the earlier sub-device.
        for (String deviceId: ChannelRegistry.getAcpProtocol().splitDeviceConfig(config)) {
            AcpHandler.DeviceType deviceType = ChannelRegistry.getAcpProtocol().parseDeviceType(deviceId, args);
            if (GarageDoor.isGarageDoor(deviceType)) {
                subDevices.put(deviceId, new GarageDoor(this, deviceId));
            } else if (DimmableLight.isLightType(deviceType)) {
                subDevices.put(deviceId, new DimmableLight(this, deviceId));
            } else if (GateDevice.isGateType(deviceType)) {
                subDevices.put(deviceId, new GateDevice(this, deviceId));
            } else if (Outlet.isOutletType(deviceType)) {
                subDevices.put(deviceId, new Outlet(this, deviceId));
            }
        }
    }

    public final SubDevice getSubDevice(String subDeviceId) {
        SubDevice subDevice = subDevices.get(subDeviceId);
        // Unknown ids throw instead of returning null.
        if (subDevice == null) throw new IllegalArgumentException("No such sub-device: " + subDeviceId);
        return subDevice;
    }

    public final void requestRefresh() {
        ChannelRegistry.getAcpProtocol().requestDeviceState(deviceId.getGuid());
    }

    public final void setMode(boolean useAlternateMode) {
        // Sends the report request for the whole device with the given mode flag.
        ChannelRegistry.getAcpProtocol().requestDeviceStateReport(deviceId.getGuid(), useAlternateMode);
    }

    @Override
    protected final void refresh() {
        for (SubDevice subDevice: subDevices.values()) subDevice.applyPending();
    }

    /**
     * Sub-devices without an entry keep their current report, and entries for ids not in the map
     * are ignored.
     */
    final void applyReports(HashMap<String, List<DeviceAttribute>> reports) {
        for (SubDevice subDevice: subDevices.values()) {
            List<DeviceAttribute> deviceReports = reports.get(subDevice.getDeviceId());
            if (deviceReports != null) subDevice.updateFromReports(deviceReports);
        }
    }
}
