/*
 * Builds the calendar checksum request by reading every local calendar once and adding its local
 * id, sid and display name. It also caches each sid-to-local-id pair in TaskCache, which later
 * sync steps use to find local rows by sid.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.sync.calendar.task.cache.TaskCache;
import com.lenovo.leos.cloud.sync.calendar.task.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;

import java.util.List;

public class CalendarChecksumBuilder implements ChecksumBuilder {
    
    private Context context;
    private CalendarDao dao;
    
    public CalendarChecksumBuilder(Context context) {
        this.context = context;
        dao = new CalendarDaoImpl(this.context);
    }

    public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws Exception{
        EventChecksumRequest checksum = new EventChecksumRequest();
        List<Calendar> calendars = dao.queryCalendars();
        // A null or empty query result returns a request with no calendar entries rather than
        // failing.
        if (calendars != null && calendars.size() > 0) {
            int cur = 0;
            int total = calendars.size();
            for (Calendar calendar : calendars) {
                checksum.addCalendarChecksum(calendar.get_id(), calendar.getSid(), calendar.getDisplayName());
                // Only calendars with a positive sid are cached, so later TaskCache lookups by sid
                // find only those.
                if (calendar.getSid() != null && calendar.getSid() > 0) {
                    TaskCache.putCalendarCid(calendar.getSid(), calendar.get_id());
                }
                // Progress is reported before the counter increments, so three calendars report 0,
                // 1 and 2 out of 3.
                stepProgressListener.onStepProgress(cur++, total, null);
            }
        }
        return checksum;
    }

}
