package com.lenovo.leos.cloud.sync.lebackup;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupTransport;
import android.app.backup.RestoreDescription;
import android.app.backup.RestoreSet;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.MD5Util;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupCloudManager;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupCloudFileInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupConfigInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupLocalFileInfo;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupConstants;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The system backup transport of the whole-phone backup ({@link LeBackupConstants#TRANSPORT_NAME}),
 * hosted by {@link LeBackupService}. Key/value data of each package is kept on the device, one file
 * per key, and sent to the cloud as one "pkg.kv" file when the package's backup finishes; a full
 * backup stream is written to "pkg.fs" and sent the same way. Restore fetches the files of the
 * device chosen in settings (lbs_deviceid) and hands them back to the system.
 */
public class LeBackupTransport extends BackupTransport {
    private static final String TAG = "LeBackupTransport";
    private static final long RESTORE_TOKEN = 1;
    private static final int CHUNK = 32 * 1024;

    /** Whether this backup run has checked the cloud's copy of the package-manager sentinel. */
    private static volatile boolean sSentinelChecked = false;

    private final Context context;
    private final File stateDir;
    private final File outDir;
    private final File restoreDir;
    private final LeBackupCloudManager cloud = new LeBackupCloudManager();

    /** Packages whose key/value data changed in the current backup pass. */
    private final Set<String> changedPackages = new LinkedHashSet<String>();

    private PackageInfo fullTarget;
    private ParcelFileDescriptor fullSocket;
    private InputStream fullSocketIn;
    private FileOutputStream fullOut;
    private File fullFile;
    private long fullSize;

    private PackageInfo[] restorePackages;
    private int restoreIndex;
    private Map<String, BackupCloudFileInfo> restoreFiles;
    private File restoreFile;
    private InputStream fullRestoreIn;

    public LeBackupTransport(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File root = new File(this.context.getFilesDir(), "lebackup");
        stateDir = new File(root, "kv");
        outDir = new File(root, "out");
        restoreDir = new File(root, "restore");
    }

    /** The binder the system binds to through {@link LeBackupService}. */
    public IBinder asBinder() {
        return getBinder();
    }

    /** Makes the next backup run check the cloud's sentinel copy again. */
    public static void resetCheckSentinelFile() {
        sSentinelChecked = false;
    }

    @Override
    public String name() {
        return LeBackupConstants.TRANSPORT_NAME;
    }

    @Override
    public String transportDirName() {
        return "lebackup";
    }

    @Override
    public String currentDestinationString() {
        return LeBackupConstants.UDHOST_DEFAULT;
    }

    @Override
    public String dataManagementLabel() {
        return "";
    }

    @Override
    public long requestBackupTime() {
        return 0;
    }

    @Override
    public long requestFullBackupTime() {
        return 0;
    }

    @Override
    public int initializeDevice() {
        // A fresh start: the local copy of every package is dropped, so the next pass sends all.
        deleteTree(stateDir);
        SettingTools.remove(LeBackupConstants.SETTING_KEY_SENTINEL_INFO);
        changedPackages.clear();
        return TRANSPORT_OK;
    }

    @Override
    public boolean isAppEligibleForBackup(PackageInfo targetPackage, boolean isFullBackup) {
        String pn = targetPackage.packageName;
        if (LeBackupConstants.BLOCK_PN_SET.contains(pn)) {
            return false;
        }
        if (LeBackupHelper.isIgnoredUserEnableStatus()) {
            return Boolean.TRUE.equals(LeBackupHelper.getAppSupportStatus(context, pn));
        }
        return LeBackupHelper.getLocalEnableStatus(context, pn, null);
    }

    @Override
    public long getBackupQuota(String packageName, boolean isFullBackup) {
        long kv = LeBackupConstants.KEY_VALUE_BACKUP_SIZE_QUOTA_DEFAULT;
        long full = LeBackupConstants.FULL_BACKUP_SIZE_QUOTA_DEFAULT;
        String[] quota = SettingTools.readString(LeBackupConstants.SETTING_KEY_QUOTA, kv + "," + full).split(",");
        try {
            if (quota.length == 2) {
                kv = Long.parseLong(quota[0].trim());
                full = Long.parseLong(quota[1].trim());
            }
        } catch (NumberFormatException e) {
            LogUtil.w(TAG, "bad quota " + quota[0], e);
        }
        return isFullBackup ? full : kv;
    }

    @Override
    public int clearBackupData(PackageInfo packageInfo) {
        deleteTree(new File(stateDir, packageInfo.packageName));
        changedPackages.remove(packageInfo.packageName);
        return TRANSPORT_OK;
    }

    @Override
    public int performBackup(PackageInfo packageInfo, ParcelFileDescriptor data, int flags) {
        return performBackup(packageInfo, data);
    }

    @Override
    public int performBackup(PackageInfo packageInfo, ParcelFileDescriptor data) {
        if (!LsfWrapper.isUserLogin()) {
            return fail(LeBackupConstants.ErrorCode.USERNOTLOGIN);
        }
        if (!sSentinelChecked && !checkSentinel()) {
            // The cloud lost what this device sent before: the system starts again from scratch.
            return TRANSPORT_NOT_INITIALIZED;
        }
        String pn = packageInfo.packageName;
        File pkgDir = new File(stateDir, pn);
        pkgDir.mkdirs();
        try {
            BackupDataInput in = new BackupDataInput(data.getFileDescriptor());
            byte[] buf = new byte[512];
            while (in.readNextHeader()) {
                String key = in.getKey();
                File entity = new File(pkgDir, Base64.encodeToString(key.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE));
                int size = in.getDataSize();
                if (size < 0) {
                    entity.delete();
                    continue;
                }
                if (size > buf.length) {
                    buf = new byte[size];
                }
                in.readEntityData(buf, 0, size);
                FileOutputStream out = new FileOutputStream(entity);
                try {
                    out.write(buf, 0, size);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "performBackup " + pn, e);
            return fail(LeBackupConstants.ErrorCode.PARSEBACKUPSTREAM);
        }
        changedPackages.add(pn);
        return TRANSPORT_OK;
    }

    @Override
    public int finishBackup() {
        if (fullTarget != null) {
            return finishFullBackup();
        }
        int ret = TRANSPORT_OK;
        for (String pn : changedPackages) {
            try {
                File packed = packKeyValues(pn);
                if (!upload(pn, packed)) {
                    ret = TRANSPORT_ERROR;
                }
            } catch (IOException e) {
                LogUtil.w(TAG, "finishBackup " + pn, e);
                SettingTools.saveInt(LeBackupConstants.SETTING_KEY_ERROR_CODE, LeBackupConstants.ErrorCode.UPDATEKEYFILE);
                ret = TRANSPORT_ERROR;
            }
        }
        changedPackages.clear();
        return ret;
    }

    @Override
    public int checkFullBackupSize(long size) {
        if (size <= 0) {
            return TRANSPORT_PACKAGE_REJECTED;
        }
        if (fullTarget != null && size > getBackupQuota(fullTarget.packageName, true)) {
            SettingTools.saveInt(LeBackupConstants.SETTING_KEY_ERROR_CODE, LeBackupConstants.ErrorCode.FULLBACKTRANSPORT_QUOTA_EXCEEDED);
            return TRANSPORT_QUOTA_EXCEEDED;
        }
        return TRANSPORT_OK;
    }

    @Override
    public int performFullBackup(PackageInfo targetPackage, ParcelFileDescriptor socket, int flags) {
        return performFullBackup(targetPackage, socket);
    }

    @Override
    public int performFullBackup(PackageInfo targetPackage, ParcelFileDescriptor socket) {
        if (fullSocket != null) {
            return fail(LeBackupConstants.ErrorCode.FULLBACKSOCKETNOTNULL);
        }
        if (!LsfWrapper.isUserLogin()) {
            return fail(LeBackupConstants.ErrorCode.USERNOTLOGIN);
        }
        try {
            outDir.mkdirs();
            fullFile = new File(outDir, targetPackage.packageName + LeBackupConstants.FS_EXT);
            fullOut = new FileOutputStream(fullFile);
            fullSocketIn = new FileInputStream(socket.getFileDescriptor());
        } catch (IOException e) {
            LogUtil.w(TAG, "performFullBackup " + targetPackage.packageName, e);
            closeFull();
            return fail(LeBackupConstants.ErrorCode.FULLBACK_OPENOUTSTREAM);
        }
        fullTarget = targetPackage;
        fullSocket = socket;
        fullSize = 0;
        return TRANSPORT_OK;
    }

    @Override
    public int sendBackupData(int numBytes) {
        if (fullSocket == null) {
            return fail(LeBackupConstants.ErrorCode.FULLBACKSOCKETISNULL);
        }
        fullSize += numBytes;
        if (fullSize > getBackupQuota(fullTarget.packageName, true)) {
            SettingTools.saveInt(LeBackupConstants.SETTING_KEY_ERROR_CODE, LeBackupConstants.ErrorCode.FULLBACKTRANSPORT_QUOTA_EXCEEDED);
            return TRANSPORT_QUOTA_EXCEEDED;
        }
        byte[] buf = new byte[Math.min(numBytes, CHUNK)];
        try {
            while (numBytes > 0) {
                int n = fullSocketIn.read(buf, 0, Math.min(numBytes, buf.length));
                if (n < 0) {
                    return fail(LeBackupConstants.ErrorCode.FULLBACK_UNEXPECTED_EOD);
                }
                fullOut.write(buf, 0, n);
                numBytes -= n;
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "sendBackupData", e);
            return fail(LeBackupConstants.ErrorCode.FULLBACK_ERROR_HANDLING_BACKUP_DATA);
        }
        return TRANSPORT_OK;
    }

    @Override
    public void cancelFullBackup() {
        File file = fullFile;
        closeFull();
        if (file != null) {
            file.delete();
        }
    }

    private int finishFullBackup() {
        String pn = fullTarget.packageName;
        File file = fullFile;
        closeFull();
        return file != null && upload(pn, file) ? TRANSPORT_OK : TRANSPORT_ERROR;
    }

    private void closeFull() {
        closeQuietly(fullOut);
        // The socket's stream is not closed on its own: closing the socket closes its descriptor.
        closeQuietly(fullSocket);
        fullOut = null;
        fullSocketIn = null;
        fullSocket = null;
        fullTarget = null;
        fullFile = null;
    }

    @Override
    public RestoreSet[] getAvailableRestoreSets() {
        String deviceId = SettingTools.readString(LeBackupConstants.SETTING_KEY_DEVICEID, LSFUtil.getDeviceId());
        return new RestoreSet[]{new RestoreSet(name(), deviceId, RESTORE_TOKEN)};
    }

    @Override
    public long getCurrentRestoreSet() {
        return RESTORE_TOKEN;
    }

    @Override
    public int startRestore(long token, PackageInfo[] packages) {
        if (!LsfWrapper.isUserLogin()) {
            return fail(LeBackupConstants.ErrorCode.USERNOTLOGIN);
        }
        Map<String, BackupCloudFileInfo> files = new TreeMap<String, BackupCloudFileInfo>();
        // The server lists the files of the device saved under lbs_deviceid.
        if (!cloud.getServerFilesInfo(null, files)) {
            return TRANSPORT_ERROR;
        }
        restoreFiles = files;
        restorePackages = packages;
        restoreIndex = -1;
        restoreDir.mkdirs();
        return TRANSPORT_OK;
    }

    @Override
    public RestoreDescription nextRestorePackage() {
        if (restorePackages == null) {
            return null;
        }
        while (++restoreIndex < restorePackages.length) {
            String pn = restorePackages[restoreIndex].packageName;
            BackupCloudFileInfo info = restoreFiles.get(pn);
            if (info == null) {
                continue;
            }
            File file = new File(restoreDir, info.fileName);
            file.delete();
            if (!cloud.downloadFile(info, file.getAbsolutePath())) {
                LogUtil.w(TAG, "nextRestorePackage download failed: " + pn);
                continue;
            }
            restoreFile = file;
            return new RestoreDescription(pn, info.getFileType() == 1
                    ? RestoreDescription.TYPE_KEY_VALUE : RestoreDescription.TYPE_FULL_STREAM);
        }
        return RestoreDescription.NO_MORE_PACKAGES;
    }

    @Override
    public int getRestoreData(ParcelFileDescriptor outFd) {
        if (restoreFile == null) {
            return TRANSPORT_ERROR;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(restoreFile));
            BackupDataOutput out = new BackupDataOutput(outFd.getFileDescriptor());
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                out.writeEntityHeader(key, value.length);
                out.writeEntityData(value, value.length);
            }
            return TRANSPORT_OK;
        } catch (IOException e) {
            LogUtil.w(TAG, "getRestoreData", e);
            return TRANSPORT_ERROR;
        } finally {
            closeQuietly(in);
        }
    }

    @Override
    public int getNextFullRestoreDataChunk(ParcelFileDescriptor socket) {
        if (restoreFile == null) {
            return TRANSPORT_ERROR;
        }
        try {
            if (fullRestoreIn == null) {
                fullRestoreIn = new FileInputStream(restoreFile);
            }
            byte[] buf = new byte[CHUNK];
            int n = fullRestoreIn.read(buf);
            if (n < 0) {
                closeFullRestore();
                return NO_MORE_DATA;
            }
            // The socket belongs to the caller, which closes it; its stream is left open.
            new FileOutputStream(socket.getFileDescriptor()).write(buf, 0, n);
            return n;
        } catch (IOException e) {
            LogUtil.w(TAG, "getNextFullRestoreDataChunk", e);
            closeFullRestore();
            return TRANSPORT_ERROR;
        }
    }

    @Override
    public int abortFullRestore() {
        closeFullRestore();
        return TRANSPORT_OK;
    }

    @Override
    public void finishRestore() {
        closeFullRestore();
        deleteTree(restoreDir);
        restorePackages = null;
        restoreFiles = null;
        restoreFile = null;
    }

    private void closeFullRestore() {
        closeQuietly(fullRestoreIn);
        fullRestoreIn = null;
    }

    /**
     * Compares the cloud's sentinel file with the one this device sent last. Once per run; a
     * missing or different copy wipes the local state so that everything is sent again.
     */
    private boolean checkSentinel() {
        sSentinelChecked = true;
        String sent = SettingTools.readString(LeBackupConstants.SETTING_KEY_SENTINEL_INFO, "");
        if (TextUtils.isEmpty(sent)) {
            return true;
        }
        Map<String, BackupCloudFileInfo> files = new TreeMap<String, BackupCloudFileInfo>();
        if (!cloud.getServerFilesInfo(LeBackupConstants.PACKAGE_MANAGER_SENTINEL, files)) {
            // Unknown (no network, server error): the run goes on and the uploads decide.
            return true;
        }
        BackupCloudFileInfo info = files.get(LeBackupConstants.PACKAGE_MANAGER_SENTINEL);
        if (info != null && TextUtils.equals(info.md5, sent)) {
            return true;
        }
        LogUtil.w(TAG, "sentinel missing in the cloud, backup starts again");
        initializeDevice();
        return false;
    }

    /** Writes a package's keys as: count, then for each key its name, length and bytes. */
    private File packKeyValues(String pn) throws IOException {
        outDir.mkdirs();
        File packed = new File(outDir, pn + LeBackupConstants.KV_EXT);
        File[] entities = new File(stateDir, pn).listFiles();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(packed));
        try {
            out.writeInt(entities == null ? 0 : entities.length);
            if (entities != null) {
                for (File entity : entities) {
                    out.writeUTF(new String(Base64.decode(entity.getName(), Base64.NO_WRAP | Base64.URL_SAFE), "UTF-8"));
                    byte[] value = readAll(entity);
                    out.writeInt(value.length);
                    out.write(value);
                }
            }
        } finally {
            out.close();
        }
        return packed;
    }

    private boolean upload(String pn, File file) {
        if (!cloud.refreshConfig(new BackupConfigInfo())) {
            SettingTools.saveInt(LeBackupConstants.SETTING_KEY_ERROR_CODE, LeBackupConstants.ErrorCode.REFRESHCONFIG);
            return false;
        }
        BackupLocalFileInfo info = new BackupLocalFileInfo();
        info.packageName = pn;
        info.fileName = file.getName();
        info.filePath = file.getAbsolutePath();
        info.fileSize = file.length();
        try {
            info.md5 = MD5Util.getFileMD5String(file);
        } catch (IOException e) {
            LogUtil.w(TAG, "md5 " + pn, e);
            return false;
        }
        boolean ok = cloud.uploadFile(info);
        if (ok) {
            SettingTools.saveLong(LeBackupConstants.SETTING_KEY_BACKUP_SIZE,
                    SettingTools.readLong(LeBackupConstants.SETTING_KEY_BACKUP_SIZE, 0) + info.fileSize);
            if (LeBackupConstants.PACKAGE_MANAGER_SENTINEL.equals(pn)) {
                SettingTools.saveString(LeBackupConstants.SETTING_KEY_SENTINEL_INFO, info.md5);
            }
        }
        file.delete();
        return ok;
    }

    private static int fail(int errorCode) {
        SettingTools.saveInt(LeBackupConstants.SETTING_KEY_ERROR_CODE, errorCode);
        return TRANSPORT_ERROR;
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                LogUtil.w(TAG, "close", e);
            }
        }
    }
}
