/*
 * Called by AppV5ListAdapter after select-all and whenever a tapped app becomes selected.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

public interface OnCheckListener {
	
	public void onCheck();
	
}
