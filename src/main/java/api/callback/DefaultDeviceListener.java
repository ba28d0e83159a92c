/*
 * Implements each DeviceListener callback as an empty method, so a subclass overrides only the
 * callbacks it cares about and the rest are silently ignored. No state is kept and nothing is
 * returned or thrown. Channel state changes, provisioning results, probe replies, offline notices,
 * access point lists, welcome messages, goodbyes, network changes and token statuses are all
 * dropped unless overridden.
 */
package api.callback;

import java.util.List;

/**
 * Provides no-op method implementations for {@code DeviceListener}.
 */
public class DefaultDeviceListener implements DeviceListener
  {
  public void backendChannelStateChanged
    (ChannelState channelState, String reason)
    {
    }

  public void deviceChannelStateChanged
    (String deviceId, ChannelState channelState, String reason)
    {
    }

  public void deviceFoundForProvisioning
    (String deviceName, String deviceMacAddress, String siteId,
     List<AccessPointInfo> accessPointList)
    {
    }

  public void deviceProvisionResult
    (String deviceId, String result)
    {
    }

  /**
   * The probe result, including the duplicate flag and OTA state, is discarded here.
   */
  public void deviceRespondedToProbe
    (String deviceId, String band, boolean duplicate, OtaState otaStatus)
    {
    }

  public void deviceOffline (String sendingThingName, ResetReason resetOpts)
    {
    }

  public void deviceProvisioningResult
    (boolean state, String status)
    { }

  public void deviceNotFoundForProvisioning()
    { }

  public void deviceAccessPointInfo (String siteId, List<AccessPointInfo> sl)
    {
    }

  public void userWelcomedToBackend
    (String firstname, String userEmail, boolean hasPassword, List<String> siteIDs,
     List<String> siteNames, List<Long> timestamps)
    {
    }

  public void userWelcomedToDevice (String userId, String userEmail)
    {
    }

  public void goodbye (DisconnectReason reason)
    {
    }

  public void networkConnectivityChanged (ChannelRegistry.NetworkType networkType, String name)
    {
    }

  public void notificationRegistrationTokenStatus (String sendingThingName, String token, final String status)
    {
    }
  }
