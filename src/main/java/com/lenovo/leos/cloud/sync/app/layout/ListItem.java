/*
 * Holds the list state of one app entry: selection flags, a UI mode value, the operation status,
 * progress counters and an optional app data size, all serializable.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;

import java.io.Serializable;

public abstract class ListItem implements Serializable, AppInfo {
	private static final long serialVersionUID = 7598610907484724677L;
	
	private int mode;
	private boolean selectable = false;
	private boolean selected = false;
	private OperateStatus operate = OperateStatus.WATTING;
	
	public int id;
	public int max;
	public int progress;
	public boolean installing = false;
	
	protected Long appDataSize;
	
	public boolean isSelectable() {
		return selectable;
	}
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Resets progress to 0 of 100 and clears both selection flags.
	 */
	public void restore() {
		restoreProgress();
		selected = false;
		selectable = false;
	}
	
	public void restoreProgress() {
		max = 100;
		progress = 0;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		// Turning selectability off also clears the selection.
		if(!selectable) {
			setSelected(false);
		}
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setUiMode(int mode) {
		this.mode = mode;
	}
	public int uiMode() {
		return mode;
	}
	
	public void setOperateStatus(OperateStatus operate) {
		this.operate = operate;
	}
	
	public OperateStatus getOperateStatus() {
		return operate;
	}
	
	public Long getAppDataSize() {
		// A null size reads as 0, so callers get 0L until a size is set.
		return appDataSize == null ? 0L : appDataSize.longValue();
	}

	public void setAppDataSize(Long appDataSize) {
		this.appDataSize = appDataSize;
	}
}
