/* Stand-in for the self-update SDK (SUS; not served by any registry): asks the update server (LDS service "rsus001", path "sus/query") for the latest version of
 * a package and downloads it with DownloadThread. The listener hears, on the main thread:
 * SUS_QUERY_RESP with the server's JSON answer, SUS_DOWNLOADSTART, SUS_DOWNLOADPROGRESS (percent),
 * SUS_DOWNLOADCOMPLETE (file path), SUS_FINISH, or a SUS_FAIL_* event. */
package com.lenovo.lps.sus;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lenovo.lps.sus.download.DownloadListener2;
import com.lenovo.lps.sus.download.DownloadThread;
import com.lenovo.lps.sus.util.NetUtil;
import com.lenovo.lsf.lds.ServerAddressManager;

import java.io.File;

public class SUS {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile SUSListener listener;
    private static volatile boolean started;
    private static volatile int checkNetworkMode;
    private static volatile boolean sdkPromptDisabled;
    private static volatile boolean allPromptDisabled;
    private static volatile String downloadPath;
    private static volatile long availableSpace = -1;
    private static volatile DownloadThread download;

    public static void setCheckNetworkMode(int mode, boolean flag) {
        checkNetworkMode = mode;
    }

    public static void setSDKPromptDisableFlag(boolean disabled) {
        sdkPromptDisabled = disabled;
    }

    public static void setAllPromptDisableFlag(boolean disabled) {
        allPromptDisabled = disabled;
    }

    public static void setSUSListener(SUSListener susListener) {
        listener = susListener;
    }

    public static boolean isVersionUpdateStarted() {
        return started;
    }

    public static void setDownloadPath(String path, long available, int flag) {
        downloadPath = path;
        availableSpace = available;
    }

    /** Ends the running update: a running download stops, the listener hears SUS_FINISH. */
    public static void finish() {
        DownloadThread running = download;
        download = null;
        if (running != null) {
            running.cancelDownload();
        }
        if (started) {
            started = false;
            notify(EventType.SUS_FINISH, null);
        }
    }

    public static void AsyncQueryLatestVersionByPackageName(Context context, String packageName,
                                                            int versionCode, String verType) {
        query(context.getApplicationContext(), packageName, versionCode, verType, false);
    }

    public static void AsyncQueryLatestVersionByPackageName_AutoProcessOnlyForWLAN(
            Context context, String packageName, int versionCode, String verType, boolean autoProcess) {
        query(context.getApplicationContext(), packageName, versionCode, verType, true);
    }

    private static void query(final Context context, final String packageName, final int versionCode,
                              final String verType, final boolean wlanOnly) {
        started = true;
        new Thread(() -> {
            boolean online = wlanOnly ? NetUtil.isWifiConnected(context) : NetUtil.isNetworkAvailable(context);
            String server = online ? ServerAddressManager.getServerAddress(context, "rsus001") : null;
            String answer = null;
            if (server != null) {
                String url = Uri.parse(server).buildUpon().appendEncodedPath("sus/query")
                        .appendQueryParameter("packagename", packageName)
                        .appendQueryParameter("vercode", String.valueOf(versionCode))
                        .appendQueryParameter("vertype", verType == null ? "" : verType)
                        .build().toString();
                answer = NetUtil.request(url, true, 5000);
            }
            if (answer == null) {
                started = false;
                notify(EventType.SUS_FAIL_NETWORKUNAVAILABLE, null);
            } else {
                notify(EventType.SUS_QUERY_RESP, answer);
            }
        }, "SUS-query").start();
    }

    /** Downloads the package into the download path (or the app's files) unless it lacks room. */
    public static void downloadApp(Context context, String url, String fileName, Long size,
                                   String packageName, String channelKey, String packageId) {
        long fileSize = size == null ? 0 : size;
        String path = downloadPath;
        File dir = path != null ? new File(path) : context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (availableSpace >= 0 && fileSize > availableSpace) {
            notify(EventType.SUS_FAIL_INSUFFICIENTSTORAGESPACE, null);
            return;
        }
        dir.mkdirs();
        started = true;
        notify(EventType.SUS_DOWNLOADSTART, fileName);
        DownloadThread thread = new DownloadThread(context.getApplicationContext(), 0, "SUS", url,
                fileSize, dir, fileName, null, new DownloadListener2() {
            @Override
            public void onDownloadProgress(long downloadedBytes, long total, String downloadType) {
                int percent = total > 0 ? (int) (downloadedBytes * 100 / total) : 0;
                SUS.notify(EventType.SUS_DOWNLOADPROGRESS, String.valueOf(percent));
            }

            @Override
            public void onDownloadSuccess(String filePath, int failCount, long elapsedTime, long readBytes,
                                          String downloadType, long startFileSize) {
                download = null;
                started = false;
                SUS.notify(EventType.SUS_DOWNLOADCOMPLETE, filePath);
            }

            @Override
            public void onDownloadFailed(boolean needRetry) {
                download = null;
                started = false;
                SUS.notify(EventType.SUS_FAIL_DOWNLOAD_EXCEPTION, null);
            }
        });
        download = thread;
        thread.start();
    }

    private static void notify(final EventType type, final String message) {
        final SUSListener target = listener;
        if (target != null) {
            MAIN.post(() -> target.onUpdateNotification(type, message, null));
        }
    }
}
