package com.lenovo.leos.cloud.sync.contact.manager.vo;

import java.io.Serializable;

/**
 * A contact the prepare check found will be added or deleted by the coming backup or restore,
 * passed in a Bundle to the preview. The check tasks fill display_name, the metadata manager
 * fills displayName; getDisplayName reads whichever is set.
 */
public class PrepareOperationContact implements Serializable {
	private static final long serialVersionUID = 1L;

	public int _id;
	public int id;
	public String sid;
	public String displayName;
	public String display_name;
	public String phoneNum;

	public String getDisplayName() {
		return displayName != null ? displayName : display_name;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	@Override
	public String toString() {
		return "PrepareOperationContact[id=" + id + ", sid=" + sid + ", name=" + getDisplayName()
				+ ", phone=" + phoneNum + "]";
	}
}
