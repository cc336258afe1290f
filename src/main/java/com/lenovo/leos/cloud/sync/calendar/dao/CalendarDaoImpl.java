/*
 * Maps rows of the Android calendar provider to and from Calendar, Event, Reminder and Attendee
 * value objects through one ContentResolver. Reads first work out column positions for each cursor
 * and then build one object per row. Each Event that is read also runs two child queries, for its
 * reminders and its attendees, and looks up a sid in a private database keyed by the user name
 * captured at construction. Writes check required fields, turn objects into ContentValues holding
 * only their non-null fields, and insert or update through the provider, writing child rows after
 * the parent id is known. Most failures are logged and become null, 0 or a skipped row, while
 * validation failures and event insert failures are thrown.
 */
package com.lenovo.leos.cloud.sync.calendar.dao;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import com.lenovo.leos.cloud.sync.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.exception.FieldNotFoundException;
import com.lenovo.leos.cloud.sync.calendar.exception.SyncAccountNotFoundException;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 日历CURD实现, 包括插入,查询,删除,更新
 *
 */
public class CalendarDaoImpl implements CalendarDao {

    /**
     * Log tag used by every catch block in this class.
     */
    private static final String TAG = "CalendarDaoImpl";

    /**
     * Kept for the account manager, the private database lookup and the user name; the resolver
     * below is taken from it once.
     */
    private Context mContext;

    /**
     * Single resolver shared by all queries, inserts, updates and deletes in this class.
     */
    private ContentResolver cr;

    /**
     * Base provider URIs for the four tables. Calendar inserts decorate calendarUri with account
     * query parameters; the other tables are written through these URIs unchanged.
     */
    private Uri calendarUri = Calendars.CONTENT_URI;

    private Uri eventUri = Events.CONTENT_URI;

    private Uri reminderUri = Reminders.CONTENT_URI;

    private Uri attendeeUri = Attendees.CONTENT_URI;

    /**
     * Read once at construction and never refreshed. buildOneEvent passes it with each event id to
     * fetch the event's sid, so a change of user needs a new instance.
     */
    private String mUserName;


    /**
     * Number of slots each calculate*Index method fills. Each count must equal the number of
     * assignments in its method, since the arrays are sized from it. A cursor with fewer columns
     * than this gets no index at all: a calendar cursor with 10 columns gives a null index and an
     * empty result.
     */
    private static final int CALENDERS_COLUMN_COUNT = 11;
    private static final int EVENTS_COLUMN_COUNT = 27;
    private static final int REMINDERS_COLUMN_COUNT = 4;
    private static final int ATTENDEES_COLUMN_COUNT = 7;

    /**
     * Takes the resolver and user name at once, so the context must already be usable when the
     * object is built.
     */
    public CalendarDaoImpl(Context context) {
        this.mContext = context;
        cr = mContext.getContentResolver();
        mUserName = Utility.getUserName(mContext);
    }

    /**
     * Reads every row of the calendars table with all columns. The list is empty when no rows
     * exist or the cursor has too few columns. If the query or parsing throws, the error is logged
     * and null is returned instead, so callers must handle both an empty list and null.
     */
    @Override
    public List<Calendar> queryCalendars() {
        List<Calendar> lstCalendars = null;

        Cursor cursor = null;
        try {
            cursor = cr.query(calendarUri, null, null, null, null);
            lstCalendars = parseCalendarsFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lstCalendars;
    }

    /**
     * Same flow as queryCalendars, for all events. Each built event triggers its own reminder,
     * attendee and sid lookups, so the cost is roughly three extra queries per row. The cursor is
     * closed through closeCursor, which also swallows close errors.
     */
    @Override
    public List<Event> queryEvents() {
        List<Event> lstEvents = null;

        Cursor cursor = null;
        try {
            cursor = cr.query(eventUri, null, null, null, null);
            lstEvents = parseEventsFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return lstEvents;
    }

    /**
     * Filters by calendar id with a bound argument. The id is turned into text by concatenation,
     * so a null id becomes the text null in the selection.
     */
    @Override
    public List<Event> queryEventsByCalendarId(Long calendarId) {
        List<Event> lstEvents = null;
        String selection = Events.CALENDAR_ID + " = ?";
        String[] selectionArgs = new String[] { calendarId + "" };
        Cursor cursor = null;
        try {
            cursor = cr.query(eventUri, null, selection, selectionArgs, null);
            lstEvents = parseEventsFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lstEvents;
    }

    /**
     * Uses the framework helper Reminders.query to select the reminders of one event; the null
     * projection asks for all columns. Errors are logged and give null, which buildOneEvent stores
     * as it is.
     */
    private List<Reminder> queryRemindersByEventId(Long eventId) {
        List<Reminder> lstReminders = null;
        Cursor cursor = null;

        try {
            cursor = Reminders.query(cr, eventId, null);
            lstReminders = parseRemindersFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lstReminders;
    }

    /**
     * Mirror of queryRemindersByEventId for the attendees table, built with Attendees.query.
     */
    private List<Attendee> queryAttendeesByEventId(Long eventId) {
        List<Attendee> lstAttendees = null;

        Cursor cursor = null;
        try {
            cursor = Attendees.query(cr, eventId, null);
            lstAttendees = parseAttendeesFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lstAttendees;
    }

    /**
     * The index is computed before the first move. The loop advances the cursor first and stops at
     * once when the index is null, so a short cursor produces an empty list rather than an error.
     * The caller owns the cursor and closes it.
     */
    private List<Calendar> parseCalendarsFromCursor(Cursor cursor) {
        List<Calendar> lstCalendars = new ArrayList<Calendar>();
        Integer[] calendarIndex = calculateCalendarIndex(cursor,CALENDERS_COLUMN_COUNT);
        while (cursor.moveToNext() && calendarIndex != null) {
            Calendar calendar = buildOneCalendar(cursor, calendarIndex);
            lstCalendars.add(calendar);
        }
        return lstCalendars;
    }

    /**
     * Same pattern as parseCalendarsFromCursor. The cursor must stay open through the loop because
     * buildOneEvent reads the current row before it runs its own nested queries.
     */
    private List<Event> parseEventsFromCursor(Cursor cursor) {
        List<Event> lstEvents = new ArrayList<Event>();
        Integer[] eventsIndex = calculateEventIndex(cursor,EVENTS_COLUMN_COUNT);
        while (cursor.moveToNext() && eventsIndex != null) {
            Event event = buildOneEvent(cursor, eventsIndex);
            lstEvents.add(event);
        }
        return lstEvents;
    }

    /**
     * Same pattern for reminder rows, using the four slots from calculateReminderIndex.
     */
    private List<Reminder> parseRemindersFromCursor(Cursor cursor) {
        List<Reminder> lstReminders = new ArrayList<Reminder>();
        Integer[] reminderIndex = calculateReminderIndex(cursor,REMINDERS_COLUMN_COUNT);
        while (cursor.moveToNext() && reminderIndex != null) {
            Reminder reminder = buildOneReminder(cursor, reminderIndex);
            lstReminders.add(reminder);
        }
        return lstReminders;
    }

    /**
     * Same pattern for attendee rows. Building the index before creating the list makes no
     * difference to the result.
     */
    private List<Attendee> parseAttendeesFromCursor(Cursor cursor) {
        Integer[] attendeesIndex = calculateAttendeeIndex(cursor,ATTENDEES_COLUMN_COUNT);
        List<Attendee> lstAttendees = new ArrayList<Attendee>();
        while (cursor.moveToNext() && attendeesIndex != null) {
            Attendee attendee = buildOneAttendee(cursor, attendeesIndex);
            lstAttendees.add(attendee);
        }
        return lstAttendees;
    }

    /**
     * Maps logical slots to cursor column positions by column name, so the result does not depend
     * on the provider's column order. The only guard is the column count: with fewer columns than
     * columeCount it returns null. Otherwise every slot is filled from getColumnIndex. The slot
     * order here must match the reads in buildOneCalendar.
     */
    private Integer[] calculateCalendarIndex(Cursor cursor,Integer columeCount) {
        int colume_Count = columeCount.intValue();
        Integer[] index = null;
        if(cursor.getColumnCount()>=colume_Count){
            index = new Integer[colume_Count];
            index[0] = cursor.getColumnIndex(Calendars._ID);
            index[1] = cursor.getColumnIndex(Calendars.NAME);
            index[2] = cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME);
            index[3] = cursor.getColumnIndex(Calendars.ACCOUNT_NAME);
            index[4] = cursor.getColumnIndex(Calendars.ACCOUNT_TYPE);
            index[5] = cursor.getColumnIndex(Calendars.CALENDAR_COLOR);
            index[6] = cursor.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL);
            index[7] = cursor.getColumnIndex(Calendars.OWNER_ACCOUNT);
            index[8] = cursor.getColumnIndex(Calendars.VISIBLE);
            index[9] = cursor.getColumnIndex(Calendars.MAX_REMINDERS);
            index[10] = cursor.getColumnIndex(Calendars.CALENDAR_TIME_ZONE);
        }
        return index;
    }

    /**
     * Twenty-seven slots, numbered in the trailing comments. The same numbers are used in
     * buildOneEvent, so adding a column means shifting both methods and EVENTS_COLUMN_COUNT
     * together.
     */
    private Integer[] calculateEventIndex(Cursor cursor,Integer columeCount) {
        int colume_Count = columeCount.intValue();
        Integer[] index = null;
        if(cursor.getColumnCount()>=colume_Count){
            index = new Integer[colume_Count];
            index[0] = cursor.getColumnIndex(Events._ID);// 0
            index[1] = cursor.getColumnIndex(Events.CALENDAR_ID);// 1
            index[2] = cursor.getColumnIndex(Events.TITLE);// 2
            index[3] = cursor.getColumnIndex(Events.EVENT_LOCATION);// 3
            index[4] = cursor.getColumnIndex(Events.DESCRIPTION);// 4
            index[5] = cursor.getColumnIndex(Events.ORGANIZER);// 5
            index[6] = cursor.getColumnIndex(Events.EVENT_COLOR);// 6
            index[7] = cursor.getColumnIndex(Events.DTSTART);// 7
            index[8] = cursor.getColumnIndex(Events.DTEND);// 8
            index[9] = cursor.getColumnIndex(Events.EVENT_TIMEZONE);// 9
            index[10] = cursor.getColumnIndex(Events.EVENT_END_TIMEZONE);// 10
            index[11] = cursor.getColumnIndex(Events.DURATION);// 11
            index[12] = cursor.getColumnIndex(Events.ALL_DAY);// 12
            index[13] = cursor.getColumnIndex(Events.RRULE);// 13
            index[14] = cursor.getColumnIndex(Events.RDATE);// 14
            index[15] = cursor.getColumnIndex(Events.EXRULE);// 15
            index[16] = cursor.getColumnIndex(Events.EXDATE);// 16
            index[17] = cursor.getColumnIndex(Events.ORIGINAL_ID);// 17
            index[18] = cursor.getColumnIndex(Events.ORIGINAL_SYNC_ID);// 18
            index[19] = cursor.getColumnIndex(Events.ORIGINAL_INSTANCE_TIME);// 19
            index[20] = cursor.getColumnIndex(Events.ORIGINAL_ALL_DAY);// 20
            index[21] = cursor.getColumnIndex(Events.ACCESS_LEVEL);// 21
            index[22] = cursor.getColumnIndex(Events.AVAILABILITY);// 22
            index[23] = cursor.getColumnIndex(Events.GUESTS_CAN_MODIFY);// 23
            index[24] = cursor.getColumnIndex(Events.GUESTS_CAN_INVITE_OTHERS);// 24
            index[25] = cursor.getColumnIndex(Events.GUESTS_CAN_SEE_GUESTS);// 25
            index[26] = cursor.getColumnIndex(Events.STATUS);// 26
        }
        return index;
    }

    /**
     * Four slots, read in the same order by buildOneReminder.
     */
    private Integer[] calculateReminderIndex(Cursor cursor,Integer columeCount) {
        int colume_Count = columeCount.intValue();
        Integer[] index = null;
        if(cursor.getColumnCount()>=colume_Count){
            index = new Integer[colume_Count];
            index[0] = cursor.getColumnIndex(Reminders._ID);
            index[1] = cursor.getColumnIndex(Reminders.EVENT_ID);
            index[2] = cursor.getColumnIndex(Reminders.MINUTES);
            index[3] = cursor.getColumnIndex(Reminders.METHOD);
        }
        return index;
    }

    /**
     * Seven slots, read in the same order by buildOneAttendee.
     */
    private Integer[] calculateAttendeeIndex(Cursor cursor,Integer columeCount) {
        int colume_Count = columeCount.intValue();
        Integer[] index = null;
        if(cursor.getColumnCount()>=colume_Count){
            index = new Integer[colume_Count];
            index[0] = cursor.getColumnIndex(Attendees._ID);
            index[1] = cursor.getColumnIndex(Attendees.EVENT_ID);
            index[2] = cursor.getColumnIndex(Attendees.ATTENDEE_NAME);
            index[3] = cursor.getColumnIndex(Attendees.ATTENDEE_EMAIL);
            index[4] = cursor.getColumnIndex(Attendees.ATTENDEE_STATUS);
            index[5] = cursor.getColumnIndex(Attendees.ATTENDEE_TYPE);
            index[6] = cursor.getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP);
        }
        return index;
    }

    /**
     * Copies the current row into a new Calendar using the slots from calculateCalendarIndex. It
     * does not move the cursor, so the caller controls iteration.
     */
    private Calendar buildOneCalendar(Cursor cursor, Integer[] index) {
        Calendar calendar = new Calendar();
        calendar.set_id(cursor.getLong(index[0]));
        calendar.setName(cursor.getString(index[1]));
        calendar.setDisplayName(cursor.getString(index[2]));
        calendar.setAccountName(cursor.getString(index[3]));
        calendar.setAccountType(cursor.getString(index[4]));
        calendar.setCalendarColor(cursor.getInt(index[5]));
        calendar.setCalendarAccessLevel(cursor.getInt(index[6]));
        calendar.setOwnerAccount(cursor.getString(index[7]));
        calendar.setVisible(cursor.getInt(index[8]));
        calendar.setMaxReminder(cursor.getInt(index[9]));
        calendar.setCalendarTimezone(cursor.getString(index[10]));
        return calendar;
    }

    /**
     * Copies the current row, then fills reminders and attendees with two more queries and sets
     * the sid from the private database. All three lookups use the id read from slot 0, so that
     * slot must be set first. The reminder or attendee list is null if its query failed.
     */
    private Event buildOneEvent(Cursor cursor, Integer[] index) {
        Event event = new Event();
        event.set_id(cursor.getLong(index[0]));// 0
        event.setCalendarId(cursor.getLong(index[1]));// 1
        event.setTitle(cursor.getString(index[2]));// 2
        event.setEventLocation(cursor.getString(index[3]));// 3
        event.setDescription(cursor.getString(index[4]));// 4
        event.setOrganizer(cursor.getString(index[5]));// 5
        event.setEventColor(cursor.getInt(index[6]));// 6
        event.setDtStart(cursor.getLong(index[7]));// 7
        event.setDtEnd(cursor.getLong(index[8]));// 8
        event.setEventTimezone(cursor.getString(index[9]));// 9
        event.setEventEndTimezone(cursor.getString(index[10]));// 10
        event.setDuration(cursor.getString(index[11]));// 11
        event.setAllDay(cursor.getInt(index[12]));// 12
        event.setrRule(cursor.getString(index[13]));// 13
        event.setrDate(cursor.getString(index[14]));// 14
        event.setExRule(cursor.getString(index[15]));// 15
        event.setExDate(cursor.getString(index[16]));// 16
        event.setOriginalId(cursor.getString(index[17]));// 17
        event.setOriginalSyncId(cursor.getString(index[18]));// 18
        event.setOriginalInstanceTime(cursor.getString(index[19]));// 19
        event.setOriginalAllDay(cursor.getInt(index[20]));// 20
        event.setAccessLevel(cursor.getInt(index[21]));// 21
        event.setAvailability(cursor.getInt(index[22]));// 22
        event.setGuestsCanModify(cursor.getInt(index[23]));// 23
        event.setGuestsCanInviteOthers(cursor.getInt(index[24]));// 24
        event.setGuestsCanSeeGuests(cursor.getInt(index[25]));// 25
        event.setEventStatus(cursor.getInt(index[26]));// 26

        event.setReminders(queryRemindersByEventId(event.get_id()));
        event.setAttendees(queryAttendeesByEventId(event.get_id()));

        // The sid comes from a separate store keyed by the user name and the provider event id,
        // not from the provider row itself.
        Long sid = PrivateDBHelper.getEventSID(mContext, mUserName, event.get_id());
        event.setSid(sid);
        return event;
    }

    /**
     * Copies id, event id, minutes and method from the current reminder row without moving the
     * cursor.
     */
    private Reminder buildOneReminder(Cursor cursor, Integer[] index) {
        Reminder reminder = new Reminder();
        reminder.set_id(cursor.getLong(index[0]));
        reminder.setEventId(cursor.getLong(index[1]));
        reminder.setMinute(cursor.getInt(index[2]));
        reminder.setMethod(cursor.getInt(index[3]));
        return reminder;
    }

    /**
     * Copies the seven attendee slots from the current row without moving the cursor.
     */
    private Attendee buildOneAttendee(Cursor cursor, Integer[] index) {
        Attendee attendee = new Attendee();
        attendee.set_id(cursor.getLong(index[0]));
        attendee.setEventId(cursor.getLong(index[1]));
        attendee.setAttendeeName(cursor.getString(index[2]));
        attendee.setAttendeeEmail(cursor.getString(index[3]));
        attendee.setAttendeeStatus(cursor.getInt(index[4]));
        attendee.setAttendeeType(cursor.getInt(index[5]));
        attendee.setAttendeeRelationship(cursor.getInt(index[6]));
        return attendee;
    }

    /**
     * Creates a calendar owned by a fixed local account on SDK 16 and above, or by the first
     * device account below that. Either way it overwrites the account fields the caller set. The
     * name is forced to the display name, and the colour and access level to fixed constants,
     * before validation. Returns the new row id, or 0 when validation or the insert fails, because
     * both errors are logged here and the uri stays null.
     */
    @Override
    public Long insertCalendar(Calendar calendar) throws Exception {
        Uri uri = null;
        Uri curCalUri = null;

        // 无论用户是否开启了同步，SDK 16 及以上都使用本地帐号，不用加同步帐号
        int sdkVersionCode = checkBuildVersion();
        // Below 16 a device account is required. When none is present,
        // SyncAccountNotFoundException is thrown to the caller rather than logged.
        if (sdkVersionCode >= 16) {
            curCalUri = buildLocalCalendarUri(calendarUri);
            calendar.setAccountName("lesync_local_name");
            calendar.setAccountType("LOCAL");
            calendar.setOwnerAccount("lesync_local_name");
        } else {
            Account account = getAccount();
            if (account == null) {
                throw new SyncAccountNotFoundException("未设置同步账号");
            } else {
                curCalUri = buildSyncAccountCalendarUri(calendarUri, account);
                calendar.setAccountName(account.name);
                calendar.setAccountType(account.type);
                calendar.setOwnerAccount(account.name);
            }
        }

        // Because of these overrides and the account fields set above, checkCalendarField can then
        // fail only when the display name is null. That case fails first on the name check.
        calendar.setName(calendar.getDisplayName());
        calendar.setCalendarColor(-7829368);
        calendar.setCalendarAccessLevel(700);

        // Validation sits inside the try, so a FieldNotFoundException is logged and swallowed here
        // and the method returns 0.
        try {
            checkField(calendar);
            uri = cr.insert(curCalUri, createCalendarContentValues(calendar));
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        // The insert returns a URI naming the new row, and querying it back yields its _ID. With a
        // null uri the lookup fails and gives 0.
        return getNewCalendarIdFormCursor(uri);
    }

    /**
     * Puts only non-null fields, so absent fields are left to provider defaults on insert and left
     * unchanged on update. The calendar _id is never written: the provider assigns it on insert,
     * and updateCalendar targets the row through the URI.
     */
    private ContentValues createCalendarContentValues(Calendar calendar) {
        ContentValues values = new ContentValues();
        if (calendar.getName() != null) {
            values.put(Calendars.NAME, calendar.getName());
        }
        if (calendar.getDisplayName() != null) {
            values.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.getDisplayName());
        }
        if (calendar.getAccountName() != null) {
            values.put(Calendars.ACCOUNT_NAME, calendar.getAccountName());
        }
        if (calendar.getAccountType() != null) {
            values.put(Calendars.ACCOUNT_TYPE, calendar.getAccountType());
        }
        if (calendar.getCalendarColor() != null) {
            values.put(Calendars.CALENDAR_COLOR, calendar.getCalendarColor());
        }
        if (calendar.getCalendarAccessLevel() != null) {
            values.put(Calendars.CALENDAR_ACCESS_LEVEL, calendar.getCalendarAccessLevel());
        }
        if (calendar.getOwnerAccount() != null) {
            values.put(Calendars.OWNER_ACCOUNT, calendar.getOwnerAccount());
        }
        if (calendar.getVisible() != null) {
            values.put(Calendars.VISIBLE, calendar.getVisible());
        }
        if (calendar.getMaxReminder() != null) {
            values.put(Calendars.MAX_REMINDERS, calendar.getMaxReminder());
        }
        if (calendar.getCalendarTimezone() != null) {
            values.put(Calendars.CALENDAR_TIME_ZONE, calendar.getCalendarTimezone());
        }
        return values;
    }

    /**
     * Queries the given row URI and returns the _ID of its first row. A null URI, an empty cursor
     * or any error gives 0, which callers treat as failure.
     */
    private Long getNewCalendarIdFormCursor(Uri calendarUri) {
        Cursor cursor = null;
        try {
            cursor = cr.query(calendarUri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex(Calendars._ID));
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return 0l;
    }

    /**
     * Inserts in list order. The first event that throws stops the loop, so earlier events stay
     * inserted and later ones are not attempted.
     */
    @Override
    public void insertEvents(List<Event> lstEvents) throws Exception {
        for (Event event : lstEvents) {
            insertEvent(event);
        }
    }

    /**
     * Validates first, outside the try, so a missing required field is thrown before the provider
     * is touched. Reminders and attendees are added only once the parent id exists, because each
     * child row carries it as EVENT_ID. Errors inside the try are logged and rethrown, although
     * each child insert swallows its own errors.
     */
    @Override
    public Long insertEvent(Event event) throws Exception {
        Uri uri = null;
        Long newEventId = 0l;

        // 检查一下字段
        checkField(event);
        try {
            uri = cr.insert(eventUri, createEventContentValues(event));
            newEventId = getNewEventIdFromCursor(uri);

            // Set before the zero check, so on failure the event object holds 0 as its id.
            event.set_id(newEventId);
            if (newEventId == 0) {
                throw new Exception("insert event failed: " + uri);
            }

            List<Reminder> lstReminders = event.getReminders();
            List<Attendee> lstAttendees = event.getAttendees();

            if (lstReminders != null && lstReminders.size() > 0) {
                insertReminders(newEventId, event.getReminders());
            }
            if (lstAttendees != null && lstAttendees.size() > 0) {
                insertAttendees(newEventId, event.getAttendees());
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            throw e;
        }
        return newEventId;
    }

    /**
     * Same non-null-only rule as createCalendarContentValues. _id, sid, reminders and attendees
     * are not written to the event row. An event with only calendarId, dtStart, dtEnd and
     * eventTimezone set yields four values.
     */
    private ContentValues createEventContentValues(Event event) {
        ContentValues values = new ContentValues();
        if (event.getCalendarId() != null) {
            values.put(Events.CALENDAR_ID, event.getCalendarId());
        }
        if (event.getTitle() != null) {
            values.put(Events.TITLE, event.getTitle());
        }
        if (event.getEventLocation() != null) {
            values.put(Events.EVENT_LOCATION, event.getEventLocation());
        }
        if (event.getDescription() != null) {
            values.put(Events.DESCRIPTION, event.getDescription());
        }
        if (event.getOrganizer() != null) {
            values.put(Events.ORGANIZER, event.getOrganizer());
        }
        if (event.getEventColor() != null) {
            values.put(Events.EVENT_COLOR, event.getEventColor());
        }
        if (event.getDtStart() != null) {
            values.put(Events.DTSTART, event.getDtStart());
        }
        if (event.getDtEnd() != null) {
            values.put(Events.DTEND, event.getDtEnd());
        }
        if (event.getEventTimezone() != null) {
            values.put(Events.EVENT_TIMEZONE, event.getEventTimezone());
        }
        if (event.getEventEndTimezone() != null) {
            values.put(Events.EVENT_END_TIMEZONE, event.getEventEndTimezone());
        }
        if (event.getDuration() != null) {
            values.put(Events.DURATION, event.getDuration());
        }
        if (event.getAllDay() != null) {
            values.put(Events.ALL_DAY, event.getAllDay());
        }
        if (event.getrRule() != null) {
            values.put(Events.RRULE, event.getrRule());
        }
        if (event.getrDate() != null) {
            values.put(Events.RDATE, event.getrDate());
        }
        if (event.getExRule() != null) {
            values.put(Events.EXRULE, event.getExRule());
        }
        if (event.getExDate() != null) {
            values.put(Events.EXDATE, event.getExDate());
        }
        if (event.getOriginalId() != null) {
            values.put(Events.ORIGINAL_ID, event.getOriginalId());
        }
        if (event.getOriginalSyncId() != null) {
            values.put(Events.ORIGINAL_SYNC_ID, event.getOriginalSyncId());
        }
        if (event.getOriginalInstanceTime() != null) {
            values.put(Events.ORIGINAL_INSTANCE_TIME, event.getOriginalInstanceTime());
        }
        if (event.getOriginalAllDay() != null) {
            values.put(Events.ORIGINAL_ALL_DAY, event.getOriginalAllDay());
        }
        if (event.getAccessLevel() != null) {
            values.put(Events.ACCESS_LEVEL, event.getAccessLevel());
        }
        if (event.getAvailability() != null) {
            values.put(Events.AVAILABILITY, event.getAvailability());
        }
        if (event.getGuestsCanModify() != null) {
            values.put(Events.GUESTS_CAN_MODIFY, event.getGuestsCanModify());
        }
        if (event.getGuestsCanInviteOthers() != null) {
            values.put(Events.GUESTS_CAN_INVITE_OTHERS, event.getGuestsCanInviteOthers());
        }
        if (event.getGuestsCanSeeGuests() != null) {
            values.put(Events.GUESTS_CAN_SEE_GUESTS, event.getGuestsCanSeeGuests());
        }
        if (event.getEventStatus() != null) {
            values.put(Events.STATUS, event.getEventStatus());
        }
        return values;
    }

    /**
     * Same lookup as getNewCalendarIdFormCursor, reading the events _ID column instead.
     */
    private Long getNewEventIdFromCursor(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex(Events._ID));
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return 0l;
    }

    /**
     * One insert per reminder. A failing reminder is logged inside insertReminder and the rest are
     * still inserted.
     */
    private void insertReminders(Long eventId, List<Reminder> lstReminders) {
        for (Reminder reminder : lstReminders) {
            insertReminder(eventId, reminder);
        }
    }

    private void insertReminder(Long eventId, Reminder reminder) {
        try {
            cr.insert(reminderUri, createReminderContentValues(eventId, reminder));
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Builds the shared fields first and then adds EVENT_ID. This lets updateReminder reuse the
     * base builder, putting the event id in its where clause instead.
     */
    private ContentValues createReminderContentValues(Long eventId, Reminder reminder) {
        ContentValues values = createReminderContentValues(reminder);
        values.put(Reminders.EVENT_ID, eventId);
        return values;
    }

    /**
     * Holds only MINUTES and METHOD, each when set; a reminder with both null gives empty values.
     */
    private ContentValues createReminderContentValues(Reminder reminder) {
        ContentValues values = new ContentValues();
        if (reminder.getMinute() != null) {
            values.put(Reminders.MINUTES, reminder.getMinute());
        }
        if (reminder.getMethod() != null) {
            values.put(Reminders.METHOD, reminder.getMethod());
        }
        return values;
    }

    /**
     * Same per-row, keep-going behaviour as insertReminders.
     */
    private void insertAttendees(Long eventId, List<Attendee> lstAttendees) {
        for (Attendee attendee : lstAttendees) {
            insertAttend(eventId, attendee);
        }
    }

    private void insertAttend(Long eventId, Attendee attendee) {
        try {
            cr.insert(attendeeUri, createAttendeeContentValues(eventId, attendee));
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Attendee counterpart of the reminder overload: shared fields first, then the EVENT_ID link.
     */
    private ContentValues createAttendeeContentValues(Long eventId, Attendee attendee) {
        ContentValues values = createAttendeeContentValues(attendee);
        values.put(Attendees.EVENT_ID, eventId);
        return values;
    }

    /**
     * Writes name, email, status, type and relationship, each only when set. The event link is
     * added by the overload above.
     */
    private ContentValues createAttendeeContentValues(Attendee attendee) {
        ContentValues values = new ContentValues();
        if (attendee.getAttendeeName() != null) {
            values.put(Attendees.ATTENDEE_NAME, attendee.getAttendeeName());
        }
        if (attendee.getAttendeeEmail() != null) {
            values.put(Attendees.ATTENDEE_EMAIL, attendee.getAttendeeEmail());
        }
        if (attendee.getAttendeeStatus() != null) {
            values.put(Attendees.ATTENDEE_STATUS, attendee.getAttendeeStatus());
        }
        if (attendee.getAttendeeType() != null) {
            values.put(Attendees.ATTENDEE_TYPE, attendee.getAttendeeType());
        }
        if (attendee.getAttendeeRelationship() != null) {
            values.put(Attendees.ATTENDEE_RELATIONSHIP, attendee.getAttendeeRelationship());
        }
        return values;
    }

    /**
     * Looks up one calendar by _id with a bound argument. Returns null when no row matches or on
     * error. String.valueOf turns a null id into the text null.
     */
    @Override
    public Calendar queryCalendarById(Long _id) {
        Calendar calendar = null;
        String selection = Calendars._ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(_id) };
        Cursor cursor = null;
        try {
            cursor = cr.query(calendarUri, null, selection, selectionArgs, null);
            calendar = parseCalendarFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return calendar;
    }

    /**
     * Moves to the first row before computing the index, unlike the list parsers. Only that first
     * row is read, and a null or empty cursor gives null.
     */
    private Calendar parseCalendarFromCursor(Cursor cursor) {
        Calendar calendar = null;
        if (cursor != null && cursor.moveToNext()) {
            Integer[] index = calculateCalendarIndex(cursor,CALENDERS_COLUMN_COUNT);
            calendar = buildOneCalendar(cursor, index);
        }
        return calendar;
    }

    /**
     * Like queryCalendarById but for events. The returned event also carries its reminders,
     * attendees and sid from buildOneEvent.
     */
    @Override
    public Event queryEventById(Long _id) {
        Event event = null;
        String selection = Events._ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(_id) };
        Cursor cursor = null;
        try {
            cursor = cr.query(eventUri, null, selection, selectionArgs, null);
            event = parseEventFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return event;
    }

    /**
     * Reads only the first event row, with its child lookups; returns null for a null or empty
     * cursor.
     */
    private Event parseEventFromCursor(Cursor cursor) {
        Event event = null;
        if (cursor != null && cursor.moveToNext()) {
            Integer[] index = calculateEventIndex(cursor,EVENTS_COLUMN_COUNT);
            event = buildOneEvent(cursor, index);
        }
        return event;
    }

    /**
     * Deletes through a selection on the base calendars URI, without the sync-adapter parameters
     * used at insert. Errors are logged and not reported, so the caller cannot tell whether a row
     * was removed.
     */
    @Override
    public void deleteCalendarById(Long _id) {
        String where = Calendars._ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(_id) };
        try {
            cr.delete(calendarUri, where, selectionArgs);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Deletes through the row URI built from the id. A null id fails unboxing inside the try and
     * is only logged.
     */
    @Override
    public void deleteEventById(Long _id) {
        try {
            Uri deleteUri = ContentUris.withAppendedId(
                    Events.CONTENT_URI, _id);
            cr.delete(deleteUri,null,null);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Writes every non-null field of the calendar to the row named by its _id. The value returned
     * is the number of rows changed, taken from ContentResolver.update, not a row id; it stays 0
     * when nothing matched or an error was logged.
     */
    @Override
    public Long updateCalendar(Calendar calendar) {
        long updateId = 0;
        ContentValues values = createCalendarContentValues(calendar);
        try {
            Uri updateUri = ContentUris.withAppendedId(
                    Calendars.CONTENT_URI, calendar.get_id());
            updateId = cr.update(updateUri, values, null, null);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        return updateId;
    }

    /**
     * Validates like insertEvent and throws on a missing field, then updates the event row by its
     * id and returns the number of rows changed. Child rows are replaced only when the new list is
     * non-empty, so a null or empty reminders list keeps the existing reminders. Provider errors
     * are logged, not thrown.
     */
    @Override
    public Long updateEvent(Event event) throws Exception {
        checkField(event);
        ContentValues values = createEventContentValues(event);
        long updateId = 0;
        try {
            Uri updateUri = ContentUris.withAppendedId(
                    Events.CONTENT_URI, event.get_id());
            updateId = cr.update(updateUri, values, null, null);

            List<Reminder> lstReminders = event.getReminders();
            List<Attendee> lstAttendees = event.getAttendees();
            if (lstReminders != null && lstReminders.size() > 0) {
                updateReminders(event);
            }
            if (lstAttendees != null && lstAttendees.size() > 0) {
                updateAttendees(event);
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        return updateId;
    }

    /**
     * Replaces rather than merges: every reminder of the event is deleted and the given list is
     * inserted again, so reminder ids change. If the delete throws, nothing is inserted.
     */
    private void updateReminders(Event event) {
        Long eventId = event.get_id();
        try {
            cr.delete(reminderUri, Reminders.EVENT_ID + " = ?", new String[] { eventId + "" });
            insertReminders(eventId, event.getReminders());
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Gives the same minutes and method to every reminder row of the event, since the where clause
     * matches on EVENT_ID alone.
     */
    public void updateReminder(Long eventId, Reminder reminder) {
        ContentValues values = createReminderContentValues(reminder);
        String where = Reminders.EVENT_ID + " = ?";
        String[] selectionArgs = new String[] { eventId + "" };
        try {
            cr.update(reminderUri, values, where, selectionArgs);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Same delete-then-insert replacement as updateReminders, for attendees.
     */
    private void updateAttendees(Event event) {
        Long eventId = event.get_id();
        try {
            cr.delete(attendeeUri, Attendees.EVENT_ID + " = ?", new String[] { eventId + "" });
            insertAttendees(eventId, event.getAttendees());
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Like updateReminder: every attendee row of the event receives the same values.
     */
    private void updateAttendee(Long evetId, Attendee attendee) {
        ContentValues values = createAttendeeContentValues(attendee);
        String where = Attendees.EVENT_ID + " = ?";
        String[] selectionArgs = new String[] { evetId + "" };
        try {
            cr.update(attendeeUri, values, where, selectionArgs);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Picks the check by runtime type; any other object passes unchecked.
     */
    private void checkField(Object obj) throws Exception {
        if (obj instanceof Calendar) {
            checkCalendarField(obj);
        } else if (obj instanceof Event) {
            checkEventField(obj);
        }
    }

    /**
     * Fields are checked in a fixed order, and the first missing one is thrown as
     * FieldNotFoundException.
     */
    private void checkCalendarField(Object obj) throws Exception {
        Calendar calendar = (Calendar) obj;
        if (calendar.getAccountName() == null) {
            throw new FieldNotFoundException("accountName is null!");
        }
        if (calendar.getAccountType() == null) {
            throw new FieldNotFoundException("AccountType is null");
        }
        if (calendar.getName() == null) {
            throw new FieldNotFoundException("Name is null");
        }
        if (calendar.getDisplayName() == null) {
            throw new FieldNotFoundException("displayname is null ");
        }
        if (calendar.getCalendarColor() == null) {
            throw new FieldNotFoundException("calendarcolor is null");
        }
        if (calendar.getCalendarAccessLevel() == null) {
            throw new FieldNotFoundException("calendarAccessLevel is null");
        }
        if (calendar.getOwnerAccount() == null) {
            throw new FieldNotFoundException("ownerAccount is null");
        }
    }

    /**
     * Start time, start timezone and calendar id are required in every case; the recurrence rule
     * then decides which end field is needed. An event with rRule set and dtEnd null passes as
     * long as duration is set.
     */
    private void checkEventField(Object obj) throws Exception {
        Event event = (Event) obj;
        if (event.getDtStart() == null) {
            throw new FieldNotFoundException("dtstart is null");
        }
        if (event.getEventTimezone() == null) {
            throw new FieldNotFoundException("eventTimeZone is null");
        }
        if (event.getCalendarId() == null) {
            throw new FieldNotFoundException("calendarId is null");
        }
        if (event.getrRule() == null) {
            // 非重复事件,判断结束时间字段
            if (event.getDtEnd() == null) {
                throw new FieldNotFoundException("dtend is null");
            }
        } else {
            // 意味着重复事件,这个字段不能没有
            if (event.getDuration() == null) {
                throw new FieldNotFoundException("duration is null");
            }
        }
    }

    /** 以同步的方式去构造Uri **/
    private Uri buildSyncAccountCalendarUri(Uri calendarUri, Account account) {
        // Marks the caller as a sync adapter and names the account. The calendar provider needs
        // these parameters for a calendar insert to be attributed to that account.
        return calendarUri
                .buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,
                        "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
    }

    /**
     * Same parameters as buildSyncAccountCalendarUri, but with the fixed local account name and
     * type that insertCalendar also stores in the calendar, so the URI and the row agree.
     */
    private Uri buildLocalCalendarUri(Uri calendarUri) {
        return calendarUri
                .buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,
                        "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "lesync_local_name")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL")
                .build();
    }

    /**
     * Returns the first account the AccountManager lists, of any type, or null when the device has
     * none.
     */
    public Account getAccount() {
        Account leSync = null;
        AccountManager am = AccountManager.get(mContext);
        Account[] accounts = am.getAccounts();
        if (accounts.length > 0) {
            leSync = accounts[0];
        }
        return leSync;
    }

    /**
     * Parses Build.VERSION.SDK into an int; insertCalendar compares the result with 16 to choose
     * the account path.
     */
    @Override
    public int checkBuildVersion() {
        String SDKVersion = Build.VERSION.SDK;
        int sdkVersionCode = Integer.parseInt(SDKVersion);
        return sdkVersionCode;
    }

    /**
     * Null-safe close that logs and swallows errors, so it can run in finally blocks without
     * replacing the main result.
     */
    private void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }
}
