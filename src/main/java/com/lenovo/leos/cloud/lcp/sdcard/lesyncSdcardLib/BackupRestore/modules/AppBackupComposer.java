package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs up the installed apps named in mParams (package names): each one's APK is copied to
 * "package.apk" in mParentFolderPath (the App folder), and app.xml there lists them.
 */
public class AppBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/AppBackupComposer";

    private List<String> mPackages;
    private int mIndex;
    private final List<AppXmlInfo> mDone = new ArrayList<AppXmlInfo>();

    public AppBackupComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 16;
    }

    @Override
    public boolean init() {
        mIndex = 0;
        mDone.clear();
        mPackages = mParams;
        MyLogger.logD(CLASS_TAG, "init(): count " + getCount());
        return mPackages != null;
    }

    @Override
    public int getCount() {
        return mPackages == null ? 0 : mPackages.size();
    }

    @Override
    public boolean isAfterLast() {
        return mPackages == null || mIndex >= mPackages.size();
    }

    @Override
    protected boolean implementComposeOneEntity() {
        if (isAfterLast()) {
            return false;
        }
        String packageName = mPackages.get(mIndex++);
        if (isCancel()) {
            return false;
        }
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(packageName, 0);
            if (info.sourceDir == null || !new File(info.sourceDir).isFile()) {
                MyLogger.logD(CLASS_TAG, "no apk for " + packageName);
                return false;
            }
            File folder = new File(mParentFolderPath);
            if (!folder.exists() && !folder.mkdirs()) {
                LogUtil.d("mkdirs fail." + folder.getAbsolutePath());
            }
            copy(new File(info.sourceDir), new File(folder, packageName + ".apk"));
            boolean external = (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            mDone.add(new AppXmlInfo(packageName, external ? "1" : "0"));
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            MyLogger.logD(CLASS_TAG, "not installed: " + packageName);
        } catch (IOException e) {
            if (mReporter != null) {
                mReporter.onErr(e);
            }
        }
        return false;
    }

    private static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes app.xml with the apps copied in this run.
     */
    @Override
    public void onEnd() {
        super.onEnd();
        if (mDone.isEmpty()) {
            return;
        }
        Writer writer = null;
        try {
            writer = new FileWriter(new File(mParentFolderPath, "app.xml"));
            AppXmlComposer composer = new AppXmlComposer();
            composer.startCompose(writer);
            for (AppXmlInfo info : mDone) {
                composer.addOneMmsRecord(info);
            }
            composer.endCompose();
        } catch (IOException e) {
            if (mReporter != null) {
                mReporter.onErr(e);
            }
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LogUtil.w(e);
                }
            }
        }
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }
}
