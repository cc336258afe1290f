/*
 * Restores apps by installing APK archives from a list of file paths, one archive per call. init
 * adopts the path list from mParams. isAfterLast and implementComposeOneEntity then walk mIndex
 * through that list. For each existing archive, the install is skipped if an equal or newer
 * version is already installed. Otherwise the archive's signing key is compared with that of the
 * installed package of the same name. Only when SignatureUtil accepts that pair is a silent
 * install attempted, and failed installs are recorded through SDCardFailedAppListUtil. onEnd and
 * onUninit empty the list.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.StringUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.util.SDCardFailedAppListUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.SignatureUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AppRestoreComposer extends Composer {

    private static final String CLASS_TAG = "BackupRestore/AppRestoreComposer";
    /**
     * Same list object as mParams after init, so clearing it in onEnd or onUninit also empties the
     * caller's list.
     */
    private List<String> mFileNameList = null;
    /**
     * Next position to process; it is advanced before any check, so an entry that fails or is
     * cancelled is never retried.
     */
    private int mIndex;
    /**
     * Counts every path whose file exists, including archives later skipped by the version check
     * or rejected by the signature check.
     */
    private int addCount;
    private AppInstallerProxy installer;

    public AppRestoreComposer(Context context) {
        super(context);
        installer = new AppInstallerProxy();
    }

    @Override
    public int getCount() {
        // Returns 0 before init or when no parameters were supplied.
        int count = mFileNameList != null ? mFileNameList.size() : 0;
        MyLogger.logD(CLASS_TAG,"getCount():" + count);
        return count;
    }

    @Override
    public boolean init() {
        boolean result = false;
        // Without parameters init returns false and the list stays null, so isAfterLast reports
        // true at once.
        if (mParams != null) {
            mFileNameList = mParams;
            result = true;
        }
        AppFeatrue.isCmcc();
        MyLogger.logD(CLASS_TAG,"init():" + result + ", count:" + getCount());
        return result;
    }

    @Override
    public boolean isAfterLast() {
        boolean result = (mFileNameList == null) || (mIndex >= mFileNameList.size());
        MyLogger.logD(CLASS_TAG,"isAfterLast():" + result);
        return result;
    }

    @Override
    public boolean implementComposeOneEntity() {
        boolean succeedbk = false;
        if(mFileNameList==null || mIndex >= mFileNameList.size()){
            return succeedbk;
        }
        try {
            // Post-increment consumes the entry even if an exception is thrown below.
            String filePath = mFileNameList.get(mIndex++);
            File file = new File(filePath);
            if (file != null && file.exists()) {
                if (isCancel())        return false;

                addCount++;
                PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo
                        (file.getPath(), PackageManager.GET_ACTIVITIES);
                // Skip the archive when the same or a newer version is already installed
                if (packageInfo != null && !StringUtil.isEmpty(packageInfo.packageName)) {
                    if (isCancel())        return false;
                    int installedVersionCode = FileUtils.getInstalledAppVersionCode(mContext, packageInfo.packageName);
                    if (-1 != installedVersionCode) {
                        if (packageInfo.versionCode <= installedVersionCode) {
                            return true;
                        }
                    }
                }
                if (isCancel())        return false;
                boolean checkSigResult = false;
                // When the archive cannot be parsed, packageInfo is null, checkSigResult stays
                // false and nothing is installed.
                if (null != packageInfo) {
                    String ownerPackageSig = SignatureUtil.getAPKPublicKey(mContext, packageInfo.packageName);
                    checkSigResult = SignatureUtil.checkSignature(ownerPackageSig, SignatureUtil.getAPKPublicKey(mContext, file));
                }
                if (checkSigResult) {
                    if (isCancel()) {
                        return false;
                    }
                    int ret = installer.slientInstallApk(mContext, file);
                    // Only a return value of 1 is treated as a successful install.
                    if (ret != 1) {
                        // The application info is pointed at the archive path before the failure
                        // record is built from it.
                        packageInfo.applicationInfo.publicSourceDir = filePath;
                        SDCardFailedAppListUtil.setFailedAppInfo(LocalAppInfo.newAppInfo(mContext,
                                packageInfo.applicationInfo), filePath);
                        MyLogger.logD(CLASS_TAG, "install fail, result:" + ret);

                    } else {
                        MyLogger.logD(CLASS_TAG, "install success");
                        succeedbk = true;
                    }

                }
            } else {
                MyLogger.logD(CLASS_TAG, "install failed");
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return succeedbk;
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }

    @Override
    public void onEnd() {
        super.onEnd();
        if (mFileNameList != null) {
            mFileNameList.clear();
        }
        MyLogger.logD(CLASS_TAG,"onEnd()");
    }

    @Override
    public void onUninit() {
        super.onUninit();
        if (mFileNameList != null) {
            mFileNameList.clear();
        }
    }

    private String readFileContent(String file) {

        InputStream fStream = null;
        try {
            fStream = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int bufsize = 512;
            byte[] buffer = new byte[bufsize];
            int readbytes = -1;
            while ((readbytes = fStream.read(buffer, 0, bufsize)) != -1) {
                bos.write(buffer, 0, readbytes);
            }
            return bos.toString();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            LogUtil.w(e);
        } catch (Exception e) {
            LogUtil.w(e);
        }finally{
            if(fStream != null){
                try{
                    fStream.close();
                }catch(IOException e){
                    LogUtil.w(e);
                }
            }
        }
        return null;
    }

    /**
     * Takes the text between the last '/' and the last '.'. "/sdcard/a/b.apk" gives "b". "/x.y/z"
     * gives "z", because the dot lies before the slash. A path with no '/' or no '.' is returned
     * unchanged. A null argument throws.
     */
    public static String getNameWithoutExtFromPath(String absolute_path_name) {
        String name = absolute_path_name;
        int i = absolute_path_name.lastIndexOf('.');
        int j = absolute_path_name.lastIndexOf('/');
        if (i != -1 && j != -1) {
            name = absolute_path_name.substring(j + 1, i > j ? i : absolute_path_name.length());
        }
        return name;
    }

    @Override
    public int getAddCount() {
        return addCount;
    }
    
    @Override
    public int getModuleType(){
    	return 16;
    }
}
