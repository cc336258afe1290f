/*
 * Keeps one RegainAppDB of restored-app records per process, held in memory and in a per-user file
 * written with Java object serialization. Callers add records and times, then save() writes them
 * to the file and starts a fresh in-memory DB. getLastestRestoredAppInfos reads the file back only
 * when memory holds no data.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.RegainAppDB;
import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

public class RegainAppDBUtil {
	private static RegainAppDBUtil util;
	private RegainAppDB regainAppDB;
	/**
	 * Starts as the suffix only; the constructor prefixes it with the external data directory and
	 * the user name, giving dir + name + ".obj".
	 */
	private String path = ".obj";

	private RegainAppDBUtil(Context context) {
		this.path = Devices.getExternalAppDataDirectory() + Utility.getUserName(context)+ this.path;
		if (this.regainAppDB == null) {
			this.regainAppDB = new RegainAppDB();
		}
	}

	/**
	 * Creates the single instance lazily with double-checked locking. The file path is fixed by
	 * the user name at this first call, and contexts passed later are ignored.
	 */
	public static RegainAppDBUtil getInstance(Context context) {
		if (util == null) {
			synchronized (RegainAppDBUtil.class) {
				if (util == null) {
					util = new RegainAppDBUtil(context);
				}
			}
		}
		return util;
	}

	public void addRestoredAppInfo(RestoredAppInfo appInfo) {
		this.regainAppDB.addRestoredAppInfo(appInfo);
	}
	
	public void clearRestoredAppInfo() {
		this.regainAppDB.clearRestoredAppInfo();
	}

	public List<RestoredAppInfo> getLastestRestoredAppInfos() {
		if (!this.regainAppDB.hasData()) {
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try {
				// A missing or unreadable file, or a class mismatch, is printed and leaves the
				// in-memory DB in place, so the result then comes from memory.
				fis = new FileInputStream(this.path);
				ois = new ObjectInputStream(fis);
				this.regainAppDB = (RegainAppDB) ois.readObject();
				ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.cleanup(ois);
				IOUtils.cleanup(fis);
			}
		}
		return this.regainAppDB.getLastestRestoredAppInfos();
	}

	/**
	 * Records the given start time, and the current time as the end time.
	 */
	public void setRestoredTime(long restoredStartTime) {
		setRestoredStartTime(restoredStartTime);
		setRestoredEndTime();
	}
	
	public void setRestoredStartTime() {
		this.regainAppDB.setRestoreStartTime(new Date().getTime());
	}

	public void setRestoredEndTime() {
		this.regainAppDB.setRestoreEndTime(new Date().getTime());
	}
	
	public void setRestoredStartTime(long restoredTime) {
		this.regainAppDB.setRestoreStartTime(restoredTime);
	}

	public void save() {
		if (this.regainAppDB.hasData()) {
			File file = new File(this.path);
			file.delete();
			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(new FileOutputStream(this.path,
						false));
				oos.writeObject(this.regainAppDB);
				oos.flush();
				// The DB is reset only after a successful write; on an IOException the unsaved
				// data stays in memory.
				this.regainAppDB = new RegainAppDB();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.cleanup(oos);
			}
		}
	}

}
