/*
 * Per-user pair of maps between String keys and Long keys, meant as the two directions of one
 * mapping. No method keeps them matched, so callers must update both maps together.
 */
package com.lenovo.leos.cloud.sync.photo.dao.vo;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PrivateTable implements Serializable {

	private static final long serialVersionUID = -7314897905859110522L;
	private static final String DEFAULT_USER_NAME = "default";

	public String currentUser = null;
	public Map<String, Long> cKey2SKey = null;
	public Map<Long, String> sKey2CKey = null;

	/**
	 * A null or empty user name is logged and replaced with "default", so currentUser is never
	 * empty; both maps start empty.
	 */
	public PrivateTable(String userName) {
		if (TextUtils.isEmpty(userName)) {
			Log.e("Photo PrivateTable", "UserName is empty, set to default");
			this.currentUser = DEFAULT_USER_NAME;
		} else {
			this.currentUser = userName;
		}
		cKey2SKey = new HashMap<String, Long>();
		sKey2CKey = new HashMap<Long, String>();
	}
}
