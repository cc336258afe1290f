/*
 * Receives parsed backup entities and, for each AppInfo, installs the matching APK from the backup
 * folder through AppInstallerProxy, one app at a time. The APK is looked up by package name, and
 * an app whose file is missing is skipped. Entities of other types and the begin and end
 * notifications are ignored.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.app;

import android.content.Context;
import android.os.Handler;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntityParseredHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;

import java.io.File;

public class InstallAppHandler implements IEntityParseredHandler{

	public final static int INSTALL_FINISH=501;

	private Context mContext;
	private String mAppFolderPath;
	private Handler mUiHander;
	private Object mLock=new Object();

	private boolean installFinish=false;

	public InstallAppHandler(Context mContext, String bakFilePath,Handler hander) {
		super();
		this.mContext = mContext;
		this.mAppFolderPath = bakFilePath;
		this.mUiHander=hander;
	}

	@Override
	public void onEntityParsed(IEntity entity) {
		if(mContext==null)
			return;
		if(entity instanceof AppInfo){
			final AppInfo appInfo = (AppInfo) entity;
			if(appInfo!=null){
				mContext.getPackageManager();
				String apkPath = generateApkFilePath(appInfo);
				File apkFile=new File(apkPath);
				if (apkFile.exists()) {
					// The installer returns once the install has ended, which is what the wait
					// below is for.
					new AppInstallerProxy().slientInstallApk(mContext, apkFile);
					installFinish = true;
					waitForResult();
				}
			}
		}
	}

	/**
	 * Blocks on mLock until installFinish is true, then resets it to false so the next app starts
	 * from a cleared flag. An interrupt ends the wait early and restores the thread's interrupt
	 * status.
	 */
	public void waitForResult(){
		try {
			synchronized (mLock) {
				while (!installFinish) {
					mLock.wait();
				}
				installFinish = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

	}
	private String generateApkFilePath(AppInfo appInfo){
		String result = "";
		if (appInfo!=null) {
			String string = appInfo.getPkgName();
			if (string!=null) {
				result = string;
			}
			StringBuilder stringBuilder = new StringBuilder(mAppFolderPath);
			if (!mAppFolderPath.endsWith("/")) {
				stringBuilder.append("/");
			}
			// Example: folder "/sdcard/bak" and package "com.a.b" give "/sdcard/bak/com.a.b.apk".
			// A trailing slash on the folder is not doubled, and a null package name gives
			// "/sdcard/bak/.apk".
			result = stringBuilder.toString()+result+ ".apk";
		}
		return result;
	}

	@Override
	public void onEntityBegin(BackupEntity.EntityType entityType) {
	}

	@Override
	public void onEntityEnd(BackupEntity.EntityType entityType) {

	}

}
