/*
 * Restores apps from the cloud, reusing the backup task's constructor, listener adapter and
 * bookkeeping. For each item it decides whether the apk must be downloaded, downloads it and
 * installs it silently, then downloads the app data. It then records the app in the regain
 * database and marks the item installed. proccess sets isDownApp for the current item, and
 * factoryCreate, factoryCreateData and getTransferSize read it afterwards. Because start calls
 * getTransferSize right after proccess, the size matches the item just handled. The execute field
 * tracks whichever executor is running so that cancel can stop it.
 */
package com.lenovo.leos.cloud.sync.app.data.task.biz;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.app.installer.LeSyncSlientAppInstaller;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.InstalledSuccessAppNameUtil;
import com.lenovo.leos.cloud.sync.app.utils.RegainAppDBUtil;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.app.utils.Devices;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class AppdataRegainTask extends AppdataBackupTask {
	/**
	 * Separate from the parent's private field of the same name; cancel stops this one and
	 * super.cancel then checks the parent's.
	 */
	private AsyncTaskExecuter.NetworkExecute execute;
	private AppInstallerProxy installer;
	private RestoredAppInfo restoredAppInfo;
	private RegainAppDBUtil regainAppDBUtil;
	/**
	 * Set for each item by isDownloadApp; it decides whether the apk executor runs and whether the
	 * apk size counts toward the flow.
	 */
	private boolean isDownApp;
	private static final String TAG = "AppdataRegainTask";

	public AppdataRegainTask(Context context, List<ListItem> app) {
		super(context, app);
		isDownApp = false;
		installer = new AppInstallerProxy();
		regainAppDBUtil = RegainAppDBUtil.getInstance(context);
	}

	/**
	 * Runs in two stages, apk then data, and the data stage runs only while result is still 1.
	 */
	@Override
	public boolean proccess(ListItem e, String id, int i) throws Exception {
		if (isCancelled()) {
			throw new HttpCancelException();
		}
		AppBackupService.getInstance(getContext()).deleteDataFile(e.getPackageName());
		// The space check uses the apk size, not the data size.
		long maxSize = e.getSize();
		if (!Devices.hasEnoughSpace(maxSize)) {
			throw new AsyncTaskExecuter.NoneEnoughException();
		}
		// May uninstall a newer local version as a side effect, before anything is downloaded.
		isDownApp = isDownloadApp(e);
		// 1 means the apk is in place and the data can be restored
		int result = 1;
		AppResult appResult;
		File apkFile = null;
		if (isDownApp) {
			execute = factoryCreate(e);
			appResult = (AppResult) execute.execute(getContext());
			if (HttpResult.isSuccessful(appResult)) {
				apkFile = appResult.getDownloadFile();
				// The installer's return code replaces result, so any code other than 1 skips the
				// data download.
				result = installer.slientInstallApk(getContext(), apkFile);
				Log.d(TAG, "installer code:"+result);
			} else {
				// A 401 from the apk download ends the batch as an authorization failure; any
				// other download failure sets result to 2 so the data stage is skipped.
				if (appResult.getResult() == 401) {
					AppLayoutUtils.setProgressing(e, OperateStatus.ERROR);
					throw new STAuthorizationException();
				}
				result = 2;
			}
		}

		boolean isSuc;
		// When the same version is already installed, no apk is downloaded and result stays 1, so
		// the data goes straight to the installed app.
		if (result == 1) {
			execute = factoryCreateData(e);
			appResult = (AppResult) execute.execute(getContext());
			isSuc = HttpResult.isSuccessful(appResult);
			// Records the restore whether or not the data download succeeded; apkFile is null when
			// no apk was downloaded.
			addInstalledApkInfo(apkFile, e);
		} else {
			isSuc = false;
			// A fresh AppResult coded 6 is used, so a failed install or download never matches 401
			// or 2 below. For example, a download failure with code 500 sets result to 2, the item
			// is only marked ERROR, and proccess returns false.
			appResult = new AppResult();
			appResult.setResult(6);
		}
		if (isSuc) {
			InstalledSuccessAppNameUtil.addName(e.getName());
			AppLayoutUtils.setInstalled(e);
		} else {
			// Only data-download codes reach these checks: 401 and 2 stop the batch exactly as in
			// the backup task.
			if (appResult.getResult() == 401) {
				AppLayoutUtils.setProgressing(e, OperateStatus.ERROR);
				throw new STAuthorizationException();
			} else if (appResult.getResult() == 2) {
				AppLayoutUtils.setProgressing(e, OperateStatus.ERROR);
				throw new AsyncTaskExecuter.NoneEnoughException();
			}
			AppLayoutUtils.setProgressing(e, OperateStatus.ERROR);
		}

		return isSuc;
	}

	/**
	 * Checks whether the apk has to be downloaded.
	 * note: if the installed version is newer than the cloud one, the installed application is uninstalled first.
	 * If the same version is installed, no download is needed.
	 */
	private boolean isDownloadApp(ListItem cloudApp) throws IOException {
		String packageName = cloudApp.getPackageName();
		// A null result means the app is not installed, which falls through to returning true.
		LocalAppInfo localApp = Devices.tryToLoad(mContext, packageName);
		if (localApp != null) {
			if (localApp.getVersionCode() > cloudApp.getVersionCode()) {
				LeSyncSlientAppInstaller installer = new LeSyncSlientAppInstaller(mContext);
				// If the silent uninstall fails, BackupUtils.unInstall is tried; its outcome is
				// not checked, and true is returned either way.
				boolean processSuc = installer.unInstatll(packageName);
				if (!processSuc) {
					BackupUtils bu = new BackupUtils(mContext);
					bu.unInstall(packageName);
				}
				return true;
			} else if (localApp.getVersionCode() == cloudApp.getVersionCode()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void cancel() {
		if (execute != null) {
			execute.cancel();
		}
		super.cancel();
	}

	/**
	 * The isDownApp flag for the current item is passed to the executor, so this must run after
	 * isDownloadApp.
	 */
	@Override
	protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(ListItem item) {
		CloudAppInfo serverApp = (CloudAppInfo) item;
		AsyncTaskExecuter.AppDownloadExecute downloadExecute = new AsyncTaskExecuter.AppDownloadExecute(serverApp, isDownApp);
		downloadExecute.setListener(new SurroundListenerAdapter(item));
		return downloadExecute;
	}

	/**
	 * Uses the same kind of listener adapter as the apk executor, so both stages report progress
	 * under the same item id.
	 */
	protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreateData(ListItem item) {
		CloudAppInfo serverApp = (CloudAppInfo) item;
		AsyncTaskExecuter.AppdataDownloadExecute downloadExecute = new AsyncTaskExecuter.AppdataDownloadExecute(serverApp, isDownApp);
		downloadExecute.setListener(new SurroundListenerAdapter(item));
		return downloadExecute;
	}

	@Override
	public boolean isRealFlow(ListItem e) {
		return true;
	}

	/**
	 * Data size plus apk size when the apk was downloaded: with 5 MB of data and a 20 MB apk this
	 * gives 25 MB, or 5 MB if the same version was installed.
	 */
	@Override
	public long getTransferSize(ListItem item) {
		CloudAppInfo cloudInfo = (CloudAppInfo) item;
		long flow = cloudInfo.getAppDataSize();
		if (isDownApp)
			flow += item.getSize();
		return flow;
	}

	// record the restored app in the regain database.
	private void addInstalledApkInfo(final File apkFile, ListItem appInfo) {
		// The field is overwritten on every call; only the database keeps earlier records.
		restoredAppInfo = new RestoredAppInfo();
		final String filePath = apkFile != null ? apkFile.getPath() : null;
		restoredAppInfo.setPacageName(appInfo.getPackageName());
		restoredAppInfo.setVersionCode(appInfo.getVersionCode());
		restoredAppInfo.setApkPath(filePath);
		restoredAppInfo.setAppName(appInfo.getName());
		// Restore time in milliseconds since the epoch.
		restoredAppInfo.setRestoredTime(new Date().getTime());
		regainAppDBUtil.addRestoredAppInfo(restoredAppInfo);

	}

}
