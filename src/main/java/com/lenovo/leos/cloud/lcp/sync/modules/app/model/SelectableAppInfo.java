/*
 * Base model for selectable entries in an app list. It adds a status, a list index, a
 * version-and-size display string and a backup time to the list item, and derives a shortened
 * version name and a size in megabytes from the inherited version name and byte size.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.model;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.app.Status;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.Devices;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * @Description APP相关对象父类
 */
public abstract class SelectableAppInfo extends ListItem {
    public static final String TAG = "SelectableAppInfo";
	private Status status;
	public String versionAndSize;
	private int index;
	protected String dataBackupTime;
	
	public Status getStatus() {
		return status;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
	public double getMBSize(){
		return Devices.getMBSize(getSize());
	}
	@Override
	public void setIndex(int index) {
		this.index = index;
	}
	@Override
	public int getIndex() {
		return index;
	}
	@Override
	public void restore() {
		super.restore();
		// Also clears the version-and-size display string once the parent's restore has run.
		versionAndSize = null;
	}
	public String getDataBackupTime() {
		return dataBackupTime;
	}
	public void setDataBackupTime(String dt) {
        DateFormat sdf1=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat sdf2=new SimpleDateFormat("yyyy年MM月dd日");
        if(dt!=null) {
            try {
                // Converts the "yyyy-MM-dd HH:mm:ss" input into the year-month-day pattern,
                // keeping only the date part. A null or unparsable input leaves the previous value
                // unchanged.
                dataBackupTime = sdf2.format(sdf1.parse(dt));
            } catch (ParseException e) {
                Log.d(TAG, e.getMessage());
            }
        }
	}

    private String formatVersionName;

    public synchronized String getAppVersion() {
        String ver = getVersionName();
        if (!TextUtils.isEmpty(ver)) {
            if (formatVersionName == null) {
                String[] itms = ver.split("\\.");
                if (itms.length >= 4) {
                    ver = itms[0] + "." + itms[1] + "." + itms[2] + "...";
                }
                formatVersionName = ver;
            }
            return formatVersionName;
        }
        return "";
    }
}
