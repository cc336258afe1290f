/*
 * Single-method callback interface whose implementers receive an updated integer count.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

public interface OnSmsCountChangedListener {
	void onCountChanged(int currentNum);
}
