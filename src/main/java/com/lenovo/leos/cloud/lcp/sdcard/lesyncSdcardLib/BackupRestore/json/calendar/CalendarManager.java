/*
 * Copies calendar events between the system calendar provider, reached through a ContentResolver,
 * and CalendarItem objects. Reading starts from a cursor already positioned on an event row.
 * setEvent fills the item, and its key and calendar id then drive three more queries: the owning
 * calendar, the reminders and the attendees. Writing goes the other way: getEvent builds the event
 * row and the insert returns a new id, which becomes the event id for the reminder and attendee
 * rows. Modifying is delete followed by add. All-day times are shifted through DateTime in both
 * directions so that a round trip keeps the same calendar dates.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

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
	 * Builds one item from the current row of cur, so the caller owns the cursor and its position.
	 * Each lookup sits in its own try/finally, so a failed query is logged and skipped, and its
	 * cursor is still closed. The item is returned with whatever parts were filled.
	 */
	public CalendarItem getFirstItem(Cursor cur,ContentResolver contentResolver) {
		CalendarItem item = new CalendarItem();

		// Must run first, because the key and calendar id used by the three queries below come
		// from the event row.
		setEvent(cur, item);

		Cursor calender = null;
		try {
			// At most one calendar row is expected, so only the first row is read.
			calender = contentResolver.query(CalendarSupport.CALENDER_CONTENT_URI, null, CalendarSupport._ID + "=" + item.getCalendarId(), null, null);
			if (calender != null && calender.moveToFirst()) {
				setCalendar(calender, item);
			}
		} catch (Exception e) {
			LogUtil.w(e);
		} finally {
			if (calender != null) {
				calender.close();
			}
		}

		Cursor reminder = null;
		try {
			// Every reminder row for this event is added to the item, one per loop turn.
			reminder = contentResolver.query(CalendarSupport.Reminders.CONTENT_URI, null,
					CalendarSupport.Reminders.EVENT_ID + "=" + item.getKey(), null, null);
			if (reminder != null && reminder.moveToFirst()) {
				do {
					setReminder(reminder, item);
				} while (reminder.moveToNext());
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "Get the reminder failed:\t"+e.getMessage());
			LogUtil.w(e);
		} finally {
			if (reminder != null) {
				reminder.close();
			}
		}

		Cursor attendee = null;
		try {
			// Every attendee row for this event is appended to the item in cursor order.
			attendee = contentResolver.query(CalendarSupport.Attendees.CONTENT_URI, null,
					CalendarSupport.Attendees.EVENT_ID + "=" + item.getKey(), null, null);
			if (attendee != null && attendee.moveToFirst()) {
				do {
					setAttendees(attendee, item);
				} while (attendee.moveToNext());
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "Get the reminder failed:\t"+e.getMessage());
			LogUtil.w(e);
		} finally {
			if (attendee != null) {
				attendee.close();
			}
		}

		return item;
	}

	/**
	 * Returns true only after the event row is inserted and both bulk inserts return without
	 * throwing. Every exception, including the three SQLite cases, is logged and reported as
	 * false.
	 */
	public boolean addItem(CalendarItem calendarItem,ContentResolver contentResolver) {
		Uri uri;
		ContentValues cvs = null;
		LinkedList<ContentValues> reminderCvs;
		LinkedList<ContentValues> attendeeCvs;

		try {
			if (calendarItem == null) {
				LogUtil.e(TAG, "Construct calendar item failed when adding.");
				return false;
			}

			// An item with no calendar id is placed in calendar "1".
			if (StringUtil.isNullOrEmpty(calendarItem.getCalendarId())) {
				calendarItem.setCalendarId("1");
			}
			cvs = getEvent(calendarItem);
			if (cvs == null) {
				LogUtil.e(TAG, "Get the event of calendar item failed when adding.");
				return false;
			}

			// Clears any _ID that getEvent copied from the item's key, so the provider assigns a
			// new id instead of reusing the old one.
			cvs.put(CalendarSupport._ID, (String) null);
			uri = contentResolver.insert(CalendarSupport.CALANDEREVENTURI, cvs);

			if (uri == null) {
				LogUtil.e(TAG, "Add event failed.");
				return false;
			}

			// The new row id becomes the key. getReminders and getAttendee read it as EVENT_ID, so
			// this must happen before they are called.
			calendarItem.setKey(uri.getLastPathSegment());

			// getReminders and getAttendee return null when the item has no entries, and then no
			// bulk insert is made.
			reminderCvs = getReminders(calendarItem);
			if (reminderCvs != null) {
				LogUtil.i(TAG, "insert reminder");
				contentResolver.bulkInsert(CalendarSupport.Reminders.CONTENT_URI,
						reminderCvs.toArray(new ContentValues[0]));
			}

			attendeeCvs = getAttendee(calendarItem);
			if (attendeeCvs != null) {
				LogUtil.i(TAG, "insert attendee");
				contentResolver.bulkInsert(CalendarSupport.Attendees.CONTENT_URI,
						attendeeCvs.toArray(new ContentValues[0]));
				LogUtil.i(TAG, "insert attendee end");
			}
		} catch (SQLiteFullException e) {
			LogUtil.e(TAG, "Calendar database is full.");
			return false;
		} catch (SQLiteDatabaseCorruptException e) {
			LogUtil.e(TAG, "Calendar database is corrupt.");
			return false;
		} catch (SQLiteDiskIOException e) {
			LogUtil.e(TAG, "Access calendar database failed.");
			return false;
		} catch (Exception e) {
			// Any other failure also ends with false, but this message has no exception detail.
			LogUtil.e(TAG, "Add calendar item failed.");
			return false;
		}

		return true;
	}

	/**
	 * Replaces the stored event by deleting the row for the item's key and then adding the item as
	 * a new row. The item therefore ends up with a new key. When the delete removes no row,
	 * nothing is added.
	 */
	public boolean modifyItem(CalendarItem calendarItem,ContentResolver contentResolver) {
		if (calendarItem == null) {
			LogUtil.e(TAG, "Construct calendar item failed when modifying.");
			return false;
		}

		String keystr = calendarItem.getKey();
		// The key must be a positive decimal integer. A null or non-numeric key makes parseInt
		// throw NumberFormatException out of this method.
		if (Integer.parseInt(keystr) <= 0) {
			LogUtil.e(TAG, "The _id of event item is out of range when modifying.");
			return false;
		}

		if(deleteItem(keystr,contentResolver)){
			return addItem(calendarItem,contentResolver);
		}

		return false;
	}

	/**
	 * Deletes the event whose id is key by appending it to the events URI. Returns true only when
	 * at least one row was removed.
	 */
	public boolean deleteItem(String key,ContentResolver contentResolver) {
		int result = 0;

		try {
			Uri uri = Uri.withAppendedPath(CalendarSupport.CALANDEREVENTURI, key);
			result = contentResolver.delete(uri, null, null);
		} catch (Exception e) {
			LogUtil.e(TAG, "Delete calendar item failed.");
			LogUtil.w(e);
			return false;
		}

		if (result <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Maps the event row's columns onto the item. A missing column makes getColumnIndexOrThrow
	 * throw IllegalArgumentException, which is swallowed, so fields after that point stay unset.
	 */
	protected void setEvent(final Cursor cur, final CalendarItem item) {
		if (cur == null || item == null) {
			return;
		}

		try {
			// The row _id becomes the item key, which later queries use as the event id.
			item.setKey(String.valueOf(cur.getLong(cur.getColumnIndexOrThrow(CalendarSupport._ID))));

			String title = cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.TITLE));
			if (!StringUtil.isNullOrEmpty(title)) {
				item.setTitle(title);
			} else {
				item.setTitle("");
			}
			item.setLocation(cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.EVENT_LOCATION)));
			item.setDescription(cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.DESCRIPTION)));
			item.setStatus(String.valueOf(cur.getLong(cur.getColumnIndexOrThrow(CalendarSupport.STATUS))));
			item.setAllDay(String.valueOf(cur.getInt(cur.getColumnIndexOrThrow(CalendarSupport.ALL_DAY))));
			// Unlike the other columns, this uses getColumnIndex, so an absent timezone column
			// does not trigger the IllegalArgumentException path.
			item.setTimezone(cur.getString(cur.getColumnIndex(CalendarSupport.EVENT_TIMEZONE)));

			long dtStart = cur.getLong(cur.getColumnIndexOrThrow(CalendarSupport.DTSTART));
			long dtEnd = cur.getLong(cur.getColumnIndexOrThrow(CalendarSupport.DTEND));

			LogUtil.d(TAG, "cur.getLong = "+dtEnd);
			// No usable end time: derive it from the DURATION field (e.g. "P3600S")
			if (dtEnd < DateTime.DT_MIN) {
				String durationStr = cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.DURATION));
				LogUtil.d(TAG, "DURATION = "+durationStr);
				if (!StringUtil.isNullOrEmpty(durationStr)) {
					// Each unit branch strips "P" and its letter, parses the rest and scales it to
					// milliseconds. For example, "P3600S" gives 3600*1000 = 3,600,000 ms, and
					// "P2D" gives 2*86,400,000 = 172,800,000 ms after dtStart.
					if (durationStr.contains("S")) {
						durationStr = durationStr.replace("P", "");
						durationStr = durationStr.replace("S", "");
						long durationSec = Long.valueOf(durationStr);
						dtEnd = dtStart + durationSec*1000;
					}
					if (durationStr.contains("M")) {
						durationStr = durationStr.replace("P", "");
						durationStr = durationStr.replace("M", "");
						long durationMin = Long.valueOf(durationStr);
						dtEnd = dtStart + durationMin*60*1000;
					}
					if (durationStr.contains("H")) {
						durationStr = durationStr.replace("P", "");
						durationStr = durationStr.replace("H", "");
						long durationHour = Long.valueOf(durationStr);
						dtEnd = dtStart + durationHour*60*60*1000;
					}
					if (durationStr.contains("D")) {
						durationStr = durationStr.replace("P", "");
						durationStr = durationStr.replace("D", "");
						long durationDay = Long.valueOf(durationStr);
						dtEnd = dtStart + durationDay*24*60*60*1000;
					}
				}
			}

			// All-day times become midnight of the same calendar date in the item's timezone.
			// getUTC(long) keeps only the date, and getGMT(String, tz) reads that date at 00:00:00
			// in tz.
			if ("1".equals(item.getAllDay())) {
				dtStart = DateTime.getGMT(DateTime.getUTC(dtStart), item.getTimezone());
				// The end is moved back one day before conversion. getEvent adds that day back
				// when writing, so the round trip restores it.
				dtEnd = DateTime.getGMT(DateTime.getUTC(dtEnd-24*60*60*1000), item.getTimezone());
			}
			item.setDtStart(dtStart);
			item.setDtEnd(dtEnd);

			item.setRRule(cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.RRULE)));
			item.setRDate(cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.RDATE)));
			item.setCalendarId(String.valueOf(cur.getLong(cur.getColumnIndexOrThrow(CalendarSupport.CALENDAR_ID))));
			item.setVisibility(cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.ACCESS_LEVEL)));
			item.setTransparency(cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.AVAILABILITY)));
		} catch (IllegalArgumentException e) {
		}
		;
	}

	/**
	 * Builds the event row for insertion from the item, leaving out empty strings. DTSTART and
	 * EVENT_TIMEZONE are always put, so the result is never null unless item is null.
	 */
	protected ContentValues getEvent(final CalendarItem item) {
		if (item == null) {
			return null;
		}

		ContentValues cv = new ContentValues();

		// The key is copied as _ID here. addItem overwrites it with null before inserting.
		if (!StringUtil.isNullOrEmpty(item.getKey())) {
			cv.put(CalendarSupport._ID, item.getKey());
		}
		if (!StringUtil.isNullOrEmpty(item.getCalendarId())) {
			cv.put(CalendarSupport.CALENDAR_ID, item.getCalendarId());
		}

		String title = item.getTitle();
		if (!StringUtil.isNullOrEmpty(title)) {
			cv.put(CalendarSupport.TITLE, title);
		}

		String location = item.getLocation();
		if (!StringUtil.isNullOrEmpty(location)) {
			cv.put(CalendarSupport.EVENT_LOCATION, location);
		}

		String description = item.getDescription();
		if (!StringUtil.isNullOrEmpty(description)) {
			cv.put(CalendarSupport.DESCRIPTION, description);
		}

		if (!StringUtil.isNullOrEmpty(item.getStatus())) {
			cv.put(CalendarSupport.STATUS, item.getStatus());
		}

		long dtStart = item.getDtStart();
		long dtEnd = item.getDtEnd();
		// Reverses the shift made in setEvent. The date in the item's timezone is turned into
		// 08:00 in Asia/Hong_Kong, which is 00:00 UTC because that zone is UTC+8. The end gets its
		// day back first.
		if ("1".equals(item.getAllDay())) {
			dtStart = DateTime.getUTC(DateTime.getGMT(dtStart, item.getTimezone()));
			dtEnd = DateTime.getUTC(DateTime.getGMT(dtEnd+24*60*60*1000, item.getTimezone()));
		}
		if (!StringUtil.isNullOrEmpty(item.getAllDay())) {
			cv.put(CalendarSupport.ALL_DAY, item.getAllDay());
		}
		cv.put(CalendarSupport.DTSTART, dtStart);

		// A recurring event stores a DURATION string instead of DTEND. For example, 7,200,000 ms
		// between start and end gives "P7200S".
		if (!StringUtil.isNullOrEmpty(item.getRRule())) {
			cv.put(CalendarSupport.RRULE, item.getRRule());
			long duration = dtEnd - dtStart;

			String sec = String.valueOf(duration / 1000);
			cv.put(CalendarSupport.DURATION, "P" + sec + "S");
			// An all-day recurrence uses whole days instead. For example, 172,800,000 ms gives
			// "P2D", and because that is not "1", DTEND is written as well.
			if (!StringUtil.isNullOrEmpty(item.getAllDay()) && item.getAllDay().equals("1")) {
				String days = String.valueOf(duration / 24 / 3600 / 1000);
				cv.put(CalendarSupport.DURATION, "P" + days + "D");
				if (!days.equals("1")) {
					cv.put(CalendarSupport.DTEND, dtEnd);
				}
			}
		} else {
			cv.put(CalendarSupport.DTEND, dtEnd);
		}

		if (!StringUtil.isNullOrEmpty(item.getRDate())) {
			cv.put(CalendarSupport.RDATE, item.getRDate());
		}

		// Times are stored as GMT instants, and all-day events are marked UTC to match the
		// midnight-UTC start built above.
		cv.put(CalendarSupport.EVENT_TIMEZONE, "GMT");
		if (!StringUtil.isNullOrEmpty(item.getAllDay()) && item.getAllDay().equals("1")) {
			cv.put(CalendarSupport.EVENT_TIMEZONE, "UTC");
		}
		if (!StringUtil.isNullOrEmpty(item.getVisibility())) {
			cv.put(CalendarSupport.ACCESS_LEVEL, item.getVisibility());
		}

		if (!StringUtil.isNullOrEmpty(item.getTransparency())) {
			cv.put(CalendarSupport.AVAILABILITY, item.getTransparency());
		}

		// Sets HAS_ALARM when the item has any reminder string, even a blank one that getReminders
		// later skips.
		if (item.getReminders().size() > 0) {
			cv.put(CalendarSupport.HAS_ALARM, 1);
		}

		return cv.size() > 0 ? cv : null;
	}

	/**
	 * Copies the calendar row's id and name into the item. A missing column is swallowed as in
	 * setEvent.
	 */
	protected void setCalendar(final Cursor cur, final CalendarItem item) {
		if (cur == null || item == null) {
			return;
		}

		try {
			item.setCalendarId(String.valueOf(cur.getLong(cur.getColumnIndexOrThrow(CalendarSupport._ID))));
			item.setCalendarDisplayName(cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.Calendars.NAME)));
		} catch (IllegalArgumentException e) {
		}
		;
	}

	/**
	 * Mirror of setCalendar: returns null when neither the id nor the name is set.
	 */
	protected ContentValues getCalendar(final CalendarItem item) {
		if (item == null) {
			return null;
		}

		ContentValues cv = new ContentValues();

		if (!StringUtil.isNullOrEmpty(item.getCalendarId())) {
			cv.put(CalendarSupport._ID, item.getCalendarId());
		}
		if (!StringUtil.isNullOrEmpty(item.getCalendarDisplayName())) {
			cv.put(CalendarSupport.Calendars.NAME, item.getCalendarDisplayName());
		}

		return cv.size() > 0 ? cv : null;
	}

	/**
	 * Called once per reminder row. Each row adds its minutes, but the method is overwritten, so
	 * the last row's method is the one kept.
	 */
	protected void setReminder(final Cursor cur, final CalendarItem item) {
		if (cur == null || item == null) {
			return;
		}

		try {
			item.addReminder(String.valueOf(cur.getLong(cur.getColumnIndexOrThrow(CalendarSupport.Reminders.MINUTES))));
			item.setRemMethod(String.valueOf(cur.getLong(cur.getColumnIndexOrThrow(CalendarSupport.Reminders.METHOD))));
		} catch (IllegalArgumentException e) {
		}
		;
	}

	/**
	 * Reads one attendee row and appends it to the item. If any of the five columns is missing,
	 * that row is skipped without notice.
	 */
	protected void setAttendees(final Cursor cur, final CalendarItem item) {
		if (cur == null || item == null) {
			return;
		}

		try {
			String email = cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.Attendees.ATTENDEE_EMAIL));
			String name = cur.getString(cur.getColumnIndexOrThrow(CalendarSupport.Attendees.ATTENDEE_NAME));
			int relationship = cur.getInt(cur.getColumnIndexOrThrow(CalendarSupport.Attendees.ATTENDEE_RELATIONSHIP));
			int status = cur.getInt(cur.getColumnIndexOrThrow(CalendarSupport.Attendees.ATTENDEE_STATUS));
			int type = cur.getInt(cur.getColumnIndexOrThrow(CalendarSupport.Attendees.ATTENDEE_TYPE));
			item.addAttendee(relationship, status, type, name, email);
		} catch (IllegalArgumentException e) {
		}
		;
	}

	/**
	 * Returns one row per attendee, each tied to the item's current key, or null when there are
	 * none. Call it only after the key holds the inserted event id.
	 */
	protected LinkedList<ContentValues> getAttendee(final CalendarItem item) {
		if (item == null) {
			return null;
		}
		LinkedList<RAttendee> attendees = item.getmAttendees();
		if (attendees == null) {
			return null;
		}

		int size = attendees.size();
		if(size<=0)
			return null;

		LinkedList<ContentValues> values = new LinkedList<ContentValues>();
		RAttendee attendee = null;

		for (int i = 0; i < size; i++) {
			ContentValues cv = new ContentValues();
			cv.clear();
			attendee = attendees.get(i);
			cv.put(CalendarSupport.Attendees.EVENT_ID, item.getKey());
			cv.put(CalendarSupport.Attendees.ATTENDEE_NAME, attendee.mName);
			cv.put(CalendarSupport.Attendees.ATTENDEE_EMAIL, attendee.mEmail);
			cv.put(CalendarSupport.Attendees.ATTENDEE_RELATIONSHIP, attendee.mRelationship);
			cv.put(CalendarSupport.Attendees.ATTENDEE_STATUS, attendee.mStatus);
			cv.put(CalendarSupport.Attendees.ATTENDEE_TYPE, attendee.mType);
			values.add(cv);
		}
		return values;
	}

	/**
	 * Returns one row per non-blank minutes entry, each tied to the item's current key. If every
	 * entry is blank, the list is empty rather than null.
	 */
	protected LinkedList<ContentValues> getReminders(final CalendarItem item) {
		if (item == null) {
			return null;
		}
		LinkedList<String> reminders = item.getReminders();
		if (reminders == null) {
			return null;
		}
		int size = reminders.size();
		if(size<=0)
			return null;

		LinkedList<ContentValues> values = new LinkedList<ContentValues>();

		for (int i = 0; i < size; i++) {
			if (!StringUtil.isNullOrEmpty(reminders.get(i))) {
				// A missing method defaults to METHOD_ALERT. It is written back onto the item, so
				// every row shares it.
				if (StringUtil.isNullOrEmpty(item.getRemMethod())) {
					item.setRemMethod(String.valueOf(CalendarSupport.Reminders.METHOD_ALERT));
				}

				ContentValues cv = new ContentValues();
				cv.clear();
				cv.put(CalendarSupport.Reminders.MINUTES, reminders.get(i));
				cv.put(CalendarSupport.Reminders.METHOD, item.getRemMethod());
				cv.put(CalendarSupport.Reminders.EVENT_ID, item.getKey());
				values.add(cv);
			}
		}
		
		return values;
	}

}
