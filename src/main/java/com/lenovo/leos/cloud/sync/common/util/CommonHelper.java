/*
 * Reads app-level flags, per-package manifest metadata and the clock for the sync client.
 * isHaveFailedOrPausedTasks, isVip, getPlayTime and isShowAd read stored settings through
 * SyncSwitcherManager and SettingTools with defaults, so an unset key gives a fixed answer. The
 * package helpers look up an app's meta-data through a PackageManager and swallow any lookup
 * failure, returning a fallback such as false, -1 or null. isIn1111 checks the device clock
 * against a fixed window each November.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.util.Calendar;
import java.util.Locale;

/***
 * Commons that cannot be Categorized
 * 
 */
public class CommonHelper {
	private static final String TAG = CommonHelper.class.getSimpleName();

	// Returns true if the latest desktop operation, backup or restore did not succeed
	public static boolean isHaveFailedOrPausedTasks() {
		// Each key defaults to true, so a key never written counts as success, and with all three
		// unset the method returns false.
		return !SyncSwitcherManager.readBoolean("last_desktop_operate_result", true) 
												|| !SettingTools.readBoolean("lbs_lastbackret", true) 
												|| !SettingTools.readBoolean(
																"lbs_lastrestoreret", true);
	}

	private static final String METADATA_NAME_LE_BACKUP = "D_Le_backup";
	private static final String METADATA_NAME_LE_ICON = "D_Le_icon";
	private static final String METADATA_NAME_LE_NAME = "D_Le_name";
	private static final String METADATA_NAME_LE_DESC = "D_Le_desc";
	private static final String METADATA_NAME_LE_DEFAULT = "D_Le_default";

	// get appinfo
	public static boolean getAppInfoIsSelfDefined(String packageName) {
		// Stays false if the package is not installed, has no meta-data bundle, or lacks the key,
		// since Bundle.getBoolean defaults to false.
		boolean isSelfDefined = false;
		try {
			Context context = ContextUtil.getContext();
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				isSelfDefined = info.metaData
						.getBoolean(METADATA_NAME_LE_BACKUP);
			}
		} catch (Exception e) {
			LogUtil.d(TAG, " Couldn't getCommonServiceAction "
					+ METADATA_NAME_LE_BACKUP + " packageName : " + packageName);
		}
		return isSelfDefined;
	}

	public static int getAppIcon(String packageName) {
		// -1 comes back only when the lookup fails or there is no meta-data bundle; a bundle
		// without the key yields 0 from getInt.
		int icon = -1;
		try {
			Context context = ContextUtil.getContext();
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				icon = info.metaData.getInt(METADATA_NAME_LE_ICON);
			}
		} catch (Exception e) {
			LogUtil.d(TAG, " Couldn't getCommonServiceAction "
					+ METADATA_NAME_LE_ICON + " packageName : " + packageName);
		}
		return icon;
	}

	public static Drawable getAppDrawableIcon(String packageName) {
		Drawable icon = null;
		try {
			Context context = ContextUtil.getContext();
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);
			// With no meta-data the id stays 0, which names no resource, so getDrawable throws and
			// the catch leaves the result null.
			int iconId = 0;
			if (info.metaData != null) {
				iconId = info.metaData.getInt(METADATA_NAME_LE_ICON);
			}
			// The icon id belongs to the other package, so it is resolved against that package's
			// Resources, not this app's.
			Resources resources = context.getPackageManager()
					.getResourcesForApplication(packageName);
			icon = resources.getDrawable(iconId);
		} catch (Exception e) {
			LogUtil.d(TAG, " Couldn't getCommonServiceAction "
					+ METADATA_NAME_LE_ICON + " packageName : " + packageName);
		}
		return icon;
	}

	public static String getAppName(String packageName) {
		return getAppInfoStringFromMetaData(METADATA_NAME_LE_NAME, packageName);
	}

	public static String getAppDesc(String packageName) {
		return getAppInfoStringFromMetaData(METADATA_NAME_LE_DESC, packageName);
	}

	private static String getAppInfoStringFromMetaData(String metaDataName,
			String packageName) {
		// Stays null when the package is missing, has no meta-data, or holds no string under
		// metaDataName.
		String stringValue = null;
		try {
			Context context = ContextUtil.getContext();
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				stringValue = info.metaData.getString(metaDataName);
			}
		} catch (Exception e) {
			LogUtil.d(TAG, " Couldn't getCommonServiceAction " + metaDataName
					+ " packageName : " + packageName);
		}
		return stringValue;
	}

	/**
	 * Check if user is VIP
	 */
	public static boolean isVip() {
		int level = SettingTools.readInt(
				"preference_name_vip_level", 0);
		// Any positive stored level counts as VIP, and an unset key reads as 0, which is not VIP.
		return level > 0;
	}

	/**
	 * Ad play duration from local settings, in milliseconds
	 */
	public static int getPlayTime() {
		// stored value is in seconds
		int playTime = SyncSwitcherManager.readInt("v6_app_play_time_setting", 0);
		// For example, a stored 5 gives 5000.
		return playTime * 1000;
	}

	public enum AdTag {
		SPLASH, MAIN, PHOTO_LIST, PHOTO_DETAIL
	}

	/**
	 * need show ad
	 */
	public static boolean isShowAd(AdTag tag) {
		// tag must be non-null, since switching on a null enum throws NullPointerException.
		boolean isVip = isVip();
		/** whether the config allows showing the ad **/
		boolean isAdConfigShow = true;
		switch (tag) {
		case SPLASH:
			isAdConfigShow = SyncSwitcherManager.readBoolean("v6_app_start_ad_setting", true);
			break;
		case MAIN:
			isAdConfigShow = SyncSwitcherManager.readBoolean("v6_main_pager_ad_setting", true);
			break;
		case PHOTO_LIST:
			isAdConfigShow = SyncSwitcherManager.readBoolean("v6_photo_list_ad_setting", true);
			break;
		case PHOTO_DETAIL:
			isAdConfigShow = SyncSwitcherManager.readBoolean("v6_photo_detail_ad_setting", true);
			break;
		default:
			break;
		}

		LogUtil.d(TAG, " isShowAd-tag : " + tag + ", isVip : " + isVip
				+ ", isAdConfigShow : " + isAdConfigShow);
		// Each tag's setting defaults to true, so ads show only for a non-VIP user whose setting
		// for that tag is on. A VIP always gets false, and a non-VIP with the setting unset gets
		// true.
		return (isVip || !isAdConfigShow) ? false : true;
	}

	/**
	 * Whether now is between November 5, 19:00 and the end of November 13.
	 */
	public static boolean isIn1111() {
		// Uses the device's default time zone. Calendar.MONTH counts from 0, so 10 is November.
		// November 5 at 18:59 gives false and 19:00 gives true; November 13 at 23:59 gives true
		// and November 14 at 00:00 gives false.
		Calendar c = Calendar.getInstance(Locale.getDefault());
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		return (month == 10 && (day > 5 && day < 14))
				|| (month == 10 && day == 5 && hour >= 19);
	}

	public static boolean isFileManagerEnable(Context context) {
		String key = "disable_lecloud_share_entry";
		boolean defValue = true;
		String fileManagerPkg = "com.syteza.filemanager";
		try {
			// Uses the passed context rather than ContextUtil. It returns the package's stored
			// flag, or true when the key is absent, and false when the package is not installed or
			// has no meta-data bundle.
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(fileManagerPkg,
							PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData.getBoolean(key, defValue);
			}
		} catch (Exception e) {// no such package
		}
		return false;
	}
}
