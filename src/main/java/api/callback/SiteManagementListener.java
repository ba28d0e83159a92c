package api.callback;

import app.api.site.Site2;
import app.api.site.SiteContact;
import app.api.site.SiteVersionKey;
import java.util.List;

/**
 * Listener interface that allows clients to monitor messages from the
 * site management protocol.  An object must implement this interface and register itself
 * to fetch and monitor messages from the site management protocol.
 */
public interface SiteManagementListener extends Listener
{
	/**
	 * Constants are matched by exact name against the reply's Status header, so renaming one
	 * changes which replies are understood. A name matching no constant gives no
	 * inviteStatusChanged callback.
	 */
	public enum InviteStatus
	{
		Pending,
		Failed,
		Failed_NoSuchSite,
		Failed_InvitorNotAnAdmin,
		Failed_MembershipFull,
		Failed_UserAlreadyInSite,
		Failed_UserAlreadyInvited,
		Failed_NoInviteeUserID,
		Accepted,
		Rejected,
		Cancelled,
		Expired
	}

	/**
	 * Parsed by name from the Result header. A reply naming no constant produces no
	 * deleteSiteResult callback.
	 */
	public enum DeleteSiteResult
	{
		SiteDeleted,
		SiteNotDeleted_NoSuchSite,
		SiteNotDeleted_NotSiteOwner,
		SiteNotDeleted_SiteNotEmpty,
		SiteNotDeleted_InternalError
	}

	public enum UpdateProfileResult
	{
		Success,
		Failed
	}

	public enum ChangePasswordResult
	{
		Success,
		Failed_InvalidOldPassword,
		Failed_InvalidNewPassword
	}


	/**
	 * A Status naming no constant is reported as Failed_InvalidOldPassword.
	 */
	public void changeUserPasswordResult(ChangePasswordResult result);

	public void deleteSiteResult(String siteID, DeleteSiteResult result);

	/**
	 * This is the callback that is invoked when the connection manager gets
	 * details from a device in response to a call to SiteManagementProtocol.requestDeviceDetails().
	 */
	public void deviceDetails(String fromSiteID, String sendingDeviceGuid, String deviceGuid, String profileID, String profileVersion,
                              String serialNumber, String configuration, String deviceSSID, String deviceBSSID,
                              String deviceMAC, String deviceIP, String deviceBuild, String deviceBuildTime);

	/** This is the callback that is invoked when the connection manager gets an invitation status change from the backend. */
	public void inviteStatusChanged(String siteID, String inviteeEmail, String inviteID, InviteStatus status, String userID);

	/**
	 * Called instead of siteConfig when the reply carries a non-empty NoSuchSite header, whose
	 * value is passed here.
	 */
	public void noSuchSite(String siteID);

	/** This is the callback that is invoked when the connection manager gets a response
	 * to a call to SiteManagementProtocol.requestSiteConfig(). */
	public void siteConfig(Site2 site);

	/**
	 * siteCreated needs the current user as owner plus a non-empty name and ID. Anything else
	 * yields siteCreationFailed.
	 */
	public void siteCreated(String ownerUserID, String siteName, String siteID);
	public void siteCreationFailed(String ownerUserID, String siteName);

	/**
	 *  This callback is invoked when the server returns the list of sites.
	 *
	 *  param list A list of SiteVersionKeys, each holding a site ID, a standing and a version.
	 */
	public void siteList(List<SiteVersionKey> list);

	/** This callback is invoked with the result of SiteManagementProtocol.updateUserProfile(). */
	public void updateUserProfileResult(String updatingUserID, UpdateProfileResult result);

	/** This callback is invoked when a new user account is created
	 * (called back by SiteManagementProtocol.createUser()). */
	public void userAccountCreated(String userEmail, String userID);
	public void userAccountCreationFailed(String userEmail);

	/** This is the callback that is invoked when the connection manager gets a
	 * response to a call to SiteManagementProtocol.requestUserProfile(). */
	public void userProfile(SiteContact siteContact);
}
