package com.calnelio.gtoaccess.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers for the screens: soft keyboard, toasts from any thread, vibration, and lookups
 * in the country and state lists of the string arrays.
 */
public class UiUtil {

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of the activity's focused view, or of its window when nothing has focus.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View view = activity.getCurrentFocus();
            if (view == null) {
                view = activity.getWindow().getDecorView();
            }
            hideKeyboard(activity, view);
        }
    }

    /**
     * Shows a long toast on the main thread, so protocol threads can call it too.
     */
    public static void postToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GtoApplication.getAppContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void vibrate(long milliseconds) {
        Vibrator vibrator = (Vibrator) GtoApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    public static List<String> getCountries(Context context) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.arr_countries)));
    }

    /**
     * The position of the phone's country, or of the United States when the list lacks it.
     */
    public static int getDefaultCountryPosition(Context context, List<String> countries) {
        int position = indexOfIgnoreCase(countries, Locale.getDefault().getDisplayCountry(Locale.ENGLISH));
        if (position < 0) {
            position = indexOfIgnoreCase(countries, Locale.US.getDisplayCountry(Locale.ENGLISH));
        }
        return Math.max(position, 0);
    }

    public static int getCountryPosition(Context context, String country, List<String> countries, int defaultPosition) {
        int position = indexOfIgnoreCase(countries, country);
        return position < 0 ? defaultPosition : position;
    }

    public static int getStatePosition(String state, String[] states, int defaultPosition) {
        int position = indexOfIgnoreCase(Arrays.asList(states), state);
        return position < 0 ? defaultPosition : position;
    }

    private static int indexOfIgnoreCase(List<String> names, String name) {
        if (name == null) return -1;
        for (int i = 0; i < names.size(); i++) {
            if (name.trim().equalsIgnoreCase(names.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
