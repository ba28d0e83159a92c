/*
 * Passes device-state updates from the ACP protocol to every registered listener. Unless some
 * listener was added with false, it then applies each sub-device's new attributes to the matching
 * cell of the site. The single instance hands itself to the protocol's performAction when
 * getInstance is first called. The listener map is guarded by its own lock, and each dispatch
 * iterates a snapshot copy, so callbacks can add or remove listeners without a
 * ConcurrentModificationException.
 */
package com.calnelio.gtoaccess.manager;

import android.util.Log;

import api.callback.AcpHandler;
import api.callback.ChannelRegistry;
import api.callback.DeviceStateListener;

import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.notification.MessageHandler;
import com.calnelio.gtoaccess.view.CellData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessControlManager implements DeviceStateListener
{
    /**
     * The value is the enabled flag from addListener. A single false entry turns off the default
     * cell update in deviceState for every update.
     */
    private final Map<DeviceStateListener, Boolean> listeners = new HashMap<DeviceStateListener, Boolean>();

    private AccessControlManager() {
        ChannelRegistry.getAcpProtocol().performAction(this);
    }

    public static AccessControlManager getInstance() {
        return AccessControlManager.InstanceHolder.INSTANCE;
    }

    /**
     * The holder class delays construction, and so the protocol hookup, until getInstance is first
     * called. Class initialization makes this thread-safe without explicit locking.
     */
    private static class InstanceHolder
    {
        private static final AccessControlManager INSTANCE = new AccessControlManager();
    }

    public void addListener(DeviceStateListener listener, boolean enabled)
    {
        synchronized (listeners) {
            // Duplicates are ignored, so re-adding a listener keeps its original flag. To change
            // the flag, remove the listener and add it again.
            if(!this.listeners.containsKey(listener)) this.listeners.put(listener, enabled);
        }
    }

    private Map<DeviceStateListener, Boolean> copyListeners()
    {
        synchronized (listeners) {
            return new HashMap<DeviceStateListener, Boolean>(listeners);
        }
    }

    public void removeListener(DeviceStateListener listener)
    {
        synchronized (listeners) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public void deviceState(String siteId, String deviceId, long esn, AcpHandler.DeviceStateType deviceStateType, HashMap<String, List<AcpHandler.DeviceAttribute>> subDeviceStates) {
        CellData cellData = null;
        // siteId is read here, so it must not be null. An esn of zero is left out of the log line.
        Log.d("AccessControlManager", "deviceState: Device " + deviceId + " in site " + (siteId.length() > 0 ? siteId : "<none>") + (esn != 0 ? " ESN: " + esn : ""));
        Log.d("AccessControlManager", "DeviceStateCallbackType: " + deviceStateType);
        for(String subDevice : subDeviceStates.keySet())
        {
            Log.d("AccessControlManager", "  " + subDevice + ": " + subDeviceStates.get(subDevice));
        }

        Site site = SiteManager.getInstance().getSite(siteId);

        // Updates for unknown sites stop here, before listeners or MessageHandler see them.
        if (site == null)
        {
            Log.d("AccessControlManager","deviceState: Received device update for device " + deviceId
                            + " for a site we do not know about. siteID: '" + siteId + "'");
            return;
        }
        // Iterates a copy, so a listener may call addListener or removeListener from inside its
        // callback.
        for (DeviceStateListener listener : copyListeners().keySet())
        {
            listener.deviceState(siteId, deviceId, esn, deviceStateType, subDeviceStates);
        }
        MessageHandler.getInstance().receivedNewsOfDeviceEvent(siteId, deviceId, esn);

        // the default handling only runs when no listener has opted out of it
        if (!copyListeners().containsValue(false))
        {
            // The check above takes a fresh snapshot. A listener that registered with false during
            // the callbacks already suppresses this loop.
            for(Map.Entry<String, List<AcpHandler.DeviceAttribute>> entry : subDeviceStates.entrySet()) {
                String key = entry.getKey();
                // Looks up the cell by device and sub-device key. Keys with no cell are logged and
                // skipped; the rest get the attributes applied before updateCell redraws them.
                cellData = site.getCellData(deviceId, key);
                if (cellData == null) {
                    Log.d("AccessControlManager", "deviceState: No cellData for " + deviceId + " sub-device: " + key);
                } else {
                    Log.d("AccessControlManager", "deviceState: Applying default handler for cellData " + deviceId + " sub-device: " + key);
                    cellData.applyDeviceStateUpdate(entry.getValue(), deviceStateType);
                    cellData.updateCell();
                }
            }
        }
    }
}
