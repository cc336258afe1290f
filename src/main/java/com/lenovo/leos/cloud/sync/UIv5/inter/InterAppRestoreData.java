/*
 * Fetches the list of apps offered for restore and turns each entry of the applist array into an
 * AppRestoreInfo. The request is a GET with no rest parameters, and its toData builds a small JSON
 * of version, package and channel values. Parsing upgrades http icon URLs to https and reads size
 * from its string form.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter;

import android.content.Context;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.device.DeviceInfo;
import com.lenovo.base.lib.net.IInteraction;
import com.lenovo.leos.cloud.sync.UIv5.AppRestoreInfo;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterAppRestoreData extends AmsInteraction {
    private static final String TAG = "InterAppRestoreData";

    public static class Request extends AmsRequest_GET {

        private Context context;

        public Request(Context context){
            this.context = context;
        }

        @Override
        public <T extends IInteraction.InterResponse> T layResponse() {
            // Creates the empty Response that the envelope or cache parsing later fills.
            return (T) new Response(this);
        }

        @Override
        public String toData() {

            JSONObject postData = new JSONObject();
            try {
                postData.put("cvern", Devices.getVersionName());
                postData.put("cverc", Devices.getVersionCode());
                postData.put("cpkg", context.getPackageName());
                postData.put("chid", DeviceInfo.getChannelId());

            } catch (JSONException e) {
                LogHelper.d(TAG, "apprestore--getrequest-Data-e=" + e.toString());
                e.printStackTrace();
            }

            LogHelper.d(TAG, "Ad---AdPageRequest-postData=" + postData.toString());
            return postData.toString();
        }

        @Override
        public String getApiPath() {
            return "/appapi/v4/topapplist";
        }

        @Override
        public String getRestParams() {
            return null;
        }
    }

    public static class Response extends AmsResponse {

        private List<AppRestoreInfo> appRestoreInfos;

        public List<AppRestoreInfo> getAppRestoreInfos() {
            return appRestoreInfos;
        }

        public Response(AmsRequest request) {
            super(request);
        }

        @Override
        public void fromDataJson(JSONObject json) {
            if (json != null) {
                LogHelper.d(TAG, "apprestore----fromJson.dataJson=" + json.toString());

                try {
                    // A missing applist throws JSONException and leaves appRestoreInfos null.
                    JSONArray appArray = json.getJSONArray("applist");
                    // Assigned before the loop, so a failure partway through keeps the entries
                    // parsed so far.
                    appRestoreInfos = new ArrayList<AppRestoreInfo>();
                    for (int i = 0; i < appArray.length(); i++) {
                        JSONObject obj = appArray.getJSONObject(i);
                        AppRestoreInfo data = new AppRestoreInfo();
                        data.setPkgname(obj.optString("pkgname"));
                        data.setAppname(obj.optString("appname"));
                        data.setOrder(obj.optInt("order"));
                        data.setAd(obj.optBoolean("ad"));
                        data.setVercode(obj.optInt("vercode"));
                        data.setVername(obj.optString("vername"));

                        String iconUrl = obj.optString("iconurl");
                        // upgrade plain http icon urls to https
                        if (!iconUrl.startsWith("https") && iconUrl.startsWith("http")) {
                            iconUrl = "https" + iconUrl.substring("http".length());
                        }
                        data.setIconurl(iconUrl);
                        data.setDldurl(obj.optString("dldurl"));
                        // size must be a decimal string; an empty or non-numeric value throws
                        // NumberFormatException, which ends the loop without adding this entry.
                        data.setSize(Long.valueOf(obj.optString("size")));

                        appRestoreInfos.add(data);
                    }

                } catch (JSONException | NumberFormatException e) {
                    LogHelper.d(TAG, "apprestore--fromDataJson-e=" + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

}
