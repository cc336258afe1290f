/*
 * Finds, names, inspects and cleans up local backup files on device storage, and builds root shell
 * command lists that archive or restore one app's data with a busybox binary. Import scanning
 * walks fixed export directories under each storage root, reads each package's meta header through
 * the package readers, and merges the per-module files into one message per key value, sorted by
 * the message comparator. Export paths come from getFileRoot, which picks a storage root from
 * settings and creates the export directory under it. The temporary-file helpers remove ".tmp"
 * files and "-tmp" directories once they are older than twelve hours. backupDataToSD and
 * restoreDataFromSD build their whole command list first, run it through RootUtils in one call,
 * and must not run on the UI thread.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfoType;
import com.lenovo.leos.cloud.lcp.sdcard.manager.query.LcpSdcardQueryTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard.io.CalendarPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class SDCardBackupUtil {
    private static final String TAG = "SDCardBackupUtil";

    /**
     * Restore treats a backup with this suffix as archived: it gunzips a copy of the file first
     * and only then extracts it.
     */
    public static final String APP_DATA_OLD_FILE_SUFFIX = ".tar.gz";

    /**
     * Uncompressed outer archive name written by buildBackupCommands and extracted directly when a
     * restore is not archived.
     */
    public static final String APP_DATA_NEW_FILE_SUFFIX = ".tar.ungz";
    /**
     * Files with this ending are read with PackageFileReader and are accepted by the import filter
     * in scanAndGetLeSyncImportFile.
     */
    public static final String DFT_EXPORT_FORMAT = ".zip";

    public static final String TEXT_EXPORT_FORMAT = ".txt";

    public static final String DFT_EXPORT_FORMAT_START = "ec-";
    public static final String MODULE_SMS = "sms";
    public static final String MODULE_CALLLOG = "Calllog";

    public static final String MODULE_CONTACT = "contact";

    public static final String MODULE_APP = "app";

    public static final String MODULE_MMS = "mms";
    public static final String MODULE_CALENDAR = "Calendar";

    public static final String MODULE_CALENDAR_SUPPORT_SYNC = "CalendarSupportSync";
    public static final String MODULE_CALENDAR_SUPPORT_REMINDER = "CalendarSupportReminder";
    public static final String MODULE_CALENDAR_SUPPORT_BIRTHDAY = "CalendarSupportBirthday";

    /**
     * Suffixes for in-progress exports: getExportFileName strips them, and deleteTmpFile removes
     * items ending in them once they pass DELETE_TMP_FILE_DELAY.
     */
    public static final String TMP_FILE_EXPORT_FORMAT = ".tmp";
    public static final String TMP_DIR_EXPORT_FORMAT = "-tmp";

    /* 12 hours in milliseconds */
    public static final long DELETE_TMP_FILE_DELAY = 12*60*60*1000;

    /**
     * Relative path, always resolved under a storage root. Its last segment also serves as a name
     * ending that the import filter accepts.
     */
    public static final String DFT_EXPORT_PATH = "/data/com.lenovo.leos.cloud.sync/backup";

    private SDCardBackupUtil() {
    }

    /**
     * Returns the full path of the last name in the array File.list returns that starts with
     * modeName and ends with format. An absent root, or no match, throws FileNotFoundException
     * instead of returning null.
     */
    public static String scanAndGetImportFile(Context context, final String modeName, final String format)
            throws FileNotFoundException {
        // The no-exception variant falls back to a default path rather than throwing, so a missing
        // root reaches the exists() check below.
        File dft = SDCardBackupUtil.getFileRootWithNoException(context);
        if (dft.exists() && dft.isDirectory()) {
            String[] fileArray = dft.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.startsWith(modeName) && filename.endsWith(format)) {
                        return true;
                    }
                    return false;
                }
            });
            if (fileArray == null || fileArray.length == 0) {
                throw new FileNotFoundException("import file is null");
            }
            return SDCardBackupUtil.getFileRootWithNoException(context) + File.separator + fileArray[fileArray.length - 1];
        } else {
            throw new FileNotFoundException("import file is null");
        }
    }

    /**
     * A null path yields false rather than an exception.
     */
    public static boolean fileIsExists(String path) {
        if (path != null) {
            File f = new File(path);
            return f.exists();
        }
        return false;
    }

    /**
     * Returns false both for a null path and for a path with nothing on disk; otherwise it deletes
     * recursively.
     */
    public static boolean deleteFile(String path) {
        if (fileIsExists(path)) {
            return deleteFile(new File(path));
        } else {
            return false;
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory. It stops at the
     * first child that cannot be removed and returns false, leaving the remaining entries in
     * place. A null file counts as success.
     */
    public static boolean deleteFile(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                File[] fileArray = file.listFiles();
                if (fileArray != null && fileArray.length > 0) {
                    for (int i = 0; i < fileArray.length; i++) {
                        if (!deleteFile(fileArray[i])) {
                            return false;
                        }
                    }
                }
            }
            return file.delete();
        }
        return true;
    }

    /**
     * Returns at once. The query runs on a new thread, so visitor.onfinish is called on that
     * thread and not on the caller's.
     */
    public static void scanAndGetImportFile(FileReadFinishMessage.FileVisitor visitor) throws IOException {
        final FileReadFinishMessage.FileVisitor taskVisitor = visitor;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<FileReadFinishMessage> retMessage = LcpSdcardQueryTask.getInstance().query();
                taskVisitor.onfinish(retMessage);
            }
        }).start();
    }

    /**
     * Accepts names ending in ".zip" or in the last segment of DFT_EXPORT_PATH. For example, a
     * name like "<day>-<time>-smsbackup.zip" matches the first test and one ending in
     * "Calendar-backup" matches the second. Throws FileNotFoundException when nothing matches
     * anywhere.
     */
    public static List<FileReadFinishMessage> scanAndGetLeSyncImportFile(List<String> paths) throws IOException {
        List<String> fileArray = scanAllBackupRecords(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(SDCardBackupUtil.DFT_EXPORT_FORMAT) ||
                        (dir.isDirectory() && filename.endsWith(SDCardBackupUtil.DFT_EXPORT_PATH.substring(SDCardBackupUtil.DFT_EXPORT_PATH.lastIndexOf("/") + 1)))) {
                    return true;
                }
                return false;
            }
        }, paths);
        return createMessages(fileArray.toArray(new String[fileArray.size()]));
    }

    /**
     * Each given path is resolved from the file-system root and scanned directly as an export
     * directory. Only when no paths are given are the default storages scanned. An empty result
     * always throws.
     */
    private static List<String> scanAllBackupRecords(FilenameFilter filter, List<String> paths) throws FileNotFoundException {
        List<String> retList = new ArrayList<>();
        if (paths != null && !paths.isEmpty()) {
            for (String path : paths) {
                scanBackupWithExportPath(path, filter, retList, new File(File.separator));
            }
        } else {
            scanDefBackupFile(filter, retList);
        }

        if (retList.isEmpty()) {
            throw new FileNotFoundException("import file is null");
        }
        return retList;
    }

    /**
     * Prefers the storage list read from fstab. The primary external storage is used only when
     * that list is empty and the medium is mounted; otherwise nothing is added.
     */
    private static void scanDefBackupFile(FilenameFilter filter, List<String> retList) {
        List<ExternalStorage.StorageInfo> storages = new ExternalStorage.FstabReader().getStorages();
        if (storages != null && storages.size() != 0) {
            for (ExternalStorage.StorageInfo storage : storages) {
                scanBackupFile(filter, retList, storage.rootPath);
            }
        } else {
            String externalPath;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                scanBackupFile(filter, retList, externalPath);
            }
        }
    }

    /**
     * Checks four fixed relative export directories under the same root, DFT_EXPORT_PATH first.
     * Matches from all of them land in one list.
     */
    private static void scanBackupFile(FilenameFilter filter, List<String> retList, String externalPath) {
        File root = new File(externalPath);
        scanBackupWithExportPath(DFT_EXPORT_PATH, filter, retList, root);
        scanBackupWithExportPath("/data/com.lenovo.lps.cloud.sync.row/backup", filter, retList, root);
        scanBackupWithExportPath("/data/com.lenovo.lps.cloud.sync/backup", filter, retList, root);
        scanBackupWithExportPath("/data/com.lenovo.leos.cloud.sync.row/backup", filter, retList, root);
    }

    /**
     * Adds the absolute path of each matching entry. A missing or non-directory export path adds
     * nothing and is not an error.
     */
    private static void scanBackupWithExportPath(String exportPath, FilenameFilter filter, List<String> retList, File root) {
        File exportFile = new File(root, exportPath);
        if (exportFile.exists() && exportFile.isDirectory()) {
            String[] fileArray = exportFile.list(filter);
            if (fileArray != null && fileArray.length > 0) {
                for (String filePath : fileArray) {
                    retList.add(new File(exportFile, filePath).getAbsolutePath());
                }
            }
        }
    }

    /**
     * The TreeMap merges files that share a key into one message. The final order still comes from
     * Mycomparator, not from key order.
     */
    private static List<FileReadFinishMessage> createMessages(String[] fileArray) {
        Map<String, FileReadFinishMessage> readMessageMap = new TreeMap<String, FileReadFinishMessage>();
        for (String filePath : fileArray) {
            createOneMessage(filePath, readMessageMap);
        }
        List<FileReadFinishMessage> retList = new ArrayList<FileReadFinishMessage>();
        retList.addAll(readMessageMap.values());
        Collections.sort(retList, new FileReadFinishMessage.Mycomparator());
        return retList;
    }

    /**
     * Each file fills in one module of the message for its key. Index 0 of fileInfos is the count,
     * 1 the grouping key, and 2 the module name, compared case-insensitively. A file whose module
     * matches no branch still creates an empty message for its key.
     */
    private static void createOneMessage(String filePath, Map<String, FileReadFinishMessage> readMessageMap) {
        try {
            File fileRecord = new File(filePath);
            // Skips paths that vanished between listing and reading, and meta headers that
            // readDataFromFile rejects.
            if (!fileRecord.exists()) {
                return;
            }
            String[] fileInfos = readDataFromFile(filePath);
            if (fileInfos == null) {
                return;
            }
            FileReadFinishMessage message = readMessageMap.get(fileInfos[1]);
            if (message == null) {
                message = new FileReadFinishMessage(fileInfos[1]);
                message.setBackupInfoType(BackupInfoType.LCPSYNC);
                readMessageMap.put(fileInfos[1], message);
            }
            if (fileInfos[2].equalsIgnoreCase(MODULE_SMS)) {
                message.setSMSCount(fileInfos[0]);
                message.setSMSFileName(filePath);
            } else if (fileInfos[2].equalsIgnoreCase(MODULE_CALLLOG)) {
                message.setCalllogCount(fileInfos[0]);
                message.setCalllogFileName(filePath);
            } else if (fileInfos[2].equalsIgnoreCase(MODULE_CONTACT)) {
                message.setContactCount(fileInfos[0]);
                message.setContactFileName(filePath);
            } else if (fileInfos[2].equalsIgnoreCase(MODULE_APP)) {
                message.setAppCount(fileInfos[0]);
                message.setAppFileName(filePath);
                setAppDataMessage(message, filePath);
            } else if (fileInfos[2].equalsIgnoreCase(MODULE_MMS)) {
                message.setMmsCount(fileInfos[0]);
                message.setMmsFileName(filePath);
            } else if (fileInfos[2].equalsIgnoreCase(MODULE_CALENDAR)) {
                message.setCalendarCount(fileInfos[0]);
                message.setCalendarFileName(fileInfos[3]);
                message.setCalendarReminderCount(fileInfos[4]);
                message.setCalendarBirthdayCount(fileInfos[5]);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Unexcepted Exception occurs!", e);
        }
    }

    /**
     * App backups are directories. Entries in their "data" subdirectory ending in "tar.gz" or
     * "tar.ungz" are counted. A count of zero leaves the message's app data count unset.
     */
    private static void setAppDataMessage(FileReadFinishMessage message, String filePath) {
        File appFile = new File(filePath);
        if (!appFile.exists()) {
            return;
        }
        File appDataFile = new File(appFile, "data");
        if (!appDataFile.exists()) {
            return;
        }

        String[] fileArray = appDataFile.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith("tar.gz")) {
                    return true;
                } else if (filename.endsWith("tar.ungz")) {
                    return true;
                }
                return false;
            }
        });
        if (fileArray != null && fileArray.length > 0) {
            message.setAppDataCount(String.valueOf(fileArray.length));
        }
    }

    /**
     * Chooses the reader by file name ending; a "Calendar-backup" reader's array is returned
     * unchanged. For the other readers, the meta text must split into exactly three ';' fields of
     * the form name:value, and the values come back in reverse order. For example,
     * "m:sms;k:K1;n:12" gives {"12","K1","sms"}, which createOneMessage reads as count 12, key K1,
     * module sms.
     */
    private static String[] readDataFromFile(String filePath) throws IOException {
        PackageFileReader fr = null;
        if (filePath.endsWith(DFT_EXPORT_FORMAT)) {
            fr = new PackageFileReader(filePath);
        } else if (filePath.endsWith("Calendar-backup")) {
            return new CalendarPackageFileReader(filePath).getInfos();
        } else {
            fr = new AppPackageFileReaderV2(filePath);
        }
        String metaInfo = fr.readMetaInfo();
        String[] metaArray = metaInfo.split(";");
        if (metaArray == null || metaArray.length != 3) {
            return null;
        }

        String[] retArray = { metaArray[2].split(":")[1], metaArray[1].split(":")[1], metaArray[0].split(":")[1] };
        return retArray;
    }

    /**
     * The meta header must be JSON text. A parse failure is logged and rethrown as
     * IllegalArgumentException that wraps the JSONException.
     */
    public static JSONObject readDataToJson(String filePath) throws IOException {
        PackageFileReader fr = new PackageFileReader(filePath);
        String metaInfo = fr.readMetaInfo();
        try {
            JSONObject metaInfoObject = new JSONObject(metaInfo);
            return metaInfoObject;
        } catch (JSONException e) {
            LogUtil.e(TAG, "Unexcepted JSONException occurs!", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Stamps the path with the current time and passes 0 for sub.
     */
    public static String getExportFilePath(Context context, String moduleName, String format) throws FileNotFoundException {
        return getExportFilePath(moduleName, System.currentTimeMillis(), 0, format);
    }

    /**
     * Builds "<root>/<yyyy-MM-dd>-<backTime>-<moduleName>backup<format>", with the day in the
     * default locale and time zone. For example, backTime 1000, module "sms" and format ".zip"
     * give "<root>/<day>-1000-smsbackup.zip". getFileRoot may create the directory and throws if
     * it cannot.
     */
    public static String getExportFilePath(String moduleName, long backTime, int sub, String format)
            throws FileNotFoundException {
        File root = getFileRoot();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String time = sdf.format(new Date(backTime));
        StringBuilder sb = new StringBuilder(root.getPath()).append(File.separator).append(time).append("-")
                .append(backTime).append("-").append(moduleName).append("backup").append(format);
        return sb.toString();
    }

    /**
     * Matches every root entry whose name starts with "<day>-<backTime>", the same prefix
     * getExportFilePath writes, so all files of one export task are returned together. Returns
     * null when the root cannot be found or is not a directory.
     */
    public static File[] getTaskFileName(long backTime) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String prefix = sdf.format(new Date(backTime));
        final String taskFileName = prefix + "-" + backTime;
        File rootPath = null;
        try {
            rootPath = getFileRoot();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (rootPath != null && rootPath.exists() && rootPath.isDirectory()) {
            return rootPath.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().startsWith(taskFileName)) {
                        return true;
                    }
                    return false;
                }
            });
        }
        return null;
    }

    /**
     * On failure, returns DFT_EXPORT_PATH under the primary external storage without checking that
     * it exists or creating it.
     */
    public static File getFileRootWithNoException(Context context) {
        File sdcardRoot = null;
        try {
            sdcardRoot = SDCardBackupUtil.getFileRoot();
        } catch (FileNotFoundException e) {
            sdcardRoot = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
        }
        return sdcardRoot;
    }

    /**
     * On failure, falls back to the inner SD card root itself, not the export subdirectory under
     * it, and to the data directory when that root is absent. Returns null when no inner SD card
     * path is known.
     */
    public static File getFileRootRetry(Context context) throws FileNotFoundException {
        File sdcardRoot = null;
        try {
            sdcardRoot = SDCardBackupUtil.getFileRoot();
        } catch (FileNotFoundException e) {
            String path = ExternalStorage.getInnerSDCard();
            if (!TextUtils.isEmpty(path)) {
                sdcardRoot = new File(path);
                if (!sdcardRoot.exists()) {
                    sdcardRoot = Environment.getDataDirectory();
                }
            }
        }
        return sdcardRoot;
    }

    /**
     * Returns null when no application context is set. On API 14 and up, the external card is used
     * when the "is_location_external" setting is true (default true) and a card path exists. Below
     * 14, the stored "sdcard_backup_location" is used, defaulting to the inner card.
     */
    public static String getRootPathFromSetting() {
        String rootPath;
        if (ContextUtil.getContext() != null) {
            if (Build.VERSION.SDK_INT >= 14) {
                boolean isAuto = SettingTools.readBoolean("is_location_external", true);
                String exPath = ExternalStorage.getExternalSDCard();
                if (isAuto && !TextUtils.isEmpty(exPath)) {
                    rootPath = exPath;
                } else {
                    rootPath = ExternalStorage.getInnerSDCard();
                }
            } else {
                rootPath = SettingTools.readString("sdcard_backup_location",
                        ExternalStorage.getInnerSDCard());
            }
        } else {
            rootPath = null;
        }
        return rootPath;
    }

    /**
     * Static synchronized, so it holds the class lock shared with the other synchronized methods
     * here. A null root from settings means the primary external storage.
     */
    public static synchronized File getFileRoot() throws FileNotFoundException {
        String rootPath = getRootPathFromSetting();
        File rootPathFile;
        if (rootPath == null) {
            rootPathFile = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
        } else {
            rootPathFile = new File(rootPath, DFT_EXPORT_PATH);
        }

        // A failed mkdirs only logs a warning. The second exists() check makes the decision,
        // throwing only if the directory is still missing.
        if (!rootPathFile.exists() && !rootPathFile.mkdirs()) {
            LogUtil.w(TAG, " getFileRoot, make root directory failed!");
        }
        if (!rootPathFile.exists()) {
            throw new FileNotFoundException("sdcard is readonly!");
        }
        return rootPathFile;
    }

    /**
     * Strips a temp suffix, then adds the part index. For example, "x.zip.tmp" with i 2 gives
     * "x.zip.2.txt".
     */
    public static String getExportZipInnerFileName(File file, int i) {
        return getExportFileName(file) + "." + i + TEXT_EXPORT_FORMAT;
    }

    public static String getExportZipInnerFileName(File file) {
        return getExportFileName(file) + ".bak";
    }

    /**
     * ".tmp" is cut at the last '.' and "-tmp" at the last '-'. So "a-smsbackup-tmp" becomes
     * "a-smsbackup", and other names pass through unchanged.
     */
    private static String getExportFileName(File file) {
        String innerFileName = file.getName();
        if (innerFileName.endsWith(TMP_FILE_EXPORT_FORMAT)) {
            innerFileName = innerFileName.substring(0, innerFileName.lastIndexOf("."));
        } else if (innerFileName.endsWith(TMP_DIR_EXPORT_FORMAT)) {
            innerFileName = innerFileName.substring(0, innerFileName.lastIndexOf("-"));
        }
        return innerFileName;
    }

    /**
     * Free space on primary external storage in KiB, computed in long arithmetic. For example,
     * 1000 blocks of 4096 bytes give 4000.
     */
    public static long getAvailableSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize / 1024;
    }

    /**
     * With an empty backDir, only the export root is swept. Otherwise the temp companion of
     * backDir is removed at once, with no age check: backDir itself if it has a temp suffix, or
     * else backDir plus "-tmp" or ".tmp". The parent directory is then swept by age.
     */
    public static void detectTmpFile(String backDir) throws FileNotFoundException {
        File path;
        if (TextUtils.isEmpty(backDir)) {
            path = getFileRoot();
        } else {
            path = new File(backDir);
            if (path.isDirectory()) {
                if (path.getAbsolutePath().endsWith(TMP_DIR_EXPORT_FORMAT)) {
                    deleteFile(path);
                } else {
                    File tmpBackDir = new File(
                            (path.getAbsolutePath() + SDCardBackupUtil.TMP_DIR_EXPORT_FORMAT));
                    if (tmpBackDir.exists()) {
                        deleteFile(tmpBackDir);
                    }
                }
            } else if (path.isFile()) {
                if (path.getAbsolutePath().endsWith(TMP_FILE_EXPORT_FORMAT)) {
                    deleteFile(path);
                } else {
                    File tmpBackfile = new File(
                            (path.getAbsolutePath() + SDCardBackupUtil.TMP_FILE_EXPORT_FORMAT));
                    if (tmpBackfile.exists()) {
                        deleteFile(tmpBackfile);
                    }
                }
            }
            // Reached whether or not backDir exists, so its parent is always swept.
            path = path.getParentFile();
        }

        deleteTmpFile(path);
    }

    /**
     * A "-tmp" directory older than DELETE_TMP_FILE_DELAY is removed whole. Any other directory,
     * including a younger "-tmp" one, has only its direct children checked, with no descent into
     * subdirectories. A plain file passed in is deleted if it ends in ".tmp", regardless of age.
     */
    private static void deleteTmpFile(File path){
        long curTime = System.currentTimeMillis();
        if (path.isDirectory()) {
            if (path.getAbsolutePath().endsWith(TMP_DIR_EXPORT_FORMAT) && curTime - path.lastModified() > DELETE_TMP_FILE_DELAY) {
                boolean suc = deleteFile(path);
                LogUtil.d("####","the tmp dir too old, "+path.getAbsolutePath()+" delete " + suc);
            } else {

                File[] files = path.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String fielpath = file.getAbsolutePath();
                        // Age comes from lastModified. A file for which it returns 0 therefore
                        // counts as old.
                        if (fielpath.endsWith(TMP_FILE_EXPORT_FORMAT) && curTime - file.lastModified() > DELETE_TMP_FILE_DELAY ) {
                            boolean suc = file.delete();
                            LogUtil.d("####","the tmp file too old, "+file.getAbsolutePath()+" delete " + suc);
                        }else if(fielpath.endsWith(SDCardBackupUtil.TMP_DIR_EXPORT_FORMAT) && curTime - file.lastModified() > DELETE_TMP_FILE_DELAY) {
                            boolean suc = deleteFile(file);
                            LogUtil.d("####","the tmp dir old, "+file.getAbsolutePath()+" delete " + suc);
                        }
                    }
                }
            }
        } else if (path.isFile()) {

            if (path.getAbsolutePath().endsWith(TMP_FILE_EXPORT_FORMAT)) {
                boolean suc = path.delete();
                LogUtil.d("####","the tmp file "+path.getAbsolutePath()+" delete " + suc);
            }
        }
    }


    /*
     * Warning this can't be run in an UIThread
     */
    public static synchronized boolean backupDataToSD(LocalAppInfo pAppInfo, String pBackupDirectory)
            throws IOException {
        // The whole command list runs through RootUtils in a single call, and its boolean result
        // is returned as is.
        List<String> cmdList = buildBackupCommands(pAppInfo, pBackupDirectory);
        return RootUtils.getInstance().runRootCommands(cmdList);
    }

    /**
     * Order matters. First come the optional extra data archives, then the app's internal data
     * tarred relative to the data directory, without lib and cache. The external Android/data tree
     * follows if present, and then one outer archive bundling them all. Relative member paths let
     * restore extract each archive back under the matching root with -C.
     */
    private static List<String> buildBackupCommands(LocalAppInfo pAppInfo, String pBackupDirectory) {
        String busyboxPath = ContextUtil.getContext().getFilesDir().getAbsolutePath() + "/busybox";
        String dataPath = Environment.getDataDirectory().getAbsolutePath();
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String internalDataPath = "data/" + pAppInfo.getPackageName();
        String externalDataPath = "Android/data/" + pAppInfo.getPackageName();
        List<String> cmdList = new ArrayList<String>();
        buildDataDir(pAppInfo, cmdList, busyboxPath, pBackupDirectory);

        String pkg = pAppInfo.getPackageName();
        // Names the two archives buildDataDir may write, so they are bundled into the outer
        // archive with the internal and external ones.
        String tar = shellQuote(pkg + "." + SDCardBackupUtil.EXTERNAL_NAME + ".tar") + " " +
                shellQuote(pkg + "." + SDCardBackupUtil.INTERNAL_NAME + ".tar") + " ";
        cmdList.add("cd " + shellQuote(dataPath));
        String busyCmd = shellQuote(busyboxPath) + " tar cpf " + shellQuote(pBackupDirectory + "/" + pkg + ".internal.tar") +
                " --exclude " + shellQuote(internalDataPath + "/lib") + " --exclude " + shellQuote(internalDataPath + "/cache")
                + " " + shellQuote(internalDataPath);
        cmdList.add(busyCmd);
        // Whether external data exists is decided in Java while building the list, not checked by
        // the shell at run time.
        if (new File(sdCardPath + "/" + externalDataPath).exists()) {
            cmdList.add("cd " + shellQuote(sdCardPath));
            busyCmd = shellQuote(busyboxPath) + " tar cpf " + shellQuote(pBackupDirectory + "/" + pkg + ".external.tar")
                    + " --exclude " + shellQuote(externalDataPath + "/lib") + " --exclude " + shellQuote(externalDataPath + "/cache")
                    + " " + shellQuote(externalDataPath);
            cmdList.add(busyCmd);
            cmdList.add("cd " + shellQuote(pBackupDirectory));

            busyCmd = shellQuote(busyboxPath) + " tar cpf " + shellQuote(pkg + ".tar") + " " + shellQuote(pkg + ".internal.tar") + " "
                    + shellQuote(pkg + ".external.tar") + " " + tar;
        } else {
            cmdList.add("cd " + shellQuote(pBackupDirectory));
            busyCmd = shellQuote(busyboxPath) + " tar cpf " + shellQuote(pkg + ".tar") + " " + shellQuote(pkg + ".internal.tar") + " "
                    + tar;
        }

        cmdList.add(busyCmd);
        // The rename must come before the "rm -f *.tar" glob below. Otherwise the outer archive
        // would be deleted along with the intermediates. The new name matches
        // APP_DATA_NEW_FILE_SUFFIX.
        cmdList.add("mv " + shellQuote(pkg + ".tar") + " " + shellQuote(pkg + ".tar.ungz"));
        // Remove the intermediate tar files.
        cmdList.add(shellQuote(busyboxPath) + " rm -f *.tar");
        cmdList.add("id");
        return cmdList;
    }

    /**
     * Middle parts of the extra archive names, for example "<pkg>.internalDataDir.tar". tarDataDir
     * extracts archives with these same names.
     */
    private static final String INTERNAL_NAME = "internalDataDir";

    private static final String EXTERNAL_NAME = "externalDataDir";

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close quote,
     * escaped quote, reopen), so the shell receives one literal word. For example, a'b becomes
     * 'a'\''b'. A null value becomes 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * The data dir info is a comma-separated list of paths relative to a storage root. They are
     * tarred from the external card root into the externalDataDir archive. They are also tarred
     * from the inner card root into the internalDataDir archive, but only when that root differs,
     * so the same tree is not archived twice. Empty info adds no commands.
     */
    private static void buildDataDir(LocalAppInfo pAppInfo, List<String> cmdList, String busyboxPath, String pBackupDirectory) {
        String dataDirInfo = pAppInfo.getDataDir();
        if (TextUtils.isEmpty(dataDirInfo)) {
            return;
        }
        String excludePath = pAppInfo.getExcludeDataDir();
        String dataPath = buildDataCommand(dataDirInfo);
        String executePath = buildExcludeCommand(excludePath);
        String sdCardPath = ExternalStorage.getExternalSDCard();
        if (!TextUtils.isEmpty(sdCardPath)) {
            cmdList.add("cd " + shellQuote(sdCardPath));
            String busyCmd = shellQuote(busyboxPath) + " tar cpf "
                    + shellQuote(pBackupDirectory + "/" + pAppInfo.getPackageName() + "." + EXTERNAL_NAME + ".tar") +
                    " " + dataPath + executePath;
            cmdList.add(busyCmd);
        }

        String internalSdCardPath = ExternalStorage.getInnerSDCard();

        if (!TextUtils.isEmpty(internalSdCardPath) && !internalSdCardPath.equals(sdCardPath)) {
            cmdList.add("cd " + shellQuote(internalSdCardPath));
            String busyCmd = shellQuote(busyboxPath) + " tar cpf "
                    + shellQuote(pBackupDirectory + "/" + pAppInfo.getPackageName() + "." + INTERNAL_NAME + ".tar") +
                    " " + dataPath + executePath;
            cmdList.add(busyCmd);
        }

    }

    /**
     * Empty pieces are skipped. For example, "a,,b" gives "'a' 'b'".
     */
    private static String buildDataCommand(String dataDirInfo) {
        StringBuilder sb = new StringBuilder();
        for (String dir : dataDirInfo.split(",")) {
            if (dir.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(shellQuote(dir));
        }
        return sb.toString();
    }

    /**
     * Each option starts with a space, so the result appends directly after the data list. For
     * example, "x,y" gives " --exclude 'x' --exclude 'y'". Empty pieces are not skipped here;
     * split drops only trailing empty strings.
     */
    private static String buildExcludeCommand(String excludePath) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(excludePath)) {
            return sb.toString();
        }
        String[] paths = excludePath.split(",");
        for (String path : paths) {
            sb.append(" --exclude " + shellQuote(path));
        }
        return sb.toString();
    }



    /*
     * Warning this can't be run in an UIThread
     */
    public static synchronized boolean restoreDataFromSD(Context pContext, String pPackageName, String pRestoreDirectory, int pUid,
                                                         boolean isArchived) throws IOException {
        // Stops the app before its files are overwritten. A failure to kill is only printed, and
        // the restore still proceeds.
        try {
            killProcess(pContext, pPackageName);
        } catch (Exception pEx) {
            pEx.printStackTrace();
        }
        List<String> cmdList = buildRestoreCommands(pContext, pPackageName, pRestoreDirectory, pUid, isArchived);
        return RootUtils.getInstance().runRootCommands(cmdList);
    }

    /**
     * The restore directory must hold the outer archive. Its inner archives are extracted under
     * the roots they were made from, ownership is reset, and the extracted .tar files are removed.
     */
    private static List<String> buildRestoreCommands(Context pContext, String pPackageName, String pRestoreDirectory, int pUid,
                                                     boolean isArchived) {
        String busyboxPath = pContext.getFilesDir().getAbsolutePath() + "/busybox";
        String dataPath = Environment.getDataDirectory().getAbsolutePath();
        String internalDataPath = dataPath + "/data/" + pPackageName;
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        List<String> cmdList = new ArrayList<String>();
        String busybox = shellQuote(busyboxPath);
        cmdList.add("cd " + shellQuote(pRestoreDirectory));

        if (isArchived) {
            // gzip -d replaces the .tar.gz with a .tar. Copying it aside first and moving the copy
            // back keeps the compressed backup, while the .tar is extracted.
            cmdList.add(busybox + " cp " + shellQuote(pPackageName + ".tar.gz") + " " + shellQuote(pPackageName + "-tmp.tar.gz"));
            cmdList.add(busybox + " gzip -d " + shellQuote(pPackageName + ".tar.gz"));
            cmdList.add(busybox + " mv " + shellQuote(pPackageName + "-tmp.tar.gz") + " " + shellQuote(pPackageName + ".tar.gz"));
            cmdList.add(busybox + " tar xpf " + shellQuote(pPackageName + ".tar"));
        } else {
            cmdList.add(busybox + " tar xpf " + shellQuote(pPackageName + ".tar.ungz"));
        }
        // External members were stored relative to the primary storage root, so they are extracted
        // there. Internal members were stored as "data/<pkg>/..." relative to the data directory.
        cmdList.add(busybox + " tar -xf " + shellQuote(pPackageName + ".external.tar") + " -C " +
                shellQuote(sdCardPath + "/"));
        cmdList.add(busybox + " tar -xpf " + shellQuote(pPackageName + ".internal.tar") + " -C " +
                shellQuote(dataPath + "/"));
        tarDataDir(pContext, cmdList, pPackageName, busyboxPath);

        cmdList.add("cd " + shellQuote(internalDataPath));
        // Extracted files keep the owners recorded in the archive. Everything under the app's data
        // directory is therefore given pUid as user and group, and then lib and cache are handed
        // to system.
        cmdList.add(busybox + " chown -R " + pUid + "." + pUid + " .");
        cmdList.add(busybox + " chown system.system lib lib/* cache");

        cmdList.add("cd " + shellQuote(pRestoreDirectory));
        // Runs back in the restore directory, so only the extracted .tar files go. The .tar.gz or
        // .tar.ungz backup stays in place.
        cmdList.add("rm -f *.tar");
        cmdList.add("id");
        return cmdList;
    }

    /**
     * Both extra data archives are extracted under the primary external storage root, including
     * the one made from the inner card root.
     */
    private static void tarDataDir(Context pContext, List<String> cmdList, String pPackageName, String busyboxPath) {
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!TextUtils.isEmpty(sdCardPath)) {
            String busyCmd = shellQuote(busyboxPath) + " tar xf " + shellQuote(pPackageName + "." + EXTERNAL_NAME + ".tar") + " "
                    + " -C " + shellQuote(sdCardPath + "/");
            cmdList.add(busyCmd);
            busyCmd = shellQuote(busyboxPath) + " tar xf " + shellQuote(pPackageName + "." + INTERNAL_NAME + ".tar") + " "
                    + " -C " + shellQuote(sdCardPath + "/");
            cmdList.add(busyCmd);
        }
    }

    /**
     * Kills only the first running process whose name equals pProcessName, using kill -9 run as
     * root. A null process list returns quietly. Called from restoreDataFromSD, which already
     * holds the same class lock.
     */
    private static synchronized void killProcess(Context pContext, String pProcessName) throws IOException {
        ActivityManager am = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
        if (pids == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo info : pids) {
            if (info.processName.equals(pProcessName)) {
                RootUtils.getInstance().runRootCommand("kill -9 " + info.pid);
                break;
            }
        }
    }
}
