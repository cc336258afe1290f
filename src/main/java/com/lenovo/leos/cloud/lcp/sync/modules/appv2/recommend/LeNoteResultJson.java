/*
 * Parses one JSON response, held in the inherited root, into a CloudAppInfo that carries a
 * downloadable app version, reading the URL, version code, version name and size from fixed
 * top-level keys. Callers check isResultSuccess, which compares the result key's value with the
 * success code, before calling getRecommendApp.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.recommend;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.Version;

import org.json.JSONException;

/**
 * 乐之记应用的返回参数JSON解析器
 */
public class LeNoteResultJson extends RecommendResultJson{
    public static final String URL =  "https://api.example/adpserver/GetVIByAKSimpFPC?AppKey=YOUR_APP_KEY&ChannelKey=app_lenovopim";
    /**
     * RecommendAppTask builds this parser only when the requested package equals this name; any
     * other package gets no parser at all.
     */
    public static final String PKG_NAME = "com.lenovo.supernote";
    
    private String resultKey = "RES";
    private String resultCode = "SUCCESS";
    
    private String appSize   = "Size";
    private String appUrl    = "DownloadURL";
    private String appVersionCode = "VerCode";
    private String appVersionName = "VerName";
    
    private String fileName = "FileName";
    
    public LeNoteResultJson(String json) {
        super(json);
    }

    @Override
    public CloudAppInfo getRecommendApp(String pkgName) {
        // Any missing or mistyped key throws JSONException, so no partly filled version is ever
        // returned; the caller gets null and the warning is logged under the package name.
        try {
            CloudAppInfo appInfo = new CloudAppInfo();
            appInfo.setPackageName(pkgName);
            
            Version version = new Version();
            version.setUrl(root.getString(appUrl));
            version.setVersionCode(root.getInt(appVersionCode));
            version.setVersionName(root.getString(appVersionName));
            version.setSize(root.getLong(appSize));
            appInfo.setVersion(version);
            
            return appInfo;
        } catch (JSONException e) {
            LogUtil.w(pkgName + ":getRecommendApp fail!");
            return null;
        }
    }

    @Override
    public boolean isResultSuccess() {
        if(root == null) return false;
        
        // optString yields an empty value when the key is absent, which never equals the success
        // code, so a missing result key reads as failure instead of throwing.
        String code =  root.optString(resultKey);
        return resultCode.equals(code);
    }

    @Override
    public String getDownApkFileName(String pkgName) {
        try {
            String fileNname = root.getString(fileName);
            return fileNname;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the file-name key is missing or not readable as a string, e.g. package
        // "a.b" gives "a.b.apk".
        return pkgName + ".apk";
    }
    
}
