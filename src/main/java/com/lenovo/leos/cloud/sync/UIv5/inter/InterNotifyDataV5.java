/*
 * Builds two requests to version-2 notification endpoints and one shared response parser.
 * RequestPost sends a JSON body describing the device, the app build and the caller's contact and
 * photo backup figures. Request sends the same device and app fields as a GET query for a check.
 * Both map their reply to Response, which first lets the InterNotifyData parser create the
 * NotifyData, then adds the limit flag, large image URL and a subtitle from another key.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter;

import com.google.gson.Gson;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.device.DeviceInfo;
import com.lenovo.base.lib.net.IInteraction;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.appv2.model.NotificationPost;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.util.Map;

import org.json.JSONObject;

public class InterNotifyDataV5 extends AmsInteraction {
    private static final String TAG = InterNotifyDataV5.class.getSimpleName();

    public static class RequestPost extends AmsRequest_POST {
        private String contactName;
        private String contactCount;
        private String photoCount;
        /**
         * Counts are kept as strings, and the album names go into the photo backup section as
         * given.
         */
        private String[] albumNames;

        public RequestPost(String contactName, String contactCount, String photoCount,
                           String[] albumNames) {
            super();
            this.contactName = contactName;
            this.contactCount = contactCount;
            this.photoCount = photoCount;
            this.albumNames = albumNames;
        }

        @Override
        public Map<String, String> headers() {
            // Keeps the parent's headers and adds the JSON content type, since toData returns
            // JSON.
            Map<String, String> headers = super.headers();
            headers.put("Content-Type", "application/json");
            return headers;
        }

        @Override
        public String toData() {
            // The body is rebuilt on each call, so device and version values are read again each
            // time.
            return buildDataBody();
        }

        @Override
        public <T extends IInteraction.InterResponse> T layResponse() {
            return (T) new Response(this);
        }

        /**
         * Fills a NotificationPost with device id, version name, version code as text, package
         * name, channel and model, nests the contact and photo backup objects, then serializes it
         * with Gson.
         */
        private String buildDataBody() {
            NotificationPost post = new NotificationPost();
            post.setImei(PsDeviceInfo.getDeviceId(TheApp.getApp()));
            post.setCvern(Devices.getVersionName());
            post.setCverc(String.valueOf(Devices.getVersionCode()));
            post.setCpkg(Devices.getPackageName());
            post.setChid(Devices.getChannel());
            post.setModel(DeviceInfo.getDeviceModel());
            NotificationPost.ContactBackup contactBackup = new NotificationPost.ContactBackup();
            contactBackup.setName(contactName).setCount(contactCount);
            post.setContactBackup(contactBackup);
            NotificationPost.PhotoBackup photoBackup = new NotificationPost.PhotoBackup();
            photoBackup.setCount(photoCount).setAlbumNames(albumNames);
            post.setPhotoBackup(photoBackup);
            // Starts empty, so a Gson failure yields an empty body instead of an exception from
            // toData.
            String postData = "";
            try {
                Gson gson = new Gson();
                postData = gson.toJson(post, NotificationPost.class);
            }catch (Exception e) {
                LogUtil.d(TAG, "Notify---RequestPost-postData-e="+e.toString());
                e.printStackTrace();
            }
            LogUtil.d(TAG, "Notify---RequestPost-postData="+postData);
            return postData;
        }

        @Override
        public String getApiPath() {
            return "/omsapi/v2/noti";
        }

        @Override
        public String getRestParams() {
            return null;
        }
    }

    //客户端check请求get参数
    public static class Request extends AmsRequest_GET {
        /**
         * Example result:
         * "imei=<id>&cvern=<name>&cverc=<code>&cpkg=<package>&chid=<channel>&model=<model>".
         */
        @Override
        public String getParams() {
            String params = "imei=" + PsDeviceInfo.getDeviceId(TheApp.getApp());
            params += "&cvern=" + Devices.getVersionName();
            params += "&cverc=" + Devices.getVersionCode();
            params += "&cpkg=" + Devices.getPackageName();
            params += "&chid=" + Devices.getChannel();
            params += "&model=" + DeviceInfo.getDeviceModel();
            LogUtil.d(TAG, "Notify---Request-params="+params);
            return params;
        }

        @Override
        public String getRestParams() {
            return null;
        }

        @Override
        public String getApiPath() {
            return "/omsapi/v2/noti/check";
        }

        @Override
        public <T extends IInteraction.InterResponse> T layResponse() {
            return (T) new Response(this);
        }
    }

    public static class Response extends InterNotifyData.Response{
        public Response(AmsRequest request) {
            super(request);
        }

        @Override
        public void fromDataJson(final JSONObject dataJson) {
            // Must run first: the parent creates notiData, which the lines below write into.
            super.fromDataJson(dataJson);
            // With null data the parent leaves notiData null, so this check also keeps the setters
            // off a null object.
            if (dataJson != null) {
                try {
                    notiData.setLimit(dataJson.optBoolean("limit"));
                    // Overwrites the subtitle read from "secdTitle" with the "subTitle" value,
                    // which becomes an empty string when that key is absent.
                    notiData.setSecdTitle(dataJson.optString("subTitle"));
                    notiData.setLargeUrl(dataJson.optString("largeUrl"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
