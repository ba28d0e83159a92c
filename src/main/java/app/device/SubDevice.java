/*
 * Base for one controllable unit inside a MultiDevice, holding its latest and previous attribute
 * reports, its current and previous derived states, and a command lifecycle. sendCommand passes an
 * action to the protocol and moves the lifecycle to Requested; the next report moves it to
 * Started; the subclass's mergeState or timeOut ends it as Completed or Failed. Finished states
 * are read back through getOperationStateOrReset, which returns to None after 2.75 seconds. Every
 * change to reports or lifecycle calls promotePending under the lock, which is re-entrant, so
 * nested calls from mergeState and setOperationState stay safe.
 */
package app.device;

import api.callback.AcpHandler;
import api.callback.AcpHandler.DeviceAction;
import api.callback.AcpHandler.DeviceAttribute;
import api.callback.ChannelRegistry;
import api.callback.Log2;

import java.util.List;

public abstract class SubDevice {
    protected DeviceState pendingState;
    protected DeviceState activeState;
    private final AcpHandler.DeviceType deviceType;
    /**
     * Guards the reports, both states and the operation state; subclasses take it in mergeState
     * too.
     */
    protected final Object lock = new Object();
    private long operationTime;
    private OperationState operationState = OperationState.OperationNone;
    private final MultiDevice parent;
    /**
     * Newest report; stays null until the first report arrives, and subclasses treat null as
     * nothing to merge yet.
     */
    protected DeviceStatus currentReport = null;
    protected DeviceStatus previousReport = null;
    private final String deviceId;

    SubDevice(MultiDevice parent, String deviceId) {
        this.parent = parent;
        this.deviceId = deviceId;
        int[] args = new int[2];
        this.deviceType = ChannelRegistry.getAcpProtocol().parseDeviceType(deviceId, args);
        int faultCode = args[0];
        int nodeId = args[1];
    }

    private void setOperationState(OperationState p_newState) {
        synchronized (this.lock) {
            Log2.log("setOperationState: oldState: " + this.operationState + " newState: " + p_newState);
            this.operationState = p_newState;
            this.operationTime = System.nanoTime();
        }
    }

    protected abstract DeviceStatus buildReport(List<DeviceAttribute> list);

    public abstract DeviceState mergeState(DeviceState deviceState);

    /**
     * Merges from the pending state; only when the result differs does the old pending state move
     * to activeState and the merged one become pending, so an unchanged merge leaves both
     * untouched.
     */
    private void promotePending() {
        synchronized (this.lock) {
            DeviceState merged = mergeState(this.pendingState);
            if (merged.isDifferent(this.pendingState)) {
                this.activeState = this.pendingState;
                this.pendingState = merged;
            }
        }
    }

    final void applyPending() {
        synchronized (this.lock) {
            promotePending();
        }
    }

    public final void initiateOperation() {
        synchronized (this.lock) {
            Log2.log("applyOperationInitiated: " + this);
            setOperationState(OperationState.OperationRequested);
            if (this.currentReport != null) {
                // Clears the event flag on the current report so an event that arrived before this
                // command cannot complete it at once.
                this.currentReport.event = false;
            }
            promotePending();
        }
    }

    public final void timeOut() {
        synchronized (this.lock) {
            Log2.log("applyOperationTimedOut: " + this);
            // Nothing is in flight, so there is nothing to fail.
            if (this.operationState == OperationState.OperationNone) {
                return;
            }
            setOperationState(OperationState.OperationFailed);
            promotePending();
        }
    }

    final void updateFromReports(List<DeviceAttribute> list) {
        // The report is parsed outside the lock, and only the compare-and-store runs under it.
        DeviceStatus newReport = buildReport(list);
        synchronized (this.lock) {
            // The first report after a request counts as the device having started the operation,
            // whether or not anything else changed.
            if (this.operationState == OperationState.OperationRequested) {
                markStarted();
            }
            if (newReport.isDifferent(this.currentReport)) {
                this.previousReport = this.currentReport;
                if (this.previousReport != null) {
                    // A report that becomes the previous one loses its event flag, so an event is
                    // acted on only while its report is the current one.
                    this.previousReport.event = false;
                }
                this.currentReport = newReport;
                promotePending();
            }
        }
    }

    public String getDeviceName() {
        return this.parent.getDeviceId().getGuid();
    }

    public long getOperationTime() {
        return this.operationTime;
    }

    public final MultiDevice getParent() {
        return this.parent;
    }

    /**
     * Completed and Failed persist for 2750000000 ns, 2.75 s; a state that finished 3 s before
     * this call reads as None and its time is cleared to 0.
     */
    public OperationState getOperationStateOrReset() {
        synchronized (this.lock) {
            if ((this.operationState == OperationState.OperationCompleted || this.operationState == OperationState.OperationFailed) && System.nanoTime() - this.operationTime >= 2750000000L) {
                setOperationState(OperationState.OperationNone);
                this.operationTime = 0;
            }
            return this.operationState;
        }
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final boolean isParentOffline() {
        MultiDevice parent = this.parent;
        return parent.isOffline();
    }

    protected void sendCommand(DeviceAction deviceAction) {
        // The parent's guid and this sub-device's id address the command; plain commands send 0 as
        // the value.
        ChannelRegistry.getAcpProtocol().operateDevice(getDeviceName(), this.deviceId, deviceAction, 0);
        initiateOperation();
    }

    protected void sendCommandWithValue(DeviceAction deviceAction, int i) {
        ChannelRegistry.getAcpProtocol().operateDevice(getDeviceName(), this.deviceId, deviceAction, i);
        initiateOperation();
    }

    protected final void markCompleted() {
        setOperationState(OperationState.OperationCompleted);
    }

    protected final void markFailed() {
        setOperationState(OperationState.OperationFailed);
    }

    protected final void markStarted() {
        setOperationState(OperationState.OperationStarted);
    }

    @Override
    public String toString() {
        return this.parent + " " + this.deviceType + ": " + this.deviceId;
    }

    public enum OperationState {
        OperationNone,
        OperationRequested,
        OperationStarted,
        OperationCompleted,
        OperationFailed
    }
}
