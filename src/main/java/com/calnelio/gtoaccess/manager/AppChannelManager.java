/*
 * Relays every DeviceListener callback of the CMP protocol to registered listeners and adds
 * app-level handling for a few of them. The single instance is built on the first getInstance call
 * and adds itself as a device listener to the protocol; each callback logs, then forwards to a
 * snapshot of the listeners. When the backend channel opens while a user is logged in and the app
 * is in the foreground, it requests state for every site's devices. A welcome for the logged-in
 * user updates the site database. A goodbye, unless some listener registered as non-persistent,
 * may log out, clear credentials and return the user to the welcome screen; lastGoodbyeReason
 * carries the reason from handleReceivedGoodbye to returnToWelcomePageIfNecessary.
 */
package com.calnelio.gtoaccess.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import api.callback.AccessPointInfo;
import api.callback.ChannelRegistry;
import api.callback.DeviceListener;

import com.calnelio.gtoaccess.activity.WelcomeActivity;
import com.calnelio.gtoaccess.application.GtoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppChannelManager implements DeviceListener
{
    /**
     * The value is the persistent flag. Any false entry stops goodbye from calling
     * handleReceivedGoodbye.
     */
    private final Map<DeviceListener, Boolean> listeners = new HashMap<DeviceListener, Boolean>();
    /**
     * Static, so a pending reason stays stored until returnToWelcomePageIfNecessary consumes it
     * and resets it to None.
     */
    private static DeviceListener.DisconnectReason lastGoodbyeReason = DeviceListener.DisconnectReason.None;

    private AppChannelManager()
    {
        ChannelRegistry.getCmpProtocol().addDeviceListener(this);
    }

    public static AppChannelManager getInstance() {
        return AppChannelManager.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder
    {
        private static final AppChannelManager INSTANCE = new AppChannelManager();
    }

    public void addListener(DeviceListener listener) {
        // A listener added without a flag counts as persistent, so it leaves the default goodbye
        // handling on.
        addListener(listener, true);
    }

    public void addListener(DeviceListener listener, boolean persistent)
    {
        synchronized (listeners) {
            // An existing listener keeps its first flag; re-adding it with a different flag has no
            // effect.
            if(!this.listeners.containsKey(listener)) this.listeners.put(listener, persistent);
        }
    }

    public void removeListener(DeviceListener listener)
    {
        synchronized (listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Both copies are taken under the lock and used after it is released. Callbacks therefore run
     * without holding the lock, and listeners can unregister during a dispatch.
     */
    private List<DeviceListener> listenersList()
    {
        synchronized (listeners) {
            return new ArrayList<DeviceListener>(listeners.keySet());
        }
    }


    private Map<DeviceListener, Boolean> copyListeners()
    {
        synchronized (this.listeners) {
            return new HashMap<DeviceListener, Boolean>(this.listeners);
        }
    }


    @Override
    public void backendChannelStateChanged(ChannelState channelState, String detail) {
        Log.d("AppChannelManager", "backendChannelStateChanged: " + channelState + " " + detail);
        // Listeners are told first. The site refresh follows only for Open with a logged-in user
        // and the app in the foreground; every other state just returns.
        for (DeviceListener listener : listenersList()) listener.backendChannelStateChanged(channelState, detail);
        if (GtoApplication.isLoggedIn() && GtoApplication.isAppInForeground()) {
            switch (channelState) {
                case Open:
                    requestStateForAllSites();
                    return;
                default:
                    return;
            }
        }
    }

    private void requestStateForAllSites() {
        for(String id : SiteManager.getInstance().getSiteIds()) {
            // getSite's result is used without a null check, so every id from getSiteIds must
            // resolve to a site.
            SiteManager.getInstance().getSite(id).requestStateForAllDevicesInSite();
        }
    }

    @Override
    public void deviceAccessPointInfo(String deviceId, List<AccessPointInfo> accessPoints) {
        Log.d("AppChannelManager", "deviceAccessPointInfo: device " + deviceId + " can see the following networks:");
        Iterator<AccessPointInfo> it = accessPoints.iterator();
        while (it.hasNext()) {
            Log.d("AppChannelManager", "  "+ it.next());
        }
        for (DeviceListener listener : listenersList()) listener.deviceAccessPointInfo(deviceId, accessPoints);
    }

    @Override
    public void deviceChannelStateChanged(String deviceId, ChannelState channelState, String detail) {
        // detail must be non-null because its length is read; an empty detail drops the colon
        // suffix.
        Log.d("AppChannelManager", "Device (" + deviceId + ") channel: " + channelState + (detail.length() == 0 ? "" : ": " + detail));
        for (DeviceListener listener : listenersList()) {
            listener.deviceChannelStateChanged(deviceId, channelState, detail);
        }
    }

    @Override
    public void deviceFoundForProvisioning(String deviceId, String profileId, String siteId, List<AccessPointInfo> accessPoints) {
        Log.d("AppChannelManager", "deviceFoundForProvisioning: " + deviceId + " profile ID: " + profileId + " member of site: " + (siteId.length() == 0 ? "<none>" : siteId) +
                " access points: " + accessPoints);
        for (DeviceListener listener : listenersList()) listener.deviceFoundForProvisioning(deviceId, profileId, siteId, accessPoints);
    }

    @Override
    public void deviceNotFoundForProvisioning() {
        Log.d("AppChannelManager", "deviceNotFoundForProvisioning");
        for (DeviceListener listener : listenersList()) listener.deviceNotFoundForProvisioning();
    }

    @Override
    public void deviceOffline(String deviceId, ResetReason resetReason) {
        Log.d("AppChannelManager", "deviceOffline: (" + resetReason + "): " + deviceId);
        for (DeviceListener listener : listenersList()) {
            listener.deviceOffline(deviceId, resetReason);
        }
    }

    @Override
    public void deviceProvisionResult(String deviceId, String siteId) {
        Log.d("AppChannelManager", "deviceProvisionResult: device " + deviceId + " in site " + siteId);
        for (DeviceListener listener : listenersList()) listener.deviceProvisionResult(deviceId, siteId);
    }

    @Override
    public void deviceProvisioningResult(boolean attemptingConnection, String detail) {
        Log.d("AppChannelManager", "deviceProvisioningResult: device " + (attemptingConnection ? "is" : "is not") + " attempting connection to the given AP");
        for (DeviceListener listener : listenersList()) listener.deviceProvisioningResult(attemptingConnection, detail);
    }

    @Override
    public void deviceRespondedToProbe(String deviceId, String deviceInfo, boolean siteMember, OtaState otaState) {
        Log.d("AppChannelManager", "Received probe response from: " + deviceId + " / " + deviceInfo + " site member: " + siteMember + " OTA state: " + otaState);
        for (DeviceListener listener : listenersList()) listener.deviceRespondedToProbe(deviceId, deviceInfo, siteMember, otaState);
    }

    @Override
    public void goodbye(DisconnectReason disconnectReason) {
        Log.d("AppChannelManager", "goodbye: " + disconnectReason);
        for (DeviceListener listener : listenersList()) listener.goodbye(disconnectReason);
        // A fresh snapshot is taken after dispatch, so a listener that registered itself as
        // non-persistent during its goodbye callback already suppresses the default handling.
        if(!copyListeners().containsValue(false)) handleReceivedGoodbye(disconnectReason);
    }

    @Override
    public void networkConnectivityChanged(ChannelRegistry.NetworkType networkType, String ssid) {
        Log.d("AppChannelManager", "networkConnectivityChanged: now " + networkType + (networkType == ChannelRegistry.NetworkType.WiFi ? " SSID: " + ssid : ""));
        for (DeviceListener listener : listenersList()) listener.networkConnectivityChanged(networkType,ssid);
    }

    @Override
    public void notificationRegistrationTokenStatus(String service, String token, String status) {
        Log.d("AppChannelManager", "notificationRegistrationTokenStatus(" + service + "," + token + ") = " + status);
        for (DeviceListener listener : listenersList()) listener.notificationRegistrationTokenStatus(service, token, status);
    }

    @Override
    public void userWelcomedToBackend(String userName, String userId, boolean emailConfirmed, List<String> siteIds, List<String> siteNames, List<Long> siteOrders) {
        Log.d("AppChannelManager", "User " + userName + " (" + userId + ") welcomed, email " + (emailConfirmed ? "confirmed" : "not confirmed") + ", member of " + siteIds.size() + " sites");
        // siteNames and siteOrders are indexed by position in siteIds, so the three lists are
        // parallel and must be at least as long as siteIds.
        for (int i = 0; i < siteIds.size(); i++)
            Log.d("AppChannelManager", "  Site " + siteIds.get(i) + " \"" + siteNames.get(i) + "\" " + siteOrders.get(i));
        for (DeviceListener listener : listenersList()) listener.userWelcomedToBackend(userName, userId, emailConfirmed, siteIds, siteNames, siteOrders);
        // The stored user id is compared without regard to case. Welcomes for any other user are
        // only forwarded and never written to the database.
        if (userId.equalsIgnoreCase(GtoApplication.getLoggedInUserId())) {
            Log.d("AppChannelManager", "User logged in.  Calling into updateDatabaseFromCMPWelcomeMessage");
            SiteManager.getInstance().updateDatabaseFromCMPWelcomeMessage(userId, siteIds, siteNames, siteOrders);
        }
    }

    @Override
    public void userWelcomedToDevice(String deviceId, String detail) {
        Log.d("AppChannelManager", "User welcomed to device (" + deviceId + ") (" + detail + ")");
        for (DeviceListener listener : listenersList()) listener.userWelcomedToDevice(deviceId, detail);
    }


    /**
     * The reason is recorded before the login check, so it is kept even when no one is logged in.
     * A later returnToWelcomePageIfNecessary call can still act on it.
     */
    public static void handleReceivedGoodbye(DisconnectReason reason) {
        Log.d("AppChannelManager", "handleReceivedGoodbye: " + reason);
        lastGoodbyeReason = reason;
        if (GtoApplication.isLoggedIn()) {
            switch (reason) {
                // LoginChanged also forgets the saved email and logs out. It then falls through to
                // the password clearing and navigation shared by the four credential reasons. Any
                // other reason only updates lastGoodbyeReason.
                case LoginChanged:
                    GtoApplication.clearSavedEmail(GtoApplication.getLoggedInEmail());
                    GtoApplication.logout();
                    // falls through to clear the saved password
                case InvalidLogin:
                case PasswordChanged:
                case ClientLogout:
                case AccountLockedOut:
                    GtoApplication.clearLoggedInPassword();
                    // In the background nothing is shown now. The reason stays stored, so a later
                    // call can still redirect to the welcome screen.
                    if (GtoApplication.isAppInForeground()) returnToWelcomePageIfNecessary();
                    return;
                default:
                    return;
            }
        }
    }


    /**
     * Returns true only when it launched WelcomeActivity. If no goodbye is pending, or
     * skipLoginScreen is set, it returns false and keeps any pending reason.
     */
    public static boolean returnToWelcomePageIfNecessary() {
        if (lastGoodbyeReason == DisconnectReason.None) {
            return false;
        }
        if (GtoApplication.skipLoginScreen()) {
            return false;
        }
        Context context = GtoApplication.getAppContext();
        Intent intent = new Intent(context, WelcomeActivity.class);
        // Starting from the application context needs NEW_TASK. CLEAR_TASK empties the existing
        // task, so back cannot return to screens from the ended session.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Any other reason sends an empty extra.
        intent.putExtra("ReturnToWelcome", lastGoodbyeReason == DisconnectReason.InvalidLogin ? "InvalidLogin"
                : lastGoodbyeReason == DisconnectReason.LoginChanged ? "LoginChanged"
                : lastGoodbyeReason == DisconnectReason.PasswordChanged ? "PasswordChanged"
                : lastGoodbyeReason == DisconnectReason.AccountLockedOut ? "AccountLockedOut"
                : lastGoodbyeReason == DisconnectReason.ClientLogout ? "ClientLogout" : "");
        context.startActivity(intent);
        // Reset after launching so the same goodbye cannot redirect twice.
        lastGoodbyeReason = DisconnectReason.None;
        return true;
    }
}
