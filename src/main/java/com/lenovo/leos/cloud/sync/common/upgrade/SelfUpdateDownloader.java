/*
 * Downloads an upgrade APK over HTTP on a background handler, resumes a partial file with a Range
 * request, then verifies the file and may install it. download() sets isDownloading and posts a
 * DownloadRunnable. run() picks a storage directory, deletes any file saved for another version,
 * takes a wake lock and an HTTP client, and calls handleHttpRequest, which follows redirects,
 * checks the status and streams the body to the file through handleHttpDataAndCode, handleReadData
 * and handleWriteData. Each step writes an int code into the runnable's finalStatus; run() treats
 * 200 as success and reports the result. Version, size and path are kept in one setting string, so
 * a later run can resume or delete the file.
 */
package com.lenovo.leos.cloud.sync.common.upgrade;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.base.lib.util.Tool;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SelfUpdateDownloader {

    private static final String TAG = SelfUpdateDownloader.class.getSimpleName();

    private static final String USER_AGENT = "InStore";

    /**
     * Any URL starting with this prefix is rejected by checkDownloadUrl, so the download fails
     * before any request is made.
     */
    private static final String NonURL = "http://norequest/"; // placeholder URL that is never requested

    /**
     * An empty value that is still non-null, so createHttpRequest always adds a Referer header.
     */
    private static final String referer = "";

    private static final String APP_DOWNLOAD_FOLDER = "upgrade";

    /**
     * Setting key under which saveDownloadInfo stores "versionCode::totalSize::path" and
     * loadDownloadInfo reads it back.
     */
    private static final String KEY_UPGRADE_FILE_INFO = "selfUpgradeFileInfo";

    private static final String APP_DEFAULT_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * 32 KB read buffer; handleReadData fills it until less than minBytes of room is left, then
     * writes it out in one call.
     */
    private static final int BUFFER_SIZE = 1024 * 32;

    private static final String FILE_SUFFIX = "apk";

    private static final String DOWNLOADINFO_SPLITTER = "::";

    /**
     * Set to true in download() before the runnable is posted, and back to false at the end of
     * run(). It is volatile so other threads see the change without locking.
     */
    static volatile boolean isDownloading = false;

    public interface ProgressListener {
        /**
         * Called on the thread that runs the download, once before the first request and again
         * after each buffer is written.
         */
        void onProgress(long position, long total);

        void onResult(boolean success);
    }

    /**
     * Parsed form of the setting string. It keeps the defaults (0, 0, null) when nothing is stored
     * or the string does not split into exactly three parts.
     */
    static class DownloadInfo {
        int versionCode;
        long totalSize;
        String filePath;
    }

    /**
     * Holds the state of one download attempt. The byte counters and finalStatus are shared by all
     * of its helper methods, which update them in place rather than returning them.
     */
    private static class DownloadRunnable implements Runnable {

        private String requestMimeType = APP_DEFAULT_MIME_TYPE;

        /**
         * Bytes already in the file: it starts at the existing file length and grows with each
         * write. It also sets the Range offset for every request, redirects included.
         */
        private long bytesSoFar = 0;

        /**
         * Expected file size: taken from the upgrade info when positive, otherwise from the
         * response's Content-Length. It can stay at -1 when neither gives a size.
         */
        private long totalBytes = 0;

        private byte[] dataBuffer;

        /**
         * Result code for the attempt. It starts at 491, helpers overwrite it on each failure, and
         * only 200 counts as success.
         */
        private int finalStatus = 491;

        private long bytesStart = 0;

        private String downloadUrl;

        private String packageName;

        private int versionCode;

        private long appSize;

        /**
         * Weak reference, so a pending download does not keep the listener alive. When the
         * listener has been collected, its callbacks are skipped.
         */
        private WeakReference<ProgressListener> progressListenerRef;

        // for install after download completed
        private int opSource;

        private SelfUpgradeInfo upgradeInfo;

        DownloadRunnable(int opSource, SelfUpgradeInfo upgradeInfo, ProgressListener progressListener) {
            this.opSource = opSource;
            this.upgradeInfo = upgradeInfo;
            this.progressListenerRef = new WeakReference<ProgressListener>(progressListener);
            this.downloadUrl = upgradeInfo.getApkUrl();
            this.packageName = upgradeInfo.getPackageName();
            this.versionCode = upgradeInfo.getAppVersioncode();
            this.appSize = upgradeInfo.getApkSize();
        }

        /**
         * Maps the numeric source from the upgrade info to a label that is used only in the start
         * and end trace events.
         */
        private String resolveSource(){
            if(upgradeInfo == null)return "unknown";
            switch (upgradeInfo.getSource()){
                case 1:
                    return "enter";
                case 2:
                    return "exit";
                case 3:
                    return "noti";
                default:
                    return "check";
            }
        }

        /**
         * Runs the whole attempt. The finally block always closes the client, works out the
         * outcome, notifies and releases the wake lock, whether the download succeeded or threw.
         */
        @Override
        public void run() {
            File saveFile = null;
            AndroidHttpClient client = null;
            PowerManager.WakeLock wakeLock = null;
            String downloadPath = null;
            long meteorTime = System.currentTimeMillis();
            V5TraceEx.INSTANCE.performanceEventC(
                    "__UPDPRO__"
                    , resolveSource()
                    , "Start_dl"
                    , null
                    , opSource == 4 ? "Update_version" : "Xpress_install"
                    , null
                    , null, packageName, null, String.valueOf(System.currentTimeMillis() - meteorTime)
                    , String.valueOf(appSize), String.valueOf(meteorTime), null);
            Context ctx = ContextUtil.getContext();
            try {
                LogUtil.d(TAG, "download versionCode:" + versionCode);
                long cost = System.currentTimeMillis();
                // checkDownloadUrl returns the host, so an empty or placeholder URL, or one with
                // no host, raises an exception here; the catch then sets finalStatus to 491.
                if (TextUtils.isEmpty(checkDownloadUrl(downloadUrl))) {
                    throw new IllegalArgumentException("no download url: " + downloadUrl);
                }

                // This value is the free space the storage directory must have. A 30 MB APK asks
                // for 60 MB; an unknown size asks for the 20 MB default.
                long defaultDownloadSize = 20 * 1024 * 1024; // default 20M download
                if (appSize > 0) {
                    totalBytes = appSize;
                    defaultDownloadSize = appSize * 2; // double for file save
                }

                File saveDir = generatetGhostDownloadFilePath(ctx, defaultDownloadSize);
                if (saveDir != null) {
                    String fileName = generateDownloadFileName(packageName, versionCode, 0, FILE_SUFFIX);
                    File file = new File(saveDir, fileName);
                    // clear old version file
                    clearOldVersionFile(versionCode);
                    saveFile = buildFileForDownload(ctx, saveDir.getAbsolutePath(), fileName);
                    if (saveFile != null) {
                        downloadPath = saveFile.getAbsolutePath();
                        LogUtil.d(TAG, "Try download for [" + packageName + "#" + versionCode + "] as:"
                                + downloadPath);
                        // An existing file of this name is taken as a partial download of the same
                        // version, and its length becomes the resume offset.
                        if (!saveFile.exists()) {
                            bytesStart = 0;
                        } else {
                            bytesStart = saveFile.length();
                        }
                        bytesSoFar = bytesStart;
                        finalStatus = 491;
                        requestMimeType = APP_DEFAULT_MIME_TYPE;
                        dataBuffer = new byte[BUFFER_SIZE];

                        PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                        // A partial wake lock keeps the CPU running while the screen is off. It is
                        // released only at the end of the finally block.
                        wakeLock.acquire();

                        client = AndroidHttpClient.newInstance(USER_AGENT, ctx);
                        client.disableCurlLogging();
                        // When the known size is already on disk, no request is made and the file
                        // is only verified.
                        if (totalBytes > 0 && bytesStart >= totalBytes) {
                            // file already complete, only verify it
                            finalStatus = checkDownloadFile(ctx, saveFile);
                        } else {
                            if (handleHttpRequest(ctx, cost, 1024 * 16, downloadPath, client)) {
                                finalStatus = checkDownloadFile(ctx, saveFile);
                            } else {
                                LogUtil.d(TAG, "download failed for :" + downloadUrl);
                            }
                        }
                    } else {
                        LogUtil.d(TAG, "No File for download [" + packageName + "#" + versionCode + "] for:"
                                + downloadUrl);
                    }
                } else {
                    LogUtil.d(TAG, "saveDir is null");
                }
            } catch (Exception e) {
                LogUtil.e(e);
                finalStatus = 491;
            } finally {
                safeCloseAndroidHttpClient(client);
                // The length on disk is read again here, not taken from bytesSoFar, so a file that
                // is complete even though a later step failed still counts.
                long soFar = saveFile == null ? 0 : saveFile.length();
                // Any non-200 code becomes 200 once the file reaches the expected size. For
                // example, a 415 from a server that answered 200 to a range request becomes
                // success if the file is full; handleDownloadResult still checks the package.
                if (finalStatus > 200 && this.totalBytes > 0 && soFar >= this.totalBytes) {
                    finalStatus = 200;
                }
                boolean success = handleDownloadResult(ctx, downloadPath, finalStatus, soFar);

                // Source 3 reports through SelfUpdateNotifier notifications, not the listener. For
                // that source handleDownloadResult also skips installing.
                if (opSource == 3) {
                    if(success){
                        SelfUpdateNotifier.notifyNewVerDownloadedOnBg(upgradeInfo);
                    } else {
                        SelfUpdateNotifier.notifyNewVersionComing(upgradeInfo);
                    }
                } else {
                    notifyDownloadResult(success);
                }
                safeReleaseWakeLock(wakeLock);
            }
            V5TraceEx.INSTANCE.performanceEventC(
                    "__UPDPRO__"
                    , resolveSource()
                    , "End_dl"
                    , null
                    , opSource == 4 ? "Update_version" : "Xpress_install"
                    , null
                    , (finalStatus == 200 ? "1" : "0"), packageName, null, null, null, String.valueOf(meteorTime), null);
            isDownloading = false;
        }

        /**
         * Source 3 downloads only continue over Wi-Fi; every other source accepts any network. A
         * failure here leaves finalStatus unchanged.
         */
        private boolean checkNetworkOk(Context ctx) {
            return opSource != 3
                    || NetworksUtil.isWIFIConnected(ctx);
        }

        private void notifyDownloadProgress(long progress, long total) {
            ProgressListener progressListener = progressListenerRef.get();
            if (progressListener != null) {
                progressListener.onProgress(progress, total);
            }
        }

        private void notifyDownloadResult(boolean result) {
            ProgressListener progressListener = progressListenerRef.get();
            if (progressListener != null) {
                progressListener.onResult(result);
            }
        }

        /**
         * Returns true when the body was fully read, or when a branch ends without an error code.
         * Each loop pass sends a new GET from the current bytesSoFar, so at most three requests
         * are made across redirects.
         */
        private boolean handleHttpRequest(Context ctx, long time, int minBytes, String downloadPath,
                AndroidHttpClient client) {
            String requestUri = downloadUrl;
            int maxRedirects = 3;
            // Sends the current progress once before any data arrives, so a listener sees the
            // resume position even when the request fails.
            notifyDownloadProgress(bytesSoFar, totalBytes); // broadcast at least once.
            for (int redirects = 0; redirects < maxRedirects; redirects++) {
                HttpGet request = createHttpRequest(requestUri, bytesSoFar, referer);

                HttpResponse response = executeHttpRequest(ctx, client, request);
                if (null == response) {
                    return false;
                }

                // Checked after the response arrives, so a Wi-Fi-only download stops before any
                // body bytes are read.
                if (!checkNetworkOk(ctx)) {
                    return false;
                }

                int statusCode = response.getStatusLine().getStatusCode();
                if (isRedirectStatusCode(statusCode)) {
                    Header headerLocation = response.getFirstHeader("Location");
                    if (headerLocation != null) {
                        requestUri = headerLocation.getValue();
                        // The old request is aborted before the next pass so its connection is not
                        // left open while the new URL is fetched.
                        request.abort();
                    } else {
                        finalStatus = 495;
                        request.abort();
                        return false;
                    }
                } else {
                    if (!checkStatusCode(request, statusCode)) {
                        return false;
                    }

                    // Returns Boolean.TRUE or FALSE to end the download now; null means the body
                    // was read to the full size, and the loop breaks to return true.
                    Boolean ret = handleHttpDataAndCode(ctx, time, minBytes, downloadPath, requestUri, request,
                            response);
                    if (ret != null) {
                        return ret;
                    }

                    break;
                }

            }
            return true;
        }

        /**
         * Checks the content type and length, records the download info, then streams the body
         * into the file. Return values are null when complete, true when nothing is left to read,
         * and false on any failure with finalStatus set.
         */
        private Boolean handleHttpDataAndCode(Context ctx, long time, int minBytes, String downloadPath,
                String requestUri, HttpGet request, HttpResponse response) {
            String mimeType = sanitizeMimeType(getHttpHeader(response, "Content-Type", null));
            String transferEncoding = getHttpHeader(response, "Transfer-Encoding", null);
            long length = -1;
            // After this call the variable holds the Content-Length value, or null when the
            // response had a Transfer-Encoding header.
            transferEncoding = getHeaderContentLength(transferEncoding, response);
            // requestMimeType is always set to the APK type in run(), so a response with any other
            // type (parameters and case ignored) fails with 406.
            if (!TextUtils.isEmpty(requestMimeType)) {
                if (!requestMimeType.equalsIgnoreCase(mimeType)) {
                    finalStatus = 406;
                    request.abort();
                    return false;
                }
            }

            if (!TextUtils.isEmpty(transferEncoding)) {
                length = JavaTypeUtils.convertInteger(transferEncoding);
            }

            // The size from the upgrade info wins; the header length is used only when no size was
            // given.
            if (totalBytes <= 0) {
                totalBytes = length;
            }

            // A resumed file that already holds totalBytes needs no more data. If no size was
            // known and there was no length header, totalBytes is -1 and this branch is also
            // taken.
            if (bytesSoFar >= totalBytes) {
                // nothing left to download
                finalStatus = 415;
                request.abort();
                return true;
            }

            LogUtil.i(TAG, "download file from [" + bytesSoFar + "], length=[" + totalBytes + "] for :" + requestUri);
            // Saved before any body bytes are written, so a later run's clearOldVersionFile can
            // find this file even if this attempt dies partway.
            saveDownloadInfo(versionCode, totalBytes, downloadPath);

            InputStream stream = getEntityStream(ctx, request, response);
            if (stream == null) {
                LogUtil.d(TAG, "fail to getEntityStream: " + requestUri);
                finalStatus = 495;
                return false;
            }

            FileOutputStream downloadOutstream = openStreamForDownload(ctx, downloadPath);
            if (downloadOutstream == null) {
                LogUtil.d(TAG, "fail to openStreamForDownload: " + downloadPath);
                finalStatus = 492;
                request.abort();
                return false;
            }

            boolean ret = handleReadData(ctx, stream, totalBytes, minBytes, request, downloadOutstream);

            // The file is synced to disk before it is closed, so the length that checkDownloadFile
            // and run() read afterwards matches the bytes written.
            try { // must sync fd first then close
                downloadOutstream.getFD().sync();
                downloadOutstream.close();
            } catch (Exception e) {
                LogUtil.e(e);
            }

            if (!ret) {
                LogUtil.d(TAG, "fail to handleReadData [" + bytesSoFar + "/" + totalBytes + "] for " + requestUri);
                return false;
            }
            // The stream ended early without an error, for example after 12 MB of an expected 20
            // MB.
            if (bytesSoFar < totalBytes) {
                LogUtil.d(TAG, "download break @[" + bytesSoFar + "/" + totalBytes + "] for :" + requestUri);
                finalStatus = 496;
                return false;
            }
            return null;
        }

        /**
         * Turns each exception into a finalStatus code and returns null. IOException gives 191
         * with no network and 495 otherwise, through checkNetwork.
         */
        private HttpResponse executeHttpRequest(Context ctx, AndroidHttpClient client, HttpGet request) {
            try {
                return client.execute(request);
            } catch (IllegalArgumentException e) {
                LogUtil.e(e);
                finalStatus = 400;
                request.abort();
                return null;
            } catch (IOException e) {
                LogUtil.e(e);
                finalStatus = checkNetwork(ctx);
                request.abort();
                return null;
            } catch (Exception ex) {
                LogUtil.e(ex);
                finalStatus = 496;
                request.abort();
                return null;
            }
        }

        private InputStream getEntityStream(Context ctx, HttpGet request, HttpResponse response) {
            try {
                InputStream stream = response.getEntity().getContent();
                if (null == stream) {
                    finalStatus = 495;
                    request.abort();
                    return null;
                }
                return stream;
            } catch (IOException e) {
                LogUtil.e(e);
                finalStatus = checkNetwork(ctx);
                request.abort();
                return null;
            }
        }

        /**
         * Full length alone is not enough: the file must also pass Tool.isApkFileOK, and both
         * failure cases return 495.
         */
        private int checkDownloadFile(Context ctx, File file) {
            long checkBytes = file.length();
            if (checkBytes >= totalBytes) {
                String path = file.getAbsolutePath();
                if (Tool.isApkFileOK(ctx, path)) {
                    return 200;
                } else {
                    LogUtil.d(TAG, "the apk file is invalid: " + path);
                    return 495;
                }
            } else {
                LogUtil.d(TAG, "file not completed[" + checkBytes + "/" + bytesSoFar + "/" + this.totalBytes + "] ");
                return 495;
            }
        }

        /**
         * The order matters: 503 and the 308/401 codes are mapped first, and only then is the
         * status matched against the resume state.
         */
        private boolean checkStatusCode(HttpGet request, int statusCode) {
            if (null == request) {
                return false;
            }

            if (statusCode == 503) {
                finalStatus = 193;
                request.abort();
                return false;
            } else if (isStatusCodeExpiredClientId(statusCode)) {
                finalStatus = 308;
                request.abort();
                return false;
            }
            // With a Range request only 206 is accepted. A plain 200 means the server sent the
            // whole file again; appending it would corrupt the file, so it gets 415.
            if (bytesSoFar > 0 && statusCode != 206) {
                if (statusCode == 200) {
                    finalStatus = 415;
                } else {
                    finalStatus = 494;
                }
                request.abort();
                return false;
            } else if (bytesSoFar <= 0 && statusCode != 200) {
                // A 4xx or 5xx code becomes finalStatus as it is. Other 3xx codes, the ones that
                // are not redirects, become 493.
                if (isStatusCodeEqualGreatAndLess(statusCode, 400, 600)) {
                    finalStatus = statusCode;
                } else if (isStatusCodeEqualGreatAndLess(statusCode, 300, 400)) {
                    finalStatus = 493;
                } else {
                    finalStatus = 494;
                }
                request.abort();
                return false;
            }
            return true;
        }

        /**
         * Reads in batches until read() returns -1, writing each batch and sending progress after
         * it. Returns false on a read or write error, or when the stream ends before length bytes.
         */
        private boolean handleReadData(Context ctx, InputStream stream, long length, int minBytes, HttpGet request,
                FileOutputStream outputStream) {
            int read;
            do {
                read = -1;
                int maxRead = dataBuffer.length;
                long readSize = 0;
                // Keeps filling the same buffer until less than minBytes of room is left. With
                // 32768 bytes and minBytes 16384, reads of 10000 and 8000 leave 14768 free, so
                // 18000 bytes go out in one write.
                while (maxRead >= minBytes) {
                    try {
                        if ((read = stream.read(dataBuffer, (int)readSize, maxRead)) <= 0) {
                            break;
                        }
                        readSize += read;
                        maxRead -= read;
                    } catch (IOException e) {
                        LogUtil.e(e);
                        finalStatus = checkNetwork(ctx);
                        request.abort();
                        return false;
                    }
                }

                if (!handleWriteData((int)readSize, request, dataBuffer, outputStream)) {
                    return false;
                }

                notifyDownloadProgress(bytesSoFar, totalBytes);

            } while (read != -1);

            // A short stream is blamed on the network when none is available (191); otherwise it
            // is treated as a closed socket (495).
            if (bytesSoFar < length) {
                if (!NetworksUtil.isNetworkAvailable(ctx)) {
                    finalStatus = 191;
                } else {
                    LogUtil.d(TAG, "invalid closed socket for " + downloadUrl);
                    finalStatus = 495;
                }
                request.abort();
                return false;
            }
            return true;
        }

        /**
         * bytesSoFar grows only after a successful write and flush, so it never counts bytes that
         * failed to reach the file.
         */
        private boolean handleWriteData(int readSize, HttpGet request, byte readBuffer[], FileOutputStream outputStream) {
            if (readSize > 0) {
                try {
                    outputStream.write(readBuffer, 0, readSize);
                    outputStream.flush();
                    bytesSoFar += readSize;
                } catch (IOException e) {
                    LogUtil.e(e);
                    finalStatus = 492;
                    request.abort();
                    return false;
                }
            }
            return true;
        }

        /**
         * On 200 the APK must match the expected package and version; a mismatch is deleted. A
         * non-200 file that is at full size is also deleted, so it is not resumed, while a shorter
         * partial file is kept for the next attempt.
         */
        private boolean handleDownloadResult(Context ctx, String apkPath, int ret, long fileSize) {
            LogUtil.i(TAG, "handleDownloadResult:" + ret + ", fileLength:" + fileSize + ", totalbytes:" + totalBytes);
            if (ret == 200) {
                if (SelfUpdateInstaller.validateApkPackageName(ctx, apkPath, packageName, versionCode)) {
                    if (opSource != 3) {
                        SelfUpdateInstaller.install(ctx, upgradeInfo);
                    }

                    return true;
                } else {
                    LogUtil.d(TAG, "delete invalidate apk file:" + apkPath);
                    Tool.deleteFile(apkPath);
                }
            } else if (fileSize >= this.totalBytes) {
                LogUtil.d(TAG, "delete invalidate apk file:" + apkPath);
                Tool.deleteFile(apkPath);
            }

            return false;
        }
    }

    private SelfUpdateDownloader() {
    }

    /**
     * The flag is set before posting, so callers see a download in progress even while the
     * runnable is still queued.
     */
    static void download(int opSource, SelfUpgradeInfo upgradeInfo, ProgressListener progressListener) {
        isDownloading = true;
        HandlerHelper
            .getUpgradeDownloaderHandler()
            .post(new DownloadRunnable(opSource, upgradeInfo, progressListener));
    }

    /**
     * Trims, lowercases and removes any parameters: " Application/Vnd.Android.Package-Archive;
     * charset=x" becomes "application/vnd.android.package-archive". Null or empty input gives "".
     */
    static String sanitizeMimeType(String type) {
        if (TextUtils.isEmpty(type)) {
            return "";
        }

        type = type.trim().toLowerCase(Locale.ENGLISH);
        int semicolonIndex = type.indexOf(';');
        if (semicolonIndex != -1) {
            type = type.substring(0, semicolonIndex);
        }
        return type;
    }

    /**
     * Returns the URL's host, or null for an empty or placeholder URL; the caller treats an empty
     * host as no URL.
     */
    private static String checkDownloadUrl(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl) || downloadUrl.startsWith(NonURL)) {
            return null;
        }
        Uri uri = Uri.parse(downloadUrl);
        if (uri == null) {
            return null;
        }
        return uri.getHost();
    }

    /**
     * Deletes only the file recorded for a different version. Nothing is deleted when no info is
     * stored, because the default path is null.
     */
    private static void clearOldVersionFile(int newVersion) {
        DownloadInfo info = loadDownloadInfo();
        if (info.versionCode != newVersion) {
            String saveFilePath = info.filePath;
            if (!StringUtils.isEmptyOrNull(saveFilePath)) {
                File saveFile = new File(saveFilePath);
                if (saveFile.exists()) {
                    Tool.deleteFile(saveFilePath);
                }
            }
        }
    }

    /**
     * A positive position asks for the rest of the file: 1048576 gives "bytes=1048576-".
     */
    private static HttpGet createHttpRequest(String url, long position, String referer) {
        HttpGet request = new HttpGet(url);
        if (referer != null) {
            request.addHeader("Referer", referer);
        }

        if (position > 0) {
            request.addHeader("Range", "bytes=" + position + "-");
        }
        return request;
    }

    private static boolean isStatusCodeExpiredClientId(int statusCode) {
        return isStatusCodeEqual(statusCode, 308, 401);
    }

    private static String getHttpHeader(HttpResponse response, String key, String defaultVal) {
        String v = defaultVal;
        Header header = response.getFirstHeader(key);
        if (null != header) {
            v = header.getValue();
        }
        return v;
    }

    /**
     * When a Transfer-Encoding header is present the body length is not fixed, so null is returned
     * even if a Content-Length header exists.
     */
    private static String getHeaderContentLength(String transferEncoding, HttpResponse response) {
        if (transferEncoding == null) {
            return getHttpHeader(response, "Content-Length", null);
        }
        // with a transfer encoding the length is unknown
        return null;
    }

    private static boolean isRedirectStatusCode(int statusCode) {
        return statusCode == 301 || statusCode == 302
                || statusCode == 303 || statusCode == 307;
    }

    private static void safeCloseAndroidHttpClient(AndroidHttpClient client) {
        if (null != client) {
            try {
                client.close();
            } catch (Exception e) {
                LogUtil.w(e);
            }
        }
    }

    private static void safeReleaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    private static boolean isStatusCodeEqual(int statusCode, int code1, int code2) {
        return statusCode == code1 || statusCode == code2;
    }

    private static int checkNetwork(Context ctx) {
        return !NetworksUtil.isNetworkAvailable(ctx) ? 191
                : 495;
    }

    private static boolean isStatusCodeEqualGreatAndLess(int statusCode, int greatCode, int lessCode) {
        return statusCode >= greatCode && statusCode < lessCode;
    }

    /**
     * Returns the "upgrade" folder inside the directory that ExternalStorage gives for the needed
     * free space, or null. A plain file at that name is deleted and replaced by a directory, and
     * the folder is made writable when needed.
     */
    private static File generatetGhostDownloadFilePath(Context ctx, long freeSpace) {
        File saveDir = ExternalStorage.getFilesDir(ctx, freeSpace);
        if (saveDir != null) {
            File downloadSaveDir = new File(saveDir, APP_DOWNLOAD_FOLDER);
            // check if exists as directory or not
            if (!downloadSaveDir.exists()) { // not exists, create
                if (!downloadSaveDir.mkdirs()) {
                    return null;
                }
            } else if (!downloadSaveDir.isDirectory()) { // exists but not
                                                         // directory, delete
                                                         // and recreate
                if (!downloadSaveDir.delete()) {
                    return null;
                }
                if (!downloadSaveDir.mkdir()) {
                    return null;
                }
            }

            if (!downloadSaveDir.exists()) {
                LogUtil.d(TAG,
                        "generatetGhostDownloadFilePath: dir coult not be created or writable: "
                                + downloadSaveDir.getAbsolutePath());
                return null;
            } else {
                if (!downloadSaveDir.canWrite()) {
                    if (!downloadSaveDir.setWritable(true, false)) {
                        return null;
                    }
                }
            }

            LogUtil.i(TAG, "generatetGhostDownloadFilePath as:" + downloadSaveDir.getAbsolutePath());
            return downloadSaveDir;
        }
        return null;
    }

    /**
     * Builds names like "lca_<package>-<versionCode>.apk". The long part is added only when
     * positive; run() passes 0, so it is left out.
     */
    private static String generateDownloadFileName(String packageName, int versionCode, long versionName, String suffix) {
        StringBuilder fileNameBuilder = new StringBuilder();
        String outputfileName = fileNameBuilder.append("lca_").append(packageName).append("-").append(versionCode)
                .toString();
        if (versionName > 0) {
            outputfileName = fileNameBuilder.append("-").append(versionName).toString();
        }
        if (!TextUtils.isEmpty(suffix)) {
            outputfileName = fileNameBuilder.append(".").append(suffix).toString();
        }
        return outputfileName;
    }

    /**
     * For the app's internal files directory the file comes from getFileStreamPath, so it is the
     * same file that openFileOutput later writes. Any exception gives null.
     */
    private static File buildFileForDownload(Context ctx, String path, String fileName) {
        try {
            return ExternalStorage.isInternalFilesDirPath(ctx, path)
                    ? buildInternalFile(ctx, fileName) : new File(path, fileName);
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return null;
    }

    private static File buildInternalFile(Context ctx, String fileName) {
        try {
            return ctx.getFileStreamPath(fileName);
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return new File(fileName);
    }

    /**
     * Opens the file in append mode on both paths, so new bytes follow the resumed offset. The
     * parent directory is created only when it is missing.
     */
    private static FileOutputStream openStreamForDownload(Context ctx, String downloadPath) {
        try {
            if (ExternalStorage.isInternalFilesDirPath(ctx, downloadPath)) {
                return openStreamForInternalFile(ctx, downloadPath, Context.MODE_WORLD_READABLE | Context.MODE_APPEND);
            } else {
                File file = new File(downloadPath);
                File path = file.getParentFile();
                if (!path.exists()) {
                    if (!path.mkdirs()) {
                        return null;
                    }

                    if (!path.exists()) {
                        LogUtil.d(TAG,
                                "openStreamForDownload: dir coult not be created or writable: "
                                        + path.getAbsolutePath());
                        return null;
                    } else {
                        if (!path.canWrite()) {
                            if (!path.setWritable(true, false)) {
                                return null;
                            }
                        }
                    }
                }
                return new FileOutputStream(file, true);
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return null;
    }

    /**
     * Only the base name is passed, because Context.openFileOutput rejects names that contain a
     * path separator.
     */
    private static FileOutputStream openStreamForInternalFile(Context ctx, String downloadPath, int mode) {
        try {
            downloadPath = new File(downloadPath).getName();
            return ctx.openFileOutput(downloadPath, mode);
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return null;
    }

    /**
     * A stored value that splits into a count other than three, for example a path containing
     * "::", is ignored. A non-numeric version or size field throws NumberFormatException.
     */
    static DownloadInfo loadDownloadInfo() {
        DownloadInfo info = new DownloadInfo();
        String value = SettingTools.readString(KEY_UPGRADE_FILE_INFO, "");
        if (!StringUtils.isEmptyOrNull(value)) {
            String[] array = value.split(DOWNLOADINFO_SPLITTER);
            if (array.length == 3) {
                info.versionCode = Integer.valueOf(array[0]);
                info.totalSize = Long.valueOf(array[1]);
                info.filePath = array[2];
            }
        }
        return info;
    }

    /**
     * Writes the three values joined by "::"; a later save replaces the earlier one, so only the
     * most recent download is remembered.
     */
    private static void saveDownloadInfo(int newVersion, long totalSize, String downLoadPath) {
        StringBuilder builder = new StringBuilder();
        builder.append(newVersion).append(DOWNLOADINFO_SPLITTER).append(totalSize)
                .append(DOWNLOADINFO_SPLITTER).append(downLoadPath);
        SettingTools.saveString(KEY_UPGRADE_FILE_INFO, builder.toString());
    }
}
