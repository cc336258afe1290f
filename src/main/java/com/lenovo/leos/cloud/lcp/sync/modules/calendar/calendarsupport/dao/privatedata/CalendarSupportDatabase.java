/*
 * Holds one user's cached state: the user name, which defaults to DEFAULT_USER_NAME when empty,
 * and six maps that CalendarSupportDBHelper loads, edits and writes back.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.DuplexHashMap;

import java.util.HashMap;
import java.util.Map;

public class CalendarSupportDatabase {
    public final static String DEFAULT_USER_NAME = "default";

    /**
     * These are rows waiting to be inserted or updated, keyed by sid; a sid is not meant to appear
     * here and in Sid2DeleteMetas at the same time.
     */
    public Map<Long, SyncMetadata> Sid2AddOrUpdateMetas;

    public Map<Long, SyncMetadata> Sid2DeleteMetas;

    /**
     * These are the live rows keyed by sid, and the three cid maps point into them by sid.
     */
    public Map<Long, SyncMetadata> Sid2Metas;

    public DuplexHashMap<Long, Long> ReminderCid2Sid;

    public DuplexHashMap<Long, Long> BirthDayCid2Sid;

    public DuplexHashMap<Long, Long> ScheduleCid2Sid;

    public String currentUser;

    public CalendarSupportDatabase(String userName) {
        if (TextUtils.isEmpty(userName)) {
            currentUser = DEFAULT_USER_NAME;
        } else {
            currentUser = userName;
        }

        Sid2AddOrUpdateMetas = new HashMap<Long, SyncMetadata>();
        Sid2DeleteMetas = new HashMap<Long, SyncMetadata>();
        Sid2Metas = new HashMap<Long, SyncMetadata>();
        ReminderCid2Sid = new DuplexHashMap<Long, Long>();
        BirthDayCid2Sid = new DuplexHashMap<Long, Long>();
        ScheduleCid2Sid = new DuplexHashMap<Long, Long>();
    }
}
