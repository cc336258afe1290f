package com.lenovo.leos.cloud.sync.common.upgrade;

import android.app.Activity;
import android.net.Uri;

import com.lenovo.base.lib.ex.ApkEx;
import com.lenovo.base.lib.net.NetworkEx;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LcpConstants;
import com.lenovo.leos.cloud.lcp.common.httpclient.CombineURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;

import java.io.File;

/**
 * The app's self-update: asks the update server (service lesyncupd001, v1/upgradecheck) whether a
 * newer version is out, decides whether and how to tell the user, and downloads it.
 * Sources (opSource): 1 the main screen's check, 2 leaving the app, 3 the daily background
 * check, 4 the update dialog's download button. The server names in "evts" the sources on which
 * a prompt may be shown; a forced update is prompted on every one.
 */
public final class SelfUpdateMaster {

    private static final String TAG = "SelfUpdateMaster";
    private static final String DEFAULT_UPGRADE_SERVER = "https://api.sync.example/upgradeapi/";

    /** networkReady: a check was made (the phone was online); info: its answer, or null. */
    public interface CheckUpdateListener {
        void onResult(boolean networkReady, SelfUpgradeInfo info);
    }

    private SelfUpdateMaster() {
    }

    /** Asks the server now (on the caller's thread); null when the check failed. */
    public static SelfUpgradeInfo queryUpdate(int opSource) {
        try {
            String tail = LcpConstants.UPGRADE_CHECK_URL + "?pkg=" + Uri.encode(ApkEx.getPackageName())
                    + "&verc=" + ApkEx.getVersionCode() + "&source=" + opSource;
            String text = new HttpRequestMachine().getForText(
                    new CombineURIRoller(new URIRoller.DefaultURIRoller(upgradeServers()), tail));
            SelfUpgradeResponse response = new SelfUpgradeResponse(text);
            if (!response.getResult()) {
                return null;
            }
            SelfUpgradeInfo info = new SelfUpgradeInfo(response.getData());
            info.setSource(opSource);
            return info;
        } catch (Exception e) {
            LogUtil.w(TAG, "upgrade check failed", e);
            return null;
        }
    }

    /** Checks on a background thread and hands the answer to the listener (if any). */
    public static void startCheck(final int opSource, final CheckUpdateListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean networkReady = NetworkEx.isNetworkAvailable();
                SelfUpgradeInfo info = networkReady ? queryUpdate(opSource) : null;
                if (opSource == 3 && hasNewVersion(info)) {
                    handleBackground(info, opSource);
                }
                if (listener != null) {
                    listener.onResult(networkReady, info);
                }
            }
        }, "SelfUpdateCheck").start();
    }

    /** The server offers an update to a version newer than the installed one. */
    public static boolean hasNewVersion(SelfUpgradeInfo info) {
        return info != null && info.isUpgrade() && info.getAppVersioncode() > ApkEx.getVersionCode();
    }

    /** A prompt may be shown for this source: a forced update, or one the server names it for. */
    public static boolean canShowUpgradeCondition(SelfUpgradeInfo info, int opSource) {
        return hasNewVersion(info) && (info.isForce() || info.getEvent().contains(opSource));
    }

    /** Prompts on the screen: install when the new version is downloaded already, else download. */
    public static void handleUpgradeResult(Activity activity, SelfUpgradeInfo info) {
        if (activity == null || !hasNewVersion(info)) {
            return;
        }
        if (isDownloaded(info)) {
            SelfUpdateNotifier.promptNewVerDownloaded(activity, info);
        } else {
            SelfUpdateNotifier.promptNewVersionComing(activity, info);
        }
    }

    /**
     * Off screen: a downloaded version is announced for install; on Wi-Fi the new version is
     * fetched quietly and announced once downloaded; otherwise its coming is announced.
     */
    public static void handleBackground(final SelfUpgradeInfo info, int opSource) {
        if (!hasNewVersion(info)) {
            return;
        }
        if (isDownloaded(info)) {
            SelfUpdateNotifier.notifyNewVerDownloadedOnBg(info);
        } else if (NetworkEx.isWifi()) {
            // A background download (source 3) announces its own result when it ends.
            startDownload(opSource, info, null);
        } else {
            SelfUpdateNotifier.notifyNewVersionComing(info);
        }
    }

    /** Starts the download unless one runs already. */
    public static void startDownload(int opSource, SelfUpgradeInfo info,
            SelfUpdateDownloader.ProgressListener progressListener) {
        if (info == null || SelfUpdateDownloader.isDownloading) {
            return;
        }
        SelfUpdateDownloader.download(opSource, info, progressListener);
    }

    static boolean isDownloaded(SelfUpgradeInfo info) {
        SelfUpdateDownloader.DownloadInfo downloaded = SelfUpdateDownloader.loadDownloadInfo();
        if (downloaded.filePath == null || downloaded.versionCode != info.getAppVersioncode()) {
            return false;
        }
        File file = new File(downloaded.filePath);
        return file.isFile() && file.length() >= downloaded.totalSize;
    }

    private static String[] upgradeServers() {
        String[] servers = null;
        LenovoPsService service = LcpConfigHub.init().getLenovoPsService();
        if (service != null) {
            servers = service.getServerAddresses(LcpConstants.UPGRADE_SID);
        }
        return servers == null || servers.length == 0 ? new String[] { DEFAULT_UPGRADE_SERVER } : servers;
    }
}
