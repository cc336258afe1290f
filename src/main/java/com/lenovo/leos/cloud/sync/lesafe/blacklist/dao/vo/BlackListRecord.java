/*
 * Mutable entry that the protocol classes copy field by field to and from JSON.
 */
package com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.vo;

public class BlackListRecord {

	public String name;
	public String phone;
	public int isupload;
	public int type;
	public long addtime;
}
