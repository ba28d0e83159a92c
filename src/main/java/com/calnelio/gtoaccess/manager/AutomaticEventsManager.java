/*
 * Closes a device automatically after a per-device idle period. setAutomaticEventsStatus enables a
 * device, updateIdleTime stores its timeout in milliseconds, and startIdleTimer schedules a
 * one-shot Timer that sends Close to the device's GDO sub-device over the ACP protocol. The calls
 * must come in that order, because each later step is skipped while the device is disabled or has
 * no timeout.
 */
package com.calnelio.gtoaccess.manager;

import api.callback.AcpHandler;
import api.callback.ChannelRegistry;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AutomaticEventsManager {
    private HashMap<String,Boolean> eventsEnabled = new HashMap<>();

    private AutomaticEventsManager(){}

    public static AutomaticEventsManager getInstance() {
        return AutomaticEventsManager.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder
    {
        private static final AutomaticEventsManager INSTANCE = new AutomaticEventsManager();
    }

    public void setAutomaticEventsStatus(String device,boolean status){
        eventsEnabled.put(device,status);
    }

    long secondMillis = 1000;
    long minuteMillis = secondMillis*60;

    HashMap<String, Long> idleTimeouts = new HashMap<>();
    HashMap<String, Timer> idleTimers = new HashMap<>();

    public void startIdleTimer(final String deviceId) {
        Timer currentTimer =  idleTimers.get(deviceId);

        // Any pending timer for the device is cancelled first, so the close fires one full timeout
        // after the latest call.
        if(idleTimeouts.get(deviceId) != null && eventsEnabled.get(deviceId) != null && eventsEnabled.get(deviceId)) {
            if(currentTimer != null){
                currentTimer.cancel();
            }
            Timer t = new Timer();
            t.schedule(new TimerTask()  {
                @Override
                public void run() {
                    ChannelRegistry.getAcpProtocol().operateDevice(deviceId, "GDO", AcpHandler.DeviceAction.Close, 2);

                }
            }, idleTimeouts.get(deviceId));
            idleTimers.put(deviceId,t);

        }
    }

    public void updateIdleTime(String idleTimeoutString, String device){

        // Expects exactly two space-separated tokens with the count first. For example, "5
        // minutes" gives 5 × 60000 = 300000 ms. The second token is ignored, and any other shape
        // or a non-numeric count leaves the old timeout in place.
        String arr[] = idleTimeoutString.split(" ");
        if(arr.length == 2){
            try {
                int idleTime = Integer.parseInt(arr[0]);
                if(eventsEnabled.get(device) != null && eventsEnabled.get(device)) {
                    // Stored only while the device is enabled, so a timeout sent before
                    // setAutomaticEventsStatus(true) is dropped.
                    idleTimeouts.put(device, idleTime * minuteMillis);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
