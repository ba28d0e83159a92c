/*
 * Tracks whether the app has a visible activity by registering a single static instance for
 * activity lifecycle callbacks, and tells weakly held listeners when that changes. A start or
 * resume sets foreground at once. A pause schedules a background check after CHECK_DELAY ms, and a
 * stop checks at once. Background is declared only when the activity that ceased is the last one
 * started and is not being recreated for a configuration change. The Handler is created with the
 * instance, so init must run on a thread that has a Looper, normally the main thread.
 */
package com.calnelio.gtoaccess.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Delay in milliseconds between a pause and its background check.
     */
    public static final long CHECK_DELAY = 2000;

    public static final String TAG = "Foreground";

    public static interface Listener {
        public void onBecameForeground();

        public void onBecameBackground();
        void onDestroy();
    }

    private static Foreground instance;

    /**
     * Starts false, so the first start or resume dispatches a foreground event.
     */
    private boolean foreground;

    private Handler handler = new Handler();
    /**
     * Holds the delayed check posted most recently, so a later start, resume or stop can cancel
     * it.
     */
    private Runnable checkRunnable;
    private ListenerList listenerList = new ListenerList();
    /**
     * The most recently started activity. checkBackground compares against it to tell a switch
     * between activities from leaving the app.
     */
    private Activity currentActivity;

    private static Notifier becameForegroundNotifier = new Notifier() {
        @Override
        public void deliver(Listener listener) {
            listener.onBecameForeground();
        }
    };

    private static Notifier becameBackgroundNotifier = new Notifier() {
        @Override
        public void deliver(Listener listener) {
            listener.onBecameBackground();
        }
    };

    /**
     * Creates the shared instance and registers it for lifecycle callbacks
     * on the first call.
     *
     * @param application
     * @return an initialised Foreground instance
     */
    public static Foreground init(Application application) {
        // Later calls return the existing instance without registering it again.
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }
    public static Foreground get(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    /**
     * Throws if neither init nor get(Application) has run yet.
     */
    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException(
                    "Foreground is not initialised - first invocation must use parameterised init/get");
        }
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    /**
     * The listener is held only weakly, so the caller must keep a strong reference or it is
     * dropped silently. The returned Binding removes it.
     */
    public Binding addListener(Listener listener) {
        return listenerList.bind(listener);
    }



    /**
     * Example: A starts, then B starts (currentActivity = B). When A stops, A is not B, so the app
     * stays foreground. When B stops, they match and background is dispatched. A null activity,
     * from a cleared weak reference, also leaves foreground unchanged.
     */
    private void checkBackground(Activity currentActivity) {

        Log.w(TAG, "onActivityCeased");

        if (foreground) {
            if ( (currentActivity == this.currentActivity) && currentActivity!=null && !currentActivity.isChangingConfigurations() ) {
                Log.w(TAG, "went background");

                foreground = false;

                listenerList.dispatch(becameBackgroundNotifier);
            } else {
                Log.i(TAG, "still foreground");
            }
        }
        else
        {
            Log.i(TAG, "still background");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(final Activity activity) {
        Log.w(TAG, "onActivityPaused");
        // Don't do anything if changing configurations.

        if (!activity.isChangingConfigurations()) {
            // The weak reference keeps the pending check from holding the paused activity in
            // memory.
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
            checkRunnable = new Runnable() {
                public void run() {
                    checkBackground(activityRef.get());
                }
            };
            handler.postDelayed(checkRunnable, CHECK_DELAY);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.w(TAG, "onActivityResumed");

        boolean wasBackground = !foreground;

        foreground = true;

        // Cancelling here means a pause followed by a resume within CHECK_DELAY never reports
        // background.
        if (checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
        }

        if (wasBackground) {
            Log.i(TAG, "went foreground");

            listenerList.dispatch(becameForegroundNotifier);

        } else {
            Log.i(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

        Log.w(TAG, "onActivityStarted");

        currentActivity = activity;


        if (checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
        }

        // A start caused by recreating an activity for a configuration change does not count as
        // becoming foreground.
        if (!foreground && (activity != null) && !activity.isChangingConfigurations() ) {
            Log.w(TAG, "became foreground");
            foreground = true;

            listenerList.dispatch(becameForegroundNotifier);

        } else {
            Log.i(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

        Log.w(TAG, "onActivityStarted");

        if (checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
        }
        // A stop is checked at once instead of waiting for the delayed check from the pause.
        checkBackground(activity);
    }


    private static interface Notifier {
        public void deliver(Listener listener);
    }

    // ////////////////////////////////////////////////
    // ////////////// HELPER CLASSES //////////////////
    // ////////////////////////////////////////////////

    /**
     * Handle for removing a registered listener again.
     */
    public static interface Binding {
        void unbind();
    }

    /**
     * Iterator-safe list where listener refs are WeakReferences to avoid
     * accidentally leaking Activity refs into static instance.
     */
    private static class ListenerList {

        /**
         * The CopyOnWriteArrayList iterator walks a snapshot, so removing entries during dispatch
         * does not disturb the loop.
         */
        private List<WeakReference<Listener>> listeners = new CopyOnWriteArrayList<WeakReference<Listener>>();

        public Binding bind(final Listener listener) {
            final WeakReference<Listener> ref = new WeakReference<Listener>(
                    listener);
            listeners.add(ref);
            return new Binding() {

                @Override
                public void unbind() {
                    // WeakReference does not override equals, so this removes only this exact
                    // reference.
                    listeners.remove(ref);
                }
            };
        }

        public void dispatch(Notifier notifier) {
            for (Iterator<WeakReference<Listener>> it = listeners
                    .iterator(); it.hasNext();) {
                // An exception from one listener is logged, and the remaining listeners are still
                // notified.
                try {
                    WeakReference<Listener> ref = it.next();
                    Listener listener = ref.get();
                    if (listener != null) {
                        notifier.deliver(listener);
                    } else {
                        // the list's iterator does not support remove()
                        listeners.remove(ref);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Listener threw exception!", e);
                }
            }
        }


    }

}
