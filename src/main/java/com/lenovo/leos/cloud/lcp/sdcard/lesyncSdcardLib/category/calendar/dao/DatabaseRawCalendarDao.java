/*
 * Reads calendars, events, reminders and attendees from a SQLite file opened read-only, and writes
 * calendars and events with their reminders and attendees through a ContentResolver. Reads go from
 * a public query method to a raw table query. A parse method then resolves column positions once
 * per cursor, and a build method fills one value object per row by position. buildOneEvent also
 * runs nested reminder and attendee queries for each event row. Writes validate first, insert the
 * parent row, then re-query the returned Uri for its id and attach child rows under it. Most
 * failures are logged and turned into null, empty lists or 0L rather than thrown.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupport;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.exception.FieldNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class DatabaseRawCalendarDao {
	
	private static final String TAG = "DatabaseRawCalendarDao";
	/**
	 * Account name stamped on every calendar that insertCalendar writes; buildLocalCalendarUri
	 * also passes it as a query parameter.
	 */
	public static final String ACCOUNTNAME = "lesync_local_name";
	public static final String ACCOUNTTYPE = CalendarSupport.ACCOUNT_TYPE_LOCAL;
	/**
	 * Table names are used only against the raw database file, while the Uri fields below are used
	 * only for inserts through the resolver.
	 */
	private static final String calendarTableName = "Calendars";
    private static final String eventTableName = "Events";
	private static final String reminderTableName = "Reminders";
		
	private static final String attendeeTableName = "Attendees";
	
	/**
	 * Provider endpoints for inserts; insertCalendar decorates calendarUri with account query
	 * parameters before using it and leaves this field unchanged.
	 */
	private Uri calendarUri = CalendarSupport.Calendars.CONTENT_URI;
	private Uri eventUri = CalendarSupport.CALANDEREVENTURI;
	private Uri reminderUri = CalendarSupport.Reminders.CONTENT_URI;
	private Uri attendeeUri = CalendarSupport.Attendees.CONTENT_URI;
	
	/**
	 * Opened read-only in the constructor, so it serves queries alone; every write goes through
	 * cr. It stays open until closeDatabase is called.
	 */
	private SQLiteDatabase database;
    private ContentResolver cr;
	
    /**
     * Each count is the length of the matching index array and the number of slots that the build
     * method reads. calculate*Index returns null when a cursor has fewer columns, and the parse
     * loop then adds nothing. Adding a column means raising the count, adding a slot in
     * calculate*Index and adding a read in the build method, all in the same order.
     */
    private static final int ATTENDEES_COLUMN_COUNT = 7;
	private static final int CALENDERS_COLUMN_COUNT = 11;
    private static final int EVENTS_COLUMN_COUNT = 27;
    private static final int REMINDERS_COLUMN_COUNT = 4;
    
	/**
	 * openDatabase throws if the file at path cannot be opened, so construction fails instead of
	 * leaving database null.
	 */
	public DatabaseRawCalendarDao(ContentResolver cr,String path)  {
		this.cr = cr;
    	database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
	}
	
    public Long insertCalendar(Calendar calendar) throws Exception  {
    	// This local shadows the field. The decorated Uri carries the sync-adapter flag plus the
    	// fixed local account name and type as query parameters.
    	Uri calendarUri = buildLocalCalendarUri(this.calendarUri) ;
    	// These setters overwrite whatever the caller set and mutate the passed object. Name is
    	// copied from display name, so a calendar with a null display name fails checkField at the
    	// Name check, the first one it reaches.
    	calendar.setAccountName(ACCOUNTNAME);
    	calendar.setAccountType(ACCOUNTTYPE);
    	calendar.setOwnerAccount(ACCOUNTNAME);
    	calendar.setName(calendar.getDisplayName());
    	calendar.setCalendarColor(Color.GRAY);
    	calendar.setCalendarAccessLevel(CalendarSupport.Calendars.CAL_ACCESS_OWNER);
        
        Uri result =null;
		// Validation and insert failures are both swallowed here, leaving result null. The id
		// lookup below still runs and falls back to 0L, so callers must treat 0L as "not
		// inserted".
		try{
	        checkField(calendar);
	        result = cr.insert(calendarUri, createCalendarContentValues(calendar));//插入日历
		}catch(Exception e){
			LogUtil.i(TAG, e.getMessage());
		}
        return getNewCalendarIdFormCursor(result);
    }
    
    /**
     * Only non-null fields are put, so a null field is simply absent from the inserted row rather
     * than written as NULL.
     */
    private ContentValues createCalendarContentValues(Calendar calendar)  {
		ContentValues values = new ContentValues();

        if (calendar.getName() != null) {
        	values.put(CalendarSupport.Calendars.NAME, calendar.getName());
        }
        if (calendar.getDisplayName() != null) {
        	values.put(CalendarSupport.Calendars.CALENDAR_DISPLAY_NAME, calendar.getDisplayName());
        }
        if (calendar.getAccountName() != null) {
        	values.put(CalendarSupport.Calendars.ACCOUNT_NAME,  calendar.getAccountName());
        }
        if (calendar.getAccountType() != null) {
        	values.put(CalendarSupport.Calendars.ACCOUNT_TYPE, calendar.getAccountType());
        	
        }
        if (calendar.getCalendarColor() != null) {
            values.put(CalendarSupport.Calendars.CALENDAR_COLOR, calendar.getCalendarColor());
        }
        if (calendar.getCalendarAccessLevel() != null) {
            values.put(CalendarSupport.Calendars.CALENDAR_ACCESS_LEVEL,  calendar.getCalendarAccessLevel());
        }
        if (calendar.getOwnerAccount() != null) {
            values.put(CalendarSupport.Calendars.OWNER_ACCOUNT,  calendar.getOwnerAccount());
        }
        
        if (calendar.getVisible() != null) {
            values.put(CalendarSupport.Calendars.VISIBLE, calendar.getVisible());
        }
        
        if (calendar.getMaxReminder() != null) {
            values.put(CalendarSupport.Calendars.MAX_REMINDERS,  calendar.getMaxReminder());
        }
        
        /*
         * 时区
         * */
        if (calendar.getCalendarTimezone()!=null) {
            values.put(CalendarSupport.Calendars.CALENDAR_TIME_ZONE,  calendar.getCalendarTimezone());
        }
         
        return values;
    }
    
    /**
     * Queries the Uri returned by insert, which identifies the new row, and reads _ID from its
     * first row. The result is 0L when the cursor is null or empty or when anything throws, and
     * the cursor is closed in every case.
     */
    private Long getNewCalendarIdFormCursor(Uri uri)	{
    	Cursor cur = null; 
        try {
        	cur = cr.query(uri, null,null, null, null);
        	if (cur != null && cur.moveToNext()) 
        		return cur.getLong(cur.getColumnIndex(CalendarSupport._ID));
        } catch (Exception e) {
        	LogUtil.i(TAG, e.getMessage());
        }finally{
    		closeCursor(cur);
    	}
        return 0L;
    }
    
    /******************************Event*****************************************************/
    
    public void insertEvents(List<Event> events) throws Exception    {
    	// Events are inserted one by one with no rollback. A FieldNotFoundException from one event
    	// escapes insertEvent and stops the loop, while events already inserted stay in place.
    	for (Event event : events) {
            //插入事件  
    		insertEvent(event);
    	}
    }
    
    public Long insertEvent(Event event) throws Exception{
    	Long eventId = 0L;
    	// Validation runs outside the try below, so a missing required field propagates to the
    	// caller, unlike insert failures, which are only logged.
    	checkField(event);
    	
    	try{
	    	Uri evevtUri = eventUri;
	    	Uri uri =cr.insert(evevtUri, createEventContentValues(event));
			
			// A 0L id means the new row could not be read back. Returning here keeps reminders and
			// attendees from being attached to event id 0.
			eventId = getNewEventIdFromCursor(uri);
			if (eventId == 0L) {
				return eventId;
			}
			
	        // The new id is written back onto the caller's Event object.
	        event.set_id(eventId);
	        List<Reminder>reminders = event.getReminders();
	        List<Attendee> attendees = event.getAttendees();
	    	
	        // Children are inserted only after the parent id is known. Each child insert catches
	        // its own exception, so one failing reminder or attendee does not stop the rest or
	        // change the returned id.
	        if(reminders!=null&&reminders.size()>0) { 
	            insertReminders(eventId , event.getReminders());
	        }
	        if(attendees!=null&&attendees.size()>0) { 
		        insertAttendees(eventId, event.getAttendees());
	        }
    	}catch(Exception e){
    		LogUtil.i(TAG, e.getMessage());
    	}
    	return eventId;
    }
    
    /**
     * Null fields are skipped. checkEventField has already guaranteed dtstart and calendarId, plus
     * dtend when there is no rrule or duration when there is one.
     */
    private ContentValues createEventContentValues(Event event)   {
    	ContentValues values = new ContentValues();
        
    	if (event.getCalendarId()!= null) {
    		values.put(CalendarSupport.CALENDAR_ID, event.getCalendarId());
        }
    	if (event.getTitle() != null) {
    		values.put(CalendarSupport.TITLE, event.getTitle());
        }
    	if (event.getEventLocation()!= null) {
    		values.put(CalendarSupport.EVENT_LOCATION, event.getEventLocation());
        }
    	if (event.getDescription()!= null) {
    		values.put(CalendarSupport.DESCRIPTION, event.getDescription());
        }

    	if (event.getOrganizer()!= null) {
    		values.put(CalendarSupport.ORGANIZER, event.getOrganizer());
        }
    	
    	if (event.getEventColor() != null) {
    		values.put(CalendarSupport.EVENT_COLOR, event.getEventColor());
        }
    	
    	if (event.getDtStart() != null) {
    		values.put(CalendarSupport.DTSTART, event.getDtStart());
        }
    	
    	if (event.getDtEnd() != null) {
    		values.put(CalendarSupport.DTEND, event.getDtEnd());
        }
    	
    	if (event.getEventTimezone()!= null) {
    		values.put(CalendarSupport.EVENT_TIMEZONE, event.getEventTimezone());
        }
    	if (event.getEventEndTimezone() != null) {
    		values.put(CalendarSupport.EVENT_END_TIMEZONE, event.getEventEndTimezone());
        }
    	
    	if (event.getDuration()!= null) {
    		values.put(CalendarSupport.DURATION, event.getDuration());
        }
    	
    	if (event.getAllDay() != null) {
    		values.put(CalendarSupport.ALL_DAY, event.getAllDay());
        }
    	if (event.getrRule()!= null) {
    		values.put(CalendarSupport.RRULE, event.getrRule());
        }
    	if (event.getrDate() != null) {
    		values.put(CalendarSupport.RDATE, event.getrDate());
        }
    	
    	if (event.getExRule() != null) {
    		values.put(CalendarSupport.EXRULE, event.getExRule());
        }
    	
    	if (event.getExDate()!= null) {
    		values.put(CalendarSupport.EXDATE, event.getExDate());
        }
    	if (event.getOriginalId() != null) {
    		values.put(CalendarSupport.ORIGINAL_ID, event.getOriginalId());
        }
    	if (event.getOriginalSyncId()!= null) {
    		values.put(CalendarSupport.ORIGINAL_SYNC_ID, event.getOriginalSyncId());
        }
    	
    	if (event.getOriginalInstanceTime()!= null) {
    		values.put(CalendarSupport.ORIGINAL_INSTANCE_TIME, event.getOriginalInstanceTime());
        }
    	if (event.getOriginalAllDay() != null) {
    		values.put(CalendarSupport.ORIGINAL_ALL_DAY, event.getOriginalAllDay());
        }
    	
    	if (event.getAccessLevel()!= null) {
    		values.put(CalendarSupport.ACCESS_LEVEL, event.getAccessLevel());
        }
    	if (event.getAvailability() != null) {
    		values.put(CalendarSupport.AVAILABILITY, event.getAvailability());
        }
    	if (event.getGuestsCanModify() != null) {
    		values.put(CalendarSupport.GUESTS_CAN_MODIFY, event.getGuestsCanModify());
        }
    	if (event.getGuestsCanInviteOthers() != null) {
    		values.put(CalendarSupport.GUESTS_CAN_INVITE_OTHERS, event.getGuestsCanInviteOthers());
        }
    	if (event.getGuestsCanSeeGuests() != null) {
    		values.put(CalendarSupport.GUESTS_CAN_SEE_GUESTS, event.getGuestsCanSeeGuests());
        }
    	if (event.getEventStatus() != null) {
    		values.put(CalendarSupport.STATUS, event.getEventStatus());
        }

        return values;
    }
    
    /**
     * Reads the id back the same way as the calendar lookup: first row's _ID, or 0L on a null
     * cursor, an empty cursor or an exception.
     */
    private Long getNewEventIdFromCursor(Uri uri)	{
    	Cursor cur = null;
        try {
        	cur = cr.query(uri, null,null, null, null);
        	if (cur != null && cur.moveToNext()) 
        		return cur.getLong(cur.getColumnIndex(CalendarSupport._ID));  
        } catch (Exception e) {
        			LogUtil.i(TAG, e.getMessage());
		}finally{
			closeCursor(cur);
		}
        
    	return 0L;
        
    }
    
    /**
     * Iterates in list order; insertReminder absorbs errors, so this loop always reaches the end
     * of the list.
     */
    private void insertReminders(Long eventID, List<Reminder> reminders) {
        for (Reminder reminder : reminders) {
            insertReminder(eventID, reminder);
        }
    }
    
    private void insertReminder(Long eventID, Reminder reminder){
    	try{
            cr.insert(reminderUri, createReminderContentValues(eventID, reminder));
    	}catch(Exception e){
    		LogUtil.i(TAG, e.getMessage());
    	}
        	
    }
    
    /**
     * Builds the reminder fields first, then adds the parent event id, so the link to the event is
     * set even when minute and method are both null.
     */
    private ContentValues createReminderContentValues(Long eventID, Reminder reminder) {
        ContentValues values = createReminderContentValues(reminder);
    	values.put(CalendarSupport.Reminders.EVENT_ID, eventID);
        return values;
    }

    /**
     * Minute and method are each put only when non-null.
     */
    private ContentValues createReminderContentValues(Reminder reminder)  {
        ContentValues values = new ContentValues();
        if (reminder.getMinute() != null) {
        	values.put(CalendarSupport.Reminders.MINUTES,reminder.getMinute());
        }
        if (reminder.getMethod() != null) {
        	values.put(CalendarSupport.Reminders.METHOD,  reminder.getMethod());
        }
        return values;
    }
    
    /**
     * Iterates in list order; insertAttend absorbs errors, so every attendee is attempted.
     */
    private void insertAttendees(Long eventID, List<Attendee> attendees) {
        for (Attendee attendee : attendees) {
            insertAttend(eventID, attendee);
        }
    }
    
    private void insertAttend(Long eventID, Attendee attendee) {
    	try{
            cr.insert(attendeeUri, createAttendeeContentValues(eventID, attendee));
    	}catch(Exception e){
    		LogUtil.i(TAG, e.getMessage());
    	}
        	
    }
    
    /**
     * Same pattern as the reminder overload: attendee fields first, then the parent event id.
     */
    private ContentValues createAttendeeContentValues(Long eventID, Attendee attendee) {
        ContentValues values = createAttendeeContentValues(attendee);
    	values.put(CalendarSupport.Attendees.EVENT_ID, eventID);
        return values;
    }
    
    private ContentValues createAttendeeContentValues(Attendee attendee) {
        ContentValues values = new ContentValues();
        if (attendee.getAttendeeName() != null) {
        	values.put(CalendarSupport.Attendees.ATTENDEE_NAME,attendee.getAttendeeName());
        }
        if (attendee.getAttendeeEmail() != null) {
        	values.put(CalendarSupport.Attendees.ATTENDEE_EMAIL,attendee.getAttendeeEmail());
        }
        if (attendee.getAttendeeStatus() != null) {
        	values.put(CalendarSupport.Attendees.ATTENDEE_STATUS,  attendee.getAttendeeStatus());
        }
        if (attendee.getAttendeeType() != null) {
        	values.put(CalendarSupport.Attendees.ATTENDEE_TYPE,  attendee.getAttendeeType());
        }
        if (attendee.getAttendeeRelationship() != null) {
        	values.put(CalendarSupport.Attendees.ATTENDEE_RELATIONSHIP,  attendee.getAttendeeRelationship());
        }
        return values;
    }
    
    /**
     * Reads every row of the calendars table. The result is null if the query or parsing throws,
     * otherwise a list that may be empty.
     */
    public List<Calendar> queryCalendars()	{
        Cursor cursor = null;
        List<Calendar> calendars = null;
        
        try	{
        	cursor = database.query(calendarTableName, null, null, null, null, null, null);
        	calendars =  parseCalendarsFromCursor(cursor);            
        }	catch(Exception e)	{
        	LogUtil.i(TAG, e.getMessage());
        }	finally	{
        	if(cursor != null)
        		cursor.close();
        }
		return calendars;
    }
    
    /**
     * Reads every event row, and each row triggers two more queries through buildOneEvent. The
     * result is null on failure.
     */
    public List<Event> queryEvents()	{
        Cursor cursor = null;
        List<Event> events = null;
        
        try	{
        	cursor = database.query(eventTableName, null, null, null, null, null, null);
        	events =  parseEventsFromCursor(cursor);	            
        }	catch(Exception e)	{
        	LogUtil.i(TAG, e.getMessage());
        }	finally	{
        	closeCursor(cursor);
        }
		return events;
    }
    
    public List<Event> queryEventsByCalendarId(Long calendarID)	{
        Cursor cursor = null;
        List<Event> events = null;
        // The id is bound as a string argument; a null calendarID becomes the text "null" through
        // string concatenation.
        String SELECTION_EVENTS = CalendarSupport.CALENDAR_ID + " = ?";
        String[] ownerIdArg = { "" + calendarID };
        String orderBy = null;
        try	{
        	cursor = database.query(eventTableName, null, SELECTION_EVENTS, ownerIdArg, null, null, orderBy);        
        	events = parseEventsFromCursor(cursor);
        }	catch(Exception e)	{
        	LogUtil.i(TAG, e.getMessage());
        }	finally	{
        	if(cursor != null)
        		cursor.close();
        }
		return events;
    }

    /**
     * Long.toString unboxes eventId inside the try, so a null id ends up logged with a null list
     * returned instead of throwing.
     */
    private List<Reminder> queryRemindersByEventId(Long eventId)	{
    	List<Reminder> reminders = null;
		String selection = CalendarSupport.Reminders.EVENT_ID + "=?";
		Cursor cursor = null;
		
		try	{
			String[] selectionArgs ={Long.toString(eventId)};
			cursor = database.query(reminderTableName, null,selection, selectionArgs, null, null, null);
			reminders =parseRemindersFromCursor(cursor);
		}	catch(Exception e)	{
			LogUtil.i(TAG, e.getMessage());
		}	finally	{
			if(cursor != null)
				cursor.close();
		}
		
		return reminders;
    }
    
    /**
     * Mirrors queryRemindersByEventId against the attendees table, including returning null when
     * anything throws.
     */
    private List<Attendee> queryAttendeesByEventId(Long eventId)	{
    	List<Attendee> attendees = null;
		String selection = CalendarSupport.Attendees.EVENT_ID +"=?";
		Cursor cursor = null;
		try	{
			String[] selectionArgs ={Long.toString(eventId)};
			cursor = database.query(attendeeTableName, null,selection,selectionArgs, null, null, null);
			attendees = parseAttendeesFromCursor(cursor);	
		}	catch(Exception e)	{
			LogUtil.i(TAG, e.getMessage());
		}	finally	{
			if(cursor != null)
				cursor.close();
		}
		
		return attendees;
    }
    
    /**
     * The index is computed once before the loop. When it is null, the loop condition still
     * advances the cursor once before checking the index, so the result is an empty list. A null
     * cursor throws here and is caught by the caller.
     */
    private List<Calendar> parseCalendarsFromCursor(Cursor cursor)	{
    	List<Calendar> calendars = new ArrayList<Calendar>();
        Integer[] index = calculateCalendarIndex(cursor,CALENDERS_COLUMN_COUNT);
		while(cursor.moveToNext() && index != null)		{
			Calendar calendar = buildOneCalendar(cursor,index);
			calendars.add(calendar);
		}
		
		return calendars;
    }
    
    
    private List<Event> parseEventsFromCursor(Cursor cursor)	{
    	List<Event> events = new ArrayList<Event>();
        Integer[] index = calculateEventIndex(cursor,EVENTS_COLUMN_COUNT);
		while(cursor.moveToNext() && index != null)		{
			Event event = buildOneEvent(cursor,index);
			events.add(event);
		}
		
		return events;
    }
    
    /**
     * Same shape as parseCalendarsFromCursor: one index lookup, then one Reminder per row, giving
     * an empty list when the cursor lacks enough columns.
     */
    private List<Reminder> parseRemindersFromCursor(Cursor cursor)	{		
		Integer[] index = calculateReminderIndex(cursor,REMINDERS_COLUMN_COUNT);	
		List<Reminder> reminders = new ArrayList<Reminder>();
		
    	while(cursor.moveToNext() && index != null)  		{
			Reminder reminder = buildOneReminder(cursor,index);
			reminders.add(reminder);
		}
		
		return reminders;
    }
			
    /**
     * Same shape again for attendees, using the seven-slot attendee index.
     */
    private List<Attendee> parseAttendeesFromCursor(Cursor cursor)	{		
		Integer[] index = calculateAttendeeIndex(cursor,ATTENDEES_COLUMN_COUNT);	
		List<Attendee> attendees = new ArrayList<Attendee>();
		
		while(cursor.moveToNext() && index != null)	{
			Attendee attendee = buildOneAttendee(cursor,index);
			attendees.add(attendee);
		}
    	
    	return attendees;
    }
    
    /**
     * Only the total column count is checked. getColumnIndex returns -1 for a name the cursor
     * lacks, so a slot can hold -1 even when this check passes. Slot order must match the read
     * order in buildOneCalendar.
     */
    private Integer[] calculateCalendarIndex(Cursor cursor, Integer count){
    	Integer[] index = null;
		if (cursor.getColumnCount() >= count){
			index = new Integer[count];
			index[0] = cursor.getColumnIndex(CalendarSupport._ID);
			index[1] = cursor.getColumnIndex(CalendarSupport.Calendars.NAME);
			index[2] = cursor.getColumnIndex(CalendarSupport.Calendars.CALENDAR_DISPLAY_NAME);
			index[3] = cursor.getColumnIndex(CalendarSupport.Calendars.ACCOUNT_NAME);
			index[4] = cursor.getColumnIndex(CalendarSupport.Calendars.ACCOUNT_TYPE);
			index[5] = cursor.getColumnIndex(CalendarSupport.Calendars.CALENDAR_COLOR);
			index[6] = cursor.getColumnIndex(CalendarSupport.Calendars.CALENDAR_ACCESS_LEVEL);
			index[7] = cursor.getColumnIndex(CalendarSupport.Calendars.OWNER_ACCOUNT);
			index[8] = cursor.getColumnIndex(CalendarSupport.Calendars.VISIBLE);
			index[9] = cursor.getColumnIndex(CalendarSupport.Calendars.MAX_REMINDERS);
			//时区
			index[10] = cursor.getColumnIndex(CalendarSupport.Calendars.CALENDAR_TIME_ZONE);
		}
		return index;
    }
    
    /**
     * The 27 slots are filled in the same order buildOneEvent reads them. For example, slot 8 is
     * DTEND, which buildOneEvent reads through its isNull check.
     */
    private Integer[] calculateEventIndex(Cursor cursor, Integer count){
    	Integer[] index = null;
		if (cursor.getColumnCount() >= count){
			index = new Integer[count];
			index[0] = cursor.getColumnIndex(CalendarSupport._ID);
			index[1] = cursor.getColumnIndex(CalendarSupport.CALENDAR_ID);
			index[2] = cursor.getColumnIndex(CalendarSupport.TITLE);
			index[3] = cursor.getColumnIndex(CalendarSupport.EVENT_LOCATION);
			index[4] = cursor.getColumnIndex(CalendarSupport.DESCRIPTION);
			index[5] = cursor.getColumnIndex(CalendarSupport.ORGANIZER);
			index[6] = cursor.getColumnIndex(CalendarSupport.EVENT_COLOR);
			index[7] = cursor.getColumnIndex(CalendarSupport.DTSTART);
			index[8] = cursor.getColumnIndex(CalendarSupport.DTEND);
			index[9] = cursor.getColumnIndex(CalendarSupport.EVENT_TIMEZONE);
			index[10] = cursor.getColumnIndex(CalendarSupport.EVENT_END_TIMEZONE);
			index[11] = cursor.getColumnIndex(CalendarSupport.DURATION);
			index[12] = cursor.getColumnIndex(CalendarSupport.ALL_DAY);
			index[13] = cursor.getColumnIndex(CalendarSupport.RRULE);
			index[14] = cursor.getColumnIndex(CalendarSupport.RDATE);
			index[15] = cursor.getColumnIndex(CalendarSupport.EXRULE);
			index[16] = cursor.getColumnIndex(CalendarSupport.EXDATE);
			index[17] = cursor.getColumnIndex(CalendarSupport.ORIGINAL_ID);
			index[18] = cursor.getColumnIndex(CalendarSupport.ORIGINAL_SYNC_ID);
			index[19] = cursor.getColumnIndex(CalendarSupport.ORIGINAL_INSTANCE_TIME);
			index[20] = cursor.getColumnIndex(CalendarSupport.ORIGINAL_ALL_DAY);
			index[21] = cursor.getColumnIndex(CalendarSupport.ACCESS_LEVEL);
			index[22] = cursor.getColumnIndex(CalendarSupport.AVAILABILITY);
			index[23] = cursor.getColumnIndex(CalendarSupport.GUESTS_CAN_MODIFY);
			index[24] = cursor.getColumnIndex(CalendarSupport.GUESTS_CAN_INVITE_OTHERS);
			index[25] = cursor.getColumnIndex(CalendarSupport.GUESTS_CAN_SEE_GUESTS);
			index[26] = cursor.getColumnIndex(CalendarSupport.STATUS);
		}
		return index;
    }
    
    
    /**
     * Four slots: id, event id, minutes and method, in the order buildOneReminder reads them.
     */
    private Integer[] calculateReminderIndex(Cursor cursor, Integer count)	{	
		Integer[] index = null;
		if (cursor.getColumnCount() >= count){
			index = new Integer[count];
			index[0] = cursor.getColumnIndex(CalendarSupport._ID);
			index[1] = cursor.getColumnIndex(CalendarSupport.Reminders.EVENT_ID);
			index[2] = cursor.getColumnIndex(CalendarSupport.Reminders.MINUTES);
			index[3] = cursor.getColumnIndex(CalendarSupport.Reminders.METHOD);
		}
		return index;
    }
    
    /**
     * Seven slots in the order buildOneAttendee reads them, with the event id in slot 1.
     */
    private Integer[] calculateAttendeeIndex(Cursor cursor, Integer count)	{	
		Integer[] index = null;
		if (cursor.getColumnCount() >= count){
			index = new Integer[count];
			index[0] = cursor.getColumnIndex(CalendarSupport._ID);
			index[1] = cursor.getColumnIndex(CalendarSupport.Attendees.EVENT_ID);
			index[2] = cursor.getColumnIndex(CalendarSupport.Attendees.ATTENDEE_NAME);
			index[3] = cursor.getColumnIndex(CalendarSupport.Attendees.ATTENDEE_EMAIL);
			index[4] = cursor.getColumnIndex(CalendarSupport.Attendees.ATTENDEE_STATUS);
			index[5] = cursor.getColumnIndex(CalendarSupport.Attendees.ATTENDEE_TYPE);
			index[6] = cursor.getColumnIndex(CalendarSupport.Attendees.ATTENDEE_RELATIONSHIP);
		}
		return index;
    }
    
    /**
     * Reads slots by a running counter, so each setter line's position, not its column name,
     * decides which column it gets.
     */
    private Calendar buildOneCalendar(Cursor cursor, Integer[] index){
		Calendar calendar = new Calendar();
		int i = 0;
		calendar.set_id(cursor.getLong(index[i++]));
		calendar.setName(cursor.getString(index[i++]));
		calendar.setDisplayName(cursor.getString(index[i++]));
		calendar.setAccountName(cursor.getString(index[i++]));
		calendar.setAccountType(cursor.getString(index[i++]));
		calendar.setCalendarColor(cursor.getInt(index[i++]));
		
		calendar.setCalendarAccessLevel(cursor.getInt(index[i++]));
		calendar.setOwnerAccount(cursor.getString(index[i++]));
		calendar.setVisible(cursor.getInt(index[i++]));
		calendar.setMaxReminder(cursor.getInt(index[i++]));
		calendar.setCalendarTimezone(cursor.getString(index[i++]));
		
		return calendar;
    }
    
    /**
     * The counter walks slots 0 to 26 in the order calculateEventIndex filled them. Reordering or
     * removing a setter line shifts every later field onto the wrong column.
     */
    private Event buildOneEvent(Cursor cursor, Integer[] index){
		Event event = new Event();
		int i = 0;
		event.set_id(cursor.getLong(index[i++]));
		event.setCalendarId(cursor.getLong(index[i++]));
		event.setTitle(cursor.getString(index[i++]));

		event.setEventLocation(cursor.getString(index[i++]));
		event.setDescription(cursor.getString(index[i++]));
		event.setOrganizer(cursor.getString(index[i++]));
		event.setEventColor(cursor.getInt(index[i++]));
		
		event.setDtStart(cursor.getLong(index[i++]));
		// DTEND alone is tested for NULL, so an event without an end keeps a null end time instead
		// of a numeric default. After i++ the counter is 9, so index[i - 1] reads slot 8, the same
		// DTEND slot that was just tested.
		event.setDtEnd(cursor.isNull(index[i++]) ? null : cursor.getLong(index[i - 1]));
		event.setEventTimezone(cursor.getString(index[i++]));

		event.setEventEndTimezone(cursor.getString(index[i++]));
		event.setDuration(cursor.getString(index[i++]));
		event.setAllDay(cursor.getInt(index[i++]));
		event.setrRule(cursor.getString(index[i++]));

		event.setrDate(cursor.getString(index[i++]));
		event.setExRule(cursor.getString(index[i++]));
		event.setExDate(cursor.getString(index[i++]));
		event.setOriginalId(cursor.getString(index[i++]));
		
		event.setOriginalSyncId(cursor.getString(index[i++]));
		event.setOriginalInstanceTime(cursor.getString(index[i++]));
		event.setOriginalAllDay(cursor.getInt(index[i++]));
		event.setAccessLevel(cursor.getInt(index[i++]));
		
		event.setAvailability(cursor.getInt(index[i++]));
		event.setGuestsCanModify(cursor.getInt(index[i++]));
		event.setGuestsCanInviteOthers(cursor.getInt(index[i++]));
		event.setGuestsCanSeeGuests(cursor.getInt(index[i++]));
		
		event.setEventStatus(cursor.getInt(index[i++]));
		
		// Each event row runs two more queries on the same database. Reading N events therefore
		// costs 2N extra queries, and either list is null if its query fails.
		List<Reminder> reminders = queryRemindersByEventId(event.get_id());
		event.setReminders(reminders);
		List<Attendee> attendees = queryAttendeesByEventId(event.get_id());
		event.setAttendees(attendees);
		return event;
    }
    
    
    /**
     * Four positional reads; the event id comes from the row itself, not from a caller argument.
     */
    private Reminder buildOneReminder(Cursor cursor, Integer[] index)	{
		Reminder reminder = new Reminder();
		int i = 0;
		reminder.set_id(cursor.getLong(index[i++]));
		reminder.setEventId(cursor.getLong(index[i++]));
		reminder.setMinute(cursor.getInt(index[i++]));
		reminder.setMethod(cursor.getInt(index[i++]));
		
		return reminder;
    }
    
    /**
     * Seven positional reads, matching calculateAttendeeIndex.
     */
    private Attendee buildOneAttendee(Cursor cursor, Integer[] index)	{
    	Attendee attendee = new Attendee();
		int i = 0;
		attendee.set_id(cursor.getLong(index[i++]));
		attendee.setEventId(cursor.getLong(index[i++]));
		attendee.setAttendeeName(cursor.getString(index[i++]));
		attendee.setAttendeeEmail(cursor.getString(index[i++]));
		attendee.setAttendeeStatus(cursor.getInt(index[i++]));
		attendee.setAttendeeType(cursor.getInt(index[i++]));
		attendee.setAttendeeRelationship(cursor.getInt(index[i++]));
		
		return attendee;
    }
    
    /**
     * Uses the query overload with a trailing null limit and keeps only the first matching row.
     * The result is null when no row matches or the query throws.
     */
    public Calendar queryCalendarById(Long id){
        Cursor cursor = null;
        String SELECTION_CALENDARS_ID_EQUAL = CalendarSupport._ID + " = ?";
        String[] ownerIdArg ={String.valueOf(id)};
        Calendar calendar = null;
        try	{
        	cursor = database.query(calendarTableName, null, SELECTION_CALENDARS_ID_EQUAL,ownerIdArg,null,null,null,null);
        	calendar = parseCalendarFromCursor(cursor);        	
        }	catch(Exception e)	{
        	LogUtil.i(TAG, e.getMessage());
        }	finally	{
        	closeCursor(cursor);
        }
		
		return calendar;
    }

    /**
     * Unlike the list parsers, this moves to the first row before computing the index, so an empty
     * cursor returns null without looking at columns.
     */
    private Calendar parseCalendarFromCursor(Cursor cursor)	{		
		Calendar calendar = null;
		
		if(cursor != null && cursor.moveToNext()) {
			Integer[] index = calculateCalendarIndex(cursor,CALENDERS_COLUMN_COUNT);             
            if (index != null) {
                calendar = buildOneCalendar(cursor, index);
            }
		}
		
		return calendar;
    }
	
	/**
	 * Same lookup pattern as queryCalendarById; a found event also carries its reminders and
	 * attendees from the nested queries.
	 */
	public Event queryEventById(Long eventId)	{
		String[] selectionArgs ={String.valueOf(eventId)};
		String selection = CalendarSupport._ID + " = ?";
		Cursor cursor = null;
		Event event = null;
		
		try	{
			cursor = database.query(eventTableName, null, selection, selectionArgs, null, null, null, null);
			event = parseEventFromCursor(cursor);
		}	catch(Exception e)	{
			LogUtil.i(TAG, e.getMessage());
		}	finally	{
			closeCursor(cursor);
		}
		return event;
	}
	/**
	 * Returns null on a null cursor, no row, or too few columns; otherwise it builds only the
	 * first row.
	 */
	private Event parseEventFromCursor(Cursor cursor)	{
    	Event event = null;
    	
    	if(cursor != null && cursor.moveToNext())  {
			Integer[] index = calculateEventIndex(cursor,EVENTS_COLUMN_COUNT);
            if (index != null)  {
                event = buildOneEvent(cursor,index);
            }
		}
    	
    	return event;
    }
	
	/**
	 * 判断字段 
	 */
	private void checkField(Object obj) throws Exception	{
		// Objects that are neither Calendar nor Event pass through with no checks.
		if(obj instanceof Calendar)	{
			checkCalendarField(obj);
		}	else if(obj instanceof Event)	{
			checkEventField(obj);
		}
	}
	
	/**
	 * Checks run in a fixed order and the first null field throws. Of these, insertCalendar itself
	 * supplies every field except display name, and with it name.
	 */
	private void checkCalendarField(Object obj) throws Exception	{	
		if(((Calendar)obj).getAccountName() == null)  {
			throw new FieldNotFoundException("accountName is null!");
		}
		if(((Calendar)obj).getAccountType() == null)  {
			throw new FieldNotFoundException("AccountType is null");
		}
		if(((Calendar)obj).getName() == null)  {
		    throw new FieldNotFoundException("Name is null");
		}
		if(((Calendar)obj).getDisplayName()== null)  {
		    throw new FieldNotFoundException("displayname is null ");
		}
		if(((Calendar)obj).getCalendarColor()== null)	{
		    throw new FieldNotFoundException("calendarcolor is null");
		}
		if(((Calendar)obj).getCalendarAccessLevel()== null)	{
		    throw new FieldNotFoundException("calendarAccessLevel is null");
		}
		if(((Calendar)obj).getOwnerAccount()== null)	{
		    throw new FieldNotFoundException("ownerAccount is null");
		}

	}
	
	/**
	 * Start and calendar id are always required. With a null rrule only dtend is checked and
	 * duration is ignored. With an rrule set, duration is required even when dtend is present; for
	 * example, an rrule plus a dtend but no duration throws "duration is null".
	 */
	private void checkEventField(Object obj) throws Exception	{
		if(((Event)obj).getDtStart()== null)  {
		    throw new FieldNotFoundException("dtstart is null");
		}
	
		if(((Event)obj).getCalendarId()== null)  {
		    throw new FieldNotFoundException("calendarId is null");
		}
		if(((Event)obj).getrRule()== null)  {
			if(((Event)obj).getDtEnd()== null)  {
			    throw new FieldNotFoundException("dtend is null");
			}
	    }  
		else {
			if(((Event)obj).getDuration()== null) {
			throw new FieldNotFoundException("duration is null");
			}
	    }
	}
	
	/**
	 * Appends three query parameters to a copy of the Uri and leaves the field it came from
	 * unchanged.
	 */
	private Uri buildLocalCalendarUri(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarSupport.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarSupport.Calendars.ACCOUNT_NAME, ACCOUNTNAME)
                .appendQueryParameter(CalendarSupport.Calendars.ACCOUNT_TYPE, ACCOUNTTYPE)
                .build();
    }
	
	/**
	 * Returns the platform API level; nothing in this class calls it.
	 */
	public int checkBuildVersion(){
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Null-tolerant close that logs and swallows any error, so it can run in finally blocks
	 * without masking an earlier exception.
	 */
	private void closeCursor(Cursor cursor) 	{
		if(cursor != null)	{
			try	{
				cursor.close();
			} catch(Exception e){
				LogUtil.i(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * After this, every query method runs against a closed database. Most of them log the error
	 * and return null; queryEventsCount lets the exception escape.
	 */
	public void closeDatabase()	{
		if(database != null)
			database.close();
	}

	/**
	 * Unlike the other queries, this one has no catch: query errors reach the caller, while the
	 * finally block still closes the cursor.
	 */
	public int queryEventsCount() {
		Cursor cursor = null;
		try {
			// count(0) counts every row, because the constant 0 is never NULL.
			cursor = database.query(eventTableName, new String[] { "count(0)" }, null, null, null, null, null);
			// the aggregate query yields a single row holding the count
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			this.closeCursor(cursor);
		}
	}
	

}
