package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.StringUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.constants.Telephony;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.proxy.ReflectProxy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SmsRestoreComposer extends Composer {

    private static final String CLASS_TAG = "BackupRestore/SmsRestoreComposer";
    private static final String XREAD = "X-READ:";
    private static final String XLOCKED = "X-LOCKED:";
    private static final String DATE = "Date:";
    private static final String FROMTEL = "TEL:";
    private static final String XBOX = "X-BOX:";
    private static final String SUBJECT = "Subject";
    private static final String BEGIN_VMSG = "BEGIN:VMSG";
    private static final String END_VBODY = "END:VBODY";
    private static final String VMESSAGE_END_OF_COLON = ":";
    private static final String ESCAPE_STR = "=";
    private static final byte ESCAPE_CHARS = '=';
    private static final String XSEEN       = "X-SEEN:";
    private static final String XSIMID      = "X-SIMID:";

    private static final Uri[] mSmsUriArray = 
		  { Telephony.Sms.Inbox_CONTENT_URI,
			Telephony.Sms.Sent_CONTENT_URI};

    private List<ContentProviderOperation> mOperationList = null;
    private List<SmsRestoreEntry> mVmessageList = null;
    private int addCount ;

    private Cursor mCursor = null;

    private int mIndex;

    private List<ContentValues> mInboxContentValuesList = null;
    private List<ContentValues> mSentContentValuesList = null;
    
    public SmsRestoreComposer(Context context) {
        super(context);
    }
    
    @Override
    public int getCount() {
        int count = 0;
        if (mVmessageList != null) {
            count = mVmessageList.size();
        }
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    @Override
    public boolean init() {
        MyLogger.logD(CLASS_TAG, "begin init:" + System.currentTimeMillis());
        boolean res = true;
        // Parse data here.
        mOperationList = new ArrayList<ContentProviderOperation>();
        if (!AppFeatrue.getIndicatePhoneOrSimContact()) {
            mInboxContentValuesList = new ArrayList<ContentValues>();
            mSentContentValuesList = new ArrayList<ContentValues>();
        }
        try {
            mVmessageList = getSmsRestoreEntry();
            res = true;
        } catch (Exception e) {
            MyLogger.logD(CLASS_TAG, "init failed");
            res = false;
        }
        /*
         * Get date and address of all sms items already in the phone
         */
        try {
            String uriString = "content://sms/";
            String[] selectionArgs = { "date",
            		"address" };
            mCursor = mContext.getContentResolver().query(Uri.parse(uriString), 
                    selectionArgs, null, null, "date desc");
        } catch (Exception e) {
            mCursor = null;
        }
        MyLogger.logD(CLASS_TAG, "end init:" + System.currentTimeMillis());
        MyLogger.logD(CLASS_TAG, "init():" + res + ",count:" + mVmessageList.size());
        return res;
    }

    @Override
    public boolean isAfterLast() {
        boolean flag = (mVmessageList == null || mIndex >= mVmessageList.size());
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + flag);
        return flag;
    }

    @Override
    public boolean implementComposeOneEntity() {

        SmsRestoreEntry entry = mVmessageList.get(mIndex++);

        if (entry == null) {
            if (mReporter != null) {
                mReporter.onErr(new IOException("SmsRestoreEntry is null"));
            }
            return false;
        }

        if (isCancel()){
            return false;
        }
        ContentValues values = parseVmessage(entry);

        if (isCancel()){
            return false;
        }
        if (values == null) {
            MyLogger.logD(CLASS_TAG, "parseVmessage():values=null");
            return false;
        }
        MyLogger.logD(CLASS_TAG, "begin restore:" + System.currentTimeMillis());
        String mboxType = entry.getBoxType();
        int mInd = 1;
        if (mboxType != null && !mboxType.equals("INBOX")) {
            mInd = 2;
        }
        MyLogger.logD(CLASS_TAG, "mboxType:" + mInd);
        if (isCancel()){
            return false;
        }
        ContentProviderOperation.Builder createDraft = ContentProviderOperation
                .newInsert(mSmsUriArray[mInd - 1]);
        createDraft.withValues(values);
        if (mIndex / 20 != (mIndex + 1)
                / 20)
            createDraft.withYieldAllowed(true);

        if (isCancel()){
            return false;
        }
        /*
         * If it's already in phone, ignore it
         */
        if (!isAlreadyInPhone(entry)) {
            mOperationList.add(createDraft.build());
            if (!AppFeatrue.getIndicatePhoneOrSimContact()) {
                if (1 == mInd
                        && mInboxContentValuesList != null) {
                    mInboxContentValuesList.add(values);
                } else if (2 == mInd
                        && mSentContentValuesList != null) {
                    mSentContentValuesList.add(values);
                }
            }
        }
        
        if (isCancel()){
            return false;
        }
        if (!(mIndex % 40 == 0 || isAfterLast())) {
            return true;
        }
        if (AppFeatrue.getIndicatePhoneOrSimContact()) {
            if (mOperationList.size() > 0) {
                try {
                    if (isCancel()){
                        return false;
                    }
                    ContentProviderResult[] res = mContext.getContentResolver()
                            .applyBatch("sms",
                                    (ArrayList<ContentProviderOperation>) mOperationList);
                    addCount += res.length;
                } catch (RemoteException e) {
                    LogUtil.w(e);
                } catch (OperationApplicationException e) {
                    LogUtil.w(e);
                } catch (Exception e) {
                    LogUtil.w(e);
                } finally {
                    mOperationList.clear();
                }
            }
        } else {
            if (mInboxContentValuesList != null && mInboxContentValuesList.size() > 0) {
                try {
                    if (isCancel()){
                        return false;
                    }
                    int insertCount = mContext.getContentResolver().bulkInsert(Telephony.Sms.Inbox_CONTENT_URI,
                            mInboxContentValuesList
                                    .toArray(new ContentValues[] {}));
                    addCount += insertCount;
                } catch (Exception e) {
                } finally {
                    mInboxContentValuesList.clear();
                }
            }
            if (mSentContentValuesList != null && mSentContentValuesList.size() > 0) {
                try {
                    if (isCancel()){
                        return false;
                    }
                    int insertCount = mContext.getContentResolver().bulkInsert(Telephony.Sms.Sent_CONTENT_URI,
                            mSentContentValuesList
                                    .toArray(new ContentValues[] {}));
                    addCount += insertCount;
                } catch (Exception e) {
                } finally {
                    mSentContentValuesList.clear();
                }
            }
        }
        MyLogger.logD(CLASS_TAG, "end restore:" + System.currentTimeMillis());
        return true;

    }

    private ContentValues parseVmessage(SmsRestoreEntry entry) {
        ContentValues values = new ContentValues();

        /*
         * Fill address
         */
        String address = entry.getSmsAddress();
        if (address != null) {
            values.put("address", address);
        }

        /*
         * Parse body
         */
        boolean mInd = false;
        String body = entry.getBody();
        if (!StringUtil.isEmpty(body)) {
            mInd = body.endsWith(ESCAPE_STR);
        }
        MyLogger.logD(CLASS_TAG, "parseVmessage mInd = " + mInd);
        boolean isRead = false;
        if (mInd) {
            int index = body.lastIndexOf(ESCAPE_STR);
            body = body.substring(0, index);
            MyLogger.logD(CLASS_TAG, "decodeBody = " + body);
        }
        String decodeBody = decodeQuotedPrintable(body.getBytes());
        MyLogger.logD(CLASS_TAG, "decodeBody2 = " + decodeBody);

        if (decodeBody == null) {
            return null;
        }
        String mBodys = decodeBody;
        int endIndex = mBodys.indexOf(END_VBODY);
        if (endIndex > 0) {
            StringBuffer sb = new StringBuffer(mBodys);
            while (endIndex > 0) {
                // drop the character in front of each END:VBODY inside the body
                sb.deleteCharAt(endIndex - 1);
                endIndex += END_VBODY.length();
                endIndex = sb.indexOf(END_VBODY, endIndex);
            }
            mBodys = sb.toString();
        }
        if (mBodys != null) {
            values.put("body", mBodys);
        }

        /*
         * Fill read
         */
        String readByte = entry.getReadByte();
        if (!StringUtil.isEmpty(readByte)) {
            if(readByte.equals("UNREAD")){
                isRead = false;
            }else{
                isRead = true;
            }
            values.put("read", isRead ? 1 : 0);
        }
        /*
         * End of read
         */

        /*
         * Filling property
         */
        String seen = entry.getSeen();
        if (seen != null) {
            values.put("seen", seen);
        }
        /*
         * End of property
         */

        /*
         * Filling is_locked
         */
        String mlocked = entry.getLocked();
        if (!StringUtil.isEmpty(mlocked)) {
            values.put("locked", mlocked.equals("LOCKED") ?
            "1" : "0");
        }

        String simid = "-1";
        if (AppFeatrue.isMtkPlatform()) {
            String simCardid = entry.getSimCardid();
            int slotId = 0;
            if (simCardid != null) {
                try {
                    // Sim1 = 1; Sim2 = 2 in the file, slots start at 0
                    slotId = Integer.parseInt(simCardid) - 1;
                } catch (NumberFormatException e) {
                }
            }
            if (slotId >= 0) {
                simid = ReflectProxy.SIMInfo.getSIMInfoBySlot(mContext, slotId,
                        "-1");
            }
        }

        if (AppFeatrue.isMtkPlatform()) {
            values.put("sim_id", simid);
        }
        String time = entry.getTimeStamp();
        if (time != null) {
            values.put("date", time);
        }

        String boxType = entry.getBoxType();
        if (boxType != null) {
            values.put("type", boxType.equals("INBOX") ? 1
            : 2);
        }
        return values;
    }

    private static final char CR = '\r';
    private static final char LF = '\n';

    private String decodeQuotedPrintable(byte[] in) {
        if (in == null) {
            return null;
        }

        int size = in.length;
        /*
         * LF, CR or = at the end of the input are ignored
         */
        for (int i = size - 1; i > 0; i--) {

            if (in[i] == ESCAPE_CHARS || CR == (char) in[i] || LF == (char) in[i]) {
                MyLogger.logD(CLASS_TAG, "decodeQuotedPrintable:end with'\r','\n'or'='" + " ");
                continue;
            } else {
                size = i + 1;
                break;
            }
        }

        int ptr;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (ptr = 0; ptr < size; ptr++) {
            int b = in[ptr];
            if (in[ptr] == ESCAPE_CHARS) {
                if (ptr + 2 < size) {
                    try {
                        if (ptr + 2 < size && CR == (char) in[ptr + 1] && LF == (char) in[ptr + 2]) {
                            // soft line break "=\r\n", skip it
                            ptr += 2;
                            continue;
                        } else if (++ptr < size && CR == (char) in[ptr] || ptr < size
                        && LF == (char) in[ptr]) {
                            /*
                             * scenario is 011=\r 012, just skip the escape
                             */
                            continue;
                        }
                        int high = Character.digit((char) in[ptr], 16);
                        ptr++;
                        int low = Character.digit((char) in[ptr], 16);
                        if (high == -1 || low == -1) {
                            return null;
                        }
                        buffer.write((char) ((high << 4) + low));
                        continue;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        String ssssBody = new String(buffer.toByteArray());
                        MyLogger.logD(CLASS_TAG, "ArrayIndexOutOfBoundsException " + "ssssBody ="
                        + ssssBody);
                        return null;
                    }
                }
            }
            buffer.write((char) b);
        }
        String bodyString = new String(buffer.toByteArray());
        return bodyString;
    }

    @Override
    public void onStart() {
        super.onStart();
        MyLogger.logD(CLASS_TAG, "onStart()");
    };

    @Override
    public void onEnd() {
        super.onEnd();

        if (mVmessageList != null) {
            mVmessageList.clear();
        }

        if (mOperationList != null) {
            mOperationList = null;
        }

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }

        MyLogger.logD(CLASS_TAG, "onEnd()");
    };

    @Override
    public void onUninit() {
        super.onUninit();

        if (mVmessageList != null) {
            mVmessageList.clear();
        }

        if (mOperationList != null) {
            mOperationList = null;
        }

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
    };

    public List<SmsRestoreEntry> getSmsRestoreEntry() {
        InputStream in = null;
        BufferedReader br = null;
        InputStreamReader isr = null;
        List<SmsRestoreEntry> mList = new ArrayList<SmsRestoreEntry>();
        SmsRestoreEntry mSmsRestoreEntry = null;
        StringBuffer mbody = new StringBuffer();
        boolean appendbody = false;
        long sindex = 0;
        /*
         * Dates without milliseconds are parsed with the second format
         */
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy/MM/dd kk:mm:ss.SSS");
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
        try {
            String fileName = mParentFolderPath + File.separator
                    + "Sms" + File.separator + "sms.vmsg";
            in = new FileInputStream(new File(fileName));
            isr = new InputStreamReader(in);
            br = new BufferedReader(isr);
            String s = null;

            while ((s = br.readLine()) != null) {

                if (isCancel()) {
                    mList.clear();
                    break;
                }
                if (s.startsWith(BEGIN_VMSG)) {
                    if (!appendbody) {
                        mSmsRestoreEntry = new SmsRestoreEntry();
                        LogUtil.d(CLASS_TAG, "startsWith(BEGIN_VMSG)");
                    }
                }
                if (s.startsWith(FROMTEL)) {
                    if (!appendbody) {
                        String mFullSmsAddress = s.substring(4);
                        mSmsRestoreEntry.setSmsAddress(mFullSmsAddress);
                        LogUtil.d(CLASS_TAG, "startsWith(TEL)");
                    }
                }
                if (s.startsWith(XBOX)) {
                    if (!appendbody) {
                        mSmsRestoreEntry.setBoxType(s.substring(6));
                        LogUtil.d(CLASS_TAG, "startsWith(XBOX)");
                    }
                } else if (s.startsWith(SmsRestoreEntry.X_MESSAGE_TYPE)) {
                    if (!appendbody) {
                        final String messageType = s.substring(SmsRestoreEntry.X_MESSAGE_TYPE.length());
                        mSmsRestoreEntry.setBoxType("DELIVER".equalsIgnoreCase(messageType) ?
                                "INBOX" :
                                    "SENDBOX");
                        LogUtil.d(CLASS_TAG, "startsWith(X_MESSAGE_TYPE)");
                    }
                }

                if (s.startsWith(XREAD)) {
                    if (!appendbody) {
                        mSmsRestoreEntry.setReadByte(s.substring(7));
                        LogUtil.d(CLASS_TAG, "startsWith(XREAD)");
                    }
                } else if (s.startsWith(SmsRestoreEntry.X_MESSAGE_STATUS)) {
                    if (!appendbody) {
                        mSmsRestoreEntry.setReadByte(s.substring(SmsRestoreEntry.X_MESSAGE_STATUS.length()));
                        LogUtil.d(CLASS_TAG, "startsWith(X_MESSAGE_STATUS)");
                    }
                }

                if (s.startsWith(XSEEN)) {
                    if (!appendbody) {
                        mSmsRestoreEntry.setSeen(s.substring(7));
                        LogUtil.d(CLASS_TAG, "startsWith(XSEEN)");
                    }
                }

                if (s.startsWith(XSIMID)) {
                    if (!appendbody) {
                        mSmsRestoreEntry.setSimCardid(s.substring(8));
                        LogUtil.d(CLASS_TAG, "startsWith(XSIMID)");
                    }
                } else if (s.startsWith(SmsRestoreEntry.X_MESSAGE_SLOT)) {
                    if (!appendbody) {
                        final String simId = s.substring(SmsRestoreEntry.X_MESSAGE_SLOT.length());
                        mSmsRestoreEntry.setSimCardid(simId);
                        LogUtil.d(CLASS_TAG, "startsWith(X_MESSAGE_SLOT)");
                    }
                }

                if (s.startsWith(XLOCKED)) {
                    if (!appendbody) {
                        mSmsRestoreEntry.setLocked(s.substring(9));
                        LogUtil.d(CLASS_TAG, "startsWith(XLOCKED)");
                    }
                } else if (s.startsWith(SmsRestoreEntry.X_MESSAGE_LOCKED)) {
                    if (!appendbody) {
                        final String isLocked = s.substring(SmsRestoreEntry.X_MESSAGE_LOCKED.length());
                        mSmsRestoreEntry.setLocked(isLocked);
                        LogUtil.d(CLASS_TAG, "startsWith(X_MESSAGE_LOCKED)");
                    }
                }

                if (s.startsWith(DATE)) {
                    if (!appendbody) {

                        String mtimeStamp = s.substring(5);

                        long time;

                        if (mtimeStamp.endsWith(" GMT")) {
                            mtimeStamp = mtimeStamp.substring(0, mtimeStamp
                                    .length() - 4);
                        }
                        /*
                         * If the time format is not correct,
                         * just set time 0
                         */
                        try {
                            time = format.parse(mtimeStamp).getTime();
                        } catch (ParseException e) {
                            try {
                                time = format1.parse(mtimeStamp).getTime();
                            } catch (ParseException e1) {
                                time = 0;
                            }
                        }
                        mSmsRestoreEntry.setTimeStamp(String.valueOf(time));
                        LogUtil.d(CLASS_TAG, "startsWith(DATE)");
                    }
                }

                if (s.startsWith(SUBJECT)) {
                    if (!appendbody) {
                        String bodySlash = s.substring(s
                                .indexOf(VMESSAGE_END_OF_COLON) + 1);
                        mbody.append(bodySlash);
                        LogUtil.d(CLASS_TAG, "startsWith(SUBJECT) bodySlash="
                                + bodySlash);
                        appendbody = true;
                        continue;
                    }

                } /*
                 * check the body
                 */
                else if (s.startsWith(END_VBODY) && mSmsRestoreEntry != null) {
                    mSmsRestoreEntry.setBody(mbody.toString());

                    if (mSmsParams != null && mSmsParams.size() > 0) {
                        if (!mSmsParams.contains(Long.toString(sindex))) {
                            mbody.setLength(0);
                            sindex++;
                        } else {
                            mList.add(mSmsRestoreEntry);
                            mbody.setLength(0);
                            sindex++;

                            MyLogger.logD(CLASS_TAG, "startsWith(END_VBODY)");
                        }
                    } else {
                        mList.add(mSmsRestoreEntry);
                        mbody.setLength(0);
                        MyLogger.logD(CLASS_TAG, "startsWith(END_VBODY)");
                    }
                    /*
                     * end for check body
                     */
                    appendbody = false;
                    continue;
                }

                if (appendbody) {
                    if (mbody.toString().endsWith("=")) {
                        mbody.delete(mbody.lastIndexOf("="), mbody.length());
                    }
                    mbody.append(s);
                    MyLogger.logD(CLASS_TAG, "appendbody=true,tmpbody="
                            + mbody.toString());
                }

            }
            in.close();
            in = null;
        } catch (FileNotFoundException e) {
            LogUtil.w(e);
        } catch (Exception e) {
            MyLogger.logE(CLASS_TAG, "init failed");
        } finally {
            IOUtil.close(isr, br);
        }

        return mList;
    }
    
    private boolean isAlreadyInPhone(SmsRestoreEntry entry) {
        if (mCursor == null) {
            return false;
        }

        String date = entry.getTimeStamp();
        if (StringUtil.isEmpty(date)) {
            return false;
        }

        String dateString = date.trim();
        /*
         * Compare without the last three digits
         */
        final int subIndex = dateString.length() - 3;
        dateString = dateString.substring(0, subIndex);
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            String dateOfPhoneSms = FileUtils.getStringFromCursor(mCursor,
                    "date");
            String address = FileUtils.getStringFromCursor(mCursor,
                    "address");
            if (dateOfPhoneSms == null) {
                dateOfPhoneSms = "";
            }
            final String dateOfPStringhoneSms = dateOfPhoneSms.trim();
            String subDateString = dateOfPStringhoneSms.substring(0,
                    dateOfPStringhoneSms.length() - 3);
            if (subDateString != null && subDateString.equalsIgnoreCase(dateString) &&
                    StringUtil.equals(address, entry.getSmsAddress())) {
                return true;
            }
            mCursor.moveToNext();
        }
        return false;
    }

    static class SmsRestoreEntry {

        // Alternative property names used in vmsg files
        public static final String X_MESSAGE_TYPE   = "X-MESSAGE-TYPE:";
        public static final String X_MESSAGE_STATUS = "X-MESSAGE-STATUS:";
        public static final String X_MESSAGE_SLOT   = "X-MESSAGE-SLOT:";
        public static final String X_MESSAGE_LOCKED = "X-MESSAGE-LOCKED:";

        private String smsAddress;
        private String body;
        private String simCardid;
        private String boxType;
        private String readByte;
        private String seen;
        private String timeStamp;
        private String locked;

        public String getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        public String getReadByte() {
            if (readByte == null) {
                readByte = "READ";
            }
            return readByte;
        }

        public void setReadByte(String readByte) {
            this.readByte = readByte;
        }

        public String getSeen() {
            if (seen == null) {
                seen = "1";
            }
            return seen;
        }

        public void setSeen(String seen) {
            this.seen = seen;
        }

        public String getBoxType() {
            return boxType;
        }

        public void setBoxType(String boxType) {
            this.boxType = boxType;
        }

        public String getSimCardid() {
            return simCardid;
        }

        public void setSimCardid(String simCardid) {
            this.simCardid = simCardid;
        }

        public String getLocked() {
            return locked;
        }

        public void setLocked(String locked) {
            this.locked = locked;
        }

        public String getSmsAddress() {
            return smsAddress;
        }

        public void setSmsAddress(String smsAddress) {
            this.smsAddress = smsAddress;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

    }

    @Override
    public int getAddCount() {
        return addCount;
    }

    @Override
    public void sendStartBroadcast() {
        final Intent intent = new Intent("com.lenovo.leos.cloud.sync.SmsRestore.Start");
        mContext.sendBroadcast(intent);
    }

    @Override
    public void sendFinishBroadcast() {
        final Intent intent = new Intent("com.lenovo.leos.cloud.sync.SmsRestore.Finish");
        mContext.sendBroadcast(intent);
    }

    @Override
    public int getModuleType() {
        return 2;
    }
}
