/* Stand-in for the self-update SDK (SUS; not served by any registry): runs the download of the download screen with DownloadThread and shows its progress in the
 * screen's first row. */
package com.lenovo.lps.sus.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class DownloadStarter {
    public static void startDownload(Context context, final DownloadProgressAdapter adapter, String downloadPath,
                                     String fileName, String downloadUrl, long fileSize) {
        final Handler main = new Handler(Looper.getMainLooper());
        final DownloadProgressItem item = (DownloadProgressItem) adapter.getItem(0);
        File dir = downloadPath != null ? new File(downloadPath) : context.getFilesDir();
        dir.mkdirs();
        DownloadThread thread = new DownloadThread(context.getApplicationContext(), 0, "SUS", downloadUrl, fileSize,
                dir, fileName, null, new DownloadListener2() {
            @Override
            public void onDownloadProgress(long downloadedBytes, long total, String downloadType) {
                final int percent = total > 0 ? (int) (downloadedBytes * 100 / total) : 0;
                main.post(() -> {
                    item.progress = percent;
                    adapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onDownloadSuccess(final String filePath, int failCount, long elapsedTime, long readBytes,
                                          String downloadType, long startFileSize) {
                main.post(() -> {
                    item.state = 2;
                    item.progress = 100;
                    item.filePath = filePath;
                    adapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onDownloadFailed(boolean cancelled) {
                main.post(() -> {
                    item.state = 3;
                    adapter.notifyDataSetChanged();
                });
            }
        });
        thread.start();
    }
}
