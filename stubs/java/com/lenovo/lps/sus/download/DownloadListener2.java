/* Stand-in for the self-update SDK (SUS; not served by any registry): what DownloadThread reports to. */
package com.lenovo.lps.sus.download;

public interface DownloadListener2 {
    void onDownloadProgress(long downloadedBytes, long fileSize, String downloadType);

    void onDownloadSuccess(String filePath, int failCount, long elapsedTime, long readBytes,
                           String downloadType, long startFileSize);

    void onDownloadFailed(boolean needRetry);
}
