package app.device;

/**
 * One report of a sub-device, built from the attributes of a DEVICE_STATE message. Subclasses
 * compare their own fields in differsFrom after calling this one.
 */
public class DeviceStatus implements Cloneable {
    public boolean offline = false;
    /** The report came as an event (a change the device announced). */
    public boolean event = false;

    /** A report of another class, or null, always differs. */
    public boolean differsFrom(DeviceStatus other) {
        return other == null || other.getClass() != getClass()
                || offline != other.offline || event != other.event;
    }

    public boolean isDifferent(DeviceStatus other) {
        return differsFrom(other);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "Offline: " + (offline ? "YES" : "NO") + ", Event: " + (event ? "YES" : "NO");
    }
}
