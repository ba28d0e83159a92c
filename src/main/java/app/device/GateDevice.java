/*
 * Models one gate or swing operator inside a multi-device: raw attribute reports become a
 * GateReport, and mergeState turns the newest and previous reports into the GateState that is
 * shown. SubDevice calls buildReport for each incoming attribute list, keeps the latest two
 * reports under its lock, and calls mergeState whenever a report or the operation state changes.
 * mergeState also drives the operation lifecycle, failing an in-progress command when the parent
 * goes offline and completing it when an event reports the gate at rest after a move. Both the
 * report and the state type compare field by field in isDifferent, which decides whether a change
 * is stored and pushed on.
 */
package app.device;

import api.callback.AcpHandler;
import api.callback.AcpHandler.DeviceAttribute;
import api.callback.Log2;

import java.util.List;

public final class GateDevice extends SubDevice {
    static {
        AcpHandler.DeviceType deviceType = AcpHandler.DeviceType.Gate;
    }

    GateDevice(MultiDevice parent, String deviceId) {
        super(parent, deviceId);
        activeState = new GateState();
        pendingState = new GateState();
    }

    static boolean isGateType(AcpHandler.DeviceType deviceType) {
        // Both Gate and DSwing are handled by this class.
        return deviceType == AcpHandler.DeviceType.Gate || deviceType == AcpHandler.DeviceType.DSwing;
    }

    @Override
    protected final DeviceStatus buildReport(List<DeviceAttribute> reports) {
        // Attributes are applied in list order, so when a list carries more than one
        // position-bearing attribute, the last one sets motion and position.
        GateReport r = new GateReport();
        for (DeviceAttribute attr: reports) {
            switch (attr.getAttributeName()) {
                // An open reading means the gate is not moving; its percent value becomes the
                // position.
                case Open_B: {
                    r.motion = GateMotionState.None;
                    r.position = attr.percentValue();
                    break;
                }
                case Open_P: {
                    r.motion = GateMotionState.None;
                    r.position = attr.percentValue();
                    break;
                }
                case Opening_P: {
                    r.motion = GateMotionState.Opening;
                    r.position = attr.percentValue();
                    break;
                }
                case CloseWarning_P: {
                    r.motion = GateMotionState.CloseWarning;
                    r.position = attr.percentValue();
                    break;
                }
                case Closing_P: {
                    r.motion = GateMotionState.Closing;
                    r.position = attr.percentValue();
                    break;
                }
                case VcnMode_B: {
                    r.vacationMode = attr.booleanValue();
                    break;
                }
                case LastObs_I: {
                    r.lastObstruction = attr.intValue();
                    break;
                }
                case ACDisc_B: {
                    r.acDisconnected = attr.booleanValue();
                    break;
                }
                case BatChrg_B: {
                    r.charging = attr.booleanValue();
                    break;
                }
                case BatLvl_I: {
                    // Codes 0 to 2 map to levels; any other code leaves the report's default of
                    // Good.
                    switch (attr.intValue()) {
                        case 0: {
                            r.batteryLevel = BatteryLevel.Good;
                            break;
                        }
                        case 1: {
                            r.batteryLevel = BatteryLevel.Low;
                            break;
                        }
                        case 2: {
                            r.batteryLevel = BatteryLevel.CriticallyLow;
                            break;
                        }
                    }
                    break;
                }
                case BatCond_I: {
                    // Codes 0 to 3 map to conditions; any other code leaves the default of Good.
                    switch (attr.intValue()) {
                        case 0: {
                            r.batteryCondition = BatteryCondition.Good;
                            break;
                        }
                        case 1: {
                            r.batteryCondition = BatteryCondition.ReplaceSoon;
                            break;
                        }
                        case 2: {
                            r.batteryCondition = BatteryCondition.ReplaceNow;
                            break;
                        }
                        case 3: {
                            r.batteryCondition = BatteryCondition.NoBattery;
                            break;
                        }
                    }
                    break;
                }
                case BeamBlk_B: {
                    r.beamBlocked = attr.booleanValue();
                    break;
                }
                case UOpDis_B: {
                    r.unattendedDisabled = attr.booleanValue();
                    break;
                }
                case Event_B: {
                    r.event = attr.booleanValue();
                    break;
                }
            }
        }
        return r;
    }

    @Override
    public GateState mergeState(DeviceState deviceState) {
        // A non-gate argument is replaced by a fresh state, which is what comes back while no
        // report has arrived yet.
        GateState gateState = (deviceState instanceof GateState) ? (GateState) deviceState : new GateState();
        GateReport previous;
        GateReport current;
        // Both reports are read under the lock; the rest of the merge works on these references.
        synchronized (lock) {
            previous = (GateReport) previousReport;
            current = (GateReport) currentReport;
            if (current == null) {
                return gateState;
            }
        }
        // Once a report exists, the result is built fresh from the reports and the operation
        // state; nothing is copied from the state passed in.
        GateState newState = new GateState();
        newState.offline = getParent().isOffline();      // the parent device is offline
        // Reading the operation state may reset a Completed or Failed state to None once it is old
        // enough.
        newState.operationState = getOperationStateOrReset();
        boolean inProgress = newState.operationState == OperationState.OperationRequested ||
                newState.operationState == OperationState.OperationStarted;
        // A command in flight cannot finish while the parent is offline, so it is failed and the
        // state is read again to show the failure.
        if (newState.offline && inProgress) {
            Log2.log("" + this + " Operation failed (device offline)");
            markFailed();
            newState.operationState = getOperationStateOrReset();
        } else if (current.event && inProgress && current.motion == GateMotionState.None &&
                (previous == null || previous.motion != GateMotionState.None || previous.position != current.position)) {
            // an event with the gate at rest after a move ends the operation
            Log2.log("" + this + " Operation completed");
            markCompleted();
            newState.operationState = getOperationStateOrReset();
        }
        // Relies on GateMotion and GateMotionState sharing constant names; renaming one without
        // the other makes valueOf throw IllegalArgumentException.
        newState.motion = GateMotion.valueOf(current.motion.name());
        newState.percent = current.position;
        // Buckets the percentage: 100 or more is open, 0 or less is closed, and anything between,
        // such as 55, is partially open.
        if (current.position >= 100) {
            newState.position = GatePosition.GateOpen;
        } else if (current.position <= 0) {
            newState.position = GatePosition.GateClosed;
        } else {
            newState.position = GatePosition.GatePartiallyOpen;
        }
        return newState;
    }

    public enum GatePosition {
        None,
        GateOpen,
        GateClosed,
        GatePartiallyOpen
    }

    /**
     * The shown motion, mapped by name from GateMotionState in mergeState.
     */
    public enum GateMotion {
        None,
        Opening,
        CloseWarning,
        Closing
    }

    /**
     * The motion as parsed from attributes; None means the gate is at rest.
     */
    public enum GateMotionState {
        None,
        Opening,
        CloseWarning,
        Closing
    }

    /**
     * One parsed attribute report. Defaults stand for anything the report did not carry, and
     * lastObstruction stays -1 when no obstruction value arrived.
     */
    public final class GateReport extends DeviceStatus implements Cloneable {
        public GateMotionState motion = GateMotionState.None;
        public int position = 0;
        public boolean vacationMode = false;
        public int lastObstruction = -1;
        public boolean acDisconnected = false;
        public boolean charging = false;
        public BatteryLevel batteryLevel = BatteryLevel.Good;
        public BatteryCondition batteryCondition = BatteryCondition.Good;
        public boolean beamBlocked = false;
        public boolean unattendedDisabled = false;

        @Override
        public boolean isDifferent(DeviceStatus other) {
            // Any other type, including null, counts as different, so the first report after
            // start-up is always stored.
            if (!(other instanceof GateReport)) {
                return true;
            }
            GateReport cur = (GateReport) other;
            boolean different = super.isDifferent(cur);
            return (!different && this.motion == cur.motion && this.position == cur.position && this.vacationMode == cur.vacationMode && this.lastObstruction == cur.lastObstruction && this.acDisconnected == cur.acDisconnected && this.charging == cur.charging && this.batteryLevel == cur.batteryLevel && this.batteryCondition == cur.batteryCondition && this.beamBlocked == cur.beamBlocked && this.unattendedDisabled == cur.unattendedDisabled) ? false : true;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append(", Gate motion: ");
            sb.append(this.motion);
            sb.append(", Position: ");
            sb.append(this.position);
            sb.append("%");
            sb.append(", Vacation Mode: ");
            sb.append(this.vacationMode ? "YES" : "NO");
            sb.append(", Last obstruction: ");
            // Negative values, including the default -1, print as NONE; other values print as a
            // number followed by "s ago".
            if (this.lastObstruction < 0) {
                sb.append("NONE");
            } else {
                sb.append(this.lastObstruction);
                sb.append("s ago");
            }
            sb.append(", AC: ");
            sb.append(this.acDisconnected ? "DISCONNECTED" : "CONNECTED");
            sb.append(", Battery: ");
            sb.append(this.charging ? "CHARGING" : "NOT CHARGING");
            sb.append(", Battery level: ");
            sb.append(this.batteryLevel);
            sb.append(", Battery condition: ");
            sb.append(this.batteryCondition);
            sb.append(", Beam: ");
            sb.append(this.beamBlocked ? "BLOCKED" : "NOT BLOCKED");
            sb.append(", Unattended operation: ");
            sb.append(this.unattendedDisabled ? "DISABLED" : "ENABLED");
            return sb.toString();
        }
    }

    /**
     * The state shown for the gate, rebuilt by mergeState from the current and previous reports.
     */
    public final class GateState extends DeviceState implements Cloneable {
        public GateMotion motion;
        public GatePosition position;
        public int percent;

        public GateState() {
            this.motion = GateMotion.None;
            this.position = GatePosition.None;
            this.percent = 0;
        }

        @Override
        public boolean isDifferent(DeviceState other) {
            if (!(other instanceof GateState)) {
                return true;
            }
            GateState otherState = (GateState) other;
            boolean different = super.isDifferent(otherState);
            return (!different && this.motion == otherState.motion && this.position == otherState.position && this.percent == otherState.percent) ? false : true;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Decoded from BatLvl_I codes 0, 1 and 2.
     */
    public enum BatteryLevel {
        Good,
        Low,
        CriticallyLow
    }

    /**
     * Decoded from BatCond_I codes 0 through 3.
     */
    public enum BatteryCondition {
        Good,
        ReplaceSoon,
        ReplaceNow,
        NoBattery
    }
}
