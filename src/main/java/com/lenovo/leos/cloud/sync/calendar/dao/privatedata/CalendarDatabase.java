/*
 * Serializable record of one user's id mappings, with two maps pairing a local id (cid) with a
 * server id (sid), one for calendars and one for events.
 */
package com.lenovo.leos.cloud.sync.calendar.dao.privatedata;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CalendarDatabase implements Serializable{

	/**
	 * A fixed serialVersionUID keeps objects already written to disk readable after compatible
	 * class changes.
	 */
	private static final long serialVersionUID = -7314897905859110522L;
	
	private static final String DEFAULT_USER_NAME = "default";
	
	public String currentUser = null;

	public Map<Long /*cid*/, Long /*sid*/> tCalendar = null;

	public Map<Long /*cid*/, Long /*sid*/> tEvent = null;
	
	public CalendarDatabase(String user) {
		super();
		// TextUtils.isEmpty covers both null and "", so either becomes the default user.
		if(TextUtils.isEmpty(user)) {
			this.currentUser = DEFAULT_USER_NAME;
		}else{
			this.currentUser = user;
		}
		this.tCalendar = new HashMap<Long, Long>();
		this.tEvent=new HashMap<Long, Long>();
	}

}
