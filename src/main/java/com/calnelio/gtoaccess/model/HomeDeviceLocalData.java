/*
 * Holds the saved settings of one cell of a site grid together with the last state values reported
 * for its device. The constructor takes the type as an enum name and then calls updateCellState,
 * which reduces the state value map to the single attribute that getDeviceState returns. Only the
 * type, visibility, favorite and geofence status can be changed later; the other settings are
 * fixed once built. The auto events and state values are public fields kept as passed in, so a
 * change through them, or a new map, needs another updateCellState call before getDeviceState
 * reflects it.
 */
package com.calnelio.gtoaccess.model;

import api.callback.AcpHandler;

import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

import java.util.ArrayList;
import java.util.Map;

/**
 * The local settings of one sub-device cell of a site: its place in the grid, name, type,
 * switches, learned timings, geofence flags, auto events and last known state. DeviceManager
 * builds these from the cells, stores them as JSON in the local_device_data column and reads
 * them back.
 */
public class HomeDeviceLocalData {
    private String guid;
    private String friendlyName;
    private int group;
    private int position;
    /**
     * Decides whether updateCellState looks up the on or the open attributes, so after setType,
     * deviceState still follows the old type until updateCellState runs again.
     */
    private CellView.DeviceType type;
    private boolean show;
    private boolean enableNotification;
    private boolean favorite;
    /**
     * The timing values are stored exactly as given, with no range check.
     */
    private int timeOpen;
    private int timeClose;
    private int timeClosePulse;
    private int timeLight;
    private boolean geofenceStatus;
    private boolean geofenceCloseGarageOnLeave;
    private boolean geofenceOpenGarageOnArrival;
    private boolean geofenceAskWhenActivating;
    /**
     * Stored exactly as passed in; unlike deviceState, it is not derived from the state values.
     */
    private CellView.State cellState;
    /**
     * Never null after construction, because updateCellState assigns it before anything else.
     */
    private AcpHandler.DeviceAttribute deviceState;

    /**
     * Public and holds the very list passed in, so callers can change the events without a setter.
     */
    public ArrayList<CellData.AutoEvent> mAutoEvents;
    /**
     * May be null, in which case the derived state stays Unknown.
     */
    public Map<AcpHandler.AttributeName, Object> mDeviceStateValues;

    /**
     * The type is given by its enum name.
     */
    public HomeDeviceLocalData(String guid, String friendlyName, int group, int position, String type,
                               boolean show, boolean enableNotification, boolean favorite,
                               int timeOpen, int timeClose, int timeClosePulse, int timeLight,
                               boolean geofenceStatus, boolean geofenceCloseGarageOnLeave,
                               boolean geofenceOpenGarageOnArrival, boolean geofenceAskWhenActivating,
                               ArrayList<CellData.AutoEvent> autoEvents, CellView.State cellState,
                               Map<AcpHandler.AttributeName, Object> deviceStateValues) {
        this.guid = guid;
        this.friendlyName = friendlyName;
        this.group = group;
        this.position = position;
        // valueOf throws IllegalArgumentException for a name outside DeviceType and
        // NullPointerException for null; for example, "GATE" gives DeviceType.GATE.
        this.type = CellView.DeviceType.valueOf(type);
        this.show = show;
        this.enableNotification = enableNotification;
        this.favorite = favorite;
        this.timeOpen = timeOpen;
        this.timeClose = timeClose;
        this.timeClosePulse = timeClosePulse;
        this.timeLight = timeLight;
        this.geofenceStatus = geofenceStatus;
        this.geofenceCloseGarageOnLeave = geofenceCloseGarageOnLeave;
        this.geofenceOpenGarageOnArrival = geofenceOpenGarageOnArrival;
        this.geofenceAskWhenActivating = geofenceAskWhenActivating;
        // Neither collection is copied; this object shares them with the caller.
        this.mAutoEvents = autoEvents;
        this.cellState = cellState;
        this.mDeviceStateValues = deviceStateValues;
        // Must come after type and the state values are assigned, since it reads both.
        updateCellState();
    }

    public String getGuid() {
        return guid;
    }

    public String getFriendName() {
        return friendlyName;
    }

    public int getGroup() {
        return group;
    }

    public int getPosition() {
        return position;
    }

    public CellView.DeviceType getType() {
        return type;
    }

    public void setType(CellView.DeviceType type) {
        this.type = type;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isEnableNotification() {
        return enableNotification;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getTimeOpen() {
        return timeOpen;
    }

    public int getTimeClose() {
        return timeClose;
    }

    public int getTimeClosePulse() {
        return timeClosePulse;
    }

    public int getTimeLight() {
        return timeLight;
    }

    public boolean getGeofenceStatus() {
        return geofenceStatus;
    }

    public void setGeofenceStatus(boolean geofenceStatus) {
        this.geofenceStatus = geofenceStatus;
    }

    public boolean isGeofenceCloseGarageOnLeave() {
        return geofenceCloseGarageOnLeave;
    }

    public boolean isGeofenceOpenGarageOnArrival() {
        return geofenceOpenGarageOnArrival;
    }

    public boolean isGeofenceAskWhenActivating() {
        return geofenceAskWhenActivating;
    }

    public CellView.State getCellState() {
        return cellState;
    }

    public Map<AcpHandler.AttributeName, Object> getDeviceStateValues() {
        return mDeviceStateValues;
    }

    /**
     * The main attribute derived by updateCellState; Unknown with no value when none is known.
     */
    public AcpHandler.DeviceAttribute getDeviceState() {
        return deviceState;
    }

    /**
     * Derives the main attribute from the stored values: a light, outlet or aux takes On_P when
     * it holds a level (0 or more), else On_B; a door or gate takes Open_P, else Open_B.
     */
    public void updateCellState() {
        // Reset first, so a call that finds no usable value leaves Unknown rather than an earlier
        // result.
        deviceState = new AcpHandler.DeviceAttribute(AcpHandler.AttributeName.Unknown, null);
        if (mDeviceStateValues == null) return;
        // The result only chooses which pair of attribute names, on or open, is looked up.
        boolean connected = DeviceManager.isConnectedDevice(type);
        AcpHandler.AttributeName percent = connected ? AcpHandler.AttributeName.On_P : AcpHandler.AttributeName.Open_P;
        AcpHandler.AttributeName flag = connected ? AcpHandler.AttributeName.On_B : AcpHandler.AttributeName.Open_B;
        Object value = mDeviceStateValues.get(percent);
        // A level counts only as a non-negative Integer. For a type using On_P, {On_P: 40} gives
        // On_P 40, while {On_P: -1, On_B: true} falls through to On_B true; a Long or String level
        // is ignored.
        if (value instanceof Integer && (Integer) value >= 0) {
            deviceState = new AcpHandler.DeviceAttribute(percent, value);
        } else if (mDeviceStateValues.get(flag) instanceof Boolean) {
            deviceState = new AcpHandler.DeviceAttribute(flag, mDeviceStateValues.get(flag));
        }
    }
}
