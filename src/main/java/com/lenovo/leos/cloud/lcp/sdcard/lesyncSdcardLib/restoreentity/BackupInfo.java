/*
 * Describes one backup found for restore: its type, display name, the number of contacts, SMS,
 * MMS, calendar, call log, app, app data and picture items it holds, and its backing file. The
 * subclasses set the type in their constructors. equals and hashCode cover every field declared
 * here, while compareTo looks only at the name, so two entries can order as equal without being
 * equal.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

public class BackupInfo implements Comparable<BackupInfo>,Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null on a plain BackupInfo until setType is called; each shown subclass assigns it in
	 * its constructor.
	 */
	private BackupInfoType type;
	private String name;
	/**
	 * Per-category item counts; they stay 0 unless a setter assigns them.
	 */
	private int contact;
	private int sms;
	private int mms;
	private int calendar;
	private int call;
	private int app;
	private int appData;
	private int picture;
	private File file;

	public BackupInfoType getType() {
		return type;
	}

	public void setType(BackupInfoType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getContact() {
		return contact;
	}

	public void setContact(int contact) {
		this.contact = contact;
	}

	public int getSms() {
		return sms;
	}

	public void setSms(int sms) {
		this.sms = sms;
	}

	public int getMms() {
		return mms;
	}

	public void setMms(int mms) {
		this.mms = mms;
	}

	public int getCalendar() {
		return calendar;
	}

	public void setCalendar(int calendar) {
		this.calendar = calendar;
	}

	public int getCall() {
		return call;
	}

	public void setCall(int call) {
		this.call = call;
	}

	public int getApp() {
		return app;
	}

	public void setApp(int app) {
		this.app = app;
	}

	public int getAppData() {
		return appData;
	}

	public void setAppData(int appData) {
		this.appData = appData;
	}

	public int getPicture() {
		return picture;
	}

	public void setPicture(int picture) {
		this.picture = picture;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public int hashCode() {
		// Folds the fields in with multiplier 31 in a fixed order, using 0 for null references; it
		// must cover the same fields as equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + app;
		result = prime * result + appData;
		result = prime * result + calendar;
		result = prime * result + call;
		result = prime * result + contact;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result + mms;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + picture;
		result = prime * result + sms;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so a ZipBackupInfo never equals a JsonBackupInfo with identical
		// fields; fields added by subclasses, such as file lists or an id, are not compared.
		if (getClass() != obj.getClass()) {
			return false;
		}
		BackupInfo other = (BackupInfo) obj;
		if (app != other.app) {
			return false;
		}
		if (appData != other.appData) {
			return false;
		}
		if (calendar != other.calendar) {
			return false;
		}
		if (call != other.call) {
			return false;
		}
		if (contact != other.contact) {
			return false;
		}
		if (file == null) {
			if (other.file != null) {
				return false;
			}
		} else if (!file.equals(other.file)) {
			return false;
		}
		if (mms != other.mms) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (picture != other.picture) {
			return false;
		}
		if (sms != other.sms) {
			return false;
		}
		// Enum constants are singletons, so identity comparison is enough here.
		if (type != other.type) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(BackupInfo another) {
		// A null argument or one with an empty name makes this entry greater, and an empty name on
		// this side makes it smaller; otherwise names use String order, e.g. "a" against "b" gives
		// a negative result.
		if (another == null || TextUtils.isEmpty(another.name)) {
			return 1;
		}
		else if (TextUtils.isEmpty(name)) {
			return -1;
		} else {
			boolean contain = (name.compareTo(another.name) == 0);
			if (contain) {
				return 0;
			} else {
				return name.compareTo(another.name);
			}
		}
	}
	

}
