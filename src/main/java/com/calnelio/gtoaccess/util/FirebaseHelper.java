/*
 * Collects event name constants for the device pairing flow and for door open and close actions,
 * plus one user property key, and sends analytics events through FirebaseAnalytics. The
 * two-argument logEvent forwards to the three-argument form with a new empty Bundle, so every
 * event reaches the analytics call with a non-null parameter bundle. No state is held between
 * calls.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseHelper {
    // pairing event log statuses
    public static final String PAIRING_CLICK_FINISH_ASSIGN_LOCATION = "pairing_click_finish_assign_location";
    public static final String PAIRING_CLICK_NEXT_INSTRUCTION_SETUP = "pairing_click_next_instruction_setup";
    public static final String PAIRING_CLICK_OK_WIFI_SELECT = "pairing_click_ok_wifi_select";
    public static final String PAIRING_CLICK_SWITCH_GDO_NETWORK = "pairing_click_switch_gdo_network";
    public static final String PAIRING_CLICK_SWITCH_PROVIDER_NETWORK = "pairing_click_switch_provider_network";
    public static final String PAIRING_ERROR_ASSIGN_LOCATION_FAIL = "pairing_error_assign_location_fail";
    public static final String PAIRING_ERROR_GDO_NOT_FOUND = "pairing_error_gdo_not_found";
    public static final String PAIRING_ERROR_PROVISION_FAILED = "pairing_error_provision_failed";
    public static final String PAIRING_STATE_ASSIGN_LOCATION_SUCCESS = "pairing_state_assign_location_success";
    public static final String PAIRING_STATUS_GDO_FOUND = "pairing_status_gdo_found";
    public static final String PAIRING_STATUS_PROVISION_STARTED = "pairing_status_provision_started";
    public static final String PAIRING_STATUS_PROVISION_SUCCESS = "pairing_status_provision_success";
    public static final String PAIRING_VIEW_ASSIGN_LOCATION_INPUT = "pairing_view_assign_location_input";
    public static final String PAIRING_VIEW_INSTRUCTION_SETUP = "pairing_view_instruction_setup";
    public static final String PAIRING_VIEW_SWITCH_GDO_NETWORK = "pairing_view_switch_gdo_network";
    public static final String PAIRING_VIEW_WIFI_LIST = "pairing_view_wifi_list";
    /**
     * Same string as PAIRING_ERROR_PROVISION_REASON below, so events logged with either constant
     * are recorded under the same event name.
     */
    public static final String PAIRING_ERROR_WRONG_PASSWORD = "provision_fail_reason";
    public static final String PAIRING_ERROR_PROVISION_REASON = "provision_fail_reason";
    public static final String PAIRING_CLICK_ADD_DEVICE = "pairing_click_add_device";

    /**
     * Each door action has a geofence constant and a normal constant, so the two triggers are
     * logged as separate event names.
     */
    public static final String DOOR_OPEN_GEOFENCE = "door_open_geofence";
    public static final String DOOR_OPEN_NORMAL = "door_open_normal";
    public static final String DOOR_CLOSE_GEOFENCE = "door_close_geofence";
    public static final String DOOR_CLOSE_NORMAL = "door_close_normal";

    /**
     * A user property key, not an event name; neither logEvent method below uses it.
     */
    public static final String USER_PROPERTY_USER_ID = "userId";

    /**
     * This method is used to log the firebase analytics events with params.
     *  @param context Context object
     * @param status {@link String} content to be logged.
     * @param params {@link Bundle} bundle
     */
    public static void logEvent(Context context, String status, Bundle params) {
        // The analytics instance is looked up from the context on each call instead of being
        // stored in a field.
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(context);
        // The status string becomes the event name and the bundle entries become its parameters.
        fba.logEvent(status, params);
    }

    /**
     * This method is used to log the firebase analytics events without params.
     *  @param context Context object
     * @param status {@link String} content to be logged.
     */
    public static void logEvent(Context context, String status) {
        // Passes a fresh empty Bundle rather than null.
        logEvent(context, status, new Bundle());
    }

}
