/*
 * Serializable per-user table pairing string cKeys with long sKeys in two maps, one for each
 * direction. The constructor substitutes "default" for a null or empty user name and creates both
 * maps empty. Nothing here keeps the two maps in step, so callers must update both.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PrivateTable implements Serializable{
	
	private static final long serialVersionUID = -7314897905859110522L;

	private static final String DEFAULT_USER_NAME = "default";
	
	/**
	 * 当前用户名
	 */
	public String currentUser = null;
	
	/**
	 * cKey对sKey映射表
	 */
	public Map<String,Long> cKey2SKey = null;
	
	
	/**
	 * sKey对cKey映射表
	 */
	public Map<Long,String> sKey2CKey = null;
	
	
	
	/**
	 * PrivateTable构造方法
	 */
	public PrivateTable(String username) {
		super();
		
		if(TextUtils.isEmpty(username)){
			LogUtil.e("Photo PrivateTable","UserName is empty, set to default");
			currentUser = DEFAULT_USER_NAME;
		} else {
			this.currentUser = username;
		}
		
		cKey2SKey = new HashMap<String,Long>();
		sKey2CKey = new HashMap<Long,String>();
	}
	
}
