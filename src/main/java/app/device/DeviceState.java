package app.device;

/**
 * The state a sub-device shows, built by mergeState from its reports. Subclasses compare their
 * own fields in differsFrom after calling this one.
 */
public class DeviceState implements Cloneable {
    public boolean offline = false;
    public SubDevice.OperationState operationState = SubDevice.OperationState.OperationNone;

    /** A state of another class, or null, always differs. */
    public boolean differsFrom(DeviceState other) {
        return other == null || other.getClass() != getClass()
                || offline != other.offline || operationState != other.operationState;
    }

    public boolean isDifferent(DeviceState other) {
        return differsFrom(other);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "Offline: " + (offline ? "YES" : "NO") + ", Operation: " + operationState;
    }
}
