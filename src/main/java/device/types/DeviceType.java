/*
 * Base for device types. Each type holds a profile EntityId, checked at construction to be
 * non-null and of Profile type, and its subclasses supply the manufacturer, model and version. A
 * static table creates one instance of each of twelve catalog classes, and fromProfileId scans
 * that table to map a profile ID back to its shared instance, returning null if nothing matches.
 * Types sort by profile ID.
 */
package device.types;

import app.api.site.EntityId;
import device.catalog.HarborLocksModelX;
import device.catalog.BrandXAgo;
import device.catalog.PortaviaModel8xx;
import device.catalog.PortaviaModelX;
import device.catalog.SkyportAgo;
import device.catalog.SkyportGdo;
import device.catalog.VantorSystems8xx;
import device.catalog.VantorSystemsModelX;
import device.catalog.IronhoofMm700;
import device.catalog.IronhoofMm800;
import device.catalog.IronhoofXAgo;
import device.catalog.CalderaModelX;

/** Defines various types of devices and meta-data for each type
 */
public abstract class DeviceType implements Comparable<DeviceType> {

    /**
     * One instance per catalog class is built when DeviceType is first initialized, and
     * fromProfileId returns these same objects.
     */
    private static final IronhoofMm700 ironhoof700 = new IronhoofMm700();
    private static final IronhoofMm800 ironhoof800 = new IronhoofMm800();
    private static final BrandXAgo brandX = new BrandXAgo();
    private static final VantorSystemsModelX vantorX = new VantorSystemsModelX();
    private static final PortaviaModelX portaviaX = new PortaviaModelX();
    private static final CalderaModelX caldera = new CalderaModelX();
    private static final HarborLocksModelX harborLocks = new HarborLocksModelX();

    private static final SkyportGdo skyportGdo = new SkyportGdo();
    private static final PortaviaModel8xx portavia8xx = new PortaviaModel8xx();
    private static final SkyportAgo skyportAgo = new SkyportAgo();
    private static final VantorSystems8xx vantor8xx = new VantorSystems8xx();
    private static final IronhoofXAgo ironhoofXAgo = new IronhoofXAgo();

    /**
     * Sets the search order for fromProfileId, where the first matching entry wins. A catalog
     * class left out of this array is never found by lookup.
     */
    private static final DeviceType[] allTypes = {ironhoof700, ironhoof800, brandX,
            vantorX, portaviaX, caldera, harborLocks, skyportGdo, portavia8xx,
            skyportAgo, vantor8xx, ironhoofXAgo};



    /**
     * Package-private, so only classes in device.types, such as CommandedDeviceType, can extend it
     * directly. A bad ID throws before the field is set.
     */
    DeviceType(EntityId profileId) {
        if (profileId == null)
            throw new IllegalArgumentException("profileID null");
        if (profileId.getType() != EntityId.EntityType.Profile)
            throw new IllegalArgumentException("Not a profile ID: " + profileId);
        this.profileId = profileId;
    }

    /** General information about the device, its features, and how commands are implemented
     */
    public abstract String getManufacturer();
    public abstract String getModel();
    public abstract String getVersion();

    @Override
    public String toString() {
        // For IronhoofMm700 this gives the profile ID text followed by "(Ironhoof MM700 Version
        // 1)".
        return profileId.toString() + " (" + getManufacturer() + " " + getModel() + " Version " + getVersion() + ")";
    }


    /** Which device type given a profile ID
     */
    public static DeviceType fromProfileId(EntityId profileId) {
        for (DeviceType type : allTypes) {
            if (EntityId.isSameEntity(type.getProfileId(), profileId, EntityId.EntityType.Profile))
                return type;
        }
        // Reached when no table entry matches, so callers must handle null.
        return null;
    }

    @Override
    public int compareTo(DeviceType deviceType) {
        // A null argument makes this type sort after it, with a result of 1. Otherwise the order
        // follows EntityId order of the profile IDs.
        return deviceType == null ? 1 : profileId.compareTo(deviceType.profileId);
    }

    /**
     * The profile ID for all devices of this type.
     */
    public final EntityId getProfileId() {
        return profileId;
    }

    /**
     * The profile ID for all devices of this type.
     */
    private final EntityId profileId;
}
