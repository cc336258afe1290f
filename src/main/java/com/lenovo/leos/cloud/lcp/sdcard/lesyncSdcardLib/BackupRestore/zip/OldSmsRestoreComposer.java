package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.SmsMessage;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.SmsXmlInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.SmsXmlParser;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Restores SMS of the older archive layout: sms/msg_box.xml lists the messages (box, dates, read
 * state) and sms/sms&lt;id&gt; holds each one as a SIM byte followed by the message PDU, which
 * gives the address and text.
 */
public class OldSmsRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/OldSmsRestoreComposer";

    private List<SmsXmlInfo> mRecords;
    private int mIndex;

    public OldSmsRestoreComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 2;
    }

    @Override
    public boolean init() {
        mIndex = 0;
        mRecords = new ArrayList<SmsXmlInfo>();
        String xml = BackupZip.readFile(mParentFolderPath, "sms/msg_box.xml");
        if (xml == null) {
            return false;
        }
        mRecords = SmsXmlParser.parse(xml);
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
        SmsXmlInfo info = mRecords.get(mIndex++);
        if (mSmsParams != null && !mSmsParams.isEmpty() && !mSmsParams.contains(info.getID())) {
            return false;
        }
        try {
            byte[] content = BackupZip.readFileContent(mParentFolderPath, "sms/sms" + info.getID());
            if (content == null || content.length < 2) {
                return false;
            }
            byte[] pdu = new byte[content.length - 1];
            System.arraycopy(content, 1, pdu, 0, pdu.length);
            SmsMessage message = SmsMessage.createFromPdu(pdu, SmsMessage.FORMAT_3GPP);
            if (message == null) {
                return false;
            }
            boolean sent = "2".equals(info.getMsgBox());
            ContentValues values = new ContentValues();
            values.put("address", sent ? message.getRecipientAddress() : message.getOriginatingAddress());
            values.put("body", message.getMessageBody());
            values.put("type", sent ? 2 : 1);
            values.put("read", "1".equals(info.getIsRead()) ? 1 : 0);
            values.put("seen", "1".equals(info.getSeen()) ? 1 : 0);
            if (info.getDate() != null) {
                values.put("date", Long.parseLong(info.getDate().trim()));
            }
            Uri box = Uri.parse(sent ? "content://sms/sent" : "content://sms/inbox");
            return mContext.getContentResolver().insert(box, values) != null;
        } catch (IOException e) {
            if (mReporter != null) {
                mReporter.onErr(e);
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return false;
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }
}
