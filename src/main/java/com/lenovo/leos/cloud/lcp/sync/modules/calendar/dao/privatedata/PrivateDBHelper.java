/*
 * Keeps one cached CalendarDatabase holding two Long-to-Long maps, tCalendar and tEvent, keyed by
 * cid with sid values, and stores it as a single serialized object in the app's private file
 * storage. Every accessor first runs checkInit, which loads the file on first use and replaces the
 * cache when the requested user differs. Changes stay in memory until persist writes the whole
 * object back. clearData deletes the file and drops the cache.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * Per-user mapping of local ids to server ids for calendars and events,
 * persisted to a private file.
 */
public final class PrivateDBHelper {

	private static final String persisitFileName = "calendarDatabase.obj";
	/**
	 * Shared by all static methods. It is null until the first checkInit and null again after
	 * clearData.
	 */
	private static CalendarDatabase db;

	private PrivateDBHelper() {
	}

	public static Map<Long,Long> getCalendarData(String currentUser){
		checkInit(currentUser);
		// Returns the live map, not a copy, so edits made through it are what persist later
		// writes.
		return db.tCalendar;
	}

	public static void setCalendarSID(String currentUser,Long cid, Long sid){
		checkInit(currentUser);
		db.tCalendar.put(cid, sid);
	}
	
	public static Long getCalendarSID(String currentUser,Long cid){
		checkInit(currentUser);
		return db.tCalendar.get(cid);
	}
	
	public static void delCalendarSID(String currentUser,Long cid){
		checkInit(currentUser);
		db.tCalendar.remove(cid);
	}
	
	public static Long getCalendarCID(String currentUser,Long sid){
		checkInit(currentUser);
		// Linear scan that returns the first cid whose sid matches, in the map's iteration order,
		// or null when none does. sid must be non-null, because equals is called on it.
		for(Map.Entry<Long, Long> entry : db.tCalendar.entrySet()){
			if(sid.equals(entry.getValue()))
				return entry.getKey();
		}
		return null;
	}
	
	public static Map<Long,Long> getEventData(String currentUser){
		checkInit(currentUser);
		return db.tEvent;
	}

	public static void setEventSID(String currentUser, Long cid, Long sid){
		checkInit(currentUser);
		db.tEvent.put(cid, sid);
	}
	
	public static Long getEventSID(String currentUser,Long cid){
		checkInit(currentUser);
		return db.tEvent.get(cid);
	}
	
	public static void delEventSID(String currentUser,Long cid){
		checkInit(currentUser);
		db.tEvent.remove(cid);
	}
	
	public static Long getEventCID(String currentUser,Long sid){
		checkInit(currentUser);
		// Same reverse scan as getCalendarCID, run over the event mappings.
		for(Map.Entry<Long, Long> entry : db.tEvent.entrySet()){
			if(sid.equals(entry.getValue()))
				return entry.getKey();
		}
		return null;
	}
	
	private static void checkInit(String currentUser){
		synchronized (PrivateDBHelper.class) {
			if(db == null){
				init(currentUser);
			}
			// A new database is built on every call, even when it ends up unused.
			CalendarDatabase fresh = new CalendarDatabase(currentUser);
			// If the cached database belongs to another user (compared ignoring case), or either
			// user value is null, the loaded maps are replaced by the new database without being
			// saved first.
			if( db == null || db.currentUser == null || currentUser == null || !(db.currentUser.equalsIgnoreCase(fresh.currentUser))){
				db = fresh;
			}
		}
	}
	
	private static void init(String currentUser) {
		Context con = ContextUtil.getContext();
		FileInputStream in = null;
		ObjectInputStream oin = null;
		// Any failure here (missing file, unreadable stream or wrong stored class) falls back to a
		// new database for currentUser.
		try{
			in = con.openFileInput(persisitFileName);
			oin = new ObjectInputStream(in);
			db = (CalendarDatabase)oin.readObject();
			
		}catch (Exception e) {
			db = new CalendarDatabase(currentUser);
		}finally{
			IOUtil.close(in);
			IOUtil.close(oin);
		}
	}


	public static void persist() throws Exception {
		// With nothing loaded there is nothing to write, so an existing file is left untouched.
		if (null == db) {
			return;
		}
		Context con = ContextUtil.getContext();

		FileOutputStream out = null;
		ObjectOutputStream oout = null;
		try {
			// MODE_PRIVATE replaces the file with the whole database. Exceptions reach the caller
			// after both streams are closed.
			out = con.openFileOutput(persisitFileName, Context.MODE_PRIVATE);
			oout = new ObjectOutputStream(out);
			oout.writeObject(db);
		} finally {
			IOUtil.close(oout);
			IOUtil.close(out);
		}
	}

	public static void clearData() throws Exception {
		synchronized (PrivateDBHelper.class) {
			try {
				ContextUtil.getContext().deleteFile(persisitFileName);
			} finally {
				db = null;
			}
		}
	}

}
