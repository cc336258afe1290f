/*
 * Moves calendar events between the Android calendar provider and CalendarItem objects for backup
 * and restore. Reading goes through getFirstItem, which fills an item from the current row of an
 * event cursor via setEvent, then runs one provider query each for the event's calendar, reminders
 * and attendees, handing every row to setCalendar, setReminder or setAttendees. Writing goes
 * through addItem, which turns the item into provider rows with getEvent, getReminders and
 * getAttendee; modifyItem is deleteItem followed by addItem. The set and get methods mirror each
 * other, in particular the all-day date shifts built on DateTime.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.vcalendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupport;

import java.util.LinkedList;

public class CalendarManager {
	private final static String TAG = "CalendarManager";

	/**
	 * Reads only the cursor's current row and never moves it, so the caller positions the cursor
	 * before each call. Each of the three follow-up queries has its own try/finally that closes
	 * its cursor and swallows any exception, so a failed lookup leaves those fields empty while
	 * the item is still returned.
	 */
	public CalendarItem getFirstItem(Cursor cur_Event, ContentResolver cr) {
		CalendarItem calendarItem = new CalendarItem();
		setEvent(cur_Event, calendarItem);
		// get the calendar
		Cursor cur_Cal = null;
		try {
			// The where clause is built by concatenating the calendar id, which setEvent read from
			// the long CALENDAR_ID column.
			cur_Cal = cr.query(CalendarSupport.Calendars.CONTENT_URI, null,CalendarSupport._ID + "=" + calendarItem.getCalendarId(), null, null);
			if (cur_Cal != null && cur_Cal.moveToFirst()) {
				setCalendar(cur_Cal, calendarItem);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cur_Cal != null) {
				cur_Cal.close();
			}
		}

		// get the reminders
		Cursor cur_Reminder = null;

		try {
			// Reminders and attendees are matched by the event's _ID, which setEvent stored as the
			// item key; every matching row is appended to the item.
			cur_Reminder = cr.query(CalendarSupport.Reminders.CONTENT_URI, null,
					CalendarSupport.Reminders.EVENT_ID + "=" + calendarItem.getKey(), null, null);
			if (cur_Reminder != null && cur_Reminder.moveToFirst()) {
				while (true) {
					setReminder(cur_Reminder, calendarItem);
					if (!cur_Reminder.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e("CalendarManager", "Get the reminder failed:\t" + e.getMessage());
			e.printStackTrace();

		} finally {
			if (cur_Reminder != null) {
				cur_Reminder.close();
			}
		}

		// get the attendees
		Cursor cur_Attendees = null;
		try {
			cur_Attendees = cr.query(CalendarSupport.Attendees.CONTENT_URI, null,
					CalendarSupport.Attendees.EVENT_ID + "=" + calendarItem.getKey(), null, null);
			if (cur_Attendees != null && cur_Attendees.moveToFirst()) {
				while (true) {
					setAttendees(cur_Attendees, calendarItem);
					if (!cur_Attendees.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e("CalendarManager", "Get the reminder failed:\t" + e.getMessage());
			e.printStackTrace();

		} finally {
			if (cur_Attendees != null) {
				cur_Attendees.close();
			}
		}

		return calendarItem;
	}

	/**
	 * Returns true once the event row is inserted; the results of the reminder and attendee bulk
	 * inserts are ignored. Any exception yields false, including one thrown after the event row is
	 * written, in which case that row stays in the provider.
	 */
	public boolean addItem(CalendarItem item, ContentResolver cr) {
		try {
			if (item == null) {
				LogUtil.e("CalendarManager", "Construct calendar item failed when adding.");
				return false;
			}
			Uri newItem = null;
			// fall back to the default calendar
			if (StringUtil.isNullOrEmpty(item.getCalendarId())) {
				// The default id is written back into the item, so the caller's object is changed.
				item.setCalendarId("1");
			}

			ContentValues calendarCvs = getEvent(item);
			if (calendarCvs == null) {
				LogUtil.e("CalendarManager", "Get the event of calendar item failed when adding.");
				return false;
			}
			// Replaces the key that getEvent put with null so the provider assigns a new id; an
			// added item therefore never keeps its old key.
			calendarCvs.put(CalendarSupport._ID, (String) null);

			newItem = cr.insert(CalendarSupport.CALANDEREVENTURI, calendarCvs);
			if (newItem == null) {
				LogUtil.e("CalendarManager", "Add event failed.");
				return false;
			}

			// The new key must be set before getReminders and getAttendee run, because both copy
			// it into each row's EVENT_ID.
			item.setKey(newItem.getLastPathSegment());

			// step 2: add the reminder
			LinkedList<ContentValues> remindersCvs = getReminders(item);
			if (remindersCvs != null) {
				LogUtil.i("CalendarManager", "insert reminder");
				cr.bulkInsert(CalendarSupport.Reminders.CONTENT_URI,
						remindersCvs.toArray(new ContentValues[0]));
			}

			// step 3: Add attendeeCvs info
			LinkedList<ContentValues> attendeesCvs = getAttendee(item);
			if (attendeesCvs == null) {
				LogUtil.i("CalendarManager", "No attendee to insert, attendeeCvs=null");
				return true;
			}
			if (attendeesCvs != null) {
				LogUtil.i("CalendarManager", "insert attendee");
				cr.bulkInsert(CalendarSupport.Attendees.CONTENT_URI,
						attendeesCvs.toArray(new ContentValues[0]));
				LogUtil.i("CalendarManager", "insert attendee end");
			}
		} catch (SQLiteFullException e) {
			LogUtil.e("CalendarManager", "Calendar database is full.");
			return false;
		} catch (SQLiteDatabaseCorruptException e) {
			LogUtil.e("CalendarManager", "Calendar database is corrupt.");
			return false;
		} catch (SQLiteDiskIOException e) {
			LogUtil.e("CalendarManager", "Access calendar database failed.");
			return false;
		} catch (Exception e) {
			LogUtil.e("CalendarManager", "Add calendar item failed.");
			return false;
		}
		return true;
	}

	/**
	 * Works as delete then re-add, so the event comes back under a new _ID, with reminders and
	 * attendees rebuilt from the item. A null or non-numeric key makes parseInt throw
	 * NumberFormatException, which is not caught here. If the delete removes nothing, nothing is
	 * added and false is returned; if the add fails after a successful delete, the old event is
	 * already gone.
	 */
	public boolean modifyItem(CalendarItem item, ContentResolver cr) {
		// modify the calendar item
		if (item == null) {
			LogUtil.e("CalendarManager", "Construct calendar item failed when modifying.");
			return false;
		}

		String itemKey = item.getKey();
		if (Integer.parseInt(itemKey) <= 0) {
			LogUtil.e("CalendarManager",
					"The _id of event item is out of range when modifying.");
			return false;
		}

		// step 0: delete the event item
		boolean isDeleted = false;
		isDeleted = deleteItem(itemKey, cr);

		// step 1: insert the event item and related reminder/attendee
		if (isDeleted) {
			return addItem(item, cr);
		}

		return false;
	}

	/**
	 * Deletes by appending the key as a path segment to the events URI; true only when the
	 * provider reports at least one removed row, false on zero rows or any exception.
	 */
	public boolean deleteItem(String key, ContentResolver cr) {
		int count = 0;
		try {
			Uri deleteUri = null;
			deleteUri = Uri.withAppendedPath(CalendarSupport.CALANDEREVENTURI, key);
			count = cr.delete(deleteUri, null, null);
		} catch (Exception e) {
			LogUtil.e("CalendarManager", "Delete calendar item failed.");
			e.printStackTrace();
			return false;
		}
		return count > 0 ? true : false;
	}

	/**
	 * Every lookup except the timezone uses getColumnIndexOrThrow, and the single catch of
	 * IllegalArgumentException silently stops filling at the first problem, leaving later fields
	 * unset. NumberFormatException is a subclass, so an unparsable duration below also skips the
	 * start, end, recurrence, calendar id, access level and availability.
	 */
	protected void setEvent(Cursor cursor, CalendarItem calItem) {
		if (cursor != null && calItem != null) {
			long DTSTART = 0, DTEND = 0;

			try {
				calItem.setKey(String.valueOf(cursor.getLong(cursor
						.getColumnIndexOrThrow(CalendarSupport._ID))));
				String title = cursor.getString(cursor
						.getColumnIndexOrThrow(CalendarSupport.TITLE));
				if (!StringUtil.isNullOrEmpty(title)) {
					calItem.setTitle(title);
				} else {
					calItem.setTitle("");
				}

				calItem.setLocation(cursor.getString(cursor
						.getColumnIndexOrThrow(CalendarSupport.EVENT_LOCATION)));
				calItem.setDescription(cursor.getString(cursor
						.getColumnIndexOrThrow(CalendarSupport.DESCRIPTION)));
				calItem.setStatus(String.valueOf(cursor.getLong(cursor
						.getColumnIndexOrThrow(CalendarSupport.STATUS))));
				calItem.setAllDay(String.valueOf(cursor.getInt(cursor
						.getColumnIndexOrThrow(CalendarSupport.ALL_DAY))));
				calItem.setTimezone(cursor.getString(cursor
						.getColumnIndex(CalendarSupport.EVENT_TIMEZONE)));

				// get DtStart and DtEnd
				DTSTART = cursor
						.getLong(cursor
								.getColumnIndexOrThrow(CalendarSupport.DTSTART));
				DTEND = cursor
						.getLong(cursor.getColumnIndexOrThrow(CalendarSupport.DTEND));
				LogUtil.d(TAG, "cur.getLong = " + DTEND);
				// no usable end time: derive it from the duration
				if (DTEND < DateTime.DT_MIN) {
					String SAMSUNG_DURATION = null;
					SAMSUNG_DURATION = cursor.getString(cursor.getColumnIndexOrThrow(CalendarSupport.DURATION));
					LogUtil.d(TAG, "DURATION = " + SAMSUNG_DURATION);

					if (!StringUtil.isNullOrEmpty(SAMSUNG_DURATION)) {
						// Only a number with one unit letter parses: "P3600S" strips to "3600",
						// giving DTEND = DTSTART + 3,600,000 ms, and "P2D" adds 172,800,000 ms. A
						// matching branch strips its letter, so later branches usually stop
						// matching; "PT1H" leaves "T1" and throws, and a unit such as "W" matches
						// no branch, so DTEND stays as read.
						if (SAMSUNG_DURATION.contains("S")) {
							SAMSUNG_DURATION = SAMSUNG_DURATION.replace("P", "").replace("S", "");
							long recur = Long.valueOf(SAMSUNG_DURATION);
							DTEND = DTSTART + recur * 1000;
						}
						if (SAMSUNG_DURATION.contains("M")) {
							SAMSUNG_DURATION = SAMSUNG_DURATION.replace("P", "").replace("M", "");
							long recur = Long.valueOf(SAMSUNG_DURATION);
							DTEND = DTSTART + recur * 60 * 1000;
						}
						if (SAMSUNG_DURATION.contains("H")) {
							SAMSUNG_DURATION = SAMSUNG_DURATION.replace("P", "").replace("H", "");
							long recur = Long.valueOf(SAMSUNG_DURATION);
							DTEND = DTSTART + recur * 3600 * 1000;
						}
						if (SAMSUNG_DURATION.contains("D")) {
							SAMSUNG_DURATION = SAMSUNG_DURATION.replace("P", "").replace("D", "");
							long recur = Long.valueOf(SAMSUNG_DURATION);
							DTEND = DTSTART + recur * 24 * 60 * 60 * 1000;
						}
					}
				}

				// All-day times become midnight of the same date in the item's zone: getUTC(long)
				// takes the date as seen in Asia/Hong_Kong and getGMT(String, zone) reads it back
				// as 00:00 in the item's zone. The end loses one day first, so a stored span of
				// March 1 00:00 UTC to March 2 00:00 UTC gives start and end both at March 1
				// midnight, an inclusive end that getEvent undoes.
				if ("1".equals(calItem.getAllDay())) {
					DTSTART = DateTime.getGMT(DateTime.getUTC(DTSTART),
							calItem.getTimezone());
					DTEND = DateTime.getGMT(DateTime.getUTC(DTEND - 24 * 60 * 60 * 1000),
							calItem.getTimezone());
				}
				calItem.setDtStart(DTSTART);
				calItem.setDtEnd(DTEND);

				// get RRULE(Recur RULE) and RDATE(Recur Date)
				calItem.setRRule(cursor.getString(cursor
						.getColumnIndexOrThrow(CalendarSupport.RRULE)));
				calItem.setRDate(cursor.getString(cursor
						.getColumnIndexOrThrow(CalendarSupport.RDATE)));

				calItem.setCalendarId(String.valueOf(cursor.getLong(cursor
						.getColumnIndexOrThrow(CalendarSupport.CALENDAR_ID))));
				calItem.setVisibility(cursor.getString(cursor
						.getColumnIndexOrThrow(CalendarSupport.ACCESS_LEVEL)));
				calItem.setTransparency(cursor.getString(cursor
						.getColumnIndexOrThrow(CalendarSupport.AVAILABILITY)));

			} catch (IllegalArgumentException e) {
			}

		}
	}

	/**
	 * Builds the provider row for an event and leaves out empty fields, so the provider keeps its
	 * own values for them. Returns null for a null item; otherwise DTSTART is always present.
	 */
	protected ContentValues getEvent(CalendarItem calItem) {
		if (calItem == null) {
			return null;
		}

		ContentValues values = new ContentValues();
		if (!StringUtil.isNullOrEmpty(calItem.getKey())) {
			values.put(CalendarSupport._ID, calItem.getKey());
		}

		if (!StringUtil.isNullOrEmpty(calItem.getCalendarId())) {
			values.put(CalendarSupport.CALENDAR_ID, calItem.getCalendarId());
		}

		String title = calItem.getTitle();
		if (!StringUtil.isNullOrEmpty(title)) {
			values.put(CalendarSupport.TITLE, title);
		}

		String location = calItem.getLocation();
		if (!StringUtil.isNullOrEmpty(location)) {
			values.put(CalendarSupport.EVENT_LOCATION, location);
		}

		String description = calItem.getDescription();
		if (!StringUtil.isNullOrEmpty(description)) {
			values.put(CalendarSupport.DESCRIPTION, description);
		}

		if (!StringUtil.isNullOrEmpty(calItem.getStatus())) {
			values.put(CalendarSupport.STATUS, calItem.getStatus());
		}

		// process DtStart and DtEnd
		long DTSTART = calItem.getDtStart();
		long DTEND = calItem.getDtEnd();
		// Reverses the all-day shift in setEvent: getGMT(long, zone) formats the date in the
		// item's zone (device default when empty) and getUTC(String) turns it into 08:00
		// Asia/Hong_Kong, which is 00:00 UTC. The end regains its day first, so start and end both
		// at March 1 midnight become March 1 to March 2 at 00:00 UTC.
		if ("1".equals(calItem.getAllDay())) {
			DTSTART = DateTime.getUTC(DateTime.getGMT(DTSTART,
					calItem.getTimezone()));
			DTEND = DateTime.getUTC(DateTime.getGMT(DTEND + 24 * 60 * 60 * 1000,
					calItem.getTimezone()));
		}
		if (!StringUtil.isNullOrEmpty(calItem.getAllDay())) {
			values.put(CalendarSupport.ALL_DAY, calItem.getAllDay());
		}
		values.put(CalendarSupport.DTSTART, DTSTART);
		// process RRULE

		if (!StringUtil.isNullOrEmpty(calItem.getRRule())) {
			values.put(CalendarSupport.RRULE, calItem.getRRule());
			// compatible
			String duration = String.valueOf((DTEND - DTSTART) / 1000);
			values.put(CalendarSupport.DURATION, "P" + duration + "S");

			if (!StringUtil.isNullOrEmpty(calItem.getAllDay())
					&& calItem.getAllDay().equals("1")) {
				String dtDuration = String.valueOf((DTEND - DTSTART) / 24 / 3600 / 1000);
				values.put(CalendarSupport.DURATION, "P" + dtDuration + "D");
				if (!dtDuration.equals("1")) {
					values.put(CalendarSupport.DTEND, DTEND);
				}
			}

		} else {
			values.put(CalendarSupport.DTEND, DTEND);

		}

		// process RDATE
		if (!StringUtil.isNullOrEmpty(calItem.getRDate())) {
			values.put(CalendarSupport.RDATE, calItem.getRDate());
		}
		if (!StringUtil.isNullOrEmpty(calItem.getTimezone())) {
			values.put(CalendarSupport.EVENT_TIMEZONE, calItem.getTimezone());
		}
		if (!StringUtil.isNullOrEmpty(calItem.getAllDay())
				&& calItem.getAllDay().equals("1")) {
			// All-day events are stored with "UTC", overriding the zone put just above, to match
			// the 00:00 UTC times computed earlier.
			values.put(CalendarSupport.EVENT_TIMEZONE, "UTC");
		}

		if (!StringUtil.isNullOrEmpty(calItem.getVisibility())) {
			values.put(CalendarSupport.ACCESS_LEVEL, calItem.getVisibility());
		}

		if (!StringUtil.isNullOrEmpty(calItem.getTransparency())) {
			values.put(CalendarSupport.AVAILABILITY, calItem.getTransparency());
		}
		// HAS_ALARM is only ever written as 1, and only when the item has reminders.
		if (calItem.getReminders().size() > 0) {
			values.put(CalendarSupport.HAS_ALARM, 1);
		}

		if (values.size() <= 0) {
			return null;
		} else {
			return values;
		}
	}

	/** Calendar */
	protected void setCalendar(Cursor cursor, CalendarItem calItem) {
		// Copies the calendar's _ID and display name from the current Calendars row into the item;
		// a missing column ends the copy silently.
		if (cursor != null && calItem != null) {

			try {
				calItem.setCalendarId(String.valueOf(cursor.getLong(cursor
						.getColumnIndexOrThrow(CalendarSupport._ID))));

				calItem.setCalendarDisplayName(cursor.getString(cursor
						.getColumnIndexOrThrow(CalendarSupport.Calendars.CALENDAR_DISPLAY_NAME)));

			} catch (IllegalArgumentException e) {

			}

		}
	}

	/**
	 * Counterpart of setCalendar, building a Calendars row from the item's calendar id and display
	 * name; null when the item is null or both are empty.
	 */
	protected ContentValues getCalendar(CalendarItem calItem) {
		if (calItem == null) {
			return null;
		}

		ContentValues values = new ContentValues();
		if (!StringUtil.isNullOrEmpty(calItem.getCalendarId())) {
			values.put(CalendarSupport._ID, calItem.getCalendarId());
		}

		if (!StringUtil.isNullOrEmpty(calItem.getCalendarDisplayName())) {
			values.put(CalendarSupport.Calendars.CALENDAR_DISPLAY_NAME,
					calItem.getCalendarDisplayName());
		}

		if (values.size() <= 0) {
			return null;
		} else {
			return values;
		}
	}

	/** Reminders */
	protected void setReminder(Cursor cursor, CalendarItem calItem) {
		// Each row appends its minutes to the item's list, but the method is one field overwritten
		// per row, so only the last row's method is kept and getReminders applies it to every
		// reminder.
		if (cursor != null && calItem != null) {

			try {
				calItem.addReminder(String.valueOf(cursor.getLong(cursor
						.getColumnIndexOrThrow(CalendarSupport.Reminders.MINUTES))));

				calItem.setRemMethod(String.valueOf(cursor.getLong(cursor
						.getColumnIndexOrThrow(CalendarSupport.Reminders.METHOD))));

			} catch (IllegalArgumentException e) {
			}

		}
	}

	/**
	 * Returns null for a null item or a null or empty list, and skips empty entries, so it can
	 * return an empty list when every entry is empty. Must run after the key is set, because each
	 * row takes it as EVENT_ID.
	 */
	protected LinkedList<ContentValues> getReminders(CalendarItem calItem) {
		if (calItem == null) {
			return null;
		}

		// get reminders
		LinkedList<String> reminders = calItem.getReminders();
		if (reminders == null) {
			return null;
		}

		if (reminders.size() <= 0) {
			return null;
		}

		// add reminder
		LinkedList<ContentValues> remindersValues = new LinkedList<ContentValues>();
		for (int i = 0; i < reminders.size(); i++) {
			if (StringUtil.isNullOrEmpty(reminders.get(i))) {
				continue;
			}

			// An empty method defaults to METHOD_ALERT and is written back into the item.
			if (StringUtil.isNullOrEmpty(calItem.getRemMethod())) {
				calItem.setRemMethod(String
						.valueOf(CalendarSupport.Reminders.METHOD_ALERT));
			}
			ContentValues reminderValues = new ContentValues();
			reminderValues.clear();
			reminderValues.put(CalendarSupport.Reminders.MINUTES, reminders.get(i));
			reminderValues.put(CalendarSupport.Reminders.METHOD, calItem.getRemMethod());
			reminderValues.put(CalendarSupport.Reminders.EVENT_ID, calItem.getKey());
			remindersValues.add(reminderValues);
		}
		return remindersValues;
	}

	/** Attendees **/
	protected void setAttendees(Cursor cursor, CalendarItem calItem) {
		// Appends one attendee per cursor row from five columns; a missing column drops that row's
		// attendee without any error.
		if (cursor != null && calItem != null) {
			try {
				String attendeeEmail = cursor.getString(cursor
						.getColumnIndexOrThrow(CalendarSupport.Attendees.ATTENDEE_EMAIL));
				String attendeeName = cursor.getString(cursor
						.getColumnIndexOrThrow(CalendarSupport.Attendees.ATTENDEE_NAME));
				int attendeeRelationship = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(CalendarSupport.Attendees.ATTENDEE_RELATIONSHIP));
				int attendeeStatus = cursor.getInt(cursor
						.getColumnIndexOrThrow(CalendarSupport.Attendees.ATTENDEE_STATUS));
				int attendeeType = cursor.getInt(cursor
						.getColumnIndexOrThrow(CalendarSupport.Attendees.ATTENDEE_TYPE));
				calItem.addAttendee(attendeeRelationship, attendeeStatus, attendeeType,
						attendeeName, attendeeEmail);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * Builds one row per attendee, tied to the event by the item key that addItem sets from the
	 * inserted URI before this call; null for a null item or a null or empty attendee list.
	 */
	protected LinkedList<ContentValues> getAttendee(CalendarItem calItem) {
		if (calItem == null) {
			return null;
		}
		LinkedList<RAttendee> attendees = calItem.getmAttendees();
		if (attendees == null) {
			return null;
		}
		if (attendees.size() <= 0) {
			return null;
		}
		LinkedList<ContentValues> attendeesValues = new LinkedList<ContentValues>();
		// add attendeeCvs
		for (int i = 0; i < attendees.size(); i++) {
			ContentValues attendeeValues = new ContentValues();
			attendeeValues.clear();
			RAttendee att = attendees.get(i);
			attendeeValues.put(CalendarSupport.Attendees.EVENT_ID, calItem.getKey());
			attendeeValues.put(CalendarSupport.Attendees.ATTENDEE_NAME, att.mName);
			attendeeValues.put(CalendarSupport.Attendees.ATTENDEE_EMAIL, att.mEmail);
			attendeeValues.put(CalendarSupport.Attendees.ATTENDEE_RELATIONSHIP,
					att.mRelationship);
			attendeeValues.put(CalendarSupport.Attendees.ATTENDEE_STATUS, att.mStatus);
			attendeeValues.put(CalendarSupport.Attendees.ATTENDEE_TYPE, att.mType);
			attendeesValues.add(attendeeValues);
		}
		return attendeesValues;
	}
	
}
