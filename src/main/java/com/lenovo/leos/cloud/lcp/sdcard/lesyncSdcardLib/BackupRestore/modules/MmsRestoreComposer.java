package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Restores the MMS records MmsBackupComposer wrote to Mms/mms_backup.xml under mParentFolderPath
 * (box, date, size, read and locked state), one record per entity.
 */
public class MmsRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/MmsRestoreComposer";
    private static final Uri MMS_URI = Uri.parse("content://mms");

    private List<MmsXmlInfo> mRecords;
    private int mIndex;

    public MmsRestoreComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 4;
    }

    @Override
    public boolean init() {
        mIndex = 0;
        mRecords = new ArrayList<MmsXmlInfo>();
        File file = new File(mParentFolderPath + File.separator + "Mms" + File.separator + "mms_backup.xml");
        if (!file.isFile()) {
            return false;
        }
        try {
            String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            mRecords = MmsXmlParser.parse(xml, this);
        } catch (IOException e) {
            LogUtil.w(e);
            return false;
        }
        MyLogger.logD(CLASS_TAG, "init(): count " + mRecords.size());
        return true;
    }

    @Override
    public int getCount() {
        return mRecords == null ? 0 : mRecords.size();
    }

    @Override
    public boolean isAfterLast() {
        return mRecords == null || mIndex >= mRecords.size();
    }

    @Override
    protected boolean implementComposeOneEntity() {
        if (isAfterLast() || isCancel()) {
            return false;
        }
        MmsXmlInfo info = mRecords.get(mIndex++);
        ContentValues values = new ContentValues();
        putLong(values, "msg_box", info.getMsgBox());
        putLong(values, "date", info.getDate());
        putLong(values, "m_size", info.getSize());
        putLong(values, "read", info.getIsRead());
        putLong(values, "locked", info.getIsLocked());
        putLong(values, "sub_id", info.getSimId());
        try {
            return mContext.getContentResolver().insert(MMS_URI, values) != null;
        } catch (Exception e) {
            LogUtil.w(e);
            return false;
        }
    }

    private static void putLong(ContentValues values, String key, String value) {
        if (value == null) {
            return;
        }
        try {
            values.put(key, Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            MyLogger.logD(CLASS_TAG, "skip " + key + "=" + value);
        }
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }
}
