/*
 * Backs the expandable list of what a chosen SD card backup holds and can be restored. The
 * constructor reads a FileReadFinishMessage and lists a group only when its file exists, the
 * needed write permission is granted (except MMS) and its count is above zero. Visible codes are
 * gathered in ascending order into showGroupCode. App and app data lists are read from the backup
 * package on worker threads and ordered with apps that are not yet installed first. Select-all and
 * check-all act only on those uninstalled apps. Free space on primary external storage is reported
 * in MB, with a matching message when space is short.
 */
package com.lenovo.leos.cloud.sync.sdcard.adapter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfoComparator;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SDcardAppRestoreExpandableAdatper extends SDcardAppExpandableAdatper {

    /**
     * Counts parsed from the message's strings; a group that is never listed keeps 0.
     */
    public int contactCount, smsCount, calllogCount, mmsCount, calendarCount, appCount, appDataCount;
    private FileReadFinishMessage itemMessage;

    public SDcardAppRestoreExpandableAdatper(Context context, List<LocalAppInfo> appList, List<LocalAppInfo> appDataList, FileReadFinishMessage itemMessage) {
        super(context, appList, appDataList);

        this.itemMessage = itemMessage;

        // Group codes: 0 contact, 1 sms, 2 calllog, 3 mms, 4 calendar, 5 app, 6 app data
        hasCheckeds = new boolean[] { false, false, false, false, false, false, false };

        // Codes are added in ascending order, which becomes the display order in showGroupCode.
        List<Integer> noEmptyList = new ArrayList<Integer>();

        if (itemMessage.getContactFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getContactFileName())) {
            if (PermissionUtil.checkPermissionGranted(mContext, "android.permission.WRITE_CONTACTS")) {
                contactCount = Util.getCountByString(itemMessage.getContactCount());
                if (contactCount > 0) {
                    hasCheckeds[0] = true;
                    noEmptyList.add(0);
                }
            }
        }

        if (itemMessage.getSMSFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getSMSFileName())) {
            if (PermissionUtil.checkPermissionGranted(mContext, "android.permission.WRITE_SMS")) {
                smsCount = Util.getCountByString(itemMessage.getSMSCount());
                if (smsCount > 0) {
                    // SMS is listed whenever it has records, but it starts checked only if
                    // DefaultSMSUtil allows writing SMS.
                    hasCheckeds[1] = DefaultSMSUtil.hasWriteSMSPermission();
                    noEmptyList.add(1);
                }
            }
        }

        if (itemMessage.getCalllogFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getCalllogFileName())) {
            if (PermissionHelper.isCalllogCanWrite(mContext)) {
                calllogCount = Util.getCountByString(itemMessage.getCalllogCount());
                if (calllogCount > 0) {
                    hasCheckeds[2] = true;
                    noEmptyList.add(2);
                }
            }
        }

        // MMS has no permission gate for listing, only for its initial check below.
        if (itemMessage.getMmsFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getMmsFileName())) {
            mmsCount = Util.getCountByString(itemMessage.getMmsCount());
            if (mmsCount > 0) {
                hasCheckeds[3] = DefaultSMSUtil.hasWriteSMSPermission();
                noEmptyList.add(3);
            }
        }

        if (showCalendar && itemMessage.getCalendarFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getCalendarFileName())) {
            if (PermissionUtil.checkPermissionGranted(mContext, "android.permission.WRITE_CALENDAR")) {
                // Calendar uses a combined total from Util.getAllCalendarNumber rather than a
                // single count string.
                calendarCount = Util.getAllCalendarNumber(itemMessage);
                if (calendarCount > 0) {
                    itemMessage.getCalendarReminderCount();
                    itemMessage.getCalendarBirthdayCount();
                    hasCheckeds[4] = true;
                    noEmptyList.add(4);
                }
            }
        }

        if (itemMessage.getAppFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getAppFileName())) {
            appCount = Util.getCountByString(itemMessage.getAppCount());
        }
        // App data is read from the same package file as apps, so both counts depend on
        // getAppFileName.
        if (itemMessage.getAppFileName() != null && SDCardBackupUtil.fileIsExists(itemMessage.getAppFileName())) {
            appDataCount = Util.getCountByString(itemMessage.getAppDataCount());
        }

        // A non-empty list passed in wins over the message: a message count of 10 with 8 listed
        // apps gives appCount 8.
        if (appList != null && appList.size() > 0) {
            appCount = appList.size();
        }
        if (appDataList != null && appDataList.size() > 0) {
            appDataCount = appDataList.size();
        }

        // The loaders start only for non-empty groups, and their results later replace appList and
        // appDataList.
        if (appCount > 0) {
            noEmptyList.add(5);
            loadApp();
        }
        if (appDataCount > 0) {
            noEmptyList.add(6);
            loadAppData();
        }

        showGroupCode = new int[noEmptyList.size()];
        for (int i = 0; i < noEmptyList.size(); i++) {
            showGroupCode[i] = noEmptyList.get(i);
        }
    }

    /**
     * Free space in MB is blockSize times availableBlocks divided by 1024 twice; 4096-byte blocks
     * × 262144 available gives 1024.0. It returns 0 when there is no storage directory or its path
     * is empty.
     */
    @Override
    protected double getSDAvailable() {
        File sdCardFile = Environment.getExternalStorageDirectory();
        if (sdCardFile == null || TextUtils.isEmpty(sdCardFile.getAbsolutePath())) {
            return 0.0f;
        }
        StatFs statFs = new StatFs(sdCardFile.getAbsolutePath());
        double blockSize = statFs.getBlockSize();
        double availableBlocks = statFs.getAvailableBlocks();
        double size = (blockSize * availableBlocks) / (1024D * 1024D);
        return size;
    }

    /**
     * The external-card message is chosen only when the primary storage path equals
     * ExternalStorage.getExternalSDCard(), ignoring case. A missing directory, a null external
     * path or a mismatch gives the general restore message.
     */
    @Override
    protected int getSdcardFullString() {
        File sdCardFile = Environment.getExternalStorageDirectory();
        if (sdCardFile == null || TextUtils.isEmpty(sdCardFile.getAbsolutePath())) {
            return R.string.sdcard_not_enough_space_restore;
        }
        String externalPath = ExternalStorage.getExternalSDCard();
        if (externalPath == null) {
            return R.string.sdcard_not_enough_space_restore;
        }
        if (sdCardFile.getAbsolutePath().equalsIgnoreCase(externalPath)) {
            return R.string.sdcard_not_enough_space_restore_external;
        }
        return R.string.sdcard_not_enough_space_restore;
    }

    /**
     * Writes the count in parentheses and makes the row visible. Codes 5 and 6 use the live list
     * sizes, so they follow the lists the loaders put in place. When call log is disabled in
     * Config, the call log group is left as the base class built it.
     */
    @Override
    public NoChildGroupHolder initGroupView(int i, View view) {
        NoChildGroupHolder groupHolder = super.initGroupView(i, view);
        if (!Config.isCalllogEnabled()) {
            if (showGroupCode[i] == 2) {
                return groupHolder;
            }
        }

        switch (showGroupCode[i]) {
            case 0:
                groupHolder.getGroupText().setText("(" + contactCount + ")");
                groupHolder.getRowLayout().setVisibility(View.VISIBLE);
                break;
            case 1:
                groupHolder.getGroupText().setText("(" + smsCount + ")");
                groupHolder.getRowLayout().setVisibility(View.VISIBLE);
                break;
            case 2:
                groupHolder.getGroupText().setText("(" + calllogCount + ")");
                groupHolder.getRowLayout().setVisibility(View.VISIBLE);
                break;
            case 3:
                groupHolder.getGroupText().setText("(" + mmsCount + ")");
                groupHolder.getRowLayout().setVisibility(View.VISIBLE);
                break;
            case 4:
                groupHolder.getGroupText().setText("(" + calendarCount + ")");
                groupHolder.getRowLayout().setVisibility(View.VISIBLE);
                break;
            case 5:
                groupHolder.getGroupText().setText("(" + appList.size() + ")");
                groupHolder.getRowLayout().setVisibility(View.VISIBLE);
                break;
            case 6:
                groupHolder.getGroupText().setText("(" + appDataList.size() + ")");
                groupHolder.getRowLayout().setVisibility(View.VISIBLE);
                break;
        }

        return groupHolder;
    }

    @Override
    protected void loadApp() {
        // The app list is read from the backup package. On success, appList is replaced and the
        // state set to 1 on the UI thread. On any exception, only the state is set to 1, so
        // loading still ends.
        setAppState(0, true);
        ThreadUtil.runOnNewThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Nothing is posted to the UI thread when the file name is empty, so the
                    // state stays as set above.
                    if (!TextUtils.isEmpty(itemMessage.getAppFileName())) {

                        AppPackageFileReaderV2 reader = new AppPackageFileReaderV2(itemMessage.getAppFileName());
                        List<AppInfo> dataList = reader.readAppList();
                        final List<LocalAppInfo> backupedApp = convert2LocalApp(dataList, false);

                        ThreadUtil.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                appList = backupedApp;
                                setAppState(1, true);
                            }
                        });
                    }

                } catch (Exception e) {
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
                // With an empty file name nothing runs and nothing is posted, so the state stays
                // at 0.
                if (!TextUtils.isEmpty(itemMessage.getAppFileName())) {
                    final boolean isRoot = RootUtils.getInstance().isRooted();
                    List<LocalAppInfo> readAppData = null;
                    // On a non-rooted device the package is not read, so the list stays as it was
                    // and the state ends at 2. A read error on a rooted device is logged, the list
                    // is kept, and the state ends at 1.
                    if (isRoot) {
                        try {
                            AppPackageFileReaderV2 reader = new AppPackageFileReaderV2(itemMessage.getAppFileName());
                            List<AppInfo> dataList = reader.readAppDataList();
                            readAppData = convert2LocalApp(dataList, true);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                    final List<LocalAppInfo> backupedAppData = readAppData;
                    ThreadUtil.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (backupedAppData != null) {
                                appDataList = backupedAppData;
                            }
                            setAppDataState(1, false);
                            if (!isRoot) {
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
     * Sets install status to 0 when the app is not installed and 1 when it is, and clears the data
     * size for the plain app list. Each partition is sorted with AppInfoComparator and the
     * installed apps are appended: [A installed, C not, B not] becomes [B, C, A] if the comparator
     * orders B before C.
     */
    private List<LocalAppInfo> convert2LocalApp(List<AppInfo> dataList, boolean isAppData) {
        List<LocalAppInfo> notInstalledAppData = new ArrayList<LocalAppInfo>();
        List<LocalAppInfo> installedAppData = new ArrayList<LocalAppInfo>();
        for (AppInfo info : dataList) {
            info.setSelectable(true);
            info.setSelected(false);
            boolean isNotInstalled = !LocalAppUtils.isAppInstalled(ApplicationUtil.getAppContext(), info);
            if (isNotInstalled) {
                info.setInstallStatus(0);
            } else {
                info.setInstallStatus(1);
            }

            if (!isAppData) {
                info.setAppDataSize(null);
            }
            if (isNotInstalled) {
                notInstalledAppData.add((LocalAppInfo) info);
            } else {
                installedAppData.add((LocalAppInfo) info);
            }
        }
        Collections.sort(installedAppData, new AppInfoComparator());
        Collections.sort(notInstalledAppData, new AppInfoComparator());
        // Apps not yet installed come first
        notInstalledAppData.addAll(installedAppData);

        return notInstalledAppData;
    }

    @Override
    public void selectAppChange(boolean isSelected) {
        // A null or empty list is a no-op. Installed apps (status 1) never change their selection.
        if (appList == null || appList.size() == 0) {
            return;
        }
        for (LocalAppInfo appInfo : appList) {
            if (1 != appInfo.getInstallStatus()) {
                appInfo.setSelected(isSelected);
            }
        }
    }

    @Override
    public boolean appHasCheckAll() {
        // Returns true only when at least one uninstalled app exists and every one of them is
        // selected. It stops with false at the first unselected uninstalled app. For example,
        // statuses [1, 0, 0] with both 0s selected give true, and all 1s give false because
        // uninstallCount stays 0.
        if (appList == null || appList.size() == 0) {
            return false;
        }

        int uninstallCount = 0;
        for (LocalAppInfo appInfo : appList) {
            boolean canSeleced = 1 != appInfo.getInstallStatus();
            if (canSeleced) {
                uninstallCount++;
            }
            if (!appInfo.isSelected() && canSeleced) {
                return false;
            }

        }

        return uninstallCount > 0 ? true : false;

    }
}
