/*
 * Implements ScheduleDao against a calendar to-do content provider, turning each cursor row into a
 * Schedule and each Schedule back into ContentValues. Every read goes through buildOneSchedule,
 * which requires every column and attaches a sync id looked up for the user captured in the
 * constructor. Insert and update log provider failures and rethrow them, while delete by id logs
 * and swallows them. Query methods close their cursors in finally blocks through closeCursor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata.CalendarSupportDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.Schedule;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDaoImpl implements ScheduleDao {
	private Uri scheduleUri = Uri.parse("content://com.lenovo.app.calendar/todo");
	private static final String SCHEDULE_URI = "content://com.lenovo.app.calendar/todo";
	private Context mContext;
	private ContentResolver resolver;
	
	private String currentUser;
	
	/**
	 * The context, resolver and user name are fetched once, in that order, because the resolver
	 * comes from the context. The user stays fixed for the lifetime of the instance.
	 */
	public ScheduleDaoImpl() {
		mContext = ContextUtil.getContext();
		resolver = mContext.getContentResolver();
		currentUser = LSFUtil.getUserName();
	}
	
	/**
	 * Returns all rows in ascending _id order, or an empty list for a null cursor. Query and
	 * column errors reach the caller after the cursor is closed.
	 */
	public List<Schedule> queryAllSchedules() {
		Cursor cursor = null;
		try {
			String sortOrder = "_id";
			cursor = resolver.query(scheduleUri, null, null, null, sortOrder);
			
			List<Schedule> list = parseSchedulesFromCursor(cursor);

			return list;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * A null cursor gives an empty list; otherwise it builds one Schedule for each remaining row.
	 */
	private List<Schedule> parseSchedulesFromCursor(Cursor cursor) {
		List<Schedule> list = new ArrayList<Schedule>();

		while (cursor != null && cursor.moveToNext()) {
			Schedule schedule = buildOneSchedule(cursor);

			list.add(schedule);
		}

		return list;
	}

	/**
	 * Reads the row the cursor is positioned on. Every column goes through getColumnIndexOrThrow,
	 * so none is optional and any missing column throws IllegalArgumentException.
	 */
	private Schedule buildOneSchedule(Cursor cursor) {
		Schedule schedule = new Schedule();
		schedule.setId(cursor.getInt(cursor
				.getColumnIndexOrThrow("_id")));
		schedule.setPriority(cursor.getInt(cursor
				.getColumnIndexOrThrow("priority")));
		schedule.setDue(cursor.getLong(cursor
				.getColumnIndexOrThrow("due")));
		schedule.setSummary(cursor.getString(cursor
				.getColumnIndexOrThrow("summary")));
		schedule.setCompleted(cursor.getLong(cursor
				.getColumnIndexOrThrow("completed")));
		schedule.setHasAlarm(cursor.getInt(cursor
				.getColumnIndexOrThrow("has_alarm")));
		schedule.setTrigger(cursor.getLong(cursor
				.getColumnIndexOrThrow("trigger")));
		schedule.setCategory(cursor.getString(cursor
				.getColumnIndexOrThrow("category")));
		schedule.setCreated(cursor.getLong(cursor
				.getColumnIndexOrThrow("created")));
		schedule.setLastMod(cursor.getLong(cursor
				.getColumnIndexOrThrow("last_mod")));
		schedule.setStatus(cursor.getInt(cursor
				.getColumnIndexOrThrow("status")));
		schedule.setPercentComplete(cursor.getInt(cursor
				.getColumnIndexOrThrow("percent_complete")));
		schedule.setGeographicPosition(cursor.getFloat(cursor
				.getColumnIndexOrThrow("geographic_position")));
		schedule.setLocation(cursor.getString(cursor
				.getColumnIndexOrThrow("location")));
		schedule.setClassfication(cursor.getString(cursor
				.getColumnIndexOrThrow("classification")));
		schedule.setDescription(cursor.getString(cursor
				.getColumnIndexOrThrow("description")));
		schedule.setType(cursor.getInt(cursor
				.getColumnIndexOrThrow("type")));
		schedule.setSmsId(cursor.getLong(cursor
				.getColumnIndexOrThrow("sms_id")));
		schedule.setFlightId(cursor.getString(cursor
				.getColumnIndexOrThrow("flight_id")));
		schedule.setFromLocation(cursor.getString(cursor
				.getColumnIndexOrThrow("from_location")));
		schedule.setToLocation(cursor.getString(cursor
				.getColumnIndexOrThrow("to_location")));
		schedule.setOrg(cursor.getInt(cursor
				.getColumnIndexOrThrow("org")));
		
		{// get sid
			// A null or 0 sid from the helper database is treated as absent and leaves the field
			// unset.
			Long sid = CalendarSupportDBHelper.getScheduleSID(currentUser, schedule.getId());
			if (sid != null && sid != 0) {
				schedule.setSid(sid);
			}
		}
		
		return schedule;
	}

	/**
	 * Looks up one row by appending id to the URI. Returns null when nothing matches, and any
	 * extra rows are ignored.
	 */
	public Schedule queryScheduleById(long id) {
		Schedule schedule = null;
		Cursor cursor = null;

		Uri uri = ContentUris.withAppendedId(scheduleUri, id);
		try {
			cursor = resolver.query(uri, null, null, null, null);
			
			if(cursor != null) {
				if (cursor.moveToNext()) {
					schedule = buildOneSchedule(cursor);
				}
			} 
		} finally {
			closeCursor(cursor);
		}

		return schedule;
	}

	/**
	 * Returns the id parsed from the inserted row's URI. Since an id of 0 or less is left out of
	 * the values, the provider picks one. Any exception is logged and then rethrown.
	 */
	public long insertSchedule(Schedule schedule) throws Exception {
		long nId;
		ContentValues values = scheduleToContentValues(schedule);
		try {
			nId = ContentUris.parseId(resolver.insert(scheduleUri, values));
		} catch(Exception ex) {
			LogUtil.e(ex);
			throw ex;
		}
		return nId;
	}

	/**
	 * Writes every column on each call, so an update overwrites all fields with the Schedule's
	 * current values, nulls included; _id goes in only when positive.
	 */
	private ContentValues scheduleToContentValues(Schedule schedule) {
		ContentValues values = new ContentValues();
		if(schedule.getId()>0) {
			values.put("_id", schedule.getId());
		}
		values.put("priority",
				schedule.getPriority());
		values.put("due",
				schedule.getDue());
		values.put("summary",
				schedule.getSummary());
		values.put("completed",
				schedule.getCompleted());
		values.put("has_alarm",
				schedule.getHasAlarm());
		values.put("trigger",
				schedule.getTrigger());
		values.put("category",
				schedule.getCategory());
		values.put("created",
				schedule.getCreated());
		values.put("last_mod",
				schedule.getLastMod());
		values.put("status",
				schedule.getStatus());
		values.put("percent_complete",
				schedule.getPercentComplete());
		values.put("geographic_position",
				schedule.getGeographicPosition());
		values.put("location",
				schedule.getLocation());
		values.put("classification",
				schedule.getClassfication());
		values.put("description",
				schedule.getDescription());
		values.put("type",
				schedule.getType());
		values.put("sms_id",
				schedule.getSmsId());
		values.put("flight_id",
				schedule.getFlightId());
		values.put("from_location",
				schedule.getFromLocation());
		values.put("to_location",
				schedule.getToLocation());
		values.put("org",
				schedule.getOrg());
		
		return values;
	}

	/**
	 * Returns the provider's affected-row count, which is 0 when no row has that id. Failures are
	 * logged and rethrown to the caller.
	 */
	public int updateSchedule(Schedule schedule) throws Exception {
		int nAffectedRows = 0;
		Uri uri = ContentUris.withAppendedId(scheduleUri, schedule.getId());
		try {
			nAffectedRows = resolver.update(uri, scheduleToContentValues(schedule), null, null);
		} catch (Exception ex) {
			LogUtil.e(ex);
			throw ex;
		}
		return nAffectedRows;
	}

	/**
	 * The delete count is dropped and any exception is logged and swallowed, so callers cannot
	 * tell whether a row was removed.
	 */
	public void deleteScheduleById(long id) {
		try {
			Uri deleteUri = ContentUris.withAppendedId(scheduleUri, id);
			if(resolver != null && deleteUri != null)
				resolver.delete(deleteUri, null, null);
		} catch(Exception ex) {
			LogUtil.e(ex);
		}
		
	}

	/**
	 * Accepts a null cursor and logs a close failure rather than throwing it, so the failure
	 * cannot replace the caller's result.
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				LogUtil.e(e);
			}

		}
	}
	
	
}
