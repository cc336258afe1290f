/*
 * Works out where SD-card backups go and lets the user choose among storages. findBackupLocation
 * reads the saved root path, the external flag and a saved display name through SettingTools, then
 * derives a display name. It either reports straight to the BackupLocationChangeListener or shows
 * a radio dialog. The dialog's confirm button saves the chosen location and then reports it.
 * Static helpers pick a download root by free space and build a display label for the download
 * folder. They use StatFs wrappers that switch to the long-returning methods on API 18 and later.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.view.RadioGroupDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public class BackupLocationHelper {
    public static final String SD_BACKUP_LOCATION = "sdcard_backup_location";
    public static final String SD_BACKUP_LOCATION_NAME = "sdcard_backup_location_name";
    public static final String IS_LOCATION_EXTERNAL = "is_location_external";
    public static final String IS_RESTORE_FIRST = "is_restore_first";

    /**
     * Receives the storage count and the chosen display name; findBackupLocation and the dialog's
     * confirm handler both call it, so it must not be null.
     */
    private BackupLocationChangeListener listener;

    /**
     * Only the context and listener are kept; the stored context supplies every string and dialog,
     * not the context passed to findBackupLocation.
     */
    public BackupLocationHelper(Context context, boolean notify, BackupLocationChangeListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    /**
     * Display name of the current location; addSureRadioButton overwrites it for each storage
     * while building rows, so afterwards it holds the last row's name.
     */
    private String sdName = "";
    private Context mContext;

    public void findBackupLocation(final Context context, boolean isNotify) {
        String setPath;
        boolean isEx;
        setPath = SDCardBackupUtil.getRootPathFromSetting();
        List<ExternalStorage.StorageInfo> storeList = (new ExternalStorage.FstabReader()).getStorages();
        //读取备份位置是否为外置存储
        isEx = SettingTools.readBoolean(IS_LOCATION_EXTERNAL, Build.VERSION.SDK_INT >= 14);
        // A saved name wins; otherwise the name follows the external flag, which defaults to true
        // on API 14 and later when it was never saved.
        String storeName = SettingTools.readString(SD_BACKUP_LOCATION_NAME, "");
        if (!TextUtils.isEmpty(storeName)) {
            this.sdName = storeName;
        } else {
            if (isEx) {
                this.sdName = mContext.getString(R.string.sdcard_external_storage);
            } else {
                this.sdName = mContext.getString(R.string.sdcard_internal_storage);
            }
        }

        // With no saved root path, or when notify is requested, two or more storages bring up the
        // chooser, one storage is reported directly and an empty list reports nothing. With a
        // saved path and no notify, the location is reported at once, even with a count of 0.
        if (setPath == null || isNotify) {
            //列表有2个或以上时提示用户选择备份存储信息
            if (storeList.size() > 1) {
                showSelectSdcardDialog(storeList, setPath);
            } else if (storeList.size() == 1) {
                String path = storeList.get(0).rootPath;
                listener.onChange(storeList.size(), sdName);
            }
        } else {
            listener.onChange(storeList.size(), sdName);
        }
    }

    /**
     * @param path
     * @return true表示外接卡 ,false表示内置卡
     */
    public static boolean isSdcardExternal(String path) {
        // Defaults to true, which is also what is returned below API 9 or when the reflective call
        // throws.
        boolean result = true;
        String androidSdExternal = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (Build.VERSION.SDK_INT >= 9) {
            try {
                Class environment = Environment.class;
                // Looked up reflectively and invoked only if it is public and static, which is why
                // invoke(null) with no target object works.
                Method isExternalStorageRemovable = environment.getMethod("isExternalStorageRemovable");

                if (Modifier.isPublic(isExternalStorageRemovable.getModifiers())
                        && Modifier.isStatic(isExternalStorageRemovable.getModifiers())) {
                    boolean removable = (Boolean) isExternalStorageRemovable.invoke(null);
                    // The primary storage path takes the primary's removable flag; any other path
                    // counts as external unless the primary is removable. For example, a
                    // non-primary path with a removable primary returns false.
                    if (androidSdExternal.equals(path)) {
                        result = removable;
                    } else {
                        if (removable) {
                            result = false;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses the long getter on API 18 and later and widens the int getter before that; the two
     * helpers below follow the same pattern.
     */
    private static long getBlockCountLong(StatFs fs) {
        if (Build.VERSION.SDK_INT >= 18) {
            return fs.getBlockCountLong();
        } else {
            return (long) fs.getBlockCount();
        }
    }

    private static long getAvailableBlocksLong(StatFs fs) {
        if (Build.VERSION.SDK_INT >= 18) {
            return fs.getAvailableBlocksLong();
        } else {
            return (long) fs.getAvailableBlocks();
        }
    }

    private static long getBlockSizeLong(StatFs fs) {
        if (Build.VERSION.SDK_INT >= 18) {
            return fs.getBlockSizeLong();
        } else {
            return (long) fs.getBlockSize();
        }
    }

    /**
     * for save file: external sd card first if it has more than 10 MB free, otherwise the inner sd card
     *
     * @return null if external storage is not mounted
     */
    public static String getDefaultDownloadSDCard(Context context) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String useExternal = ExternalStorage.getExternalSDCard();
            if (useExternal != null) {
                //检查外置存储的可用空间
                try {
                    File sdFile = new File(useExternal);
                    if (sdFile.exists()) {
                        StatFs sf = new StatFs(useExternal);
                        // A block count of zero skips the space check, and the method falls
                        // through to the inner card.
                        if (getBlockCountLong(sf) > 0) {
                            // Free megabytes are available blocks times block size, divided by
                            // 1024 twice. For example, 5000 blocks of 4096 bytes is 20480000
                            // bytes, or 19 MB after truncation, which passes the more-than-10
                            // test.
                            long spaceSize = 1L * getAvailableBlocksLong(sf) * getBlockSizeLong(sf) / 1024 / 1024;
                            if (spaceSize > 10) {
                                return useExternal;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e("BackupLocationHelper", "getDefaultDownloadSDCard", e);
                }
            }
            // Reached when no external card is reported, its path does not exist, or it has 10 MB
            // or less; the inner card path is returned as is.
            String internal = ExternalStorage.getInnerSDCard();

            LogUtil.d("ExternalStorage", "useExternal:" + false);
            LogUtil.d("ExternalStorage", "getExternalSDCard:" + useExternal);
            LogUtil.d("ExternalStorage", "getInnerSDCard:" + internal);
            return internal;
        }
        return null;
    }

    /**
     * Builds a display label, not a real path: a separator, the localized internal or external
     * name, a separator and LeCloudDownload. When primary storage is not mounted, it returns the
     * localized no-sdcard message instead.
     */
    public static String getWrappedStorage(Context context) {
        String storageDir;
        String errorPath = context.getString(R.string.error_no_sdcard);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String externalSD = ExternalStorage.getExternalSDCard();
            String internalSD = ExternalStorage.getInnerSDCard();
            String storageRoot = ExternalStorage.getBiggestStorageRootPath();
            // The external name is used only when the biggest storage root lies under the external
            // card and the external path differs, ignoring case, from the internal one.
            if (storageRoot != null && externalSD != null
                    && storageRoot.startsWith(externalSD)
                    && !externalSD.equalsIgnoreCase(internalSD)) {
                storageDir = File.separator + context.getString(R.string.sdcard_external_storage) + File.separator + "LeCloudDownload";
            } else {
                storageDir = File.separator + context.getString(R.string.sdcard_internal_storage) + File.separator + "LeCloudDownload";
            }
        } else {
            storageDir = errorPath;
        }
        return storageDir;
    }

    private void showSelectSdcardDialog(List<ExternalStorage.StorageInfo> storeList, String setPath) {
        final RadioGroupDialog selectDialog = DialogUtil.createRadioGroupDialog(mContext);
        // Below API 14, addRadioButton builds the rows and preselects only the saved path; from
        // API 14 up, addSureRadioButton also takes disk types and the external flag into account.
        if (Build.VERSION.SDK_INT < 14) {
            this.addRadioButton(selectDialog, storeList, setPath);
        } else {
            this.addSureRadioButton(selectDialog, storeList, setPath);
        }
        final List<ExternalStorage.StorageInfo> list = storeList;
        DialogUtil.showRadioGroupDialog(
                mContext,
                mContext.getString(R.string.sdcard_backup_location),
                mContext.getString(R.string.dialog_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Each row's tag holds its root path and its text reads name, hyphen,
                        // size, so the text before the first hyphen is used as the storage name.
                        String rootPath = selectDialog.getCheckedItem().getTag().toString();
                        String storageName = selectDialog.getCheckedText().getText().toString();
                        // Confirming the path that is already saved only reports it; a different
                        // path first saves the root path, the external flag and the name, then
                        // reports.
                        if (rootPath.equals(SDCardBackupUtil.getRootPathFromSetting())) {
                            listener.onChange(list.size(), storageName.split("-")[0]);
                        } else {
                            SettingTools.saveString(SD_BACKUP_LOCATION, rootPath);
                            SettingTools.saveBoolean(IS_LOCATION_EXTERNAL, ExternalStorage.isExternalStorageDirectory(mContext, rootPath));
                            SettingTools.saveString(SD_BACKUP_LOCATION_NAME, storageName.split("-")[0]);
                            listener.onChange(list.size(), storageName.split("-")[0]);
                        }
                        DialogUtil.dismissDialog();
                    }
                }

        );
    }

    private void addSureRadioButton(RadioGroupDialog selectDialog, List<ExternalStorage.StorageInfo> storeList, String setPath) {
        String useExternal = ExternalStorage.getExternalSDCard();
        String internal = ExternalStorage.getInnerSDCard();
        // When the internal and external paths are the same, the external one is dropped so that
        // storage is tagged internal only.
        useExternal = (internal == null || !internal.equals(useExternal)) ? useExternal : null;
        for (int i = 0; i < storeList.size(); ++i) {
            ExternalStorage.StorageInfo storeInfo = storeList.get(i);
            int storeType = 0;
            boolean isSel = false;
            // diskType: 1 = internal, 2 = external
            if (storeInfo.rootPath.equals(internal)) {
                // diskType is written into the StorageInfo objects of the passed list, so the
                // caller's entries change as well.
                storeInfo.diskType = 1;
            }

            if (storeInfo.rootPath.equals(useExternal)) {
                storeInfo.diskType = 2;
            }

            switch (storeInfo.diskType) {
                case 1:
                    sdName = mContext.getString(R.string.sdcard_internal_storage);
                    storeType = 1;
                    break;
                case 2:
                    sdName = mContext.getString(R.string.sdcard_external_storage);
                    storeType = 2;
                    break;
                default:
                    // Unrecognized storages are numbered by their 1-based position in the whole
                    // list, so the third entry gets the storage name plus 3 even if earlier
                    // entries were internal or external.
                    sdName = mContext.getString(R.string.sdcard_storage_name) + (i + 1);
                    storeType = 0;
                    break;
            }
            String rootPath = storeInfo.rootPath;
            // without a saved location, the external storage is preselected
            isSel = rootPath.equals(setPath) || setPath == null && storeType == 2;

            // The saved external flag (default true) can mark more rows as selected: with true,
            // every diskType 2 row; with false, every diskType 1 row. This comes on top of any row
            // that matches the saved path.
            boolean locaExternal = SettingTools.readBoolean(IS_LOCATION_EXTERNAL, Boolean.TRUE);
            if (locaExternal && storeInfo.diskType == 2) {
                isSel = true;
            }

            if (!locaExternal && storeInfo.diskType == 1) {
                isSel = true;
            }

            // availableSpace is multiplied by 1024 before Devices.toLargeUnit formats it; for
            // example, 2048 becomes 2097152.
            long freeSpaceSize = storeInfo.availableSpace * 1024;
            selectDialog.addRadioButton(String.format("%s - %s", new Object[]{sdName, Devices.toLargeUnit(freeSpaceSize)}), rootPath, i, isSel);

        }
        // If no row ended up checked, the first row is checked so that confirm always has a
        // selection.
        if (selectDialog.getCheckedItem() == null) {
            selectDialog.setCheckedRadioButton(0);
        }
    }

    private void addRadioButton(RadioGroupDialog selectDialog, List<ExternalStorage.StorageInfo> storeList, String setPath) {
        String useExternal = ExternalStorage.getExternalSDCard();
        String internal = ExternalStorage.getInnerSDCard();
        useExternal = (internal == null || !internal.equals(useExternal)) ? useExternal : null;

        // Counts unnamed storages only, so they are numbered 1, 2 and so on, regardless of where
        // the internal and external entries sit.
        int index = 1;
        for (int i = 0; i < storeList.size(); i++) {
            ExternalStorage.StorageInfo storeInfo = storeList.get(i);
            String storeName;

            if (storeInfo.rootPath.equals(internal)) {
                storeInfo.diskType = 1;
            }

            if (storeInfo.rootPath.equals(useExternal)) {
                storeInfo.diskType = 2;
            }

            switch (storeInfo.diskType) {
                case 1:
                    storeName = mContext.getString(R.string.sdcard_internal_storage);
                    break;
                case 2:
                    storeName = mContext.getString(R.string.sdcard_external_storage);
                    break;
                default:
                    storeName = mContext.getString(R.string.sdcard_storage_name) + index++;
                    break;
            }

            // Here availableSpace is divided by 1024 before it fills the sdcard_storage_info
            // string, and only the row equal to the saved path is preselected.
            selectDialog.addRadioButton(String.format("%s - %s", storeName,
                    mContext.getString(R.string.sdcard_storage_info,
                            storeInfo.availableSpace / 1024)),
                    storeInfo.rootPath, i, storeInfo.rootPath.equals(setPath));
        }
    }

    /**
     * count is the number of storages found; name is the display name of the saved or chosen
     * location.
     */
    public interface BackupLocationChangeListener {
        public void onChange(Integer count, String name);
    }
}
