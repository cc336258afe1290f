/*
 * Builds the group list for restoring a local SD card backup. The constructor reads file names and
 * count strings from a FileReadFinishMessage, keeps only categories whose backup file exists with
 * a positive count, and stores their group codes 0 to 6 in showGroupCode, with default check flags
 * in hasCheckeds indexed by code. Group views show each count. The app and app-data lists are read
 * from the backup package on a background thread and handed back on the UI thread, where load
 * states change. Group clicks toggle a code's flag, and SMS or MMS selection is refused without
 * SMS write permission.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SDcardAppRestoreExpandableAdatper extends SDcardAppExpandableAdatper {

	/**
	 * Source of backup file names and count strings; the loaders read the app file name from it on
	 * worker threads after construction.
	 */
	private FileReadFinishMessage itemMessage;

	/**
	 * Each count stays 0 when its group is left out, and is shown as "(n)" in the group header.
	 */
	protected int contactCount;

	protected int smsCount;

	protected int diallogCount;

	protected int mmsCount;

	protected int calendarCount;

	protected int appCount;

	protected int appDataCount;

	public SDcardAppRestoreExpandableAdatper(Context context, List<LocalAppInfo> appList, List<LocalAppInfo> appDataList,
			FileReadFinishMessage itemMessage) {
		super(context, appList, appDataList);

		this.itemMessage = itemMessage;
		// One flag per group code 0 to 6; codes 5 and 6 are never set true here, so app groups
		// start unchecked.
		hasCheckeds = new boolean[] { false, false, false, false, false, false, false };
		List<Integer> list = new ArrayList<Integer>();
		if (itemMessage.getContactFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getContactFileName())
				&& isEmptyCount(itemMessage.getContactCount())) {

			// isEmptyCount has already parsed this string and found it positive, so the parse here
			// succeeds.
			contactCount = Integer.valueOf(itemMessage.getContactCount());

			hasCheckeds[0] = true;
			list.add(Integer.valueOf(0));
		}
		if (itemMessage.getSMSFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getSMSFileName())
				&& isEmptyCount(itemMessage.getSMSCount())) {

			smsCount = Integer.parseInt(itemMessage.getSMSCount());
			// 如果是支持写短信的，就默认选中
			hasCheckeds[1] = DefaultSMSUtil.hasWriteSMSPermission();
			list.add(Integer.valueOf(1));
		}
		if (itemMessage.getCalllogFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getCalllogFileName())
				&& isEmptyCount(itemMessage.getCalllogCount())) {

			diallogCount = Integer.parseInt(itemMessage.getCalllogCount());

			hasCheckeds[2] = true;
			list.add(Integer.valueOf(2));
		}
		if (itemMessage.getMmsFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getMmsFileName())
				&& isEmptyCount(itemMessage.getMmsCount())) {
			mmsCount = Integer.parseInt(itemMessage.getMmsCount());
			// 如果是支持写短信的，就默认选中
			hasCheckeds[3] = DefaultSMSUtil.hasWriteSMSPermission();
			list.add(Integer.valueOf(3));
		}
		// The calendar group also depends on the inherited showCalendar flag.
		if (showCalendar && itemMessage.getCalendarFileName() != null
				&& SDCardBackupUtil.fileIsExists(itemMessage.getCalendarFileName())
				&& isEmptyCount(itemMessage.getCalendarCount())) {
			calendarCount = Integer.parseInt(itemMessage.getCalendarCount());

			hasCheckeds[4] = true;
			list.add(Integer.valueOf(4));
		}
		// Apps and app data are both read from the same app package file, each with its own count
		// from the message.
		if (itemMessage.getAppFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getAppFileName())
				&& isEmptyCount(itemMessage.getAppCount())) {
			appCount = Integer.parseInt(itemMessage.getAppCount());
		}
		if (itemMessage.getAppFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getAppFileName())
				&& isEmptyCount(itemMessage.getAppDataCount())) {
			appDataCount = Integer.parseInt(itemMessage.getAppDataCount());
		}
		// Non-empty lists passed in override the message counts; for example, a message count of
		// 12 with a three-item appList gives appCount 3.
		if (appList != null && appList.size() > 0) {
			appCount = appList.size();
		}
		if (appDataList != null && appDataList.size() > 0) {
			appDataCount = appDataList.size();
		}
		// App groups are appended after codes 0 to 4, so they always sit at the end, and their
		// loading starts from the constructor.
		if (appCount > 0) {

			list.add(Integer.valueOf(5));
			loadApp();
		}
		if (appDataCount > 0) {

			list.add(Integer.valueOf(6));
			loadAppData();
		}
		// A group's index in showGroupCode is its display position, and that position is what
		// views and click tags use.
		showGroupCode = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			showGroupCode[i] = list.get(i);
		}

	}

	/**
	 * Returns true only for a non-empty count that parses above zero: "0" gives false, "15" gives
	 * true, and a non-numeric string throws NumberFormatException out of the constructor.
	 */
	private boolean isEmptyCount(String count) {
		boolean ret = false;
		if (!TextUtils.isEmpty(count) && Integer.valueOf(count) > 0)
			ret = true;
		return ret;
	}

	@Override
	protected double getSDAvailable() {
		double result = 0.0;
		File file = Environment.getExternalStorageDirectory();
		if (file != null && !TextUtils.isEmpty(file.getAbsolutePath())) {
			StatFs statFs = new StatFs(file.getAbsolutePath());
			// Converts free space to megabytes; the double cast keeps the multiply from
			// overflowing int, e.g. 4096 bytes times 262144 blocks gives 1024.0.
			result = statFs.getBlockSize() * (double) statFs.getAvailableBlocks() / (1024 * 1024);
		}
		return result;
	}

	@Override
	protected int getSdcardFullString() {
		File file = Environment.getExternalStorageDirectory();
		if (file != null && !TextUtils.isEmpty(file.getAbsolutePath())) {
			String externalSdcardDir = ExternalStorage.getExternalSDCard();

			// Picks the external-card wording when the primary external storage path is the
			// removable SD card path.
			if (file.getAbsolutePath().equalsIgnoreCase(externalSdcardDir)) {
				return R.string.sdcard_not_enough_space_restore_external;
			}
		}
		return R.string.sdcard_not_enough_space_restore;
	}

	@Override
	public SDcardAppExpandableAdatper.NoChildGroupHolder initGroupView(int position, View convertView) {
		SDcardAppExpandableAdatper.NoChildGroupHolder holder = super.initGroupView(position, convertView);

		// The call-log group (code 2) gets its count only when call logs are enabled; otherwise
		// the holder is returned as the superclass set it.
		if (Config.isCalllogEnabled() || (showGroupCode[position] != 2)) {
			switch (showGroupCode[position]) {
			case 0:
				holder.getGroupText().setText("(" + contactCount + ")");
				holder.getRowLayout().setVisibility(View.VISIBLE);
				break;

			case 1:
				holder.getGroupText().setText("(" + smsCount + ")");
				holder.getRowLayout().setVisibility(View.VISIBLE);
				break;

			case 2: {
				holder.getGroupText().setText("(" + diallogCount + ")");
				holder.getRowLayout().setVisibility(View.VISIBLE);
				break;
			}

			case 3: {
				holder.getGroupText().setText("(" + mmsCount + ")");
				holder.getRowLayout().setVisibility(View.VISIBLE);
				break;
			}
			case 4: {
				holder.getGroupText().setText("(" + calendarCount + ")");
				holder.getRowLayout().setVisibility(View.VISIBLE);
				break;
			}
			case 5: {
				// App groups show the current list size rather than appCount, so the header
				// follows whatever the loader last assigned.
				holder.getGroupText().setText("(" + appList.size() + ")");
				holder.getRowLayout().setVisibility(View.VISIBLE);
				break;
			}
			case 6: {
				holder.getGroupText().setText("(" + appDataList.size() + ")");
				holder.getRowLayout().setVisibility(View.VISIBLE);
				break;
			}
			}
		}

		return holder;

	}

	@Override
	protected void loadApp() {
		// State 0 marks loading. If the file name is empty, it never moves to 1.
		setAppState(0, true);
		ThreadUtil.runOnNewThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Reading and conversion run off the UI thread; appList is replaced only
					// inside the UI-thread runnable.
					if (!TextUtils.isEmpty(itemMessage.getAppFileName())) { // 读取app列表
						final AppPackageFileReaderV2 reader = new AppPackageFileReaderV2(itemMessage.getAppFileName());
						List<AppInfo> appInfos = reader.readAppList();
						final List<LocalAppInfo> backupedApp = convert2LocalApp(appInfos, false);
						ThreadUtil.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								appList = backupedApp;
								setAppState(1, true);
							}
						});
					}

				} catch (Exception e) {
					// On failure the state still moves to 1 so loading ends, and appList keeps its
					// previous value.
					LogUtil.e(e);
					ThreadUtil.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setAppState(1, true);
						}
					});
				}
			}
		});
	}

	@Override
	protected void loadAppData() {
		setAppDataState(0, true);
		ThreadUtil.runOnNewThread(new Runnable() {

			@Override
			public void run() {
				if (!TextUtils.isEmpty(itemMessage.getAppFileName())) {
					// 有root才显示
					final boolean isRoot = RootUtils.getInstance().isRooted();

					List<LocalAppInfo> readAppData = null;
					if (isRoot) {
						try {
							AppPackageFileReaderV2 reader = new AppPackageFileReaderV2(itemMessage.getAppFileName());
							List<AppInfo> appDataInfos = reader.readAppDataList();
							readAppData = convert2LocalApp(appDataInfos, true);
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
					// A read failure leaves readAppData null, and the UI runnable then keeps the
					// existing appDataList.
					final List<LocalAppInfo> backupedAppData = readAppData;
					ThreadUtil.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (backupedAppData != null) {
								appDataList = backupedAppData;
							}
							// State 1 marks loading done; without root it is then overwritten with
							// 2 directly, and the explicit refresh redraws after that field write.
							setAppDataState(1, false);
							if (isRoot == false) {
								appDataState = 2;
							}
							notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	/**
	 * Every AppInfo is cast to LocalAppInfo, so the reader must return LocalAppInfo objects or a
	 * ClassCastException is thrown. Status 0 means not installed, 1 installed. Not-installed apps
	 * are inserted at index 0, so they come first in reverse read order: A (not installed), B
	 * (installed), C (not installed) gives [C, A, B].
	 */
	private List<LocalAppInfo> convert2LocalApp(List<AppInfo> appInfos, boolean needData) {
		List<LocalAppInfo> infos = new ArrayList<LocalAppInfo>();
		for (AppInfo appInfo : appInfos) {
			appInfo.setSelectable(true);
			appInfo.setSelected(false);
			boolean needStatus = !LocalAppUtils.isAppInstalled(ApplicationUtil.getAppContext(), appInfo);
			if (needStatus) {
				appInfo.setInstallStatus(0);
			} else {
				appInfo.setInstallStatus(1);
			}

			// Plain app lists drop the data size so only app-data entries carry it.
			if (needData == false) {
				appInfo.setAppDataSize(null);
			}

			// 将未安装的放到前边
			if (needStatus) {
				infos.add(0, (LocalAppInfo) appInfo);
			} else {
				infos.add((LocalAppInfo) appInfo);
			}

		}
		return infos;
	}

	@Override
	public void onGroupClick(View v) {
		// The row tag is a display position; it maps through showGroupCode to the group code whose
		// flag is toggled.
		View itemLayout = v.findViewById(R.id.item_row);
		if (itemLayout.getTag() instanceof Integer) {
			Integer tag = (Integer) itemLayout.getTag();
			if (tag != null) {
				int group = showGroupCode[tag];
				hasCheckeds[group] = !hasCheckeds[group];
				// Only turning SMS (1) or MMS (3) on is checked; without write permission the
				// prompt is shown and the flag reverts to false.
				if ((showGroupCode[tag] == 1 || showGroupCode[tag] == 3) && hasCheckeds[group]) {
					if (!DefaultSMSUtil.hasWriteSMSPermission()) {
						DefaultSMSUtil.showDefaultSmsPrompt(mContext);
						hasCheckeds[group] = false;
					}
				}
			}
		}
		notifyDataSetChanged();

	}

	@Override
	public void selectAppChange(boolean selected) {
		if (appList == null || appList.size() == 0) {
			return;
		}
		// Installed apps keep their current selection whatever the requested value.
		for (LocalAppInfo appInfo : appList) { // 已安装的应用不能选中
			if (1 == appInfo.getInstallStatus()) {
				continue;
			}
			appInfo.setSelected(selected);
		}
	}

	@Override
	public boolean appHasCheckAll() {
		if (appList == null || appList.size() == 0) {
			return false;
		}
		int needInstallNum = 0; // 需要安装的个数
		for (LocalAppInfo appInfo : appList) {
			boolean needStatus = 1 != appInfo.getInstallStatus();
			if (needStatus) {
				++needInstallNum;
			}
			if (appInfo.isSelected() == false && needStatus) {
				return false;
			}
		}
		return needInstallNum <= 0 ? false : true;
	}

}
