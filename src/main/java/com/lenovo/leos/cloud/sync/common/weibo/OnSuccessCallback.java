/*
 * Callback handed the HttpResult of a finished Weibo request.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

public interface OnSuccessCallback {
	void onCallback(HttpResult result);
}
