/*
 * Serializable contact as a whole: local id, sourceid, an op string, its field list, groups,
 * starred flag, and separate slots for the portrait and structured name fields.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable {

	private static final long serialVersionUID = -7277670421067527113L;
	public int cid;
	public String sourceid;
	public String op;
	/**
	 * Both lists start empty rather than null, which toString relies on when it prints them.
	 */
	public List<Field> fields = new ArrayList<Field>();
	public List<Group> groups = new ArrayList<Group>();
	public Field portrait = null;
	public Field structName = null;
	public int starred;

	@Override
	public String toString() {
		return "cid "+cid + " starred " + starred + " sourceid " + sourceid + " op " + op + " fields "
				+ fields.toString() + " groups " + groups.toString()
				+ " portrait " + portrait + " structName " + structName;
	}

}
