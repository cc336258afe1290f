package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Backs the MMS index up to Mms/mms_backup.xml under mParentFolderPath: one "record" element per
 * message with the attributes MmsXmlParser reads (_id, isread, msg_box, date, m_size, sim_id,
 * islocked).
 */
public class MmsBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/MmsBackupComposer";
    private static final Uri MMS_URI = Uri.parse("content://mms");

    private Cursor mCursor;
    private Writer mWriter;
    private XmlSerializer mSerializer;

    public MmsBackupComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 4;
    }

    @Override
    public boolean init() {
        try {
            mCursor = mContext.getContentResolver().query(MMS_URI, null, null, null, null);
        } catch (Exception e) {
            LogUtil.w(e);
            mCursor = null;
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        MyLogger.logD(CLASS_TAG, "init(): count " + getCount());
        return mCursor != null;
    }

    @Override
    public int getCount() {
        return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

    @Override
    public boolean isAfterLast() {
        return mCursor == null || mCursor.isClosed() || mCursor.isAfterLast();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getCount() <= 0) {
            return;
        }
        File folder = new File(mParentFolderPath + File.separator + "Mms");
        if (!folder.exists() && !folder.mkdirs()) {
            LogUtil.d("mkdirs fail." + folder.getAbsolutePath());
        }
        try {
            mWriter = new FileWriter(new File(folder, "mms_backup.xml"));
            mSerializer = Xml.newSerializer();
            mSerializer.setOutput(mWriter);
            mSerializer.startDocument("UTF-8", true);
            mSerializer.startTag("", "mms");
        } catch (IOException e) {
            mSerializer = null;
            if (mReporter != null) {
                mReporter.onErr(e);
            }
        }
    }

    @Override
    protected boolean implementComposeOneEntity() {
        if (isAfterLast()) {
            return false;
        }
        try {
            if (mSerializer == null || isCancel()) {
                return false;
            }
            mSerializer.startTag("", "record");
            attribute("_id", "_id");
            attribute("isread", "read");
            attribute("msg_box", "msg_box");
            attribute("date", "date");
            attribute("m_size", "m_size");
            attribute("sim_id", "sub_id");
            attribute("islocked", "locked");
            mSerializer.endTag("", "record");
            return true;
        } catch (Exception e) {
            LogUtil.w(e);
            return false;
        } finally {
            mCursor.moveToNext();
        }
    }

    private void attribute(String name, String column) throws IOException {
        int index = mCursor.getColumnIndex(column);
        if (index >= 0 && !mCursor.isNull(index)) {
            mSerializer.attribute("", name, mCursor.getString(index));
        }
    }

    @Override
    public void onEnd() {
        super.onEnd();
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if (mWriter != null) {
            try {
                if (mSerializer != null) {
                    mSerializer.endTag("", "mms");
                    mSerializer.endDocument();
                    mSerializer.flush();
                }
                mWriter.close();
            } catch (IOException e) {
                LogUtil.w(e);
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
            } finally {
                try {
                    mWriter.close();
                } catch (IOException e) {
                    LogUtil.w(e);
                }
            }
            mWriter = null;
            mSerializer = null;
        }
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }
}
