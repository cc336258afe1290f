/*
 * Backs up a list of apps to SD card. It writes a JSON request, metadata and the app packages
 * through one writer keyed by the backup time and app count. start runs the backup, then always
 * sends the finish event and an analytics record, and removes the written files when the result is
 * non-zero. Cancelling is checked during the package copy and also deletes the files on a separate
 * thread.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.protocol.AppBackupRequest;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileWriterV2;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class AppSDcardBackupTask extends AppTaskAdapter {

    private long time;
    /**
     * Stays 0 when the list is null; it is used with time to find the files to delete.
     */
    private int count;

    private AppPackageFileWriterV2 writer = new AppPackageFileWriterV2(MODE_NAME, DFT_EXPORT_FORMAT);

    public AppSDcardBackupTask(Context context, long timeMillis, List<AppInfo> addInfos) {
        super(context, addInfos);
        this.time = timeMillis;
        if(addInfos != null)
        count = addInfos.size();
    }

    @Override
    public int start() {
        try {
            startTime = System.currentTimeMillis();
            setProgressStatus(1);
            startAppSDCardBackup();

        } finally {

            notifyFinish();

            reaperRecord("SAPB");
            if (result != 0) {
                try {
                    writer.deleteFile(time,count);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

        }
        if (isCancelled())
            result = 1;
        return result;
    }

    private void startAppSDCardBackup() {

        AppBackupRequest requestBody = new AppBackupRequest();
        setProgressStatus(STATUS_ONGOING_BACKUP_DOING);

        List<AppInfo> localApps = Devices.localAppList(context, false);
        // With no installed apps found on the device, the task ends with result 110 before
        // anything is written.
        if (localApps.size() < 1) {
            result = 110;
            return;
        }
        try {
            for (int i = 0; i < appInfos.size(); i++) {
                AppInfo appInfo = appInfos.get(i);

                requestBody.addApp(appInfo);
            }
            // Metadata and the JSON list are written before the packages are copied, so an error
            // here leaves no package files.
            writeMetaInfo(requestBody);
            writer.writeToFile(requestBody, 1, time, appInfos.size(), true);
            writer.copyToFile(appInfos, time, new AppPackageFileWriterV2.ProgressListener() {

                @Override
                public void onUpdate(int progress) throws Exception {
                    if (isCancelled()) {
                        // Cancelling is raised as an exception out of the copy loop and mapped to
                        // result 1 below.
                        throw new PendingIntent.CanceledException();
                    }
                    notifyProgress(progress);
                }
            });
            requestBody.clearData();

        } catch (PendingIntent.CanceledException e) {
            result = 1;
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            result = 2;
        } catch (JSONException e) {
            e.printStackTrace();
            result = 2;
        } catch (IOException e) {
            e.printStackTrace();
            result = 7;
        } catch (Exception e) {
            e.printStackTrace();
            result = 2;
        }

    }

    private void writeMetaInfo(AppBackupRequest requestBody) throws JSONException, IOException {
        // The same count, time and category go into the JSON root and the separate metadata.
        requestBody.putNumberToJSONroot(appInfos.size());
        requestBody.putTimeToJSONroot(time);
        requestBody.putCatogaryToJSONroot("app");

        writer.writeMetaData(time, appInfos.size(), "app");

    }

    @Override
    protected void addOtherFinishParam(Bundle bundle) {
        // Reports the full requested list size, not a count of packages actually copied.
        bundle.putInt("countOfAdd", appInfos.size());
        bundle.putLong("costTime", System.currentTimeMillis() - startTime);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Deleting on a new thread keeps cancel from blocking the caller.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    writer.deleteFile(time,count);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

}
