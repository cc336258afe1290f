/*
 * A selectable list entry for an app that adds a status, a list index, a formatted backup date and
 * a shortened version string on top of ListItem. setSelected passes the change to the superclass
 * and notifies a registered AppSelectListener only when the selection really flips. restore also
 * clears the versionAndSize text. The version name and size come from the concrete type through
 * getVersionName and getSize.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.Devices;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public abstract class SelectableAppInfo extends ListItem {


	private static final long serialVersionUID = 6019877837450195897L;
	private Status status;
	public String versionAndSize;
	private String formatVersionName;
	private int index;
	public static final String TAG = "SelectableAppInfo";

	/**
	 * Older list screens: told each time an item's selection flips, so they can recount.
	 */
	public interface AppSelectListener {
		void onAppSelectChanged();
	}

	/**
	 * Marked transient so the listener stays out of the item's serialized form.
	 */
	private transient AppSelectListener appSelectListener;

	public void setAppSelectListener(AppSelectListener listener) {
		this.appSelectListener = listener;
	}

	@Override
	public void setSelected(boolean selected) {
		// Must be computed before the superclass call, because afterwards isSelected already
		// reports the new value and the change would never be seen.
		boolean changed = selected != isSelected();
		super.setSelected(selected);
		if (changed && appSelectListener != null) {
			appSelectListener.onAppSelectChanged();
		}
	}

	public Status getStatus() {
		return status;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}
	
	public double getMBSize() {
		return Devices.getMBSize(getSize());
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
	
	@Override
	public void restore() {
		super.restore();
		this.versionAndSize = null;
	}
	
	protected String dataBackupTime;
	
	public String getDataBackupTime() {
	    return dataBackupTime;
	}

	public void setDataBackupTime(String dataBackupTime) {
	    // Turns a "yyyy-MM-dd HH:mm:ss" string into a year-month-day form with Chinese unit
	    // characters, dropping the time; on null or unparsable input the previous value stays and
	    // the parse error is only logged.
	    SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy年MM月dd日");
        if (dataBackupTime != null) {
            try {
                this.dataBackupTime = sdfDestination.format(sdfSource.parse(dataBackupTime));
            } catch (ParseException e) {
            	Log.d(TAG,e.getMessage());
            }
        }
    }
	
	public synchronized String getAppVersion() {
        String v = this.getVersionName(); // May be empty
        if (TextUtils.isEmpty(v)) {
			v = "";
		} else if (formatVersionName == null) {
			String[] parts = v.split("\\.");
			if (parts.length >= 4) {
				v = parts[0] + "." + parts[1] + "." + parts[2] + "...";
			}
			this.formatVersionName = v;
		} else {
			v = this.formatVersionName;
		}
        return v;
    }
}
