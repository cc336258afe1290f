/*
 * Callbacks for count changes and for before and after data loading.
 */
package com.lenovo.leos.cloud.sync.smsv2.view;

public interface DataUpdatedCallback {
	void onCountChanged(int count);

	/**
	 * 数据加载前回调
	 */
	void dataBegin();
	
	/**
	 * 数据加载后回调
	 */
	void dataUpdated(int count);
}
