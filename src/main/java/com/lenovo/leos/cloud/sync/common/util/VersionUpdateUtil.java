/*
 * Runs this app's self-update checks through the SUS library. Each entry point first sets SUS's
 * prompt flags, then registers a SUS listener, then starts an asynchronous query for this
 * package's installed version code. The answer arrives later at that listener as SUS_QUERY_RESP.
 * There it is parsed with VersionUtilResponse and may start a download through doDownloadFile, and
 * SUS_DOWNLOADCOMPLETE then installs the file. Shared state is the static callBack, preference
 * keys for the last background check and the found version code, and the ApplicationUtil
 * background-task count: the Wi-Fi and force paths raise it before querying and lower it on each
 * ending event.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class VersionUpdateUtil {
    /**
     * Key under which processSUSQueryResult stores the newest version code it found, or 0 when no
     * update was offered.
     */
    public static final String UPDATE_VERSION_CODE = "updateVersionCode";
    /**
     * Key for the time, in milliseconds since the epoch, of the last background Wi-Fi check.
     */
    private static final String LAST_UPDATA_TIME = "autoUpdateLastTime";
    public static final int NOTIFY_MAINACTIVTY_SHOW_POINT = 3;
    public static final int NOTIFY_MAINACTIVTY_HIDE_POINT = 4;

    /**
     * One hour in milliseconds: 1000 * 60 * 60 * 1 = 3,600,000.
     */
    private static final long CHECK_TIME = 1000 * 60 * 60 * 1;

    /**
     * One-shot listener: processSUSQueryResult calls it once and then sets it back to null, so it
     * must be set again before each check that should report.
     */
    private static UpdateCallBack callBack;
    public static final String CHANNEL_ID = "lenovo:channel";
    public static final String PACKAGE_DATETIME = "package_datetime";

    public static void setUpdateCallBack(UpdateCallBack callBack) {
        VersionUpdateUtil.callBack = callBack;
    }

    public interface UpdateCallBack {
        public void findNewVersion(boolean newVersion);
    }

    public static void saveRemindTime(Context context) {
        // autoUpdateByWifi saves this before its UI checks, so an attempt that the UI blocks still
        // counts toward the hour.
        SettingTools.saveLong(LAST_UPDATA_TIME, System.currentTimeMillis());
    }

    public static long readRemindTime(Context context) {
        // Returns 0 when nothing was saved, so on a first run checkTime is true.
        return SettingTools.readLong(LAST_UPDATA_TIME, 0);
    }

    /**
     * True only when strictly more than an hour has passed: last 1,000,000 and now 4,600,000 give
     * 3,600,000, which is not greater, so false; one millisecond later it is true. A clock set
     * back makes the difference negative, so false.
     */
    public static boolean checkTime(Context context) {
        long checkTime = CHECK_TIME;
        long lastTime = readRemindTime(context);
        long nowTime = System.currentTimeMillis();
        long timeDiff = nowTime - lastTime;
        return timeDiff > checkTime;
    }

    static {
        // Runs once, when the class is first used, so every entry point starts with SUS's
        // network-check mode set and its SDK prompt turned off.
        SUS.setCheckNetworkMode(1, false);
        SUS.setSDKPromptDisableFlag(true);
    }

    /**
     * Used by the interactive paths: the SDK prompt stays off but the all-prompt flag is cleared,
     * leaving SUS's other prompts enabled.
     */
    private static void disableSomePrompt() {
        SUS.setSDKPromptDisableFlag(true);
        SUS.setAllPromptDisableFlag(false);
    }

    /**
     * Used by the background paths, which run with no user present, so every SUS prompt is turned
     * off.
     */
    private static void disableAllPrompt() {
        SUS.setSDKPromptDisableFlag(true);
        SUS.setAllPromptDisableFlag(true);
    }

    public static void autoUpdateVersion(final Context context) {
        // Ends any running SUS session before starting a new one. The prompt flags are set even
        // when the preference check below returns early.
        SUS.finish();
        disableSomePrompt();//启动弹窗提示
        // When AUTO_UPDATE_APK is true, no check runs; when it was never saved it reads false and
        // the check runs without toasts.
        if (SettingTools.readBoolean("AUTO_UPDATE_APK", false)) {
            return;
        }
        try {
            doUpdate(context, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 有提示版本升级
     *
     * @param context
     */
    public static void autoVersionByMenu(Context context) {
        // Passes true, so query results and failures are shown as toasts.
        autoVersionByMenu(context, true);
    }

    /**
     * 有提示版本升级
     *
     * @param context
     */
    public static void autoVersionByMenu(Context context, boolean type) {
        SUS.finish();
        disableSomePrompt();//启动弹窗提示
        // type becomes setListener's showToast flag.
        doUpdate(context, type);
    }

    /**
     * The older screens' form: without a network the screen's handler hears message 2 (its
     * network dialog) and nothing is checked; otherwise the check runs as above.
     */
    public static void autoUpdateVersion(Context context, Handler handler) {
        if (!NetworksUtil.isNetworkAvailable(context)) {
            handler.sendEmptyMessage(2);
            return;
        }
        autoUpdateVersion(context);
    }

    public static void autoVersionByMenu(Context context, Handler handler) throws PackageManager.NameNotFoundException {
        if (!NetworksUtil.isNetworkAvailable(context)) {
            handler.sendEmptyMessage(2);
            return;
        }
        autoVersionByMenu(context);
    }

    /**
     * The listener must be in place before checkUpdate, because the query answers only through it.
     * On any failure SUS.finish ends the session that was just begun.
     */
    private static void doUpdate(Context context, boolean type) {
        try {
            setListener(context, type);
            checkUpdate(context);
        } catch (Exception e) {
            e.printStackTrace();
            SUS.finish();
        }
    }

    /**
     * Returns true only when a background query was started. Gates, in order: Wi-Fi connected,
     * more than an hour since the last saved time, then the time is saved, then neither the UI nor
     * the notification work is running.
     */
    public static boolean autoUpdateByWifi(Context context) {
        if (!chechWifiState(context)) {
            return false;
        }
        if (!checkTime(context)) {
            return false;
        }
        saveRemindTime(context);
        if (LeSyncAppInitWork.getInstance(context).isUiRuning()) {
            return false;
        }
        if(LeSyncAppInitWork.getInstance(context).isNotifyRuning()) {
            return false;
        }
        SUS.finish();
        // This raise is lowered in the catch below, in doCheckAutoUpdata, or by the listener when
        // the download ends or fails.
        ApplicationUtil.increaseBackgroundTask();
        disableAllPrompt();
        // Registered before the query so that its answer reaches doCheckAutoUpdata.
        initAutoUpdataListener(context);

        try {
            String pname = context.getPackageName();
            Bundle b = Utility.getMetaData(context);
            String verType = b.getString("SUS_VERTYPE");
            PackageManager pmanager = context.getPackageManager();
            PackageInfo pinfo = pmanager.getPackageInfo(pname, 0);
            // Queries with the installed versionCode and the SUS_VERTYPE value from
            // Utility.getMetaData; this variant keeps the automatic work to WLAN.
            SUS.AsyncQueryLatestVersionByPackageName_AutoProcessOnlyForWLAN(
                    context,
                    pname,
                    pinfo.versionCode,
                    verType, true);
            return true;

        } catch (Exception e) {
            LogUtil.w(e);
            // Any failure, including a missing package or bundle, gives the task count back.
            ApplicationUtil.decreaseBackgroundTask(context);
        }
        return false;
    }

    /**
     * True only when the Wi-Fi NetworkInfo exists and its state is CONNECTED. A null info, as on a
     * device with no Wi-Fi, gives false.
     */
    private static boolean chechWifiState(Context context) {
        ConnectivityManager cnnectionManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cnnectionManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo == null) {
            return false;
        }
        if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Listener for the Wi-Fi path. Download start, progress and SUS_FINISH leave the task count
     * alone, while download complete and every event not listed lower it.
     */
    private static void initAutoUpdataListener(final Context context) {
        SUSListener susListener = new SUSListener() {
            @Override
            public void onUpdateNotification(EventType eventType,
                                             String message, Object ext) {
                switch (eventType) {
                    case SUS_QUERY_RESP:
                        // doCheckAutoUpdata either lowers the count itself or keeps it held for
                        // the download it starts.
                        doCheckAutoUpdata(context, message);
                        break;
                    case SUS_DOWNLOADSTART:
                        break;
                    case SUS_DOWNLOADPROGRESS:
                        break;
                    case SUS_DOWNLOADCOMPLETE:
                        LogUtil.d("AutoUpdate", "SUS_DOWNLOADCOMPLETE");
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;

                    case SUS_FINISH:
                        break;
                    default:
                        LogUtil.d("AutoUpdate", eventType.name());
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                }

            }
        };
        SUS.setSUSListener(susListener);
    }

    /**
     * Each outcome except SUCCESS lowers the task count, including an empty answer or text that is
     * not a JSON object. SUCCESS keeps the count held while doDownloadFile runs.
     */
    private static void doCheckAutoUpdata(final Context context, final String s) {

        if (TextUtils.isEmpty(s)) {
            ApplicationUtil.decreaseBackgroundTask(context);
            return;
        }
        VersionUtilResponse res;
        try {
            res = new VersionUtilResponse(s);
        } catch (JSONException e) {
            LogUtil.w(e);
            ApplicationUtil.decreaseBackgroundTask(context);
            return;
        }

        // getResult gives "" rather than null when RES is missing, so these equals calls cannot
        // throw.
        if (res.getResult().equals(VersionUtilResponse.VALUE_RES_SUCCESS)) {
            doDownloadFile(context, res);
        } else if (res.getResult().equals("LATESTVERSION")) {
            LogUtil.d("AutoUpdate", "LATESTVERSION");
            ApplicationUtil.decreaseBackgroundTask(context);
        } else if (res.getResult().equals("NOTFOUND")) {
            LogUtil.d("AutoUpdate", "NOTFOUND");
            ApplicationUtil.decreaseBackgroundTask(context);
        } else {
            LogUtil.d("AutoUpdate", res.getResult());
            ApplicationUtil.decreaseBackgroundTask(context);
        }
    }

    /**
     * Runs on the UI thread. It prepares the download folder, removes a stale or broken APK of the
     * same name, then hands the answer's URL, name, size, channel and package id to SUS. When
     * initSUSDownloadDir returns null, the file check is skipped but the download still starts.
     */
    public static void doDownloadFile(final Context context,
                                      final VersionUtilResponse res) {
        ThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String sddir = initSUSDownloadDir(context);
                if (sddir != null) {
                    checkIfApkFileValid(res, sddir);
                }
                SUS.downloadApp(context,
                        res.getDownloadURL(), res.getFileName(), res.getSize(),
                        context.getPackageName(), res.getChannelKey(), res.getPackageId());
            }
        });
    }

    /**
     * Deletes an existing file of the answer's name when its length differs from Size, for example
     * 4,200,000 bytes on disk against 5,000,000, or when PackageManager cannot read it as an APK.
     * A name that resolves outside the folder is left alone.
     */
    private static void checkIfApkFileValid(VersionUtilResponse res, String sddir) {
        File apkFile = new File(sddir + File.separator + res.getFileName());
        if (!isInsideDir(new File(sddir), apkFile)) {
            return;
        }
        if (!apkFile.exists()) {
            return;
        }

        if (apkFile.length() != res.getSize()) {
            apkFile.delete();
            return;
        }

        if (!validApkFile(apkFile.getAbsolutePath())) {
            apkFile.delete();
            return;
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the trailing separator stops "/x/dl" from
     * matching "/x/dl2/a.apk". Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An archive counts as valid only when PackageManager parses it and reports a versionCode
     * above 0; any exception gives false.
     */
    private static boolean validApkFile(String fullPath) {
        try {
            PackageManager pm = ApplicationUtil.getAppContext().getPackageManager();
            PackageInfo pkgInfo = pm.getPackageArchiveInfo(fullPath, PackageManager.GET_ACTIVITIES);
            if (pkgInfo != null) {
                int versionCode = pkgInfo.versionCode;
                if (versionCode > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when external storage is not mounted or the folder cannot be created. With no
     * storage info it falls back to the primary external folder, without creating it. Otherwise
     * availableSpace is multiplied by 1024L in long arithmetic, so 2,048 becomes 2,097,152 before
     * it is passed to SUS.
     */
    private static String initSUSDownloadDir(Context context) {
        String downloadPath = null;
        String downloadAutoUpdataDir = LocalAppUtils.getDownloadAutoUpdataDir();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ExternalStorage.StorageInfo storageInfo = ExternalStorage.getFirstAvailableStorageInfo();
            if (storageInfo == null) {
                downloadPath = new File(Environment.getExternalStorageDirectory(), downloadAutoUpdataDir).getAbsolutePath();
                SUS.setDownloadPath(downloadPath, LocalAppUtils.getExternalAvailable(), 0);
            } else {
                downloadPath = storageInfo.rootPath + File.separator + downloadAutoUpdataDir;
                File downloadFilePath = new File(downloadPath);
                if (!downloadFilePath.exists()) {
                    if (!downloadFilePath.mkdirs()) {
                        return null;
                    }
                }
                SUS.setDownloadPath(downloadPath, storageInfo.availableSpace * 1024L, 0);
            }
        }
        return downloadPath;
    }

    /**
     * Reports the query to the given listener, which must not be null: true when the message
     * contains SUCCESS. A completed download is installed, and a storage failure shows a toast.
     * Any event not listed calls the listener with false and null, so one session can call it more
     * than once.
     */
    public static void notifyCheckUpdate(final Context context, final UpdateVersionListener listener) {
        try {
            disableSomePrompt();//启动弹窗提示
            // 设置监听
            SUS.setSUSListener(new SUSListener() {
                @Override
                public void onUpdateNotification(EventType event, String msg, Object ext) {
                    switch (event) {
                        case SUS_QUERY_RESP:
                            // A plain substring test; the message is not parsed as JSON here.
                            if (!TextUtils.isEmpty(msg) && msg.contains("SUCCESS")) {
                                listener.onVersionUpdate(true, msg);
                            } else {
                                listener.onVersionUpdate(false, msg);
                            }
                            break;
                        case SUS_DOWNLOADSTART:
                            break;
                        case SUS_DOWNLOADCOMPLETE:
                            String path = msg;
                            File downFile = new File(path);
                            VersionUpdateUtil.installApkFile(context, downFile);
                            break;
                        case SUS_FAIL_INSUFFICIENTSTORAGESPACE:
                            String failedMsg = context.getString(R.string.app_installed_insufficient_storage_fail);
                            ToastUtil.showMessage(context, failedMsg);
                            break;
                        default:
                            listener.onVersionUpdate(false, null);
                            break;
                    }
                }
            });

            checkUpdate(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by doUpdate and downloadUpdateApk. Each event picks at most one message, and it is
     * shown only when showToast is true. A network failure on an activity context opens the net
     * dialog instead of setting a message.
     */
    private static void setListener(final Context context, final boolean showToast) {
        // 设置监听
        SUS.setSUSListener(new SUSListener() {
            @Override
            public void onUpdateNotification(EventType event, String msg, Object ext) {
                String str = "";
                switch (event) {
                    case SUS_DOWNLOADCOMPLETE:
                        String path = msg;
                        File downFile = new File(path);
                        VersionUpdateUtil.installApkFile(context, downFile);
                        break;
                    case SUS_QUERY_RESP:
                        // Besides returning the text, this stores the found version code and fires
                        // callBack.
                        str = processSUSQueryResult(context, msg, showToast);
                        break;
                    case SUS_FAIL_NETWORKUNAVAILABLE:
                        if (showToast) {
                            if (context instanceof Activity) {
                                Utility.showNetDialog((Activity) context);
                            } else if (context instanceof FragmentActivity) {
                                Utility.showNetDialog((FragmentActivity) context);
                            } else {
                                str = context.getString(R.string.net_not_connect);
                            }
                        }
                        break;
                    case SUS_FAIL_INSUFFICIENTSTORAGESPACE:
                        str = context.getString(R.string.app_installed_insufficient_storage_fail);
                        break;
                    case SUS_FAIL_DOWNLOAD_EXCEPTION:
                        str = context.getString(R.string.version_update_message2);
                        break;
                    default:
                        break;
                }
                if (!TextUtils.isEmpty(str) && showToast) {
                    ToastUtil.showMessage(context, str);
                }
            }

        });
    }

    /**
     * Registers the interactive listener again, so the finished file is installed and failures are
     * shown as toasts.
     */
    public static void downloadUpdateApk(final Context context, final VersionUtilResponse res) {
        disableSomePrompt();
        setListener(context, true);
        VersionUpdateUtil.doDownloadFile(context, res);
    }

    /**
     * Downloads the update that a version answer named field by field (the reminder screen keeps
     * them decoded); the package downloaded is always this app's.
     */
    public static void downloadUpdateApk(Context context, String url, String apkName, Long size,
            String packageName, String channelKey, String packageId) throws JSONException {
        // Every value is URL-encoded because VersionUtilResponse decodes every value it reads. For
        // example "a b.apk" is stored as "a+b.apk" and read back as "a b.apk". Size is stored as
        // text because getSize parses a string.
        org.json.JSONObject json = new org.json.JSONObject();
        json.put(VersionUtilResponse.KEY_DOWNLOAD_URL, java.net.URLEncoder.encode(url));
        json.put(VersionUtilResponse.KEY_NAME, java.net.URLEncoder.encode(apkName));
        json.put(VersionUtilResponse.KEY_SIZE, String.valueOf(size));
        json.put(VersionUtilResponse.KEY_CHANNEL, java.net.URLEncoder.encode(channelKey));
        json.put(VersionUtilResponse.KEY_PACKAGE_ID, java.net.URLEncoder.encode(packageId));
        downloadUpdateApk(context, new VersionUtilResponse(json));
    }

    public interface UpdateVersionListener {
        public void onVersionUpdate(boolean isUpdate, String msg);
    }

    /**
     * Does nothing while SUS reports an update already started. Otherwise it raises the task
     * count, turns off every prompt and queries; any exception gives the count back.
     */
    public static void autoForceUpdate(Context context) {
        if (SUS.isVersionUpdateStarted()) {
            return;
        }
        try {
            ApplicationUtil.increaseBackgroundTask();
            disableAllPrompt();
            // 设置监听
            setForceUpdateListener(context, false);
            checkUpdate(context);
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationUtil.decreaseBackgroundTask(context);
        }
    }

    /**
     * Saves AUTO_FORCE_UPDATE_RESULT as true after a finished download and as false on network,
     * storage, download or not-found failures. The lowering on SUS_QUERY_RESP balances
     * autoForceUpdate's raise. The raise made by processForceUpdateQueryResult for a download is
     * balanced by download complete or a failure branch.
     */
    private static void setForceUpdateListener(final Context context, final boolean showToast) {
        // 设置监听
        SUS.setSUSListener(new SUSListener() {
            @Override
            public void onUpdateNotification(EventType event, String msg, Object ext) {
                String str = "";
                switch (event) {
                    case SUS_DOWNLOADCOMPLETE:
                        VersionUpdateUtil.installForceUpgradeApk(context, msg);
                        SettingTools.saveBoolean("AUTO_FORCE_UPDATE_RESULT", true);
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                    case SUS_QUERY_RESP:
                        str = processForceUpdateQueryResult(context, msg, showToast);
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                    case SUS_FAIL_NETWORKUNAVAILABLE:
                        SettingTools.saveBoolean("AUTO_FORCE_UPDATE_RESULT", false);
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                    case SUS_FAIL_INSUFFICIENTSTORAGESPACE:
                        str = context.getString(R.string.app_installed_insufficient_storage_fail);
                        SettingTools.saveBoolean("AUTO_FORCE_UPDATE_RESULT", false);
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                    case SUS_FAIL_DOWNLOAD_EXCEPTION:
                        str = context.getString(R.string.version_update_message2);
                        SettingTools.saveBoolean("AUTO_FORCE_UPDATE_RESULT", false);
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                    case SUS_FAIL_NOTFOUND:
                        // Unlike the other failures, this event does not lower the task count.
                        SettingTools.saveBoolean("AUTO_FORCE_UPDATE_RESULT", false);
                        break;
                    default:
                        break;
                }
                if (!TextUtils.isEmpty(str) && showToast) {
                    ToastUtil.showMessage(context, str);
                }
            }
        });
    }

    /**
     * The silent install is tried only when the UI is not running, and a result of 1 counts as
     * done. While the UI runs, isCompleteDown stays true, so nothing is installed and no
     * notification appears. On failure a notification is shown unless CommonUtils says to go to
     * the cloud service.
     */
    private static void installForceUpgradeApk(final Context context, String message) {
        File downFile = new File(message);
        // No notification while the UI is running
        boolean isCompleteDown = true;
        if (!LeSyncAppInitWork.getInstance(context).isUiRuning()) {
            isCompleteDown = new AppInstallerProxy().tryLeStoreSlientInstall(context.getApplicationContext(), downFile) == 1;
        }
        if (!isCompleteDown) {
            String ticker = context.getString(R.string.auto_update_failed_ticker);
            String description = context.getString(R.string.auto_update_failed_description);
            if(com.lenovo.leos.cloud.sync.UIv5.util.CommonUtils.isNeedJumpToCloudService(context)){
                LogHelper.d("VersionUpdateUtil","installForceUpgradeApk-CloudService-versionCode >= 9950000");
                return;
            }
            NotificationUtil.showNotification(context, Config.sSPLASH_ACTIVITY, 2002, ticker, ticker, description);
        }
    }

    /**
     * Starts a download only when RES is SUCCESS and the UI is not running, raising the task count
     * for it. Otherwise it picks a message by result. A parse failure returns "" and leaves the
     * message to checkIsNetworkError.
     */
    private static String processForceUpdateQueryResult(Context context, String message, boolean showToast) {
        String str = "";
        try {
            VersionUtilResponse res = new VersionUtilResponse(message);
            if (res.isUpdata() && !LeSyncAppInitWork.getInstance(context).isUiRuning()) {
                ApplicationUtil.increaseBackgroundTask();
                VersionUpdateUtil.doDownloadFile(context, res);
            } else {
                if ("LATESTVERSION".equals(res.getResult())) {
                    str = context.getString(R.string.version_update_message4);
                } else if ("NOTFOUND".equals(res.getResult())) {
                    str = context.getString(R.string.version_update_message3);
                } else {
                    str = context.getString(R.string.version_update_message1);
                }
            }
        } catch (Exception e) {
            checkIsNetworkError(context, showToast);
        }
        return str;
    }

    /**
     * The finally block always writes saveVersionCode, which replaces the zeros written in the
     * branches. So the stored value is the answer's VerCode on SUCCESS and 0 otherwise: VerCode
     * "1200" stores 1200 and reports true, while LATESTVERSION stores 0 and reports false.
     */
    private static String processSUSQueryResult(Context context, String message, boolean showToast) {
        String str = "";
        int saveVersionCode = 0;
        try {
            VersionUtilResponse res = new VersionUtilResponse(message);
            if (res.isUpdata()) {
                // Keeps a second update dialog from opening over one already showing.
                if (!DialogUtil.isDialogShowing()) {
                    DialogUtil.showAutoUpdateDialog(context, res);
                }
                saveVersionCode = res.getVersionCode();
            } else {
                if ("LATESTVERSION".equals(res.getResult())) {
                    str = context.getString(R.string.version_update_message4);
                    SettingTools.saveInt(UPDATE_VERSION_CODE, 0);
                } else if ("NOTFOUND".equals(res.getResult())) {
                    str = context.getString(R.string.version_update_message3);
                    SettingTools.saveInt(UPDATE_VERSION_CODE, 0);
                } else if ("EXCEPTION".equals(res.getResult())) {
                    str = context.getString(R.string.version_update_message1);
                    SettingTools.saveInt(UPDATE_VERSION_CODE, 0);
                } else {
                    str = context.getString(R.string.version_update_message1);
                    SettingTools.saveInt(UPDATE_VERSION_CODE, 0);
                }
            }
        } catch (Exception e) {
            SettingTools.saveInt(UPDATE_VERSION_CODE, 0);
            checkIsNetworkError(context, showToast);
        } finally {
            // callBack is cleared after one call, so each later check needs a new
            // setUpdateCallBack.
            SettingTools.saveInt(UPDATE_VERSION_CODE, saveVersionCode);
            if (callBack != null) {
                callBack.findNewVersion(saveVersionCode > 0);
                callBack = null;
            }
        }
        return str;
    }

    /**
     * The reachability test runs on WeakRunUtil's pool, not the caller's thread. It picks the
     * generic failure text when the server is reachable and the no-network text when it is not,
     * and shows it only when showToast is true.
     */
    private static void checkIsNetworkError(final Context context, final boolean showToast) {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                String str = null;
                try {
                    if (NetWorkUtil.isServerReachable()) {
                        str = context.getString(R.string.version_update_message1);
                    } else {
                        str = context.getString(R.string.net_not_connect);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (showToast && !TextUtils.isEmpty(str)) {
                    ToastUtil.showMessage(context, str);
                }
            }
        });
    }

    private static void installApkFile(Context context, File downFile) {
        // A missing file, or one PackageManager cannot parse, is ignored without any message.
        if (!downFile.exists() || !validApkFile(downFile.getAbsolutePath())) {
            return;
        }
        Uri uri = Uri.fromFile(downFile);
        AppInstallerProxy.requestAuth(downFile);
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets this start from a context that is not an activity, such as the application
        // context.
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        promptInstall.putExtra("apk_from", "com.lenovo.appstore");
        promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(promptInstall);
    }

    /**
     * Only starts the query; its answer reaches whatever SUS listener is registered at that time.
     * Throws NameNotFoundException if this app's own package info cannot be read.
     */
    private static void checkUpdate(Context context) throws PackageManager.NameNotFoundException {
        String pname = context.getPackageName();
        PackageManager pmanager = context.getPackageManager();
        PackageInfo pinfo = pmanager.getPackageInfo(pname, 0);
        Bundle b = Utility.getMetaData(context);
        String verType = b.getString("SUS_VERTYPE");
        SUS.AsyncQueryLatestVersionByPackageName(context, pname,
                pinfo.versionCode, verType);
    }

}
