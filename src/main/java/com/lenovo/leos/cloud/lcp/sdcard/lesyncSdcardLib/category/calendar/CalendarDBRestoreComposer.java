/*
 * Restores calendars and their events from a database file into the device calendar provider, one
 * calendar per compose step. init() opens the file at mParentFolderPath through
 * DatabaseRawCalendarDao and loads the calendar list. onStart() wipes the device's existing
 * calendars and events. Each implementComposeOneEntity() inserts the next calendar and re-parents
 * its events. onEnd() and onUninit() close the file's database. mIndex and mCount drive the
 * iteration together with isAfterLast().
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.dao.DatabaseRawCalendarDao;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupport;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CalendarDBRestoreComposer extends Composer {

	private DatabaseRawCalendarDao calendarDao = null;
	private static final String CLASS_TAG = "BackupRestore/CalendarDBRestoreComposer";
	private List<Calendar> calendars = null;
	/**
	 * Number of calendars in the backup file. It stays 0 until init() succeeds.
	 */
	private int mCount;
	/**
	 * Index of the calendar composed last. After init() it is -1, meaning none yet.
	 */
	private int mIndex;
	/**
	 * Counts restored events, not calendars.
	 */
	private int addCount;

	public CalendarDBRestoreComposer(Context context) {
		super(context);
	}

	/**
	 * A negative count is reported as 0.
	 */
	public int getCount() {
		MyLogger.logD(CLASS_TAG, "getCount():" + mCount);
		return mCount > -1 ? mCount : 0;
	}

	@Override
	public int getModuleType() {
		return 1024;
	}

	/**
	 * mParentFolderPath must name an existing regular file. A directory, a missing path or a DAO
	 * exception returns false and leaves calendars null.
	 */
	public boolean init() {
		boolean result = false;
		File xmlFile = new File(mParentFolderPath);
		if (xmlFile.exists() && xmlFile.isFile()) {
			try {
				calendarDao = new DatabaseRawCalendarDao(
						mContext.getContentResolver(), xmlFile.getAbsolutePath());
				calendars = calendarDao.queryCalendars();
				mCount = calendars == null ? 0 : calendars.size();
				mIndex = -1;
				result = true;
			} catch (Exception e) {
				LogUtil.d(CLASS_TAG, "init exception", e);
			}
		} else {
			result = false;
		}

		MyLogger.logD(CLASS_TAG, "init():" + result);
		return result;

	}

	public boolean isAfterLast() {
		// With 3 calendars, mIndex moves -1, 0, 1, 2, and this becomes true at 2. With 0 calendars
		// it is true at once, because -1 >= -1.
		boolean result = (mCount > -1 && mIndex >= mCount - 1) ? true : false;
		MyLogger.logD(CLASS_TAG, "isAfterLast():" + result);
		return result;
	}

	@Override
	public final boolean composeOneEntity() {
		return implementComposeOneEntity();
	}

	@Override
	public boolean implementComposeOneEntity() {
		// The index advances before the read, so the first call after init() reads element 0.
		mIndex++;
		MyLogger.logD(CLASS_TAG, "implementComposeOneEntity():" + mIndex);
		Calendar calendar = calendars.get(mIndex);
		try {
			if (isCancel()) {
				return false;
			}
			// Cancellation is checked between provider writes, so a cancel stops before the next
			// insert.
			long calendarId = calendarDao.insertCalendar(calendar);
			if (isCancel()) {
				return false;
			}
			// An id of 0 from insertCalendar is treated as a failure and reported to mReporter.
			if (calendarId == 0) {
				mReporter.onErr(new IOException("创建日程失败"));
				return false;
			}
			// Events are looked up by the calendar's id in the backup file, then given the new
			// device id. For example, backup calendar 5 inserted as 12 has all its events written
			// under 12.
			List<Event> events = calendarDao.queryEventsByCalendarId(calendar
					.get_id());
			if (isCancel()) {
				return false;
			}
			if (events == null) {
				mReporter.onErr(new IOException("查询事件失败"));
				return false;
			}
			for (Event event : events) {
				if (isCancel()) {
					return false;
				}
				event.setCalendarId(calendarId);
				calendarDao.insertEvent(event);
				addCount++;
			}

			return true;

		} catch (Exception e) {
			LogUtil.d(CLASS_TAG, "implementComposeOneEntity", e);
			return false;
		}
	}

	/**
	 * Calendar ids are collected during the scan and deleted only after it ends. All events are
	 * then removed with an always-true selection. If the provider returns no calendars, nothing is
	 * deleted, events included, and the result is false.
	 */
	private boolean deleteAllCalendarEvents() {
		int eventCount = 0;
		int calendarCount = 0;
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					CalendarSupport.Calendars.CONTENT_URI, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int calendarCountTemp = cursor.getCount();
				int[] calendarIds = new int[calendarCountTemp];
				int temp = 0;
				while (!cursor.isAfterLast()) {
					calendarIds[temp] = cursor.getInt(cursor
							.getColumnIndex(CalendarSupport._ID));
					cursor.moveToNext();
					temp++;
				}
				for (int id = 0; id < calendarCountTemp; id++) {
					Uri uri = ContentUris.withAppendedId(
							CalendarSupport.Calendars.CONTENT_URI, calendarIds[id]);
					calendarCount += mContext.getContentResolver().delete(uri,
							null, null);
				}
				eventCount = mContext.getContentResolver().delete(
						CalendarSupport.CALANDEREVENTURI, "1=1", null);
				result = true;
			}

		} catch (Exception e) {
			result = false;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		MyLogger.logD(CLASS_TAG, "deleteAllCalendarEvents()result:" + result
				+ ", " + eventCount + " " + calendarCount + " events deleted!");
		return result;
	}

	public void onStart() {
		// clear old data first so that a repeated restore does not add duplicates
		deleteAllCalendarEvents();
		super.onStart();
		MyLogger.logD(CLASS_TAG, "onStart()");
	}

	/**
	 * Releases the backup database opened by init() before the base class finishes.
	 */
	public void onEnd() {
		if (calendarDao != null) {
			calendarDao.closeDatabase();
		}
		super.onEnd();
		MyLogger.logD(CLASS_TAG, "onEnd()");
	}

	public void onUninit() {
		super.onUninit();
		if (calendarDao != null) {
			calendarDao.closeDatabase();
		}

	}

	@Override
	public int getAddCount() {
		return addCount;
	}

	/**
	 * Intentionally empty, as is sendFinishBroadcast(): this composer sends no broadcasts.
	 */
	@Override
	public void sendStartBroadcast() {

	}

	@Override
	public void sendFinishBroadcast() {

	}

	
}
