/*
 * Reads profile records from the app-config server over HTTP and turns the JSON replies into
 * ProfilesBackupInfo objects. Each public query resets a per-thread error code, builds a relative
 * URL, fetches it through the shared HttpRequestMachine and parses the body. On failure it returns
 * null and leaves a code that getLastError reads. The default-profile query is sent without the
 * account, while the list, latest and by-name queries carry the account and realm.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.impl.FileResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.impl.PilotUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfilesFileQueryAPI  {

    private static final String TAG = "AppConfFileQueryAPI";
    private LenovoId lenovoId;
    private HttpRequestMachine machine = new HttpRequestMachine();
    private static ProfilesFileQueryAPI queryAPIInstance;
    /**
     * Per thread, so concurrent callers each read the code of their own last query; it is 0 after
     * success.
     */
    private ThreadLocal<Integer> lastError = new ThreadLocal<Integer>();

    private ProfilesFileQueryAPI(Context context, LenovoId lenovoId) {
        this.lenovoId = lenovoId;
    }

    /**
     * Returns null on a thread that never ran a query; it is meaningful only right after a query
     * on the same thread.
     */
    public Integer getLastError() {
        return lastError.get();
    }

    public ProfilesBackupInfo queryDefaultProfile(String entityName) {
        return queryDefaultProfile(entityName, null);
    }

    public ProfilesBackupInfo queryDefaultProfile(String entityName,
                                              String category) {
        return getDefaultProfile(entityName, category);
    }

    /**
     * Error codes set here are -1 for unparsable JSON, 3 for HTTP 401, 2 for other IO failures and
     * 1 when the server's result is not 0; every failure returns null.
     */
    private ProfilesBackupInfo getDefaultProfile(String entityName,
                                             String category) {
        long startQuery = System.currentTimeMillis();
        ProfilesBackupInfo backupInfo = null;
        initError();
        String url = makeQueryDefaultProfileUrl(entityName, category);
        BizURIRoller bizURIRoller = new BizURIRoller(LDSUtil.getAppConfigServer(), url);

        try {
            String result = machine.getForText(bizURIRoller);
            backupInfo = parseProfileResponse(result);
        } catch (JSONException e) {
            LogUtil.w(TAG, "queryAllBackupList JSONException", e);
            LogUtil.w(e);
            lastError.set(-1);
        } catch (HttpStatus401Exception e) {
            LogUtil.w(TAG, "queryProfileList HttpStatus401Exception", e);
            LogUtil.w(e);
            lastError.set(3);
        } catch (IOException e) {
            LogUtil.w(TAG, "queryAllBackupList Network error", e);
            LogUtil.w(e);
            lastError.set(2);
        }
        return backupInfo;
    }

    /**
     * For example, ("a", "b") gives "v1/defconfig/get.action?data_key=a&data_category=b"; a null
     * or empty category leaves out the parameter.
     */
    private String makeQueryDefaultProfileUrl(String entityName, String category) {
        String url = "v1/defconfig/get.action?data_key=" + entityName;
        if (!TextUtils.isEmpty(category)) {
            url += "&data_category=" + category;
        }
        return url;
    }

    /**
     * A reply without "result" reads as 0 through optInt and is treated as success.
     */
    private ProfilesBackupInfo parseProfileResponse(String bodyStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(bodyStr);
        int result = jsonObject.optInt("result");
        if (result != 0) {
            lastError.set(1);
        } else {
            return parseProfileInfoForJson(jsonObject);
        }
        return null;
    }

    /**
     * Created once under the class lock; the context is accepted but not kept.
     */
    public static synchronized ProfilesFileQueryAPI getInstance(Context context) {
        if (queryAPIInstance == null) {
            LcpConfigHub.init();
            LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
            queryAPIInstance = new ProfilesFileQueryAPI(context, lenovoId);
            PilotUtils.initLenovoTrackService();
         }
         return queryAPIInstance;
     }

    public ProfilesBackupInfo queryLatestProfile(String entityName) {
        return queryLatestProfile(entityName, null);
    }

    /**
     * Asks for one record at offset 0 and returns it, or null when the list is empty or the query
     * failed.
     */
    public ProfilesBackupInfo queryLatestProfile(String entityName,
            String category) {
        List<ProfilesBackupInfo> backupList = queryProfileList(entityName, category,
                Long.valueOf(1), Long.valueOf(0));
        if (backupList != null && backupList.size()>0) {
            return backupList.get(0);
        } else {
            return null;
        }
    }

    public List<ProfilesBackupInfo> queryProfileList(String entityName) {
        return queryProfileList(entityName, null);
    }

    public List<ProfilesBackupInfo> queryProfileList(String entityName, String category) {
        return queryProfileList(entityName, category, null, null);
    }

    /**
     * Any exception becomes a code in lastError through FileResultCodeUtil. limit and offset are
     * sent only when both are non-null.
     */
    public List<ProfilesBackupInfo> queryProfileList(String entityName, String category, Long limit,
            Long offset) {
        List<ProfilesBackupInfo> lists = null;
        initError();
        String url = makeProfileQueryUrl(entityName, category, limit, offset);
        try {
            BizURIRoller bizURIRoller = new BizURIRoller(LDSUtil.getAppConfigServer(), url, lenovoId, 
                    "contact.realm.example");
            String result = machine.getForText(bizURIRoller);
            lists = makeProfileListFromResponse(result);
        } catch (Exception e) {
            LogUtil.w(TAG, "queryProfileList Exception", e);
            LogUtil.w(e);
            lastError.set(FileResultCodeUtil.parseResultCode(e));
        }
        return lists;
    }

    public List<ProfilesBackupInfo> queryByEntityName(String name,String entityName, String category) {
        List<ProfilesBackupInfo> lists = null;
        initError();
        String url = makeQueryByNameUrl(name,entityName,category);
        try {
            BizURIRoller bizURIRoller = new BizURIRoller(LDSUtil.getAppConfigServer(), url, lenovoId, 
                    "contact.realm.example");
            String result = machine.getForText(bizURIRoller);
            lists = makeProfileListFromResponse(result);
        } catch (Exception e) {
            LogUtil.w(TAG, "queryProfileList Exception", e);
            LogUtil.w(e);
            lastError.set(FileResultCodeUtil.parseResultCode(e));
        }
        return lists;
    }
    /**
     * name is URL-encoded as UTF-8, and the raw string is used if encoding throws.
     */
    private String makeQueryByNameUrl(String name, String entityName, String category) {
        try {
            name=URLEncoder.encode(name,"utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String url = "v1/queryByName?name=" + name + "&metadata=true&data_key=" + entityName;
        if (!TextUtils.isEmpty(category)) {
            url += "&data_category=" + category;
        }
        return url;
    }

    /**
     * Called first by every query so a code from an earlier call on this thread cannot carry over.
     */
    private void initError() {
        lastError.remove();
        lastError.set(0);
    }

    /**
     * For example, ("a", null, 1L, 0L) gives
     * "v1/querylist?metadata=true&data_key=a&offset=0&limit=1".
     */
    private String makeProfileQueryUrl(String entityName, String category, Long limit, Long offset) {
        String url = "v1/querylist?metadata=true&data_key=" + entityName;
        if (!TextUtils.isEmpty(category)) {
            url += "&data_category=" + category;
        }
        if (offset != null && limit != null) {
            url += "&offset=" + offset;
            url += "&limit=" + limit;
        }
        return url;
    }

    /**
     * A parse failure is caught here and gives -2, unlike the -1 of the default query. A non-zero
     * result gives 1, and both cases return null.
     */
    private List<ProfilesBackupInfo> makeProfileListFromResponse(String bodyStr) {
        List<ProfilesBackupInfo> backupList = null;
        try {
            JSONObject jsonObject = new JSONObject(bodyStr);
            int result = jsonObject.optInt("result");
            if (result != 0) {
                lastError.set(1);
            } else {
                backupList = buildProfiles(jsonObject);
            }
        } catch (JSONException e) {
            LogUtil.w(TAG, "queryAllBackupList JSONException", e);
            LogUtil.w(e);
            lastError.set(-2);
        }
        return backupList;
    }

    /**
     * A reply without a "data" array yields an empty list, not null.
     */
    private List<ProfilesBackupInfo> buildProfiles(JSONObject jsonObject) {
        List<ProfilesBackupInfo> lists = new ArrayList<ProfilesBackupInfo>();
        JSONArray dataArray = jsonObject.optJSONArray("data");
        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject profileJson = dataArray.optJSONObject(i);
                ProfilesBackupInfo profileBackupInfo = parseProfileInfoForJson(profileJson);
                lists.add(profileBackupInfo);
            }
        }
        return lists;
    }

    /**
     * Missing fields become "" for strings and 0 for numbers through optString and optLong.
     */
    private ProfilesBackupInfo parseProfileInfoForJson(JSONObject profileJson) {
        ProfilesBackupInfo profileInfo = new ProfilesBackupInfo();

        profileInfo.setTime(profileJson.optString("time"));
        profileInfo.setDeviceId(profileJson.optString("device_id"));
        profileInfo.setDeviceModel(profileJson.optString("device_model"));
        profileInfo.setDataId(profileJson.optLong("data_id"));
        profileInfo.setDataValue((profileJson.optString("data_value")));
        profileInfo.setAttachment(profileJson.optString("attachment"));
        profileInfo.setSize(profileJson.optLong("size"));
        profileInfo.setName(profileJson.optString("name"));
        return profileInfo;
    }

}
