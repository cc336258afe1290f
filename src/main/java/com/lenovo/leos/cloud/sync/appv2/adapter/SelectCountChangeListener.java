/*
 * Receives the selected count and the total app count from AppV5ListAdapter.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

public interface SelectCountChangeListener {
	public void onCountChange(int selectCount,int totalCount);
}
