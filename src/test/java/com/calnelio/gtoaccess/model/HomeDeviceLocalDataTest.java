/*
 * Round-trips a site's cell records through DeviceManager's JSON form. Two records with different
 * settings are serialized with toJSONString under the site id, loaded back with fromJSON, and
 * compared field by field. One record carries a full attribute map and one automatic event, and
 * the other carries an empty event list and a copy of the same map, so both shapes go through the
 * parser. The After method clears the DeviceManager singleton so the loaded records do not leak
 * into other tests.
 */
package com.calnelio.gtoaccess.model;

import android.app.Application;
import static org.junit.Assert.assertEquals;

import api.callback.AcpHandler.AttributeName;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A site's local cell records survive their JSON form in the local database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeDeviceLocalDataTest {
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";

    @After
    public void forget() {
        DeviceManager.getInstance().clear();
    }

    @Test
    public void recordsComeBackFromTheirJson() {
        // Integer attributes start at -1 and boolean ones at false, and Unknown maps to
        // JSONObject.NULL, so a JSON null value is serialized as well.
        Map<AttributeName, Object> open = new EnumMap<>(AttributeName.class);
        for (AttributeName name : new AttributeName[] {AttributeName.Open_P, AttributeName.Opening_P, AttributeName.Closing_P,
            AttributeName.Fault_I, AttributeName.On_P, AttributeName.LastObs_I, AttributeName.BatLvl_I, AttributeName.BatCond_I}) {
            open.put(name, -1);
        }
        for (AttributeName name : new AttributeName[] {AttributeName.Open_B, AttributeName.On_B, AttributeName.VcnMode_B,
            AttributeName.ACDisc_B, AttributeName.BatChrg_B, AttributeName.BeamBlk_B, AttributeName.UOpDis_B}) {
            open.put(name, false);
        }
        open.put(AttributeName.Unknown, JSONObject.NULL);
        // Overriding Open_B and Open_P after the defaults gives an open door. The copied map of
        // the second record is made after these puts, so both records carry Open_P 100.
        open.put(AttributeName.Open_B, true);
        open.put(AttributeName.Open_P, 100);
        CellData.AutoEvent closeAtNight = new CellData.AutoEvent();
        closeAtNight.event_time = "22:00";
        closeAtNight.event_device = 0;
        closeAtNight.event_action = 1;
        ArrayList<CellData.AutoEvent> events = new ArrayList<>(List.of(closeAtNight));
        // The two records differ in almost every flag, time and cell state, so a field that is
        // lost or mixed up in either direction changes the comparison.
        List<HomeDeviceLocalData> records = List.of(
                new HomeDeviceLocalData("G", "Garage", 1, 2, "GARAGE", true, false, true, 9000, 14000, 4000, 300,
                        true, true, false, true, events, CellView.State.DEFAULT_OPEN_OR_ON, open),
                new HomeDeviceLocalData("S", "", 0, 0, "SWING_GATE", false, true, false, 10000, 15000, 5000, 250,
                        false, false, true, false, new ArrayList<>(), CellView.State.DEFAULT_CLOSE_OR_OFF, new EnumMap<>(open)));

        // toJSONString and fromJSON run back to back on the same singleton, and getHomeDevices
        // then returns the loaded records for the site; the loop below assumes their order is
        // kept.
        DeviceManager.getInstance().fromJSON(DeviceManager.getInstance().toJSONString(HOME, records));

        List<HomeDeviceLocalData> read = DeviceManager.getInstance().getHomeDevices(HOME);
        assertEquals(2, read.size());
        for (int i = 0; i < 2; i++) {
            HomeDeviceLocalData was = records.get(i), is = read.get(i);
            // Joining every scalar getter into one string per record lets a single assertion cover
            // them all, and a failure shows both records side by side.
            assertEquals(was.getGuid() + was.getFriendName() + was.getGroup() + was.getPosition() + was.getType() + was.isShow()
                    + was.isEnableNotification() + was.isFavorite() + was.getTimeOpen() + was.getTimeClose()
                    + was.getTimeClosePulse() + was.getTimeLight() + was.getGeofenceStatus() + was.isGeofenceCloseGarageOnLeave()
                    + was.isGeofenceOpenGarageOnArrival() + was.isGeofenceAskWhenActivating() + was.getCellState(),
                    is.getGuid() + is.getFriendName() + is.getGroup() + is.getPosition() + is.getType() + is.isShow()
                    + is.isEnableNotification() + is.isFavorite() + is.getTimeOpen() + is.getTimeClose()
                    + is.getTimeClosePulse() + is.getTimeLight() + is.getGeofenceStatus() + is.isGeofenceCloseGarageOnLeave()
                    + is.isGeofenceOpenGarageOnArrival() + is.isGeofenceAskWhenActivating() + is.getCellState());
            // Only Open_P is compared from the attribute map, as a sample of the map's values.
            assertEquals(was.getDeviceStateValues().get(AttributeName.Open_P), is.getDeviceStateValues().get(AttributeName.Open_P));
        }
        // The automatic event is checked only on the first record, since that is the only one that
        // has an event.
        assertEquals("22:00", read.get(0).mAutoEvents.get(0).event_time);
        assertEquals(1, read.get(0).mAutoEvents.get(0).event_action);
    }
}
