/*
 * Picks a holiday or birthday icon for today. isSpecialEvent matches today's date, and the holiday
 * titles readCalendarEvents pulls from the device calendar, against a fixed list of event names
 * whose indices line up with the icon array. isBirthday compares the month and day of a
 * date-of-birth string with today's. Both return a SpecialEvent holding only the icon resource id,
 * or null when nothing matches, and callers reach the manager through a lazily created shared
 * instance.
 */
package com.calnelio.gtoaccess.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.linearproaccess.smartcontrol.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SpecialEventManager
{
    /**
     * Result holder. As an inner class, each instance is tied to the manager that creates it.
     */
    public class SpecialEvent {
        private Integer resId;

        public SpecialEvent() {

        }

        public Integer getResId() {
            return resId;
        }

        public void setResId(Integer resId) {
            this.resId = resId;
        }
    }

    private static SpecialEventManager instance;

    /**
     * Resolves to SpecialEvent, the inner class name, and tags every log line in this class.
     */
    private static final String tag = SpecialEvent.class.getSimpleName();

    // the last icon is used for birthdays
    private Integer [] eventIcons = new Integer[]{
            R.drawable.new_year,
            R.drawable.mlk,
            R.drawable.presidents,
            R.drawable.april_first,
            R.drawable.memorial,
            R.drawable.july_fourth,
            R.drawable.labor,
            R.drawable.halloweeen,
            R.drawable.veterans,
            R.drawable.thanksgiving,
            R.drawable.christmas,
            R.drawable.birthday,
    };

    /**
     * Index i names the event whose icon is eventIcons[i]. There is one name fewer than icons
     * because the final icon is reserved for birthdays and has no name, and earlier entries win
     * when several match.
     */
    private String [] eventNames = new String[]{
            "New Year's Day",
            "Martin Luther King Jr. Day",
            "Presidents' Day",
            "April 1",
            "Memorial Day",
            "Independence Day",
            "Labor Day",
            "Halloween",
            "Veterans Day",
            "Thanksgiving Day",
            "Christmas Day",
    };

    /**
     * Creates the shared instance on the first call and returns it afterwards.
     */
    public static SpecialEventManager getInstance() {
        if (instance == null) {
            instance = new SpecialEventManager();
        }

        return instance;
    }

    /**
     * Compares the start of dob with today in two US formats, padded and unpadded. On March 5 the
     * prefixes are 03/05/ and 3/5/, so both 03/05/1990 and 3/5/1990 match. A dob shorter than the
     * padded prefix throws in substring; that is caught and yields null, as do a null or empty dob
     * and no match.
     */
    public SpecialEvent isBirthday(String dob) {

        try {
            // A profile without its optional extra field has no date of birth.
            if (dob != null && !dob.isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/", Locale.US);
                SimpleDateFormat format2 = new SimpleDateFormat("M/d/", Locale.US);
                String currentDate = format.format(new Date());
                String currentDate2 = format2.format(new Date());
                String stringSubset = dob.substring(0, currentDate.length());
                String stringSubset2 = dob.substring(0, currentDate2.length());

                if (currentDate.equals(stringSubset) || currentDate2.equals(stringSubset2)) {
                    SpecialEvent object = new SpecialEvent();
                    object.setResId(eventIcons[eventIcons.length - 1]);
                    return object;
                }
            }
        }
        catch (StringIndexOutOfBoundsException e) {
            Log.e(tag, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Today is formatted as full month name and day in the default locale, e.g. April 1, which
     * only the April 1 entry can match directly. The other names match only through calendar
     * holiday titles read for today.
     */
    public SpecialEvent isSpecialEvent(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("MMMM d");
        String currentEvent = format.format(new Date());

        ArrayList<String> holidays = readCalendarEvents(context);

        // the first event matching today's date or a calendar holiday wins
        for (int i = 0; i < eventNames.length; i++) {
            boolean hasEvent = eventNames[i].equals(currentEvent);
            // The inner loop stops as soon as a title matches.
            for (int k = 0; !hasEvent && k < holidays.size(); k++) {
                hasEvent = eventNames[i].equals(holidays.get(k));
            }

            if (hasEvent) {
                SpecialEvent specialEvent = new SpecialEvent();
                specialEvent.setResId(eventIcons[i]);
                return specialEvent;
            }
        }

        return null;
    }

    /**
     * Returns the titles of today's events from calendars named Holidays in United States, or an
     * empty list. Any exception, such as a missing calendar permission or a null cursor, is logged
     * and the titles gathered so far are returned. The cursor is closed in every case.
     */
    public ArrayList<String> readCalendarEvents(Context context)
    {
        ArrayList<String> eventsArray = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            Calendar beginTime = Calendar.getInstance();
            beginTime.setTime(new java.util.Date());
            // Switching to GMT before setting the fields makes the window run from midnight to
            // 23:59:59 of the current GMT date, not the local date.
            beginTime.setTimeZone(TimeZone.getTimeZone("GMT"));
            beginTime.set(Calendar.MILLISECOND, 0);
            beginTime.set(Calendar.HOUR_OF_DAY, 0);
            beginTime.set(Calendar.MINUTE, 0);
            beginTime.set(Calendar.SECOND, 0);
            long startMillis = beginTime.getTimeInMillis();
            beginTime.set(Calendar.HOUR_OF_DAY, 23);
            beginTime.set(Calendar.MINUTE, 59);
            beginTime.set(Calendar.SECOND, 59);
            long endMillis = beginTime.getTimeInMillis();

            String[] selArgs = new String[] { Long.toString(startMillis), Long.toString(endMillis) };

            // The selection tests only event start times, so an event that began before the window
            // and runs into today is not returned.
            cursor = context.getContentResolver().query(
                    Uri.parse("content://com.android.calendar/events"),
                    new String[] { "calendar_id", "calendar_displayName", "title" },
                    "dtstart >= ? AND dtstart<= ?", selArgs, null);
            cursor.moveToFirst();
            int count = cursor.getCount();
            String[] CalNames = new String[count];
            for (int i = 0; i < count; i++)
            {
                // Column 1 is the calendar display name and column 2 the title, following the
                // projection order.
                if (cursor.getString(1).equals("Holidays in United States"))
                {
                    eventsArray.add(cursor.getString(2));
                }

                cursor.moveToNext();
            }
        }
        catch (Exception e)
        {
            Log.e(tag, e.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return eventsArray;
    }

}
