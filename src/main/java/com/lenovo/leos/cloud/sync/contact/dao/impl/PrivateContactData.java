/*
 * Keeps, for each signed-in user, the mapping between local ids and server ids for contact groups
 * and contacts, along with per-contact version numbers and a checksum map. All of it is held in
 * static memory and saved by Java serialization to two app-private files. Each id and version
 * accessor first calls checkInit, which loads both files on first use and swaps in a new store
 * when the loaded one belongs to another user. Changes stay in memory until persist writes them.
 * clearData deletes the files and drops the store. Public methods lock on the class.
 */
package com.lenovo.leos.cloud.sync.contact.dao.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.contact.dao.po.PrivateData;
import com.lenovo.leos.cloud.sync.contact.manager.vo.CheckSumVO;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrivateContactData {
	
	private static final String persisitDbFileName = "lec.obj";
	private static final String persisitChecksumMapFileName = "checksumMap.obj";
	
	/**
	 * id相关键值区
	 */
	private static PrivateData db = null;

	/**
	 * 分组关键数据
	 */
	
	public static synchronized String getGroupSid(Context context, int cid, String currentUser) {
		checkInit(context, currentUser);
		return db.gdata.get(Integer.valueOf(cid));
	}

	public static synchronized void setGroupSid(Context context,int cid, String sid, String currentUser) {
		checkInit(context, currentUser);
		// Keeps each sid on a single group: any other cid already holding the same sid
		// (case-insensitive) is removed first. For example, {5:"A"} followed by setGroupSid(7,"a")
		// leaves {7:"a"}. A saved cid of 0 reads as not found, so it is never removed.
		int savedcid = getGroupCid(context, sid, currentUser);
		if (savedcid != 0) {
			db.gdata.remove(Integer.valueOf(savedcid));
		}
		db.gdata.put(Integer.valueOf(cid), sid);
	}

	public static synchronized void delGroupSid(Context context, int cid, String currentUser) {
		checkInit(context, currentUser);
		db.gdata.remove(Integer.valueOf(cid));
	}

	/**
	 * Linear scan that compares sids without case; it returns the first match in the map's
	 * iteration order, and 0 for an empty sid or no match.
	 */
	public static synchronized int getGroupCid(Context context, String sid, String currentUser) {
		checkInit(context, currentUser);
		if (!TextUtils.isEmpty(sid)) {
			Set<Map.Entry<Integer, String>> dataSet = db.gdata.entrySet();
			Iterator<Map.Entry<Integer, String>> it = dataSet.iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, String> me = it.next();
				if (sid.equalsIgnoreCase(me.getValue())) {
					return me.getKey().intValue();
				}
			}
		}
		return 0;
	}

	/**
	 * 联系人关键值对区
	 */
	
	public static synchronized void setRawContactVersion(Context context, int cid, int version, String currentUser) {
		checkInit(context, currentUser);
		checkInitVdata();
		db.vdata.put(cid, version);
	}
	
	public static synchronized Integer getRawContactVersion(Context context, int cid, String currentUser) {
		checkInit(context, currentUser);
		checkInitVdata();
		return db.vdata.get(cid);
	}
	
	public static synchronized void delRawContactVersion(Context context, int cid, String currentUser) {
		checkInit(context, currentUser);
		checkInitVdata();
		db.vdata.remove(Integer.valueOf(cid));
	}
	
	public static synchronized void clearRawContactVersion(Context context, String currentUser) {
		checkInit(context, currentUser);
		checkInitVdata();
		db.vdata.clear();
	}
	
	/**
	 * The store can hold a null vdata, so it is created on demand before any version access.
	 */
	private static void checkInitVdata() {
		if (db.vdata == null) {
			db.vdata = new HashMap<Integer,Integer>();
		}
	}

	public static synchronized Map<Integer, String> getClonedContactData(Context context, String currentUser) {
		checkInit(context, currentUser);
		// Returns a copy, so callers can iterate over or change it outside the lock without
		// touching the store.
		return new HashMap<Integer, String>(db.cdata);
	}

	public static synchronized boolean containsContactSid(Context context, String currentUser) {
		checkInit(context, currentUser);
		// True when any contact mapping exists for the current user; no particular sid is checked.
		return db.cdata.size() != 0;
	}

	public static synchronized String getContactSid(Context context, int cid, String currentUser) {
		checkInit(context, currentUser);
		return db.cdata.get(Integer.valueOf(cid));
	}

	/**
	 * Unlike setGroupSid, other cids with the same sid are kept, so one sid can map to several
	 * contacts.
	 */
	public static synchronized void setContactSid(Context context, int cid, String sid, String currentUser) {
		checkInit(context, currentUser);
		db.cdata.put(Integer.valueOf(cid), sid);
	}

	public static synchronized void delContactSid(Context context, int cid, String currentUser) {
		checkInit(context, currentUser);
		db.cdata.remove(Integer.valueOf(cid));
	}
	
	public static synchronized void clearContactSid(Context context, String currentUser) {
		checkInit(context, currentUser);
		db.cdata.clear();
	}

	/**
	 * Returns only the first matching cid in iteration order, and 0 when none matches;
	 * getAllContactCids gives every match.
	 */
	public static synchronized int getContactCid(Context context, String sid, String currentUser) {
		checkInit(context, currentUser);
		if (!TextUtils.isEmpty(sid)) {
			Set<Map.Entry<Integer, String>> dataSet = db.cdata.entrySet();
			Iterator<Map.Entry<Integer, String>> it = dataSet.iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, String> me = it.next();
				if (sid.equalsIgnoreCase(me.getValue())) {
					return me.getKey().intValue();
				}
			}
		}
		return 0;
	}
	
	/**
	 * 获得与sid关联的所有cid
	 */
	public static synchronized List<Integer> getAllContactCids(Context context, String sid, String currentUser) {
		checkInit(context, currentUser);
		List<Integer> cidList = new ArrayList<Integer>();
		if (!TextUtils.isEmpty(sid)) {
			Set<Map.Entry<Integer, String>> dataSet = db.cdata.entrySet();
			Iterator<Map.Entry<Integer, String>> it = dataSet.iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, String> me = it.next();
				if (sid.equalsIgnoreCase(me.getValue())) {
					cidList.add(me.getKey());
				}
			}
		}
		return cidList;
	}

	private static void checkInit(Context context, String currentUser) {
		synchronized (PrivateContactData.class) {
			if (db == null) {
				init(context, currentUser);
			}
			// Also replaces the store when the cached one has no user or a different user,
			// compared case-insensitively. The old user's data is dropped from memory, while its
			// file stays until the next persist overwrites it.
			if (db == null || db.currentUser == null || !db.currentUser.equalsIgnoreCase(currentUser)) {
				db = new PrivateData(currentUser);
			}
		}
	}
	
	/**
	 * checksumMap.obj
	 */
	private static Map<Integer, CheckSumVO> checksumMap = null;

	public static synchronized void setContactChecksumMap(Map<Integer, CheckSumVO> inChecksumMap) {
		checksumMap = inChecksumMap;
	}

	/**
	 * Does not call checkInit, so the file is read only after some id accessor has run. A null map
	 * yields a new empty map that is not stored, so any changes made to it are lost.
	 */
	public static synchronized Map<Integer, CheckSumVO> getContactChecksumMap() {
		return (checksumMap == null) ? new HashMap<Integer, CheckSumVO>() : checksumMap;
	}
	
	private static void init(Context context, String currentUser) {
		initSidDb(context, currentUser);
		initChecksumMap(context, currentUser);
	}
	
	/**
	 * Any failure, such as a missing or unreadable file, falls back to a new PrivateData for
	 * currentUser, so loading never throws.
	 */
	private static void initSidDb(Context context, String currentUser) {
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = context.openFileInput(persisitDbFileName);
			in = new ObjectInputStream(fileIn);
			db = (PrivateData) in.readObject();
		} catch (Exception e) {
			db = new PrivateData(currentUser);
		} finally {
			StreamUtil.close(fileIn);
			StreamUtil.close(in);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void initChecksumMap(Context context, String currentUser) {
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = context.openFileInput(persisitChecksumMapFileName);
			in = new ObjectInputStream(fileIn);
			checksumMap = (Map<Integer,CheckSumVO>) in.readObject();
		} catch (Exception e) {
			checksumMap = new HashMap<Integer,CheckSumVO>();
		} finally {
			StreamUtil.close(fileIn);
			StreamUtil.close(in);
		}
	}
	
	/**
	 * Write failures are only printed. Holds the class lock.
	 */
	public static synchronized void persist(Context context) {
		writeSidDb(context);
		writeChecksumMap(context);
	}
	
	private static void writeSidDb(Context context) {
		// Skips writing when no store is loaded, such as right after clearData, so the deleted
		// file is not written again.
		if (db != null) {
			FileOutputStream fileOut = null;
			ObjectOutputStream out = null;
			try {
				fileOut = context.openFileOutput(persisitDbFileName, Context.MODE_PRIVATE);
				out = new ObjectOutputStream(fileOut);
				out.writeObject(db);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				StreamUtil.close(out);
				StreamUtil.close(fileOut);
			}
		}
	}
	
	private static void writeChecksumMap(Context context) {
		if (checksumMap != null) {
			FileOutputStream fileOut = null;
			ObjectOutputStream out = null;
			try {
				fileOut = context.openFileOutput(persisitChecksumMapFileName, Context.MODE_PRIVATE);
				out = new ObjectOutputStream(fileOut);
				out.writeObject(checksumMap);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				StreamUtil.close(out);
				StreamUtil.close(fileOut);
			}
		}
	}

	public static void clearData(Context context) {
		synchronized (PrivateContactData.class) {
			try {
				context.deleteFile(persisitDbFileName);
				context.deleteFile(persisitChecksumMapFileName);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				// Set in finally so the store is dropped even if a deletion throws. checksumMap is
				// left as it is until the next checkInit reloads it from file.
				db = null;
			}
		}
	}
}
