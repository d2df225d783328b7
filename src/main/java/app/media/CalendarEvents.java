/*
 * Adds an event to the first calendar the Android calendar provider returns and attaches a
 * zero-minute alert reminder to it. addEvent first asks getCalendarId for a target calendar, then
 * inserts the event row, reads the new row id from the returned URI, and uses that id as event_id
 * for the reminder row. Any failed step returns -1 instead of an id: no calendar, a null insert
 * result, or an exception while adding the reminder.
 */
package app.media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.Calendar;

public class CalendarEvents {

    public static String CALENDARS_URI = "content://com.android.calendar/calendars";
    public static String EVENTS_URI = "content://com.android.calendar/events";
    public static String REMINDERS_URI = "content://com.android.calendar/reminders";

    public static Long addEvent(Context context, String title, long dateTime, String desc, boolean allDay) {
        // getCalendarId returns -1 when the query gives no cursor or no rows, so a negative id
        // means there is no calendar to write into.
        int calId = getCalendarId(context);
        if (calId < 0) {
            return Long.valueOf(-1);
        }
        ContentValues event = new ContentValues();
        event.put("title", title);
        event.put("calendar_id", calId);
        event.put("dtstart", dateTime);
        event.put("hasAlarm", 1);
        event.put("description", desc);
        event.put("allDay", allDay);
        // Uses the ID of the default time zone.
        event.put("eventTimezone", Calendar.getInstance().getTimeZone().getID());
        Uri newEvent = context.getContentResolver().insert(Uri.parse(EVENTS_URI), event);
        Log.i("----", "newEvent = " + newEvent);
        if (newEvent == null) {
            return Long.valueOf(-1);
        }
        // parseId reads the last path segment of the returned URI as the new row id, which the
        // reminder row then points at.
        long id = ContentUris.parseId(newEvent);
        ContentValues values = new ContentValues();
        values.put("event_id", id);
        // Zero minutes means the alert fires at dtstart itself.
        values.put("minutes", 0);
        values.put("method", CalendarContract.Reminders.METHOD_ALERT);
        try {
            Uri uri = context.getContentResolver().insert(Uri.parse(REMINDERS_URI), values);
            Log.i("----", "uri = " + uri);
            if (uri == null) {
                return Long.valueOf(-1);
            }
        } catch (Exception e) {
            return Long.valueOf(-1);
        }
        // If the reminder step returns -1 above, the event row that was already inserted stays in
        // the provider.
        return Long.valueOf(id);
    }

    public static int getCalendarId(Context context) {
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDARS_URI), null, null, null, null);
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }
        try {
            if (cursor.getCount() <= 0) {
                return -1;
            } else {
                // When there are several calendars, only the first row in the provider's order is
                // used.
                cursor.moveToFirst();
                int calId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                return calId;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
