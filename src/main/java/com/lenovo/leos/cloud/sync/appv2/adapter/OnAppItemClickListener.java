/*
 * Callback with no arguments for a tap on an app item.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

public interface OnAppItemClickListener {
	
	void onItemClick();
	
}
