/*
 * Supports logging in through third-party accounts. It builds a web OAuth request URL from device
 * and app details and opens it in a web view, starts the WeChat SDK login, and later fetches the
 * WeChat profile using tokens kept in SettingTools. Device id and id type come from the first line
 * of a config file in the Lenovo ID app's data folder, with fallbacks, and are cached in static
 * volatile fields under the class lock. The WeChat profile stays cached in a static field until
 * clearWeiXinUserInfo drops it, and all members are static, so every caching field is shared
 * process-wide.
 */
package com.lenovo.leos.cloud.sync.UIv5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.webview.ThirdLoginWebView;
import com.lenovo.leos.cloud.sync.wxapi.WeiXinUser;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ThirdLoginHelper {
    public static final String LENOVOID_APK_PACKAGE_NAME = "com.lenovo.lsf.user";
    private static final int REQUEST_THIRDLOGIN_CODE = 5;
    private static final String TAG = "ThirdLoginHelper";
    private static final String UNKONWN = "unknown";
    /**
     * Caches for getDeviceId and getDeviceidType; once set they are reused for the life of the
     * process, so later changes to the config file are not seen.
     */
    private static volatile String deviceID = null;
    private static volatile String deviceType = null;
    /**
     * Filled lazily by getSchame and never reset.
     */
    private static String scheme = null;
    private static String source = null;
    /**
     * Starts as sina and is overwritten with the provider name on each startThirdLogin call.
     */
    private static String thirdLoginType = "sina";
    /**
     * Last WeChat profile fetched; getWeiXinUserInfo reuses it while its nickname is non-empty.
     */
    private static WeiXinUser userInfo;

    /**
     * Returns a fixed value whatever the context; it is sent as the dc parameter of the login URL.
     */
    public static String getDeviceCategory(Context context) {
        return "unknown";
    }

    private static String getInternalDeviceId(Context context) {
        return "imei";
    }

    /**
     * Asks the WeChat SDK first. If the SDK says no, it scans the installed packages for the
     * WeChat package name, compared ignoring case; a null package list counts as not installed.
     */
    public static boolean isWeChatAppInstalled(Context context, IWXAPI api) {
        if (api.isWXAppInstalled()) {
            return true;
        }
        PackageManager localPackageManager = context.getPackageManager();
        List<PackageInfo> list = localPackageManager.getInstalledPackages(0);
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).packageName.equalsIgnoreCase("com.tencent.mm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cached profile when it has a nickname. Otherwise it refreshes the stored token
     * and fetches the profile with two blocking HTTP GETs, so it must not run on the main thread.
     * It returns null when no token or open id is stored, when either is empty, or when the
     * refresh leaves the access token empty.
     */
    public static WeiXinUser getWeiXinUserInfo() {
        WeiXinUser weiXinUser;
        String newRefreshToken;
        LogUtil.d(TAG, "getWeiXinUserInfo start");
        if (userInfo == null || TextUtils.isEmpty(userInfo.getNickname())) {
            // The access token and open id must both exist in settings; the refresh token is read
            // with an empty default, so a missing one sends an empty refresh_token in the refresh
            // URL.
            if (SettingTools.existsConfigItem("V54_WE_CHAT_ACCESS_TOKEN") && SettingTools.existsConfigItem("V54_WE_CHAT_OPEN_ID")) {
                String access_token = SettingTools.readString("V54_WE_CHAT_ACCESS_TOKEN", "");
                String access_refreshToken = SettingTools.readString("V54_WE_CHAT_ACCESS_REFRESH_TOKEN", "");
                String openid = SettingTools.readString("V54_WE_CHAT_OPEN_ID", "");
                if (TextUtils.isEmpty(access_token) || TextUtils.isEmpty(openid)) {
                    LogUtil.d(TAG, "TextUtils.isEmpty(access_token)");
                    weiXinUser = null;
                } else {
                    String refreshTokenUrl = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=YOUR_WX_APPID&grant_type=refresh_token&refresh_token=" + access_refreshToken;
                    DefaultHttpClient refreshClient = new DefaultHttpClient();
                    try {
                        HttpResponse httpResponse = refreshClient.execute(new HttpGet(refreshTokenUrl));
                        // On a 200 reply the local values are replaced by the response fields,
                        // which optString turns into "" when absent. Only non-empty values are
                        // saved, so an empty field keeps the old stored value but still empties
                        // the local one used below.
                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                            JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "utf-8"));
                            access_token = jsonObject.optString("access_token");
                            newRefreshToken = jsonObject.optString("refresh_token");
                            openid = jsonObject.optString("openid");
                            if (!TextUtils.isEmpty(access_token)) {
                                SettingTools.saveString("V54_WE_CHAT_ACCESS_TOKEN", access_token);
                            } else {
                                LogUtil.d(TAG, "access_token is empty");
                            }
                            if (!TextUtils.isEmpty(newRefreshToken)) {
                                SettingTools.saveString("V54_WE_CHAT_ACCESS_REFRESH_TOKEN", newRefreshToken);
                            } else {
                                LogUtil.d(TAG, "access_refreshToken is empty");
                            }
                            if (!TextUtils.isEmpty(openid)) {
                                SettingTools.saveString("V54_WE_CHAT_OPEN_ID", openid);
                            } else {
                                LogUtil.d(TAG, "openid is empty");
                            }
                        } else {
                            // On a non-200 status or an exception the stored token is left
                            // unchanged, and the previous access token is still used for the
                            // profile call.
                            LogUtil.e(TAG, "invalid refresh_token");
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.toString());
                        e.printStackTrace();
                    } finally {
                        // Runs on success and failure alike, so each client's connections are
                        // released.
                        refreshClient.getConnectionManager().shutdown();
                    }
                    if (TextUtils.isEmpty(access_token)) {
                        LogUtil.d(TAG, "TextUtils.isEmpty(access_token)1");
                        weiXinUser = null;
                    } else {
                        String userUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openid;
                        DefaultHttpClient userClient = new DefaultHttpClient();
                        try {
                            HttpResponse userResponse = userClient.execute(new HttpGet(userUrl));
                            if (userResponse.getStatusLine().getStatusCode() == 200) {
                                // A new profile object replaces the cache only on a 200 reply;
                                // missing string fields become "", and a missing sex becomes 0.
                                userInfo = new WeiXinUser();
                                JSONObject userJson = new JSONObject(EntityUtils.toString(userResponse.getEntity(), "utf-8"));
                                userInfo.setOpenid(userJson.optString("openid"));
                                userInfo.setNickname(userJson.optString("nickname"));
                                userInfo.setSex(userJson.optInt("sex"));
                                userInfo.setLanguage(userJson.optString("language"));
                                userInfo.setCity(userJson.optString("city"));
                                userInfo.setProvince(userJson.optString("province"));
                                userInfo.setCountry(userJson.optString("country"));
                                userInfo.setHeadimgurl(userJson.optString("headimgurl"));
                                userInfo.setUnionid(userJson.optString("unionid"));
                            } else {
                                LogUtil.d("getWeiXinUserInfo", "httpResponse.getStatusLine().getStatusCode():" + userResponse.getStatusLine().getStatusCode());
                            }
                        } catch (Exception e) {
                            LogUtil.d(TAG, e.toString());
                            e.printStackTrace();
                        } finally {
                            userClient.getConnectionManager().shutdown();
                        }
                        // This checks the static cache, so after a failed fetch an earlier profile
                        // with an empty nickname is still traced and returned.
                        if (userInfo != null) {
                            String extra = userInfo.getNickname() + "|" + userInfo.getSex() + "|" + userInfo.getCity();
                            V5TraceEx.INSTANCE.extraEventLoginInfo("__LOGININFO__", "weixin", extra);
                        }
                        weiXinUser = userInfo;
                    }
                }
            } else {
                LogUtil.d(TAG, "!SettingTools.existsConfigItem(AppConstants.V54_WE_CHAT_ACCESS_TOKEN)");
                weiXinUser = null;
            }
        } else {
            weiXinUser = userInfo;
        }
        return weiXinUser;
    }

    public static void clearWeiXinUserInfo() {
        userInfo = null;
    }

    /**
     * Marks the flow in settings, remembers the provider and builds the OAuth URL from device and
     * app details. Only dv and dm pass through Uri.encode; the other values are appended as they
     * are.
     */
    public static void startThirdLogin(String type, Context activity) {
        SettingTools.saveBoolean("V54_IS_HALF_COUNT", true);
        thirdLoginType = type;
        String deviceId = getDeviceId(activity);
        StringBuilder url = new StringBuilder();
        url.append("https://passport.example/wauthen/oauth?");
        url.append("source=" + getSource(activity));
        url.append("&dit=" + getDeviceidType(activity));
        url.append("&edi=" + deviceId);
        url.append("&dc=" + getDeviceCategory(activity));
        url.append("&dv=" + Uri.encode(getDeviceVendor(activity)));
        url.append("&dm=" + Uri.encode(getDeviceModel(activity)));
        url.append("&os=android");
        url.append("&ov=" + getOsVersion(activity));
        url.append("&cn=" + activity.getPackageName());
        url.append("&cv=" + getAppVersion(activity));
        url.append("&d=small");
        url.append("&n=" + type);
        // The redirect target is the package-based scheme from getSchame, for example
        // com.example.app.openapp.lenovoid.
        url.append("&redirect.uri=" + getSchame(activity));
        url.append("&ctx=999999");
        url.append("&lang=" + getLanguage(activity));
        Intent intent = new Intent(activity, ThirdLoginWebView.class);
        intent.putExtra("url", url.toString());
        // An Activity starts the web view for a result under request code 5. Any other Context
        // needs FLAG_ACTIVITY_NEW_TASK to start an activity, and it gets no result back.
        if (activity instanceof Activity) {
            ((Activity) activity).startActivityForResult(intent, REQUEST_THIRDLOGIN_CODE);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Returns true once the auth request is handed to the SDK, which says nothing about whether
     * the user approves. When WeChat is missing it shows a toast and returns false.
     */
    public static boolean startWeChatLogin(Context context, IWXAPI api) {
        if (isWeChatAppInstalled(context, api)) {
            SendAuth.Req request = new SendAuth.Req();
            request.scope = "snsapi_userinfo";
            request.state = "wechat_sdk_demo_test";
            api.sendReq(request);
            return true;
        }
        ToastUtil.showMessage(context, R.string.v54_weixin_no_install);
        return false;
    }

    /**
     * Returns the source field when it is set. Otherwise it builds
     * android:<package>-<versionName>, for example android:com.example.app-6.1; if the package
     * lookup fails, the version part is unknown.
     */
    public static String getSource(Context context) {
        if (source != null) {
            return source;
        }
        String name = context.getPackageName();
        String version = UNKONWN;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(name, 0);
            version = pinfo.versionName;
        } catch (Exception e) {
        }
        return "android" + ":" + name + "-" + version;
    }

    /**
     * The static synchronized method and the inner block both lock ThirdLoginHelper.class, so
     * concurrent first calls read the file once. Fallbacks run in this order: the value after = on
     * the file's first line ("imei=123" gives "123"); the fixed internal id when the file is
     * missing or reading fails, including a line with nothing after =; then, only if the id is
     * still empty, an id kept in system settings or a new UUID with its dashes removed.
     */
    public static synchronized String getDeviceId(Context context) {
        String id;
        synchronized (ThirdLoginHelper.class) {
            if (deviceID != null) {
                id = deviceID;
            } else {
                BufferedReader reader = null;
                try {
                    // The Lenovo ID app keeps a "type=id" line in its device config file
                    String path = String.valueOf(context.getPackageManager().getApplicationInfo(LENOVOID_APK_PACKAGE_NAME, PackageManager.GET_META_DATA).dataDir) + "/files/device.cfg";
                    File deviceConfigFile = new File(path);
                    if (!deviceConfigFile.exists()) {
                        deviceID = getInternalDeviceId(context);
                    } else {
                        reader = new BufferedReader(new FileReader(deviceConfigFile));
                        String line = reader.readLine();
                        if (line != null) {
                            deviceID = line.split("=")[1];
                        }
                    }
                } catch (Exception e) {
                    deviceID = getInternalDeviceId(context);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                        }
                    }
                }
                // Catches the case where the file gave no usable value, for example an empty file
                // whose first line is null.
                if (TextUtils.isEmpty(deviceID)) {
                    try {
                        deviceID = Settings.System.getString(context.getContentResolver(), "com.lenovo.lsf.uuid");
                    } catch (Exception e) {
                    }
                    if (deviceID == null) {
                        // Failures to store the new id are ignored. The id is still returned and
                        // cached for this process, but a later process may generate a different
                        // one.
                        deviceID = UUID.randomUUID().toString().replace("-", "");
                        try {
                            Settings.System.putString(context.getContentResolver(), "com.lenovo.lsf.uuid", deviceID);
                        } catch (Exception e) {
                        }
                    }
                }
                id = deviceID;
            }
        }
        return id;
    }

    /**
     * Build.SERIAL exists only from API 9, hence the early null. A blank serial also gives null,
     * and newlines are stripped, so a serial ending in a newline comes back without it.
     */
    public static String getSnAddr() {
        String serial = null;
        try {
            if (Build.VERSION.SDK_INT <= 8) {
                return null;
            }
            if (!(Build.SERIAL == null || Build.SERIAL.trim().length() <= 0)) {
                serial = Build.SERIAL.replaceAll("\n", "");
            }
            return serial;
        } catch (Exception e) {
            return serial;
        }
    }

    /**
     * The Wi-Fi connection info may be null, in which case null is returned instead of a MAC
     * address.
     */
    private static String getMacAddr(Context context) {
        WifiInfo wifiInfo = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getMacAddress();
        }
        return null;
    }

    /**
     * Mirrors getDeviceId but keeps the part before = on the first line, so "imei=123" gives
     * "imei". A missing file or a read failure gives the fixed internal type. An empty file leaves
     * the type null, which is returned but not cached.
     */
    public static synchronized String getDeviceidType(Context context) {
        String type;
        synchronized (ThirdLoginHelper.class) {
            BufferedReader reader = null;
            try {
                if (deviceType != null) {
                    type = deviceType;
                } else {
                    String path = String.valueOf(context.getPackageManager().getApplicationInfo(LENOVOID_APK_PACKAGE_NAME, PackageManager.GET_META_DATA).dataDir) + "/files/device.cfg";
                    File deviceConfigFile = new File(path);
                    if (!deviceConfigFile.exists()) {
                        deviceType = getInternalDiviceIdType(context);
                        type = deviceType;
                    } else {
                        reader = new BufferedReader(new FileReader(deviceConfigFile));
                        String line = reader.readLine();
                        if (line != null) {
                            deviceType = line.split("=")[0];
                        }
                        type = deviceType;
                    }
                }
            } catch (Exception e) {
                deviceType = getInternalDiviceIdType(context);
                type = deviceType;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return type;
    }

    private static String getInternalDiviceIdType(Context context) {
        return "imei";
    }

    public static String getDeviceVendor(Context context) {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the installed version name, or "" when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Built once from the package name of the first context passed in, then reused.
     */
    public static String getSchame(Context context) {
        if (scheme == null) {
            scheme = String.valueOf(context.getPackageName()) + ".openapp.lenovoid";
        }
        return scheme;
    }

    /**
     * Locale.toString uses underscores, so en_US becomes en-US before the script check below.
     */
    public static String getLanguage(Context context) {
        String s = context.getResources().getConfiguration().locale.toString();
        s = s.replace('_', '-');
        // Drop the script part, e.g. "zh-CN-#Hans" becomes "zh-CN"
        if (s.contains("#")) {
            return s.substring(0, s.indexOf("#") - 1);
        }
        return s;
    }
}
