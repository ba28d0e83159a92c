/*
 * Turns an EventReport into display strings for a notification: a localized event time, who acted,
 * a possessive device prefix, the event source and a description of what happened.
 * getHumanReadableEventReport is the entry point. Reports with group "ACP" and detail "1.0" go
 * through buildAcpReport, which maps the source, the kind and each status word to localized
 * resource strings. Any other report gets its raw fields. Both paths format the time with
 * formatEventTime, and callers read the public fields directly, for example joining
 * devicePossessive, whatHappened and initiator into one notification line.
 */
package com.calnelio.gtoaccess.notification;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import api.callback.AcpHandler.AttributeName;
import api.callback.EventReportService.EventReport;
import app.api.site.BaseRecord;
import app.api.site.EntityId;
import app.api.site.EntityId.EntityType;

import com.calnelio.gtoaccess.model.Site;
import com.linearproaccess.smartcontrol.R;

import java.util.Date;

public class HumanReadableEventReport {

    /**
     * Events stamped today show only the time; an event from an earlier day gives two lines, the
     * time and then the short date. Both follow the device's locale and its 12/24-hour setting,
     * and eventTime must be non-null.
     */
    private static String formatEventTime(Context context, Date eventTime) {
        long timestamp = eventTime.getTime();

        if (DateUtils.isToday(timestamp)) {
            return DateFormat.getTimeFormat(context).format(timestamp);
        }
        else {
            return DateFormat.getTimeFormat(context).format(timestamp) + "\n" +
                   DateFormat.getDateFormat(context).format(timestamp);
        }
    }

    /**
     * Builds the detailed ACP report. source picks the device word, kind picks who acted, deviceId
     * picks the device name, and status is read word by word into actions, with info supplying the
     * attribute values some words need. isLight and isRemote are kept only to decide whether a
     * light's E.OFF credits an initiator.
     */
    private static HumanReadableEventReport buildAcpReport(Context context, Site site, EventReport report) {
        HumanReadableEventReport result = new HumanReadableEventReport();
        boolean isLight = false;
        boolean isRemote = false;

        // A non-null source other than the four matched names keeps this empty string.
        result.eventSource = "";
        if (report.source == null) {
            result.eventSource = context.getString(R.string.event_source_unknown);
        }
        else if (report.source.equals("GDO")) {
            result.eventSource = context.getString(R.string.event_source_gdo);
        }
        else if (report.source.equals("Light")) {
            result.eventSource = context.getString(R.string.event_source_light);
            isLight = true;
        }
        else if (report.source.equals("DSwing")) {
            result.eventSource = context.getString(R.string.event_source_gate);
        }
        else if (report.source.equals("Aux")) {
            result.eventSource = context.getString(R.string.event_source_aux_outlet);
        }

        // This default stays when kind names neither a known user nor one of the recognized
        // controls.
        result.initiator = context.getString(R.string.event_initiator_unknown);
        // kind is first tried as an entity id. When that gives null, kind is compared with the
        // literal words "button" and "remote".
        EntityId entityId = EntityId.tryParse(report.kind, EntityType.User);
        if (entityId == null) {
            if (report.kind.equals("button")) {
                result.initiator = context.getString(R.string.event_initiator_button);
            }
            else if (report.kind.equals("remote")) {
                result.initiator = context.getString(R.string.event_initiator_remote);
                isRemote = true;
            }
        }
        else {
            // Only the User, RemoteControl and PhysicalControl types change the initiator; any
            // other type keeps the unknown text.
            switch (entityId.getType()) {
                case User:
                    // The user is looked up by the raw kind string, and a user missing from the
                    // site keeps the unknown initiator.
                    BaseRecord user = site.getUser(report.kind);
                    if (user != null)
                        result.initiator = user.getName();
                    break;
                case RemoteControl:
                    result.initiator = context.getString(R.string.event_initiator_remote);
                    isRemote = true;
                    break;
                case PhysicalControl:
                    result.initiator = context.getString(R.string.event_initiator_button);
                    break;
            }
        }

        // Builds "<device name>'s <source> " with a trailing space so whatHappened can follow it
        // directly. A name ending in s or S gets only an apostrophe: "Garage" gives "Garage's
        // <source> " and "Doors" gives "Doors' <source> ". A device not found in the site leaves
        // this empty.
        StringBuilder sbDevicePossessive = new StringBuilder(100);
        BaseRecord homeDevice = site.getHomeDevice(report.deviceId);
        if (homeDevice != null) {
            String deviceName = homeDevice.getName();
            sbDevicePossessive.append(deviceName);
            sbDevicePossessive.append('\'');
            if (!deviceName.endsWith("s") && !deviceName.endsWith("S"))
                sbDevicePossessive.append('s');
            sbDevicePossessive.append(' ');
            sbDevicePossessive.append(result.eventSource);
            sbDevicePossessive.append(' ');
        }
        result.devicePossessive = sbDevicePossessive.toString();

        // status holds space-separated codes, and each recognized code adds one localized phrase,
        // joined by ", ". hasState records whether any phrase is a state change that should be
        // credited to the initiator.
        StringBuilder sbActions = new StringBuilder(100);
        String[] statusWords = report.status.split(" ");
        boolean hasState = false;
        for (String word : statusWords) {
            // mark is where this word's separator starts and phraseStart is where its phrase
            // starts. A word that adds nothing is cut back to mark, so no stray comma remains. For
            // "E.OPEN ZZZ E.CLOSE", ZZZ appends ", " and then nothing, so it is removed, and the
            // result is the opened phrase, one comma, then the closed phrase.
            int mark = sbActions.length();
            if (mark > 0)
                sbActions.append(", ");
            int phraseStart = sbActions.length();

            switch (word) {
                case "E.OPEN":
                    sbActions.append(context.getString(R.string.event_action_opened));
                    hasState = true;
                    break;
                case "C.OPEN":
                    sbActions.append(context.getString(R.string.event_action_started_opening));
                    hasState = true;
                    break;
                case "E.CLOSE":
                    sbActions.append(context.getString(R.string.event_action_closed));
                    hasState = true;
                    break;
                case "C.CLOSE":
                    sbActions.append(context.getString(R.string.event_action_started_closing));
                    hasState = true;
                    break;
                case "C.ON":
                    sbActions.append(context.getString(R.string.event_action_started_turning_on));
                    hasState = true;
                    break;
                // On_P from info is the light level. 0 reads as turned off and 100 as turned on.
                // Any other value gives the dimmed phrase, the number and a percent sign, so 40
                // ends in "40%".
                case "E.ON": {
                    int level = (Integer) AttributeName.parseAttribute(report.info, AttributeName.On_P);
                    if (level == 0) {
                        sbActions.append(context.getString(R.string.event_action_turned_off));
                        hasState = true;
                    }
                    else if (level == 100) {
                        sbActions.append(context.getString(R.string.event_action_turned_on));
                        hasState = true;
                    }
                    else {
                        sbActions.append(context.getString(R.string.event_action_dimmed_to));
                        sbActions.append(level);
                        sbActions.append("%");
                        hasState = true;
                    }
                } break;
                case "C.OFF":
                    sbActions.append(context.getString(R.string.event_action_started_turning_off));
                    hasState = true;
                    break;
                case "E.OFF":
                    sbActions.append(context.getString(R.string.event_action_turned_off));
                    // a light turned off by a remote gets no initiator
                    if (!(isLight && isRemote))
                        hasState = true;
                    break;
                case "C.CYCLE":
                    sbActions.append(context.getString(R.string.event_action_started_cycling));
                    hasState = true;
                    break;
                case "C.DIM":
                    sbActions.append(context.getString(R.string.event_action_started_dimming));
                    hasState = true;
                    break;
                // info is searched for attribute names as substrings in a fixed order: Opening_P
                // wins over Closing_P, which wins over Fault_I. A fault appends its numeric code
                // but, unlike opening and closing, does not set hasState. With none present, the
                // word adds nothing and is cut back.
                case "R.STATE":
                    if (report.info.contains(AttributeName.Opening_P.name())) {
                        sbActions.append(context.getString(R.string.event_action_opening));
                        hasState = true;
                    }
                    else if (report.info.contains(AttributeName.Closing_P.name())) {
                        sbActions.append(context.getString(R.string.event_action_closing));
                        hasState = true;
                    }
                    else if (report.info.contains(AttributeName.Fault_I.name())) {
                        int code = (Integer) AttributeName.parseAttribute(report.info, AttributeName.Fault_I);
                        sbActions.append(context.getString(R.string.event_action_fault_occurred));
                        sbActions.append(code);
                    }
                    break;
                case "E.VMODE_ENABLED":
                    sbActions.append(context.getString(R.string.event_action_vacation_mode_on));
                    hasState = true;
                    break;
                case "E.VMODE_DISABLED":
                    sbActions.append(context.getString(R.string.event_action_vacation_mode_off));
                    hasState = true;
                    break;
                // A negative LastObs_I means the obstruction cleared; zero or above means the door
                // is obstructed. Neither outcome sets hasState.
                case "E.OBSTR":
                    int code = (Integer) AttributeName.parseAttribute(report.info, AttributeName.LastObs_I);
                    if (code < 0)
                        sbActions.append(context.getString(R.string.event_action_obstruction_cleared));
                    else
                        sbActions.append(context.getString(R.string.event_action_door_obstructed));
                    break;
                // The codes from here through E.BEAMUBLK describe device conditions and leave
                // hasState unchanged.
                case "E.UOPDIS":
                    sbActions.append(context.getString(R.string.event_action_unattended_op_disabled));
                    break;
                case "E.UOPENA":
                    sbActions.append(context.getString(R.string.event_action_unattended_op_enabled));
                    break;
                case "E.ACDIS":
                    sbActions.append(context.getString(R.string.event_action_ac_disconnected));
                    break;
                case "E.ACCON":
                    sbActions.append(context.getString(R.string.event_action_ac_connected));
                    break;
                case "E.BCHRG":
                    sbActions.append(context.getString(R.string.event_action_battery_charging));
                    break;
                case "E.BFULL":
                    sbActions.append(context.getString(R.string.event_action_battery_charging_complete));
                    break;
                // For BatLvl_I, 2 is critically low, 1 is low, and any other value reads as good.
                case "E.BLVL": {
                    int level = (Integer) AttributeName.parseAttribute(report.info, AttributeName.BatLvl_I);
                    if (level == 2)
                        sbActions.append(context.getString(R.string.event_action_battery_critically_low));
                    else if (level == 1)
                        sbActions.append(context.getString(R.string.event_action_battery_level_low));
                    else
                        sbActions.append(context.getString(R.string.event_action_battery_level_good));
                } break;
                // For BatCond_I, 3 means no battery, 2 replace now, 1 replace soon, and any other
                // value reads as good.
                case "E.BCON": {
                    int condition = (Integer) AttributeName.parseAttribute(report.info, AttributeName.BatCond_I);
                    if (condition == 3)
                        sbActions.append(context.getString(R.string.event_action_no_battery));
                    else if (condition == 2)
                        sbActions.append(context.getString(R.string.event_action_replace_battery_now));
                    else if (condition == 1)
                        sbActions.append(context.getString(R.string.event_action_replace_battery_soon));
                    else
                        sbActions.append(context.getString(R.string.event_action_battery_condition_good));
                } break;
                case "E.BEAMBLK":
                    sbActions.append(context.getString(R.string.event_action_beam_blocked));
                    break;
                case "E.BEAMUBLK":
                    sbActions.append(context.getString(R.string.event_action_beam_unblocked));
                    break;
                case "E.CLSWRNON":
                    sbActions.append(context.getString(R.string.event_action_close_warning_started));
                    hasState = true;
                    break;
                case "E.CLSWRNOFF":
                    sbActions.append(context.getString(R.string.event_action_close_warning_ended));
                    hasState = true;
                    break;
            }
            if (sbActions.length() == phraseStart)
                sbActions.setLength(mark);
        }
        // A status with no recognized word falls back to the unknown-action text. This includes an
        // empty status, which splits into a single empty word.
        if (sbActions.length() == 0)
            sbActions.append(context.getString(R.string.event_action_unknown));
        result.whatHappened = sbActions.toString();

        result.eventTime = formatEventTime(context, report.time);

        // Only state changes carry an initiator, wrapped in the "by" resource with the name as its
        // argument. Otherwise initiator is cleared, so a caller that appends it adds nothing.
        if (hasState)
            result.initiator = context.getString(R.string.event_initiator_by, result.initiator);
        else
            result.initiator = "";

        return result;
    }


    /**
     * group and detail must be non-null. Any report other than ACP "1.0" shows its raw source and,
     * for whatHappened, info with status in parentheses: info "x" with status "y" gives "x (y)".
     */
    public static HumanReadableEventReport getHumanReadableEventReport(Context context, Site site, EventReport report) {
        if (report.group.equals("ACP") && report.detail.equals("1.0")) {
            return buildAcpReport(context, site, report);
        }

        // This path leaves devicePossessive null and takes the initiator from the user whose id
        // equals kind, or else the unknown text.
        HumanReadableEventReport result = new HumanReadableEventReport();
        result.eventTime = formatEventTime(context, report.time);
        result.eventSource = report.source;
        result.whatHappened = report.info + " (" + report.status + ")";
        BaseRecord user = site.getUser(report.kind);
        if (user != null)
            result.initiator = user.getName();
        else
            result.initiator = context.getString(R.string.event_initiator_unknown);
        return result;
    }


    /**
     * On the ACP path, initiator is either a "by" phrase or empty, and devicePossessive is either
     * empty or ends in a space.
     */
    public String eventTime;
    public String initiator;
    public String devicePossessive;
    public String eventSource;
    public String whatHappened;

}
