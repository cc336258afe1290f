/*
 * Defines a callback that receives an updated call-log count.
 */
package com.lenovo.leos.cloud.sync.calllog.util;

/**
 *
 * 通话记录计数变化监听器
 */
public interface OnCalllogCountChangedListener {

	void onCountChanged(int count);
}
