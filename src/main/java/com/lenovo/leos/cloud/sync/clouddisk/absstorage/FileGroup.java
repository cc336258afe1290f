package com.lenovo.leos.cloud.sync.clouddisk.absstorage;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Files of one app entry shown together in the latest-files list. type 1 holds media-store
 * pictures and videos, type 2 the other files of the folder. time is the shown day and
 * lastestTime the newest file's modification time, used to order the groups.
 */
public class FileGroup {
	private String appName;
	private Drawable icon;
	private int type;
	private int fileCount;
	private String time;
	private long lastestTime;
	private final List<FileInfo> fileInfos = new ArrayList<FileInfo>();

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getLastestTime() {
		return lastestTime;
	}

	public void setLastestTime(long lastestTime) {
		this.lastestTime = lastestTime;
	}

	public List<FileInfo> getFileInfos() {
		return fileInfos;
	}
}
