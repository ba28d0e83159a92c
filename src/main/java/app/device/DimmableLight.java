/*
 * Models one light inside a multi-part device. It turns raw attribute lists into LightReading
 * snapshots, answers on and level queries, and sends on, off and dim commands. Each new reading is
 * folded into a LightState that carries display hints: an animation and an icon. Commands store
 * pendingCommand and dimLevel under the shared lock, so getLevel can report a requested dim level
 * while that operation is in flight. mergeState compares the previous and current readings to
 * decide whether an in-progress operation has failed or completed, and which animation and icon to
 * show.
 */
package app.device;

import api.callback.AcpHandler;
import api.callback.Log2;

import java.util.List;

public final class DimmableLight extends SubDevice {
    static {
        AcpHandler.DeviceType type = AcpHandler.DeviceType.Light;
    }

    static boolean isLightType(AcpHandler.DeviceType type) {
        return type == AcpHandler.DeviceType.Light;
    }

    public enum LightTransition {
        None,
        TurningOn,
        TurningOff,
    }

    public enum LightIcon {
        None,
        LightOn,
        LightOff,
        LightPartiallyOn,
    }

    /**
     * Last command sent from this class; getLevel only checks it to tell whether an in-flight
     * operation is a dim request.
     */
    private AcpHandler.DeviceAction pendingCommand = AcpHandler.DeviceAction.Unknown;
    /**
     * Requested dim level, already clamped to 0..100 by setDimLevel; getLevel returns it while a
     * DimPercent operation is requested or started.
     */
    private int dimLevel = 0;

    DimmableLight(MultiDevice parent, String deviceId) {
        super(parent, deviceId);
        activeState = new LightState();
        pendingState = new LightState();
    }

    /**
     * Decides whether to force the command. Before any report arrives, the command is always
     * forced, since atRest is always true. Once a report exists, it is forced only while an
     * operation is requested or started; otherwise turnLightOn skips it when the light already
     * reads on.
     */
    public final void turnLightOnAuto() {
        boolean atRest = true;
        boolean forceToggle;
        OperationState operationState = getOperationStateOrReset();
        if (currentReport != null) {
            forceToggle =
                    operationState == OperationState.OperationRequested ||
                            operationState == OperationState.OperationStarted;
        } else {
            forceToggle = atRest;
        }
        turnLightOn(forceToggle);
    }

    /**
     * Sends On when forced or when isOn is false; isOn may reflect a pending dim level rather than
     * the device report.
     */
    public final void turnLightOn(boolean forceToggle) {
        synchronized (lock) {
            Log2.log("" + this + ": turnLightOn(forced=" + forceToggle + ") light is " + (isOn() ? "on" : "off"));
            if (forceToggle || !isOn()) {
                pendingCommand = AcpHandler.DeviceAction.On;
                sendCommand(pendingCommand);
            }
        }
    }

    public final void turnLightOffAuto() {
        boolean atRest = true;
        boolean forceToggle;
        OperationState operationState = getOperationStateOrReset();
        if (currentReport != null) {
            forceToggle =
                    operationState == OperationState.OperationRequested ||
                            operationState == OperationState.OperationStarted;
        } else {
            forceToggle = atRest;
        }
        turnLightOff(forceToggle);
    }

    /**
     * Mirror of turnLightOn: sends Off when forced or when isOn is true, so an unforced call on a
     * light reading level 0 sends nothing.
     */
    public final void turnLightOff(boolean forceToggle) {
        synchronized (lock) {
            Log2.log("" + this + ": turnLightOff(forced=" + forceToggle + ") light is " + (isOn() ? "on" : "off"));
            if (forceToggle || isOn()) {
                pendingCommand = AcpHandler.DeviceAction.Off;
                sendCommand(pendingCommand);
            }
        }
    }

    /**
     * On means a level above zero as given by getLevel, not the reading's on flag, so a reading
     * with on true and level 0 counts as off here.
     */
    public final boolean isOn() {
        synchronized (lock) {
            return getLevel() > 0;
        }
    }

    /**
     * While a DimPercent operation is requested or started, returns the requested level; otherwise
     * returns the last reported level, or 0 before any report. Example: setDimLevel(40) on a light
     * reporting 80 makes this return 40 until the operation leaves the requested or started state.
     */
    public final int getLevel() {
        synchronized (lock) {
            OperationState operationState = getOperationStateOrReset();
            if (operationState == OperationState.OperationRequested ||
                    operationState == OperationState.OperationStarted) {
                if (pendingCommand == AcpHandler.DeviceAction.DimPercent) {
                    return dimLevel;
                }
            }
            if (currentReport == null) return 0;
            return ((LightReading) currentReport).level;
        }
    }

    /**
     * Decides from isOn, so a pending dim to a nonzero level makes a toggle turn the light off.
     */
    public final void toggleLight() {
        if (isOn())
            turnLightOffAuto();
        else
            turnLightOnAuto();
    }

    /**
     * Clamps the level, so 150 becomes 100 and -5 becomes 0, and uses the same forcing rule as
     * turnLightOnAuto. When not forced and the light is on at exactly that level, it returns
     * without sending. A request for 0 on a light already off is still sent, because isOn is
     * false.
     */
    public final void setDimLevel(int level) {
        if (level < 0) level = 0;
        if (level > 100) level = 100;
        boolean atRest = true;
        boolean forceToggle;
        OperationState operationState = getOperationStateOrReset();
        if (currentReport != null) {
            forceToggle =
                    operationState == OperationState.OperationRequested ||
                            operationState == OperationState.OperationStarted;
        } else {
            forceToggle = atRest;
        }
        if (!forceToggle) {
            if (isOn() && getLevel() == level)
                return;
        }
        // Pending command and level are stored before sending so getLevel reports the new level as
        // soon as the operation counts as requested.
        synchronized (lock) {
            pendingCommand = AcpHandler.DeviceAction.DimPercent;
            dimLevel = level;
        }
        sendCommandWithValue(AcpHandler.DeviceAction.DimPercent, level);
    }

    /**
     * Builds a LightReading: On_B sets the on flag, On_P the level and Event_B the offline flag.
     * Other attributes are ignored, and a later attribute with the same name overwrites an earlier
     * one. Unset fields keep their defaults, off and level 0.
     */
    @Override
    protected final DeviceStatus buildReport(List<AcpHandler.DeviceAttribute> attributes) {
        LightReading reading = new LightReading();
        for (AcpHandler.DeviceAttribute reportedAttribute : attributes) {
            AcpHandler.AttributeName name = reportedAttribute.getAttributeName();
            switch (name) {
                case On_B:
                    reading.on = reportedAttribute.booleanValue();
                    break;
                case On_P:
                    reading.level = reportedAttribute.intValue();
                    break;
                case Event_B:
                    reading.offline = reportedAttribute.booleanValue();
                    break;
            }
        }
        return reading;
    }

    /**
     * With no current reading, returns a copy of the given state, or of a fresh LightState when
     * the argument is another kind. Otherwise the reading values are captured under the lock and
     * the new state is built outside it.
     */
    @Override
    public LightState mergeState(DeviceState state) {
        LightState lightState;
        if (state instanceof LightState) lightState = (LightState) state;
        else lightState = new LightState();
        boolean offline;
        boolean on;
        boolean turnedOn;
        boolean turnedOff;
        int change;
        int level;
        synchronized (lock) {
            LightReading previous = (LightReading) previousReport;
            LightReading current = (LightReading) currentReport;
            if (current == null)
                return lightState.copy();
            offline = current.offline;
            on = current.on;
            // Taken from getLevel, so during a dim operation this can be the requested level
            // rather than current.level.
            level = getLevel();
            // The first report that is on counts as turned on; turnedOff needs a previous report.
            // change is the level delta, e.g. previous 30 and current 60 give 30.
            turnedOn = (previous == null || !previous.on) && current.on;
            turnedOff = previous != null && previous.on && !current.on;
            change = previous == null ? 0 : current.level - previous.level;
        }
        LightState newState = new LightState();
        newState.offline = getParent().isOffline();      // we note if the parent device is offline even if this device is online
        newState.operationState = getOperationStateOrReset();
        // A parent reported offline while an operation is requested or started marks it failed;
        // the state is re-read so the completion check below sees the new value.
        if (newState.offline) {
            if (newState.operationState == OperationState.OperationRequested ||
                    newState.operationState == OperationState.OperationStarted) {
                Log2.log("" + this + " Operation failed (device offline)");
                markFailed();
                newState.operationState = getOperationStateOrReset();
            }
        }
        // The reading's offline flag, set from Event_B, combined with an on/off flip or any level
        // change, completes an operation still in progress.
        if (offline) {
            if (turnedOn || turnedOff || change != 0) {
                if (newState.operationState == OperationState.OperationRequested ||
                        newState.operationState == OperationState.OperationStarted) {
                    Log2.log("" + this + " Operation completed");
                    markCompleted();
                    newState.operationState = getOperationStateOrReset();
                }
            }
        }
        // Animation and icon are carried over from the given state and then adjusted, so an
        // animation persists across merges until a reading contradicts it.
        newState.level = level;
        newState.animation = lightState.animation;
        newState.staticIcon = lightState.staticIcon;
        // if the light is changing states but our state says otherwise, trigger an animation
        switch (newState.animation) {
            case None:
                if (turnedOn || change > 0)
                    newState.animation = LightTransition.TurningOn;
                else if (turnedOff || change < 0)
                    newState.animation = LightTransition.TurningOff;
                break;
            // TurningOn stays while the light reads on. Once it reads off, it becomes TurningOff
            // if the light just turned off or dimmed, and None otherwise. TurningOff behaves the
            // same way in reverse.
            case TurningOn:
                if (!on)
                    if (turnedOff || change < 0)
                        newState.animation = LightTransition.TurningOff;
                    else
                        newState.animation = LightTransition.None;
                break;
            case TurningOff:
                if (on)
                    if (turnedOn || change > 0)
                        newState.animation = LightTransition.TurningOn;
                    else
                        newState.animation = LightTransition.None;
                break;
        }
        // cancel the animation if the device is offline
        if (newState.offline)
            newState.animation = LightTransition.None;
        // pick the static icon from the reported on state and level
        if (!on) {
            // Uses the reported on flag with the getLevel value: on at 100 gives LightOn, on at 40
            // gives LightPartiallyOn, and off at any level gives LightOff.
            newState.staticIcon = LightIcon.LightOff;
        } else if (level == 100) {
            newState.staticIcon = LightIcon.LightOn;
        } else {
            newState.staticIcon = LightIcon.LightPartiallyOn;
        }
        return newState;
    }

    /**
     * Copies activeState under the lock, so the caller's snapshot is not changed by later merges.
     */
    public LightState getStateSnapshot() {
        synchronized (lock) {
            return ((LightState) activeState).copy();
        }
    }

    public static class LightState extends DeviceState implements Cloneable {
        public int level = 0;
        public LightTransition animation = LightTransition.None;
        public LightIcon staticIcon = LightIcon.None;

        /**
         * Any object that is not a LightState counts as different; otherwise base fields are
         * compared first, then animation, icon and level.
         */
        @Override
        public boolean differsFrom(DeviceState other) {
            if (!(other instanceof LightState))
                return true;
            LightState light = (LightState) other;
            if (super.differsFrom(light)) return true;
            return animation != light.animation ||
                    staticIcon != light.staticIcon ||
                    level != light.level;
        }

        /**
         * Clones through the superclass clone; the fields declared here are an int and enums, so
         * no mutable data is shared with them. Returns null if CloneNotSupportedException is
         * thrown.
         */
        public LightState copy() {
            try {
                return (LightState) super.clone();
            } catch (CloneNotSupportedException ex) {
                return null;
            }
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(super.toString());
            // ON/OFF here comes from level above zero, not from a reported on flag.
            s.append(", Light: ").append(level > 0 ? "ON" : "OFF");
            s.append(", Level: ").append(level).append("%");
            s.append(", Animation: ").append(animation);
            s.append(", static icon: ").append(staticIcon);
            return s.toString();
        }
    }

    /**
     * Raw report built by buildReport; mergeState compares the previous and current instances.
     */
    public static class LightReading extends DeviceStatus implements Cloneable {

        public boolean on;
        public int level = 0;

        @Override
        public boolean differsFrom(DeviceStatus other) {
            if (!(other instanceof LightReading))
                return true;
            LightReading light = (LightReading) other;
            if (super.differsFrom(light)) return true;
            return on != light.on ||
                    level != light.level;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(super.toString());
            // ON/OFF here comes from the reported on flag, unlike LightState.toString, which uses
            // the level.
            s.append(", Light: ").append(on ? "ON" : "OFF");
            s.append(", Level: ").append(level).append("%");
            return s.toString();
        }
    }
}
