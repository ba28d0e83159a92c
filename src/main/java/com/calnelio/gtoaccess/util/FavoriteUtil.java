package com.calnelio.gtoaccess.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.api.site.Profile;
import app.api.site.Site2;
import api.callback.ChannelRegistry;
import api.callback.SiteManagementProtocol;

import com.calnelio.gtoaccess.adapter.ReorderSitesRecyclerAdapter;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

public class FavoriteUtil {
    /**
     * Resolved once, when the class is loaded.
     */
    private static SiteManagementProtocol siteConfigStore = ChannelRegistry.getSmpProtocol();

    private FavoriteUtil() {}

    /**
     * Adds favoriting features to a singular device event.
     * @param activity activity
     * @param ivDeviceFavorite favorite device button
     * @param siteId site id of device
     * @param siteName site name of device
     * @param guid guid of device
     */
    public static void favoriteDevice(final Activity activity,
                                      final ImageView ivDeviceFavorite,
                                      final String siteId,
                                      final String siteName,
                                      final String guid) {
        // Only the favorited state sets an image here. A click goes to setFavoriteDevice, which
        // sets one image or the other.
        if (isFavoriteDevice(siteId, guid)) {
            ivDeviceFavorite.setImageResource(2131230927);
        }

        ivDeviceFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavoriteDevice(activity, ivDeviceFavorite, siteId, siteName, guid);
            }
        });
    }

    /**
     * Adds favoriting features to a singular site element.
     * @param ivSiteFavorite site favorite button
     * @param site site object
     * @param order order of the site
     * @param siteFavoriteListener method to call when user sets a site favorite
     */
    public static void favoriteSite(final ImageView ivSiteFavorite,
                                    final Site site,
                                    final int order,
                                    final OnSiteSetFavoriteListener siteFavoriteListener) {
        // Read once at bind time, so the click handler compares against this snapshot rather than
        // the favorite at click time.
        final Site favoriteSite = SiteManager.getInstance().getFavoriteSite();

        if (favoriteSite != null) {
            // Sites are matched by order, not by id.
            if (favoriteSite.getOrder() == order) {
                ivSiteFavorite.setImageResource(2131230927);
            }
        }

        // The site is kept as the view's tag so the handler reads it from the clicked view.
        ivSiteFavorite.setTag(site);
        ivSiteFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Site mSite = (Site)v.getTag();
                // Captured before the toggle, so the listener fires only on a change from not
                // favorited to favorited.
                boolean siteWasFavorited = mSite.isFavorited(); // get favorited status before
                // changing it
                mSite.setFavorited(!mSite.isFavorited());
                // A favorite site and favorite devices exclude each other. Favoriting this site
                // clears the favorite devices of the first site that has any.
                String siteId = SiteManager.getInstance().getFirstSiteWithFavoritedDevices(null);
                List<HomeDeviceLocalData> homeDevices = null;
                boolean foundFavoriteSite = false;
                boolean updLocalDeviceData = false;

                if (siteId != null) {
                    homeDevices = DeviceManager.getInstance().getHomeDevices(siteId);
                }

                if (mSite.isFavorited()) {
                    // this has been activated to be favorited, so remove other favorite site
                    if (favoriteSite != null && favoriteSite.getOrder() != order) {
                        // Only one site stays favorited; the previous one is cleared here and
                        // saved after this one.
                        foundFavoriteSite = true;
                        favoriteSite.setFavorited(false);
                    }
                    // this site has become favorited, so remove the favorite device
                    if (homeDevices != null && homeDevices.size() > 0) {
                        for (HomeDeviceLocalData homeDevice : homeDevices) {
                            homeDevice.setFavorite(false);
                            List<CellData> cellDataList = null;
                            Site tempSite = SiteManager.getInstance().getSite(siteId);

                            if (tempSite != null) {
                                cellDataList = tempSite.getCellDataList();
                            }

                            if (cellDataList != null) {
                                for (CellData cellData : cellDataList) {
                                    if (cellData.getDeviceId().equalsIgnoreCase(homeDevice.getGuid())) {
                                        // Keeps the cell's mFavorite in step with the device data,
                                        // so the cell reflects the cleared state.
                                        cellData.mFavorite = homeDevice.isFavorite();
                                    }
                                }
                            }
                        }

                        // reset all home device local data
                        DeviceManager.getInstance().setHomeDeviceLocalData(siteId, homeDevices);
                        updLocalDeviceData = true;
                    }

                    ((ImageView)v).setImageResource(2131230927);
                }
                else {
                    ((ImageView)v).setImageResource(2131230926);
                }

                // update database with modifications
                DatabaseUtil.updateSiteFavorite(mSite);

                // siteId is non-null here, because homeDevices is only loaded when it is.
                if (updLocalDeviceData) {
                    DatabaseUtil.updateDeviceLocalData(siteId,
                            SiteManager.getInstance().getSite(siteId).getSiteName(),
                            homeDevices);
                }

                if (foundFavoriteSite) {
                    DatabaseUtil.updateSiteFavorite(favoriteSite);
                }

                // The listener is not called when the click unfavorites the site.
                if (!siteWasFavorited && siteFavoriteListener != null) {
                    siteFavoriteListener.favoriteSet();
                }
            }
        });
    }

    public static void favoriteSiteFromReorderSites(final ReorderSitesRecyclerAdapter adapter,
                                                    final ImageView ivSiteFavorite,
                                                    final ImageView linearOnly,
                                                    final int order) {
        // The site is looked up by order. The keyed tag holds the second image so both icons
        // change together.
        ivSiteFavorite.setTag(SiteManager.getInstance().getSite(order));
        ivSiteFavorite.setTag(R.id.iv_site_favorite, linearOnly);

        ivSiteFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("FavoriteUtil", "onClick: favorite");
                Site mSite = (Site)v.getTag();
                ImageView linearOnly = (ImageView)v.getTag(R.id.iv_site_favorite);
                boolean siteWasFavorited = mSite.isFavorited(); // get favorited status before
                // changing it
                final Site favoriteSite = SiteManager.getInstance().getFavoriteSite();

                // favoriteSite was read before this toggle and may be this same site; the order
                // check below keeps it from being unfavorited.
                mSite.setFavorited(!siteWasFavorited);
                Site foundSite = null; // site whose favorite devices may need to be reset
                String siteId = SiteManager.getInstance().getFirstSiteWithFavoritedDevices(null);

                if (siteId != null) {
                    foundSite = SiteManager.getInstance().getSite(siteId);
                }

                List<HomeDeviceLocalData> homeDevices = null;

                if (foundSite != null) {
                    homeDevices = DeviceManager.getInstance().getHomeDevices(foundSite.getSiteId());
                }

                boolean updFavoriteSite = false;
                boolean updLocalDeviceData = false;

                if (mSite.isFavorited()) {
                    // this has been activated to be favorited, so remove other favorite site
                    if (favoriteSite != null && favoriteSite.getOrder() != mSite.getOrder()) {
                        updFavoriteSite = true;
                        favoriteSite.setFavorited(false);
                        // The site's order is used as its adapter position.
                        adapter.notifyItemChanged(favoriteSite.getOrder());
                    }

                    // this site has become favorited, so remove the favorite device
                    if (homeDevices != null && homeDevices.size() > 0) {
                        for (HomeDeviceLocalData homeDevice : homeDevices) {
                            homeDevice.setFavorite(false);
                        }

                        // foundSite is non-null here, because homeDevices is only loaded from it.
                        updLocalDeviceData = true;

                        // reset all home device local data
                        DeviceManager.getInstance().setHomeDeviceLocalData(foundSite.getSiteId(), homeDevices);
                    }

                    ((ImageView)v).setImageResource(2131230927);
                    linearOnly.setImageResource(2131230927);
                }
                else {
                    ((ImageView)v).setImageResource(2131230926);
                    linearOnly.setImageResource(2131230926);
                }

                // update database with modifications
                DatabaseUtil.updateSiteFavorite(mSite);

                if (updLocalDeviceData) {
                    DatabaseUtil.updateDeviceLocalData(foundSite.getSiteId(),
                            foundSite.getSiteName(),
                            homeDevices);
                }

                if (updFavoriteSite) {
                    DatabaseUtil.updateSiteFavorite(favoriteSite);
                }

                // The order is reported whether the click favorited or unfavorited the site.
                adapter.setResult(mSite.getOrder());
            }
        });
    }

    /**
     * Checks if a favorite device exists and if the queried guid is it.
     *
     * @param siteId unique site ID to access correct home devices
     * @param guid unique device guid to check for favorite status
     * @return if the queried device is the favorite device of the site
     */
    public static boolean isFavoriteDevice(final String siteId, final String guid) {
        List<HomeDeviceLocalData> localData = DeviceManager.getInstance().getFavoriteHomeDevice(siteId);
        // Expects a non-null list. Only the first favorite entry is compared, case-insensitively.
        return localData.size() > 0 ? localData.get(0).getGuid().equalsIgnoreCase(guid) : false;
    }

    /**
     * Toggles the provided device as the favorite device.
     *
     * @param activity activity
     * @param ivDeviceFavorite favorite device button
     * @param siteId unique site ID to access correct home device list
     * @param siteName site name of device
     * @param guid unique device guid to check if it receives favorite status
     */
    public static void setFavoriteDevice(final Activity activity,
                                         ImageView ivDeviceFavorite,
                                         final String siteId,
                                         final String siteName,
                                         final String guid) {
        List<HomeDeviceLocalData> list = DeviceManager.getInstance().getHomeDevices(siteId);

        if (list == null) {
            Log.d("FavoriteUtil", "devices list is null");
            return;
        }

        boolean deviceWasFavorited = false;
        String oldGuid = "";

        // Every favorite in the site is cleared, and oldGuid ends up holding the guid of the last
        // one cleared.
        for (HomeDeviceLocalData homeDevice : list) {
            if (homeDevice.isFavorite()) {
                homeDevice.setFavorite(false);
                oldGuid = homeDevice.getGuid();

                if (oldGuid.equalsIgnoreCase(guid)) {
                    deviceWasFavorited = true;
                }
            }
        }

        // The cleared state is stored before a new favorite is chosen.
        DeviceManager.getInstance().setHomeDeviceLocalData(siteId, list);

        HomeDeviceLocalData newFavoriteDevice = null;

        // user has tapped another device
        if (!deviceWasFavorited) {
            // Example: with A favorited, tapping B clears A and sets B. Tapping A while it is
            // favorited clears it and sets nothing.
            for (HomeDeviceLocalData homeDevice : list) {
                // deactivate old favorite device if user tapped a different one
                if (!guid.equalsIgnoreCase(oldGuid)) {
                    if (guid.equalsIgnoreCase(homeDevice.getGuid())) {
                        // All flags were cleared above, so this sets the flag to true. Every entry
                        // with this guid is set, but only the first one is tracked.
                        homeDevice.setFavorite(!homeDevice.isFavorite());

                        if (newFavoriteDevice == null) {
                            newFavoriteDevice = homeDevice;
                        }
                    }
                }
            }

            DeviceManager.getInstance().setHomeDeviceLocalData(siteId, list);
        }

        String foundSite = SiteManager.getInstance().getFirstSiteWithFavoritedDevices(guid);
        List<HomeDeviceLocalData> homeDevices = null;
        Site favoriteSite = null;
        Site newFavoriteSite = null;
        boolean updateFavoriteSite = false;

        if (foundSite != null) {
            newFavoriteSite = SiteManager.getInstance().getSite(foundSite);
        }

        if (newFavoriteSite != null) {
            homeDevices = DeviceManager.getInstance().getHomeDevices(newFavoriteSite.getSiteId());
        }

        // this device has become favorited, so remove other favorite device and favorite site
        if (newFavoriteDevice != null && newFavoriteDevice.isFavorite()) {
            // Other favorites in the found site are cleared, and entries with the tapped guid are
            // kept.
            if (homeDevices != null && homeDevices.size() > 0) {
                for (HomeDeviceLocalData homeDevice : homeDevices) {
                    if (!homeDevice.getGuid().equalsIgnoreCase(guid)) {
                        homeDevice.setFavorite(false);
                    }
                }

                DeviceManager.getInstance().setHomeDeviceLocalData(newFavoriteSite.getSiteId(), homeDevices);
                updateFavoriteSite = true;
            }

            // A favorite device excludes a favorite site. RESULT_OK tells the calling activity
            // that the site favorite changed.
            favoriteSite = SiteManager.getInstance().getFavoriteSite();

            if (favoriteSite != null) {
                favoriteSite.setFavorited(false);
                activity.setResult(Activity.RESULT_OK);
            }

            if (ivDeviceFavorite != null) {
                ivDeviceFavorite.setImageResource(2131230927);
            }
        }
        else {
            if (ivDeviceFavorite != null) {
                ivDeviceFavorite.setImageResource(2131230926);
            }
        }

        // update data on database
        DatabaseUtil.updateDeviceLocalData(siteId, siteName, list);

        // newFavoriteSite is non-null here, because homeDevices is only loaded from it.
        if (updateFavoriteSite) {
            DatabaseUtil.updateDeviceLocalData(newFavoriteSite.getSiteId(), newFavoriteSite.getSiteName(), homeDevices);
        }

        if (favoriteSite != null) {
            DatabaseUtil.updateSiteFavorite(favoriteSite);
        }

        // The site for siteId is expected to exist, since getSiteConfiguration is called on it
        // without a check.
        Site mSite = SiteManager.getInstance().getSite(siteId);
        Site2 mSiteConfig = mSite.getSiteConfiguration();
        if(mSiteConfig != null){
            sortFavoriteDevices(mSiteConfig);
        }
    }

    /**
     * Moves the favorite device's profile to the front and keeps the others in order. Example:
     * [P1, P2, P3] with P3 favorite becomes [P3, P1, P2].
     */
    public static void sortFavoriteDevices(final Site2 siteConfig) {

        String guidDevice = "";

        //first grabbing favorite devices by site id
        List<HomeDeviceLocalData> list = DeviceManager.getInstance().getHomeDevices(siteConfig.getGuid());
        if (list != null) {
            // If several devices are favorited, the last one wins.
            for (HomeDeviceLocalData homeDevice : list) {
                if (homeDevice.isFavorite()) {
                    guidDevice = homeDevice.getGuid();
                }
            }
        }

        Profile profileFound = null;
        int indexFound = 0;
        //iterating through site config profiles
        if(guidDevice != null && guidDevice != "") {
            // The last matching profile wins. indexOf returns the first element equal to it.
            for (Profile profile: siteConfig.getDevices()) {
                profile.getGuid();
                if(profile.getGuid().equalsIgnoreCase(guidDevice)){
                    profileFound = profile;
                    indexFound = siteConfig.getDevices().indexOf(profile);
                }
            }
            //once found the favorite device move it to the top
            if(profileFound != null) {
                // The profile is removed before it is re-added at index 0, so it appears only
                // once.
                siteConfig.getDevices().remove(indexFound);
                siteConfig.getDevices().add(0,profileFound);
            }

        }
        // The config is stored even when no profile moved.
        siteConfigStore.updateSiteConfig(siteConfig);
    }

    /**
     * Favorite site listener class to execute a method from the calling class.
     */
    public interface OnSiteSetFavoriteListener {
        /**
         * Defines the method that will be defined from calling class.
         */
        void favoriteSet();
    }
}
