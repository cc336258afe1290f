/*
 * Serializable model for one transfer entry, shared by the download queue and the stored download
 * tables. Its id is -1 until the database assigns one. Equality uses the state-tagged id key when
 * both sides have ids, and otherwise name, path and, when set, desDir; hashCode uses only path
 * plus name. The progress fields are updated from outside and turned into a percentage on request.
 */
package com.lenovo.leos.cloud.sync.disk.mode;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;

import java.io.Serializable;

public class SyncItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String name;
	public String path;
	public String type;
	public long size;
	public int state;
	
	public int taskIndex;
	public boolean isFinish;
	public boolean isNewFile = true;

    public long progress = 0;
    public int progressPercent = 0;

	
	//for download
	public String desDir;

	//for db
	public long id = -1;
	
	private Object selectKey = new Object[0];

	/**
	 * Return display out progress
	 */
	public void updateProgressPercent(){
		// A zero size would divide by zero. Otherwise progress 512 of size 2048 gives 512*100/2048
		// = 25; the long product avoids int overflow on large files.
		if (0 == size) {
			progressPercent = 0;
		} else {
			progressPercent = (int) (progress * 100 / size);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != getClass()) {
			return false;
		} else if (obj == this) {
			return true;
		}

		if (name == null && path == null) {
			return false;
		}

        SyncItem item = (SyncItem) obj;

        // When both sides are stored, items match only if both the id and the finished/waiting
        // group are the same.
        if (-1 != item.id && -1 != this.id) {
            return item.getUniqueKey().equals(this.getUniqueKey());
        }

		if (null == desDir) {
            return name.equals(item.name) && path.equals(item.path);
        }
		
        return name.equals(item.name) && path.equals(item.path) && desDir.equals(item.desDir);
	}
	
	public String getUniqueKey(){
		// states -99, -100 and anything above -98 count as finished
		boolean finish = -99 == state || -98 < state || -100 == state;
		return (finish ? "finish_" : "wait_") + id;
	}
	
	public Object getSelectKey(){
		return selectKey;
	}
	
	public String getDownloadPath() {
		// An empty or null desDir falls back to a path built by DiskStorageUtil from the name.
		if (TextUtils.isEmpty(desDir)) {
			return DiskStorageUtil.getDownloadFilePath(name);
		}
		return desDir;
	}

	@Override
	public int hashCode() {
		return (path + name).hashCode();
	}
}
