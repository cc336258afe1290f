/*
 * Opens a web page, chosen by saved configuration, in whatever activity handles a VIEW intent,
 * with the lpsust value as a query parameter. requestCloud validates its inputs. If no APP_CONFIG
 * setting is saved yet, it fetches one from the network and builds the URL in the completion
 * callback; otherwise it builds the URL at once. buildUrl takes the base URL from the saved JSON
 * config or the built-in default, and loadUrl launches it.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppManagerUtil {
	public static final String DOWNLOAD_URL_EMPTY = "url can't empty!";
	public static final int REQUEST_TIMEOUT = 5*1000;
	public static final int CLOUD_RESULT = 999;
	public static final String UNEXTEND_INSTALL_APP_HANDLER = "It must implements InstallAppHandler class.";
	public static final String NETWORK_UNAVAILABLE = "Current network has exception!";
	public static final String DEFAULT_APP_NAME = "default_app_name.apk";
	private static final String TAG = AppManagerUtil.class.getSimpleName();
    private static final String mobliePortalIndexUrl = "https://pim.portal.example/contact/mobile/index.shtml";

    private AppManagerUtil() {
    }

    /**
     * Returns the mobilePortalIndexUrl field of the saved APP_CONFIG JSON. It falls back to the
     * built-in constant when nothing is saved, when the text is not JSON, or when the field is
     * absent, because getString throws JSONException in that case.
     */
    private static String readBaseUrlFormConfig(Context context){
        //尝试从已保存的配置中读取首页url
        String config = SettingTools.readString("APP_CONFIG", null);
        if (config != null) {
            try {
                JSONObject obj = new JSONObject(config);
                config = obj.getString("mobilePortalIndexUrl");
                if (config != null){
                    return config;
                }
            }catch (JSONException e) {
                LogUtil.d(TAG, "Config is not a JSON String, config: " + config);
            }
        }
        return mobliePortalIndexUrl;
    }

    private static void loadUrl(Activity activity, String url) {
        LogUtil.d(TAG, "load url : " + url);

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The page is started for result with request code CLOUD_RESULT. If no activity can
            // handle the URI, a toast made of two string resources is shown instead of letting
            // ActivityNotFoundException escape.
            activity.startActivityForResult(intent, CLOUD_RESULT);
        } catch (android.content.ActivityNotFoundException e) {
            ToastUtil.showMessage(activity,
                    activity.getString(R.string.lenovouser_forget_text20)+
                    activity.getString(R.string.dialog_fail_title));
        }
    }

    private static void buildUrl(Activity activity, String lpsust){
        // The value is appended as it is, without URL encoding, so base + "?lpsust=abc123" is
        // loaded.
        String url = readBaseUrlFormConfig(activity) + "?lpsust=" + lpsust;
        loadUrl(activity, url);
    }

    public static void requestCloud(final Activity context, final String lpsust) {
        // A null activity or an empty or null lpsust only logs and returns, so nothing is
        // launched.
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }
        if (TextUtils.isEmpty(lpsust)) {
            LogUtil.e(TAG, "lpsust is null");
            return;
        }

        String config = SettingTools.readString("APP_CONFIG", null);
        // With no saved config, the URL is built only in the onFinish callback of
        // readConfigFromNetwork, so readBaseUrlFormConfig can then find the fetched config. An
        // exception thrown while starting that request means no page is opened.
        if (null == config) {
            try {
                ServerAppConfig.readConfigFromNetwork(context, new ServerAppConfig.Callback() {
                    @Override
                    public void onFinish() {
                        buildUrl(context, lpsust);
                    }
                });
            } catch (Exception e) {
            }
        } else {
            buildUrl(context, lpsust);
        }
    }
}
