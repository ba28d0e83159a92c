package api.callback;

import api.callback.SiteManagementListener.ChangePasswordResult;
import api.callback.SiteManagementListener.DeleteSiteResult;
import api.callback.SiteManagementListener.InviteStatus;
import api.callback.SiteManagementListener.UpdateProfileResult;
import app.api.site.EntityId;
import app.api.site.RecordFormat;
import app.api.site.Site2;
import app.api.site.SiteContact;
import app.api.site.SiteFormatException;
import app.api.site.SiteVersionKey;
import app.transport.WebSocketClient.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  Site management protocol ("SMP"): creates users and sites, handles invitations and
 *  exchanges site configurations, site lists and user profiles with the backend.
 */
public final class SiteManagementProtocol extends MessageHandler2
{
	/**
	 * Set by createUser and read once by handleCreateUserResult, which clears both whatever the
	 * outcome. Only one account creation can be pending. A second createUser before the reply
	 * overwrites these, and the first reply is then checked against the second email.
	 */
	private String pendingUserEmail;
	private String pendingPassword;


	SiteManagementProtocol()
	{
		// Every message built here carries the same "SMP" protocol name.
		super("SMP");
	}

	/**
	 * Always notifies listeners. A Status that names no constant is logged and treated as
	 * Failed_InvalidOldPassword.
	 */
	private void handleChangeUserPasswordResult(Message2 message, ChannelClient channel)
	{
		final String resultStr = message.getHeader("Status");
		ChangePasswordResult result;
		try
		{
			result = ChangePasswordResult.valueOf(resultStr);
		}
		catch (IllegalArgumentException e)
		{
			Log2.log("SMP: Received invalid ChangeUserPasswordStatus: " + resultStr);
			result = ChangePasswordResult.Failed_InvalidOldPassword;
		}

		for (Listener listener : getListeners())
		{
			if (listener instanceof SiteManagementListener)
				((SiteManagementListener)listener).changeUserPasswordResult(result);
		}
	}

	private void handleCreateSiteResult(Message2 message, ChannelClient channel)
	{
		final String userID = message.getHeader("OwnerUserID");
		final String siteName = message.getHeader("SiteName");
		final String siteID = message.getHeader("SiteID");
		// Success needs the echoed owner to be the logged-in user, compared as User entities
		// rather than raw strings. Both name and ID must also be non-empty.
		boolean success = ((EntityId.isSameEntity(userID, ChannelRegistry.getCmpProtocol().getUserId(), EntityId.EntityType.User))
			&& (siteName.length() > 0) && (siteID.length() > 0));

		for (Listener listener : getListeners())
		{
			if (listener instanceof SiteManagementListener)
			{
				if (success)
					((SiteManagementListener)listener).siteCreated(userID, siteName, siteID);
				else
					((SiteManagementListener)listener).siteCreationFailed(userID, siteName);
			}
		}
	}

	private void handleCreateUserResult(Message2 message, ChannelClient channel)
	{
		final String userEmail = message.getHeader("UserEmail");
		final String userID = message.getHeader("UserID");
		// The echoed email is matched against the one remembered by createUser, so a reply for a
		// different email counts as a failure.
		boolean success = (RecordFormat.isSameEmail(userEmail, pendingUserEmail)) && (userID.length() > 0);

		// Store the pending credentials together with the ID we just got back.
		if (success)
		{
			ChannelRegistry.getCmpProtocol().restoreCredentials(pendingUserEmail, pendingPassword, userID);
		}

		// Cleared before listeners run, so a listener that calls createUser again keeps its new
		// pending values.
		pendingUserEmail = null;
		pendingPassword = null;

		for (Listener listener : getListeners())
		{
			if (listener instanceof SiteManagementListener)
			{
				if (success)
					((SiteManagementListener)listener).userAccountCreated(userEmail, userID);
				else
					((SiteManagementListener)listener).userAccountCreationFailed(userEmail);
			}
		}
	}

	private void handleDeleteSiteResult(Message2 message, ChannelClient channel)
	{
		final String siteID = message.getHeader("SiteID");
		final String resultStr = message.getHeader("Result");
		DeleteSiteResult result;
		try
		{
			result = DeleteSiteResult.valueOf(resultStr);
		}
		catch (IllegalArgumentException e)
		{
			// Unlike the password and profile results, an unknown Result is dropped without any
			// callback.
			Log2.log("SMP: Received invalid DeleteSiteResult: " + resultStr);
			return;
		}

		for (Listener listener : getListeners())
		{
			if (listener instanceof SiteManagementListener)
				((SiteManagementListener)listener).deleteSiteResult(siteID, result);
		}
	}

	private void handleDeviceDetails(Message2 message, ChannelClient channel)
	{
		final String siteID = message.getHeader("SendingSiteID");
		final String deviceID = EntityId.tryParse(message.getHeader("SendingDeviceID"), EntityId.EntityType.HomeDevice).getGuid();
		// deviceID always comes from the SendingDeviceID header. sendingDeviceGuid is the
		// channel's target device when the reply arrived on a DeviceChannel, and otherwise equals
		// deviceID.
		String sendingDeviceGuid;
		if (channel instanceof DeviceChannel)
			sendingDeviceGuid = ((DeviceChannel)channel).getTargetDeviceId();
		else
			sendingDeviceGuid = deviceID;

		final String profileID = message.getHeader("ProfileID");
		final String profileVersion = message.getHeader("ProfileVersion");
		final String serialNumber = message.getHeader("SerialNumber");
		final String configuration = message.getHeader("DeviceConfig");
		final String deviceSSID = message.getHeader("DeviceSSID");
		final String deviceBSSID = message.getHeader("DeviceBSSID");
		final String deviceMAC = message.getHeader("DeviceMAC");
		final String deviceIP = message.getHeader("DeviceIP");
		final String deviceBuild = message.getHeader("Build");
		final String deviceBuildTime = message.getHeader("BuildDT");

		for (Listener listener : getListeners())
		{
			if (listener instanceof SiteManagementListener)
				((SiteManagementListener)listener).deviceDetails(siteID, sendingDeviceGuid, deviceID, profileID, profileVersion,
					serialNumber, configuration, deviceSSID, deviceBSSID, deviceMAC, deviceIP, deviceBuild, deviceBuildTime);
		}
	}

	private void handleInviteStatus(Message2 message, ChannelClient channel)
	{
		final String siteID = message.getHeader("SiteID");
		final String inviteID = message.getHeader("InviteID");
		final String inviteeEmail = message.getHeader("UserEmail");
		final String userID = message.getHeader("UserID");
		final String statusStr = message.getHeader("Status");
		InviteStatus status;
		try
		{
			status = InviteStatus.valueOf(statusStr);
		}
		catch (IllegalArgumentException e)
		{
			// Unknown statuses are logged and dropped, and listeners get no callback.
			Log2.log("SMP: Received invalid InviteStatus: " + statusStr);
			return;
		}

		for (Listener listener : getListeners())
		{
			if (listener instanceof SiteManagementListener)
				((SiteManagementListener)listener).inviteStatusChanged(siteID, inviteeEmail, inviteID, status, userID);
		}
	}

	private void handleSiteConfig(Message2 message, ChannelClient channel)
	{
		final String noSuchSite = message.getHeader("NoSuchSite");
		// A non-empty NoSuchSite header short-circuits. Its value is reported as the missing site
		// ID and no config is decoded.
		if (noSuchSite.length() > 0)
		{
			for (Listener listener : getListeners())
			{
				if (listener instanceof SiteManagementListener)
					((SiteManagementListener)listener).noSuchSite(noSuchSite);
			}

			return;
		}

		try
		{
			// The whole header map is handed to Site2, so the site fields arrive as ordinary
			// headers.
			final Site2 site = Site2.fromMap(message.getHeaders());

			for (Listener listener : getListeners())
			{
				if (listener instanceof SiteManagementListener)
					((SiteManagementListener)listener).siteConfig(site);
			}
		}
		catch (SiteFormatException e)
		{
			// Decode failures only log. Listeners receive neither siteConfig nor noSuchSite.
			Log2.log("SMP: Error decoding site config: " + e);
		}
	}

	private void handleSiteList(Message2 message, ChannelClient channel)
	{
		List<SiteVersionKey> list = new ArrayList<SiteVersionKey>();

		Map<String, String> map = message.getHeaders();
		for (Map.Entry<String, String> entry : map.entrySet())
		{
			// Only headers whose key starts with "Site-" hold site records, and the rest of the
			// key is ignored.
			if (!entry.getKey().startsWith("Site-"))
				continue;

			String[] fields = RecordFormat.splitFields(entry.getValue());
			// 0 = SiteID
			// 1 = Standing
			// 2 = Version (dashed ID or number)
			// 3 = Version (when there are four fields)
			if (fields.length < 3)
				continue;

			// The dash test must come before the plain three-field branch. With fields a, b, 42
			// the version becomes the number 42, and with a, b, x-y it becomes a Version entity.
			// Because indexOf must be above 0, a leading dash as in -5 still takes the numeric
			// path.
			if ((fields.length == 3) && (fields[2].indexOf('-') > 0))
			{
				list.add(new SiteVersionKey(new EntityId(fields[0], EntityId.EntityType.Site),
					fields[1], new EntityId(fields[2], EntityId.EntityType.Version)));
			}
			else if (fields.length == 4)
			{
				// With four fields the third is ignored and the fourth is the version ID.
				list.add(new SiteVersionKey(new EntityId(fields[0], EntityId.EntityType.Site),
					fields[1], new EntityId(fields[3], EntityId.EntityType.Version)));
			}
			else if (fields.length == 3)
			{
				long version = 0;
				// An unparseable number leaves version at 0 rather than skipping the record.
				try { version = Long.parseLong(fields[2]); } catch (NumberFormatException e) {}
				list.add(new SiteVersionKey(new EntityId(fields[0], EntityId.EntityType.Site),
					fields[1], version));
			}
		}

		// Records with fewer than three or more than four fields are skipped. Listeners are called
		// even when the list ends up empty.
		for (Listener listener : getListeners())
		{
			if (listener instanceof SiteManagementListener)
				((SiteManagementListener)listener).siteList(list);
		}
	}

	private void handleUpdateUserProfileResult(Message2 message, ChannelClient channel)
	{
		// The user ID is read from the SiteID header, the same header requestUserProfile writes it
		// into. An empty value becomes null.
		String userID = message.getHeader("SiteID");
		if ((userID != null) && (userID.length() == 0))
			userID = null;

		final String resultStr = message.getHeader("Status");
		UpdateProfileResult result;
		try
		{
			result = UpdateProfileResult.valueOf(resultStr);
		}
		catch (IllegalArgumentException e)
		{
			Log2.log("SMP: Received invalid UpdateUserProfileStatus: " + resultStr);
			// An unknown Status still yields a callback, reported as Failed.
			result = UpdateProfileResult.Failed;
		}

		for (Listener listener : getListeners())
		{
			if (listener instanceof SiteManagementListener)
				((SiteManagementListener)listener).updateUserProfileResult(userID, result);
		}
	}

	private void handleUserProfile(Message2 message, ChannelClient channel)
	{
		try
		{
			final SiteContact profile = SiteContact.parse(message.getHeader("Profile"));

			for (Listener listener : getListeners())
			{
				if (listener instanceof SiteManagementListener)
					((SiteManagementListener)listener).userProfile(profile);
			}
		}
		catch (SiteFormatException e)
		{
			// A profile that fails to parse is only logged, and no userProfile callback follows.
			Log2.log("SMP: SiteManagementProtocol.handleUserProfile: " + e);
		}
	}

	/**
	 * Removes a listener from the callback list.
	 */
	public void unregisterListener(SiteManagementListener listener)
	{
		removeListener(listener);
	}

	/** Asks a device for its profile, configuration, serial number and build details.
	 * The reply is delivered in the deviceDetails callback. */
	public void requestDeviceDetails(String deviceID)
	{
		// Sent straight to the device through DeviceChannel, not queued to the backend. Targets
		// holds the raw device ID, which acceptsMessage compares when discarding duplicates.
		RecordFormat.requireNotBlank(deviceID, "deviceID");

		Message2 message = new Message2("SMP", "1.0", "REQUEST_DEVICE_DETAILS");
		message.getHeaders().put("Targets", deviceID);

		DeviceChannel.sendMessageToDevice(message, deviceID);
	}

	/** This message fetches the site configuration from the server. The reply is delivered asynchronously in the siteConfig callback. */
	public void requestSiteConfig(String siteID)
	{
		RecordFormat.requireNotBlank(siteID, "siteID");

		Message2 message = new Message2("SMP", "1.0", "REQUEST_SITE_CONFIG");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("SiteID", siteID);

		// A second call for the same site while the first is still queued is discarded by
		// acceptsMessage.
		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}

	/** This message fetches the site list. The reply is delivered asynchronously in the siteList callback. */
	public void requestSiteList()
	{
		Message2 message = new Message2("SMP", "1.0", "REQUEST_SITE_LIST");
		message.getHeaders().put("Targets", "B/*");

		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}

	public void requestUserProfile(String userID)
	{
		Message2 message = new Message2("SMP", "1.0", "REQUEST_USER_PROFILE");
		message.getHeaders().put("Targets", "B/*");
		// Without a non-empty userID no SiteID header is sent. The ID travels under SiteID, which
		// handleUpdateUserProfileResult also reads.
		if ((userID != null) && (userID.length() > 0))
			message.getHeaders().put("SiteID", userID);

		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}

	public void updateSiteConfig(Site2 site)
	{
		RecordFormat.requireNotNull(site, "siteConfig");

		Message2 message = new Message2("SMP", "1.0", "UPDATE_SITE_CONFIG");
		message.getHeaders().put("Targets", "B/*");
		// Same as updateSiteConfigWithOption with extendedRoot false.
		site.fillMap(message.getHeaders(), false);

		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}
	public void updateSiteConfigWithOption(Site2 site, boolean extendedRoot)
	{
		RecordFormat.requireNotNull(site, "siteConfig");

		Message2 message = new Message2("SMP", "1.0", "UPDATE_SITE_CONFIG");
		message.getHeaders().put("Targets", "B/*");
		site.fillMap(message.getHeaders(), extendedRoot);

		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}

	public void updateUserProfile(SiteContact profile)
	{
		RecordFormat.requireNotNull(profile, "profile");

		Message2 message = new Message2("SMP", "1.0", "UPDATE_USER_PROFILE");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("Profile", profile.serialize());

		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}

	@Override
	protected void handleMessage(Message2 message, ChannelClient channel)
	{
		// Dispatch is by exact argument string. Unrecognized arguments are ignored without
		// logging.
		if (message.getArguments().equals("DEVICE_DETAILS"))
		{
			handleDeviceDetails(message, channel);
		}

// Site and profile administration messages
		else if (message.getArguments().equals("CREATE_USER_RESULT"))
		{
			handleCreateUserResult(message, channel);
		}
		else if (message.getArguments().equals("CREATE_SITE_RESULT"))
		{
			handleCreateSiteResult(message, channel);
		}
		else if (message.getArguments().equals("SITE_CONFIG"))
		{
			handleSiteConfig(message, channel);
		}
		else if (message.getArguments().equals("INVITE_STATUS"))
		{
			handleInviteStatus(message, channel);
		}
		else if (message.getArguments().equals("DELETE_SITE_RESULT"))
		{
			handleDeleteSiteResult(message, channel);
		}
		else if (message.getArguments().equals("USER_PROFILE"))
		{
			handleUserProfile(message, channel);
		}
		else if (message.getArguments().equals("UPDATE_USER_PROFILE_RESULT"))
		{
			handleUpdateUserProfileResult(message, channel);
		}
		else if (message.getArguments().equals("CHANGE_USER_PASSWORD_RESULT"))
		{
			handleChangeUserPasswordResult(message, channel);
		}
		else if (message.getArguments().equals("SITE_LIST"))
		{
			handleSiteList(message, channel);
		}
	}

	/**
	 * Returns false when an equivalent device details or site config request
	 * is already in the queue, so the duplicate is discarded.
	 */
	@Override
	boolean acceptsMessage(Message2 message, Frame[] queue)
	{
		if (message.getArguments().equals("REQUEST_DEVICE_DETAILS"))
		{
			final String deviceID = message.getHeader("Targets");
			for (Frame frame : queue)
			{
				if (frame instanceof Message2)
				{
					final Message2 msg = (Message2)frame;
					if (msg.getArguments().equals("REQUEST_DEVICE_DETAILS"))
					{
						// Device requests count as duplicates only on an exact Targets string
						// match.
						if (msg.getHeader("Targets").equals(deviceID))
						{
							Log2.log("SMP: discarding duplicate: " + message);
							return false;
						}
					}
				}
			}
		}

		if (message.getArguments().equals("REQUEST_SITE_CONFIG"))
		{
			// Unlike the device check, site IDs are compared as Site entities, not as raw header
			// strings.
			final EntityId siteID = new EntityId(message.getHeader("SiteID"), EntityId.EntityType.Site);
			for (Frame frame : queue)
			{
				if (frame instanceof Message2)
				{
					final Message2 msg = (Message2)frame;
					if (msg.getArguments().equals("REQUEST_SITE_CONFIG"))
					{
						if (EntityId.isSameEntity(siteID, msg.getHeader("SiteID"), EntityId.EntityType.Site))
						{
							Log2.log("SMP: discarding duplicate: " + message);
							return false;
						}
					}
				}
			}
		}

		// All other messages are accepted, and queued frames that are not Message2 never block
		// acceptance.
		return true;
	}

	@Override
	boolean allowsReceive()
	{
		return true;
	}

	@Override
	boolean allowsSend()
	{
		return false;
	}

	/** Adds a listener to the callback list. */
	public void registerListener(SiteManagementListener listener)
	{
		addListener(listener);
	}

	/**
	 * Change the current user's password.
	 * The results are delivered in the SiteManagementListener.changeUserPasswordResult() callback.
	 *
	 * @param oldPassword The user's current password.
	 * @param newPassword The user's new password.
	 */
	public void changeUserPassword(String oldPassword, String newPassword)
	{
		RecordFormat.requireNotBlank(oldPassword, "oldPassword");
		RecordFormat.requireNotBlank(newPassword, "newPassword");

		Message2 message = new Message2("SMP", "1.0", "CHANGE_USER_PASSWORD");
		message.getHeaders().put("Targets", "B/*");
		// The email comes from the current session, so the request always names the logged-in
		// user.
		message.getHeaders().put("UserEmail", ChannelRegistry.getCmpProtocol().getUserEmail());
		message.getHeaders().put("Old", oldPassword);
		message.getHeaders().put("New", newPassword);

		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}

	/**
	 * This function is for the client to create a site.
	 *
	 * @param ownerUserID ID of the user who will own the new site. This must match my user ID.
	 * @param siteName Name for new site.
	 */
	public void createSite(String ownerUserID, String siteName)
	{
		// ownerUserID must be the current user, because handleCreateSiteResult reports
		// siteCreationFailed when the echoed owner differs.
		RecordFormat.requireNotBlank(ownerUserID, "ownerUserID");
		RecordFormat.requireNotBlank(siteName, "siteName");

		Message2 message = new Message2("SMP", "1.0", "CREATE_SITE");
		message.getHeaders().put("Targets", "B/*");

		message.getHeaders().put("OwnerUserID", ownerUserID);
		message.getHeaders().put("SiteName", siteName);

		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}

	/**
	 * Create a new user account on the backend.
	 *
	 * @param email The email address of the new user.
	 * @param password The password of the new user.
	 * @param firstName The first name of the new user.
	 * @param lastName The last name of the new user.
	 * @param birthday Birth date of the new user; sent only when not empty.
	 * @param eulaVersion Version of the EULA currently accepted by the user.  A non-empty string is required.
	 */
	public void createUser(String email, String password, String firstName, String lastName, String birthday,
	                       String eulaVersion)
	{
		RecordFormat.requireNotBlank(email, "userEmail");
		RecordFormat.requireNotBlank(password, "password");
		RecordFormat.requireNotBlank(firstName, "firstName");
		RecordFormat.requireNotBlank(lastName, "lastName");
		RecordFormat.requireNotBlank(eulaVersion, "EULAVersionAccepted");

		// Set pending user email and password.
		pendingUserEmail = email;
		pendingPassword = password;

		// create the create user message
		Message2 message = new Message2("SMP", "1.0", "CREATE_USER");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("UserEmail", email);
		message.getHeaders().put("Password", password);
		message.getHeaders().put("FirstName", firstName);
		message.getHeaders().put("LastName", lastName);
		// birthday may be empty but must not be null. An empty value omits the header.
		if (!birthday.isEmpty())
			message.getHeaders().put("Birthday", birthday);
		message.getHeaders().put("EULAVersionAccepted", eulaVersion);

		// Prepare the message, reset the backend connection and queue the message for it.
		ConnectionManager cp = ChannelRegistry.getCmpProtocol();
		cp.addTargetsHere(message);
		cp.disconnectBackend();
		cp.enqueueToBackend(message);
	}

	/**
	 * Delete a site.  User must be site owner.
	 *
	 * @param siteID ID of the site to delete.
	 * @param forceDelete Set true to delete a non-empty site, or false to delete
	 *        only an empty site.
	 */
	public void deleteSite(String siteID, boolean forceDelete)
	{
		RecordFormat.requireNotBlank(siteID, "siteID");

		Message2 message = new Message2("SMP", "1.0", "DELETE_SITE");
		message.getHeaders().put("Targets", "B/*");

		message.getHeaders().put("SiteID", siteID);
		message.getHeaders().put("ForceDelete", RecordFormat.formatBoolean(forceDelete));

		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}

	/**
	 * Invites someone else to join a site.
	 *
	 * @param siteID The site to which the invite applies.
	 * @param firstName First name of the user being invited.
	 * @param lastName Last name of the user being invited.
	 * @param userEmail Email address of the user being invited.
	 * @param isAdmin Whether the invited user should get admin rights to the site.
 	 * @param perms Permissions for the invited user, or null for none.
	 */
	public void inviteUser(String siteID, String firstName, String lastName,
	                       String userEmail, boolean isAdmin, String perms)
	{
		RecordFormat.requireNotBlank(siteID, "siteID");
		RecordFormat.requireNotBlank(firstName, "userFirstName");
		RecordFormat.requireNotBlank(lastName, "userLastName");
		RecordFormat.requireNotBlank(userEmail, "userEmail");

		Message2 message = new Message2("SMP", "1.0", "INVITE_USER");
		message.getHeaders().put("Targets", "B/*");

		message.getHeaders().put("SiteID", siteID);
		message.getHeaders().put("FirstName", firstName);
		message.getHeaders().put("LastName", lastName);
		message.getHeaders().put("UserEmail", userEmail);
		message.getHeaders().put("SiteAdmin", isAdmin ? "true" : "false");
		// A null perms is sent as an empty Perms header, so the header is always present.
		message.getHeaders().put("Perms", perms != null ? perms : "");

		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}
	/**
	 * This function is for any site standing to walk away from a site.
	 * @param siteID ID of site to quit.
	 */
	public void quitSite(String siteID)
	{
		RecordFormat.requireNotBlank(siteID, "siteID");

		Message2 message = new Message2("SMP", "1.0", "QUIT_SITE");
		message.getHeaders().put("Targets", "B/*");

		message.getHeaders().put("SiteID", siteID);

		ChannelRegistry.getCmpProtocol().enqueueToBackend(message);
	}
}
