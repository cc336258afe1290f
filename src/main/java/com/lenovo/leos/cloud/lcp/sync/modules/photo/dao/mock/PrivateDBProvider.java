/*
 * Caches, per user, a two-way mapping between string client keys and Long server keys in one
 * static table that is loaded from and saved to an app-private file named after the user. Each
 * public call first runs checkInit, which swaps in the right user's table; a switch writes the old
 * table out before loading the new one. Edits stay in memory until persist runs, on such a switch
 * or when called directly, and truncate drops both the file and the cached table.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.mock;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateTable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class PrivateDBProvider {

	private PrivateDBProvider() {
		;
	}
	
	private static PrivateTable db;
	
	public static synchronized Long getImageSid(Context ctx, String cKey, String currentUser) {
		checkInit(ctx, currentUser);
		return db.cKey2SKey.get(cKey);
	}
	
	public static synchronized void setImageSid(Context ctx, String cKey, Long sKey, String currentUser) {
		checkInit(ctx, currentUser);
		// Both maps are written together so that getImageCKey can answer the reverse lookup.
		db.cKey2SKey.put(cKey, sKey);
		db.sKey2CKey.put(sKey, cKey);
	}
	
	public static synchronized void delImageSid(Context ctx, String cKey, String currentUser) {
		checkInit(ctx, currentUser);
		// The server key is read first because it is needed to remove the reverse entry.
		Long sKey = db.cKey2SKey.get(cKey);
		if (sKey != null) {
			db.cKey2SKey.remove(cKey);
			db.sKey2CKey.remove(sKey);
		}
	}
	
	public static synchronized String getImageCKey(Context ctx, Long sKey, String currentUser) {
		checkInit(ctx, currentUser);
		return db.sKey2CKey.get(sKey);
	}
	
	private static void checkInit(Context ctx, String currentUser) {
		synchronized(PrivateDBProvider.class) {
			// The user match ignores case, so "Bob" and "bob" share one table.
			if (db == null || db.cKey2SKey == null || !(db.currentUser.equalsIgnoreCase(currentUser))) {
				init(ctx, currentUser);
			}
		}
	}
	
	public static synchronized boolean containsImageSid(Context ctx, String currentUser) {
		checkInit(ctx, currentUser);
		return db.cKey2SKey.size() != 0;
	}

	private static synchronized void init(Context ctx, String currentUser) {
		// persist the currently loaded data to its file
		persist(ctx);
		// then load new data
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		PrivateTable tempDb = null;
		try {
			fis = ctx.openFileInput(currentUser);
			ois = new ObjectInputStream(fis);
			tempDb = (PrivateTable)ois.readObject();
			db = tempDb;
		} catch(Exception e) {
			// missing or unreadable file: a fresh table is created below
		} finally {
			// Runs on success and on failure alike: a read that threw, or a file holding another
			// user's table, leaves a new empty table for currentUser.
			if (db == null || db.cKey2SKey == null || !(db.currentUser.equalsIgnoreCase(currentUser))) {
				db = new PrivateTable(currentUser);
			}
			IOUtil.close(fis);
			IOUtil.close(ois);
		}
	}
	
	public synchronized static void persist(Context ctx) {
		if (db == null)
			return;
		FileOutputStream fos = null;
    	ObjectOutputStream oos = null;
		try {
			fos = ctx.openFileOutput(db.currentUser, Context.MODE_PRIVATE);
	    	oos = new ObjectOutputStream(fos);
	    	oos.writeObject(db);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(oos);
			IOUtil.close(fos);
		}
	}

	public static void truncate(Context context) {
		synchronized(PrivateDBProvider.class) {
			if (db != null) {
				synchronized(PrivateDBProvider.class) {
					try {
						context.deleteFile(db.currentUser);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cleared in finally so the cache is dropped even if deleteFile throws;
						// the next call loads afresh.
						db = null;
					}
				}
			}
		}
	}

}
