/*
 * Keeps each site's saved sub-device settings in one shared in-memory map, and converts them
 * between a JSON text form, HomeDeviceLocalData records and the CellData objects the views use.
 * Stored text enters through createHomeDeviceLocalDataFromCursor or fromJSON, which parse one
 * site's document and replace that site's list. toJSONString writes a list back using the same
 * keys. assignDefaultHomeDeviceLocalData and assignHomeDeviceLocalData fill a CellData from
 * defaults or from a saved record, and createHomeDeviceLocalData builds records from cells. Query
 * methods read the per-site lists, a separate list collects discovered Profile objects, and static
 * predicates sort CellView.DeviceType values into families.
 */
package com.calnelio.gtoaccess.manager;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import app.api.site.Profile;
import api.callback.AcpHandler;

import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance because the constructor is private, so both collections
 * below are shared by every caller.
 */
public class DeviceManager {
    private static final String TAG = "DeviceManager";

    /**
     * These defaults fill a fresh cell in assignDefaultHomeDeviceLocalData and are also the
     * fallbacks fromJSON uses when a timing key is absent, so changing one changes both paths.
     */
    public static final int DEFAULT_TIME_OPEN = 10000;
    public static final int DEFAULT_TIME_CLOSE = 15000;
    public static final int DEFAULT_TIME_CLOSE_PULSE = 5000;
    public static final int DEFAULT_TIME_LIGHT = 250;

    /**
     * The constant names are compared case-insensitively with a cell's sub-device tag in
     * assignDefaultHomeDeviceLocalData, which also accepts "Gate" and "Outlet" as aliases. No tag
     * is compared with UNKNOWN itself; any tag matching no branch gives DeviceType.UNKNOWN.
     */
    public enum SubDeviceTag {
        GDO, // garage door opener
        DSwing, // dual swing gate
        Light,
        Aux,
        UNKNOWN;
    }

    /**
     * Keyed by site id, with one record per sub-device in stored order. The order matters:
     * getHomeDeviceLocal tells apart records that share a device id by where they occur in this
     * list.
     */
    private Map<String, List<HomeDeviceLocalData>> homeDevicesBySite = new HashMap<>();
    /**
     * Profiles are kept in the order added. getDiscoveredDevices hands out this list object, so
     * callers see later additions and clears.
     */
    private List<Profile> discoveredDevices = new ArrayList<>();

    /**
     * Reads each element's "eventTime" as a string and its "eventDevice" and "eventAction" as
     * ints, in array order. An empty array gives an empty list. A bad element ends the loop, so
     * events after it are dropped rather than the whole parse failing.
     */
    private ArrayList<CellData.AutoEvent> parseAutoEvents(JSONArray jsonArray) {

        ArrayList<CellData.AutoEvent> AutoEventsArray = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                CellData.AutoEvent autoEvt = new CellData.AutoEvent();
                JSONObject jsonobject = (JSONObject) jsonArray.get(i);
                autoEvt.event_time = jsonobject.getString("eventTime");
                autoEvt.event_device = jsonobject.getInt("eventDevice");
                autoEvt.event_action = jsonobject.getInt("eventAction");
                AutoEventsArray.add(autoEvt);
            }
        } catch (JSONException e) {
            // If a key is missing, return what was parsed so far.
            Log.e(TAG, "getAutoEventValuesFromJSON: Error creating json object");
        }
        return AutoEventsArray;
    }

    /**
     * Resets every user setting on the cell and takes the device type from its sub-device tag. For
     * example, a tag "gate" gives DUAL_SWING_GATE, "Outlet" gives AUX_DUAL_SWING, and a null tag
     * fails every equalsIgnoreCase test and gives UNKNOWN. The cell view state is set to DEFAULT
     * before the state map is refilled, and initMainState runs last.
     */
    public static void assignDefaultHomeDeviceLocalData(CellData cellData) {
        cellData.mShow = true;
        cellData.mReceiveNotification = true;

        //If there is a Linked Id, give it the default name, otherwise give it nothing
        if (!TextUtils.isEmpty(cellData.mLinked)) {
            cellData.mFriendlyName = cellData.mText;
        } else {
            cellData.mFriendlyName = "";
        }

        // Calling equalsIgnoreCase on the constant side lets a null tag fall through to UNKNOWN
        // rather than throw.
        if (SubDeviceTag.GDO.name().equalsIgnoreCase(cellData.getSubDeviceTag())) {
            cellData.mDeviceType = CellView.DeviceType.GARAGE;
        } else if (SubDeviceTag.DSwing.name().equalsIgnoreCase(cellData.getSubDeviceTag())
                || "Gate".equalsIgnoreCase(cellData.getSubDeviceTag())) {
            cellData.mDeviceType = CellView.DeviceType.DUAL_SWING_GATE;
        } else if (SubDeviceTag.Light.name().equalsIgnoreCase(cellData.getSubDeviceTag())) {
            cellData.mDeviceType = CellView.DeviceType.LIGHT;
        } else if (SubDeviceTag.Aux.name().equalsIgnoreCase(cellData.getSubDeviceTag())
                || "Outlet".equalsIgnoreCase(cellData.getSubDeviceTag())) {
            cellData.mDeviceType = CellView.DeviceType.AUX_DUAL_SWING;
        } else {
            cellData.mDeviceType = CellView.DeviceType.UNKNOWN;
        }

        cellData.mFavorite = false;
        cellData.mTimeOpen = DeviceManager.DEFAULT_TIME_OPEN;
        cellData.mTimeClose = DeviceManager.DEFAULT_TIME_CLOSE;
        cellData.mTimeClosePulse = DeviceManager.DEFAULT_TIME_CLOSE_PULSE;
        cellData.mTimeLight = DeviceManager.DEFAULT_TIME_LIGHT;
        cellData.mGeofenceStatus = false;
        cellData.mGeofenceCloseGarageOnLeave = false;
        cellData.mGeofenceOpenGarageOnArrival = false;
        cellData.setCellViewState(CellView.State.DEFAULT);

        // set default attribute values.
        DeviceManager.putDefaultStateValues(cellData);

        // Set View State = Default
        cellData.initMainState();
    }

    /**
     * Copies a saved record onto the cell, including the device type and timing settings. When
     * deleteMoving is true, the cell keeps its current group and position instead of the saved
     * ones. The friendly name is used only for linked cells, matching the default path.
     */
    public static void assignHomeDeviceLocalData(CellData cellData, HomeDeviceLocalData localData, boolean deleteMoving) {
        cellData.mShow = localData.isShow();
        cellData.mReceiveNotification = localData.isEnableNotification();

        //If there is a Linked Id, give the local friendly name, otherwise give it nothing
        if (!TextUtils.isEmpty(cellData.mLinked)) {
            cellData.mFriendlyName = localData.getFriendName();
        } else {
            cellData.mFriendlyName = "";
        }

        // The type comes from the saved record, not from the sub-device tag, so a type saved
        // earlier is kept even if the tag would map to a different one.
        cellData.mDeviceType = localData.getType();
        cellData.mFavorite = localData.isFavorite();
        if (!deleteMoving) {
            cellData.mGroup = localData.getGroup();
            cellData.mPosition = localData.getPosition();
        }
        cellData.mTimeOpen = localData.getTimeOpen();
        cellData.mTimeClose = localData.getTimeClose();
        cellData.mTimeClosePulse = localData.getTimeClosePulse();
        cellData.mTimeLight = localData.getTimeLight();
        cellData.mGeofenceStatus = localData.getGeofenceStatus();
        cellData.mGeofenceCloseGarageOnLeave = localData.isGeofenceCloseGarageOnLeave();
        cellData.mGeofenceOpenGarageOnArrival = localData.isGeofenceOpenGarageOnArrival();
        // Unlike the default path, this also sets the ask-when-activating geofence flag. The
        // default path leaves that flag as it was.
        cellData.mGeofenceAskWhenActivating = localData.isGeofenceAskWhenActivating();

        // auto event values
        cellData.mAutoEvents = localData.mAutoEvents;

        // A view state the cell already has is kept; the saved state is used only when the cell
        // has none.
        if (cellData.getCellViewState() == null) {
            cellData.setCellViewState(localData.getCellState());
        }

        // update device state
        cellData.setDeviceStateValues(localData.mDeviceStateValues);
        // set Device State
        cellData.setMainState(localData.getDeviceState());

    }

    /**
     * Reads the 16 attributes in the same order and with the same key names as
     * putDefaultStateValues and deviceStateValuesToJson. Adding an attribute means changing all
     * three. Values keep whatever type the JSON held, and a JSON null is stored as
     * JSONObject.NULL. Because the reads run in sequence, a missing key leaves that attribute and
     * every later one out of the map.
     */
    private Map<AcpHandler.AttributeName, Object> parseDeviceStateValues(JSONObject jsonObject) {
        Map<AcpHandler.AttributeName, Object> deviceStateValues = new HashMap<>();

        try {
                deviceStateValues.put(AcpHandler.AttributeName.Unknown, jsonObject.get(AcpHandler.AttributeName.Unknown.name()));
                deviceStateValues.put(AcpHandler.AttributeName.Open_B, jsonObject.get(AcpHandler.AttributeName.Open_B.name()));
                deviceStateValues.put(AcpHandler.AttributeName.Open_P, jsonObject.get(AcpHandler.AttributeName.Open_P.name()));
                deviceStateValues.put(AcpHandler.AttributeName.Opening_P, jsonObject.get(AcpHandler.AttributeName.Opening_P.name()));
                deviceStateValues.put(AcpHandler.AttributeName.Closing_P, jsonObject.get(AcpHandler.AttributeName.Closing_P.name()));
                deviceStateValues.put(AcpHandler.AttributeName.Fault_I, jsonObject.get(AcpHandler.AttributeName.Fault_I.name()));
                deviceStateValues.put(AcpHandler.AttributeName.On_B, jsonObject.get(AcpHandler.AttributeName.On_B.name()));
                deviceStateValues.put(AcpHandler.AttributeName.On_P, jsonObject.get(AcpHandler.AttributeName.On_P.name()));
                deviceStateValues.put(AcpHandler.AttributeName.VcnMode_B, jsonObject.get(AcpHandler.AttributeName.VcnMode_B.name()));
                deviceStateValues.put(AcpHandler.AttributeName.LastObs_I, jsonObject.get(AcpHandler.AttributeName.LastObs_I.name()));
                deviceStateValues.put(AcpHandler.AttributeName.ACDisc_B, jsonObject.get(AcpHandler.AttributeName.ACDisc_B.name()));
                deviceStateValues.put(AcpHandler.AttributeName.BatChrg_B, jsonObject.get(AcpHandler.AttributeName.BatChrg_B.name()));
                deviceStateValues.put(AcpHandler.AttributeName.BatLvl_I, jsonObject.get(AcpHandler.AttributeName.BatLvl_I.name()));
                deviceStateValues.put(AcpHandler.AttributeName.BatCond_I, jsonObject.get(AcpHandler.AttributeName.BatCond_I.name()));
                deviceStateValues.put(AcpHandler.AttributeName.BeamBlk_B, jsonObject.get(AcpHandler.AttributeName.BeamBlk_B.name()));
                deviceStateValues.put(AcpHandler.AttributeName.UOpDis_B, jsonObject.get(AcpHandler.AttributeName.UOpDis_B.name()));

        } catch (JSONException e) {
            // If a key is missing, return what was parsed so far.
            Log.e(TAG, "getDeviceStateValuesFromJSON: Error creating json object");
        }
        return deviceStateValues;
    }

    /**
     * Fills the same 16 attributes with neutral values: false for the _B flags, -1 for the numeric
     * ones, and JSONObject.NULL for Unknown so it is written out as a JSON null.
     */
    private static void putDefaultStateValues(CellData cellData) {
        cellData.resetDeviceStateValues();
        Map<AcpHandler.AttributeName, Object> deviceStateValues = cellData.getDeviceStateValues();
        deviceStateValues.put(AcpHandler.AttributeName.Unknown, JSONObject.NULL);
        deviceStateValues.put(AcpHandler.AttributeName.Open_B, false);
        deviceStateValues.put(AcpHandler.AttributeName.Open_P, -1);
        deviceStateValues.put(AcpHandler.AttributeName.Opening_P, -1);
        deviceStateValues.put(AcpHandler.AttributeName.Closing_P, -1);
        deviceStateValues.put(AcpHandler.AttributeName.Fault_I, -1);
        deviceStateValues.put(AcpHandler.AttributeName.On_B, false);
        deviceStateValues.put(AcpHandler.AttributeName.On_P, -1);
        deviceStateValues.put(AcpHandler.AttributeName.VcnMode_B, false);
        deviceStateValues.put(AcpHandler.AttributeName.LastObs_I, -1);
        deviceStateValues.put(AcpHandler.AttributeName.ACDisc_B, false);
        deviceStateValues.put(AcpHandler.AttributeName.BatChrg_B, false);
        deviceStateValues.put(AcpHandler.AttributeName.BatLvl_I, -1);
        deviceStateValues.put(AcpHandler.AttributeName.BatCond_I, -1);
        deviceStateValues.put(AcpHandler.AttributeName.BeamBlk_B, false);
        deviceStateValues.put(AcpHandler.AttributeName.UOpDis_B, false);

    }

    /**
     * Builds one record per cell, in the same order, with arguments in the same order as the
     * constructor call in fromJSON. The type is stored as the text of mDeviceType, and a null type
     * becomes "null". An empty input gives an empty list.
     */
    public static List<HomeDeviceLocalData> createHomeDeviceLocalData(List<CellData> cellDatas) {
        List<HomeDeviceLocalData> homeDeviceLocalDatas = new ArrayList<>();
        for (CellData data : cellDatas) {
            homeDeviceLocalDatas.add(new HomeDeviceLocalData(
                    data.getDeviceId(),
                    data.mFriendlyName,
                    data.mGroup,
                    data.mPosition,
                    String.valueOf(data.mDeviceType),
                    data.mShow,
                    data.mReceiveNotification,
                    data.mFavorite,
                    data.mTimeOpen,
                    data.mTimeClose,
                    data.mTimeClosePulse,
                    data.mTimeLight,
                    data.mGeofenceStatus,
                    data.mGeofenceCloseGarageOnLeave,
                    data.mGeofenceOpenGarageOnArrival,
                    data.mGeofenceAskWhenActivating,
                    data.mAutoEvents,
                    data.getCellViewState(),
                    data.getDeviceStateValues()
                    ));

        }
        return homeDeviceLocalDatas;
    }

    /**
     * The nested holder class is initialised on the first getInstance call, and JVM class
     * initialisation creates INSTANCE exactly once.
     */
    private static class SingletonHolder {
        private static final DeviceManager INSTANCE = new DeviceManager();
    }

    public static DeviceManager getInstance() {
        return DeviceManager.SingletonHolder.INSTANCE;
    }

    private DeviceManager() {
    }

    public void addDiscoveredDevice(Profile profile) {
        this.discoveredDevices.add(profile);
    }

    public List<Profile> getDiscoveredDevices() {
        return this.discoveredDevices;
    }

    public void clearDiscoveredDevices() {
        this.discoveredDevices.clear();
    }

    public void clear() {
        this.homeDevicesBySite.clear();
    }

    /**
     * Finds the subDeviceIndex-th record, counting from zero, whose guid equals deviceId ignoring
     * case. Null records and null guids are skipped. Example: for guids A, B, A, index 1 for A
     * first meets A and counts down to 0, skips B, then returns the second A. A negative index, or
     * one past the number of matches, gives null, as does an unknown site.
     */
    public HomeDeviceLocalData getHomeDeviceLocal(String siteId, String deviceId, int subDeviceIndex) {
        List<HomeDeviceLocalData> homeDeviceLocalDatas = homeDevicesBySite.get(siteId);
        if (homeDeviceLocalDatas == null) return null;

        for (HomeDeviceLocalData homeDeviceLocalData : homeDeviceLocalDatas) {
            if (homeDeviceLocalData == null) continue;
            if (homeDeviceLocalData.getGuid() != null && homeDeviceLocalData.getGuid().equalsIgnoreCase(deviceId)) {
                if (subDeviceIndex < 0) continue;
                if (subDeviceIndex == 0) {
                    return homeDeviceLocalData;
                }
                subDeviceIndex--;
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers can change it without touching the stored one. An unknown
     * site gives an empty list, and null records are skipped.
     */
    public List<HomeDeviceLocalData> getFavoriteHomeDevice(String siteId) {
        List<HomeDeviceLocalData> homeDeviceLocalDatas = homeDevicesBySite.get(siteId);
        List<HomeDeviceLocalData> favHomeDeviceLocalDatas = new ArrayList<>();
        if (homeDeviceLocalDatas == null) return favHomeDeviceLocalDatas;

        for (HomeDeviceLocalData homeDeviceLocalData : homeDeviceLocalDatas) {
            if (homeDeviceLocalData == null) continue;
            if (homeDeviceLocalData.isFavorite()) {
                favHomeDeviceLocalDatas.add(homeDeviceLocalData);
            }
        }
        return favHomeDeviceLocalDatas;
    }

    /**
     * Gives the highest group number among visible records plus one, not the number of distinct
     * groups. For example, visible groups 0 and 3 give 4. Hidden records do not count, and if no
     * visible record has a group of 0 or more, the result is 0.
     */
    public int getNumGroup(String siteId) {
        List<HomeDeviceLocalData> homeDeviceLocalDatas = homeDevicesBySite.get(siteId);
        if (homeDeviceLocalDatas == null) return 0;
        int maxGroup = -1;
        for (HomeDeviceLocalData homeDeviceLocalData : homeDeviceLocalDatas) {
            if (!homeDeviceLocalData.isShow()) continue;
            if (homeDeviceLocalData.getGroup() > maxGroup) {
                maxGroup = homeDeviceLocalData.getGroup();
            }

        }
        return maxGroup >= 0 ? maxGroup + 1 : 0;
    }

    /**
     * Counts records whose group equals lastGroup, hidden ones included, unlike getNumGroup. A
     * negative lastGroup or an unknown site gives 0.
     */
    public int getLastGroupSize(String siteId, int lastGroup) {
        List<HomeDeviceLocalData> homeDeviceLocalDatas = homeDevicesBySite.get(siteId);
        if (homeDeviceLocalDatas == null) return 0;
        int lastGroupSize = 0;
        if (lastGroup < 0) return lastGroupSize;
        for (HomeDeviceLocalData homeDeviceLocalData : homeDeviceLocalDatas) {
            if (homeDeviceLocalData.getGroup() == lastGroup) {
                lastGroupSize++;
            }
        }
        return lastGroupSize;
    }

    /**
     * Treats a site as arranged when it has exactly one record, or when any record has a group or
     * position above 0. With two or more records all at group 0 and position 0, it gives false. An
     * empty list or an unknown site also gives false.
     */
    public boolean hasSetGroupAndPosition(String siteId) {
        List<HomeDeviceLocalData> homeDeviceLocalDatas = homeDevicesBySite.get(siteId);
        if (homeDeviceLocalDatas == null) return false;
        if (homeDeviceLocalDatas.size() == 1) return true;
        for (HomeDeviceLocalData homeDeviceLocalData : homeDeviceLocalDatas) {
            if (homeDeviceLocalData.getGroup() > 0 || homeDeviceLocalData.getPosition() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored list itself, or null for an unknown site, so changes made by the caller
     * change the shared state.
     */
    public List<HomeDeviceLocalData> getHomeDevices(String siteId) {
        return homeDevicesBySite.get(siteId);
    }


    /**
     * Stores the given list reference, replacing whatever was stored for that site.
     */
    public void setHomeDeviceLocalData(String siteId, List<HomeDeviceLocalData> homeDeviceLocalDatas) {
        homeDevicesBySite.put(siteId, homeDeviceLocalDatas);
    }

    public void removeHomeDeviceLocalData(String siteId) {
        if (homeDevicesBySite.containsKey(siteId)) {
            homeDevicesBySite.remove(siteId);
        }
    }

    /**
     * Reads the "local_device_data" column of the row the cursor currently points at; it does not
     * move the cursor. A null or empty value leaves the map unchanged, and that includes the ""
     * written by toJSONString for an empty list.
     */
    public void createHomeDeviceLocalDataFromCursor(final Cursor cursor) {
        if (cursor == null) {
            Log.d(TAG, "createHomeDeviceLocalDataFromCursor: cursor is null.");
            return;
        }
        // Get StringData
        String homeDevicesByTextArray = cursor.getString(cursor.getColumnIndex("local_device_data"));
        if (TextUtils.isEmpty(homeDevicesByTextArray)) {
            Log.d(TAG, "createHomeDeviceLocalDataFromCursor: homeDeviceLocalData is empty.");
            return;
        }
        // Set to Map object
        fromJSON(homeDevicesByTextArray);
    }

    /**
     * Expects {"siteId": ..., "subDevices": [...]}. In each element, deviceId, friendlyName,
     * group, position, show, enableNotification, autoEvents and deviceStateValues are required,
     * and the other keys fall back to defaults. A missing type becomes GARAGE, not UNKNOWN. A
     * JSONException here abandons the whole document, while errors inside the auto-event and
     * device-state parsers only shorten those parts.
     */
    public void fromJSON(String jsonStr) {
        Log.d(TAG, "fromJSON: " + jsonStr);
        try {
            List<HomeDeviceLocalData> homeDeviceLocalDatas = new ArrayList<>();
            JSONObject json = new JSONObject(jsonStr);
            String siteId = json.getString("siteId");

            // read the subDevices array
            JSONArray jsonarray = json.getJSONArray("subDevices");

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = (JSONObject) jsonarray.get(i);
                // falls back to DEFAULT if cellState is missing or not a valid state
                CellView.State state;
                try {
                    state = CellView.State.valueOf(jsonobject.optString("cellState", CellView.State.DEFAULT.name()));
                } catch (Exception e) {
                    state = CellView.State.DEFAULT;
                }

                HomeDeviceLocalData homeDeviceLocal = new HomeDeviceLocalData(
                        jsonobject.getString("deviceId"),
                        jsonobject.getString("friendlyName"),
                        jsonobject.getInt("group"),
                        jsonobject.getInt("position"),
                        jsonobject.optString("type", CellView.DeviceType.GARAGE.name()),
                        jsonobject.getBoolean("show"),
                        jsonobject.getBoolean("enableNotification"),
                        jsonobject.optBoolean("favorite", false),
                        jsonobject.optInt("timeOpen", DeviceManager.DEFAULT_TIME_OPEN),
                        jsonobject.optInt("timeClose", DeviceManager.DEFAULT_TIME_CLOSE),
                        jsonobject.optInt("timeClosePulse", DeviceManager.DEFAULT_TIME_CLOSE_PULSE),
                        jsonobject.optInt("timeLight", DeviceManager.DEFAULT_TIME_LIGHT),
                        jsonobject.optBoolean("GeofenceStatus", false),
                        jsonobject.optBoolean("GeofenceCloseGarageOnLeave", false),
                        jsonobject.optBoolean("GeofenceOpenGarageOnArrival", false),
                        jsonobject.optBoolean("GeofenceAskWhenActivating", false),
                        parseAutoEvents(jsonobject.getJSONArray("autoEvents")),
                        state, // cell view state
                        parseDeviceStateValues(jsonobject.getJSONObject("deviceStateValues"))
                );
                // update device state
                homeDeviceLocal.updateCellState();

                homeDeviceLocalDatas.add(homeDeviceLocal);
            }

            // The site's list is replaced only after every element has parsed. A failure part way
            // through leaves the earlier list for that site in place, and other sites are never
            // touched.
            homeDevicesBySite.put(siteId, homeDeviceLocalDatas);
        } catch (JSONException e) {
            Log.e(TAG, "fromJSON: Error creating json object");
        }

    }

    /**
     * Writes each event under the same three keys parseAutoEvents reads, so the two must change
     * together. An empty list gives an empty array.
     */
    private JSONArray autoEventsToJson(ArrayList<CellData.AutoEvent> AutoEventsArray) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < AutoEventsArray.size(); i++) {
                JSONObject jsonautoevent1 = new JSONObject();
                jsonautoevent1.put("eventTime", AutoEventsArray.get(i).event_time);
                jsonautoevent1.put("eventDevice", AutoEventsArray.get(i).event_device);
                jsonautoevent1.put("eventAction", AutoEventsArray.get(i).event_action);
                jsonArray.put(jsonautoevent1);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setAutoEventValuesToJSON: Error creating json object");
        }
        return jsonArray;
    }

    /**
     * Each lookup of a missing attribute gives null, and JSONObject.put with a null value leaves
     * the key out, so only the attributes present in the map are written.
     */
    private JSONObject deviceStateValuesToJson(Map<AcpHandler.AttributeName, Object> jsonMap) {
        JSONObject jsonDeviceState = new JSONObject();
        try {
            jsonDeviceState.put(AcpHandler.AttributeName.Unknown.name(), jsonMap.get(AcpHandler.AttributeName.Unknown));
            jsonDeviceState.put(AcpHandler.AttributeName.Open_B.name(), jsonMap.get(AcpHandler.AttributeName.Open_B));
            jsonDeviceState.put(AcpHandler.AttributeName.Open_P.name(), jsonMap.get(AcpHandler.AttributeName.Open_P));
            jsonDeviceState.put(AcpHandler.AttributeName.Opening_P.name(), jsonMap.get(AcpHandler.AttributeName.Opening_P));
            jsonDeviceState.put(AcpHandler.AttributeName.Closing_P.name(), jsonMap.get(AcpHandler.AttributeName.Closing_P));
            jsonDeviceState.put(AcpHandler.AttributeName.Fault_I.name(), jsonMap.get(AcpHandler.AttributeName.Fault_I));
            jsonDeviceState.put(AcpHandler.AttributeName.On_B.name(), jsonMap.get(AcpHandler.AttributeName.On_B));
            jsonDeviceState.put(AcpHandler.AttributeName.On_P.name(), jsonMap.get(AcpHandler.AttributeName.On_P));
            jsonDeviceState.put(AcpHandler.AttributeName.VcnMode_B.name(), jsonMap.get(AcpHandler.AttributeName.VcnMode_B));
            jsonDeviceState.put(AcpHandler.AttributeName.LastObs_I.name(), jsonMap.get(AcpHandler.AttributeName.LastObs_I));
            jsonDeviceState.put(AcpHandler.AttributeName.ACDisc_B.name(), jsonMap.get(AcpHandler.AttributeName.ACDisc_B));
            jsonDeviceState.put(AcpHandler.AttributeName.BatChrg_B.name(), jsonMap.get(AcpHandler.AttributeName.BatChrg_B));
            jsonDeviceState.put(AcpHandler.AttributeName.BatLvl_I.name(), jsonMap.get(AcpHandler.AttributeName.BatLvl_I));
            jsonDeviceState.put(AcpHandler.AttributeName.BatCond_I.name(), jsonMap.get(AcpHandler.AttributeName.BatCond_I));
            jsonDeviceState.put(AcpHandler.AttributeName.BeamBlk_B.name(), jsonMap.get(AcpHandler.AttributeName.BeamBlk_B));
            jsonDeviceState.put(AcpHandler.AttributeName.UOpDis_B.name(), jsonMap.get(AcpHandler.AttributeName.UOpDis_B));

        } catch (JSONException e) {
            Log.e(TAG, "setDeviceStateValuesToJSON: Error creating json object");
            return jsonDeviceState;
        }
        return jsonDeviceState;
    }

    /**
     * Gives "" for a null or empty list, null if building the JSON fails, and otherwise the layout
     * fromJSON reads. The siteId comes from the argument, not from the records. The type is
     * written with name(), and cellState is read back by State.valueOf, with DEFAULT used if the
     * text does not match. The deviceStateValues key is left out when a record's map is null.
     */
    public String toJSONString(String siteId, List<HomeDeviceLocalData> homeDeviceLocalDataList) {
        if (homeDeviceLocalDataList == null || homeDeviceLocalDataList.size() == 0) return "";
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (HomeDeviceLocalData data : homeDeviceLocalDataList) {
                JSONObject jsonobject1 = new JSONObject();
                jsonobject1.put("deviceId", data.getGuid());
                jsonobject1.put("friendlyName", data.getFriendName());
                jsonobject1.put("group", data.getGroup());
                jsonobject1.put("position", data.getPosition());
                jsonobject1.put("type", data.getType().name());
                jsonobject1.put("show", data.isShow());
                jsonobject1.put("enableNotification", data.isEnableNotification());
                jsonobject1.put("favorite", data.isFavorite());
                jsonobject1.put("timeOpen", data.getTimeOpen());
                jsonobject1.put("timeClose", data.getTimeClose());
                jsonobject1.put("timeClosePulse", data.getTimeClosePulse());
                jsonobject1.put("timeLight", data.getTimeLight());
                jsonobject1.put("GeofenceStatus", data.getGeofenceStatus());
                jsonobject1.put("GeofenceCloseGarageOnLeave", data.isGeofenceCloseGarageOnLeave());
                jsonobject1.put("GeofenceOpenGarageOnArrival", data.isGeofenceOpenGarageOnArrival());
                jsonobject1.put("GeofenceAskWhenActivating", data.isGeofenceAskWhenActivating());

                jsonobject1.put("cellState", data.getCellState());

                // set DeviceState values
                Map<AcpHandler.AttributeName, Object> deviceStateValues = data.getDeviceStateValues();
                if (deviceStateValues != null)
                    jsonobject1.put("deviceStateValues", deviceStateValuesToJson(deviceStateValues));

                // set AutoEvent values
                jsonobject1.put("autoEvents", autoEventsToJson(data.mAutoEvents));

                jsonArray.put(jsonobject1);
            }
            json.put("siteId", siteId);
            json.put("subDevices", jsonArray);
        } catch (JSONException e) {
            Log.e(TAG, "toJSONString: Error creating json object");
            return null;

        }
        return json.toString();
    }

    /**
     * Main devices are the garage type plus the three gate types, so a type passes this test
     * exactly when isGdo or isGate is true.
     */
    public static boolean isMainDevice(CellView.DeviceType deviceType) {
        return deviceType == CellView.DeviceType.GARAGE
                || deviceType == CellView.DeviceType.GATE
                || deviceType == CellView.DeviceType.SWING_GATE
                || deviceType == CellView.DeviceType.DUAL_SWING_GATE;
    }

    /**
     * The same gate types as isMainDevice, without GARAGE.
     */
    public static boolean isGate(CellView.DeviceType deviceType) {
        return deviceType == CellView.DeviceType.GATE
                || deviceType == CellView.DeviceType.SWING_GATE
                || deviceType == CellView.DeviceType.DUAL_SWING_GATE;
    }

    public static boolean isGdo(CellView.DeviceType deviceType) {
        return deviceType == CellView.DeviceType.GARAGE;
    }

    /**
     * Light, outlet and both aux types form this family. No type here is a main device, and
     * UNKNOWN belongs to neither family. From tags alone, assignDefaultHomeDeviceLocalData
     * produces only LIGHT and AUX_DUAL_SWING in this family.
     */
    public static boolean isConnectedDevice(CellView.DeviceType deviceType) {
        return deviceType == CellView.DeviceType.LIGHT
                || deviceType == CellView.DeviceType.OUTLET
                || deviceType == CellView.DeviceType.AUX_SWING
                || deviceType == CellView.DeviceType.AUX_DUAL_SWING;
    }


    /**
     * LIGHT is also counted by isConnectedDevice, so this test picks out one member of that
     * family.
     */
    public static boolean isLight(CellView.DeviceType deviceType) {
        return deviceType == CellView.DeviceType.LIGHT;
    }
}
