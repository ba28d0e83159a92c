package api.callback;

import java.util.List;

/**
 * Receives device and channel callbacks.
 */
public interface DeviceListener extends Listener
  {
  public enum ChannelState
    { Open, Closed, Unreachable, Rejected }

    /**
     * Devices report the OTA state as one character: '0' is idle and '1' is busy.
     */
    enum OtaState {
        OTA_STATE_IDLE('0'), OTA_STATE_BUSY('1');

        private char code;


        OtaState(char code) {
            this.code = code;
        }

        /**
         * Never returns null; any unmatched code, such as '7', maps to OTA_STATE_IDLE.
         */
        public static OtaState fromCode(char code) {
            for (OtaState otaState : OtaState.values()) {
                if (otaState.code == code) {
                    return otaState;
                }
            }
            return OtaState.OTA_STATE_IDLE;
        }

    }

  /**
   * The reason passed to deviceOffline.
   */
  public enum ResetReason
    {
    Unexpected,
    OTA,
    FactoryReset
    }

  /**
   * The reason passed to goodbye, with None as its own value rather than null.
   */
  public enum DisconnectReason
    {
    None,
    Unexpected,
    InvalidLogin,
    LoginChanged,
    ServerError,
    ClientLogout,
    PasswordChanged,
    AccountLockedOut
    }

  /**
   * Handles {@code channelState} changes in the link to a backend server.
   *
   * @param channelState The state of the channel.
   *
   * @param reason An optional reason text.
   */
  void backendChannelStateChanged
    (ChannelState channelState, String reason);

  /** Handles {@code channelState} changes in the link to a device. */
  void deviceChannelStateChanged
    (String deviceId, ChannelState channelState, String reason);

  /**
   * Reports a device probe response.
   *
   * @param otaStatus The busy/idle state of the device.
   */
  void deviceRespondedToProbe
    (String deviceId, String band, boolean duplicate, OtaState otaStatus);

  /** Reports that a device went offline, with the reason. */
  void deviceOffline (String deviceId, ResetReason resetReason);

  void deviceProvisioningResult (boolean result, String mac);

  void deviceNotFoundForProvisioning();

  /** Reports access point info for a device. */
  void deviceAccessPointInfo (String deviceId,List<AccessPointInfo> sl);

  void deviceFoundForProvisioning(String deviceName, String deviceMacAddress, String rawResultType, List<AccessPointInfo> accessPointList);
  
  void deviceProvisionResult(String deviceId, String status);

  void goodbye(DisconnectReason reason);

    void userWelcomedToBackend
    (String siteId, String userEmail, boolean accessToken,
     List<String> siteIds, List<String> siteNames, List<Long> timestamps);

  void userWelcomedToDevice (String siteId, String accessToken);

  void networkConnectivityChanged (ChannelRegistry.NetworkType networkType, String accessToken);

  /** Reports the status of a notification registration token. */
  void notificationRegistrationTokenStatus(String deviceId, String token, String status);

  }
