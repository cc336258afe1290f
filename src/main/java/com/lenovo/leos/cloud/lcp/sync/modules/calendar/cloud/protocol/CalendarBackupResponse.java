package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日历备份（v1/calendarbackup.action）的应答：result，以及 data 数组中每个日历的 cid、sid 和操作。
 */
public class CalendarBackupResponse extends BaseCalendarProtocol {
    JSONObject root = null;

    public CalendarBackupResponse(String jsonResp) throws JSONException {
        root = new JSONObject(jsonResp);
    }

    /**
     * 没有 result 时为 2（既不是成功也不是失败）。
     */
    public int getResult() {
        return root.optInt(KEY_RESULT, 2);
    }

    /**
     * 依次把每一项交给 visitor，visitor 返回 false 时停止。
     */
    public void tranverseResponse(CalendarBackupVisitor visitor) {
        JSONArray data = root.optJSONArray(KEY_DATA);
        if (data == null) {
            return;
        }
        for (int i = 0, size = data.length(); i < size; i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (!visitor.onVisit(item.optLong(KEY_CID), item.optLong(KEY_SID), item.optString(KEY_OP))) {
                break;
            }
        }
    }

    public interface CalendarBackupVisitor {
        boolean onVisit(Long cid, Long sid, String op);
    }

    @Override
    protected Object getProtocolRoot() {
        return root;
    }
}
