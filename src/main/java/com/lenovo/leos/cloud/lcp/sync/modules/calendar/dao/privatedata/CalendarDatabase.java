package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个用户的日历同步映射（本地 cid 到云端 sid）：日历和事件各一张表。整体序列化保存在私有文件中。
 */
public class CalendarDatabase implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_USER_NAME = "default";

    public String currentUser;

    public Map<Long, Long> tCalendar = new HashMap<Long, Long>();

    public Map<Long, Long> tEvent = new HashMap<Long, Long>();

    public CalendarDatabase(String userName) {
        currentUser = TextUtils.isEmpty(userName) ? DEFAULT_USER_NAME : userName;
    }
}
