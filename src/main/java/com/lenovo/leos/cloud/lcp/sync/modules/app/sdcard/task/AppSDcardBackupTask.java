/*
 * Backs up every locally installed app to SD card storage through AppPackageFileWriterV2. The app
 * list is loaded once in the constructor. The creation time is the key that ties together the
 * metadata, the package file and any later deletion. startTask writes the JSON app list and
 * metadata, then copies the packages with progress callbacks, and removes the output on a non-zero
 * result or on cancel.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.sdcard.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.app.loader.AppInfoLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.app.sdcard.protocol.AppBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileWriterV2;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class AppSDcardBackupTask extends AppSDCardTask {
	private static final String APP_BACKUP_FILE_FULL_PATH = "APPBackupFileFullPath";
	private AppPackageFileWriterV2 writer = new AppPackageFileWriterV2(MODE_NAME, DFT_EXPORT_FORMAT);
	private String fileFullPath;
	private long time = System.currentTimeMillis();
	private int count;

	public AppSDcardBackupTask(Context ctx) {
		super(TaskID.BackupTaskID.APP, ctx);
		appInfos = AppInfoLoader.localAppInfos(ctx);
		if(appInfos != null){
			count = appInfos.size();
		}
	}

	@Override
	protected void startTask() throws IOException, BusinessException {
		super.startTask();
		try {
			setProgressStep(1);
			startAppSDCardBackup();
		} finally {
			notifyFinish();
			// Any non-zero result, such as 110 for no apps, removes the partly written backup
			// after listeners have been told the task finished.
			if (result != 0) {
				try {
					writer.deleteFile(mContext, time, count);
				} catch (FileNotFoundException e) {
					Log.w(TAG, e.getMessage());
				}
			}
		}
	}

	private void startAppSDCardBackup() throws IOException {
		setProgressStep(STATUS_PROGRESS);
		// 准备需要备份的数据
		AppBackupRequest requestBody = new AppBackupRequest();
		// Checks a fresh list of local apps, not appInfos, before anything is written.
		if (AppInfoLoader.localAppList(mContext, false).size() < 1) {
			result = 110;
			return;
		}
        // Without a resolver, fileFullPath stays null and the writer receives null as its path.
        resovleBackupFilePath();
		for (int i = 0; i < appInfos.size(); i++) {
            requestBody.addApp(appInfos.get(i));
		}

		writeMetaInfo(requestBody);
		writer.writeToFile(mContext, requestBody, 1, time, appInfos.size(),
				true, fileFullPath);
		
		writer.copyToFile(mContext, appInfos, time, new AppPackageFileWriterV2.ProgressListener() {
			@Override
			public void onUpdate(int progress) throws BusinessException {
				// Cancellation is noticed only at progress updates, where the thrown exception
				// aborts the copy.
				if (isCancelled()) {
					throw new UserCancelException();
				}
				notifyProgress(progress);
			}

			@Override
			public void onAppUpdate(int current) {
				// Holds the writer's count of apps copied so far, which getParams reports as
				// result_add.
				countOfAdd = current;
			}
		}, fileFullPath);
		requestBody.clearData();
	}

    private void resovleBackupFilePath() {
        if(problemResolver != null) {
            fileFullPath = (String) problemResolver.resolve(APP_BACKUP_FILE_FULL_PATH, null);
        }
    }

    private void writeMetaInfo(AppBackupRequest requestBody) throws IOException {
        try {
            requestBody.putNumberToJSONroot(appInfos.size());
            requestBody.putTimeToJSONroot(time);
            requestBody.putCatogaryToJSONroot(APP_DIR);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        writer.writeMetaData(mContext, time, appInfos.size(), APP_DIR);
    }

    @Override
	public void cancel() {
		super.cancel();
		// Deletion runs on its own thread, so cancel returns without waiting for the file removal.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					writer.deleteFile(mContext, time, count);
				} catch (FileNotFoundException e) {
					Log.w(TAG, e.getMessage());
				}
			}
		}).start();
	}
}
