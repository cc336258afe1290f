/*
 * Declares one callback receiving a checked flag and an array of per-item checked states.
 */
package com.lenovo.leos.cloud.sync.common.task;

public interface OnSelectChangedListener {
	public void onChanged(boolean checked, boolean[] checkedItems);
}
