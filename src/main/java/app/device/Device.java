/*
 * Keeps a process-wide registry of devices keyed by home-device id and wires protocol callbacks
 * that create devices and keep them up to date. Devices come in through registerSite,
 * registerHomeDevice, createDevice, or the cloud's device-details callback, which all end in
 * createDevice. Once startListeners has run, device-state reports mark a device online and push
 * attribute reports into its sub-devices, while offline and welcome callbacks flip the offline
 * flag and call refresh so sub-devices re-merge their state. The registry map is the shared state,
 * and every access to it holds its monitor.
 */
package app.device;

import api.callback.AcpHandler.DeviceAttribute;
import api.callback.AcpHandler.DeviceStateType;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.DeviceListener.ResetReason;
import api.callback.DefaultDeviceListener;
import api.callback.DeviceStateListener;
import app.api.site.EntityId;
import app.api.site.Profile;
import app.api.site.Site2;
import device.types.CommandedDeviceType;
import device.types.DeviceType;

import java.util.HashMap;
import java.util.List;

public abstract class Device implements Comparable<Device> {
    /**
     * Guards startListeners so the protocol listeners are attached once per process.
     */
    private static boolean initialized = false;
    /**
     * Shared by every lookup and insertion; each access synchronizes on the map itself.
     */
    private static final HashMap<EntityId, Device> devicesById = new HashMap<>();
    /**
     * A device counts as offline until a state report or a welcome callback says otherwise.
     */
    private boolean offline = true;
    protected final EntityId deviceId;
    private final DeviceType profile;

    protected Device(EntityId deviceId, DeviceType profile) {
        this.deviceId = deviceId;
        this.profile = profile;
    }

    public static void clearDevices() {
        synchronized (devicesById) {
            devicesById.clear();
        }
    }

    /**
     * Registers every device listed in the site configuration, one createDevice call each.
     */
    public static void registerSite(Site2 siteConfig) {
        if (siteConfig == null) throw new IllegalArgumentException("siteConfig null");
        for (Profile siteDevice : siteConfig.getDevices()) {
            registerHomeDevice(siteDevice);
        }
    }

    public static Device findDevice(String deviceId) {
        synchronized (devicesById) {
            return devicesById.get(EntityId.tryParse(deviceId, EntityId.EntityType.HomeDevice));
        }
    }

    public static Device registerHomeDevice(Profile siteHomeDevice) {
        if (siteHomeDevice == null) throw new IllegalArgumentException("siteHomeDevice null");
        return createDevice(siteHomeDevice.getGuid(), siteHomeDevice.getProfileId(), siteHomeDevice.getPrimaryData());
    }

    /**
     * Validates both ids, returns an already-registered device unchanged, and otherwise builds a
     * MultiDevice only when the profile maps to a commanded device type. Any other profile returns
     * null and registers nothing.
     */
    public static Device createDevice(String deviceID, String profileID, String primaryData) {
        if (deviceID == null) throw new IllegalArgumentException("deviceID null");
        if (profileID == null) throw new IllegalArgumentException("profileID null");
        // A null primary data string is treated as an empty sub-device configuration.
        if (primaryData == null) primaryData = "";
        EntityId devId = EntityId.parse(deviceID, EntityId.EntityType.HomeDevice);
        if (devId.getType() != EntityId.EntityType.HomeDevice)
            throw new IllegalArgumentException("deviceID not a home device ID: " + deviceID);
        EntityId profileEntityId = EntityId.parse(profileID, EntityId.EntityType.Profile);
        if (profileEntityId.getType() != EntityId.EntityType.Profile)
            throw new IllegalArgumentException("profileID not a profile ID: " + profileID);
        synchronized (devicesById) {
            Device dev = devicesById.get(devId);
            if (dev != null) return dev;
        }
        DeviceType profile = DeviceType.fromProfileId(profileEntityId);
        if (profile instanceof CommandedDeviceType) {
            MultiDevice newDevice = new MultiDevice(devId, profile);
            // Sub-devices are built outside the lock, so two threads may both build a device for
            // the same id; the re-check below keeps only the first one registered.
            newDevice.createSubDevices(primaryData);
            synchronized (devicesById) {
                Device existing = devicesById.get(devId);
                if (existing != null) return existing;
                devicesById.put(devId, newDevice);
            }
            // Requests the first state report only after the device is in the map, so findDevice
            // can locate it when the reply arrives.
            newDevice.init();
            return newDevice;
        }
        return null;
    }

    public static void startListeners() {
        if (initialized) return;
        initialized = true;
        // State reports mark the device online, refresh the sub-devices, then hand the
        // per-sub-device attribute lists to a MultiDevice.
        ChannelRegistry.getAcpProtocol().performAction(new DeviceStateListener() {
            @Override
            public void deviceState(String panelId, String deviceId, long timestamp, DeviceStateType stateType, HashMap<String, List<DeviceAttribute>> reports) {
                Device device = findDevice(deviceId);
                if (device == null) return;
                device.offline = false;
                device.refresh();
                if (device instanceof MultiDevice) ((MultiDevice) device).applyReports(reports);
            }
        });
        ChannelRegistry.getCmpProtocol().addDeviceListener(new DefaultDeviceListener() {
            @Override
            public void deviceOffline(String panelId, ResetReason resetReason) {
                // The offline callback looks the device up by its panel id; refresh lets
                // sub-devices re-merge with the new offline flag.
                Device device = findDevice(panelId);
                if (device == null) return;
                device.offline = true;
                device.refresh();
            }

            @Override
            public void userWelcomedToDevice(String guid, String welcomeGuid) {
                Device device = findDevice(welcomeGuid);
                if (device == null) return;
                device.offline = false;
                device.refresh();
            }
        });
        ChannelRegistry.getSmpProtocol().registerListener(new CloudCallbackAdapter() {
            @Override
            public void deviceDetails(String requestId, String siteId, String deviceId, String profileId, String manufacturerId, String modelId, String primaryData, String deviceName, String externalId, String lastComm, String lastStateCode, String lastStateTime, String deviceStatus) {
                // Details missing any of the three ids are ignored; otherwise the device is
                // created on first sight, or the existing one is returned.
                if (deviceId == null || profileId == null || primaryData == null) return;
                createDevice(deviceId, profileId, primaryData);
            }
        });
    }

    @Override
    public int compareTo(Device other) {
        // A null argument sorts before any device; otherwise devices order by their ids.
        if (other == null) return 1;
        return this.deviceId.compareTo(other.deviceId);
    }

    public final EntityId getDeviceId() {
        return this.deviceId;
    }

    @Override
    public String toString() {
        return this.deviceId.toString() + " (" + this.profile + ")";
    }

    public final boolean isOffline() {
        return this.offline;
    }

    /**
     * Called after the offline flag changes or a state report arrives, so subclasses can re-derive
     * what they show.
     */
    protected abstract void refresh();
}
