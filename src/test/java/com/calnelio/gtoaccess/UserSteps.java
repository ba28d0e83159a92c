package com.calnelio.gtoaccess;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import com.calnelio.gtoaccess.activity.FteActivity;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.activity.ReleaseNotesActivity;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import com.linearproaccess.smartcontrol.R;
import standin.host.Host;

/** Steps that several job tests share: a seeded user's way from a first start to the sites, and touches by finger. */
public final class UserSteps {
    private UserSteps() {
    }

    /** From a first start: "What is new", the login form with user@example.com / user-pass, the first-time help. */
    public static NavigationActivity logIn(Host host, String user) throws Exception {
        host.await(ReleaseNotesActivity.class, 10000);
        host.tap("OK");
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
}
