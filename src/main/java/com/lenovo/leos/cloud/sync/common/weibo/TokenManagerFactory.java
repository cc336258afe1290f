/*
 * Hands out the lazily created single instances of the two token managers.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

public class TokenManagerFactory {
	public static HttpTokenManager getHttpTokenRequest(){
		return HttpTokenManager.getInstence();
	}

	public static LocalTokenManager getLocalTokenRequest(){
		return LocalTokenManager.getInstence();
	}
}
