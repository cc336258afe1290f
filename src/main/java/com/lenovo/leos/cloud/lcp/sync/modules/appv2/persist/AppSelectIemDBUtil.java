/*
 * Keeps one app selection in the app_select_item table through a single shared AppSelectItemDao.
 * The two add...AndDeleteOld methods replace the whole table with a new list, turning each
 * LocalAppInfo or CloudAppInfo into an AppSelectItem row. getAll turns the rows back into local or
 * cloud app objects. Every public method catches and logs its own exceptions with LogUtil.w, so
 * callers get false, an empty or partial list, or a silent no-op instead of an error.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.persist;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.Version;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.List;

public class AppSelectIemDBUtil {
	private Context context;
	private AppSelectItemDao appTaskInfoDao;

	/**
	 * Created once when the class is initialised; the instance and its dao keep the context
	 * ContextUtil returns at that moment.
	 */
	private static final AppSelectIemDBUtil single = new AppSelectIemDBUtil();

	private AppSelectIemDBUtil() {
		context = ContextUtil.getContext();
		appTaskInfoDao = new AppSelectItemDao(context);
	}

	public static AppSelectIemDBUtil getInstance() {
		return single;
	}
	
	/**
	 * Judges the whole table from its first row alone: true when that row has a positive dataSize,
	 * false for an empty table or on any error.
	 */
	public boolean isAppDataTask(){
		try {
			AppSelectItem info = appTaskInfoDao.queryByFirst();
			if(info!=null) {
				return info.dataSize > 0;
			}
		}catch(Exception e) {
			LogUtil.w(e);
		}
		return false;
	}

	public void remove(String packageName) {
		try {
			appTaskInfoDao.delete(packageName);
		}catch(Exception e) {
			LogUtil.w(e);
		}
	}

	/**
	 * A null or empty list returns at once and leaves the stored rows as they are. deleteAll logs
	 * and swallows its own failure, so the insert still runs after it. If converting any entry
	 * throws, the catch skips the insert after the old rows are already gone.
	 */
	public void addCloudListAndDeleteOld(List<CloudAppInfo> cloudList) {
		if (cloudList!=null && cloudList.size()!=0) {
			try {
				AppSelectIemDBUtil.this.deleteAll();
				List<AppSelectItem> appTaskInfos = new ArrayList<AppSelectItem>();
				for (CloudAppInfo cloudAppInfo : cloudList) {
					appTaskInfos.add(asAppTaskInfo(cloudAppInfo));
				}
				appTaskInfoDao.insert(appTaskInfos);
			}catch(Exception e) {
				LogUtil.w(e);
			}
		}
	}

	/**
	 * Same replace-all steps as the cloud variant, using the local mapping.
	 */
	public void addLocalListAndDeleteOld(List<LocalAppInfo> localList) {
		if (localList!=null && localList.size()!=0) {
			try {
				AppSelectIemDBUtil.this.deleteAll();
				List<AppSelectItem> appTaskInfos = new ArrayList<AppSelectItem>();
				for (LocalAppInfo localAppInfo : localList) {
					appTaskInfos.add(asAppTaskInfo(localAppInfo));
				}

				appTaskInfoDao.insert(appTaskInfos);
			}catch(Exception e) {
				LogUtil.w(e);
			}
		}
	}

	// appType 1 builds local app infos, anything else cloud app infos.
	public List<AppInfo> getAll(int appType) {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		try {
			List<AppSelectItem> appTaskInfos = appTaskInfoDao.queryAll();
			if (appTaskInfos != null && appTaskInfos.size() > 0) {
				for (AppSelectItem appSelectItem : appTaskInfos) {
					// An exception while reading or converting a row ends the loop but keeps the
					// apps built so far, so the result may be partial.
					AppInfo appInfo = appType == 1 ? getLocalAppInfo(appSelectItem) : getCloudApp(appSelectItem); 
					if (appInfo!=null){
						appList.add(appInfo);
					}
				}
			}
		}catch(Exception e) {
			LogUtil.w(e);
		}
		return appList;
	}

	private void deleteAll(){
		try {
			appTaskInfoDao.deleteAll();
		}catch(Exception e) {
			LogUtil.w(e);
		}
	}
	
	/**
	 * Local rows store status, data directories, backup time and data size; the version columns
	 * keep their defaults.
	 */
	private AppSelectItem asAppTaskInfo(LocalAppInfo appInfo){
		AppSelectItem taskInfo = new AppSelectItem();
		taskInfo.packageName = appInfo.getPackageName();
		taskInfo.appStatus = appInfo.getAppStatus().value();
		taskInfo.dataBackupTime = appInfo.getDataBackupTime();
		taskInfo.dataSize = appInfo.getAppDataSize();
		taskInfo.excludeDataDir = appInfo.getExcludeDataDir();
		taskInfo.dataDir = appInfo.getDataDir();
		taskInfo.appName = appInfo.getName();
		taskInfo.checkSum = appInfo.getPKMD5();
		return taskInfo;
	}

	/**
	 * Every getVersion() call needs a non-null Version; a cloud entry without one throws
	 * NullPointerException, which the caller catches. appStatus stays 0 for cloud rows.
	 */
	private AppSelectItem asAppTaskInfo(CloudAppInfo appInfo){
		AppSelectItem taskInfo = new AppSelectItem();
		taskInfo.packageName = appInfo.getPackageName();
		taskInfo.appName = appInfo.getName();
		taskInfo.iconUrl = appInfo.getIconUrl();
		taskInfo.dataUrl = appInfo.getDataurl();

		// The unzipped data size goes to realsize and the zipped size to dataSize. getCloudApp
		// reverses exactly this pairing, and isAppDataTask reads dataSize.
		taskInfo.realsize = appInfo.getAppDataSize();
		taskInfo.dataSize = appInfo.getZipedAppDataSize();
		taskInfo.backup = appInfo.getVersion().isBackup();
		taskInfo.checkSum = appInfo.getVersion().getMd5();
		taskInfo.size = appInfo.getVersion().getSize();
		taskInfo.time = appInfo.getVersion().getTime();
		taskInfo.url = appInfo.getVersion().getUrl();
		taskInfo.match = appInfo.getVersion().getMatch();
		taskInfo.versionCode = appInfo.getVersion().getVersionCode();
		taskInfo.versionName = appInfo.getVersion().getVersionName();
		return taskInfo;
	}
	
	/**
	 * Starts from the LocalAppUtils cache entry for the package when there is one. Otherwise it
	 * starts from a bare LocalAppInfo with only the stored package, name and checksum. In both
	 * cases the stored data fields and status are then written onto that object.
	 */
	private LocalAppInfo getLocalAppInfo(AppSelectItem appTaskInfo) {
		LocalAppInfo appInfo = LocalAppUtils.getAppInfoFromCache(context, appTaskInfo.packageName);
		if (appInfo == null){
			appInfo = new LocalAppInfo();
			appInfo.setPackageName(appTaskInfo.packageName);
			appInfo.setName(appTaskInfo.appName);
			appInfo.setPKMD5(appTaskInfo.checkSum);
		}
		appInfo.setDataDir(appTaskInfo.dataDir);
		appInfo.setExcludeDataDir(appTaskInfo.excludeDataDir);
		appInfo.setDataBackupTime(appTaskInfo.dataBackupTime);
		appInfo.setAppDataSize(appTaskInfo.dataSize);
		// Maps the stored integer from AppStatus.value() back to a constant; a code outside -1..9
		// leaves the object's current status unchanged.
		switch (appTaskInfo.appStatus) {
		case -1:
			appInfo.setAppStatus(AppStatus.NOT_EXISTS);
			break;
		case 0:
			appInfo.setAppStatus(AppStatus.EXISTS);
			break;
		case 1:
			appInfo.setAppStatus(AppStatus.BACKUPED);
			break;
		case 2:
			appInfo.setAppStatus(AppStatus.NEW_VERSION);
			break;
		case 3:
			appInfo.setAppStatus(AppStatus.NOT_INSTALL);
			break;
		case 4:
			appInfo.setAppStatus(AppStatus.INSTALLED);
			break;
		case 5:
			appInfo.setAppStatus(AppStatus.NOT_COMPATIBLE);
			break;
		case 6:
			appInfo.setAppStatus(AppStatus.LOCAL_NOT_INSTALL);
			break;
		case 7:
			appInfo.setAppStatus(AppStatus.NOT_COMPATIBLE_NEW);
			break;
		case 8:
			appInfo.setAppStatus(AppStatus.LOCAL_NEW_APP);
			break;
		case 9:
			appInfo.setAppStatus(AppStatus.CLOUD_RECOMMEND_APP);
			break;
	
		default:
			break;
		}
		return appInfo;
	}

	/**
	 * Builds a fresh CloudAppInfo from the row alone. The newer-version fields of Version are not
	 * stored, so they come back as 0 and null.
	 */
	private CloudAppInfo getCloudApp(AppSelectItem appTaskInfo) {
		CloudAppInfo appInfo = new CloudAppInfo();
		appInfo.setPackageName(appTaskInfo.packageName);
		appInfo.setName(appTaskInfo.appName);
		appInfo.setIconUrl(appTaskInfo.iconUrl);
		appInfo.setDataurl(appTaskInfo.dataUrl);
		
		appInfo.setAppDataSize(appTaskInfo.realsize);
		appInfo.setZipedAppDataSize(appTaskInfo.dataSize);
		
		Version version = new Version();
		version.setBackup(appTaskInfo.backup);
		version.setMd5(appTaskInfo.checkSum);
		version.setSize(appTaskInfo.size);
		version.setTime(appTaskInfo.time);
		version.setUrl(appTaskInfo.url);
		version.setMatch(appTaskInfo.match);
		version.setVersionCode(appTaskInfo.versionCode);
		version.setVersionName(appTaskInfo.versionName);
		
		appInfo.setVersion(version);
		return appInfo;
	}
}
