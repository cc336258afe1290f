/*
 * Reads and writes calendars, events, reminders and attendees in the Android calendar provider
 * through one ContentResolver, and maps each row to or from the project's Calendar, Event,
 * Reminder and Attendee value objects. Reads run a query, resolve column positions once per
 * cursor, then build one object per row; building an event fires two further queries for its
 * reminders and attendees and looks up a sync id for the current user. Writes turn objects into
 * ContentValues that hold only the fields that are set, check required fields first, and write
 * child rows after the parent id is known. Updates replace an event's reminders and attendees by
 * deleting the old rows and inserting the new ones. Every cursor is closed in a finally block, and
 * most failures are logged and turned into null, zero or an empty result rather than thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.exception.FieldNotFoundException;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless apart from the resolver, context and user name captured at construction, so one
 * instance can serve many calls as long as the signed-in user does not change.
 */
public class CalendarDaoImpl implements CalendarDao{

    /**
     * Not read anywhere in the methods below.
     */
    public static final String ACCOUNT_NAME = "lesync_local_name";
    public static final String ACCOUNT_TYPE_LENOVO = "com.lenovo.lsf.account";
    public static final String ACCOUNT_TYPE_LOCAL = "LOCAL";
    public static final String DEFAULT_ACCOUNT_NAME = "PC Sync";
    private static final String TAG = "CalendarDaoImpl";
    /**
     * Each of the four counts matches the size of the index array built by the matching
     * calculate*Index method; a cursor with fewer columns than this yields no index array and so
     * no objects.
     */
    private static final int CALENDERS_COLUMN_COUNT = 11;
    private static final int EVENTS_COLUMN_COUNT = 29;
    private static final int REMINDERS_COLUMN_COUNT = 4;
    private static final int ATTENDEES_COLUMN_COUNT = 7;
    /**
     * The four base content URIs of the provider's tables; calendar inserts add sync-adapter query
     * parameters to calendarUri in buildCalendarUri.
     */
    private static Uri calendarUri = Calendars.CONTENT_URI;
    private static Uri eventUri = Events.CONTENT_URI;
    private static Uri reminderUri = Reminders.CONTENT_URI;
    private static Uri attendeeUri = Attendees.CONTENT_URI;
    private Context mContext;
    private ContentResolver cr;
    private String mUserName;
    
    /**
     * The user name is read once here, so sync ids looked up later in buildOneCalendar and
     * buildOneEvent are keyed by the user who was signed in when this object was made.
     */
    public CalendarDaoImpl(){
        mContext = ContextUtil.getContext();
        cr = mContext.getContentResolver();
        mUserName = LSFUtil.getUserName();
    }
    
    /**
     * dao api 查询所有Calendar
     */
    @Override
    public List<Calendar> queryCalendars() {
        // Matches both calendars stored only on the device and calendars owned by the signed-in
        // account type; calendars of other account types are never returned.
        String [] selectionArgs = {ACCOUNT_TYPE_LOCAL,ACCOUNT_TYPE_LENOVO};
        String  selection = Calendars.ACCOUNT_TYPE + " = ? or " + Calendars.ACCOUNT_TYPE + " = ?";//查询手机自身的账号类型和登陆主账号时的类型
        Cursor cursor = null;
        // Stays null when the provider returns no cursor or the query throws, so callers must tell
        // null (failure) apart from an empty list (no matching calendars).
        List<Calendar> calendars = null;
        try {
            cursor = cr.query(calendarUri, null, selection, selectionArgs, null);
            if(cursor != null){
                calendars = parseCalendarsFromCursor(cursor);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally{
            closeCursor(cursor);
        }
        return  calendars;
    }
    
    
    @Override
    public List<Event> queryEvents() {

        List<Event> events = null;
        Cursor cursor = null;
        try {
            // Filters on DELETED = 0 because events an app deletes are only flagged by the
            // provider, not removed, and flagged rows must not be synced again.
            cursor = cr.query(eventUri, null, Events.DELETED + " = 0 ", null  , null );
            // A null cursor makes the parser throw, which ends in the catch, so the method returns
            // null instead of an empty list.
            events = parseEventsFromCursor(cursor);
        } catch (Exception e) {
            LogUtil.e(e);
        }finally{
            closeCursor(cursor);
        }
        return events;
    }
    
    @Override
    public List<Event> queryEventsByCalendarId(Long calendarId) {

        // Both the calendar id and the deleted flag are bound as arguments; with calendarId 5 the
        // arguments become "5" and "0".
        String selection = Events.CALENDAR_ID +" = ? AND "+ Events.DELETED +" = ? ";
        String[] selectionArgs = { String.valueOf(calendarId),String.valueOf(0)};
        List<Event> events = null;
        Cursor cursor = null;
        try {
            cursor = cr.query(eventUri, null, selection, selectionArgs , null );
            events = parseEventsFromCursor(cursor);
        } catch (Exception e) {
            LogUtil.e(e);
        }finally{
            closeCursor(cursor);
        }
        return events;
    }
    
    /**
     * Reminders.query selects rows by event id; a null list comes back only when the query or
     * parsing fails.
     */
    private List<Reminder> queryRemindersByEventId(Long eventId) {
        
        List<Reminder> reminders = null;
        Cursor cursor = null;
        try {
            // The id is unboxed here, so a null eventId goes straight to the catch and yields
            // null.
            cursor = Reminders.query(cr, eventId, null);
            reminders = parseRemindersFromCursor(cursor);
        } catch (Exception e) {
            LogUtil.e(e);
        } finally{
            closeCursor(cursor);
        }
        return reminders;
    }

    /**
     * Works like queryRemindersByEventId but reads the attendees table.
     */
    private List<Attendee> queryAttendeesByEventId(Long eventId) {
 
        List<Attendee> attendees = null;
        Cursor cursor = null;
        try {
            cursor = Attendees.query(cr, eventId, null);
            attendees = parseAttendeesFromCursor(cursor);
        } catch (Exception e) {
            LogUtil.e(e);
        } finally{
            closeCursor(cursor);
        }
        return attendees;
    }
    
    /**
     * Column positions are resolved once and reused for every row; if the cursor has fewer columns
     * than expected the index array is null and the loop ends at once, giving an empty list.
     */
    private List<Calendar> parseCalendarsFromCursor(Cursor cursor){
        List<Calendar> calendars = new ArrayList<Calendar>();
        Integer[] columnIndexs = calculateCalendarIndex(cursor, CALENDERS_COLUMN_COUNT);
        Calendar calendar;
        // moveToNext is evaluated before the null check, so the cursor still advances once even
        // when no index array exists.
        while(cursor.moveToNext() && columnIndexs != null){
            calendar = buildOneCalendar(cursor, columnIndexs);
            calendars.add(calendar);
        }
        return calendars;
    }
    
    /**
     * Each row becomes a full Event, including its reminders, attendees and sync id, so reading N
     * events costs 2N extra provider queries while this cursor stays open.
     */
    private List<Event> parseEventsFromCursor(Cursor cursor){
        List<Event> events = new ArrayList<Event>();
        Integer[] columnIndexs = calculateEventIndex(cursor, EVENTS_COLUMN_COUNT);
        Event event;
        while(cursor.moveToNext() && columnIndexs != null){
            event = buildOneEvent(cursor, columnIndexs);
            events.add(event);
        }
        return events;
    }
    
    /**
     * Same pattern as parseCalendarsFromCursor, for the four reminder columns.
     */
    private List<Reminder> parseRemindersFromCursor(Cursor cursor){

        Integer[] columnIndexs = calculateReminderIndex(cursor, REMINDERS_COLUMN_COUNT);
        List<Reminder> reminders = new ArrayList<Reminder>();
        Reminder reminder;
        while(cursor.moveToNext() && columnIndexs != null){
            reminder = buildOneReminder(cursor, columnIndexs);
            reminders.add(reminder);
        }
        return reminders;
    }
    
    /**
     * Same pattern as parseCalendarsFromCursor, for the seven attendee columns.
     */
    private List<Attendee> parseAttendeesFromCursor(Cursor cursor){
        Integer[] columnIndexs = calculateAttendeeIndex(cursor, ATTENDEES_COLUMN_COUNT);
        List<Attendee> attendees = new ArrayList<Attendee>();
        Attendee attendee;
        while(cursor.moveToNext() && columnIndexs != null){
            attendee = buildOneAttendee(cursor, columnIndexs);
            attendees.add(attendee);
        }
        return attendees;
    }
    
    /**
     * The array is positional: buildOneCalendar reads slot 0 as the id, slot 1 as the name and so
     * on, so the order here and there must change together.
     */
    private Integer[] calculateCalendarIndex(Cursor cursor, Integer columnNums){
        Integer[] result = null;
        // Only the column count is compared; a name absent from the cursor still gets index -1
        // from getColumnIndex.
        if(cursor.getColumnCount() >= columnNums ){
            result = new Integer[columnNums];
            result[0] =  cursor.getColumnIndex(Calendars._ID);
            result[1] = cursor.getColumnIndex(Calendars.NAME);
            result[2] = cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME);
            result[3] = cursor.getColumnIndex(Calendars.ACCOUNT_NAME);
            result[4] = cursor.getColumnIndex(Calendars.ACCOUNT_TYPE);
            result[5] = cursor.getColumnIndex(Calendars.CALENDAR_COLOR);
            result[6] = cursor.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL);
            result[7] = cursor.getColumnIndex(Calendars.OWNER_ACCOUNT);
            result[8] = cursor.getColumnIndex(Calendars.VISIBLE);
            result[9] = cursor.getColumnIndex(Calendars.MAX_REMINDERS);
            result[10] = cursor.getColumnIndex(Calendars.CALENDAR_TIME_ZONE);
        }
        return result;
    }
    
    /**
     * Slots 0 to 27 are read by buildOneEvent in this order; slot 28 is resolved as well but not
     * read there.
     */
    private Integer[] calculateEventIndex(Cursor cursor, Integer columnNums){
        Integer[] result = null;
        if(cursor.getColumnCount() >= columnNums ){
            result = new Integer[columnNums];
            result[0] =  cursor.getColumnIndex(Events._ID);
            result[1] = cursor.getColumnIndex(Events.CALENDAR_ID);
            result[2] = cursor.getColumnIndex(Events.TITLE);
            result[3] = cursor.getColumnIndex(Events.EVENT_LOCATION);
            result[4] = cursor.getColumnIndex(Events.DESCRIPTION);
            result[5] = cursor.getColumnIndex(Events.ORGANIZER);
            result[6] = cursor.getColumnIndex(Events.EVENT_COLOR);
            result[7] = cursor.getColumnIndex(Events.DTSTART);
            result[8] = cursor.getColumnIndex(Events.DTEND);
            result[9] = cursor.getColumnIndex(Events.EVENT_TIMEZONE);
            result[10] = cursor.getColumnIndex(Events.EVENT_END_TIMEZONE);
            result[11] = cursor.getColumnIndex(Events.DURATION);
            result[12] = cursor.getColumnIndex(Events.ALL_DAY);
            result[13] = cursor.getColumnIndex(Events.RRULE);
            result[14] = cursor.getColumnIndex(Events.RDATE);
            result[15] = cursor.getColumnIndex(Events.EXRULE);
            result[16] = cursor.getColumnIndex(Events.EXDATE);
            result[17] = cursor.getColumnIndex(Events.ORIGINAL_ID);
            result[18] = cursor.getColumnIndex(Events.ORIGINAL_SYNC_ID);
            result[19] = cursor.getColumnIndex(Events.ORIGINAL_INSTANCE_TIME);
            result[20] = cursor.getColumnIndex(Events.ORIGINAL_ALL_DAY);
            result[21] = cursor.getColumnIndex(Events.ACCESS_LEVEL);
            result[22] = cursor.getColumnIndex(Events.AVAILABILITY);
            result[23] = cursor.getColumnIndex(Events.GUESTS_CAN_MODIFY);
            result[24] = cursor.getColumnIndex(Events.GUESTS_CAN_INVITE_OTHERS);
            result[25] = cursor.getColumnIndex(Events.GUESTS_CAN_SEE_GUESTS);
            result[26] = cursor.getColumnIndex(Events.STATUS);
            result[27] = cursor.getColumnIndex(Events.HAS_ATTENDEE_DATA);
            result[28] = cursor.getColumnIndex(Events.SELF_ATTENDEE_STATUS);
        }
        return result;
    }
    
    /**
     * Slot order id, event id, minutes, method must match buildOneReminder.
     */
    private Integer[] calculateReminderIndex(Cursor cursor, Integer columnNums){
        Integer[] result = null;
        if(cursor.getColumnCount() >= columnNums ){
            result = new Integer[columnNums];
            result[0] = cursor.getColumnIndex(Reminders._ID);
            result[1] = cursor.getColumnIndex(Reminders.EVENT_ID);
            result[2] = cursor.getColumnIndex(Reminders.MINUTES);
            result[3] = cursor.getColumnIndex(Reminders.METHOD);
        }
        return result;
    }

    /**
     * Slot order id, event id, name, email, status, type, relationship must match
     * buildOneAttendee.
     */
    private Integer[] calculateAttendeeIndex(Cursor cursor, Integer columnNums){
        Integer[] result = null;
        if(cursor.getColumnCount() >= columnNums ){
            result = new Integer[columnNums];
            result[0] = cursor.getColumnIndex(Attendees._ID);
            result[1] = cursor.getColumnIndex(Attendees.EVENT_ID);
            result[2] = cursor.getColumnIndex(Attendees.ATTENDEE_NAME);
            result[3] = cursor.getColumnIndex(Attendees.ATTENDEE_EMAIL);
            result[4] = cursor.getColumnIndex(Attendees.ATTENDEE_STATUS);
            result[5] = cursor.getColumnIndex(Attendees.ATTENDEE_TYPE);
            result[6] = cursor.getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP);
        }
        return result;
    }
    
    /**
     * Reads the current row only; the caller positions the cursor. The sync id is looked up after
     * the id is set because the lookup is keyed by that id.
     */
    private Calendar buildOneCalendar(Cursor cursor, Integer[] columnIndex){
        Calendar calendar = new Calendar();
        calendar.set_id(cursor.getLong(columnIndex[0]));
        calendar.setName(cursor.getString(columnIndex[1]));
        calendar.setDisplayName(cursor.getString(columnIndex[2]));
        calendar.setAccountName(cursor.getString(columnIndex[3]));
        calendar.setAccountType(cursor.getString(columnIndex[4]));
        // getInt returns the packed ARGB colour integer stored by the provider.
        calendar.setCalendarColor(cursor.getInt(columnIndex[5]));
        calendar.setCalendarAccessLevel(cursor.getInt(columnIndex[6]));
        calendar.setOwnerAccount(cursor.getString(columnIndex[7]));
        calendar.setVisible(cursor.getInt(columnIndex[8]));
        calendar.setMaxReminder(cursor.getInt(columnIndex[9]));
        calendar.setCalendarTimezone(cursor.getString(columnIndex[10]));
        calendar.setSid(PrivateDBHelper.getCalendarSID(mUserName, calendar.get_id()));
        return calendar;
    }

    /**
     * Reads the current row, then runs the child queries using the id set on the first line, so
     * the id must be set before them.
     */
    private Event buildOneEvent(Cursor cursor, Integer[] columnIndex){
        Event event = new Event();
        event.set_id(cursor.getLong(columnIndex[0]));
        event.setCalendarId(cursor.getLong(columnIndex[1]));
        event.setTitle(cursor.getString(columnIndex[2]));
        event.setEventLocation(cursor.getString(columnIndex[3]));
        event.setDescription(cursor.getString(columnIndex[4]));
        event.setOrganizer(cursor.getString(columnIndex[5]));
        event.setEventColor(cursor.getInt(columnIndex[6]));
        // Start and end are epoch milliseconds as stored in DTSTART and DTEND.
        event.setDtStart(cursor.getLong(columnIndex[7]));
        // A NULL DTEND reads back as 0 from getLong, so 0 is treated as absent and dtEnd stays
        // unset; recurring events store a duration instead of an end.
        if(cursor.getLong(columnIndex[8]) != 0){
            event.setDtEnd(cursor.getLong(columnIndex[8]));
        }
        event.setEventTimezone(cursor.getString(columnIndex[9]));
        event.setEventEndTimezone(cursor.getString(columnIndex[10]));
        event.setDuration(cursor.getString(columnIndex[11]));
        event.setAllDay(cursor.getInt(columnIndex[12]));
        event.setrRule(cursor.getString(columnIndex[13]));
        event.setrDate(cursor.getString(columnIndex[14]));
        event.setExRule(cursor.getString(columnIndex[15]));
        event.setExDate(cursor.getString(columnIndex[16]));
        event.setOriginalId(cursor.getString(columnIndex[17]));
        event.setOriginalSyncId(cursor.getString(columnIndex[18]));
        event.setOriginalInstanceTime(cursor.getString(columnIndex[19]));
        event.setOriginalAllDay(cursor.getInt(columnIndex[20]));
        event.setAccessLevel(cursor.getInt(columnIndex[21]));
        event.setAvailability(cursor.getInt(columnIndex[22]));
        event.setGuestsCanModify(cursor.getInt(columnIndex[23]));
        event.setGuestsCanInviteOthers(cursor.getInt(columnIndex[24]));
        event.setGuestsCanSeeGuests(cursor.getInt(columnIndex[25]));
        event.setEventStatus(cursor.getInt(columnIndex[26]));
        event.setHasAttendeeData(cursor.getInt(columnIndex[27]));
        
        // Each child query opens and closes its own cursor and returns null on failure, so an
        // event can carry null reminder or attendee lists.
        event.setReminders(queryRemindersByEventId(event.get_id()));
        event.setAttendees(queryAttendeesByEventId(event.get_id()));
        
        // The sync id comes from PrivateDBHelper, keyed by the user name captured at construction
        // and the event's row id.
        event.setSid(PrivateDBHelper.getEventSID(mUserName, event.get_id()));
        return event;
    }
    
    /**
     * Minutes and method are read as plain ints from the current row.
     */
    private Reminder buildOneReminder(Cursor cursor, Integer[] columnIndexs){
        Reminder reminder = new Reminder();
        reminder.set_id(cursor.getLong(columnIndexs[0]));
        reminder.setEventId(cursor.getLong(columnIndexs[1]));
        reminder.setMinute(cursor.getInt(columnIndexs[2]));
        reminder.setMethod(cursor.getInt(columnIndexs[3]));
        return reminder;
    }
    
    /**
     * Status, type and relationship keep the provider's integer codes unchanged.
     */
    private Attendee buildOneAttendee(Cursor cursor, Integer[] columnIndexs){
        Attendee attendee = new Attendee();
        attendee.set_id(cursor.getLong(columnIndexs[0]));
        attendee.setEventId(cursor.getLong(columnIndexs[1]));
        attendee.setAttendeeName(cursor.getString(columnIndexs[2]));
        attendee.setAttendeeEmail(cursor.getString(columnIndexs[3]));
        attendee.setAttendeeStatus(cursor.getInt(columnIndexs[4]));
        attendee.setAttendeeType(cursor.getInt(columnIndexs[5]));
        attendee.setAttendeeRelationship(cursor.getInt(columnIndexs[6]));
        return attendee;
    }
    
    /**
     * dao api  插入一个Calendar,插入成功后返回Calendar_id
     */
    @Override
    public Long insertCalendar(Calendar calendar) throws Exception {

        // Both URIs stay null when the platform is below API level 14, where CalendarContract is
        // not available, and then no insert happens.
        Uri calUri = null;
        Uri newCalendarUri = null;
        if(checkBuildVersion() >= 14 ){
            // Built before the account type default is applied below, but buildCalendarUri applies
            // the same LOCAL default itself, so the URI and the values agree.
            calUri = buildCalendarUri(calendarUri,calendar);
            calendar.setAccountType(TextUtils.isEmpty(calendar.getAccountType())?ACCOUNT_TYPE_LOCAL:calendar.getAccountType());
            // The owner account is always forced to the account name, and name and display name
            // fall back to it when empty.
            calendar.setOwnerAccount(calendar.getAccountName());
            if(TextUtils.isEmpty(calendar.getName())){
                calendar.setName(calendar.getAccountName());
            }
            if(TextUtils.isEmpty(calendar.getDisplayName())){
                calendar.setDisplayName(calendar.getAccountName());
            }
            // Colour and access level are overwritten on every insert, so values supplied by the
            // caller for these two fields are replaced.
            calendar.setCalendarColor(Color.GRAY);
            calendar.setCalendarAccessLevel(Calendars.CAL_ACCESS_OWNER);
            try{
                // Runs after the defaults so that only a missing account name (or a null name or
                // display name left over when the account name is empty) can fail here; the
                // exception is logged and rethrown.
                checkField(calendar);
                newCalendarUri = cr.insert(calUri, createCalendarContentValues(calendar));
            } catch (Exception e){
                LogUtil.e("CalendarDaoImpl", "insert calendar failed", e);
                throw e;
            }
        }
        // Queries the URI returned by the provider to read back the new row's id.
        return getNewCalendarIdFormCursor(newCalendarUri);
    }

    /**
     * 创建插入日历数据的构建器Values
     * @param calendar
     * @return
     */
    private ContentValues createCalendarContentValues(Calendar calendar) {
        // Only non-empty strings and non-null numbers are added, so an update built from these
        // values leaves columns the object does not set untouched, and empty strings are never
        // written.
        ContentValues values;
        values = new ContentValues();
        if(!TextUtils.isEmpty(calendar.getName())){
            values.put(Calendars.NAME, calendar.getName());
        }
        if(!TextUtils.isEmpty(calendar.getDisplayName())){
            values.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.getDisplayName());
        }
        if(!TextUtils.isEmpty(calendar.getAccountName())){
            values.put(Calendars.ACCOUNT_NAME, calendar.getAccountName());
        }
        if(!TextUtils.isEmpty(calendar.getAccountType())){
            values.put(Calendars.ACCOUNT_TYPE, calendar.getAccountType());
        }
        if(calendar.getCalendarColor() != null){
            values.put(Calendars.CALENDAR_COLOR, calendar.getCalendarColor());
        }
        if(calendar.getCalendarAccessLevel() != null){
            values.put(Calendars.CALENDAR_ACCESS_LEVEL, calendar.getCalendarAccessLevel());
        }
        if(!TextUtils.isEmpty(calendar.getOwnerAccount())){
            values.put(Calendars.OWNER_ACCOUNT, calendar.getOwnerAccount());
        }
        if(calendar.getVisible() != null){
            values.put(Calendars.VISIBLE, calendar.getVisible());
        }
        if(calendar.getMaxReminder() != null){
            values.put(Calendars.MAX_REMINDERS, calendar.getMaxReminder());
        }
        if(!TextUtils.isEmpty(calendar.getCalendarTimezone())){
            values.put(Calendars.CALENDAR_TIME_ZONE, calendar.getCalendarTimezone());
        }
        return values;
    }
    
    /**
     * 获取一个Cursor对象，然后得到此Calendar的ID
     * @param newCalendarUri
     * @return calendarID
     */
    private Long getNewCalendarIdFormCursor(Uri newCalendarUri) {
        // Returns 0 when the URI gives no row or the query fails; Events._ID and Calendars._ID
        // name the same "_id" column, so reading it through Events works here.
        Cursor newCalCursor = null;
        try{
            newCalCursor = cr.query(newCalendarUri, null, null, null, null);
            if(newCalCursor != null &&  newCalCursor.moveToNext()){
                return newCalCursor.getLong(newCalCursor.getColumnIndex(Events._ID));
            }
        }catch (Exception e) { 
            LogUtil.w(e);
        }finally{

            closeCursor(newCalCursor);
        }
        return Long.valueOf(0);
    }
    
    /**
     * dao api 批量插入日历事件并处理返回的异常
     */
    @Override
    public void insertEvents(List<Event> events)throws Exception{
        // Events are inserted one by one with no transaction; the first exception stops the loop
        // and is thrown, leaving earlier events already stored.
        for(Event event : events){
            //将每一条事件都单独地写入数据库中
            insertEvent(event);
        }
    }

    /**
     * dao api 插入一个日历事件,插入成功后返回event 的ID
     */
    @Override
    public Long insertEvent(Event event) throws Exception {
        // Validation runs before the try, so a FieldNotFoundException reaches the caller without
        // being logged here.
        Uri uri = null;
        Long newEventId = Long.valueOf(-1);
        checkField(event);
        try{
            uri = cr.insert(eventUri, createEventContentValues(event));
            // The new id is the last path segment of the returned URI; a null URI makes parseId
            // throw, which is logged and rethrown.
            newEventId = ContentUris.parseId(uri);
            // 通知对应的表数据已变化
            cr.notifyChange(uri, null);
            // The id is written back to the caller's object so it can be used after the call, as
            // well as for the child rows below.
            event.set_id(newEventId);
            List<Reminder> reminders = event.getReminders();
            List<Attendee> attendees = event.getAttendees();
            // Child rows are only written for non-empty lists, and each reminder or attendee
            // insert swallows its own failure, so the event insert can succeed while some children
            // are missing.
            if(reminders != null && reminders.size() > 0 ){
                insertReminders(newEventId,event.getReminders());
            }
            if(attendees != null && attendees.size() > 0 ){
                insertAttendees(newEventId, event.getAttendees());
            }
        } catch (Exception e) {
            LogUtil.e("CalendarDaoImpl", "insert event failed", e);
            throw e;
        }
        return newEventId;
    }
    
    /**
     * 创建插入Event的构建器Values
     * @param event
     * @return
     */
    private ContentValues createEventContentValues(Event event) {
        
        // Follows the same only-when-set rule as the calendar values, with the single exception of
        // DTEND below.
        ContentValues values;
        values = new ContentValues();
        if(event.getCalendarId() != null){
            values.put(Events.CALENDAR_ID,event.getCalendarId());
        }
        if(!TextUtils.isEmpty(event.getTitle())){
            values.put(Events.TITLE, event.getTitle());
        }
        
        if(!TextUtils.isEmpty(event.getEventLocation())){
            values.put(Events.EVENT_LOCATION, event.getEventLocation());
        }
        if(!TextUtils.isEmpty(event.getDescription())){
            values.put(Events.DESCRIPTION, event.getDescription());
        }
       
       if(!TextUtils.isEmpty(event.getOrganizer())){
            values.put(Events.ORGANIZER, event.getOrganizer());
        }
       
       if(event.getEventColor() != null){
            values.put(Events.EVENT_COLOR, event.getEventColor());
        }
       
       if(event.getDtStart() != null){
            values.put(Events.DTSTART, event.getDtStart());
        }
       
       // DTEND is always written: a missing end or 0 stores NULL, so an update can clear an old
       // end time, and a recurring event with only a duration keeps DTEND empty.
       if(event.getDtEnd() != null && event.getDtEnd() != 0L ){
            values.put(Events.DTEND, event.getDtEnd());
        } else {
            // The cast picks the put(String, String) overload so that null is accepted as a value.
            values.put(Events.DTEND, (String)null );
        }
       
       if(!TextUtils.isEmpty(event.getEventTimezone())){
            values.put(Events.EVENT_TIMEZONE, event.getEventTimezone());
        }
       
       if(!TextUtils.isEmpty(event.getEventEndTimezone())){
            values.put(Events.EVENT_END_TIMEZONE, event.getEventEndTimezone());
        }
       if(!TextUtils.isEmpty(event.getDuration())){
            values.put(Events.DURATION, event.getDuration());
        }
       
       if(event.getAllDay() != null){
            values.put(Events.ALL_DAY, event.getAllDay());
        }
       
       if(!TextUtils.isEmpty(event.getrRule())){
            values.put(Events.RRULE, event.getrRule());
        }
       
       if(!TextUtils.isEmpty(event.getrDate())){
            values.put(Events.RDATE, event.getrDate());
        }
       
       if(!TextUtils.isEmpty(event.getExRule())){
            values.put(Events.EXRULE, event.getExRule());
        }
       
       if(!TextUtils.isEmpty(event.getExDate())){
            values.put(Events.EXDATE, event.getExDate());
        }
       
       if(!TextUtils.isEmpty(event.getOriginalId())){
            values.put(Events.ORIGINAL_ID, event.getOriginalId());
        }
       
       if(!TextUtils.isEmpty(event.getOriginalSyncId())){
            values.put(Events.ORIGINAL_SYNC_ID, event.getOriginalSyncId());
        }
       
       if(!TextUtils.isEmpty(event.getOriginalInstanceTime())){
            values.put(Events.ORIGINAL_INSTANCE_TIME, event.getOriginalInstanceTime());
        }
       
       if(event.getOriginalAllDay() != null){
            values.put(Events.ORIGINAL_ALL_DAY, event.getOriginalAllDay());
        }
       
       if(event.getAccessLevel() != null){
            values.put(Events.ACCESS_LEVEL, event.getAccessLevel());
        }
       
       if(event.getAvailability() != null){
            values.put(Events.AVAILABILITY, event.getAvailability());
        }
       
       if(event.getGuestsCanModify() != null){
            values.put(Events.GUESTS_CAN_MODIFY, event.getGuestsCanModify());
        }
       
       if(event.getGuestsCanInviteOthers() != null){
            values.put(Events.GUESTS_CAN_INVITE_OTHERS, event.getGuestsCanInviteOthers());
        }
       
       if(event.getGuestsCanSeeGuests() != null){
            values.put(Events.GUESTS_CAN_SEE_GUESTS, event.getGuestsCanSeeGuests());
        }
       
       if(event.getEventStatus() != null){
            values.put(Events.STATUS, event.getEventStatus());
        }
       
       if(event.getHasAttendeeData() != null){
            values.put(Events.HAS_ATTENDEE_DATA, event.getHasAttendeeData());
        }
       
       // ORGANIZER is already set above under the same condition; putting the key again just
       // stores the same value.
       if(!TextUtils.isEmpty(event.getOrganizer())){
            values.put(Events.ORGANIZER, event.getOrganizer());
       }
       return values;
    }
    
    /**
     * 通过event的Uri查询得到event-id
     * @param eventUri
     * @return
     */
    private Long getNewEventIdFromCursor(Uri eventUri) {
        
        Cursor newEventCursor = null;
        try{
            newEventCursor = cr.query(eventUri, null, null, null, null);
            if(newEventCursor != null){
               return newEventCursor.getLong(newEventCursor.getColumnIndex(Events._ID));
            }
        }catch (Exception e) {
            LogUtil.w(e);
        }finally{
            closeCursor(newEventCursor);
        }
        return Long.valueOf(0);
    }

    /**
     * 为特定的event插入闹钟
     * @param event_id
     * @param reminders
     */
    private void insertReminders(Long event_id, List<Reminder> reminders) {
        // Reminders are inserted in list order, each with its own call, so one failure does not
        // stop the rest.
        for(Reminder reminder : reminders){
            insertReminder(event_id,reminder);
        }
    }
    
    private void insertReminder(Long event_id, Reminder reminder){
        
        Uri reminderResultUri = null;
        try{
            // Any failure, including a null result URI reaching toString in the log call, is
            // logged and swallowed.
            reminderResultUri = cr.insert(reminderUri, createReminderContentValues(event_id,reminder));
            LogUtil.devDebug("calendar", reminderResultUri.toString());
        }catch (Exception e) {
            LogUtil.w(e);
        }
    }

    /**
     * Adds the parent event id to the values built from the reminder itself; the reminder's own
     * eventId field is not used.
     */
    private ContentValues createReminderContentValues(Long event_id,Reminder reminder){
        ContentValues values = createReminderContentValues(reminder);
        values.put(Reminders.EVENT_ID, event_id);
        return values;
    }
    
    /**
     * Minutes and method are written only when set; other values are left to the provider.
     */
    private ContentValues createReminderContentValues(Reminder reminder){
        ContentValues values = new ContentValues();
        if(reminder.getMinute() != null){
            values.put(Reminders.MINUTES, reminder.getMinute());
        }
        if(reminder.getMethod() != null){
            values.put(Reminders.METHOD, reminder.getMethod());
        }
        return values;
    }

    
    /**
     * Same per-item pattern as insertReminders, with each failure caught inside insertAttend.
     */
    private void insertAttendees(Long event_id, List<Attendee> attendees){
        
        for(Attendee attendee : attendees){
            insertAttend(event_id, attendee);
        }
        
    }

    private void insertAttend(Long event_id, Attendee attendee){
        try{
            cr.insert(attendeeUri, createAttendeeContentValues(event_id,attendee));
        }catch(Exception e){
            LogUtil.e(e);
        }
    }
    
    /**
     * The parent id passed in always wins over any event id held in the attendee object.
     */
    private ContentValues createAttendeeContentValues(Long event_id, Attendee attendee) {
        ContentValues values = createAttendeeContentValues(attendee);
        values.put(Attendees.EVENT_ID, event_id);
        return values;
    }

    /**
     * Empty name or email and null integer codes are left out of the values.
     */
    private ContentValues createAttendeeContentValues(Attendee attendee){
        
        ContentValues values = new ContentValues();
        if(!TextUtils.isEmpty(attendee.getAttendeeName())){
            values.put(Attendees.ATTENDEE_NAME, attendee.getAttendeeName());
        }
        if(!TextUtils.isEmpty(attendee.getAttendeeEmail())){
            values.put(Attendees.ATTENDEE_EMAIL, attendee.getAttendeeEmail());
        }
        if(attendee.getAttendeeStatus() != null){
            values.put(Attendees.ATTENDEE_STATUS, attendee.getAttendeeStatus());
        }
        if(attendee.getAttendeeType() != null){
            values.put(Attendees.ATTENDEE_TYPE, attendee.getAttendeeType());
        }
        if(attendee.getAttendeeRelationship() != null){
            values.put(Attendees.ATTENDEE_RELATIONSHIP, attendee.getAttendeeRelationship());
        }
        return values;
    }

    @Override
    public Calendar queryCalendarById(Long calendarId) {
        // Stays null when no calendar has this id, when the cursor lacks the expected columns, or
        // when the query fails.
        Calendar calendar = null;
        String selection = Calendars._ID + " = ?";
        String[] selectionArgs = {String.valueOf(calendarId)};
        Cursor cursor = null;
        try {
            cursor = cr.query(calendarUri, null, selection, selectionArgs, null);
            calendar = parseCalendarFromCursor(cursor);
        } catch (Exception e) {
            LogUtil.w(e);
        } finally{
            closeCursor(cursor);
        }
    
        return calendar;
    }
    
    /**
     * Only the first row is used; since the selection is by _id there is at most one match.
     */
    private Calendar parseCalendarFromCursor(Cursor cursor){
        Calendar calendar = null;
        Integer[] columnIndexs = null;
        if(cursor != null && cursor.moveToNext()){
            columnIndexs = calculateCalendarIndex(cursor, CALENDERS_COLUMN_COUNT);
            if(columnIndexs != null){
                calendar = buildOneCalendar(cursor, columnIndexs);
            }
        }
        return calendar;
    }

    /**
     * Dao 通过 eventId 查找Event 对象
     */
    @Override
    public Event queryEventById(Long _id) {
        // Also requires DELETED = 0, so an event that has been deleted but not yet purged reads as
        // not found and null is returned.
        Event event = null;
        String selection = Events._ID + " = ? AND " + Events.DELETED + " = ? ";
        String[] selectionArgs = {String.valueOf(_id),String.valueOf(0)};
        Cursor cursor = null;
        try {
            cursor = cr.query(eventUri, null, selection, selectionArgs, null);
            event = parseEventFromCursor(cursor);
        } catch (Exception e) {
            LogUtil.w(e);
        } finally{
            closeCursor(cursor);
        }
        return event;
    }
    
    /**
     * Like parseCalendarFromCursor, builds at most one Event from the first row, including its
     * reminders and attendees.
     */
    private Event parseEventFromCursor(Cursor cursor){
        Event event = null;
        Integer[] columnIndexs = null;
        if(cursor != null && cursor.moveToNext()){
            columnIndexs = calculateEventIndex(cursor, EVENTS_COLUMN_COUNT);
            if(columnIndexs != null){
                event = buildOneEvent(cursor, columnIndexs);
            }
        }
        return event;
    }

    @Override
    public void deleteCalendarById(Long _id) {
        // Deletes by selection on the plain content URI; failures are logged and not reported to
        // the caller.
        String[] selectionArgs = {String.valueOf(_id)};
        try {
            cr.delete(calendarUri, Calendars._ID + " = ?", selectionArgs);
        } catch (Exception e) {
            LogUtil.w(e);
        }
    }

    @Override
    public void deleteEventById(Long _id) {
        try {
            // Deleting through the plain event URI, not as a sync adapter, lets the provider flag
            // the row as deleted, which is why the queries here filter DELETED = 0.
            Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, _id);
            if (cr != null && deleteUri != null)
                cr.delete(deleteUri, null, null);
        } catch (Exception e) {
            LogUtil.w(e);
        }
    }
    
    @Override
    public Long updateCalendar(Calendar calendar) {
        // 这里假设calendar 中的值都是完整的
        ContentValues values = createCalendarContentValues(calendar);
        // Holds the number of rows the provider reports updated, normally 1, or 0 when the call
        // throws.
        long updateResult;
        try {
            // A null id on the calendar unboxes here and is caught, giving 0.
            Uri updataUri = ContentUris.withAppendedId(Calendars.CONTENT_URI, calendar.get_id());
            updateResult = cr.update(updataUri, values, null, null);
        } catch (Exception e) {
            LogUtil.w(e);
            updateResult = 0L;
        }
        return updateResult;
    }

    @Override
    public Long updateEvent(Event event) throws Exception {
        // 这里假设event 中的值都是完整的
        checkField(event);
        // Validation runs first and can throw to the caller; everything after it only logs
        // failures, and the event id is returned either way.
        ContentValues values = createEventContentValues(event);
        try {
            Uri updataUri = ContentUris.withAppendedId(Events.CONTENT_URI, event.get_id());
            cr.update(updataUri, values, null,null);
            List<Reminder> reminders = event.getReminders();
            List<Attendee> attendees = event.getAttendees();
            // A null list leaves existing reminders as they are, an empty list deletes them all,
            // and a non-empty list replaces them; attendees follow the same three cases.
            if(reminders != null && reminders.size() > 0 ){
                updateReminders(event);
            } else if(reminders != null &&  reminders.size() == 0){ //事件状态有更新，但是提醒状态被删除
                deleteReminderById(event.get_id());
            }
            if(attendees != null && attendees.size() > 0 ){
                updateAttendees(event);
            } else if( attendees != null && attendees.size() == 0){
                deleteAttendeesById(event.get_id());
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return event.get_id();
    }

    /**
     * Replacement is delete-then-insert, so after a partial failure the event may be left with
     * fewer reminders than the list holds.
     */
    private void updateReminders(Event event){
        
        Long eventId = event.get_id();
        deleteReminderById(eventId);
        insertReminders(eventId, event.getReminders());
    }

    private void deleteReminderById(Long eventId) {
        // The id is bound as text; a null id becomes the string "null" and matches no row.
        String[] selectionArgs = { ""+eventId};
        try {
            cr.delete(reminderUri, Reminders.EVENT_ID + " = ?", selectionArgs);
        } catch (Exception e) {
            LogUtil.w(e);
        }
    }

    /**
     * Same delete-then-insert replacement as updateReminders, for attendees.
     */
    private void updateAttendees(Event event){
        Long eventId = event.get_id();
        deleteAttendeesById(eventId);
        insertAttendees(eventId, event.getAttendees());
        
    }

    private void deleteAttendeesById(Long eventId) {

        String[] selectionArgs = { "" + eventId };
        try {
            cr.delete(attendeeUri, Attendees.EVENT_ID + " = ?", selectionArgs);
        } catch (Exception e) {
            LogUtil.w(e);
        }
    }


    /**
     * Objects that are neither Calendar nor Event pass without any check.
     */
    private void checkField(Object object) throws Exception {

        if(object instanceof Calendar){
            Calendar calendar = (Calendar)object;
            checkCalendarField(calendar);

        } else if(object instanceof Event){
            Event event = (Event)object;
            checkEventField(event);
        }

    }

    /**
     * Checks only for null, not for empty strings; the first null field found decides the message.
     */
    private void checkCalendarField(Object object) throws Exception {
        
        Calendar calendar = (Calendar)object;
        if(calendar.getAccountName() == null ){
            throw new FieldNotFoundException("accountName is null!");
        }
        if(calendar.getAccountType() == null ){
            throw new FieldNotFoundException("AccountType is null");
        }
        if(calendar.getName() == null){
            throw new FieldNotFoundException("Name is null");
        }
        if(calendar.getDisplayName() == null){
            throw new FieldNotFoundException("displayname is null ");
        }
        if(calendar.getCalendarColor() == null){
            throw new FieldNotFoundException("calendarcolor is null");
        }
        if(calendar.getCalendarAccessLevel() == null){
            throw new FieldNotFoundException("calendarAccessLevel is null");
        }  
        if(calendar.getOwnerAccount() == null ){
            throw new FieldNotFoundException("ownerAccount is null");
        }
    }
    
    /**
     * A one-off event (rRule null) must carry dtEnd, while a recurring one must carry duration;
     * for example rRule "FREQ=WEEKLY" with duration "P1H" and no dtEnd passes.
     */
    private void checkEventField(Object object) throws Exception {
        
        Event event = (Event)object;
        if(event.getDtStart() == null){
            throw new FieldNotFoundException("dtstart is null");
        }
        // The time zone check comes before the calendar id check, so an event missing both reports
        // the time zone.
        if(event.getEventTimezone() == null){
            throw new FieldNotFoundException("eventTimeZone is null");
        } 
        if(event.getCalendarId() == null){
            throw new FieldNotFoundException("calendarId is null");
        }

        if(event.getrRule() == null ){
            if(event.getDtEnd() == null ){
                throw new FieldNotFoundException("dtend is null");
            }
        } else {
            if(event.getDuration() == null) {
                throw new FieldNotFoundException("duration is null");
            }
        }
    }

    /**
     * Inserting a calendar requires acting as a sync adapter, so the URI carries
     * CALLER_IS_SYNCADAPTER=true together with the account name and type the provider expects in
     * that mode.
     */
    private Uri buildCalendarUri(Uri calendarUri , Calendar calendar){
        
        Uri newCalendarUri = null;
        // Uses the same LOCAL default as insertCalendar so the URI and the inserted values name
        // the same account type.
        String accountType = TextUtils.isEmpty(calendar.getAccountType()) ? ACCOUNT_TYPE_LOCAL : calendar.getAccountType();
        newCalendarUri = calendarUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                                    .appendQueryParameter(Calendars.ACCOUNT_NAME, calendar.getAccountName())
                                    .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
        return newCalendarUri;
    }

    @Override
    public int checkBuildVersion() {
        // Compared against 14 in insertCalendar, the first API level with CalendarContract.
        return Build.VERSION.SDK_INT;
    }
    
    //关闭Cursor资源
    private void closeCursor(Cursor cursor){
        // Errors from close are only logged, so cleanup in a finally block never hides the
        // method's own result.
        if(cursor != null){
            try{
                cursor.close();
            } catch (Exception e) {
                LogUtil.w(e);
            }
        }
    }

    @Override
    public int getEventCount() {
        // Stays 0 when the query fails or returns no cursor, which a caller cannot tell apart from
        // having no events.
        int count = 0;
        Cursor cursor = null;
        try {
            // Loads a full cursor only to read its row count, using the same non-deleted filter as
            // queryEvents.
            cursor = cr.query(eventUri, null, Events.DELETED + " = 0 ", null  , null );
            if(cursor != null){
                count = cursor.getCount();
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }finally{
            closeCursor(cursor);
        }
        return count;
    }

    @Override
    public List<Event> queryEvents(int index, int count) {
        List<Event> events = null;
        Cursor cursor = null;
        // Paging is done by appending a LIMIT clause to the sort order: index 20 and count 10 give
        // "_id limit 20,10", which sorts by id, skips 20 rows and returns at most 10.
        String limitSql = Events._ID + " limit " + index + "," + count;
        try {
            cursor = cr.query(eventUri, null, Events.DELETED + " = 0 ", null  , limitSql);
            events = parseEventsFromCursor(cursor);
        } catch (Exception e) {
            // On failure only a debug message with the requested window is logged, and null is
            // returned.
            LogUtil.d("读取数据库index=" + index + ", count=" + count + "日历事件失败");
        }finally{
            closeCursor(cursor);
        }
        return events;
    }
}
