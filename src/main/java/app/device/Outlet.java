/*
 * Models an outlet, or an Aux channel treated as one, inside a multi-part device. It turns
 * attribute lists into OutletReading on/off snapshots and folds each reading into an OutletState
 * with a transition hint and an icon. mergeState completes an in-progress operation only when a
 * reading flagged by Event_B shows an on/off flip.
 */
package app.device;

import api.callback.AcpHandler;
import api.callback.Log2;

import java.util.List;

public final class Outlet extends SubDevice {
    static {
        AcpHandler.DeviceType type = AcpHandler.DeviceType.Outlet;
    }

    static boolean isOutletType(AcpHandler.DeviceType type) {
        // we treat aux as an outlet
        return type == AcpHandler.DeviceType.Outlet || type == AcpHandler.DeviceType.Aux;
    }

    public enum OutletTransition {
        None,
        TurningOn,
        TurningOff,
    }

    public enum OutletIcon {
        None,
        OutletOn,
        OutletOff,
    }

    Outlet(MultiDevice parent, String deviceId) {
        super(parent, deviceId);
        activeState = new OutletState();
        pendingState = new OutletState();
    }

    /**
     * On_B sets the on flag and Event_B the offline flag; other attributes are ignored, and a
     * later one overwrites an earlier one.
     */
    @Override
    protected final DeviceStatus buildReport(List<AcpHandler.DeviceAttribute> attributes) {
        OutletReading reading = new OutletReading();
        for (AcpHandler.DeviceAttribute reportedAttribute : attributes) {
            AcpHandler.AttributeName name = reportedAttribute.getAttributeName();
            switch (name) {
                case On_B:
                    reading.on = reportedAttribute.booleanValue();
                    break;
                case Event_B:
                    reading.offline = reportedAttribute.booleanValue();
                    break;
            }
        }
        return reading;
    }

    /**
     * Returns a copy of the given state, or of a fresh OutletState, while no reading exists.
     * Otherwise it captures readings under the lock and builds the new state outside it. A parent
     * reported offline here cancels the transition but does not mark the operation failed.
     */
    @Override
    public OutletState mergeState(DeviceState state) {
        OutletState outletState;
        if (state instanceof OutletState) outletState = (OutletState) state;
        else outletState = new OutletState();
        boolean offline;
        boolean on;
        boolean turnedOn;
        boolean turnedOff;
        synchronized (lock) {
            OutletReading previous = (OutletReading) previousReport;
            OutletReading current = (OutletReading) currentReport;
            if (current == null)
                return outletState.copy();
            offline = current.offline;
            on = current.on;
            // The first report that is on counts as turned on; turnedOff requires a previous
            // report that was on.
            turnedOn = (previous == null || !previous.on) && current.on;
            turnedOff = previous != null && previous.on && !current.on;
        }
        OutletState newState = new OutletState();
        newState.offline = getParent().isOffline();      // we note if the parent device is offline even if this device is online
        newState.operationState = getOperationStateOrReset();
        // Completion needs the Event_B flag, an actual flip and an operation still requested or
        // started; the state is re-read after marking.
        if (offline) {
            if (turnedOn || turnedOff) {
                if (newState.operationState == OperationState.OperationRequested ||
                        newState.operationState == OperationState.OperationStarted) {
                    Log2.log("" + this + " Operation completed");
                    markCompleted();
                    newState.operationState = getOperationStateOrReset();
                }
            }
        }
        // Transition and icon start from the given state, so TurningOn lasts while the outlet
        // reads on and TurningOff while it reads off. Once contradicted, each becomes the opposite
        // transition if a flip just happened, and None otherwise.
        newState.transition = outletState.transition;
        newState.display = outletState.display;
        switch (newState.transition) {
            case None:
                if (turnedOn)
                    newState.transition = OutletTransition.TurningOn;
                else if (turnedOff)
                    newState.transition = OutletTransition.TurningOff;
                break;
            case TurningOn:
                if (!on)
                    if (turnedOff)
                        newState.transition = OutletTransition.TurningOff;
                    else
                        newState.transition = OutletTransition.None;
                break;
            case TurningOff:
                if (on)
                    if (turnedOn)
                        newState.transition = OutletTransition.TurningOn;
                    else
                        newState.transition = OutletTransition.None;
                break;
        }
        // cancel the transition if the device is offline
        if (newState.offline)
            newState.transition = OutletTransition.None;
        // show the off icon when the outlet is off, and the on icon when it is on
        if (!on)
            newState.display = OutletIcon.OutletOff;
        else
            newState.display = OutletIcon.OutletOn;
        return newState;
    }

    /**
     * Display state built by mergeState; inner, non-static, so instances belong to an Outlet.
     */
    public final class OutletState extends DeviceState implements Cloneable {
        public OutletTransition transition = OutletTransition.None;
        public OutletIcon display = OutletIcon.None;

        /**
         * Any object that is not an OutletState counts as different; otherwise base fields are
         * compared, then transition and icon.
         */
        @Override
        public boolean differsFrom(DeviceState other) {
            if (!(other instanceof OutletState))
                return true;
            OutletState on = (OutletState) other;
            if (super.differsFrom(on)) return true;
            return transition != on.transition ||
                    display != on.display;
        }

        /**
         * Clones through the superclass clone; returns null if CloneNotSupportedException is
         * thrown.
         */
        public OutletState copy() {
            try {
                return (OutletState) super.clone();
            } catch (CloneNotSupportedException ex) {
                return null;
            }
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Raw on/off report built by buildReport; mergeState compares the previous and current
     * instances.
     */
    public final class OutletReading extends DeviceStatus implements Cloneable {

        public boolean on;

        @Override
        public boolean differsFrom(DeviceStatus other) {
            if (!(other instanceof OutletReading))
                return true;
            OutletReading outlet = (OutletReading) other;
            if (super.differsFrom(outlet)) return true;
            return on != outlet.on;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(super.toString());
            s.append(", Outlet: ").append(on ? "ON" : "OFF");
            return s.toString();
        }
    }
}
