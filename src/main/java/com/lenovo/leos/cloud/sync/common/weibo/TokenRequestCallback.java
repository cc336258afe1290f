/*
 * Callback that receives an access token once one is obtained.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

import com.lenovo.leos.cloud.sync.share.sina.weibo.AccessToken;

public interface TokenRequestCallback {
	void onResultToken(AccessToken token);
}
