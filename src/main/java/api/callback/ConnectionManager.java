/*
 * Handles the "CMP" protocol and owns the connection state: the credentials, the backend
 * keep-alive channel, the access-point channel used while provisioning, and a queue of messages
 * rescued from backend channels that died. Incoming messages enter through handleMessage, which
 * dispatches on the message arguments to handlers that update this state and then call the
 * registered DeviceListeners. Outgoing backend traffic goes through enqueueToBackend or
 * sendToBackendChannel, which open the backend channel on demand; opening enqueues a HELLO
 * carrying the credentials and then replays the rescued messages. initiateDeviceProvisioning2
 * closes the backend and device channels and opens the access-point channel, and
 * terminateDeviceProvisioning2 returns to Normal mode. Where locks nest, the order is channelLock,
 * then the pendingMessages monitor, then credentialsLock.
 */
package api.callback;

import app.api.site.EntityId;
import app.api.site.RecordFormat;
import app.transport.WebSocketClient;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/// Handler for the "CMP" protocol.  It manages the channel to the backend,
/// the channels to devices and, while a device is being provisioned, the
/// channel to that device's access point.
public final class ConnectionManager extends MessageHandler2 {

    /**
     * Sent as the SecType header when provisioning: Open becomes "0", WEP becomes "1", and any
     * other value, which here means WPA2, becomes "2".
     */
    public enum SecurityType { Open, WEP, WPA2 };

    /**
     * In DeviceProvisioning the backend channel is closed, and a network change only starts a
     * probe instead of tearing down and reopening channels.
     */
    public enum ProvisioningMode {
        Normal,
        DeviceProvisioning
    }

    /**
     * Supplies host, port and path for each new backend client and is sent as BackendURI when
     * provisioning; setBackendUri must run before any path that opens the backend channel or
     * provisions, since those dereference it.
     */
    private URI backendUri;

    /// sync object controlling access to userEmail, password and userId
    private final Object credentialsLock = new Object();

    /// The logged-in user's email, password and user ID, if any
    private String userEmail, password, userId;
    /**
     * Stays UNSPECIFIED until setThisDeviceId; while its type is Unspecified, addSenderInfo sets
     * no sender GUID.
     */
    private EntityId thisEntityId = EntityId.UNSPECIFIED;
    /**
     * Null until setThisEntityName; addSenderInfo skips it when null or empty.
     */
    private String thisEntityName;

    /**
     * The last state reported for the backend channel; getBackendChannelState falls back to it
     * only while no channel object exists.
     */
    private DeviceListener.ChannelState backendChannelState = DeviceListener.ChannelState.Closed;

    /// sync object controlling access to `backendChannel`
    private final Object channelLock = new Object();

    /**
     * Null when there is no channel; it is swapped under channelLock, and onChannelStateChanged
     * compares callbacks against it by identity to ignore channels that were already replaced.
     */
    private KeepAliveChannel backendChannel;
    /**
     * Non-null only between initiateDeviceProvisioning2 and terminateDeviceProvisioning2; several
     * methods copy it to a local first because it can be cleared between checks.
     */
    private AccessPointChannel accessPointChannel;
    /**
     * Receives probe requests from startDeviceProbing and probeForDevicesUnchecked;
     * stopDeviceProbing cancels the current one.
     */
    private final ProbeManager messageBuilder = new ProbeManager();

    /// A list of messages that were waiting to send out over
    /// `backendChannel`, but we are in the process of closing one channel
    /// a opening a new one.
    private final List<Message2> pendingMessages = new ArrayList<Message2>();

    /**
     * Read and written without a lock by the provisioning, network and channel-state methods.
     */
    private ProvisioningMode provisioningMode = ProvisioningMode.Normal;

    /// The "CMP" protocol
    ConnectionManager() {
        super("CMP");
    }

    /// Add pending messages to `pendingMessages` to send out when the channel
    /// re-opens.
    private void grabPendingMessages(KeepAliveChannel ch) {
        // A null channel is accepted so callers can pass the current field value without checking
        // it.
        if (ch == null) {
            return;
        }
        synchronized (pendingMessages) {
            // Only frames that are Message2 are rescued; any other frame is left out of the queue.
            for (WebSocketClient.Frame f: ch.removeDataFrames()) {
                if (!(f instanceof Message2)) {
                    continue;
                }
                Message2 msg = (Message2) f;
                if (msg.getArguments().equals("HELLO")) {
                    String targets = (String) msg.getHeaders().get("Targets");
                    if (targets.equals("B/*")) {
                        // A new backend HELLO is sent when the channel is
                        // opened again.
                        continue;
                    }
                }
                Log2.log("CMP: Grabbing pending backend message: " + msg);
                // Messages are appended in the order the channel returns them, so the replay in
                // openBackendChannel keeps that order.
                pendingMessages.add(msg);
            }
        }
    }


    /// Notify the listeners of an `AccessPointInfo` message received from a
    /// device.
    private void handleAccessPointInfo(Message2 msg, ChannelClient ch) {
        // The list comes back sorted strongest signal first, so listeners get it in that order.
        List<AccessPointInfo> aps = parseAccessPoints(msg);
        // The raw SendingDeviceID header is passed on, whereas handleDeviceOffline reduces it to a
        // GUID.
        String deviceName = msg.getHeader("SendingDeviceID");
        // Listeners that are not DeviceListeners are skipped; the same filter is used by each
        // notification loop below.
        for (Listener l: getListeners()) {
            if (l instanceof DeviceListener) {
                Log2.log("CMP: handleAccessPointInfo: calling listener");
                ((DeviceListener) l).deviceAccessPointInfo(deviceName, aps);
            }
        }

    }

    /// Notify the listeners of a `DEVICE_OFFLINE` message received from a
    /// device.
    private void handleDeviceOffline(Message2 msg, ChannelClient ch) {
        // The header is parsed with HomeDevice as the assumed type and reduced to its GUID before
        // listeners see it.
        String deviceName = EntityId.parse(
            msg.getHeader("SendingDeviceID"),
            EntityId.EntityType.HomeDevice
        ).getGuid();
        String reasonString = msg.getHeader("Reason");
        DeviceListener.ResetReason reason;
        // valueOf needs the exact enum constant name, so any other text in Reason is logged and
        // reported as Unexpected.
        try {
            reason = DeviceListener.ResetReason.valueOf(reasonString);
        }
        catch (IllegalArgumentException e) {
            Log2.log("CMP: Received unknown DeviceOfflineReason: " +
                     reasonString);
            reason = DeviceListener.ResetReason.Unexpected;
        }
        Log2.log("CMP: Received DeviceOffline " + deviceName + " (" +
                 reasonString + ")");
        notifyDeviceOffline(deviceName, reason);
    }

    /// Process a `GOODBYE` message: notify the listeners and close out our
    /// internal operations.
    private void handleGoodbye(Message2 msg, ChannelClient ch) {
        // An empty UserID, or a wildcard one, applies the GOODBYE to whoever is logged in; any
        // other value must match the stored userId or the message is ignored.
        String msgUserID = msg.getHeader("UserID");
        if (!msgUserID.isEmpty()) {
            EntityId targetEntityId =
                new EntityId(msgUserID, EntityId.EntityType.User);
            if (!targetEntityId.isWildcard()) {
                if (!EntityId.isSameEntity(targetEntityId,
                                             userId,
                                             EntityId.EntityType.User))
                {
                    Log2.log("CMP: Ignoring Goodbye for different user");
                    return;
                }
            }
        }
        String reasonString = msg.getHeader("Reason");
        DeviceListener.DisconnectReason reason;
        try {
            // Same exact-name rule as for DEVICE_OFFLINE: an unknown Reason becomes Unexpected.
            reason = DeviceListener.DisconnectReason.valueOf(reasonString);
        }
        catch (IllegalArgumentException e) {
            Log2.log("CMP: Received unknown GoodbyeReason: " + reasonString);
            reason = DeviceListener.DisconnectReason.Unexpected;
        }
        Log2.log("CMP: Received Goodbye (" + reasonString + ")");
        for (Listener l: getListeners()) {
            if (l instanceof DeviceListener) {
                ((DeviceListener) l).goodbye(reason);
            }
        }
        // Unexpected, which includes unknown reasons, keeps the credentials; any named reason logs
        // the user out. For example Reason "Foo" notifies listeners with Unexpected and does not
        // call logoutUser.
        if (reason != DeviceListener.DisconnectReason.Unexpected) {
            logoutUser();
        }
    }


    /// Notify listeners that their notification registration token has
    /// been processed by the backend.
    private void handleRegistrationTokenStatus(
        Message2 msg,
        ChannelClient ch
    ) {
        // The three headers are passed to listeners as received, with the status left as a string.
        String token = msg.getHeader("Token");
        String platform = msg.getHeader("Platform");
        String statusString = msg.getHeader("Status");
        for (Listener l: getListeners()) {
            if (l instanceof DeviceListener) {
                ((DeviceListener) l).notificationRegistrationTokenStatus(
                                        token,
                                        platform,
                                        statusString
                                    );
            }
        }
    }


    /// Process a `WELCOME` message from the access point at the start of
    /// the device provisioning process.
    private void handleAccessPointWelcome(
        Message2 msg,
        AccessPointChannel accessPointChannel
    ) {
        Log2.log("CMP: handleWelcomeMessageFromAccessPoint");
        String targetsHere = msg.getHeader("TargetsHere");
        // The access point names itself in TargetsHere; sendMessageToAccessPoint later compares
        // the caller's id against this name.
        accessPointChannel.setChannelName(targetsHere);
        // Built from the header without an assumed type, unlike the parse used in
        // handleDeviceOffline.
        EntityId deviceId = new EntityId(msg.getHeader("SendingDeviceID"));
        String siteId = msg.getHeader("SendingSiteID");
        String profileId = msg.getHeader("ProfileID");
        List<AccessPointInfo> aps = parseAccessPoints(msg);
        Log2.log("CMP: handleWelcomeMessageFromAccessPoint" +
            ".deviceFoundForProvisioning(" +
            "deviceID=" + deviceId + ", " +
            "profileID=" + profileId + ", " +
            "siteID=" + siteId + ", access points=" + aps
        );
        for (Listener l: getListeners()) {
            if (l instanceof DeviceListener) {
                Log2.log("CMP: handleWelcomeMessageFromAccessPoint: " +
                         "calling listener (" + l + ")");
                ((DeviceListener) l).deviceFoundForProvisioning(
                                        deviceId.getGuid(),
                                        profileId,
                                        siteId,
                                        aps
                                    );
            }
        }
    }


    /// Process a `WELCOME` message from the backed, meaning we can now
    /// communicate with the backend and get site information.
    private void handleBackendWelcome(
        Message2 msg,
        KeepAliveChannel backendChannel
    ) {
        Log2.log("CMP: Handling welcome from BACKEND");
        // Email and user ID are copied while holding credentialsLock so listeners, called after it
        // is released, see one consistent pair.
        String email = null;
        String userId = null;
        boolean wrongUser = false;
        synchronized (credentialsLock) {
            // The UserEmail header must match the email we logged in with; a mismatch means this
            // welcome belongs to another login.
            if (!RecordFormat.isSameEmail(
                msg.getHeader("UserEmail"),
                userEmail) )
            {
                Log2.log("CMP: Welcome for wrong user");
                wrongUser = true;
            } else {
                email = this.userEmail;
                // The user ID is stored upper-cased; GOODBYE handling, device welcomes and the
                // pending-message replay compare against it.
                this.userId = msg.getHeader("UserID").toUpperCase();
                userId = this.userId;
            }
        }
        if (wrongUser) {
            // Closing without rescuing pending messages keeps frames queued for the wrong user
            // from being replayed.
            closeBackendChannel(false);
            return;
        }
        backendChannel.setChannelName(
            msg.getHeader("TargetsHere")
        );

        // Only the text "true", in any case, counts as confirmed.
        boolean emailConfirmed =
            msg.getHeader("EmailConfirmed").equalsIgnoreCase("true");

        List<String> siteNames = new ArrayList<String>();
        List<String> siteId = new ArrayList<String>();
        List<Long> webIds = new ArrayList<Long>();
        // Each header starting with "Site-" must split into exactly three fields: name, site ID
        // and numeric web ID. If its fields are "Home", "S1", "42", the three lists gain Home, S1
        // and 42; two fields or a non-numeric third skips the header.
        for (Map.Entry<String, String> h: msg.getHeaders().entrySet()) {
            if (h.getKey().startsWith("Site-")) {
                String[] values = RecordFormat.splitFields(h.getValue());
                if (values.length != 3) {
                    continue;
                }
                try {
                    // The web ID is parsed first and the other lists are appended only after it
                    // succeeds, so the three lists stay the same length and index-aligned.
                    webIds.add(Long.valueOf(values[2]));
                }
                catch (NumberFormatException e) {
                    continue;
                }
                siteNames.add(values[0]);
                siteId.add(values[1]);
            }
        }
        for (Listener l: getListeners()) {
            if (l instanceof DeviceListener) {
                ((DeviceListener) l).userWelcomedToBackend(
                                         email,
                                         userId,
                                         emailConfirmed,
                                         siteNames,
                                         siteId,
                                         webIds
                                     );
            }
        }
        // Probes with a 3-second expiry; startDeviceProbing returns early unless the network is
        // WiFi.
        probeForDevices(3);
    }


    /// Process a `WELCOME` message from a device we connected to, meaning
    /// we can now exchaneg messages.
    private void handleDeviceWelcome(Message2 msg, ChannelClient ch, EntityId contactedId) {
        Log2.log("CMP: Handling welcome from DEVICE (" + contactedId + ")");
        String contactedIdStr = contactedId.getGuid();

        DeviceChannel dch;
        String targetId;
        // A welcome can also arrive on a channel that is not a DeviceChannel; then nothing is
        // registered or closed, and the contacted ID stands in as the target.
        if (ch instanceof DeviceChannel) {
            dch = (DeviceChannel) ch;
            targetId = dch.getTargetDeviceId();
        }
        else {
            dch = null;
            targetId = contactedIdStr;
        }

        String email = msg.getHeader("UserEmail");
        // Both the email and the UserID must match the current login; either mismatch closes the
        // device channel and drops the welcome.
        if (!RecordFormat.isSameEmail(email, userEmail)) {
            Log2.log("CMP: Welcome for wrong user");
            if (dch != null) {
                DeviceChannel.closeChannelToDevice(targetId, dch);
            }
            return;
        }
        if (!EntityId.isSameEntity(msg.getHeader("UserID"),
                                   this.userId,
                                   EntityId.EntityType.User))
        {
            Log2.log("CMP: Welcome for wrong user");
            if (dch != null) {
                DeviceChannel.closeChannelToDevice(targetId, dch);
            }
            return;
        }
        ch.setChannelName(msg.getHeader("TargetsHere"));
        if (dch != null) {
            // The channel is registered under the ID that answered, and listeners get both the ID
            // originally targeted and the ID that answered.
            dch.setContactedId(contactedIdStr);
            DeviceChannel.putChannel(contactedIdStr, dch);
        }
        for (Listener l: getListeners()) {
            if (l instanceof DeviceListener) {
                ((DeviceListener) l).userWelcomedToDevice(
                                         targetId,
                                         contactedIdStr
                                     );
            }
        }
    }


    /// Process a `WILL_CONNECT_TO_AP` message.
    private void handleWillConnectToAp(Message2 msg, ChannelClient ch) {
        Log2.log("CMP: handleWillConnectToAP");
        // A WILL_CONNECT_TO_AP that does not come on an access-point channel only reports the
        // device and site to listeners and leaves provisioning state untouched.
        if (!(ch instanceof AccessPointChannel)) {
            String siteName = msg.getHeader("SendingSiteID");
            String deviceName = new EntityId(msg.getHeader("SendingDeviceID")).getGuid();
            Log2.log("CMP: handleWillConnectToAP: not from AccessPointChannel.  " +
                     "(deviceID=" + deviceName + ", " +
                     "siteID=" + siteName + ")");
            for (Listener l: getListeners()) {
                if (l instanceof DeviceListener) {
                    Log2.log("CMP: handleWillConnectToAP: calling " +
                             "listener for deviceProvisionResult");
                    ((DeviceListener) l).deviceProvisionResult(deviceName, siteName);
                }
            }
            return;
        }
        else if (provisioningMode == ProvisioningMode.DeviceProvisioning &&
                 ch == accessPointChannel) {
            // Only the current access-point channel in provisioning mode marks the device as
            // having accepted the access-point info; another access-point channel goes straight to
            // termination.
            accessPointChannel.sendingEnabled = true;
            for (Listener l: getListeners()) {
                if (l instanceof DeviceListener) {
                    Log2.log("CMP: handleWillConnectToAP: informing listener (" + l + ") " +
                             "device provisioning result, deviceAcceptedAPInfo: " + 
                             accessPointChannel.sendingEnabled
                             );
                    ((DeviceListener) l).deviceProvisioningResult(
                                             accessPointChannel.sendingEnabled,
                                             msg.getBody()
                                         );
                }
            }
        }
        // Termination clears the field before closing the channel, so the close callback from this
        // channel fails the identity check in onChannelStateChanged.
        terminateDeviceProvisioning2();
    }

    /// Open up the backend websocket `channel` if possible.
    ///
    /// This happens after the user has logged in, and any time the device
    /// switches to a network that has connectivity.  The function also sends
    /// a hello message, and sends any pending messages that we could not send
    /// over previously closed connection.
    private void openBackendChannel(
        boolean willSendFirstMessage,
        KeepAliveChannel oldChannel
    ) {
        // The whole open runs under channelLock; callers that already hold it re-enter it, since
        // Java monitors are reentrant.
        synchronized (channelLock) {
            // A live channel returns here with no HELLO sent and no pending messages replayed.
            if (backendChannel == null || backendChannel.isDead()) {
                Log2.log("CMP: Opening channel to backend");
            }
            else {
                // the channel is already open, do nothing
                return;
            }
            // Frames still queued on a dead channel are rescued before its reference is dropped.
            grabPendingMessages(backendChannel);
            backendChannel = null;
            // When the caller's own message is a connection message, no stored credentials are
            // needed and no HELLO is added; otherwise a missing email or password leaves
            // backendChannel null, which enqueueToBackend and sendToBackendChannel check.
            if (!willSendFirstMessage) {
                synchronized (credentialsLock) {
                    if (userEmail == null) {
                        // No user to log in with
                        return;
                    }
                    if (password == null) {
                        // No user to log in with
                        return;
                    }
                }
            }
            // Reset before the new client exists; while a channel object exists
            // getBackendChannelState asks the channel instead.
            backendChannelState = DeviceListener.ChannelState.Closed;
            backendChannel = ChannelRegistry.createBackendClient(
                backendUri.getHost(),
                backendUri.getPort(),
                backendUri.getPath()
            );
            if (!willSendFirstMessage) {
                // The HELLO goes in first so it precedes every replayed message on the new
                // channel.
                Message2 hello = createHelloMessage(true, true);
                hello.getHeaders().put("Targets", "B/*");
                backendChannel.enqueueMessage(hello);
            }
            // oldChannel is the channel onChannelStateChanged saw close with data still queued, or
            // the dead channel setLoggedInUser passes.
            grabPendingMessages(oldChannel);
            synchronized (pendingMessages) {
                String targetUserId;
                synchronized (credentialsLock) {
                    // Before the backend WELCOME there is no user ID, so only messages without a
                    // SendingUserID can be replayed.
                    if (userId == null) {
                        targetUserId = "";
                    }
                    else {
                        targetUserId = userId;
                    }
                }
                for (Iterator<Message2> it=pendingMessages.iterator();
                     it.hasNext();)
                {
                    Message2 msg = it.next();
                    it.remove();
                    // Messages sent on behalf of another user are dropped
                    String messageUserId = msg.getHeader("SendingUserID");
                    // Each message leaves the queue whether sent or dropped. With no known user
                    // ID, a message with SendingUserID "U1" is dropped; a message with an empty
                    // SendingUserID is sent regardless.
                    if (messageUserId.length() <= 0 ||
                        (targetUserId.length() > 0 &&
                         EntityId.isSameEntity(targetUserId,
                                               messageUserId,
                                               EntityId.EntityType.User)))
                    {
                        backendChannel.enqueueMessage(msg);
                    }
                }
            }
            // Ping every 30 seconds, given in milliseconds (30 * 1000 = 30000).
            backendChannel.setPingInterval(30 * 1000L);
            // connect2 is called only after the HELLO and the replayed messages are in the new
            // channel's queue.
            backendChannel.connect2();
        }
    }

    /// Re-open the backend channel
    private void reopenBackendChannel() {
        // Rescues pending frames, closes the old channel, then opens a new one that requires
        // stored credentials; when logged out the channel stays closed.
        synchronized (channelLock) {
            if (backendChannel != null) {
                Log2.log("CMP: Re-opening channel to backend");
                grabPendingMessages(backendChannel);
            }
            closeBackendChannel(true);
            openBackendChannel(false, null);
        }
    }


    /**
     * Can be called with no provisioning active, in which case it only resets the mode to Normal.
     * The field is cleared before closing so the closing channel's state callback is ignored.
     */
    private void terminateDeviceProvisioning2() {
        if (provisioningMode == ProvisioningMode.DeviceProvisioning) {
            Log2.log("CMP: terminateDeviceProvisioning()");
        }
        AccessPointChannel ch = accessPointChannel;
        accessPointChannel = null;
        if (ch != null) {
            Log2.log("CMP: terminateDeviceProvisioning()" +
                     "...closing existing AP channel");
            ch.closeClientSide();
        }
        provisioningMode = ProvisioningMode.Normal;
    }


    static boolean isConnectionMessage(Message2 msg) {
        if (msg.getProtocol().equals("CMP") &&
            msg.getArguments().equals("HELLO") &&
            msg.getHeader("Targets").equals("B/*"))
        {
            return true;
        }
        if (msg.getProtocol().equals("SMP") &&
            msg.getArguments().equals("CREATE_USER"))
        {
            return true;
        }
        if (msg.getProtocol().equals("ECHO")) {
            return true;
        }
        return false;
    }


    /**
     * With grabPending false the old channel's queued frames are discarded, as logout and the
     * wrong-user path require. The field is cleared first so this channel's later state callback
     * counts as stale.
     */
    private void closeBackendChannel(boolean grabPending) {
        synchronized (channelLock) {
            final KeepAliveChannel ch = backendChannel;
            backendChannel = null;
            if (ch != null) {
                if (grabPending) {
                    grabPendingMessages(ch);
                }
                // An already closed channel returns without the one-second wait.
                if (ch.isClosed()) {
                    return;
                }
                Log2.log("CMP: Closing channel to backend");
                ch.closeClientSide();
                // Give the channel a moment to close
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
            } else {
                Log2.log("CMP: ClosingChannelToBackend: No change, no backend " +
                         "channel");
            }
        }
    }


    /**
     * Static, so probe code can report results without a reference; it reaches the CMP handler
     * through ChannelRegistry.
     */
    static void notifyDeviceProbeResult(
        String deviceGuid,
        String deviceName,
        boolean deviceIsKnown,
        DeviceListener.OtaState otaState
    ) {
        for (Listener l: ChannelRegistry.getCmpProtocol().getListeners()) {
            if (l instanceof DeviceListener) {
                ((DeviceListener) l).deviceRespondedToProbe(
                                         deviceGuid,
                                         deviceName,
                                         deviceIsKnown,
                                         otaState
                                     );
            }
        }
    }

    /// Read the `Net-NN` headers, strongest signal first.
    private List<AccessPointInfo> parseAccessPoints(Message2 msg) {
        // Reads Net-00 up to Net-19 and stops at the first missing or empty header. With Net-00
        // and Net-01 set and Net-02 absent, two entries result even if Net-03 is set.
        List<AccessPointInfo> ret = new ArrayList<AccessPointInfo>();
        for (int i=0; i < 20; ++i) {
            String host = msg.getHeader(String.format("Net-%02d", i));
            if (host == null || host.length() == 0) {
                break;
            }
            ret.add(new AccessPointInfo(host));
        }
        // Sorts by descending RSSI; Collections.sort is stable, so equal signals keep header
        // order.
        Collections.sort(ret, new Comparator<AccessPointInfo>() {
            @Override
            public int compare(AccessPointInfo a, AccessPointInfo b) {
                if (a.getRssi() > b.getRssi()) {
                    return -1;
                } else if (a.getRssi() < b.getRssi()) {
                    return 1;
                } else  {
                    return 0;
                }
            }
        });
        return ret;
    }


    /// True if the user's email and password are set.
    public boolean isLoggedIn() {
        // Logged in means both email and password are stored; the user ID is not required, since
        // it is learned only from the backend WELCOME.
        synchronized (credentialsLock) {
            return userEmail != null && password != null;
        }
    }

    public void initiateDeviceProvisioning2() {
        Log2.log("CMP: initiateDeviceProvisioning()");
        // Any earlier provisioning ends first, and the backend is then closed without rescuing its
        // queued frames and without the one-second wait in closeBackendChannel.
        terminateDeviceProvisioning2();
        provisioningMode = ProvisioningMode.DeviceProvisioning;
        synchronized (channelLock) {
            if (backendChannel != null) {
                backendChannel.closeClientSide();
                backendChannel = null;
                // Set here directly because, with the field already cleared, the closing channel's
                // callback is ignored.
                backendChannelState = DeviceListener.ChannelState.Closed;
            }
        }
        DeviceChannel.closeAllChannels();
        AccessPointChannel ch = ChannelRegistry.createClient();
        // The field is set before connect2 so state callbacks from this channel match the identity
        // check in onChannelStateChanged.
        accessPointChannel = ch;
        Message2 hello = createHelloMessage(false, false);
        hello.getHeaders().put("Targets", "A/*");
        ch.enqueueMessage(hello);
        ch.connect2();
        Log2.log("CMP: initiateDeviceProvisioning() done");
    }

    public void logoutUser() {
        Log2.log("CMP: logoutUser");
        // The credentials go first: closing the backend waits a second, and a login made
        // meanwhile keeps its own credentials.
        synchronized (credentialsLock) {
            userEmail = null;
            password = null;
            userId = null;
        }
        // Pending messages are discarded before the backend closes, so nothing queued for this
        // user is replayed for the next one.
        synchronized (pendingMessages) {
            pendingMessages.clear();
        }
        DeviceChannel.closeAllChannels();
        closeBackendChannel(false);
        terminateDeviceProvisioning2();
    }

    public void networkConnectivityChanged(
        ChannelRegistry.NetworkType networkConnectivity,
        String SSID
    ) {
        RecordFormat.requireNotNull(networkConnectivity, "networkConnectivity");
        Log2.log("CMP: networkConnectivityChanged, is now: " +
                 networkConnectivity +
                 ((networkConnectivity == ChannelRegistry.NetworkType.WiFi)
                   ? " SSID: " + SSID
                   : ""));
        // The overridden type drives every decision below and is what listeners receive; the log
        // line above shows the reported type.
        networkConnectivity =
            ChannelRegistry.overrideNetworkType(networkConnectivity);
        // While provisioning, channels are left alone and a probe starts only on WiFi with a user
        // logged in.
        if (provisioningMode == ProvisioningMode.DeviceProvisioning) {
            if (networkConnectivity == ChannelRegistry.NetworkType.WiFi &&
                isLoggedIn())
            {
                probeForDevices(3);
            }
        }
        else {
            // In Normal mode device channels and the backend are always torn down, rescuing
            // backend frames, and reopened only when there is a network and a user is logged in.
            DeviceChannel.closeAllChannels();
            closeBackendChannel(true);
            if (networkConnectivity != ChannelRegistry.NetworkType.NoNetwork &&
                isLoggedIn())
            {
                reopenBackendChannel();
                if (networkConnectivity == ChannelRegistry.NetworkType.WiFi) {
                    probeForDevices(3);
                }
            }
        }
        // Listeners are told of the change in both modes, after the channel work is done.
        for (Listener l: getListeners()) {
            if (l instanceof DeviceListener) {
                ((DeviceListener) l).networkConnectivityChanged(
                   networkConnectivity,
                   SSID
                );
            }
        }
    }

    public void provisionDevice(
        String someDeviceGuid,
        String ssid,
        String password,
        SecurityType secType
    ) {
        // The password must be non-blank here, while provisionDiscoveredDevice does not check it.
        RecordFormat.requireNotBlank(someDeviceGuid, "deviceID");
        RecordFormat.requireNotBlank(ssid, "SSID");
        RecordFormat.requireNotBlank(password, "password");
        RecordFormat.requireNotNull(secType, "secType");
        Log2.log("CMP: provisionDevice SSID: " + ssid);
        // Any access-point provisioning ends first; this path sends CONNECT_TO_AP to an already
        // reachable device over its device channel, with no Targets header.
        terminateDeviceProvisioning2();
        Message2 msg = new Message2(
            "CMP",
            "1.0",
            "CONNECT_TO_AP"
        );
        msg.getHeaders().put("SSID", ssid);
        msg.getHeaders().put(
            "Password",
            password
        );
        // For example WPA2 sends SecType "2"; the same mapping appears in
        // provisionDiscoveredDevice.
        String secValue;
        if (secType == SecurityType.Open) {
            secValue = "0";
        }
        else if (secType == SecurityType.WEP) {
            secValue = "1";
        }
        else {
            secValue = "2";
        }
        msg.getHeaders().put("SecType", secValue);
        msg.getHeaders().put("BackendURI", backendUri.toString());
        DeviceChannel.sendMessageToDevice(msg, someDeviceGuid);
    }

    public void provisionDiscoveredDevice(
        String ssid,
        String password,
        SecurityType secType
    ) {
        RecordFormat.requireNotBlank(ssid, "SSID");
        RecordFormat.requireNotNull(secType, "secType");
        AccessPointChannel channel = accessPointChannel;
        Log2.log("CMP: provisionDiscoveredDevice to SSID: " + ssid);
        // Without active provisioning or an access-point channel nothing is sent, provisioning
        // state is reset, and the caller gets no result.
        if (provisioningMode != ProvisioningMode.DeviceProvisioning ||
            channel == null)
        {
            Log2.log("CMP: provisionDiscoveredDevice: NOT provisioning, " +
                     "mode: " + provisioningMode +
                     " accessPointChannel: " + channel);
            terminateDeviceProvisioning2();
            return;
        }
        Message2 msg = new Message2("CMP", "1.0", "CONNECT_TO_AP");
        msg.getHeaders().put("Targets", "A/*");
        msg.getHeaders().put("SSID", ssid);
        msg.getHeaders().put("Password", password);
        String secValue;
        if (secType == SecurityType.Open) {
            secValue = "0";
        }
        else if (secType == SecurityType.WEP) {
            secValue = "1";
        }
        else {
            secValue = "2";
        }
        msg.getHeaders().put("SecType", secValue);
        msg.getHeaders().put("BackendURI", backendUri.toString());
        channel.enqueueMessage(msg);
        Log2.log("CMP: provisionDiscoveredDevice: sentAPIInfo!");
        // Marks that the device was given network details; when the access-point channel drops,
        // onChannelStateChanged uses this to report a provisioning result rather than "not found".
        channel.apInfoSent = true;
    }

    /**
     * Returns false when not provisioning, when there is no access-point channel, or when the ID
     * does not match the name taken from the access point's WELCOME; true means only that the
     * message was queued.
     */
    boolean sendMessageToAccessPoint(Message2 msg, String accessPointId) {
        AccessPointChannel ch = accessPointChannel;
        if (provisioningMode != ProvisioningMode.DeviceProvisioning ||
                                ch == null)
        {
            return false;
        }
        if (!EntityId.isSameEntity(accessPointId,
                                   ch.getChannelName(),
                                   EntityId.EntityType.HomeDevice)) {
            return false;
        }
        Log2.log("CMP: sendMessageToAccessPoint(" + accessPointId + "): " +
                 msg);
        ch.enqueueMessage(msg);
        return true;
    }

    /**
     * Opens the backend if needed, under the same lock as the send; nothing is sent when no
     * channel could be opened, as when logged out and the message is not a connection message.
     */
    void sendToBackendChannel(ChannelClient.PendingMessage msg) {
        boolean connectionMessage = isConnectionMessage(msg.getMessage());
        synchronized (channelLock) {
            openBackendChannel(connectionMessage, null);
            if (backendChannel != null) {
                backendChannel.sendWithTracking(msg);
            }
        }
    }

    /**
     * Same as sendToBackendChannel, but plainly enqueues without tracking.
     */
    void enqueueToBackend(Message2 msg) {
        boolean connectionMessage = isConnectionMessage(msg);
        synchronized (channelLock) {
            openBackendChannel(connectionMessage, null);
            if (backendChannel != null) {
                backendChannel.enqueueMessage(msg);
            }
        }
    }

    public void setBackendUri(URI uri) {
        RecordFormat.requireNotNull(uri, "uri");
        Log2.log("CMP: setBackendConnectionInfo: " + uri);
        synchronized (channelLock) {
            // Without a channel reference the new URI is simply used at the next open; with one,
            // the backend is reopened so it takes effect.
            backendUri = uri;
            if (backendChannel == null) {
                return;
            }
            reopenBackendChannel();
        }
    }

    public void setForegroundState(boolean foreground) {
        Log2.log("CMP: setForegroundState: " + foreground);
        // Going to the background only logs. Becoming foreground pings the backend if a channel
        // object exists and starts a 3-second probe.
        if (foreground) {
            WebSocketClient ch = backendChannel;
            if (ch != null) {
                Log2.log("CMP: Became foreground, sending PING");
                ch.sendPing();
            }
            probeForDevices(3);
        }
    }

    public void setLoggedInUser(String email, String newPassword) {
        RecordFormat.requireNotBlank(email, "email");
        RecordFormat.requireNotBlank(newPassword, "password");
        Log2.log("CMP: setLoggedInUser: " + email + " (non-null password)");
        boolean differentUser;
        synchronized (credentialsLock) {
            // A changed password also counts as a different user. For example same email with a
            // new password clears pending messages and reopens the backend.
            differentUser = (userEmail == null ||
                !userEmail.equals(email) ||
                (password == null || !password.equals(newPassword)));
            userEmail = email;
            password = newPassword;
            // The user ID is cleared in every case and learned again from the next backend
            // WELCOME.
            userId = null;
        }
        synchronized (channelLock) {
            if (differentUser) {
                pendingMessages.clear();
                reopenBackendChannel();
            } else if (backendChannel == null || backendChannel.isDead()) {
                openBackendChannel(false, backendChannel);
            } else {
                Message2 hello = createHelloMessage(true, true);
                hello.getHeaders().put("Targets", "B/*");
                backendChannel.enqueueMessage(hello);
            }
        }
    }


    /// Set the user credentials without opening a channel.
    void restoreCredentials(String email, String password, String userId) {
        // The user ID is required too, so comparisons and pending-message replay work before any
        // WELCOME; the channel opens on the next backend enqueue or connectivity change.
        RecordFormat.requireNotBlank(email, "email");
        RecordFormat.requireNotBlank(password, "password");
        RecordFormat.requireNotBlank(userId, "userID");
        synchronized (credentialsLock) {
            this.password = password;
            userEmail = email;
            this.userId = userId;
        }
    }


    public void setNotificationRegistrationToken(String token, String platform) {
        RecordFormat.requireNotBlank(token, "token");
        RecordFormat.requireNotBlank(platform, "platform");
        Log2.log("CMP: setNotificationRegistrationToken: " +
            token + " (platform: " + platform + ")"
        );
        Message2 msg = new Message2(
            "CMP", "1.0", "NOTIFICATION_REGISTRATION_TOKEN"
        );
        // Sent through enqueueToBackend, which opens the channel if credentials exist; the
        // backend's answer is handled by handleRegistrationTokenStatus.
        msg.getHeaders().put("Targets", "B/*");
        msg.getHeaders().put("Token", token);
        msg.getHeaders().put("Platform", platform);
        enqueueToBackend(msg);
    }


    /// Set the public name that identifies this host.
    public void setThisDeviceId(String thisDeviceId) {
        RecordFormat.requireNotBlank(thisDeviceId, "thisDeviceID");
        Log2.log("CMP: setThisDeviceID: " + thisDeviceId);
        this.thisEntityId = new EntityId(thisDeviceId);
        // An ID whose type cannot be inferred is treated as a MobileDevice.
        if (this.thisEntityId.getType() == EntityId.EntityType.Unspecified) {
            this.thisEntityId = new EntityId(thisDeviceId, EntityId.EntityType.MobileDevice);
        }
    }


    public void setThisEntityName(String thisEntityName) {
        RecordFormat.requireNotBlank(thisEntityName, "thisEntityName");
        Log2.log("CMP: setThisEntityName: " + thisEntityName);
        this.thisEntityName = thisEntityName;
    }


    @Override
    protected void handleMessage(Message2 msg, ChannelClient ch) {
        // A WELCOME is routed by source: access-point channel first, then a HomeDevice sender,
        // then a Backend TargetsHere; the backend case casts the channel to KeepAliveChannel.
        if (msg.getArguments().equals("WELCOME")) {
            if (ch instanceof AccessPointChannel) {
                handleAccessPointWelcome(msg, (AccessPointChannel) ch);
                return;
            }
            EntityId contactedId = EntityId.tryParse(msg.getHeader("SendingDeviceID"));
            if (contactedId != null &&
                contactedId.getType() == EntityId.EntityType.HomeDevice)
            {
                handleDeviceWelcome(msg, ch, contactedId);
                return;
            }
            EntityId myId = EntityId.tryParse(msg.getHeader("TargetsHere"));
            if (myId != null &&
                myId.getType() == EntityId.EntityType.Backend)
            {
                handleBackendWelcome(msg, (KeepAliveChannel) ch);
                return;
            }
            Log2.log("CMP: Received WELCOME from unknown entity: " +
                msg.getHeader("TargetsHere")
            );
            return;
        }
        // Arguments not matched below are ignored without logging.
        if (msg.getArguments().equals("GOODBYE")) {
            handleGoodbye(msg, ch);
            return;
        }
        if (msg.getArguments().equals("NOTIFICATION_REGISTRATION_TOKEN_STATUS")) {
            handleRegistrationTokenStatus(msg, ch);
            return;
        }
        if (msg.getArguments().equals("WILL_CONNECT_TO_AP")){
            handleWillConnectToAp(msg,ch);
            return;
        }
        if(msg.getArguments().equals("DEVICE_OFFLINE")){
            handleDeviceOffline(msg,ch);
            return;
        }
        if(msg.getArguments().equals("AP_INFO")){
            handleAccessPointInfo(msg,ch);
            return;
        }
    }



    /**
     * Probes all devices; subject to the WiFi check in startDeviceProbing.
     */
    public void probeForDevices(int secondsUntilExpire) {
        startDeviceProbing(secondsUntilExpire, null);
    }

    public void startDeviceProbing(
        int secondsUntilExpire,
        String deviceIfJustOne
    ) {
        // Probing runs only on WiFi, and probing one specific device also needs a user ID from a
        // backend WELCOME.
        if (ChannelRegistry.getNetworkType() != ChannelRegistry.NetworkType.WiFi) {
            Log2.log("CMP: Not probing for devices on " + ChannelRegistry.getNetworkType());
            return;
        }
        Log2.log("CMP: startDeviceProbing for " + secondsUntilExpire + "s" +
            ((deviceIfJustOne == null)
                ? ""
                : " for device: " + deviceIfJustOne
            ));

        if (deviceIfJustOne != null && userId == null) {
            Log2.log("CMP: Must be logged in to probe a specific device");
            return;
        }
        messageBuilder.enqueueProbe(secondsUntilExpire, deviceIfJustOne);
    }

    /**
     * Skips the network-type check of startDeviceProbing but keeps the user-ID check for a single
     * device.
     */
    public void probeForDevicesUnchecked(
        int secondsUntilExpire,
        String deviceIfJustOne
    ) {
        Log2.log("CMP: probing for devices on " + ChannelRegistry.getNetworkType());
        Log2.log("CMP: startDeviceProbing for " + secondsUntilExpire + "s" +
            ((deviceIfJustOne == null)
                ? ""
                : " for device: " + deviceIfJustOne
             ));

        if (deviceIfJustOne != null && userId == null) {
            Log2.log("CMP: Must be logged in to probe a specific device");
            return;
        }
        messageBuilder.enqueueProbe(secondsUntilExpire, deviceIfJustOne);
    }

    public void stopDeviceProbing() {
        messageBuilder.cancelCurrentProbe();
    }


    @Override
    boolean acceptsMessage(Message2 msg, WebSocketClient.Frame[] others) {
        if (msg.getArguments().equals("HELLO")) {
            String targets = msg.getHeader("Targets");
            for (WebSocketClient.Frame o: others) {
                if (!(o instanceof Message2)) {
                    continue;
                }
                Message2 oo = (Message2) o;
                if (oo.getArguments().equals("HELLO")) {
                    String otherTargets = oo.getHeader("Targets");
                    if (otherTargets.equals(targets)) {
                        // a duplicate request for a targeted HELLO
                        Log2.log("CMP: discarding duplicate: " + msg);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    void addSenderInfo(ChannelClient ch) {
        // The sender GUID is set only after setThisDeviceId, and the name only when set and
        // non-empty.
        if (thisEntityId.getType() != EntityId.EntityType.Unspecified) {
            ch.setSenderGuid(thisEntityId.getGuid());
        }
        if (thisEntityName != null &&
                thisEntityName.length() > 0) {
            ch.setSenderName(thisEntityName);
        }
    }


    /// Add a listener for connection and device events.
    public void addDeviceListener(DeviceListener l) {
        addListener(l);
    }


    void addTargetsHere(Message2 msg) {
        // Every HELLO built by createHelloMessage gets this header.
        msg.getHeaders().put("TargetsHere", thisEntityId.getCanonicalId());
    }


    /// Notify the listeners that a device went offline.
    void notifyDeviceOffline(
        String deviceGuid,
        DeviceListener.ResetReason reason
    ) {
        for (Listener l: getListeners()) {
            if (l instanceof DeviceListener) {
                ((DeviceListener) l).deviceOffline(
                                         deviceGuid,
                                         reason
                                     );
            }
        }
    }



    void onChannelStateChanged(
        ChannelClient ch,
        DeviceListener.ChannelState chState,
        String errorMsg
    ) {
        Log2.log("CMP: channelStateChanged: channel: " + ch +
                 " channelState: " + chState + " " +
                 errorMsg);
        // For the backend, callbacks from replaced channels are ignored; any non-Open state clears
        // the field.
        if (ch instanceof KeepAliveChannel) {
            synchronized (channelLock) {
                if (ch != backendChannel) {
                    // Channel must have closed after a new one opened
                    return;
                }
                backendChannelState = chState;
                if (chState != DeviceListener.ChannelState.Open) {
                    backendChannel = null;
                    if (chState == DeviceListener.ChannelState.Closed) {
                        // A channel that closed with data still queued is reopened, rescuing its
                        // frames, and listeners are not told of the close; when logged out the
                        // reopen creates nothing but listeners are still not told.
                        if (!ch.isQueueEmpty()) {
                            openBackendChannel(false, (KeepAliveChannel) ch);
                            // Do not notify disconnected listeners.
                            return;
                        }
                    }
                }
            }
            // Listeners are called after channelLock is released, and they hear Open states too.
            for (Listener l: getListeners()) {
                if (l instanceof DeviceListener) {
                    ((DeviceListener) l).backendChannelStateChanged(
                                             chState,
                                             errorMsg);
                }
            }
        }
        else if (ch instanceof DeviceChannel) {
            DeviceChannel dch = (DeviceChannel) ch;
            String targetId = dch.getTargetDeviceId();
            String targetSpecifier = dch.getTargetDeviceId();
            if (targetSpecifier == null || targetSpecifier.length() <= 0) {
                targetSpecifier = targetId;
            }
            // A device channel leaving Open is closed and unregistered before listeners hear the
            // new state.
            if (chState != DeviceListener.ChannelState.Open) {
                DeviceChannel.closeChannelToDevice(targetId, dch);
            }
            for (Listener l: getListeners()) {
                if (l instanceof DeviceListener) {
                    ((DeviceListener) l).deviceChannelStateChanged(
                                             targetSpecifier,
                                             chState,
                                             errorMsg);
                }
            }
        }
        else if (ch instanceof AccessPointChannel) {
            // As for the backend: an access-point channel already replaced or closed here (the
            // field is cleared before the close) ends nothing; its close would end the new one.
            if (chState != DeviceListener.ChannelState.Open && ch == accessPointChannel) {
                // Each listener hears a provisioning result, with sendingEnabled and the error
                // text, when info was sent, otherwise "not found"; provisioning then ends in
                // either mode.
                if (provisioningMode == ProvisioningMode.DeviceProvisioning) {
                    for (Listener l: getListeners()) {
                        if (l instanceof DeviceListener) {
                            AccessPointChannel accessPointChannel =
                                this.accessPointChannel;
                            if (accessPointChannel != null &&
                                accessPointChannel.apInfoSent)
                            {
                                Log2.log("CMP: channelStateChanged: " +
                                         "informing listener (" + l +
                                         ") device provisioning result, " +
                                         "deviceAcceptedAPInfo: " + 
                                         this.accessPointChannel.sendingEnabled);
                                ((DeviceListener) l).deviceProvisioningResult(
                                   this.accessPointChannel.sendingEnabled,
                                   errorMsg);
                            }
                            else {
                                Log2.log("CMP: channelStateChanged: " +
                                         "informing listener (" + l +
                                         ") device not found for provisioning");
                                ((DeviceListener) l).deviceNotFoundForProvisioning();
                            }
                        }
                    }
                }
                terminateDeviceProvisioning2();
            }
        }
    }


    public void disconnectBackend() {
        // Rescued frames are discarded but credentials are kept, so the next backend enqueue
        // reopens the channel.
        closeBackendChannel(false);
    }


    /// Build a HELLO message, optionally carrying the user's credentials.
    Message2 createHelloMessage(boolean sendEmail, boolean sendPassword) {
        // Email and password are added only when requested and stored; TargetsHere is always
        // added, and callers set Targets themselves.
        Message2 msg = new Message2(
            "CMP",
            "1.0",
            "HELLO"
        );
        synchronized (credentialsLock) {
            if (sendEmail && userEmail != null) {
                msg.getHeaders().put("UserEmail", userEmail);
            }
            if (sendPassword && password != null) {
                msg.getHeaders().put("Password", password);
            }
        }
        addTargetsHere(msg);
        return msg;
    }


    void enqueuePendingMessages(List<WebSocketClient.Frame> frames) {
        // Each message frame goes through enqueueToBackend separately, so the first one may open
        // the channel; other frame types are dropped.
        for (WebSocketClient.Frame f: frames) {
            if (f instanceof Message2) {
                Message2 msg = (Message2) f;
                Log2.log("CMP: Enqueueing grabbed message to backend: " +
                    msg
                );
                enqueueToBackend(msg);
            }
        }
    }


    public DeviceListener.ChannelState getBackendChannelState() {
        // A live channel's own state is preferred; the field covers the gap when none exists.
        ChannelClient bc = backendChannel;
        return (bc != null)
            ? bc.getState()
            : backendChannelState;
    }

    String describeBackendChannel() {
        ChannelClient bc = backendChannel;
        // "Backend" stands in for the description when there is no channel.
        return (bc == null)
            ? "Backend"
            : bc.toString();
    }


    /**
     * Read without credentialsLock, so a concurrent login or logout may or may not be visible.
     */
    String getUserEmail() {
        return userEmail;
    }

    String getUserId() {
        return userId;
    }


    public EntityId getThisDeviceId() {
        return thisEntityId;
    }


    @Override
    boolean allowsSend() { return false; }

    @Override
    boolean allowsReceive() { return true; }

}
