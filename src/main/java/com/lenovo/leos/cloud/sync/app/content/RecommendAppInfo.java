/*
 * Holds a recommended app parsed from a server JSON object. The constructor fills its fields
 * through generateAppInfo, and generateAppList turns a JSON array into an array of entries. The
 * description, download url and image list are never read from JSON; they are set only through
 * setters.
 */
package com.lenovo.leos.cloud.sync.app.content;

import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendAppInfo implements Serializable{
    /** app 包名 **/
    private String packageName;
    
    /** app 版本名称 **/
    private String versionName;
    
    /** app 版本号逻辑顺序 **/
    private String versionCode;
    
    /** app 名字 **/
    private String appName;
    
    /** app 大小 **/
    private Long size;
    
    /** app 描述 **/
    private String desc;
    
    /** app 下载次数 **/
    private String downCount;
    
    /** app 更新时间 **/
    private String time;
    
    /** app 图标url **/
    private String iconUrl;
    
    /** app 下载url **/
    private String downUrl;
    
    /** app 图片集 **/
    private List<String> imageUri;

    private static final long serialVersionUID = -4080503261547957572L;

    /**
     * Throws JSONException when "app_name" is missing or holds neither name key.
     */
    public RecommendAppInfo(JSONObject result) throws JSONException{
        generateAppInfo(result);
    }
    
    public String getPackageName() {
        return packageName;
    }

    
    public String getVersionName() {
        return versionName;
    }

    
    public String getVersionCode() {
        return versionCode;
    }

    
    public String getAppName() {
        return appName;
    }

    
    public Long getSize() {
        return size;
    }

    
    public String getDesc() {
        return desc;
    }

    
    public String getDownCount() {
        return downCount;
    }

    
    public String getTime() {
        return time;
    }

    
    public String getIconUrl() {
        return iconUrl;
    }

    
    public String getDownUrl() {
        return downUrl;
    }

    
    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    
    public List<String> getImageUri() {
        return imageUri;
    }

    
    public void setDesc(String desc) {
        this.desc = desc;
    }

    
    public void setImageUri(List<String> imageUri) {
        this.imageUri = imageUri;
    }




    private void generateAppInfo(JSONObject result) throws JSONException{
        // Missing string keys become null and a missing size becomes 0.
        this.packageName=HttpResult.getString(result, "package_name", null);
        this.versionCode=HttpResult.getString(result, "version_code", null);
        this.versionName=HttpResult.getString(result, "version_name", null);
        // Unlike the other keys, "app_name" is required: getJSONObject throws if it is absent.
        JSONObject buff=result.getJSONObject("app_name");
        // The "apk-name-zh-cn" name is preferred, with "apk-name" as the fallback.
        if(buff.has("apk-name-zh-cn")){
            this.appName=buff.getString("apk-name-zh-cn");
        }else{
            this.appName=buff.getString("apk-name");
        }
        this.size=HttpResult.getLong(result, "size", 0L);
        this.iconUrl=HttpResult.getString(result, "icon", null);
        this.downCount=HttpResult.getString(result, "downcount", null);
        this.time=HttpResult.getString(result, "time", null);
    }
    
    /**
     * Keeps input order and skips elements that throw JSONException. Example: three elements where
     * the second lacks "app_name" give an array of two. An element that is not a JSONObject fails
     * the cast, which is not caught.
     */
    public static RecommendAppInfo[] generateAppList(JSONArray result){
        List<RecommendAppInfo> appInfo=new ArrayList<RecommendAppInfo>();
        for(int i=0;i<result.length();i++){
            try {
                appInfo.add(new RecommendAppInfo((JSONObject) result.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return appInfo.toArray(new RecommendAppInfo[appInfo.size()]);
    }

}
