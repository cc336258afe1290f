/*
 * Callback receiving one of the three follow-status codes declared below.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

public interface CheckAttenionCallback {
	static final int ATTENTIONED = 0;
	static final int UNATTENTION = 1;
	static final int TOKKEN_INVALID = 2;

	void onCallback(int attention);
}
