/*
 * Keeps the app's process-wide login, preference and connection state in static fields that other
 * classes read through static getters, with each save method updating a field and persisting it to
 * one SharedPreferences file. onCreate sets things up in a fixed order: crash reporting, backend
 * environment, foreground tracking, context and preferences, defaults from clearData and then
 * stored values from loadPreferencesData, LocManager, the protocol's entity name, network monitor,
 * backend URI and device ID, device listeners, connectivity receiver, site query and Firebase.
 * Site rows are loaded by an async query whose background callback fills SiteManager and
 * DeviceManager, sets the loaded flag and wakes any thread blocked in waitIsSiteDataLoaded on
 * siteDataLock. Foreground changes are forwarded to the CMP protocol.
 */
package com.calnelio.gtoaccess.application;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import app.api.config.EnvironmentConfig;
import api.callback.ChannelRegistry;
import api.callback.Log2;
import api.callback.UuidUtil;
import app.device.Device;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.calnelio.gtoaccess.database.DbAsyncQueryHandler;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.LocManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.util.AndroidChannelSocketFactory;
import com.calnelio.gtoaccess.util.ImageAssets;
import com.linearproaccess.smartcontrol.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Every static member depends on onCreate having run, because sharedPreferences and appContext are
 * null until then.
 */
public class GtoApplication extends Application implements Foreground.Listener
{
    /**
     * Kept so onDestroy can detach this listener from Foreground.
     */
    private Foreground.Binding foregroundBinding;

    /**
     * With this false, getLogMessages reduces to the stored logMessages flag.
     */
    public static final boolean DEBUG = false;

    // Device Profile IDs
    public static final String DEVICE_PROFILE_ID_GENERIC = "C185BCF5-8276-4451-B0B4-A2613C82FC9E";
    public static final String DEVICE_PROFILE_ID_GDO = "A5D1A1A8-0B43-4EC4-B924-A8EB3E8C6D86";
    public static final String DEVICE_PROFILE_ID_AGO = "9DE8EFE6-2A1C-4291-96B3-BE5B45892335";

    /**
     * Opened with MODE_PRIVATE in onCreate; every PREFS_KEY_* value below is a key inside this one
     * file.
     */
    public static final String PREFS_NAME = "gto_shared_preferences";
    /**
     * The key text is what is already stored on devices, so changing its spelling would make saved
     * values unreadable.
     */
    public static final String PREFS_KEY_LOGGED_IN_EMAIL    = "prefs_key_logged_in_eamil";
    public static final String PREFS_KEY_LOGGED_IN_PASSWORD = "prefs_key_logged_in_password";
    public static final String PREFS_KEY_LAST_USED_EMAIL        = "prefs_key_last_used_eamil";
    /**
     * The last, second and third keys hold slots 0, 1 and 2 of lastUsedEmails, written by
     * saveLastUsedEmails.
     */
    public static final String PREFS_KEY_SECOND_LAST_USED_EMAIL = "prefs_key_second_last_used_email";
    public static final String PREFS_KEY_THIRD_LAST_USED_EMAIL  = "prefs_key_third_last_used_email";
    public static final String PREFS_PUSH_TOKEN             = "prefs_push_token";
    public static final String PREFS_KEY_LOGGED_IN_USER_ID  = "prefs_key_logged_in_user_id";
    public static final String PREFS_KEY_REMEMBER_ME        = "prefs_key_remember_me";
    public static final String PREFS_KEY_FINGERPRINT        = "prefs_key_fingerprint";
    public static final String PREFS_KEY_FTE_CREATE_SITE    = "prefs_key_fte_create_site";
    public static final String PREFS_KEY_FTE_DEVICE         = "prefs_key_fte_device";
    public static final String PREFS_KEY_ADD_DEVICE_TUTORIAL= "prefs_key_add_device_tutorial";
    public static final String PREFS_KEY_USER_ACCEPT_NOTIFY = "prefs_key_user_accept_notify";
    public static final String PREFS_KEY_USER_REMOVED_NOTIFY= "prefs_key_user_removed_notify";
    public static final String PREFS_KEY_CURRENT_VERSION    = "prefs_key_current_version";
    /**
     * Counter read and incremented by getUniqueNotificationID.
     */
    public static final String PREFS_KEY_NOTIFICATION_ID    = "prefs_key_notification_id";
    public static final String PREFS_KEY_MOBILE_DEVICE_ID   = "prefs_key_mobile_device_id";
    public static final String PREFS_KEY_REGISTRATION_STATUS= "prefs_key_registration_status";
    /**
     * Holds an index into EnvironmentConfig.values(), not an environment name.
     */
    public static final String PREFS_KEY_SERVER_OPTION      = "prefs_key_server_option";
    public static final String PREFS_KEY_LOG_MESSAGES       = "prefs_key_log_messages";

    /**
     * Ordered from the _4 drawable down to _0, so index 0 maps to glyph_wifi_4 and index 4 to
     * glyph_wifi_0.
     */
    public static final int[] WIFI_ICONS =
    {
            R.drawable.glyph_wifi_4,
            R.drawable.glyph_wifi_3,
            R.drawable.glyph_wifi_2,
            R.drawable.glyph_wifi_1,
            R.drawable.glyph_wifi_0
    };

    public static final int[] WIFI_ICONS_HEADER =
    {
            R.drawable.glyph_wifi_header_4,
            R.drawable.glyph_wifi_header_3,
            R.drawable.glyph_wifi_header_2,
            R.drawable.glyph_wifi_header_1,
            R.drawable.glyph_wifi_header_0
    };

    /**
     * Geofence radius sizes
     */
    public static final int GEOFENCE_OFF_RADIUS     = 0;
    public static final int GEOFENCE_INNER_RADIUS   = 20;
    public static final int GEOFENCE_SMALL_RADIUS   = 50;
    public static final int GEOFENCE_MEDIUM_RADIUS  = 100;
    public static final int GEOFENCE_LARGE_RADIUS   = 200;
    public static final int GOEFENCE_FAR_RADIUS     = 500;

    // Key for the location manager's geofence state in shared preferences
    public static final String PREFS_KEY_LOC_MANAGER_FENCE = "prefs_key_geofence_";
    public static final String PREFS_KEY_GEOFENCE_SET = "prefs_key_geofence_set";

    // Show developer options.
    public static final boolean SHOW_DEVELOPER_OPTIONS = false;
    /**
     * Set to true on every loadPreferencesData call.
     */
    public static boolean SHOW_INSTALLER_INFO;

    /**
     * These statics mirror the preference keys above: clearData resets them to defaults and
     * loadPreferencesData overwrites them with stored values.
     */
    private static boolean rememberMe, fingerprint;
    private static String loggedInEmail;
    private static String loggedInPassword;
    private static boolean loggedIn;
    /**
     * Most recent first and, after saveEmailAndUserId, at most three entries; clearData replaces
     * it with a new empty list.
     */
    private static List<String> lastUsedEmails;
    private static String loggedInUserId;
    private static boolean fteCreateSite, fteDevice;
    private static boolean addDeviceTutorial;
    private static boolean userAcceptNotify,userRemovedNotify;

    /**
     * Volatile so a thread polling isSiteDataLoaded sees the write made on the query's background
     * thread.
     */
    private static volatile boolean siteDataLoaded;

    /**
     * Monitor shared by notifySiteDataWaiters and waitIsSiteDataLoaded.
     */
    private static Object siteDataLock = new Object();
    /**
     * Used by onCreate's site query; all work happens in the background callback.
     */
    static final DbAsyncQueryHandler.AsyncQueryListener siteDataLoadListener
        = new DbAsyncQueryHandler.AsyncQueryListener()
    {
        @Override
        public void onQueryCompleteBackground(Cursor cursor)
        {
            // A null or empty cursor skips the loop but still reaches setIsSiteDataLoaded(true),
            // so waiting threads are woken even when the user has no sites.
            if(cursor != null && cursor.moveToFirst())
            {
                do
                {
                    // Each row feeds both managers in the same pass, so site and home device data
                    // are built from the same cursor position.
                    SiteManager.getInstance().addSiteFromCursor(cursor);
                    DeviceManager.getInstance().createHomeDeviceLocalDataFromCursor(cursor);
                }while(cursor.moveToNext());
            }
            setIsSiteDataLoaded(true);
        }

        // Left empty because the rows were already consumed in onQueryCompleteBackground.
        @Override
        public void onQueryComplete(Cursor cursor)
        {
            // Do nothing
        }
    };

    /**
     * Every load and save method dereferences this, so none may run before onCreate.
     */
    private static SharedPreferences sharedPreferences;
    private static Context appContext;

    private static LocManager locManager;
    private static String mobileDeviceId;
    private static boolean gcmRegistrationStatus;
    private static int serverOption;
    private static boolean logMessages;

    private static void notifySiteDataWaiters()
    {
        synchronized (siteDataLock)
        {
            // notifyAll must be called while holding the monitor, otherwise Java throws
            // IllegalMonitorStateException.
            siteDataLock.notifyAll();
        }
    }
    
    /**
     * Writes all three slots every time, blanking unused ones with an empty string so stale
     * entries are overwritten; for example [a, b] stores last=a, second=b, third="".
     * loadPreferencesData treats empty as absent.
     */
    private static void saveLastUsedEmails()
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(lastUsedEmails.size() > 2)
        {
            editor.putString(PREFS_KEY_THIRD_LAST_USED_EMAIL, lastUsedEmails.get(2));
            editor.putString(PREFS_KEY_SECOND_LAST_USED_EMAIL, lastUsedEmails.get(1));
        }
        else if(lastUsedEmails.size() == 2)
        {
            editor.putString(PREFS_KEY_THIRD_LAST_USED_EMAIL, "");
            editor.putString(PREFS_KEY_SECOND_LAST_USED_EMAIL, lastUsedEmails.get(1));
        }
        else
        {
            editor.putString(PREFS_KEY_THIRD_LAST_USED_EMAIL, "");
            editor.putString(PREFS_KEY_SECOND_LAST_USED_EMAIL, "");
        }

        // An empty list stores an empty string, which loadPreferencesData skips because
        // TextUtils.isEmpty is true for it.
        editor.putString(PREFS_KEY_LAST_USED_EMAIL, (lastUsedEmails.size() != 0) ? lastUsedEmails.get(0) : "");
        editor.apply();
    }

    /**
     * Only resets memory and the managers; SharedPreferences is untouched, so a following
     * loadPreferencesData restores saved values, which is the order onCreate uses.
     */
    public static void clearData()
    {
        siteDataLoaded = false;
        // loadPreferencesData appends to this list, so it must exist, and be empty, before that
        // call.
        lastUsedEmails = new ArrayList<>();
        loggedInEmail = null;
        loggedInUserId = null;
        loggedInPassword = null;
        rememberMe = false;
        fingerprint = false;
        fteCreateSite = true;
        addDeviceTutorial = true;
        userAcceptNotify = true;
        userRemovedNotify = true;
        gcmRegistrationStatus = false;
        fteDevice = true;
        serverOption = 0;
        // Log2.verbose and logMessages are reset together and later reloaded together in
        // loadPreferencesData.
        Log2.verbose = true;
        logMessages = true;

        SiteManager.getInstance().clear();
        DeviceManager.getInstance().clear();
        // Only obtains the instance; no reset is called on it.
        AppChannelManager.getInstance();

    }

    /**
     * Memory only; the stored password key is left as it is.
     */
    public static void clearLoggedInPassword() { loggedInPassword = null; }

    /**
     * Removes every case-insensitive match of email and persists the list; null or empty email
     * returns without changes.
     */
    public static void clearSavedEmail(String email)
    {
        if(email == null || email.isEmpty())
            return;

        // Walks backwards so removing index i does not shift entries that are still to be checked;
        // saveLastUsedEmails runs once per iteration, so an empty list saves nothing.
        for(int i = lastUsedEmails.size() - 1; i >= 0; --i)
        {
            String curEmail = lastUsedEmails.get(i);
            if(email.equalsIgnoreCase(curEmail))
                lastUsedEmails.remove(i);
            saveLastUsedEmails();
        }

    }

    /**
     * Returns true when nothing was saved before, when versionName cannot be read, or when the
     * current version is newer than the saved one; returns false when equal or older. For example
     * saved 1.2.3 and current 1.3.0 have equal majors, minors 2 < 3, so the result is true.
     */
    public static boolean compareVerisonNumbers()
    {
        String savedVersionNumber = sharedPreferences.getString(PREFS_KEY_CURRENT_VERSION,null);
        String versionNumber  = "";
        try {
            versionNumber = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e("GtoApplication","Error getting versionName.");
            return true;
        }

        if(savedVersionNumber == null)
        {
            sharedPreferences.edit().putString(PREFS_KEY_CURRENT_VERSION, versionNumber).apply();
            return true;
        }

        // The current version is stored before comparing, so a second call in the same install
        // returns false.
        sharedPreferences.edit().putString(PREFS_KEY_CURRENT_VERSION, versionNumber).apply();
        // split takes a regex, hence the escaped dot; both strings must have at least three
        // numeric parts, or parseInt and the index lookups throw.
        String[] currentVersion = versionNumber.split("\\.");
        String[] savedVersion = savedVersionNumber.split("\\.");

        if(Integer.parseInt(savedVersion[0]) == Integer.parseInt(currentVersion[0])) {
            if (Integer.parseInt(savedVersion[1]) == Integer.parseInt(currentVersion[1])) {
                if (Integer.parseInt(savedVersion[2]) == Integer.parseInt(currentVersion[2]))
                    return false;
                else if (Integer.parseInt(savedVersion[2]) < Integer.parseInt(currentVersion[2]))
                    return true;
            } else if (Integer.parseInt(savedVersion[1]) < Integer.parseInt(currentVersion[1])) {
                return true;
            }
        }else if(Integer.parseInt(savedVersion[0]) < Integer.parseInt(currentVersion[0]))
        {
            return true;
        }

        // Reached when the saved version is higher at the first differing part; for example saved
        // 1.4.0 and current 1.3.9 differ at the minor, 4 > 3, so the result is false.
        return false;
    }

    /**
     * Formats R.string.entity_name with versionName, or with an empty string if the lookup fails,
     * and hands the result to the CMP protocol. It reads appContext, so it only works after
     * onCreate has set it.
     */
    private static void setEntityNameWithVersion()
    {
        String versionNumber;
        try {
            versionNumber = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e("GtoApplication","Error getting versionName.");
            versionNumber = "";
        }

        String entityName= appContext.getString(R.string.entity_name, versionNumber);
        ChannelRegistry.getCmpProtocol().setThisEntityName(entityName);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, before any other class loading in
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // By default, we'll talk to live production.
        EnvironmentConfig.selectByName("linear-production");

        // Initialize the Foreground handler
        Foreground.init(this);
        // Foreground.init must come first so Foreground.get(this) and the no-argument get() in
        // isAppInForeground have an instance.
        foregroundBinding = Foreground.get(this).addListener(this);

        appContext = getApplicationContext();

        // Must be set before clearData, loadPreferencesData and every save method, which all use
        // this field.
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Give the image cache access to our resources.
        ImageAssets.getInstance().setResources(appContext.getResources());

        // Initialize the data to default values.
        clearData();
        // true also restores the stored password, which loginWithKnownCredentials needs for the
        // site query and for silent login.
        loadPreferencesData(true);

        // Initialize the LocManager.
        // Does not register anything, just creates an instance.
        locManager = new LocManager(getApplicationContext());

        // Runs after appContext is assigned, because setEntityNameWithVersion reads it.
        setEntityNameWithVersion();


        // Give our socket connector access to our network and foreground monitors.
        ChannelRegistry.setNetworkMonitor(new ChannelRegistry.NetworkMonitor()
        {
            @Override
            public boolean isAvailable()
            {
                // Availability here means the app is in the foreground, not that a network
                // connection exists.
                return isAppInForeground();
            }

            @Override
            public ChannelRegistry.NetworkType detectNetworkType()
            {
                // Network type comes from ConnectivityChangeReceiver, the same class registered
                // for connectivity broadcasts.
                return ConnectivityChangeReceiver.getNetworkType(appContext);
            }
        });

        // Setup the URL and device ID
        setBackendConnectionInfoAndDeviceId(EnvironmentConfig.getCurrent().socketUrl);

        // Keep the device model (online state, light levels) in step with the devices' reports.
        Device.startListeners();

        // Report network changes to the CMP protocol.
        registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Kick off the async query for the logged in user's sites, ordered by site_order
        loadSiteData(loggedInUserId, siteDataLoadListener);

        // Hook up the Firebase options for our app
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
        builder.setApplicationId("YOUR_FIREBASE_APP_ID");
        builder.setProjectId("YOUR_FIREBASE_PROJECT_ID");
        // Registered as a named app, so it is separate from FirebaseApp's default instance.
        FirebaseApp.initializeApp(this,builder.build(),"gdo-data-app");

    }

    @Override
    public void onDestroy()
    {
        // locManager is only set in onCreate, hence the null check.
        if(locManager != null)
            locManager.onDestroy();

        foregroundBinding.unbind();

        // Disconnecting last lets the steps above run while the backend is still reachable.
        ChannelRegistry.getCmpProtocol().disconnectBackend();
    }

    public static SharedPreferences getSharedPreferences() { return sharedPreferences; }
    public static Context getAppContext()
    {
        return appContext;
    }
    /**
     * Returns the live list, so callers see, and share, the changes the save and clear methods
     * make.
     */
    public static List<String> getLastUsedEmails()
    {
        return lastUsedEmails;
    }
    public static String getLoggedInEmail() { return loggedInEmail; }
    public static String getLoggedInUserId()
    {
        return loggedInUserId;
    }
    public static boolean getRememberMe() { return rememberMe; }
    public static boolean getFingerprint() { return fingerprint; }
    /**
     * May be set even when it was never persisted, because saveEmailAndUserId always keeps it in
     * memory.
     */
    public static String getLoggedInPassword()
    {
        return loggedInPassword;
    }
    public static String getMobileDeviceId() { return mobileDeviceId; }
    public static LocManager getLocManager() { return locManager; }
    public static boolean getGcmRegistrationStatus() { return gcmRegistrationStatus; }

    public static boolean getUserAcceptNotify() { return userAcceptNotify; }
    public static boolean getUserRemovedNotify() { return userRemovedNotify; }

    public static boolean getFteCreateSite()
    {
        return fteCreateSite;
    }
    public static boolean getFteDevice() { return fteDevice; }
    public static boolean getAddDeviceTutorial() { return addDeviceTutorial; }


    /**
     * Fills the statics from SharedPreferences using the defaults shown, regenerates the device ID
     * when needed, and selects the backend environment.
     */
    public static void loadPreferencesData(boolean loadPassword)
    {
        loggedInEmail = sharedPreferences.getString(PREFS_KEY_LOGGED_IN_EMAIL, null);
        // With false, the in-memory password is kept and not replaced by the stored one.
        if(loadPassword)
            loggedInPassword = sharedPreferences.getString(PREFS_KEY_LOGGED_IN_PASSWORD, null);

        // When you log in, your email is the first in the list
        // this (should) mean that you're currently logged in and you should keep
        // your RememberPassword checkbox checked
        String lastUsedEmail = sharedPreferences.getString(PREFS_KEY_LAST_USED_EMAIL, null);
        // Logs when exactly one value is present or both differ ignoring case; nothing is
        // corrected.
        if(loggedInEmail != null || lastUsedEmail != null)
            if(loggedInEmail == null || !loggedInEmail.equalsIgnoreCase(lastUsedEmail))
                Log.e("GtoApplication", "Error: Logged in email does not match the first email in the list.");

        // Slots are read in order and reading stops at the first empty one, so a blank second slot
        // hides the third.
        if(!TextUtils.isEmpty(lastUsedEmail))
        {
            lastUsedEmails.add(lastUsedEmail);

            String secondLastSavedEmail = sharedPreferences.getString(PREFS_KEY_SECOND_LAST_USED_EMAIL, null);

            if(!TextUtils.isEmpty(secondLastSavedEmail))
            {
                lastUsedEmails.add(secondLastSavedEmail);
                String thirdLastSavedEmail = sharedPreferences.getString(PREFS_KEY_THIRD_LAST_USED_EMAIL, null);
                if(!TextUtils.isEmpty(thirdLastSavedEmail))
                    lastUsedEmails.add(thirdLastSavedEmail);
            }
        }

        loggedInUserId = sharedPreferences.getString(PREFS_KEY_LOGGED_IN_USER_ID, null);

        // With no stored value rememberMe defaults to true and fingerprint to false.
        rememberMe = sharedPreferences.getBoolean(PREFS_KEY_REMEMBER_ME, true);
        fingerprint = sharedPreferences.getBoolean(PREFS_KEY_FINGERPRINT, false);
        fteCreateSite = sharedPreferences.getBoolean(PREFS_KEY_FTE_CREATE_SITE, true);
        fteDevice = sharedPreferences.getBoolean(PREFS_KEY_FTE_DEVICE, true);
        addDeviceTutorial = sharedPreferences.getBoolean(PREFS_KEY_ADD_DEVICE_TUTORIAL, true);

        userAcceptNotify = sharedPreferences.getBoolean(PREFS_KEY_USER_ACCEPT_NOTIFY, true);
        userRemovedNotify = sharedPreferences.getBoolean(PREFS_KEY_USER_REMOVED_NOTIFY, true);
        mobileDeviceId = sharedPreferences.getString(PREFS_KEY_MOBILE_DEVICE_ID, null);

        // Regenerate a random unique mobileDeviceId if none is saved or it is one of these fixed IDs
        if(mobileDeviceId == null || mobileDeviceId.equalsIgnoreCase("A7BE1251-75CB-24D0-80D2-81AD634D30C1") ||
                mobileDeviceId.equalsIgnoreCase("9CED0918-8FE7-36D0-802B-AEE41468A959"))
        {
            // Generate a GUID for us to send to the backend to identify this device
            // This should be unique to this app / phone installation combination.
            String candidateId = UUID.randomUUID().toString();
            if (candidateId == null) {
                candidateId = "GTO_Access_Android" + System.currentTimeMillis();
            }
            // The ID is derived from a random UUID string and saved, so later launches reuse it
            // instead of creating a new one.
            mobileDeviceId = UuidUtil.nameToUuid(candidateId);

            SharedPreferences.Editor editor = (sharedPreferences.edit());
            editor.putString(PREFS_KEY_MOBILE_DEVICE_ID, mobileDeviceId);
            editor.apply();
        }

        gcmRegistrationStatus = sharedPreferences.getBoolean(PREFS_KEY_REGISTRATION_STATUS, false);

        // Unless one was picked, the server is the one selected at the start (onCreate)
        EnvironmentConfig[] environments = EnvironmentConfig.values();
        // Without a stored value, the default is the index of the environment currently selected,
        // "linear-production" from onCreate; indexOf gives -1 if it is not in the array, which the
        // next check catches.
        serverOption = sharedPreferences.getInt(PREFS_KEY_SERVER_OPTION, Arrays.asList(environments).indexOf(EnvironmentConfig.getCurrent()));
        // For example a stored 7 with three environments falls back to 0 before indexing the
        // array.
        if (serverOption < 0 || serverOption >= environments.length)
        {
            // Saved server option is invalid, just reset it!
            serverOption = 0;
        }
        // Guaranteed to be a good value within the array
        EnvironmentConfig.selectByName(environments[serverOption].name);

        SHOW_INSTALLER_INFO = true;

        // Defaults to true and is mirrored into Log2.verbose, matching saveLogMessages.
        logMessages = sharedPreferences.getBoolean(PREFS_KEY_LOG_MESSAGES, true);
        Log2.verbose = logMessages;
    }


    /**
     * Queries the user's sites ordered by site_order. It returns early when there is no stored
     * email and password or userGuid is null; then the listener never runs, siteDataLoaded stays
     * false, and waitIsSiteDataLoaded only returns by timeout.
     */
    public static void loadSiteData(String userGuid, DbAsyncQueryHandler.AsyncQueryListener listener)
    {
        // loginWithKnownCredentials also sets the protocol's logged-in user as a side effect,
        // before the query starts.
        if(!loginWithKnownCredentials() || userGuid == null)
            return;

        // Do an async query - you'll get results back async
        DbAsyncQueryHandler loadingHandler = new DbAsyncQueryHandler(listener);

        // Select the user's sites
        loadingHandler.query(null, "user_guid = ?", new String[]{userGuid},
                "site_order ASC");
    }

    /**
     * Replaces the socket factory on every call. A malformed URL is logged and a null URI is
     * passed on to setBackendUri.
     */
    public static void setBackendConnectionInfoAndDeviceId(String urlString)
    {
        ChannelRegistry.setSocketFactory(new AndroidChannelSocketFactory(appContext));

        URI socketUri = null;
        try {
            socketUri = new URI(urlString);
        } catch (URISyntaxException e) {
            Log.e("GtoApplication", "Error creating server URI", e);
        }

        // Do the actual setup
        ChannelRegistry.getCmpProtocol().setBackendUri(socketUri);
        // Reads mobileDeviceId, so loadPreferencesData must have run first to generate or load it.
        ChannelRegistry.getCmpProtocol().setThisDeviceId(mobileDeviceId);
    }

    @Override
    public void onBecameForeground()
    {
        // Together with onBecameBackground, keeps the protocol's foreground state in step with the
        // app.
        ChannelRegistry.getCmpProtocol().setForegroundState(true);
    }

    /**
     * Checks if we're foreground.
     *
     * @return True if the app is foregrounded.
     */
    public static boolean isAppInForeground()
    {
        return Foreground.get().isForeground();
    }

    @Override
    public void onBecameBackground()
    {
        ChannelRegistry.getCmpProtocol().setForegroundState(false);
    }

    /**
     * Like the other save methods below, it updates the static field first and then persists it
     * with apply, which writes to disk asynchronously.
     */
    public static void saveRememberMe(boolean rememberMe)
    {
        GtoApplication.rememberMe = rememberMe;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(GtoApplication.PREFS_KEY_REMEMBER_ME, rememberMe);
        editor.apply();
    }

    public static void saveFingerprint(boolean fingerprint)
    {
        GtoApplication.fingerprint = fingerprint;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(GtoApplication.PREFS_KEY_FINGERPRINT, fingerprint);
        editor.apply();
    }

    /**
     * Keeps a most-recent-first list of at most three emails: insert at the front, drop later
     * case-insensitive duplicates, then cap. For example [b, a, c] plus "A" becomes [A, b, a, c],
     * then [A, b, c]; [a, b, c] plus d becomes [d, a, b, c], then [d, a, b].
     */
    public static void saveEmailAndUserId(String email, String password, String userId)
    {
        if(TextUtils.isEmpty(email))
            return;

        lastUsedEmails.add(0, email);

        // Clean up the email list
        for(int i = lastUsedEmails.size() - 1; i > 0; --i)
        {
            // Index 0 is the new email; stopping at i > 0 keeps it from being compared with
            // itself.
            if(lastUsedEmails.get(0).equalsIgnoreCase(lastUsedEmails.get(i)))
            {
                lastUsedEmails.remove(i);
            }
        }

        // only store the last three logins
        if(lastUsedEmails.size() > 3)
            lastUsedEmails.remove(3);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        loggedInEmail = email;
        editor.putString(GtoApplication.PREFS_KEY_LOGGED_IN_EMAIL, email);

        // We only store the password if they check "remember me" or enabled fingerprint login
        loggedInPassword = password;
        // The password is written only when rememberMe or fingerprint is on; otherwise the stored
        // value is left as it was.
        if (rememberMe || fingerprint)
            editor.putString(GtoApplication.PREFS_KEY_LOGGED_IN_PASSWORD, password);

        loggedInUserId = userId;
        editor.putString(GtoApplication.PREFS_KEY_LOGGED_IN_USER_ID, userId);

        editor.apply();

        // Applied through its own editor, after the login values above.
        saveLastUsedEmails();
    }

    public static void saveFteCreateSite(boolean fte)
    {
        fteCreateSite = fte;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(GtoApplication.PREFS_KEY_FTE_CREATE_SITE, fte);
        editor.apply();
    }
    public static void saveFteDevice(boolean fte)
    {
        fteDevice = fte;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(GtoApplication.PREFS_KEY_FTE_DEVICE, fte);
        editor.apply();
    }
    public static void saveAddDeviceTutorial(boolean addDeviceTutorial)
    {
        GtoApplication.addDeviceTutorial = addDeviceTutorial;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(GtoApplication.PREFS_KEY_ADD_DEVICE_TUTORIAL, addDeviceTutorial);
        editor.apply();
    }
    public static void saveUserAcceptNotify(boolean acceptNotify)
    {
        GtoApplication.userAcceptNotify = acceptNotify;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(GtoApplication.PREFS_KEY_USER_ACCEPT_NOTIFY, acceptNotify);
        editor.apply();
    }
    public static void saveUserRemovedNotify(boolean removedNotify)
    {
        GtoApplication.userRemovedNotify = removedNotify;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(GtoApplication.PREFS_KEY_USER_REMOVED_NOTIFY, removedNotify);
        editor.apply();
    }

    /**
     * Returns 1 on the first call (stored default 0 plus 1) and one more on each later call.
     * Locking on sharedPreferences keeps two threads from reading the same value, and apply
     * updates the in-memory values at once, so the next read sees the new ID.
     */
    public static int getUniqueNotificationID()
    {
        synchronized (sharedPreferences)
        {
            int id = sharedPreferences.getInt(PREFS_KEY_NOTIFICATION_ID, 0)+1;
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putInt(GtoApplication.PREFS_KEY_NOTIFICATION_ID, id);
            e.apply();
            Log.d("GtoApplication","NotificationID :  " + id);
            
            return id;
        }
    }

    public static boolean getLogMessages()
    {
        // True whenever DEBUG is true, otherwise the user's setting.
        return GtoApplication.DEBUG || logMessages;
    }

    public static void saveGcmRegistrationStatus(boolean gcmRegistrationStatus)
    {
        GtoApplication.gcmRegistrationStatus = gcmRegistrationStatus;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(GtoApplication.PREFS_KEY_REGISTRATION_STATUS, gcmRegistrationStatus);
        editor.apply();
    }

    /**
     * Stores option exactly as given, but clamps an out-of-range value to 0 when selecting the
     * environment, so getServerOption can return the unclamped value until the next
     * loadPreferencesData.
     */
    public static void saveServerOption(int option)
    {
        serverOption = option;
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs.putInt(PREFS_KEY_SERVER_OPTION, option);
        prefs.apply();

        EnvironmentConfig[] environments = EnvironmentConfig.values();
        if (option < 0 || option >= environments.length)
            option = 0;
        EnvironmentConfig.selectByName(environments[option].name);
    }

    public static int getServerOption()
    {
        return serverOption;
    }

    public static void saveLogMessages(boolean value)
    {
        Log2.verbose = value;
        logMessages = value;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(GtoApplication.PREFS_KEY_LOG_MESSAGES, value);
        editor.apply();
    }

    /**
     * Checks for the necessary details required to silently login.
     *
     * @return True if all the data is available to for silent login.
     */
    public static boolean skipLoginScreen()
    {
        // Requires rememberMe plus a non-empty email, password and user ID; the fingerprint
        // setting plays no part here.
        return rememberMe
                && !TextUtils.isEmpty(loggedInEmail)
                && !TextUtils.isEmpty(loggedInPassword)
                && !TextUtils.isEmpty(loggedInUserId);
    }

    /**
     * Attempt to login to the channel server with locally saved credentials.
     *
     * @return True if we had credentials to try logging in with, false otherwise.
     */
    public static boolean loginWithKnownCredentials()
    {
        String email = loggedInEmail;
        String password = loggedInPassword;

        // Besides reporting whether credentials exist, this hands them to the CMP protocol.
        if (email != null && !email.isEmpty() && password != null && !password.isEmpty())
        {
            // We have enough to log in (again)
            ChannelRegistry.getCmpProtocol().setLoggedInUser(email, password);
            return true;
        }
        return false;
    }

    public static void setIsLoggedIn(boolean loggedIn)
    {
        // Only records the flag; nothing else reacts to it here.
        GtoApplication.loggedIn = loggedIn;
    }

    public static boolean isLoggedIn()
    {
        return loggedIn;
    }

    /**
     * Clears the in-memory credentials, geofences, user profile and device state and tells the
     * backend. siteDataLoaded and lastUsedEmails are left unchanged.
     */
    public static void logout()
    {
        // Forget the local email, password and user id
        loggedInEmail = null;
        loggedInPassword = null;
        loggedInUserId = null;
        loggedIn = false;

        if(locManager != null)
            locManager.removeAllGeofences();

        UserManager.getInstance().setUserProfile(null);

        // Send the logout query
        ChannelRegistry.getCmpProtocol().logoutUser();

        // Clear the status for devices
        Device.clearDevices();

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The saved credentials are only kept when fingerprint login is enabled.
        if(!getFingerprint())
        {
            // A null value in putString removes the key, so stored credentials are cleared only
            // when fingerprint login is off.
            editor.putString(GtoApplication.PREFS_KEY_LOGGED_IN_EMAIL, null);
            editor.putString(GtoApplication.PREFS_KEY_LOGGED_IN_PASSWORD, null);
            editor.putString(GtoApplication.PREFS_KEY_LOGGED_IN_USER_ID, null);
        }

        editor.apply();
    }

    public static boolean isSiteDataLoaded()
    {
        return siteDataLoaded;
    }

    /**
     * Only a true value wakes waiters; setting false just changes the flag.
     */
    public static void setIsSiteDataLoaded(boolean value)
    {
        siteDataLoaded = value;

        // Since we've finished loading all of the site data, notify threads
        // that are waiting (if any).
        if(siteDataLoaded)
            notifySiteDataWaiters();
    }

    /**
     * Returns at once if loading is done, otherwise waits at most millisTimeout ms, where 0 waits
     * without limit. It does not report whether loading finished, so callers must check
     * isSiteDataLoaded afterwards.
     */
    public static void waitIsSiteDataLoaded(int millisTimeout) throws InterruptedException
    {
        synchronized (siteDataLock)
        {
            if(!siteDataLoaded)
                siteDataLock.wait(millisTimeout);
        }
    }
}
