/*
 * Queries the calendar cloud service over HTTP and exposes one lazily created shared instance.
 * Each query builds a URI roller for a relative path, fetches the body as text through the shared
 * request machine, parses it with CalendarSupportUtils, and reads fields named in
 * CalendarSupportProtocol. The server-time query throws when its field is absent, while the count
 * query falls back to zero for any absent field. Both queries log the elapsed milliseconds and the
 * raw response.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarCloudInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol.CalendarSupportProtocol;

import java.io.IOException;

import org.json.JSONObject;

public final class CalendarSupportQueryAPI {
    /**
     * Created once in the private constructor and reused by every request this instance sends.
     */
    private HttpRequestMachine machine;
    /**
     * Set on the first getInstance call and returned unchanged afterwards.
     */
    private static CalendarSupportQueryAPI queryAPIInstance;
    
    private CalendarSupportQueryAPI() {
        machine = new HttpRequestMachine();
    }
    
    /**
     * 获取服务器端最后修改时间
     * @throws IOException
     * @throws BusinessException
     */
    public long getLastModifyTime() throws IOException, BusinessException {
        long start = System.currentTimeMillis();
        BizURIRoller roller = CalendarSupportUtils.buildURIRoller("v2/querymodifytime");
        String responseContent = machine.getForText(roller);
        JSONObject responseJSON = CalendarSupportUtils.getJsonFromResponse(responseContent);
        String modifyTimeStr = responseJSON.optString(CalendarSupportProtocol.KEY_CURRENTTIME);
        // optString yields an empty string when the key is missing, so this check covers both a
        // missing and a blank time, and reports it as a business error instead of returning zero.
        if(TextUtils.isEmpty(modifyTimeStr)) {
            throw new BusinessException("服务器返回的时间为空");
        }
        LogUtil.d("调用获取服务器时间戳接口耗时" + (System.currentTimeMillis() - start) + "毫秒，返回结果：" + responseContent + "");
        // Long.valueOf throws the unchecked NumberFormatException if the server sends non-numeric
        // text.
        return Long.valueOf(modifyTimeStr);
    }

    /**
     * 获取日历的云端数据信息
     * @throws IOException
     * @throws BusinessException
     */
    public CalendarCloudInfo getCloudInfo() throws IOException, BusinessException {
        long timeStart = System.currentTimeMillis();
        CalendarCloudInfo cloudInfo = new CalendarCloudInfo();
        long aa = System.currentTimeMillis();
        BizURIRoller roller = CalendarSupportUtils.buildURIRoller("v2/countinfo");
        LogUtil.d("调用获取日历云端数量接口1,耗时" + (System.currentTimeMillis() - aa) + "毫秒");
        long bb = System.currentTimeMillis();
        String responseContent = machine.getForText(roller);
        LogUtil.d("调用获取日历云端数量接口2,耗时" + (System.currentTimeMillis() - bb) + "毫秒");
        long cc = System.currentTimeMillis();
        JSONObject responseJSON = CalendarSupportUtils.getJsonFromResponse(responseContent);
        // optLong and optInt return 0 for a missing or non-numeric key, so absent counts arrive as
        // zero rather than as an error.
        cloudInfo.setVersion(responseJSON.optLong(CalendarSupportProtocol.KEY_EVENT_VERSION));
        cloudInfo.setEventCount(responseJSON.optInt(CalendarSupportProtocol.KEY_EVENT_COUNT));
        cloudInfo.setReminderCount(responseJSON.optInt(CalendarSupportProtocol.KEY_REMINDER_COUNT));
        cloudInfo.setBirthdayCount(responseJSON.optInt(CalendarSupportProtocol.KEY_BIRTHDAY_COUNT));
        LogUtil.d("调用获取日历云端数量接口3,耗时" + (System.currentTimeMillis() - cc) + "毫秒");
        LogUtil.d("调用获取日历云端数量接口耗时" + (System.currentTimeMillis() - timeStart) + "毫秒，返回结果：" + responseContent + "");
        return cloudInfo;
    }
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances with separate
     * request machines.
     */
    public static synchronized CalendarSupportQueryAPI getInstance() {
        if(queryAPIInstance == null) {
            queryAPIInstance = new CalendarSupportQueryAPI();
        }
        return queryAPIInstance;
    }
}
