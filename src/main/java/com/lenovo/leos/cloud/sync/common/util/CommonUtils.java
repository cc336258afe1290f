/*
 * Static helpers that read entries from the meta-data bundle in other installed apps' manifests,
 * fetched through PackageManager with GET_META_DATA. They answer whether an app sets the backup
 * flag and load its name, description and icon. The two getSupportSelfRegisterAppInfo overloads
 * resolve those entries as resource ids in the app's own Resources and build AppSelfRegisterInfo
 * entries. Every lookup except canBackup uses ContextUtil.getContext(). No mutable state is kept,
 * and a lookup failure is logged and turned into false, -1, null or a skipped entry rather than
 * thrown.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.sync.zuiguide.util.AppSelfRegisterInfo;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {

	private static final String TAG = CommonUtils.class.getSimpleName();
	/**
	 * Meta-data keys read from each app's manifest bundle; the icon key is written inline as a
	 * literal wherever it is used.
	 */
	private static final String METADATA_NAME_LE_BACKUP = "D_Le_backup";
	private static final String METADATA_NAME_LE_DEFAULT = "D_Le_default";
	private static final String METADATA_NAME_LE_NAME = "D_Le_name";
	private static final String METADATA_NAME_LE_DESC = "D_Le_desc";

	public static boolean isHaveFailedOrPausedTasks() {
		// Each flag defaults to true when never stored, so only a flag explicitly saved as false
		// makes this return true; any one of the three is enough.
		return !SyncSwitcherManager.readBoolean("last_desktop_operate_result", true) || 
				!SettingTools.readBoolean("lbs_lastbackret", true) ||
				!SettingTools.readBoolean("lbs_lastrestoreret", true);
	}


	/**
	 * 是否是自定义apk
	 */
	public static boolean getAppInfoIsSelfDefined(String packageName){
		try {
			// If the package is not installed, getApplicationInfo throws and the catch returns
			// false; Bundle.getBoolean also gives false when the key is absent.
			ApplicationInfo appInfo= ContextUtil.getContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if(null != appInfo.metaData){
				return appInfo.metaData.getBoolean(METADATA_NAME_LE_BACKUP);
			}
		} catch (Exception e) {
			LogUtil.d(TAG, " Couldn't getCommonServiceAction "+ METADATA_NAME_LE_BACKUP+" packageName : "+packageName);
		}
		return false;
	}

	/**
	 * 得到自定义apk图标
	 */
	public static int getAppIcon(String packageName){
		try {
			ApplicationInfo appInfo= ContextUtil.getContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if(null != appInfo.metaData){
				// Bundle.getInt returns 0 for an absent key, so an app with meta-data but no icon
				// entry yields 0, while -1 comes only from a null bundle or an exception.
				return appInfo.metaData.getInt("D_Le_icon");
			}
		} catch (Exception e) {
			LogUtil.d(TAG, " Couldn't getCommonServiceAction D_Le_icon packageName : "+packageName);
		}
		return -1;
	}
	/**
	 * 得到自定义apk图标，返回的是Drawable可以直接用于放在ImageView里面
	 */
	public static Drawable getAppDrawableIcon(String packageName){
		try {
			Context context = ContextUtil.getContext();
			ApplicationInfo appInfo= context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			int icon = 0;
			if(null != appInfo.metaData){
				icon =  appInfo.metaData.getInt("D_Le_icon");
			}
			// With no icon entry, icon stays 0, and looking up resource id 0 throws
			// Resources.NotFoundException, which lands in the catch and returns null.
			Drawable drawable = context.getPackageManager().getResourcesForApplication(packageName).getDrawable(icon);
			if(drawable != null)
				return drawable;
		} catch (Exception e) {
			LogUtil.d(TAG, " Couldn't getCommonServiceAction D_Le_icon packageName : "+packageName);
		}
		return null;
	}

	public static String getAppName(String packageName){
		return getAppInfoStringFromMetaData(METADATA_NAME_LE_NAME, packageName);
	}

	public static String getAppDesc(String packageName){
		return getAppInfoStringFromMetaData(METADATA_NAME_LE_DESC, packageName);
	}

	private static String getAppInfoStringFromMetaData(String METADATA_NAME, String packageName){
		try {
			ApplicationInfo appInfo= ContextUtil.getContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if(null != appInfo.metaData){
				// getString returns null when the key is absent or its value is not a String, so
				// callers must handle null as well as the error path.
				return appInfo.metaData.getString(METADATA_NAME);
			}
		} catch (Exception e) {
			LogUtil.d(TAG, " Couldn't getCommonServiceAction "+ METADATA_NAME+" packageName : "+packageName);
		}
		return null;
	}

	public static List<AppSelfRegisterInfo> getSupportSelfRegisterAppInfo(){

		List<AppSelfRegisterInfo> infos = new ArrayList<AppSelfRegisterInfo>();
		// Each package has its own try, so a failing package is skipped and the rest are still
		// read.
		try{
			Context context = ContextUtil.getContext();
			// A failure listing packages here is caught by the outer try, and an empty list is
			// returned.
			List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
			long start = System.currentTimeMillis();
			for (PackageInfo packageInfo : packages) {
				try {
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageInfo.packageName,PackageManager.GET_META_DATA);
				// Packages without a meta-data bundle or with the backup flag unset or false are
				// left out of the result entirely.
				if(applicationInfo.metaData == null || !applicationInfo.metaData.getBoolean(METADATA_NAME_LE_BACKUP))
					continue;
				AppSelfRegisterInfo info = new AppSelfRegisterInfo();
				info.setSelfRegister(true);
				info.setPackageName(applicationInfo.packageName);
				int stringId = applicationInfo.metaData.getInt(METADATA_NAME_LE_DESC);
				int stringName = applicationInfo.metaData.getInt(METADATA_NAME_LE_NAME);
				int stringIcon = applicationInfo.metaData.getInt("D_Le_icon");
				Resources res = context.getPackageManager().getResourcesForApplication(packageInfo.packageName);
				// An id of 0 means the key is absent, so it becomes an empty string instead of a
				// resource lookup that would throw.
				info.setDesc(stringId>0 ? res.getString(stringId) : "");
				info.setName(stringName>0 ? res.getString(stringName) : "");
				info.setBackupStatus(applicationInfo.metaData.getBoolean(METADATA_NAME_LE_DEFAULT));
				Drawable drawable = stringIcon > 0 ? res.getDrawable(stringIcon) : null;

				// An entry is kept only with both an icon and a non-empty name; for example, an
				// app with the backup flag but no name key gets name "" and is dropped.
				if(drawable != null && !TextUtils.isEmpty(info.getName())){
					info.setIcon(drawable);
					infos.add(info);
				}
				} catch (Exception e) {
					LogUtil.d(TAG, " Couldn't getSupportSelfRegisterAppInfo packageName : " + packageInfo.packageName + " error : " + e.getMessage());
				}
			}
			// The logged size is the number of installed packages scanned, not the number of
			// entries returned.
			LogHelper.d(TAG, " apps size : " + packages.size() + " time : " + (System.currentTimeMillis() -start));
		}catch (Exception e){
			LogUtil.d(TAG, " Couldn't getSupportSelfRegisterAppInfo error : " + e.getMessage());
		}
		return infos;
	}

	/**
	 * 读取指定应用数据
	 * @param pkgNames 包名
	 * @return AppSelfRegisterInfo 信息
	 */
	public static List<AppSelfRegisterInfo> getSupportSelfRegisterAppInfo(List<String> pkgNames) {
		List<AppSelfRegisterInfo> infos = new ArrayList<AppSelfRegisterInfo>();
		// Null and empty input both give an empty list, and nothing is queried.
		if(pkgNames == null || pkgNames.isEmpty()){
			LogUtil.d(TAG, " getSupportSelfRegisterAppInfo, pkgNames is empty.");
			return infos;
		}

		// There is no outer try here; each name's failure, such as an uninstalled package, is
		// logged at error level and only that name is skipped.
		Context context = ContextUtil.getContext();
		long start = System.currentTimeMillis();
		for (String pkgName : pkgNames) {
			try {
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
				if(applicationInfo.metaData == null) {
					LogUtil.d(TAG, " getSupportSelfRegisterAppInfo, applicationInfo.metaData is null, packageName = "+pkgName);
					continue;
				}
				boolean leBackupConfig = applicationInfo.metaData.getBoolean(METADATA_NAME_LE_BACKUP);
				LogUtil.d(TAG, " getSupportSelfRegisterAppInfo, leBackupConfig = "+leBackupConfig+", packageName = "+pkgName);

				AppSelfRegisterInfo info = new AppSelfRegisterInfo();
				// Unlike the no-argument overload, apps are not filtered on the backup flag; it is
				// only recorded, so an app with the flag false is still returned if it has a name
				// and icon.
				info.setSelfRegister(leBackupConfig);
				info.setPackageName(applicationInfo.packageName);
				int stringId = applicationInfo.metaData.getInt(METADATA_NAME_LE_DESC);
				int stringName = applicationInfo.metaData.getInt(METADATA_NAME_LE_NAME);
				int stringIcon = applicationInfo.metaData.getInt("D_Le_icon");
				Resources res = context.getPackageManager().getResourcesForApplication(pkgName);
				info.setDesc(stringId>0 ? res.getString(stringId) : "");
				info.setName(stringName>0 ? res.getString(stringName) : "");
				info.setBackupStatus(applicationInfo.metaData.getBoolean(METADATA_NAME_LE_DEFAULT));
				Drawable drawable = stringIcon > 0 ? res.getDrawable(stringIcon) : null;

				if(drawable != null && !TextUtils.isEmpty(info.getName())){
					info.setIcon(drawable);
					// Results follow the order of pkgNames, and a name listed twice yields two
					// entries.
					infos.add(info);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, " getSupportSelfRegisterAppInfo, error : " + e.getMessage());
			}
		}
		LogUtil.d(TAG, " getSupportSelfRegisterAppInfo, apps size : " + infos.size() + " time : " + (System.currentTimeMillis() - start));
		return infos;
	}

	public static boolean canBackup(Context context, String packageName){
		try {
			// The caller's Context is used rather than ContextUtil; the result is true only when
			// meta-data exists and the backup flag is true, and any exception gives false.
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName,PackageManager.GET_META_DATA);
			return applicationInfo != null && applicationInfo.metaData != null && applicationInfo.metaData.getBoolean(METADATA_NAME_LE_BACKUP);
		}catch (Exception e){
			return false;
		}
	}
}
