/*
 * Varargs contract for token stores; implementations here expect a Context as the first argument.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

import com.lenovo.leos.cloud.sync.share.sina.weibo.AccessToken;

public interface TokenManager {

	AccessToken getToken(Object... args) throws Exception;

	void saveToken(Object... args) throws Exception;

	void removeToken(Object... args);
	
}
