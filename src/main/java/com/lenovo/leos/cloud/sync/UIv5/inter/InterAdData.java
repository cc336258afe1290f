/*
 * Asks the ad service for one ad for a given position and ad type, then maps the returned data
 * object into an AdLoadingPageData. The request is a JSON POST whose body holds app, imp and
 * device sections plus a timestamp, built afresh in each toData call. Its headers add a JSON
 * content type to the shared AMS headers. The response parser copies scalar fields with optX
 * defaults and collects the show and click monitoring URL lists when they are present.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter;

import android.content.Context;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.device.DeviceInfo;
import com.lenovo.base.lib.net.IInteraction;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.base.lib.util.Tool;
import com.lenovo.leos.cloud.sync.UIv5.AdLoadingPageData;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterAdData extends AmsInteraction {
    private static final String TAG = "InterAdData";
    /**
     * Package probed for an installed version; its name and version code go into the app section
     * only when it is installed.
     */
    private static final String LESTORE_PKNAME = "com.lenovo.leos.appstore";

    public static class Request extends AmsRequest_POST {

        private Context context;
        private String adtype;
        private int adWidth;
        private int adHeight;
        /**
         * Captured once in the constructor, not at send time, so a request built on Wi-Fi reports
         * 1 even if it is sent later on mobile data.
         */
        private int connType = 0;
        private String positionid; //广告位编码


        /**
         * The context is kept for toData and getConnType; AdWidth and AdHeight later fill the
         * device's sw and sh fields.
         */
        public Request(Context context, String adtype, String positionid, int AdWidth, int AdHeight) {
            this.context = context;
            this.adtype = adtype;
            this.adWidth = AdWidth;
            this.adHeight = AdHeight;
            connType = getConnType();
            this.positionid = positionid;
        }

        /**
         * Checks run in the order Wi-Fi, 4G, 2G, 3G and the first match wins; an unrecognised
         * network gives 0.
         */
        private int getConnType() {
            if (Tool.isWifi(context)) {
                //1 wifi
                return 1;
            } else if (Tool.is4GNetWork(context)) {
                //4  4G网络
                return 4;
            } else if (Tool.is2GNetWork()) {
                //2 2G网络
                return 2;
            } else if (Tool.is3GWap(context)) {
                //3 3G网络
                return 3;
            }
            //0，未知
            return 0;
        }

        @Override
        public Map<String, String> headers() {
            // The base map is the request's own reused requestHeader, so the content type added
            // here stays in it for later calls too.
            Map<String, String> heads = super.headers();
            heads.put("Content-Type", "application/json;charset=UTF-8");
            return heads;
        }

        @Override
        public String toData() {
            //组装外层json
            JSONObject postData = new JSONObject();

            //组装app内容
            JSONObject app = new JSONObject();

            //组装广告位
            JSONObject imp = new JSONObject();

            //组装device内容
            JSONObject device = new JSONObject();

            // A JSONException from any put skips the remaining puts, but the partly filled object
            // is still returned.
            try {
                app.put("cpkg", context.getPackageName());
                app.put("cvername", Devices.getVersionName());
                app.put("cvercode", Devices.getVersionCode());
                app.put("chid", DeviceInfo.getChannelId());

                // A code of 0 or less is taken as not installed, so both app-store fields are
                // omitted.
                int leStorCode = PsDeviceInfo.getVersionCode(context, LESTORE_PKNAME);
                if (leStorCode > 0) {
                    app.put("lestorepkg", LESTORE_PKNAME);
                    app.put("lestorevcode", leStorCode);
                }

                LogHelper.d(TAG, "Ad---AdPageRequest-app.toString()=" + app.toString());

                imp.put("positionid", positionid);
                imp.put("adtype", adtype);


                device.put("type", "4");
                device.put("ua", Utility.getUserAgent(context));
                device.put("imei", PsDeviceInfo.getDeviceId(context));
                device.put("imsi", PsDeviceInfo.getSubscriberId(context));
                device.put("anid", DeviceInfo.getAndroidId());
                device.put("mac", DeviceInfo.getMacAddr());
                device.put("lang", DeviceInfo.getLanguage());
                device.put("brand", DeviceInfo.getDeviceBrand());
                device.put("model", DeviceInfo.getDeviceModel());
                device.put("osv", DeviceInfo.getOsVersion());
                device.put("conntype", connType);//1 wifi 4  4G网络 2 2G网络 3 3G网络
                // sw and sh are filled from the adWidth and adHeight given to the constructor.
                device.put("sw", adWidth);
                device.put("sh", adHeight);
                device.put("mcc", PsDeviceInfo.getMCC(context));
                device.put("mnc", PsDeviceInfo.getMNC(context));

                LogHelper.d(TAG, "Ad---AdPageRequest-device333.toString()=" + device.toString());

                postData.put("app", app);
                postData.put("imp", imp);
                postData.put("device", device);

                // A millisecond timestamp, so every toData call yields a different body.
                postData.put("time", System.currentTimeMillis());
            } catch (JSONException e) {
                LogHelper.d(TAG, "Ad---AdPageRequest-postData-e=" + e.toString());
                e.printStackTrace();
            }

            LogHelper.d(TAG, "Ad---AdPageRequest-postData=" + postData.toString());
            // Returned even after a JSONException, in which case later sections may be missing.
            return postData.toString();
        }

        @Override
        public <T extends IInteraction.InterResponse> T layResponse() {
            // Creates the empty Response that fromJson or parseFromDataJson later fills.
            return (T) new Response(this);
        }

        @Override
        public String getApiPath() {
            return "/omsapi/v2/adrequest";
        }

        @Override
        public String getRestParams() {
            return null;
        }
    }

    public static class Response extends AmsResponse {

        private AdLoadingPageData adPageData;

        public AdLoadingPageData getAdPageData() {
            return adPageData;
        }

        public Response(AmsRequest request) {
            super(request);
        }

        @Override
        public void fromDataJson(JSONObject json) {
            // Null data leaves adPageData null, so callers must check getAdPageData before use.
            if (json != null) {
                LogHelper.d(TAG, "Ad----fromJson.dataJson=" + json.toString());

                adPageData = new AdLoadingPageData();
                try {
                    adPageData.setItemId(json.optString("sid"));
                    adPageData.setBizinfo(json.optString("bizinfo"));
                    adPageData.setAdKey(json.optString("adKey"));
                    adPageData.setLogourl(json.optString("logourl"));
                    adPageData.setTargetUrl(json.optString("targeturl"));
                    // optInt and optString yield 0 and an empty string for missing keys, so an
                    // absent showtime becomes 0.
                    adPageData.setAdShowTime(json.optInt("showtime"));
                    adPageData.setImgUrl(json.optString("imgurl"));
                    adPageData.setImgWidth(json.optInt("imgw"));
                    adPageData.setImgHeight(json.optInt("imgh"));
                    adPageData.setTargettype(json.optInt("targettype"));
                    adPageData.setRehandle(json.optInt("rehandle"));
                    adPageData.setTraceskeletonurl(json.optString("traceskeletonurl"));

                    // Each monitor list is set only when its key exists; otherwise its setter is
                    // never called.
                    if (json.has("showmonurls")) {
                        JSONArray mishowUrlsArray = json.getJSONArray("showmonurls");

                        List<String> showurllist = new ArrayList<String>();

                        for (int i = 0; i < mishowUrlsArray.length(); i++) {
                            // Each element must be a JSON string; any other value makes this cast
                            // throw ClassCastException, which the JSONException catch does not
                            // handle.
                            showurllist.add((String) mishowUrlsArray.get(i));
                        }
                        adPageData.setShowUrlList(showurllist);
                    }

                    if (json.has("clickmonurls")) {
                        JSONArray miclickUrlsArray = json.getJSONArray("clickmonurls");

                        List<String> clickurllist = new ArrayList<String>();

                        for (int i = 0; i < miclickUrlsArray.length(); i++) {
                            clickurllist.add((String) miclickUrlsArray.get(i));
                        }
                        adPageData.setClickUrlList(clickurllist);
                    }

                } catch (JSONException e) {
                    // A JSONException stops parsing here, leaving the fields already set and
                    // skipping the rest.
                    e.printStackTrace();
                }
            }
        }
    }

}
