/*
 * Static helpers for calendar sync: they build the request address for the calendar server, fetch
 * the server's version number, reset local sync state, and compute a CRC32 fingerprint of the
 * local events. The fingerprint is built in two levels. Each event's fields, attendees and
 * reminders are joined and hashed into one CRC string. Those strings are then joined in query
 * order, and the joined text is hashed again. A caller can compare that final value with another
 * to tell whether local events changed.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日历Util类
 */
public class CalendarUtil {
    /**
     * Private constructor, since the class holds only static methods and is never instantiated.
     */
    private CalendarUtil() {
    }

    /**
     * 构建日历URI
     * 
     * @param serviceUri
     */
    public static BizURIRoller buildURIRoller(String serviceUri) {
        // The fixed query parameter is appended as is, so serviceUri is expected to carry no query
        // string of its own; e.g. "v1/version.action" becomes "v1/version.action?ys=true".
        String uri = serviceUri + "?ys=true";
        String domain = "contact.cloud.example";
        // The account id is read from the shared config hub on each call, so the roller is built
        // for whoever is signed in at that moment.
        LcpConfigHub setting = LcpConfigHub.init();
        LenovoId user = setting.getLenovoId();
        BizURIRoller r = new BizURIRoller(LDSUtil.getCalendarsServer(), uri,
                user, domain);
        return r;
    }

    /**
     * 同步前，取云端Version值
     * 
     * @return int 成功返回Version值
     */
    public static int getCalendarVersion() throws IOException,
            BusinessException {
        HttpRequestMachine httpRqt = new HttpRequestMachine();
        BizURIRoller roller = buildURIRoller("v1/version.action");
        try {
            // The response body arrives gzip-compressed and is unzipped before being decoded as
            // UTF-8 JSON.
            byte[] b = GzipUtil.ungzip(httpRqt.getForBytes(roller));
            String rspText = new String(b, "UTF-8");
            JSONObject jo = new JSONObject(rspText);
            int result = jo.optInt("result");
            // optInt yields 0 when "result" is absent, so a reply without that key counts as
            // success; any non-zero code raises a BusinessException carrying the raw reply text.
            if (result != 0) {
                throw new BusinessException("getCalendarVersion response:"
                        + rspText);
            }
            // A missing "version" key also comes back as 0.
            return jo.optInt("version");
        } catch (JSONException e) {
            // Malformed JSON is rewrapped so callers deal with one business exception type
            // alongside IOException.
            throw new BusinessException(e);
        }
    }

    /**
     * 重置日历本地同步状态
     */
    public static void resetCalendarSyncState() {
        // set saved version = 0
        SettingTools.saveInt("version", 0);
        // clear private db
        try {
            // Failures here are only printed, and the saved version is already zero by this point,
            // so the version is reset even when clearing the private database fails.
            PrivateDBHelper.clearData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取本地日历CRC
     * 
     * @param size
     */
    public static String getLocalEventCrc(int size) {
        CalendarDao dao = new CalendarDaoImpl();
        String result = "";
        // A size of zero or less loads all events in one query; a positive size pages through
        // them, size rows at a time.
        if (size <= 0) {
            List<Event> list = dao.queryEvents();
            // With no events this branch returns the empty string rather than a CRC.
            if (list != null && !list.isEmpty()) {
                result = getEventsCRC(list);
                result = CrcAdlerUtil.crc32(result.getBytes());
            }
        } else {
            int start = 0;
            StringBuilder sb = new StringBuilder();
            while (true) {
                // 分页查询处理
                List<Event> allEvents = dao.queryEvents(start, size);
                int itemCount = allEvents == null ? 0 : allEvents.size();
                if (itemCount == 0) {
                    break;
                }
                sb.append(getEventsCRC(allEvents));
                // A short page marks the end; e.g. size 50 with 120 events reads pages of 50, 50
                // and 20 and stops after the third, while 100 events need a fourth query that
                // returns nothing.
                if (itemCount < size) {
                    break;
                }
                start += size;
            }
            // In this branch an empty table still yields the CRC of empty input, unlike the
            // single-query branch.
            result = CrcAdlerUtil.crc32(sb.toString().getBytes());
        }
        return result;
    }

    /**
     * Returns one CRC string per event, concatenated in list order, so a change in event order
     * changes the final fingerprint.
     */
    private static String getEventsCRC(List<Event> list) {
        // 获取本地日程CRC
        StringBuilder sb = new StringBuilder();
        for (Event event : list) {
            StringBuilder unitSB = new StringBuilder();
            unitSB.append(event.get_id());
            unitSB.append(event.getTitle());
            unitSB.append(event.getEventLocation());
            unitSB.append(event.getDtStart());
            unitSB.append(event.getDtEnd());
            unitSB.append(event.getDescription());
            unitSB.append(event.getDuration());
            unitSB.append(event.getHasAttendeeData());
            unitSB.append(event.getAccessLevel());
            unitSB.append(event.getAvailability());
            unitSB.append(event.getEventTimezone());
            unitSB.append(event.getAllDay());
            unitSB.append(event.getrRule());
            unitSB.append(event.getCalendarId());
            List<Attendee> attendees = event.getAttendees();
            // Attendees and reminders contribute through their toString output, so any change to
            // those methods changes every fingerprint.
            for (Attendee attendee : attendees) {
                unitSB.append(attendee.toString());
            }
            List<Reminder> reminders = event.getReminders();
            for (Reminder reminder : reminders) {
                unitSB.append(reminder.toString());
            }
            // Each event is hashed on its own before joining, so the joined text holds exactly one
            // CRC per event.
            String unitCrc32S = CrcAdlerUtil.crc32(unitSB.toString().getBytes());
            sb.append(unitCrc32S);
        }
        return sb.toString();
    }

    /**
     * Maps null to the empty string and returns any other value unchanged.
     */
    public static String replaceNullStr(String str) {
        if (str == null) {
            return "";
        } else {
            return str;
        }
    }

}
