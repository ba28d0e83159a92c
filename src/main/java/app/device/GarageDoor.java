/*
 * Models a garage door opener inside a multi-part device. It turns raw attribute lists into
 * GarageState readings and sends vacation-mode commands. Each reading is folded into a DoorState
 * holding motion, the raw position and an open, closed or partial bucket. mergeState uses the
 * parent's offline flag to fail an in-progress operation. A reading flagged by Event_B, with the
 * door at rest after a move, completes it. GarageState keeps battery, power, beam and obstruction
 * details that DoorState does not carry forward.
 */
package app.device;

import api.callback.AcpHandler;
import api.callback.Log2;

import java.util.List;

public final class GarageDoor extends SubDevice {
    static {
        AcpHandler.DeviceType type = AcpHandler.DeviceType.GDO;
    }

    static boolean isGarageDoor(AcpHandler.DeviceType type) {
        return type == AcpHandler.DeviceType.GDO;
    }

    /**
     * Records the last vacation command sent; written without taking the lock.
     */
    private AcpHandler.DeviceAction pendingCommand = AcpHandler.DeviceAction.Unknown;

    GarageDoor(MultiDevice parent, String deviceId) {
        super(parent, deviceId);
        activeState = new DoorState();
        pendingState = new DoorState();
    }

    public void enableVacation() {
        pendingCommand = AcpHandler.DeviceAction.EnableVacationMode;
        sendCommand(pendingCommand);
    }

    public void disableVacation() {
        pendingCommand = AcpHandler.DeviceAction.DisableVacationMode;
        sendCommand(pendingCommand);
    }

    /**
     * Dispatches to enableVacation or disableVacation, each of which sends a command
     * unconditionally.
     */
    public void setVacation(boolean enabled) {
        if (enabled) enableVacation();
        else disableVacation();
    }

    /**
     * Each of Opening_P, Closing_P, CloseWarning_P, Open_B and Open_P sets both motion and
     * position, so when several appear the last one in the list wins. For example, Opening_P at 40
     * followed by Open_P at 40 leaves motion None.
     */
    @Override
    protected final DeviceStatus buildReport(List<AcpHandler.DeviceAttribute> attributes) {
        GarageState state = new GarageState();
        for (AcpHandler.DeviceAttribute reportedAttribute : attributes) {
            AcpHandler.AttributeName name = reportedAttribute.getAttributeName();
            switch (name) {
                case Opening_P:
                    state.doorMotion = MotionPhase.Opening;
                    state.position = reportedAttribute.percentValue();
                    break;
                case Closing_P:
                    state.doorMotion = MotionPhase.Closing;
                    state.position = reportedAttribute.percentValue();
                    break;
                case CloseWarning_P:
                    state.doorMotion = MotionPhase.CloseWarning;
                    state.position = reportedAttribute.percentValue();
                    break;
                case Open_B:
                case Open_P:
                    state.doorMotion = MotionPhase.None;
                    state.position = reportedAttribute.percentValue();
                    break;
                case BatLvl_I:
                    // Codes 0..2 map to battery levels; any other code leaves the default Good.
                    switch (reportedAttribute.intValue()) {
                        case 0:
                            state.batteryLevel = BatteryLevel.Good;
                            break;
                        case 1:
                            state.batteryLevel = BatteryLevel.Low;
                            break;
                        case 2:
                            state.batteryLevel = BatteryLevel.CriticallyLow;
                            break;
                    }
                    break;
                case BatCond_I:
                    // Codes 0..3 map to conditions; any other code leaves the default Good.
                    switch (reportedAttribute.intValue()) {
                        case 0:
                            state.batteryCondition = BatteryCondition.Good;
                            break;
                        case 1:
                            state.batteryCondition = BatteryCondition.ReplaceSoon;
                            break;
                        case 2:
                            state.batteryCondition = BatteryCondition.ReplaceNow;
                            break;
                        case 3:
                            state.batteryCondition = BatteryCondition.NoBattery;
                            break;
                    }
                    break;
                case BatChrg_B:
                    state.charging = reportedAttribute.booleanValue();
                    break;
                case ACDisc_B:
                    state.acDisconnected = reportedAttribute.booleanValue();
                    break;
                case UOpDis_B:
                    state.unattendedDisabled = reportedAttribute.booleanValue();
                    break;
                case VcnMode_B:
                    state.vacationMode = reportedAttribute.booleanValue();
                    break;
                case BeamBlk_B:
                    state.beamBlocked = reportedAttribute.booleanValue();
                    break;
                case LastObs_I:
                    state.lastObstruction = reportedAttribute.intValue();
                    break;
                // Sets the offline flag, which mergeState reads as the completion signal.
                case Event_B:
                    state.offline = reportedAttribute.booleanValue();
                    break;
            }
        }
        return state;
    }

    /**
     * Builds a fresh DoorState from the latest reading; none of the given state's fields are
     * carried over. The given object itself, not a copy, is returned only when there is no current
     * reading yet and it is a DoorState.
     */
    @Override
    public DoorState mergeState(DeviceState state) {
        DoorState doorState;
        if (state instanceof DoorState) doorState = (DoorState) state;
        else doorState = new DoorState();
        GarageState previous;
        GarageState current;
        synchronized (lock) {
            previous = (GarageState) previousReport;
            current = (GarageState) currentReport;
            if (current == null)
                return doorState;
        }
        DoorState newState = new DoorState();
        newState.offline = getParent().isOffline();      // we note if the parent device is offline even if this device is online
        newState.operationState = getOperationStateOrReset();
        boolean inProgress = newState.operationState == OperationState.OperationRequested ||
                newState.operationState == OperationState.OperationStarted;
        // A parent reported offline takes priority: an operation in progress is marked failed, and
        // completion is not checked in that merge.
        if (newState.offline && inProgress) {
            Log2.log("" + this + " Operation failed (device offline)");
            markFailed();
            newState.operationState = getOperationStateOrReset();
        } else if (current.offline && inProgress && current.doorMotion == MotionPhase.None &&
                (previous == null || previous.doorMotion != MotionPhase.None || previous.position != current.position)) {
            // an event with the door at rest after a move ends the operation
            Log2.log("" + this + " Operation completed");
            // Example: previous Opening at 40 and current at rest at 100 with Event_B set
            // completes the operation. Previous and current both at rest at 100 do not, since
            // neither motion nor position changed.
            markCompleted();
            newState.operationState = getOperationStateOrReset();
        }
        // DoorMotion is looked up by the MotionPhase constant name, so both enums must keep
        // matching constant names or valueOf throws IllegalArgumentException.
        newState.motion = DoorMotion.valueOf(current.doorMotion.name());
        newState.position = current.position;
        // 100 or more is open and 0 or less is closed; anything between, e.g. 55, is partially
        // open.
        if (current.position >= 100)
            newState.doorPosition = DoorPosition.DoorOpen;
        else if (current.position <= 0)
            newState.doorPosition = DoorPosition.DoorClosed;
        else
            newState.doorPosition = DoorPosition.DoorPartiallyOpen;
        return newState;
    }

    /**
     * Reported motion phase; DoorMotion mirrors these constants by name for mergeState.
     */
    public enum MotionPhase {
        None,
        Opening,
        CloseWarning,
        Closing,
    }

    public enum BatteryLevel {
        Good,
        Low,
        CriticallyLow,
    }

    public enum BatteryCondition {
        Good,
        ReplaceSoon,
        ReplaceNow,
        NoBattery,
    }

    /**
     * Inner, non-static class, so each reading belongs to a GarageDoor instance; buildReport fills
     * it, and unset fields keep the defaults below.
     */
    public final class GarageState extends DeviceStatus implements Cloneable {
        public MotionPhase doorMotion = MotionPhase.None;
        public int position = 0;     // 0-100%
        public boolean vacationMode = false;
        public int lastObstruction = -1;    // seconds ago (-1 means never)
        public boolean acDisconnected = false;
        public boolean charging = false;
        public BatteryLevel batteryLevel = BatteryLevel.Good;
        public BatteryCondition batteryCondition = BatteryCondition.Good;
        public boolean beamBlocked = false;
        public boolean unattendedDisabled = false;

        /**
         * Every field counts, so a change in battery, power or beam details alone makes two
         * readings differ even though DoorState ignores those details.
         */
        @Override
        public boolean differsFrom(DeviceStatus other) {
            if (!(other instanceof GarageState))
                return true;
            GarageState open = (GarageState) other;
            if (super.differsFrom(open)) return true;
            return doorMotion != open.doorMotion ||
                    position != open.position ||
                    vacationMode != open.vacationMode ||
                    lastObstruction != open.lastObstruction ||
                    acDisconnected != open.acDisconnected ||
                    charging != open.charging ||
                    batteryLevel != open.batteryLevel ||
                    batteryCondition != open.batteryCondition ||
                    beamBlocked != open.beamBlocked ||
                    unattendedDisabled != open.unattendedDisabled;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(super.toString());
            s.append(", Door motion: ").append(doorMotion);
            s.append(", Position: ").append(position).append("%");
            s.append(", Vacation Mode: ").append(vacationMode ? "YES" : "NO");
            s.append(", Last obstruction: ");
            // The default -1 prints NONE; any negative value does the same.
            if (lastObstruction < 0) s.append("NONE");
            else s.append(lastObstruction).append("s ago");
            s.append(", AC: ").append(acDisconnected ? "DISCONNECTED" : "CONNECTED");
            s.append(", Battery: ").append(charging ? "CHARGING" : "NOT CHARGING");
            s.append(", Battery level: ").append(batteryLevel);
            s.append(", Battery condition: ").append(batteryCondition);
            s.append(", Beam: ").append(beamBlocked ? "BLOCKED" : "NOT BLOCKED");
            s.append(", Unattended operation: ").append(unattendedDisabled ? "DISABLED" : "ENABLED");
            return s.toString();
        }
    }


    public enum DoorMotion {
        None,
        Opening,
        CloseWarning,
        Closing,
    }

    public enum DoorPosition {
        None,
        DoorOpen,
        DoorClosed,
        DoorPartiallyOpen,
    }

    /**
     * Display state built by mergeState; position keeps the raw percentage while doorPosition
     * buckets it.
     */
    public final class DoorState extends DeviceState implements Cloneable {
        public DoorMotion motion = DoorMotion.None;
        public DoorPosition doorPosition = DoorPosition.None;
        public int position = 0;     // 0-100%

        /**
         * Any object that is not a DoorState counts as different; otherwise base fields are
         * compared first, then motion and both positions.
         */
        @Override
        public boolean differsFrom(DeviceState other) {
            if (!(other instanceof DoorState))
                return true;
            DoorState open = (DoorState) other;
            if (super.differsFrom(open)) return true;
            return motion != open.motion ||
                    doorPosition != open.doorPosition ||
                    position != open.position;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
