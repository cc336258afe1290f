/*
 * Mutable holder for one raw contact row with its sync columns, account, display fields and the
 * list of its Data rows.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.util.List;

public class RawContact {
	public int cid;
	public String sourceid;
	public int version;
	public int deleted;
	public int dirty;
	public String sync1;
	public String sync2;
	public String sync3;
	public String sync4;
	public int contactId;
	public int starred;
	public String accountType;
	public String accountName;
	public String phoneNo;
	public String displayName;
	
	/**
	 * None of the constructors fill this list, so it stays null until assigned.
	 */
	public List<Data> dataFields;

	public RawContact() {

	}

	public RawContact(int id, String sourceid) {
		this.cid = id;
		this.sourceid = sourceid;
	}

	/**
	 * A numeric sourceid is stored as its decimal text, and null stays null.
	 */
	public RawContact(int id, Long sourceid) {
		this.cid = id;
        this.sourceid = (null == sourceid ? null : String.valueOf(sourceid));
    }

	@Override
	public String toString() {
		// Logging text; version, contactId and dataFields are left out.
		StringBuilder sb = new StringBuilder();

		sb.append("_id=").append(cid);
		sb.append(",sourceid=").append(sourceid);
		sb.append(",dirty=").append(dirty);
		sb.append(",deleted=").append(deleted);
		sb.append(",starred=").append(starred);
		sb.append(",sync1=").append(sync1);
		sb.append(",sync2=").append(sync2);
		sb.append(",sync3=").append(sync3);
		sb.append(",sync4=").append(sync4);
		sb.append(",accountType=").append(accountType);
		sb.append(",accountName=").append(accountName);
		sb.append(",phoneNo=").append(phoneNo);
		sb.append(",displayName=").append(displayName);

		return sb.toString();
	}
}
