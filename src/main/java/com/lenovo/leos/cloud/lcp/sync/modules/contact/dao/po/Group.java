/*
 * Plain serializable holder for a contact group row: local id, title, sourceid and the dirty and
 * deleted flags, with constructors that fill the id, sourceid and optionally the title.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;

public class Group implements Serializable {
	private static final long serialVersionUID = 102543355121954044L;
	public int cid;
	public String title;
	public String sourceid;
	public int dirty;
	public int deleted;

	public Group(int id, String sourceid) {
		this.cid = id;
		this.sourceid = sourceid;
	}

	public Group(int id, String sourceid,String title) {
		this.cid = id;
		this.title = title;
		this.sourceid = sourceid;
	}

	public Group() {
	}
}
