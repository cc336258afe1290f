/*
 * Fetches a terminal configuration from the server at most once per 12-hour window and passes it
 * to the splash photo, auto task and force upgrade services. start() either launches this object
 * on a background thread to download, or, inside the window, only asks the three services to check
 * and start from their existing state. The thread posts a JSON description of the device, SIM and
 * app, and hands the parsed reply to the services. It records the request time only when the
 * server was reachable. A static thread reference prevents a second download while the previous
 * thread is alive.
 */
package com.lenovo.leos.cloud.sync.common.auto.configure;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lenovo.leos.cloud.sync.common.auto.configure.service.AutoTaskService;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.ConfigBaseService;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.ForceUpgradeService;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.SplashPhotoService;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class PosterDownloadRun implements Runnable {

    private static final String TAG = "PosterDownloadTask";
    public static final String REQUEST_BEGIN_TIME = "request_begin_time";

    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms. With a stored time T, a start at T + 43,199,999 only
     * rechecks the services, and one at T + 43,200,000 downloads again.
     */
    public static final long mainPhotoIntervalTime = 12 * 60 * 60 * 1000L;
    public final static String KEY_STORE_ID = "lenovo:channel";

    /**
     * Static, so it is shared by every instance; it keeps later starts from launching a parallel
     * download.
     */
    private static Thread singleThread;
    private Context context;

    public PosterDownloadRun(Context context) {
        this.context = context;
    }

    /**
     * Returns true whenever a download is requested, even if startDowload skipped it because a
     * thread was already alive; otherwise it returns whether any service started.
     */
    public boolean start() {
        long nowTime = System.currentTimeMillis();
        // -1 marks that no request has yet succeeded in reaching the server, which forces a
        // download.
        long beginTime = SettingTools.readLong(context, REQUEST_BEGIN_TIME, -1L);
        boolean isTaskRun = false;

        if (beginTime != -1) {
            if (nowTime - beginTime >= mainPhotoIntervalTime) {
                startDowload();
                isTaskRun = true;
            } else {
                isTaskRun = checkAndRestartTask();
            }
        } else {
            startDowload();
            isTaskRun = true;
        }
        return isTaskRun;
    }

    /**
     * All three services are resolved and checked in turn; storing each result before the final OR
     * ensures no check is skipped when an earlier one returns true.
     */
    private boolean checkAndRestartTask(JSONObject json) {
        ConfigBaseService splashPhotoService = SplashPhotoService.getInstance(context);
        if (json != null) {
            splashPhotoService.resolveJson(json);
        }
        boolean checkSplash = splashPhotoService.checkAndstart();

        ConfigBaseService autoTaskService = AutoTaskService.getInstance(context);
        if (json != null) {
            autoTaskService.resolveJson(json);
        }
        boolean checkAutoTask = autoTaskService.checkAndstart();

        ConfigBaseService forceUpgradeService = ForceUpgradeService.getInstance(context);
        if (json != null) {
            forceUpgradeService.resolveJson(json);
        }

        boolean checkForceUpgrade = forceUpgradeService.checkAndstart();

        return checkSplash || checkAutoTask || checkForceUpgrade;
    }

    private boolean checkAndRestartTask() {
        return checkAndRestartTask(null);
    }

    /**
     * The background count is raised only when a thread is actually started, matching the single
     * decrease at the end of run.
     */
    private void startDowload() {
        if (singleThread == null || !singleThread.isAlive()) {
            ApplicationUtil.increaseBackgroundTask();
            singleThread = new Thread(this);
            singleThread.start();
        }
    }

    @Override
    public void run() {

        try {
            boolean isServerReachable = Utility.isServerReachable(context);
            if (isServerReachable) {
                try {
                    JSONObject configJson = getConfigJson();
                    if (configJson != null) {
                        checkAndRestartTask(configJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Saved whenever the server was reachable, even if fetching or parsing the config
                // failed; an unreachable server leaves the old time, so the next start downloads
                // again.
                SettingTools.saveLong(context, REQUEST_BEGIN_TIME, System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on every path because both try blocks swallow exceptions, balancing the increase
        // in startDowload.
        ApplicationUtil.decreaseBackgroundTask(context);
    }

    private JSONObject getConfigJson() throws Exception {
        JSONObject info = getSystemInfo(context);
        final String url = "v1/terminalconfig";
        HttpURIMaker uriMaker = Utility.getActivityURIMaker(context, url);
        // A reply that is not valid JSON makes the constructor throw; run catches it and no
        // service is updated.
        String respStr = BaseNetWorker.doPost(context, uriMaker, info.toString());
        JSONObject json = new JSONObject(respStr);
        return json;
    }

    /**
     * Builds the request body. Any failure outside the inner try blocks, such as the package
     * lookup, propagates and aborts the whole request.
     */
    private JSONObject getSystemInfo(Context context) throws Exception {

        JSONObject info = new JSONObject();

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        info.put("device_id", tm.getDeviceId());
        info.put("device_model", android.os.Build.MODEL);
        info.put("brand", android.os.Build.BOARD);
        info.put("manufacturer", android.os.Build.MANUFACTURER);
        info.put("lang", getLanguage(context));
        info.put("android_version", android.os.Build.VERSION.SDK_INT);
        info.put("version_release", android.os.Build.VERSION.RELEASE);
        info.put("android_sdk", android.os.Build.VERSION.SDK);
        info.put("mac", getMacAddr(context));
        JSONObject props = new JSONObject();
        // 5 is TelephonyManager.SIM_STATE_READY. Without a ready SIM the properties object holds
        // at most the user name.
        if (tm.getSimState() == 5) {// 表示有sim卡
            try {
                props.put("phone_line_1", tm.getLine1Number());
                props.put("network", tm.getNetworkOperator());
                props.put("network_name", tm.getNetworkOperatorName());
                props.put("sim_operator", tm.getSimOperator());
                props.put("sim_serial_number", tm.getSimSerialNumber());
                props.put("sim_subscriber_id", tm.getSubscriberId());
                GsmCellLocation gsmLocal = null;
                // The cell location is cast to GsmCellLocation; another type throws here, and the
                // catch keeps whatever properties were already added.
                gsmLocal = (GsmCellLocation) tm.getCellLocation();
                if (gsmLocal != null) {
                    int cid = gsmLocal.getCid();
                    int lac = gsmLocal.getLac();
                    props.put("gsm_location_cid", cid);
                    props.put("gsm_location_lac", lac);
                }
            } catch (Exception e) {
            }
        }

        // A failure to read the account name is ignored, and the key is simply left out.
        try {
            props.put("lenovo_user_name", PsAuthenServiceL.getUserName(context));
        } catch (Exception e) {
        }

        DisplayMetrics m = context.getResources().getDisplayMetrics();
        if (m != null) {
            info.put("dpi", m.densityDpi);
            // Locale.US keeps ASCII digits, for example "1080*1920".
            String screen = String.format(java.util.Locale.US, "%d*%d", m.widthPixels, m.heightPixels);
            info.put("screen", screen);
        }

        ApplicationInfo app = context.getApplicationInfo();
        info.put("package_name", app.packageName);
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(app.packageName, 0);
        info.put("in_system", ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
        info.put("version_code", pi.versionCode);
        info.put("version_name", pi.versionName);
        try {
            // getField throws when the field is absent rather than returning null, so the fallback
            // below supplies the current time instead.
            Class<? extends PackageInfo> clazz = pi.getClass();
            Field field = clazz.getField("firstInstallTime");
            if (field != null) {
                info.put("install_time", field.getLong(pi));
            }
        } catch (Exception e) {
            info.put("install_time", System.currentTimeMillis());
        }

        // 检测渠道号
        Bundle bundle = pm.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData;
        // The store id is sent only when non-empty, while "channel" is put whenever the meta-data
        // bundle exists.
        if (bundle != null) {
            String storeId = bundle.getString(KEY_STORE_ID);
            if (!TextUtils.isEmpty(storeId)) {
                info.put("spread_channel_id", storeId);
            }
            info.put("channel", bundle.getString("SUS_VERTYPE"));
        }

        // Added last so it carries everything gathered in the SIM and account sections above.
        info.put("properties", props);

        return info;
    }

    /**
     * Returns "unknown" for a null or empty address.
     */
    private String getMacAddr(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();

        if (TextUtils.isEmpty(mac)) {
            mac = "unknown";
        } else {
            // Uppercases the address and removes runs of colons, dots and spaces, so
            // "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
            mac = mac.toUpperCase();
            mac = mac.replaceAll("[:\\. ]+", "");
        }
        return mac;
    }

    /**
     * Converts the locale's underscore form to a hyphen, so "en_US" gives "en-US", and falls back
     * to "zh-CN" if reading the configuration throws.
     */
    private String getLanguage(Context context) {
        String lang = "zh-CN";
        try {
            Configuration configuration = context.getResources().getConfiguration();
            lang = configuration.locale.toString().replace('_', '-');
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lang;
    }

}
