/*
 * Uploads the installed apps' package names together with device and app version details as a JSON
 * POST serialised by a shared Gson instance. getParams is overridden to return null, so the common
 * version parameters are not combined with rest parameters in this request. The response only logs
 * the data object it receives.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter;

import android.content.Context;

import com.google.gson.Gson;
import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.net.IInteraction;
import com.lenovo.leos.cloud.sync.appv2.model.ApksBackupMessagePost;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.util.Map;

import org.json.JSONObject;

public class InterBackUpData extends AmsInteraction {
    private static final String TAG = "BackUpRequest";
    /**
     * A single Gson shared by every request; a Gson instance can be used from several threads.
     */
    private static Gson json = new Gson();

    public static class Request extends AmsRequest_POST {
        private Context context;

        public Request(Context context) {
            this.context = context;
        }

        /**
         * Rebuilt on each call, so the package list reflects the apps installed when the body is
         * made.
         */
        @Override
        public String toData() {
            return generateApksMessageJsonString();
        }

        @Override
        public Map<String, String> headers() {
            // The base map is the reused requestHeader, so the JSON content type stays in it after
            // this call.
            Map<String, String> heads = super.headers();
            heads.put("Content-Type", "application/json;charset=UTF-8");
            return heads;
        }

        @Override
        public <T extends IInteraction.InterResponse> T layResponse() {
            return (T) new Response(this);
        }

        private String generateApksMessageJsonString() {
            ApksBackupMessagePost applicationsDataPost = new ApksBackupMessagePost();
            applicationsDataPost.setImei(Devices.getDeviceId());
            applicationsDataPost.setCvern(Devices.getVersionName());
            applicationsDataPost.setCverc(String.valueOf(Devices.getVersionCode()));
            applicationsDataPost.setCpkg(Devices.getPackageName());
            applicationsDataPost.setChid(Devices.getChannel());
            ApksBackupMessagePost.Data data = new ApksBackupMessagePost.Data();
            data.setPkgslist(Devices.getApksPackageName(context,false));
            applicationsDataPost.setData(data);

            // If serialisation fails, the body stays an empty string rather than null.
            String postData = "";
            try {
                postData = json.toJson(applicationsDataPost, ApksBackupMessagePost.class);
            } catch (Exception e) {
                LogHelper.d(TAG, "App---BackUpPost-postData-e=" + e.toString());
                e.printStackTrace();
            }

            LogHelper.d(TAG, "App---BackUpPost-postData=" + postData.toString());

            return postData;
        }

        @Override
        public String getApiPath() {
            return "/appapi/v4/appbackup";
        }

        @Override
        public String getParams() {
            return null;
        }

        @Override
        public String getRestParams() {
            return null;
        }
    }

    public static class Response extends AmsResponse {

        public Response(AmsRequest request) {
            super(request);
        }

        @Override
        public void fromDataJson(JSONObject json) {
            // Nothing is stored from the data, so callers can only inspect the envelope fields.
            if (json != null) {
                LogHelper.d(TAG, "Ad----fromJson.JsonData=" + json.toString());
            }
        }
    }
}
