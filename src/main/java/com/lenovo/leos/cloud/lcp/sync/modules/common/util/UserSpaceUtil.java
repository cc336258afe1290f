/*
 * Queries the cloud service for the user's storage space, VIP level and package info, and parses
 * the JSON replies. Each HTTP helper builds the same device and app parameters and posts them to a
 * storage endpoint. The httpQueryUserSpace variants unwrap a reply by checking code and returning
 * the data object as a string. queryCloudUserSpace caches the last good space reply in settings
 * under user_space and falls back to it when a query fails. queryCloudUserSpaceAndRemain and
 * getCloudSize turn the replies into total and remaining sizes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSpaceUtil {
    public static final String TAG = "UserSpaceUtil";
    
    public static final String SEPARATOR_SPACE = "##";
    
    public static final String CLOUD_SPACE_NOT_AVAILABLE = "not_found";
    
    /**
     * Returns {total, total minus used}. The result stays {0, 0} when there is no reply and no
     * cache, or when parsing fails, since every exception is only logged.
     */
    public static long[] queryCloudUserSpaceAndRemain(){
        long[] userSpaceInfo = new long[2];
        try{
            String userSpacInfoStr = queryCloudUserSpace();
            if(!TextUtils.isEmpty(userSpacInfoStr)){
                JSONObject spaceInfoTt = new JSONObject(userSpacInfoStr);
                // The sizes arrive as strings in the data object; for example, totalSize 1000 and
                // usedSize 300 give {1000, 700}.
                userSpaceInfo[0] = Long.parseLong(spaceInfoTt.getString("totalSize"));
                userSpaceInfo[1] = userSpaceInfo[0] - Long.parseLong(spaceInfoTt.getString("usedSize"));
            }
        }catch(Exception e){
            LogUtil.e(e);
        }
        return userSpaceInfo;
    }
    
    /**
     * 查询服务端的用户空间
     */
    public static String queryCloudUserSpace(){//查询云端用户空间
        
        // Returns the fresh reply, otherwise the cached value read with a null default; exceptions
        // are printed and the value reached so far is returned.
        String totalSpace=null;//总空间
        try {
            totalSpace = doQueryCloudUserSpace();//去云端查询总空间
            // Query failures arrive as null or as the not_found marker rather than as exceptions,
            // so they lead to the cache, and the marker is never stored.
            if(TextUtils.isEmpty(totalSpace)||CLOUD_SPACE_NOT_AVAILABLE.equals(totalSpace)){//查询不到数据，或者查找未发现
                totalSpace = SettingTools.readString("user_space", null);
                //读取总空间
            }else{//查询到了
                SettingTools.saveString("user_space", totalSpace);//保存
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return totalSpace;//返回总空间
    }


    /**
     * Turns any request or parse failure into the not_found marker and logs how long the call took
     * along with its result.
     */
    private static String doQueryCloudUserSpace(){
        long start = System.currentTimeMillis();
        String totalStr = null;
        try{
            String userStorageInfoStr = httpQueryUserSpace();
            totalStr = userStorageInfoStr;
        }catch(Exception e){
            LogUtil.e(e);
            totalStr =CLOUD_SPACE_NOT_AVAILABLE;
        }
        
        long end = System.currentTimeMillis();
        LogUtil.i(TAG, "query server for user space cost:" + (end - start)+" result:"+totalStr);
        return totalStr;
    }
    
    /**
     * Returns {total, available}, or {0, 0} when the reply has no data or no profile object. JSON
     * errors become IOException, request IOException and AuthenticationException pass through
     * unchanged.
     */
    public static long[] getCloudSize() throws IOException, AuthenticationException {//获取云空间大小
        long totalSize = 0L;
        long usedSize = 0L;
        long availableSize=0L;
        long[] cloudSizeArray = new long[2];
        String spaceJsonStr = httpQueryUserSpaceV56();//获取用户空间，字串类型
        if(spaceJsonStr!=null){
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(spaceJsonStr);
                JSONObject jsonData = jsonObj.optJSONObject("profile");
                if(jsonData!=null){
                    // A missing size gives an empty string to parseLong, and the resulting
                    // NumberFormatException is not caught here.
                    totalSize = Long.parseLong(jsonData.optString("totalSize"));
                    usedSize = Long.parseLong(jsonData.optString("usedSize"));
                    // For example, totalSize 5000 and usedSize 1200 inside profile give {5000,
                    // 3800}.
                    availableSize = totalSize - usedSize;//可用空间是总空间减去用过的
                    cloudSizeArray[0] = totalSize;//总空间
                    cloudSizeArray[1] = availableSize;//可用空间
                }
            } catch (JSONException e) {
                throw new IOException(e.getMessage());//解析JSON失败就抛出IO异常
            }
        }
        return cloudSizeArray;
    }
    
    // 返回结果中 data 对象的字符串，code 非 0 时抛出异常
    private static String httpQueryUserSpace() throws IOException, AuthenticationException{
        // Only the parsing is inside the try, so an AuthenticationException or IOException from
        // the request itself propagates unchanged.
        String jsonStr = httpQueryUserStorgeInfoV6();//查存储信息
        try{
            JSONObject jResultTt = new JSONObject(jsonStr);
            int code = jResultTt.getInt("code");
            
            // A non-zero code, like malformed JSON, ends up as an IOException carrying the
            // message, thrown from the catch below.
            if (code != 0) {
                throw new Exception(jResultTt.getString("message"));
            }
            String data = null;
            // Without a data field the result is null, which both callers treat as no reply.
            if(jResultTt.has("data")){
                data = jResultTt.getJSONObject("data").toString();
            }
            return data;
        }catch(Exception e){
            throw new IOException(e.getMessage());
        }
    }

    // 返回结果中 data 对象的字符串，code 非 0 时抛出异常
    private static String httpQueryUserSpaceV56() throws IOException, AuthenticationException{
        // Uses the same unwrapping as httpQueryUserSpace, applied to the available-space reply,
        // whose data holds a profile object.
        String jsonStr = httpQueryUserStorageInfoV56();//查存储信息V56
        try{
            JSONObject jResultTt = new JSONObject(jsonStr);
            int code = jResultTt.getInt("code");
            
            if (code != 0) {
                throw new Exception(jResultTt.getString("message"));
            }
            String data = null;
            if(jResultTt.has("data")){
                data = jResultTt.getJSONObject("data").toString();
            }
            return data;
        }catch(Exception e){
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Posts the common device form parameters to the user-info storage endpoint and returns the
     * raw reply text.
     */
    private static String httpQueryUserSpaceV5() throws IOException, AuthenticationException{
      HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
      
      List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
       LocalAppUtils.checkOrInit();
      
      // The channel defaults to 0 when the manifest meta-data entry is absent or the lookup
      // throws; the error is only logged.
      String lenovoChannelStr = "0";
      try{
          Context ctx = TheApp.getApp();
          PackageManager pm = ctx.getPackageManager();
          ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
          lenovoChannelStr = info.metaData.get("lenovo:channel").toString();
      }catch(Exception e){
          LogHelper.w("can't get lenovo:channel", e);
      }
      nameValuePairs.add(new BasicNameValuePair("imei", LocalAppUtils.getDeviceId()));
      nameValuePairs.add(new BasicNameValuePair("cvern", LocalAppUtils.getVersionName()));
      nameValuePairs.add(new BasicNameValuePair("cverc", String.valueOf(LocalAppUtils.getVersionCode())));
      nameValuePairs.add(new BasicNameValuePair("cpkg", LocalAppUtils.getPackageName()));
      nameValuePairs.add(new BasicNameValuePair("chid", lenovoChannelStr));

      return httpRequestMachine.postForText(
              new BizURIRoller(new String[] { "https://pimapi.example" }, "/userspaceapi/storage/userinfo", LcpConfigHub.init().getLenovoId(), "contact.cloud.example"),
              nameValuePairs);
    }
    
    /**
     * Clears the cached value to an empty string, then queries on a new thread and returns at
     * once. Until the reply arrives, readers find no old value, and a failed query leaves no old
     * value to fall back on.
     */
    public static void refreshUserSpace() {//刷新用户空间
        SettingTools.saveString("user_space", "");
        new Thread(new Runnable(){
            @Override
            public void run() {
                UserSpaceUtil.queryCloudUserSpace();//查询云端用户空间
            }}).start();
    }
    
    /**
     * Returns vipLevel only when vipStatus is true; for example, level 3 with status false gives
     * 0. Any failure, including a non-zero code, is logged at debug level and gives 0.
     */
    public static int queryUserVipLevel(){
        int vipLev = 0;
        try {
            String jsonStr = httpQueryUserVipStatus();
            JSONObject jResultTt = new JSONObject(jsonStr);
            int code = jResultTt.getInt("code");
            
            if (code != 0) {
                throw new Exception(jResultTt.getString("message"));
            }
            if(jResultTt.has("data")){
                JSONObject data = jResultTt.getJSONObject("data");
                if(data!=null){
                    vipLev = data.optInt("vipLevel");
                    boolean isVip = data.optBoolean("vipStatus");//判断等级和是否是会员
                    if(!isVip){
                        vipLev = 0;//降级
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "queryUserVipLevel error : "+e.getMessage());
        }
        return vipLev;
    }

    /**
     * Requests storage info with the common form parameters; the data in its reply holds totalSize
     * and usedSize at the top level, as read by queryCloudUserSpaceAndRemain.
     */
    private static String httpQueryUserStorgeInfoV6() throws IOException, AuthenticationException{
      HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
      
      List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
       LocalAppUtils.checkOrInit();
      
      String lenovoChannelStr = "0";
      try{
          Context ctx = TheApp.getApp();
          PackageManager pm = ctx.getPackageManager();
          ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
          lenovoChannelStr = info.metaData.get("lenovo:channel").toString();
      }catch(Exception e){
          LogHelper.w("can't get lenovo:channel", e);
      }
      nameValuePairs.add(new BasicNameValuePair("imei", LocalAppUtils.getDeviceId()));
      nameValuePairs.add(new BasicNameValuePair("cvern", LocalAppUtils.getVersionName()));
      nameValuePairs.add(new BasicNameValuePair("cverc", String.valueOf(LocalAppUtils.getVersionCode())));
      nameValuePairs.add(new BasicNameValuePair("cpkg", LocalAppUtils.getPackageName()));
      nameValuePairs.add(new BasicNameValuePair("chid", lenovoChannelStr));

      return httpRequestMachine.postForText(
              new BizURIRoller(new String[] { "https://pimapi.example" }, "/userspaceapi/storage/info?type=2", LcpConfigHub.init().getLenovoId(), "contact.cloud.example"),
              nameValuePairs);
    }

    /**
     * Sends the same form request to the available-space endpoint; getCloudSize reads data.profile
     * from the reply.
     */
    private static String httpQueryUserStorageInfoV56() throws IOException, AuthenticationException{
        HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
        
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        LocalAppUtils.checkOrInit();
        
        String lenovoChannelStr = "0";
        try{
            Context ctx = TheApp.getApp();
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            lenovoChannelStr = info.metaData.get("lenovo:channel").toString();
        }catch(Exception e){
            LogHelper.w("can't get lenovo:channel", e);
        }
        nameValuePairs.add(new BasicNameValuePair("imei", LocalAppUtils.getDeviceId()));
        nameValuePairs.add(new BasicNameValuePair("cvern", LocalAppUtils.getVersionName()));
        nameValuePairs.add(new BasicNameValuePair("cverc", String.valueOf(LocalAppUtils.getVersionCode())));
        nameValuePairs.add(new BasicNameValuePair("cpkg", LocalAppUtils.getPackageName()));
        nameValuePairs.add(new BasicNameValuePair("chid", lenovoChannelStr));
        
        return httpRequestMachine.postForText(
                new BizURIRoller(new String[] { "https://pimapi.example" }, "/userspaceapi/storage/getavailablespace?type=2", LcpConfigHub.init().getLenovoId(), "contact.cloud.example"),
                nameValuePairs);
    }

    /**
     * Sends the same form request to the VIP-status endpoint; its result is parsed by
     * queryUserVipLevel.
     */
    private static String httpQueryUserVipStatus() throws IOException{
      HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
      
      List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
       LocalAppUtils.checkOrInit();
      
      String lenovoChannelStr = "0";
      try{
          Context ctx = TheApp.getApp();
          PackageManager pm = ctx.getPackageManager();
          ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
          lenovoChannelStr = info.metaData.get("lenovo:channel").toString();
      }catch(Exception e){
          LogHelper.w("can't get lenovo:channel", e);
      }
      nameValuePairs.add(new BasicNameValuePair("imei", LocalAppUtils.getDeviceId()));
      nameValuePairs.add(new BasicNameValuePair("cvern", LocalAppUtils.getVersionName()));
      nameValuePairs.add(new BasicNameValuePair("cverc", String.valueOf(LocalAppUtils.getVersionCode())));
      nameValuePairs.add(new BasicNameValuePair("cpkg", LocalAppUtils.getPackageName()));
      nameValuePairs.add(new BasicNameValuePair("chid", lenovoChannelStr));

      return httpRequestMachine.postForText(
              new BizURIRoller(new String[] { "https://pimapi.example" }, "/userspaceapi/storage/getuservipstatus?type=2", LcpConfigHub.init().getLenovoId(), "contact.cloud.example"),
              nameValuePairs);
    }

    // 以 JSON 请求体查询用户套餐信息
    public static String httpQueryUserPackageInfo() throws IOException{
        // Sends the same five fields as a JSON body instead of form pairs, and returns the raw
        // reply without checking its code.
        HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
        LocalAppUtils.checkOrInit();

        String lenovoChannelStr = "0";
        try{
            Context ctx = TheApp.getApp();
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            lenovoChannelStr = info.metaData.get("lenovo:channel").toString();
        }catch(Exception e){
            LogHelper.w("can't get lenovo:channel", e);
        }
        JSONObject bodyJson=new JSONObject();
        try {
            bodyJson.put("imei", LocalAppUtils.getDeviceId());
            bodyJson.put("cvern", LocalAppUtils.getVersionName());
            bodyJson.put("cverc", String.valueOf(LocalAppUtils.getVersionCode()));
            bodyJson.put("cpkg", LocalAppUtils.getPackageName());
            bodyJson.put("chid", lenovoChannelStr);
        } catch (JSONException e) {
            e.printStackTrace();
            LogHelper.w("can't get lenovo:channel11", e);
        }

        // The anonymous BizURIRoller sets a JSON Content-Type header after the superclass has
        // added authorization, so the request is labelled as JSON.
        return httpRequestMachine.postForText(new BizURIRoller(new String[]{"https://pimapi.example"}, "/userspaceapi/storage/userpackageinfo?type=1", LcpConfigHub.init().getLenovoId(), "contact.cloud.example") {
            @Override
            protected void wrapReqAuthorization(HttpRequestBase baseReq) {
                super.wrapReqAuthorization(baseReq);
                baseReq.setHeader("Content-Type", "application/json");
            }
        }, bodyJson.toString());
    }

}
