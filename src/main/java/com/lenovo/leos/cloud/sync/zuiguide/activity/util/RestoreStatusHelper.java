package com.lenovo.leos.cloud.sync.zuiguide.activity.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeStoreAppInstaller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AppRecommendService;
import com.lenovo.leos.cloud.sync.appv2.holder.DownloadTask;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceReceiver;
import com.lenovo.leos.cloud.sync.zuiguide.activity.DataDialogActivity;
import com.lenovo.leos.cloud.sync.zuiguide.activity.StartSelectActivity;
import com.lenovo.leos.cloud.sync.replacement.service.impl.SDCardServiceImpl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the restore of the data another phone sent (contacts, messages and call log from the
 * transfer files, then the apps it listed) and keeps its state, so a status page can come and go
 * while the restore goes on. Slots 0..2 are the data modules, slot 3 the apps.
 */
public class RestoreStatusHelper {

    private static final String TAG = "RestoreStatusHelper";
    private static final int TYPE_APPS = 3;
    private static final int TYPE_COUNT = 4;

    public interface StatusListener {
        void onProgressChange(int type, Status status);

        void onProgressFinish(boolean successful);

        void onShowDataDialog();
    }

    public static class Status {
        /** 0..100 */
        public long current;
    }

    private static RestoreStatusHelper sInstance;

    public static synchronized RestoreStatusHelper instance() {
        if (sInstance == null) {
            sInstance = new RestoreStatusHelper();
        }
        return sInstance;
    }

    private StatusListener listener;
    private Context context;
    private boolean started;
    private boolean finished;
    private boolean successful;
    private final Status[] statuses = new Status[TYPE_COUNT];
    private final List<RestoreAppInfo> restoreApps = new ArrayList<>();
    /** 1: apps may download over mobile data; 0: WLAN only. */
    private int downloadType = 0;

    private RestoreStatusHelper() {
        reset();
    }

    public synchronized void reset() {
        started = false;
        finished = false;
        successful = false;
        for (int i = 0; i < TYPE_COUNT; i++) {
            statuses[i] = new Status();
        }
        restoreApps.clear();
    }

    /**
     * A new listener gets the current progress at once, and the result if the restore is over.
     */
    public void registListener(StatusListener statusListener) {
        listener = statusListener;
        if (statusListener == null || !started) {
            return;
        }
        for (int i = 0; i < TYPE_COUNT; i++) {
            statusListener.onProgressChange(i, statuses[i]);
        }
        if (finished) {
            statusListener.onProgressFinish(successful);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Starts the restore once; later calls only register the listener.
     */
    public void start(Context ctx, StatusListener statusListener) {
        context = ctx.getApplicationContext();
        registListener(statusListener);
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        try {
            new SDCardServiceImpl(context).startRestoreTask(progressListener, appReceiver);
        } catch (Exception e) {
            LogUtil.e(e);
            onRestoreFinish(false);
        }
    }

    public void setDownloadType(int type) {
        downloadType = type;
    }

    public long getRestoreAppsTotalSize() {
        long total = 0;
        synchronized (restoreApps) {
            for (RestoreAppInfo info : restoreApps) {
                total += info.size;
            }
        }
        return total;
    }

    /**
     * Looks up each listed app in the store and downloads and installs it, over mobile data only
     * when the download type allows it.
     */
    public void installApps(Context ctx) {
        final Context appContext = ctx.getApplicationContext();
        final List<RestoreAppInfo> apps;
        synchronized (restoreApps) {
            apps = new ArrayList<>(restoreApps);
        }
        if (apps.isEmpty()) {
            updateProgress(TYPE_APPS, 100);
            return;
        }
        final boolean mobileAllowed = downloadType == 1;
        new Thread(() -> {
            List<RecommendAppInfo> infos = new ArrayList<>();
            for (RestoreAppInfo app : apps) {
                try {
                    JSONObject urlResult = new JSONObject(AppRecommendService.queryAppDownloadUrl(appContext, app.pn, ""));
                    JSONObject json = new JSONObject();
                    json.put("pkgname", app.pn);
                    json.put("appname", app.pn);
                    json.put("dldurl", urlResult.optString("url", ""));
                    json.put("size", app.size);
                    infos.add(RecommendAppInfo.fromJson(json.toString()));
                } catch (Exception e) {
                    LogUtil.e(TAG, "query app " + app.pn + " failed: " + e);
                }
            }
            ThreadUtil.runOnUiThread(() -> {
                DownloadTask task = new DownloadTask(appContext, TAG, "transfer");
                task.setCanDownloadOnMobileConnected(mobileAllowed);
                task.setListener(new ProgressListener() {
                    @Override
                    public void onStart(Bundle bundle) {
                    }

                    @Override
                    public void onProgress(long progress, long total, Bundle bundle) {
                        if (total > 0) {
                            updateProgress(TYPE_APPS, progress * 100 / total);
                        }
                    }

                    @Override
                    public void onSubProgress(long progress, long total, Bundle bundle) {
                    }

                    @Override
                    public void onFinish(Bundle bundle) {
                        updateProgress(TYPE_APPS, 100);
                    }
                });
                task.execute(infos.toArray(new RecommendAppInfo[0]));
            });
        }).start();
    }

    private final ResourceReceiver<String> appReceiver = new ResourceReceiver<String>() {
        @Override
        public void recive(String packages) {
            // The app entry holds the package names, joined by commas.
            if (TextUtils.isEmpty(packages)) {
                return;
            }
            synchronized (restoreApps) {
                for (String pn : packages.split(",")) {
                    if (!TextUtils.isEmpty(pn.trim())) {
                        RestoreAppInfo info = new RestoreAppInfo();
                        info.pn = pn.trim();
                        restoreApps.add(info);
                    }
                }
            }
        }
    };

    private final ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onProgress(long progress, long total, Bundle bundle) {
            // Only the module restores from the transfer files carry a module key.
            if (bundle != null && bundle.containsKey("moduleKey")) {
                int type = bundle.getInt("moduleKey");
                if (type >= 0 && type < TYPE_APPS) {
                    updateProgress(type, total > 0 ? progress * 100 / total : progress);
                }
            }
        }

        @Override
        public void onSubProgress(long progress, long total, Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
            int result = bundle == null ? -1 : bundle.getInt("result", -1);
            int type = bundle == null ? -1 : bundle.getInt("moduleKey", -1);
            boolean dataModule = type >= 0 && type < TYPE_APPS;
            // The last module's finish carries task_isFinish; a failed download (the replacement
            // module itself) ends the restore too.
            if ((bundle != null && bundle.getBoolean("task_isFinish", false)) || (!dataModule && result != 0)) {
                onRestoreFinish(result == 0);
            } else if (dataModule) {
                updateProgress(type, 100);
            }
        }
    };

    private void updateProgress(final int type, final long current) {
        statuses[type].current = Math.min(100, current);
        ThreadUtil.runOnUiThread(() -> {
            StatusListener l = listener;
            if (l != null) {
                l.onProgressChange(type, statuses[type]);
            }
        });
    }

    private void onRestoreFinish(final boolean success) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            successful = success;
        }
        if (success) {
            for (int i = 0; i < TYPE_APPS; i++) {
                updateProgress(i, 100);
            }
        }
        ThreadUtil.runOnUiThread(() -> {
            StatusListener l = listener;
            if (l != null) {
                l.onProgressFinish(success);
            }
            if (!success) {
                return;
            }
            // Apps go at once on WLAN; on mobile data the page asks first.
            if (restoreApps.isEmpty() || context == null || NetworksUtil.isWIFIConnected(context)) {
                if (context != null) {
                    installApps(context);
                }
            } else if (l != null) {
                l.onShowDataDialog();
            }
        });
    }

    /**
     * The transfer data is ready on this phone: the setup guide counts as done and its
     * notification goes.
     */
    public static void handleRestoreDone(Context context) {
        SettingTools.saveInt(ZuiGuideConstans.KEY_GUIDE_STATUS, ZuiGuideConstans.GUIDE_STATUS_SHOW_DONE);
        NotificationUtil.cancelZuiGuideNotification(context);
    }

    /**
     * The start dialog was left without a choice: the guide comes back later as a notification
     * that opens the old-phone/cloud choice.
     */
    public static void handleRestoreInterrupted(Context context) {
        SettingTools.saveInt(ZuiGuideConstans.KEY_GUIDE_STATUS, ZuiGuideConstans.GUIDE_STATUS_SHOW_NOTIFICATION);
        String title = context.getString(R.string.zuiguide_startdialog_noti_title);
        Bundle bundle = new Bundle();
        bundle.putInt(StartSelectActivity.EXTRA_KEY_OPEN_FROM, StartSelectActivity.OPEN_FROM_SECOND_NOTIFY);
        NotificationUtil.showZuiGuideNotification(context.getApplicationContext(), StartSelectActivity.class,
                title, title, context.getString(R.string.zuiguide_startdialog_noti_desc),
                context.getString(R.string.zuiguide_startdialog_noti_btn), bundle);
        trackShowNotify("secondResume", null);
    }

    /**
     * Asks whether the apps may download over mobile data, on a page of its own
     * (DataDialogActivity), which then stores the answer and installs the apps.
     */
    public void showDataDialog(Context context, Bundle extras, Integer flags) {
        Intent intent = new Intent(context, DataDialogActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (flags != null) {
            intent.addFlags(flags);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void trackShowNotify(String notifyName, String transferId) {
        TrackParamMap params = new TrackParamMap();
        params.putExtra("nc", notifyName);
        if (transferId != null) {
            params.putExtra("chphsid", transferId);
        }
        LcpConfigHub.init().getTrackService().trackEvent("N", "sN", params);
    }

    /**
     * Opens the app store, where the downloads and installs of the restored apps are listed.
     */
    public static void goLestoreManage(Context context) {
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(LeStoreAppInstaller.getLestorePackageName(context));
        if (intent == null) {
            LogUtil.d(TAG, "app store not installed");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Retries from a restore-failed notification: each module restores again from the cloud.

    public static void startRestoreContact() {
        TaskHoldersManager.startSync(11, null);
    }

    public static void startRestoreCallLog() {
        TaskHoldersManager.startRestore(2, null);
    }

    /**
     * The desk look (wallpaper) travels in the settings module, the only one that holds it.
     */
    public static void startRestoreDeskLayout() {
        startRestoreSetting();
    }

    public static void startRestoreSetting() {
        try {
            LCPSyncAPICloudImpl.getInstance().restore(TaskID.RestoreTaskID.SETTING);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
