package com.calnelio.gtoaccess;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.calnelio.gtoaccess.activity.AddDeviceActivity;
import com.calnelio.gtoaccess.activity.DeviceViewActivity;
import com.calnelio.gtoaccess.activity.FteActivity;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.activity.ReleaseNotesActivity;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.calnelio.gtoaccess.database.SiteDbContract;
import com.calnelio.gtoaccess.database.SiteDbHelper;
import com.calnelio.gtoaccess.view.CellView;
import com.linearproaccess.smartcontrol.R;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import standin.host.Host;

/** Steps that several job tests share: a seeded user's way from a first start to the sites, and touches by finger. */
public final class UserSteps {
    private UserSteps() {
    }

    /** From a first start: "What is new", the login form with user@example.com / user-pass, the first-time help. */
    public static NavigationActivity logIn(Host host, String user) throws Exception {
        host.await(ReleaseNotesActivity.class, 10000);
        host.tap("OK");
        return logInAs(host, user);
    }

    /** The login form with user@example.com / user-pass, the first-time help. */
    public static NavigationActivity logInAs(Host host, String user) throws Exception {
        WelcomeActivity welcome = host.await(WelcomeActivity.class, 10000);
        ((EditText) welcome.findViewById(R.id.txt_email)).setText(user + "@example.com");
        ((EditText) welcome.findViewById(R.id.txt_password)).setText(user + "-pass");
        host.tap("Log in");
        long end = System.currentTimeMillis() + 15000;
        while (!(host.foreground() instanceof NavigationActivity) && System.currentTimeMillis() < end) {
            if (host.foreground() instanceof FteActivity) {
                host.tap(host.foreground().getString(R.string.fte_create_site_help));
            }
            host.run(100);
        }
        return host.await(NavigationActivity.class, 1000);
    }

    /**
     * Alice at home adds a device: her phone is on HomeNet and may use her location (the list of
     * networks needs it); from a first start to her site page, whose device list she scrolls to
     * its end to tap Add a device.
     */
    public static AddDeviceActivity addDeviceAtAlicesHome(Host host) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        host.joinWifi("HomeNet", -50);
        return addDevice(host, logIn(host, "alice"));
    }

    /** On Alice's site page, she scrolls its device list to its end and taps Add a device. */
    public static AddDeviceActivity addDevice(Host host, NavigationActivity sites) throws Exception {
        awaitText(host, "Front Gate");
        ListView rows = sites.findViewById(R.id.device_list);
        swipe(host, rows, 0, -rows.getHeight() * 0.8f);
        host.tap(sites.getString(R.string.add_device));
        return host.await(AddDeviceActivity.class, 5000);
    }

    /** The cell on screen of a device's sub-device (tag "GDO", "Light", "DSwing"...) in the shown site's grid. */
    public static CellView cell(Activity activity, String deviceId, String tag) {
        return cell(activity.getWindow().getDecorView(), deviceId, tag);
    }

    private static CellView cell(View view, String deviceId, String tag) {
        if (view instanceof CellView && view.getParent() instanceof SiteViewGroup && view.getGlobalVisibleRect(new Rect())
                && ((CellView) view).getCellData().getDeviceId().equalsIgnoreCase(deviceId)
                && ((CellView) view).getCellData().getSubDeviceTag().equals(tag)) {
            return (CellView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CellView found = cell(((ViewGroup) view).getChildAt(i), deviceId, tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps with a finger on the shown part of the view, the given number of times in quick succession. */
    public static void touch(Host host, View view, int taps) throws Exception {
        Rect shown = new Rect();
        if (!view.getGlobalVisibleRect(shown)) {
            throw new AssertionError("Not shown: " + view);
        }
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++, t += 100) {
            MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0);
            MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0);
            window.dispatchTouchEvent(down);
            window.dispatchTouchEvent(up);
        }
        host.run(100);
    }

    /** Slides a finger across the shown part of the view by the given distance, in a third of a second. */
    public static void swipe(Host host, View view, float dx, float dy) throws Exception {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        float x = shown.exactCenterX() - dx / 2, y = shown.exactCenterY() - dy / 2;
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        host.run(500);
    }

    /** Holds a finger on the shown part of the view for the given time, as a long press. */
    public static void press(Host host, View view, long millis) throws Exception {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        // held for the time on the phone's clock (the host's run moves it on by at least that)
        host.run(millis);
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        host.run(100);
    }

    /** Drags a slider's thumb with a finger to the given percent of its track. */
    public static void slide(Host host, View slider, int percent) throws Exception {
        Rect shown = new Rect();
        slider.getGlobalVisibleRect(shown);
        float track = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        float to = shown.left + slider.getPaddingLeft() + track * percent / 100;
        swipe(host, slider, 2 * (to - shown.exactCenterX()), 0);
    }

    /** The shown view under the view whose text is the given one, or null. */
    public static View view(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = view(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A single tap on the site's cell of the sub-device opens the device screen; its first-time help is tapped away. */
    public static DeviceViewActivity openDevice(Host host, Activity sites, String deviceId, String tag) throws Exception {
        touch(host, cell(sites, deviceId, tag), 1);
        DeviceViewActivity screen = host.await(DeviceViewActivity.class, 5000);
        if (screen.findViewById(R.id.fte_device_image).isShown()) {
            host.tap(screen.getString(R.string.fte_device_help));
        }
        return screen;
    }

    /** Runs until the condition holds, for at most 10 s. */
    public static void until(Host host, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            host.run(100);
        }
    }

    /** Runs until the screen shows all the texts, for at most 10 s. */
    public static void awaitText(Host host, String... texts) throws Exception {
        until(host, () -> Arrays.stream(texts).allMatch(host.screenText()::contains));
        for (String text : texts) {
            if (!host.screenText().contains(text)) {
                throw new AssertionError("No \"" + text + "\" on " + host.foreground() + ": " + host.screenText());
            }
        }
    }

    /** The record that the app's database holds for a site's sub-device of the type (GARAGE, LIGHT...), or null. */
    public static JSONObject storedDevice(String siteId, String type) throws Exception {
        try (Cursor c = SiteDbHelper.getInstance().getReadableDatabase().query(SiteDbContract.Site.SITE_TABLE_NAME,
                new String[] {SiteDbContract.Site.COLUMN_NAME_LOCAL_DEVICE_DATA}, SiteDbContract.Site.COLUMN_NAME_SITE_GUID + " = ?",
                new String[] {siteId}, null, null, null)) {
            JSONArray devices = c.moveToFirst() && c.getString(0) != null ? new JSONObject(c.getString(0)).getJSONArray("subDevices") : new JSONArray();
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("type").equals(type)) {
                    return devices.getJSONObject(i);
                }
            }
        }
        return null;
    }
}
