/*
 * Builds the calendar part of the checksum request: every local calendar from the DAO is added
 * with its local id, server id, account name and type, and the stored calendar version is appended
 * last. Along the way it records each server-id-to-local-id pair in TaskCache, which
 * CalendarSyncRequestBuilder later reads to find the local calendar for a server id. Progress is
 * reported once per calendar.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.List;

import org.json.JSONException;

public class CalendarChecksumBuilder implements ChecksumBuilder {
    private Context context = null;
    
    private CalendarDao dao;
    public CalendarChecksumBuilder() {
		this.context = ContextUtil.getContext();
		assert context != null;
		this.dao = new CalendarDaoImpl();
	}
    
    @Override
    public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener, EventChecksumRequest checksum) throws JSONException {
    	// A passed-in request is extended rather than replaced, so calendar entries can join data
    	// the request already holds.
    	if(checksum == null){
    		checksum = new EventChecksumRequest();
    	}
    	
    	List<Calendar> calendars = dao.queryCalendars();
    	
    	if (calendars != null && calendars.size() > 0) {
			int total = calendars.size();
			int cur = 0;
		    for(Calendar calendar : calendars) {
		    	checksum.addCalendarChecksum(calendar.get_id(), calendar.getSid(), 
		    			calendar.getAccountName(), calendar.getAccountType());
		    	// Only positive server ids are cached; a null or 0 sid is skipped.
		    	if(calendar.getSid() != null && calendar.getSid() > 0) {
		    		TaskCache.putCalendarCid(calendar.getSid(), calendar.get_id());
		    	}
				// The postfix increment reports 0, 1 and 2 for three calendars with total 3, so
				// the last report is total minus one.
				stepProgressListener.onStepProgress(cur++, total, null);
		    }
		} else {
			// This is called only when there are no local calendars, and its return value is not
			// used.
			checksum.getCalendarNode();
		}
    	// The version defaults to 0 when no value has been stored.
    	int calendarVersion = SettingTools.readInt(CalendarProtocol.KEY_CALENDER_VERSION, 0);
    	checksum.addVersionChecksum(calendarVersion);
    	
	    return checksum;
    }
    
    @Override
    public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws JSONException {
    	return buildChecksumRequest(stepProgressListener, null);
    }
}
