/*
 * Keeps the signed-in user's sites in memory as a process-wide singleton, and mirrors them into
 * the site table through SiteDbHelper and DatabaseUtil. The constructor registers the manager with
 * the SMP protocol, so server callbacks such as siteList, siteConfig and deleteSiteResult arrive
 * here. Each callback first updates the shared site list and then forwards the call to a snapshot
 * of the registered listeners. A site list flows through updateDatabaseFromSiteList, which adds,
 * marks stale or removes sites and then calls retrieveAllSiteConfigurations. That call starts an
 * async database query for every site without a configuration, falling back to a backend request
 * whose answer returns through siteConfig and syncSiteConfiguration. Whenever a clear or removal
 * would empty the list, a dummy Site is inserted, so the list stays non-empty.
 */
package com.calnelio.gtoaccess.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import app.api.site.ContactInfo;
import app.api.site.EntityId;
import app.api.site.Profile;
import app.api.site.Site2;
import app.api.site.SiteContact;
import app.api.site.SiteFormatException;
import app.api.site.SiteVersionKey;
import app.device.Device;
import api.callback.ChannelRegistry;
import api.callback.SiteManagementListener;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.database.DbAsyncQueryHandler;
import com.calnelio.gtoaccess.database.SiteDbHelper;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.DeviceOrderUtil;
import com.calnelio.gtoaccess.util.UiUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays two roles: it receives SiteManagementListener calls from the protocol layer, and it
 * re-broadcasts those same calls to its own listeners.
 */
public class SiteManager implements SiteManagementListener {
    private static final String TAG = "SiteManager";

    /**
     * The list's position is the display order, and each Site's order field is kept in step with
     * it. Every compound check-then-act step synchronizes on the list itself, which is the monitor
     * the synchronized wrapper already uses.
     */
    private final List<Site> sites = Collections.synchronizedList(new ArrayList<>());
    /**
     * Guarded by its own monitor. Notifications iterate a copy, so a listener may add or remove
     * itself from inside a callback.
     */
    private final List<SiteManagementListener> listeners = new ArrayList<>();
    /**
     * Scroll offsets keyed by site id; this map is read and written without any locking.
     */
    private Map<String, Integer> scrollPositions = new HashMap<>();

    /**
     * Inserts or replaces a site by id, registers its configuration, applies per-profile
     * auto-close settings, and saves device local data after the lock is released.
     */
    private void addNonDummySite(Site newSite) {
        synchronized (sites) {
            int num = sites.size();
            // The placeholder is dropped only when it is the sole entry; a dummy sitting beside
            // real sites is left alone.
            if (num == 1 && sites.get(0).isDummySite()) {
                sites.clear();
            }
            // getSite(String) takes the same monitor again, which is allowed because Java monitors
            // are reentrant for the thread holding them.
            Site existingSite = getSite(newSite.getSiteId());
            if (existingSite == null) {
                Log.d(TAG, "addNonDummySite: Adding a new site " + newSite.getSiteId());
                sites.add(newSite);

            } else {
                // indexOf relies on Site.equals. If no position comes back, the else branch
                // appends the site instead.
                int existingPosition = sites.indexOf(existingSite);
                if (existingPosition >= 0) {
                    Log.d(TAG, "addNonDummySite: Updating the existing site " + newSite.getSiteId()
                            + " at position " + existingPosition);
                    // The replacement keeps the old slot, but the incoming object's own order
                    // value is kept and is not copied from the object it replaces.
                    sites.set(existingPosition, newSite);

                } else {
                    Log.d(TAG, "addNonDummySite: SiteID existed but non-valid position returned.  "
                            + "Add site " + newSite.getSiteId() + " anyway");
                    sites.add(newSite);
                }
            }

            if (newSite != null && newSite.getSiteConfiguration() != null) {
                // Registration is skipped while there is no configuration. The bulk
                // re-registration in updateDatabaseFromSiteList passes configurations through
                // unchecked and swallows IllegalArgumentException instead.
                Device.registerSite(newSite.getSiteConfiguration());
            }

            // Set automatic door close and idle time for each profile of the site
            if (newSite != null && newSite.getSiteConfiguration() != null) {
                for (int i = 0; i < newSite.getSiteConfiguration().getDevices().size(); i++) {
                    Profile profile = newSite.getSiteConfiguration().getDevices().get(i);
                    // Only profiles with auto-close enabled are pushed, so this loop never
                    // switches a status off in AutomaticEventsManager.
                    if (profile.getAutoCloseDoorIdle()) {
                        AutomaticEventsManager.getInstance().setAutomaticEventsStatus(profile.getGuid(), profile.getAutoCloseDoorIdle());
                        AutomaticEventsManager.getInstance().updateIdleTime(profile.getCloseDoorIdleTime(), profile.getGuid());
                    }
                }
            }
        }
        // Runs outside the synchronized block and walks every non-dummy site through
        // SiteViewGroup.saveHomeDeviceLocalData.
        getInstance().saveHomeDeviceLocalData();
    }

    /**
     * The order matters: drop the site from memory, delete its database row for the logged-in
     * user, drop its local device data, then tell listeners. Listeners get siteConfig with a Site2
     * built from the id alone, the same callback that carries full configurations.
     */
    private void removeSiteById(String siteId) {
        removeSite(getSite(siteId));
        DatabaseUtil.deleteSiteConfiguration(siteId, GtoApplication.getLoggedInUserId());
        DeviceManager.getInstance().removeHomeDeviceLocalData(siteId);

        Site2 site2 = new Site2(siteId);
        for (SiteManagementListener listener : getListenersCopy()) {
            listener.siteConfig(site2);
        }
    }

    /**
     * Taken under the listeners lock so callers can iterate without holding it while listener code
     * runs.
     */
    private List<SiteManagementListener> getListenersCopy() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Assigns the next order number to the Site.  Should only be used for when new sites are added
     * to the list.
     *
     * @param site the Site to assign an order to.
     */
    private void assignNextOrder(Site site) {
        synchronized (sites) {
            // Uses the last entry's order plus one; if the last site has order 4, the new site
            // gets 5. On an empty list, getNumSites() - 1 is -1, and getSite(int) clamps that to 0
            // after inserting a dummy, so the result is the dummy's order plus one.
            int nextOrder = getSite(getNumSites() - 1).getOrder() + 1;
            site.setOrder(nextOrder);
        }
    }

    /**
     * Renumbers from zero in list order; three sites become 0, 1, 2 whatever their previous
     * values.
     */
    private void reassignOrders(List<Site> siteList) {
        int i = 0;
        for (Site site : siteList) {
            site.setOrder(i++);
        }
    }

    /**
     * String.compareTo is case-sensitive, so for example "Zeta" sorts before "alpha".
     */
    private void sortSitesByName(List<Site> siteList) {
        Collections.sort(siteList, new Comparator<Site>() {
            @Override
            public int compare(Site site, Site t1) {
                return site.getSiteName().compareTo(t1.getSiteName());
            }
        });
    }

    /**
     * SiteManagerHolder is initialized on the first call, and class initialization runs once, so
     * the constructor runs exactly once.
     */
    public static SiteManager getInstance() {
        return SiteManagerHolder.INSTANCE;
    }

    /**
     * Upserts the row identified by the logged-in user's id and the site id.
     */
    private void syncSiteConfiguration(String loggedInUserId, Site site) {
        Cursor cursor = null;
        String selection = "user_guid = ? AND site_guid = ?";
        String[] selectionArgs = {loggedInUserId, site.getSiteId()};
        // If more than one row matches, the one with the highest site_order comes first, and that
        // is the only row inspected.
        String orderBy = "site_order DESC";

        cursor = SiteDbHelper.getInstance().query(null, selection, selectionArgs, orderBy);

        // No matching row, so a full row is inserted, including the in-memory order.
        if (!cursor.moveToFirst()) {
            // insert it:
            ContentValues values = new ContentValues();
            values.put("site_guid", site.getSiteId());
            values.put("user_guid", loggedInUserId);
            values.put("site_name", site.getSiteName());
            values.put("site_order", site.getOrder());
            values.put("sequence_number", site.getSequenceNumber());
            Site2 siteConfig = site.getSiteConfiguration();
            if (siteConfig != null) {
                // The insert stores toText(); the update branch below stores toText(true).
                values.put("configuration", siteConfig.toText());
            }

            long id = SiteDbHelper.getInstance().insert(values);
            if (id == 0) {
                Log.d(TAG, "syncSiteConfiguration: DB insert (with" + (siteConfig == null ? "out" : "") + " config) failed for " + site);
            } else {
                Log.d(TAG, "syncSiteConfiguration: DB insert (with" + (siteConfig == null ? "out" : "") + " config) succeeded for " + site);
            }
        } else {
            // update it:
            String existingName = cursor.getString(cursor.getColumnIndex("site_name"));
            long existingVersionNumber = cursor.getLong(cursor.getColumnIndex("sequence_number"));
            String existingConfigurationText = cursor.getString(cursor.getColumnIndex("configuration"));

            ContentValues values = new ContentValues();
            // The update leaves site_order and site_favorite untouched, so a user's reordering and
            // favorite survive a configuration refresh.
            values.put("site_name", site.getSiteName());
            values.put("sequence_number", site.getSequenceNumber());
            String selection2 = "user_guid = ? AND site_guid = ?";
            String[] selectionArgs2 = {loggedInUserId, site.getSiteId()};
            Site2 newSiteConfig = site.getSiteConfiguration();
            if (newSiteConfig != null) {
                values.put("configuration", newSiteConfig.toText(true));
            }

            long id = SiteDbHelper.getInstance().update(values, selection2, selectionArgs2);
            if (id == 0) {
                Log.d(TAG, "syncSiteConfiguration: DB update (with" + (newSiteConfig == null ? "out" : "") + " config) failed for " + site);
            } else {
                Log.d(TAG, "syncSiteConfiguration: DB update (with" + (newSiteConfig == null ? "out" : "") + " config) succeeded for " + site);
            }
        }
        // Reached from both branches, so the cursor is closed whether a row was inserted or
        // updated.
        cursor.close();
    }

    /**
     * Update the site list from the given site version keys.
     */
    private void updateDatabaseFromSiteList(List<SiteVersionKey> entries) {
        Log.d(TAG, "updateDatabaseFromSiteList:  In");
        // Collects every site present in the server list; the removal phase below keeps only sites
        // found here.
        List<Site> newSites = new ArrayList<>();

        /*
         * Gather up the siteIDs and update the SiteManager with the new list.
         * Identify out of date sites.
         */
        for (SiteVersionKey cmpSite : entries) {
            // Looked up case-insensitively by id against the current in-memory list.
            Site site = getSite(cmpSite.getSiteId());
            if (null == site) {
                Log.d(TAG, "New site: " + cmpSite);
                site = new Site(cmpSite);
                // When real sites already exist, a newcomer is appended at once with the next
                // order. When only the dummy is present, the site is just collected, and the whole
                // list is replaced and sorted by name further down.
                if (hasNonDummySite()) {
                    assignNextOrder(site);
                    addNonDummySite(site);
                }
                newSites.add(site);
            } else {
                newSites.add(site);
                // A sequence mismatch marks the site as stale. For example, stored 7 against
                // server 9 nulls the configuration, so retrieveAllSiteConfigurations at the end
                // reloads it.
                if (site.getSequenceNumber() != cmpSite.getNumericId()) {
                    Log.d(TAG, "Existing site (out of date): " + cmpSite);
                    site.setSiteConfiguration(null);
                } else {
                    Log.d(TAG, "Existing site (up to date): " + cmpSite);
                }
            }
        }

        /*
         * Remove sites that are no longer members.
         */
        for (String siteId : getSiteIds()) {
            // Iterates an id snapshot, so removeSiteById can change the live list during the loop.
            Site site = getSite(siteId);
            if (site != null) {
                if (!newSites.contains(site)) {
                    // The dummy is never removed here, even though it is never in newSites.
                    if (!site.isDummySite()) {
                        Log.d(TAG, "Removing site (no longer a member): " + siteId);
                        String siteName = site.getSiteName();
                        removeSiteById(siteId);
                        // The site is removed regardless; the toast is posted only when a user is
                        // logged in and the app is in the foreground.
                        if (GtoApplication.isLoggedIn()) {
                            String text = GtoApplication.getAppContext().getString(R.string.site_no_longer_visible_toast, (null == siteName ? "" : siteName));
                            if (GtoApplication.isAppInForeground()) {
                                UiUtil.postToast(text);
                            }
                        }
                    }
                }
            }
        }

        /*
         * If there is no non-dummy site yet, sort the new sites by name and replace the list.
         */
        if (!hasNonDummySite()) {
            // This is reached when no real site remains, for example on first load. Server entries
            // "Home" and "Cabin" become Cabin with order 0 and Home with order 1. An empty server
            // list leaves just a new dummy.
            sortSitesByName(newSites);
            reassignOrders(newSites);
            synchronized (sites) {
                sites.clear();
                sites.addAll(newSites);
                if (sites.size() == 0) {
                    sites.add(new Site());
                }

                // Register the sites again after the dummy site was cleared
                for (Site site : newSites) {
                    try {
                        Device.registerSite(site.getSiteConfiguration());
                    } catch (IllegalArgumentException e) {
                        // A site may not have a site configuration yet
                    }
                }
            }
        }

        // Also picks up sites whose configuration was cleared as stale in the first loop.
        retrieveAllSiteConfigurations();
    }

    public void addListener(SiteManagementListener listener) {
        synchronized (listeners) {
            // Duplicates, judged by equals, are ignored.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must position the cursor
     * first.
     */
    public void addSiteFromCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        String siteId;
        String siteName;
        long siteSequenceNumber;
        String configurationBlob;
        Site2 siteConfiguration = null;
        siteId = cursor.getString(cursor.getColumnIndex("site_guid"));
        siteName = cursor.getString(cursor.getColumnIndex("site_name"));
        siteSequenceNumber = cursor.getLong(cursor.getColumnIndex("sequence_number"));
        configurationBlob = cursor.getString(cursor.getColumnIndex("configuration"));
        Log.d(TAG, "addSiteFromCursor: " + configurationBlob);
        // An empty blob or a parse failure leaves siteConfiguration null, so the column values are
        // used unchanged.
        if (!TextUtils.isEmpty(configurationBlob)) {
            try {
                siteConfiguration = Site2.parse(configurationBlob);
            } catch (SiteFormatException e) {
                Log.e(TAG, "Error creating SiteConfiguration from blob.", e);
            }
        }
        //
        // If we were able to create the configuration, take the site values from it.
        //
        if (siteConfiguration != null) {
            // A parsed configuration overrides the id, name and sequence columns.
            siteId = siteConfiguration.getGuid();
            siteName = siteConfiguration.getName();
            siteSequenceNumber = siteConfiguration.getSequence();
        }
        // Order and favorite always come from the columns, because the configuration does not
        // supply them here; a favorite value of 1 means favorited.
        int siteOrder = cursor.getInt(cursor.getColumnIndex("site_order"));
        int siteFavorite = cursor.getInt(cursor.getColumnIndex("site_favorite"));

        Log.d(TAG, "addSiteFromCursor: siteId = " + siteId +
                "  siteName = " + siteName +
                "  siteSequenceNumber = " + siteSequenceNumber +
                "  order = " + siteOrder +
                "  favorite = " + (siteFavorite == 1) +
                "  configuration = " + (siteConfiguration != null ? siteConfiguration.toText() : null));

        Site site = new Site(siteId, siteName, siteSequenceNumber, siteConfiguration, siteOrder, siteFavorite);

        // A site with the same id already in memory is replaced in place.
        addNonDummySite(site);
    }

    @Override
    public void changeUserPasswordResult(ChangePasswordResult result) {
        Log.d(TAG, "Change user password result: " + result);

        // Forwarded unchanged to a snapshot of the listeners.
        for (SiteManagementListener listener : getListenersCopy()) {
            listener.changeUserPasswordResult(result);
        }
    }

    /**
     * Resets memory only, leaving just a dummy; database rows are not touched.
     */
    public void clear() {
        synchronized (sites) {
            sites.clear();
            sites.add(new Site());
        }
    }

    @Override
    public void deleteSiteResult(String siteId, DeleteSiteResult result) {
        Log.d(TAG, "Site " + siteId + " deletion results: " + result);

        // The name is captured before removeSiteById drops the site, so the toast can still show
        // it.
        Site site = getSite(siteId);
        String siteName = null;
        if (site != null) {
            siteName = site.getSiteName();
        }

        // Only SiteDeleted changes local state; other results are just forwarded.
        if (result == DeleteSiteResult.SiteDeleted) {
            removeSiteById(siteId);
        }

        // For a deletion, listeners have already received the bare siteConfig from removeSiteById
        // before this call.
        for (SiteManagementListener listener : getListenersCopy()) {
            listener.deleteSiteResult(siteId, result);
        }

        if (result == DeleteSiteResult.SiteDeleted) {
            if (GtoApplication.isLoggedIn()) {
                UiUtil.postToast(GtoApplication.getAppContext().getString(R.string.site_deleted_toast, (siteName == null) ? "" : siteName));
            }
        }
    }

    @Override
    public void deviceDetails(String siteId, String deviceId, String deviceName, String deviceType, String deviceModel, String deviceSerialNumber, String deviceConfiguration, String deviceSSID, String deviceBSSID, String deviceMAC, String deviceIP, String deviceBuild, String deviceBuildSuffix) {
        Log.d(TAG, "Received device details for device (" + deviceId + ") " + deviceName + " in site " + (siteId.length() > 0 ? siteId : "<none>"));
        Log.d(TAG, "  Device is a " + deviceType + "/" + deviceModel + " serial number: " + deviceSerialNumber);
        Log.d(TAG, "  Device SSID: " + deviceSSID + " Device BSSID: " + deviceBSSID);
        Log.d(TAG, "  Device MAC: " + deviceMAC + " Device IP: " + deviceIP);
        Log.d(TAG, "  Device Build: " + deviceBuild + " (" + deviceBuildSuffix + ")");

        // Device types whose configuration lists sub-devices
        final String starterType = "A5D1A1A8-0B43-4EC4-B924-A8EB3E8C6D86";
        final String relayClippedStarterType = "C185BCF5-8276-4451-B0B4-A2613C82FC9E";
        final String ontResalePaddlePad = "9DE8EFE6-2A1C-4291-96B3-BE5B45892335";
        Log.d(TAG, "  Device config: " + deviceConfiguration);
        // Type ids are compared ignoring case; only these three types get their sub-device tags
        // logged.
        if ((starterType.equalsIgnoreCase(deviceType))
                || (relayClippedStarterType.equalsIgnoreCase(deviceType))
                || (ontResalePaddlePad.equalsIgnoreCase(deviceType))) {

            // For these types, each sub-device tag is described, and parseDeviceType fills
            // numberComponents[0] with the group and [1] with the instance.
            List<String> tags = ChannelRegistry.getAcpProtocol().splitDeviceConfig(deviceConfiguration);
            Log.d(TAG, "  Device has " + tags.size() + " sub-devices:");
            for (String tag : tags) {
                // A fresh array per tag, filled by parseDeviceType as the adjacent comment
                // describes.
                int numberComponents[] = new int[2];
                String description = String.valueOf(ChannelRegistry.getAcpProtocol().parseDeviceType(tag, numberComponents));
                Log.d(TAG, "  " + description + " (Group: " + numberComponents[0] + " Instance: " + numberComponents[1] + ")");
            }
        }

        // Forwarding happens for every device type, not only the three logged above.
        for (SiteManagementListener listener : getListenersCopy()) {
            listener.deviceDetails(siteId, deviceId, deviceName, deviceType, deviceModel, deviceSerialNumber, deviceConfiguration, deviceSSID, deviceBSSID, deviceMAC, deviceIP, deviceBuild, deviceBuildSuffix);
        }
    }

    public String getDeviceName(String guid) {
        // Searches every non-dummy site for the profile, then applies the name fallback of
        // getDeviceName(Profile).
        Profile profile = getHomeDevice(guid);
        return getDeviceName(profile);
    }

    public Site getFavoriteSite() {
        synchronized (sites) {
            // Returns the first favorited site in list order, or null when none is favorited.
            for (Site site : sites) {
                if (site.isFavorited()) {
                    return site;
                }
            }
        }
        return null;
    }

    /**
     * Returns the id of the first site that has favorited devices. A site is skipped when the
     * first entry of its favorite list is the excluded device, even if other favorites follow it.
     */
    public String getFirstSiteWithFavoritedDevices(String excludeDeviceGuid) {
        synchronized (sites) {
            for (Site site : sites) {
                List<HomeDeviceLocalData> list = DeviceManager.getInstance().getFavoriteHomeDevice(site.getSiteId());
                if (list.size() > 0) {
                    if (excludeDeviceGuid == null) {
                        return site.getSiteId();
                    }
                    HomeDeviceLocalData data = list.get(0);
                    if (!data.getGuid().equalsIgnoreCase(excludeDeviceGuid)) {
                        return site.getSiteId();
                    }
                }
            }
        }
        return null;
    }

    public Profile getHomeDevice(String guid) {
        // Works on an id snapshot, skips the dummy, and returns the first match, so a guid present
        // in two sites resolves to the earlier one.
        for (String siteId : getSiteIds()) {
            Site site = getSite(siteId);
            if (site != null && !site.isDummySite()) {
                Profile hd = site.getHomeDevice(guid);
                if (hd != null) {
                    return hd;
                }
            }
        }
        return null;
    }

    public int getNumOfDevicesInAllSites() {
        synchronized (sites) {
            int devices = 0;
            // Counts profiles across every site that has a configuration; sites without one add
            // nothing.
            for (Site site : sites) {
                if (site != null) {
                    Site2 site2 = site.getSiteConfiguration();
                    if (site2 != null) {
                        List<Profile> profileList = site2.getDevices();
                        if (profileList != null) {
                            devices += profileList.size();
                        }
                    }
                }
            }
            return devices;
        }
    }

    public int getNumSites() {
        // The count includes the dummy, so it is 1 when no real site exists.
        return sites.size();
    }

    /**
     * Never returns null: an empty list first gets a dummy, and an out-of-range index falls back
     * to 0. With three sites, getSite(5) and getSite(-1) both return the first site.
     */
    public Site getSite(int i) {
        synchronized (sites) {
            if (sites.size() == 0) {
                sites.add(new Site());
            }
            if (i < 0 || i >= sites.size())
                i = 0;
            return sites.get(i);
        }
    }

    public Site getSite(EntityId siteId) {
        return getSite(siteId.getGuid());
    }

    /**
     * A null id returns null; other ids are matched ignoring case.
     */
    public Site getSite(String siteId) {
        if (null == siteId)
            return null;
        synchronized (sites) {
            for (Site site : sites) {
                if (siteId.equalsIgnoreCase(site.getSiteId()))
                    return site;
            }
        }
        return null;
    }

    public Site getSiteFromDeviceId(String guid) {
        synchronized (sites) {
            // Holds the list lock for the whole scan, and the nested getSiteIds and getSite calls
            // take the same monitor again.
            for (String siteId : getSiteIds()) {
                Site site = getSite(siteId);
                if (site != null && !site.isDummySite()) {
                    Profile hd = site.getHomeDevice(guid);
                    if (hd != null) {
                        return site;
                    }
                }
            }
        }
        return null;
    }

    public List<String> getSiteIds() {
        List<String> ids = new ArrayList<>();
        synchronized (sites) {
            for (Site site : this.sites) {
                ids.add(site.getSiteId());
            }
        }
        return ids;
    }

    public ContactInfo getSiteLocation(String homeDeviceGuid) {
        synchronized (sites) {
            for (String siteId : getSiteIds()) {
                Site site = getSite(siteId);
                if (site != null && !site.isDummySite()) {
                    Profile hd = site.getHomeDevice(homeDeviceGuid);
                    if (hd != null) {
                        // Looks for the location whose guid matches the device's site location id.
                        // If none matches, the scan moves on to later sites rather than returning.
                        List<ContactInfo> siteLocationInfoList = site.getSiteConfiguration().getLocations();
                        String siteLocationId = hd.getSiteLocationId();
                        for (ContactInfo sli : siteLocationInfoList) {
                            if (sli.getGuid().equalsIgnoreCase(siteLocationId)) {
                                return sli;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when the id is absent, which cannot be told apart from the first position.
     */
    public int getSitePosition(String siteId) {
        synchronized (sites) {
            int i = 0;
            for (Site site : sites) {
                if (siteId.equalsIgnoreCase(site.getSiteId()))
                    return i;
                ++i;
            }
        }
        return 0;
    }

    /**
     * True as soon as any entry is not the dummy.
     */
    public boolean hasNonDummySite() {
        synchronized (sites) {
            for (Site s : sites) {
                if (!s.isDummySite())
                    return true;
            }
        }
        return false;
    }

    public void initCells(Site site) {
        // Cells are rebuilt from the site first, so an empty result means there is nothing to link
        // or decorate.
        site.initCells();
        List<CellData> cellDataList = site.getCellDataList();
        int cellDataListSize = cellDataList.size();
        if (cellDataListSize == 0) {
            Log.d(TAG, "initCells: cellDataList size is 0");
            return;
        }
        // Links are assigned before local data is applied to each cell.
        DeviceOrderUtil.assignCellLinks(cellDataList);
        for (CellData cellData : cellDataList) {
            // Stored local data is keyed by site, device id and cell tag; defaults are used when
            // nothing is stored.
            HomeDeviceLocalData hdld = DeviceManager.getInstance().getHomeDeviceLocal(site.getSiteId(), cellData.getDeviceId(), cellData.mTag);
            if (hdld == null) {
                DeviceManager.assignDefaultHomeDeviceLocalData(cellData);
            } else {
                DeviceManager.assignHomeDeviceLocalData(cellData, hdld, false);
            }
            // Operability is evaluated per device against this site's rules.
            cellData.setOperableByUser(site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()));
        }
    }

    @Override
    public void inviteStatusChanged(String siteId, String inviteeEmail, String inviteId, InviteStatus status, String userName) {
        Log.d(TAG, "Invitation status changed: inv(" + inviteId + ") to " + inviteeEmail + " -> " + status + (status == InviteStatus.Accepted ? (" User: " + userName) : ""));

        for (SiteManagementListener listener : getListenersCopy()) {
            // Forwarded unchanged to a snapshot of the listeners.
            listener.inviteStatusChanged(siteId, inviteeEmail, inviteId, status, userName);
        }
    }

    public int loadScrollY(String siteId) {
        // Sites that never saved a scroll offset start at 0.
        if (scrollPositions.containsKey(siteId)) {
            return scrollPositions.get(siteId);
        }
        return 0;
    }

    /**
     * siteTo is an index in the list after removal. Example: moving [A,B,C,D] from 0 to 2 gives
     * [B,C,A,D]; indices 0 to 2 are renumbered to B0, C1, A2, and D keeps its order.
     */
    public void moveSite(int siteFrom, int siteTo) {
        if (siteFrom == siteTo)
            return;
        List<Site> reorderedSites = new ArrayList<Site>();
        synchronized (sites) {
            sites.add(siteTo, sites.remove(siteFrom));
            int startIndex = (siteFrom > siteTo) ? siteTo : siteFrom;
            int endIndex = (siteFrom < siteTo) ? siteTo : siteFrom;
            for (int i = startIndex; i <= endIndex; ++i) {
                Site site = sites.get(i);
                site.setOrder(i);
                reorderedSites.add(site);
            }
        }
        // Only the renumbered range is persisted, and the database writes happen after the lock is
        // released.
        for (Site site : reorderedSites) {
            DatabaseUtil.updateSiteOrder(site);
        }
    }

    @Override
    public void noSuchSite(String siteId) {
        Log.d(TAG, "No such site: " + siteId);

        // Forwarded unchanged to a snapshot of the listeners.
        for (SiteManagementListener listener : getListenersCopy()) {
            listener.noSuchSite(siteId);
        }
    }

    public void removeListener(SiteManagementListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Matches by equals; if this leaves the list empty, a dummy is added.
     */
    public void removeSite(Site site) {
        if (site == null) {
            return;
        }
        synchronized (sites) {
            sites.remove(site);
            if (sites.size() == 0) {
                sites.add(new Site());
            }
        }
    }

    /**
     * Starts a query only for non-dummy sites with a non-empty id and no configuration; each query
     * runs asynchronously.
     */
    public void retrieveAllSiteConfigurations() {
        for (String siteId : getSiteIds()) {
            Site site = getSite(siteId);
            if (site != null) {
                if (!site.isDummySite()) {
                    if (!TextUtils.isEmpty(site.getSiteId())) {
                        if (site.getSiteConfiguration() == null) {
                            Log.d(TAG, "retrieve site configuration from database for site " + site.getSiteId());
                            retrieveSiteConfiguration(site.getSiteId());
                        }
                    }
                }
            }
        }
    }

    public void retrieveSiteConfiguration(final String siteId) {
        // Null and dummy ids are rejected before any query is issued.
        if (siteId == null || Site.isDummySiteId(siteId)) {
            Log.e(TAG, "retrieveSiteConfiguration: siteId == " + siteId);
            return;
        }
        final DbAsyncQueryHandler queryHandler = new DbAsyncQueryHandler(new DbAsyncQueryHandler.AsyncQueryListener() {
            @Override
            public void onQueryComplete(Cursor cursor) {
            } // Unused.

            @Override
            public void onQueryCompleteBackground(Cursor cursor) {
                // The site is looked up when the query completes, so a site removed in the
                // meantime yields null and goes to the backend path.
                Site site = getSite(siteId);
                String blob = null;
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    blob = cursor.getString(cursor.getColumnIndex("configuration"));
                    Log.d(TAG, "Site config query complete[" + siteId + "]: Result: " + blob);
                } else {
                    Log.d(TAG, "Site config query complete[" + siteId + "]: Site data is not in the database");
                }

                // The backend is asked unless a blob exists, the site exists, and the site already
                // had a configuration before parsing.
                boolean retrieveSiteConfigurationFromBackend = true;
                if (!TextUtils.isEmpty(blob) && site != null) {
                    try {
                        // Read before setSiteConfiguration, so a site with no configuration, the
                        // usual case from retrieveAllSiteConfigurations, uses the database copy
                        // now and still requests a fresh one.
                        retrieveSiteConfigurationFromBackend = site.getSiteConfiguration() == null;

                        Site2 siteConfig = Site2.parse(blob);
                        site.setSiteConfiguration(siteConfig);
                        site.setSiteId(siteId);
                        site.setSiteName(siteConfig.getName());
                        site.setSequenceNumber(siteConfig.getSequence());
                        // Cells are rebuilt once the parsed configuration is in place.
                        initCells(site);

                        if (retrieveSiteConfigurationFromBackend) {
                            Log.d(TAG, "Using out of date db copy.  Retrieve the site configuration from backend");
                            ChannelRegistry.getSmpProtocol().requestSiteConfig(siteId);
                        }
                    } catch (SiteFormatException e) {
                        Log.e(TAG, "Site config query complete[" + siteId + "]: Error creating SiteConfiguration from blob.", e);
                    }
                } else {
                    Log.d(TAG, "Site config query complete[" + siteId + "]: Retrieve the site configuration from backend");
                    // Taken when there is no row, the blob is empty, or the site no longer exists.
                    ChannelRegistry.getSmpProtocol().requestSiteConfig(siteId);
                }
            }
        });

        // Create the query
        queryHandler.query(null, "user_guid = ? AND site_guid =?", new String[]{GtoApplication.getLoggedInUserId(), siteId}, "site_order DESC");
    }

    public void saveHomeDeviceLocalData() {
        Log.d(TAG, "saveHomeDeviceLocalData");
        // Walks an id snapshot and skips the dummy.
        for (String siteId : getSiteIds()) {
            Site site = getSite(siteId);
            if (site != null) {
                if (!site.isDummySite()) {
                    SiteViewGroup.saveHomeDeviceLocalData(site);
                }
            }
        }
    }

    public void saveScrollY(String siteId, int scrollY) {
        // Replaces any earlier offset saved for the same site.
        scrollPositions.put(siteId, scrollY);
    }

    @Override
    public void siteConfig(Site2 siteConfig) {
        String siteId = siteConfig.getGuid();
        String siteName = siteConfig.getName();
        long sequence = siteConfig.getSequence();
        String msgPrefix = "siteConfig: " + siteId + " " + siteName + " [" + sequence + "]: ";
        Log.d(TAG, msgPrefix + "Received site config");
        // A configuration whose user list lacks the logged-in user is dropped before any state
        // changes.
        if (siteConfig.findUser(GtoApplication.getLoggedInUserId()) == null) {
            // Not for the currently logged in user.
            Log.d(TAG, msgPrefix + "NOT for the currently logged in user (" + GtoApplication.getLoggedInUserId() + "), ignoring");
            return;
        }
        Site site = getSite(siteId);

        if (site == null) {
            synchronized (sites) {
                // The order passed here is overwritten at once by assignNextOrder. With [A(0),
                // B(1)] the new site gets 2; with only a dummy it gets the dummy's order plus one,
                // and addNonDummySite then discards the dummy.
                site = new Site(siteId, siteName, sequence, siteConfig, sites.size(), 0);
                assignNextOrder(site);
                site.setSiteConfiguration(siteConfig);

                addNonDummySite(site);
            }
        }

        // Applies to known sites too, followed by rebuilding cells, the database upsert and a
        // state request, all before listeners are told.
        site.setSiteConfiguration(siteConfig);
        initCells(site);
        syncSiteConfiguration(GtoApplication.getLoggedInUserId(), site);
        site.requestStateForAllDevicesInSite();

        for (SiteManagementListener listener : getListenersCopy()) {
            listener.siteConfig(siteConfig);
        }
    }

    @Override
    public void siteCreated(String userEmail, String siteName, String siteId) {
        Log.d(TAG, "Site created for: " + userEmail + " siteName: " + siteName + " siteID: " + siteId);

        // No site is added here; the requested configuration arrives through siteConfig, which
        // creates the entry.
        ChannelRegistry.getSmpProtocol().requestSiteConfig(siteId);

        for (SiteManagementListener listener : getListenersCopy()) {
            listener.siteCreated(userEmail, siteName, siteId);
        }
    }

    @Override
    public void siteCreationFailed(String userEmail, String siteName) {
        Log.d(TAG, "Failed to create site for: " + userEmail + " siteName: " + siteName);

        for (SiteManagementListener listener : getListenersCopy()) {
            listener.siteCreationFailed(userEmail, siteName);
        }
    }

    @Override
    public void siteList(List<SiteVersionKey> keys) {
        int count = 0;
        for (SiteVersionKey svk : keys) {
            Log.d(TAG, "siteList[" + (count++) + "]: " + svk);
        }

        // In-memory and database updates finish before listeners see the list.
        updateDatabaseFromSiteList(keys);

        for (SiteManagementListener listener : getListenersCopy()) {
            listener.siteList(keys);
        }
    }

    public void updateDatabaseFromCMPWelcomeMessage(String userId, List<String> siteIds, List<String> siteNames, List<Long> siteVersions) {
        try {
            List<SiteVersionKey> list = new ArrayList<>();
            // Treats the three lists as parallel by index. An id that fails EntityId.tryParse is
            // skipped, but i still advances, so names and versions stay aligned.
            for (int i = 0; i < siteIds.size(); i++) {
                String idstring = siteIds.get(i);
                EntityId id = EntityId.tryParse(idstring, EntityId.EntityType.Site);
                if (id != null) {
                    String name = siteNames.get(i);
                    long version = siteVersions.get(i);
                    list.add(new SiteVersionKey(id, name, version));
                }
            }
            updateDatabaseFromSiteList(list);
        } catch (Exception e) {
            Log.d(TAG, "Error handling WELCOME message: " + e);
        }
    }

    @Override
    public void updateUserProfileResult(String siteId, UpdateProfileResult result) {
        Log.d(TAG, "Update user profile (site: " + siteId + ") result: " + result);

        // Forwarded unchanged to a snapshot of the listeners.
        for (SiteManagementListener listener : getListenersCopy()) {
            listener.updateUserProfileResult(siteId, result);
        }
    }

    @Override
    public void userAccountCreated(String userEmail, String userId) {
        Log.d(TAG, "User account created for: " + userEmail + " userID: " + userId);

        // Forwarded unchanged to a snapshot of the listeners.
        for (SiteManagementListener listener : getListenersCopy()) {
            listener.userAccountCreated(userEmail, userId);
        }
    }

    @Override
    public void userAccountCreationFailed(String userEmail) {
        Log.d(TAG, "Failed to create user account for: " + userEmail);

        // Forwarded unchanged to a snapshot of the listeners.
        for (SiteManagementListener listener : getListenersCopy()) {
            listener.userAccountCreationFailed(userEmail);
        }
    }

    @Override
    public void userProfile(SiteContact accntInfo) {
        Log.d(TAG, "Got user profile: " + accntInfo);

        // Forwarded unchanged to a snapshot of the listeners.
        for (SiteManagementListener listener : getListenersCopy()) {
            listener.userProfile(accntInfo);
        }
    }

    /**
     * Holder class that lazily creates the single instance returned by getInstance.
     */
    private static class SiteManagerHolder {
        private static final SiteManager INSTANCE = new SiteManager();
    }

    private SiteManager() {
        // Registers this instance for protocol callbacks and seeds the list with a dummy, so the
        // list is never empty from the start.
        ChannelRegistry.getSmpProtocol().registerListener(this);
        sites.add(new Site());
    }

    /**
     * Falls back from the profile name to the first tag split from its primary data, then to "".
     * For example, an empty name with tags ["X","Y"] gives "X", and a null profile gives "".
     */
    public String getDeviceName(Profile device) {
        String deviceName = null;
        if (device != null) {
            deviceName = device.getName();
            if (deviceName == null || TextUtils.isEmpty(deviceName)) {
                String gtwyConfig = device.getPrimaryData();
                List<String> tags = ChannelRegistry.getAcpProtocol().splitDeviceConfig(gtwyConfig);
                if (tags.size() > 0) { // Just get first tag.
                    deviceName = tags.get(0);
                }
            }
        }

        deviceName = (deviceName == null) ? "" : deviceName;
        return deviceName;
    }
}
