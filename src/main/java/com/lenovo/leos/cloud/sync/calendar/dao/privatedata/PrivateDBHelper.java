/*
 * Keeps one static in-memory CalendarDatabase that all the methods share, loaded lazily from an
 * app-private file and written back only when persist is called. Every getter and setter first
 * runs checkInit, which loads the file once. It then swaps in an empty database when the requested
 * user differs, ignoring case, from the stored one. A null user always causes that swap. Changes
 * live only in memory until persist runs, and clearData deletes the file and drops the cache.
 */
package com.lenovo.leos.cloud.sync.calendar.dao.privatedata;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class PrivateDBHelper {

	private PrivateDBHelper() {
	}
	
	private static final String persisitFileName = "calendarDatabase.obj";

	
	
	/**
	 * Returns the live map, not a copy, so callers' edits change the shared state and are saved by
	 * the next persist.
	 */
	public static Map<Long /*cid*/, Long /*sid*/> getCalendarData(Context context, String user) {
		checkInit(context, user);
		return db.tCalendar;
	}
	
	public static void setCalendarSID(Context context, String user, Long cid, Long sid) {
		checkInit(context, user);
		db.tCalendar.put(cid, sid);
	}

	public static Long getCalendarSID(Context context, String user, Long cid) {
		checkInit(context, user);
		return db.tCalendar.get(cid);
	}
	
	public static void delCalendarSID(Context context, String user, Long cid) {
		checkInit(context, user);
		db.tCalendar.remove(cid);
	}
	
	/**
	 * Reverse lookup by linear scan, costing O(n) per call. HashMap order is unspecified, so if
	 * several cids map to the same sid, any one of them may be returned. sid must be non-null
	 * because equals is called on it.
	 */
	public static Long getCalendarCID(Context context, String user, Long sid) {
		checkInit(context, user);
		Set<Entry<Long, Long>> dataSet = db.tCalendar.entrySet();
		Iterator<Entry<Long, Long>> it = dataSet.iterator();
		Long key;
		while(it.hasNext()){
			Entry<Long, Long> entry = it.next();
			if (sid.equals(entry.getValue())) {
				key = entry.getKey();
				return key;
			}
		}
		return null;
	}

	
	public static Map<Long /*cid*/, Long /*sid*/> getEventData(Context context, String user) {
		checkInit(context, user);
		return db.tEvent;
	}
	
	public static void setEventSID(Context context, String user, Long cid, Long sid) {
		checkInit(context, user);
		db.tEvent.put(cid, sid);
	}

	public static Long getEventSID(Context context, String user, Long cid) {
		checkInit(context, user);
		return db.tEvent.get(cid);
	}
	
	public static void delEventSID(Context context, String user, Long cid) {
		checkInit(context, user);
		db.tEvent.remove(cid);
	}
	
	public static Long getEventCID(Context context, String user, Long sid) {
		checkInit(context, user);
		Set<Entry<Long, Long>> dataSet = db.tEvent.entrySet();
		Iterator<Entry<Long, Long>> it = dataSet.iterator();
		Long key;
		while(it.hasNext()){
			Entry<Long, Long> entry = it.next();
			if (sid.equals(entry.getValue())) {
				key = entry.getKey();
				return key;
			}
		}
		return null;
	}
	
	/**
	 * Null until the first access and again after clearData; guarded by the class lock in
	 * checkInit and clearData.
	 */
	private static CalendarDatabase db = null;

	private static void checkInit(Context context, String user) {
		synchronized (PrivateDBHelper.class) {
			if(db == null) {
				init(context, user);
			}
			// Built every time so its currentUser is normalized the same way as the stored one.
			// For example, an empty string compares as "default".
			CalendarDatabase fresh = new CalendarDatabase(user);
			// Only a case-insensitive mismatch, a null stored user or a null argument replaces the
			// loaded data. Any mapping not yet persisted is then lost from memory.
			if(db == null || db.currentUser == null || user == null || (!db.currentUser.equalsIgnoreCase(fresh.currentUser))) {
				db = fresh;
			}
		}
	}

	/**
	 * Any read failure, such as a missing file or an unreadable or incompatible object, falls back
	 * to an empty database for this user. A successfully read object may belong to another user,
	 * which checkInit then checks.
	 */
	private static void init(Context context, String user){
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = context.openFileInput(persisitFileName);
			ois = new ObjectInputStream(fis);
			db = (CalendarDatabase) ois.readObject();
		} catch (Exception e) {
			db = new CalendarDatabase(user);
		} finally {
			StreamUtil.close(fis);
			StreamUtil.close(ois);
		}
	}

	public static void persist(Context context) {
		// Nothing has been loaded or changed since start or since clearData, so there is nothing
		// to write.
		if (db == null) {
			return;
		}
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = context.openFileOutput(persisitFileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(db);
		} catch (Exception e) {
			// Write errors are only logged, and the in-memory data stays as it was.
			ReaperUtil.traceThrowableLog(e);
		} finally {
			StreamUtil.close(oos);
			StreamUtil.close(fos);
		}
	}
	
	public static void clearData(Context context){
		synchronized (PrivateDBHelper.class) {
			try {
				context.deleteFile(persisitFileName);
			} catch (Exception e) {
				ReaperUtil.traceThrowableLog(e);
			}finally {
				// Cleared even if the delete fails, so the next access reloads from whatever file
				// remains, or starts empty.
				db = null;
			}
		}
	}

}
