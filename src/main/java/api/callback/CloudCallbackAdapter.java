/*
 * Gives each SiteManagementListener callback shown here an empty body, so a listener can extend
 * this class and override only the notifications it needs; any callback it leaves alone is
 * ignored. The class keeps no state and calls no other code, so the order in which callbacks
 * arrive makes no difference here.
 */
package api.callback;

import app.api.site.Site2;
import app.api.site.SiteContact;
import app.api.site.SiteVersionKey;
import java.util.List;

/** A Convenience for simply overriding required methods */
public class CloudCallbackAdapter implements SiteManagementListener {

    /**
     * Each override below returns at once without doing anything, so a subclass that overrides one
     * need not call super.
     */
    @Override
    public void siteConfig(Site2 site) {

    }

    @Override
    public void userProfile(SiteContact contact) {

    }

    @Override
    public void siteList(List<SiteVersionKey> sites) {

    }

    @Override
    public void noSuchSite(String siteId) {

    }

    @Override
    public void siteCreated(String program, String siteId, String siteName) {

    }

    @Override
    public void siteCreationFailed(String program, String siteName) {

    }

    @Override
    public void deviceDetails(String siteId, String gatewayId, String deviceId, String vendor, String serialNo,
                              String buildDate, String brand, String model, String version, String address, String port,
                              String fota, String flags) {

    }

    @Override
    public void deleteSiteResult(String siteId, DeleteSiteResult result) {

    }

    @Override
    public void inviteStatusChanged(String email, String siteId, String siteName, InviteStatus inviteStatus, String desc) {

    }

    @Override
    public void updateUserProfileResult(String firstName, UpdateProfileResult result) {

    }

    @Override
    public void changeUserPasswordResult(ChangePasswordResult result) {

    }

    @Override
    public void userAccountCreated(String email, String emailValidation) {

    }

    @Override
    public void userAccountCreationFailed(String errorCode) {

    }
}
