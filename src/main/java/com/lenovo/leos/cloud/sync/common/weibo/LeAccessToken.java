/*
 * Pairs a Weibo access token with the account uid; the one-argument constructor leaves uid null.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

import com.lenovo.leos.cloud.sync.share.sina.weibo.AccessToken;

public class LeAccessToken {
	public AccessToken accessToken;
	public String uid;
	
	public LeAccessToken(AccessToken accessToken) {
		this.accessToken=accessToken;
	}
	
	public LeAccessToken(AccessToken accessToken,String uid) {
		this.accessToken=accessToken;
		this.uid=uid;
	}

}
