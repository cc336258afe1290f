/*
 * Backs up the device's SMS inbox and sent box into one vMessage text file. init queries both
 * boxes, optionally limited to chosen row ids, and puts each cursor on its first row. onStart then
 * opens Sms/sms.vmsg under the parent folder, but only when those cursors hold rows. Each
 * implementComposeOneEntity call turns one row into a VMSG block, taking inbox rows before sent
 * rows, and advances that cursor until isAfterLast reports both are spent. onEnd closes the writer
 * and both cursors, while peekTotal counts messages without using instance state.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.constants.Telephony;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.proxy.ReflectProxy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class SmsBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/SmsBackupComposer";
    private static final String VMESSAGE_END_OF_COLON = ":";
    private static final String VMESSAGE_END_OF_SEMICOLON = ";";
    private static final String VMESSAGE_END_OF_LINE = "\r\n";
    private static final String VMESSAGE_DEFAULT_EXPORT_CHARSET = "UTF-8";
    private static final String UTF = "UTF-8";
    private static final String VERSION = "VERSION:";
    private static final String BEGIN_VMSG = "BEGIN:VMSG";
    private static final String BEGIN_VCARD = "BEGIN:VCARD";
    private static final String FROMTEL = "TEL:";
    private static final String END_VCARD = "END:VCARD";
    private static final String BEGIN_VBODY = "BEGIN:VBODY";
    private static final String XBOX = "X-BOX:";
    private static final String XREAD = "X-READ:";
    private static final String XSEEN = "X-SEEN:";
    private static final String XTYPE = "X-TYPE:";
    private static final String XLOCKED = "X-LOCKED:";
    private static final String XSIMID = "X-SIMID:";
    private static final String DATE = "Date:";
    private static final String SUBJECT = "Subject;";
    private static final String ENCODING = "ENCODING=";
    private static final String QUOTED = "QUOTED-PRINTABLE";
    private static final String CHARSET = "CHARSET=";
    private static final String END_VBODY = "END:VBODY";
    private static final String END_VMSG = "END:VMSG";

    static public final String X_MESSAGE_STATUS = "X-MESSAGE-STATUS:";
    static public final String X_MESSAGE_SLOT = "X-MESSAGE-SLOT:";
    static public final String X_MESSAGE_TYPE = "X-MESSAGE-TYPE:";
    static public final String X_MESSAGE_TYPE_DELIVER = "DELIVER";
    static public final String X_MESSAGE_TYPE_SUBMIT = "SUBMIT";
    static public final String X_MESSAGE_LOCKED = "X-MESSAGE-LOCKED:";
    private static final String X_IRMS_TYPE = "X-IRMS-TYPE:MSG";

    private static final String COLUMN_NAME_ADDRESS = "address";
    private static final String COLUMN_NAME_SIM_ID = "sim_id";
    private static final String COLUMN_NAME_THREAD_ID = "thread_id";
    private static final String COLUMN_NAME_BODY = "body";
    private static final String COLUMN_NAME_DATE = "date";
    private static final String COLUMN_NAME_READ = "read";
    private static final String COLUMN_NAME_SEEN = "seen";
    private static final String COLUMN_NAME_TYPE = "type";
    private static final String COLUMN_NAME_LOCKED = "locked";
    private static final String COLUMN_NAME_SC = "service_center";

    /**
     * Builds one CRLF-terminated VMSG block from values that are already formatted. With isCmcc
     * the VCARD comes first, and the VBODY carries the X-BOX, X-READ, X-SEEN, X-SIMID, X-LOCKED
     * and X-TYPE lines plus a Date with milliseconds. Otherwise X-IRMS and X-MESSAGE header lines
     * come before a VERSION:2.1 VCARD, the VBODY holds only a Date with a GMT suffix, and seen is
     * not written. body must already be quoted-printable, because it follows the Subject property
     * that declares that encoding.
     */
    private String combineVmsg(long timeStamp, String readByte, String box, String simId, String locked,
                                  String address, String body,String seen,boolean isCmcc) {
        StringBuilder builer = new StringBuilder();
        // BEGIN:VMSG
        builer.append(BEGIN_VMSG);
        builer.append(VMESSAGE_END_OF_LINE);
        // VERSION:1.1
        builer.append(VERSION);
        builer.append("1.1");
        builer.append(VMESSAGE_END_OF_LINE);

        if(isCmcc){
            // BEGIN:VCARD
            builer.append(BEGIN_VCARD);
            builer.append(VMESSAGE_END_OF_LINE);
            //TEL:
            builer.append(FROMTEL);
            builer.append(address);
            builer.append(VMESSAGE_END_OF_LINE);
            // END:VCARD
            builer.append(END_VCARD);
            builer.append(VMESSAGE_END_OF_LINE);

            // BEGIN:VBODY
            builer.append(BEGIN_VBODY);
            builer.append(VMESSAGE_END_OF_LINE);
            // X-BOX:SENDBOX/INBOX
            builer.append(XBOX);
            builer.append(box);
            builer.append(VMESSAGE_END_OF_LINE);
            // X-READ:READ/UNREAD
            builer.append(XREAD);
            builer.append(readByte);
            builer.append(VMESSAGE_END_OF_LINE);
            builer.append(XSEEN);
            builer.append(seen);
            builer.append(VMESSAGE_END_OF_LINE);
            // X-SIMID:0 /SLOT
            builer.append(XSIMID);
            builer.append(simId);
            builer.append(VMESSAGE_END_OF_LINE);
            //X-LOCKED:UNLOCKED/LOCKED
            builer.append(XLOCKED);
            builer.append(locked);
            builer.append(VMESSAGE_END_OF_LINE);

            builer.append(XTYPE);
            builer.append("SMS");
            builer.append(VMESSAGE_END_OF_LINE);
            // Date:
            builer.append(DATE);
            builer.append(formatTimeStampString(timeStamp));
            builer.append(VMESSAGE_END_OF_LINE);
        }else{
            builer.append(X_IRMS_TYPE);
            builer.append(VMESSAGE_END_OF_LINE);
            builer.append(X_MESSAGE_TYPE);
            // remoteBox is INBOX or SENDBOX here, so the case-insensitive match gives DELIVER for
            // inbox rows and SUBMIT for sent rows.
            builer.append("InBox".equalsIgnoreCase(box) ? X_MESSAGE_TYPE_DELIVER : X_MESSAGE_TYPE_SUBMIT);
            builer.append(VMESSAGE_END_OF_LINE);
            builer.append(X_MESSAGE_STATUS);
            builer.append(readByte);
            builer.append(VMESSAGE_END_OF_LINE);
            builer.append(X_MESSAGE_SLOT);
            builer.append(simId);
            builer.append(VMESSAGE_END_OF_LINE);
            builer.append(X_MESSAGE_LOCKED);
            builer.append(locked);
            builer.append(VMESSAGE_END_OF_LINE);

            // BEGIN:VCARD
            builer.append(BEGIN_VCARD);
            builer.append(VMESSAGE_END_OF_LINE);
            builer.append("VERSION:2.1");
            builer.append(VMESSAGE_END_OF_LINE);
            builer.append(FROMTEL);
            builer.append(address);
            builer.append(VMESSAGE_END_OF_LINE);
            // END:VCARD
            builer.append(END_VCARD);
            builer.append(VMESSAGE_END_OF_LINE);
            // BEGIN:VBODY
            builer.append(BEGIN_VBODY);
            builer.append(VMESSAGE_END_OF_LINE);
            // Date:
            builer.append(DATE);
            builer.append(formatTimeStringCT(timeStamp));
            builer.append(VMESSAGE_END_OF_LINE);
        }
        // Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:
        builer.append(SUBJECT);
        builer.append(ENCODING);
        builer.append(QUOTED);
        builer.append(VMESSAGE_END_OF_SEMICOLON);
        builer.append(CHARSET);
        builer.append(VMESSAGE_DEFAULT_EXPORT_CHARSET);
        builer.append(VMESSAGE_END_OF_COLON);
        // quoted-printable body
        builer.append(body);
        builer.append(VMESSAGE_END_OF_LINE);
        // END:VBODY
        builer.append(END_VBODY);
        builer.append(VMESSAGE_END_OF_LINE);
        // END:VMSG
        builer.append(END_VMSG);
        builer.append(VMESSAGE_END_OF_LINE);
        return builer.toString();
    }

    /**
     * onStart opens this only when there is something to back up; otherwise it stays null and
     * implementComposeOneEntity reports failure.
     */
    Writer mWriter = null;

    /**
     * Index 0 holds the inbox cursor and index 1 the sent-box cursor, in the same order as
     * mSmsUriArray; each entry stays null until its query in init returns a cursor.
     */
    private Cursor[] mSmsCursorArray = new Cursor[] { null, null };
    private static final Uri[] mSmsUriArray = new Uri[] { Telephony.Sms.Inbox_CONTENT_URI, Telephony.Sms.Sent_CONTENT_URI};

    public SmsBackupComposer(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // Sums the rows of open cursors; null or closed cursors add nothing, so the result is 0
        // before init.
        int rtn = 0;
        for (Cursor cursor2 : mSmsCursorArray) {
            if (cursor2 != null && !cursor2.isClosed() && cursor2.getCount() > 0) {
                rtn += cursor2.getCount();
            }
        }
        MyLogger.logD(CLASS_TAG, "getCount():" + rtn);
        return rtn;
    }

    @Override
    public int getModuleType() {
        return 2;
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public boolean init() {
        boolean rtn = false;
        StringBuilder select = null;
        String selectStr = null;

        // prepare to read inbox messages
        if (mSmsInboxParams != null && mSmsInboxParams.size() != 0) {
            // With ids 5 and 9 this yields _id IN (5,9): each id gets a trailing comma, and the
            // last comma is removed before the closing parenthesis.
            select = new StringBuilder();
            select.append("_id");
            select.append(" IN (");
            for (String inboxId : mSmsInboxParams) {
                if (inboxId == null) {
                    continue;
                }
                select.append(inboxId + ",");
            }
            select.deleteCharAt(select.length() - 1);
            select.append(")");
        }
        // With no chosen ids the selection stays null, so the query returns every inbox row.
        selectStr = (select == null || select.length() <= 0) ? null : select.toString();

        try {
            // Rows come in ascending date order; a failed query is logged and leaves the slot
            // null.
            mSmsCursorArray[0] = mContext.getContentResolver().query(mSmsUriArray[0], null, selectStr, null, "date ASC");
        } catch (Exception e) {
            LogUtil.w(e);
        }
        if (mSmsCursorArray[0] != null) {
            // Puts the cursor on its first row so implementComposeOneEntity can read it directly;
            // an empty cursor is at once after its last row.
            mSmsCursorArray[0].moveToFirst();
            rtn = true;
        }

        // prepare to read sent box message
        if (select == null) {
            select = new StringBuilder();
        } else {
            select.setLength(0);
        }
        if (mSmsSentboxParams != null && mSmsSentboxParams.size() != 0) {
            select.append("_id");
            select.append(" IN (");
            for (String sentId : mSmsSentboxParams) {
                if (sentId == null) {
                    continue;
                }
                select.append(sentId + ",");
            }
            select.deleteCharAt(select.length() - 1);
            select.append(")");
        }
        selectStr = (select == null || select.length() <= 0) ? null : select.toString();

        try {
            // Unlike the inbox query, an exception here is dropped without logging; the result is
            // still true if the inbox cursor was obtained.
            mSmsCursorArray[1] = mContext.getContentResolver().query(mSmsUriArray[1], null, selectStr, null, "date ASC");
        } catch (Exception e) {
        }
        if (mSmsCursorArray[1] != null) {
            mSmsCursorArray[1].moveToFirst();
            rtn = true;
        }
        MyLogger.logD(CLASS_TAG, "init():" + rtn + ",count:" + getCount());
        return rtn;
    }

    @Override
    public boolean isAfterLast() {
        // Null cursors count as finished, so this is true only when every non-null cursor has
        // passed its last row.
        boolean rtn = true;
        for (Cursor cursor2 : mSmsCursorArray) {
            if (cursor2 != null && !cursor2.isAfterLast()) {
                rtn = false;
                break;
            }
        }
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + rtn);
        return rtn;
    }

    @Override
    public boolean implementComposeOneEntity() {
        // Writes at most one message per call. The loop picks the first cursor not yet exhausted,
        // so all inbox rows go out before any sent row, and the method returns from inside the
        // loop after that one row.
        boolean rtn = false;
        boolean isCmcc = AppFeatrue.isCmcc();
        for (int i = 0; i < mSmsCursorArray.length; ++i) {
            if (mSmsCursorArray[i] == null || mSmsCursorArray[i].isAfterLast()) {
                continue;
            }
            Cursor cursor = mSmsCursorArray[i];

            long timeStamp = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_DATE));

            MyLogger.logI(CLASS_TAG, "mtime =" + timeStamp);
            int readByte = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_READ));
            // Any nonzero read value is treated as read.
            readByte = (readByte == 0) ? 0 : 1;

            String read = (readByte == 0) ? "UNREAD" : "READ";

            String seen = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SEEN));

            int typeId = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TYPE));
            String remoteBox = "";
            // Type 1 maps to INBOX, 2 to SENDBOX, and any other value falls back to INBOX.
            switch (typeId) {
            case 1:// INBOX
                remoteBox = "INBOX";
                break;
            case 2:// SENTBOX
                remoteBox = "SENDBOX";
                break;
            default:
                remoteBox = "INBOX";
                break;
            }

            // Only MTK platforms read sim_id; elsewhere the slot stays 0.
            long simId = 1;
            if (AppFeatrue.isMtkPlatform()) {
                simId = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SIM_ID));
            }
            String slot = "0";

            if (AppFeatrue.isMtkPlatform() && simId >= 0) {
                int slotId = ReflectProxy.SIMInfo.getSlotById(mContext, simId, -1);
                // The looked-up slot index is shifted by one, so slot 0 is written as 1 and the
                // default -1 as 0.
                slot = String.valueOf(slotId + 1);
            }

            int lockedByte = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LOCKED));
            // Only a value of exactly 1 counts as locked.
            lockedByte = (lockedByte == 1) ? 1 : 0;
            String locked = (lockedByte == 0) ? "UNLOCKED" : "LOCKED";

            String address = null;
            if (i == 3) {
                String threadId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_THREAD_ID));
                Cursor smsCursor = null;
                try {
                    Uri smsUri = Uri.parse("content://sms");
                    // the projection carries a whole query to reach the draft's address
                    String threadSelect = TRICKY_TO_GET_DRAFT_SMS_ADDRESS + threadId + " --";
                    String[] threadSelectArgs = new String[] { threadSelect };
                    smsCursor = mContext.getContentResolver().query(smsUri, threadSelectArgs, null, null, null);
                } catch (Exception e) {
                    LogUtil.w(e);
                    smsCursor = null;
                }
                if (smsCursor != null) {
                    if (smsCursor.moveToFirst()) {
                        address = smsCursor.getString(smsCursor.getColumnIndex(COLUMN_NAME_ADDRESS));
                    }
                    smsCursor.close();
                }
            } else {
                address = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ADDRESS));
            }
            // A missing address or body becomes an empty string, so the block never contains the
            // text null.
            if (address == null) {
                address = "";
            }
            String body = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BODY));
            if (body == null) {
                body = "";
            }
            MyLogger.logD(CLASS_TAG, "implementComposeOneEntity body =" + body);

            // escape END:VBODY inside the body so it does not end the entry
            StringBuffer phoneAddress = new StringBuffer(body);
            int position = phoneAddress.indexOf(END_VBODY);
            // Cancellation is checked between steps; returning here leaves the cursor on the same
            // row.
            if (isCancel()) {
                return false;
            }
            while (position >= 0) {
                // A slash goes in front of each match, so a body of aEND:VBODY becomes
                // a/END:VBODY. position is moved past the slash, and the next search starts after
                // the escaped marker, so the same match is not found again.
                phoneAddress.insert(position, "/");
                position++;
                position = phoneAddress.indexOf(END_VBODY, position + END_VBODY.length());
                if (position < 0) {
                    break;
                }
            }
            if (isCancel()) {
                return false;
            }
            String strBuffer = encodeQuotedPrintable(phoneAddress.toString());
            String message = combineVmsg(timeStamp, read, remoteBox, slot, locked, address, strBuffer, seen,isCmcc);
            MyLogger.logI(CLASS_TAG, "combineVmsg:timeStamp=" + timeStamp + ",readByte=" + read
                    + ",locked =" + locked + ",body =" + strBuffer);

            try {
                if (mWriter == null) {
                    return false;
                }
                if (isCancel()) {
                    return false;
                }
                mWriter.write(message);
                rtn = true;
            } catch (Exception e) {
                MyLogger.logE(CLASS_TAG, "mWriter.write() failed");
                rtn = false;
            } finally {
                // The cursor advances even when the writer is null, cancellation is seen inside
                // the try, or the write fails, because finally also runs on those returns; that
                // row is then not retried.
                cursor.moveToNext();
            }
            return rtn;
        }
        // Reached only when both cursors are null or exhausted.
        return false;
    }

    /**
     * Encodes every UTF-8 byte, plain ASCII included, as =XX in upper-case hex, and adds a soft
     * line break =CRLF once a line reaches 67 characters. Each byte adds 3 characters, so the
     * first break falls after 23 bytes (69 characters); é becomes =C3=A9. Null or empty input
     * yields an empty string.
     */
    private String encodeQuotedPrintable(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        final int QUOTED_LENGTH = 67;
        int count = 0;
        StringBuilder sb = new StringBuilder();
        byte[] valueBytes;
        try {
            valueBytes = value.getBytes(UTF);
        } catch (UnsupportedEncodingException e) {
            // UTF is a valid encoding. Fall back to the default charset just in case
            MyLogger.logE(CLASS_TAG, " cannot be used. Try default charset");
            valueBytes = value.getBytes();
        }

        for (byte b : valueBytes) {
            sb.append(String.format("=%02X", b));
            count += 3;

            if (count >= QUOTED_LENGTH) {
                sb.append("=\r\n");
                count = 0;
            }
        }

        return sb.toString();
    }

    /**
     * Projection text that, followed by a thread id, forms a query joining sms, threads and
     * canonical_addresses to fetch the recipient address of that thread.
     */
    private static final String TRICKY_TO_GET_DRAFT_SMS_ADDRESS = "canonical_addresses.address from sms,threads,canonical_addresses where sms.thread_id=threads._id and threads.recipient_ids=canonical_addresses._id and sms.thread_id =";

    @Override
    public final void onStart() {
        super.onStart();
        MyLogger.logE(CLASS_TAG, "onStart():mParentFolderPath:" + mParentFolderPath);
        // Nothing is created when there are no rows, so init must run before onStart for a file to
        // be opened.
        if (getCount() > 0) {
            File smsfolder = new File(mParentFolderPath + File.separator + "Sms");
            // Locking on Composer.class makes folder creation wait for any other code that
            // synchronises on the same class.
            synchronized (Composer.class) {
                if (!smsfolder.exists()) {
                    smsfolder.mkdirs();
                }
            }
            File file = new File(smsfolder.getAbsolutePath() + File.separator + "sms.vmsg");

            // A failed createNewFile is only logged; the FileOutputStream below still tries to
            // open the file.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    MyLogger.logE(CLASS_TAG, "onStart():file:" + file.getAbsolutePath());
                    MyLogger.logE(CLASS_TAG, "onStart():create file failed");
                }
            }
            try {
                // FileOutputStream replaces any earlier content of sms.vmsg rather than appending
                // to it.
                mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            } catch (Exception e) {
                MyLogger.logE(CLASS_TAG, "new BufferedWriter failed");
            }
        }
    }

    @Override
    public final void onEnd() {
        super.onEnd();
        // Closing the BufferedWriter flushes the buffered messages to the file; the cursors are
        // closed afterwards even if this fails.
        try {
            MyLogger.logE(CLASS_TAG, "SmsBackupComposer onEnd");
            if (mWriter != null) {
                MyLogger.logE(CLASS_TAG, "mWriter.close()");
                mWriter.close();
            }
        } catch (Exception e) {
            MyLogger.logE(CLASS_TAG, "mWriter.close() failed");
        }
        for (Cursor cursor : mSmsCursorArray) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void sendFinishBroadcast() {
    }

    private String formatTimeStampString(long when) {
        // kk numbers hours from 1 to 24, so midnight prints as 24; the pattern keeps milliseconds.
        String formatter = "yyyy/MM/dd kk:mm:ss.SSS";
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatter);
        Date date = new Date(when);
        return dateFormat.format(date);
    }

    private String formatTimeStringCT(long when) {
        String formatter = "yyyy/MM/dd kk:mm:ss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatter);
        Date date = new Date(when);
        // Same pattern without milliseconds, followed by the literal text GMT.
        return dateFormat.format(date) + " GMT";
    }

    /**
     * Counts all inbox and sent messages using unfiltered queries. Each pass sums the whole array,
     * but cursors from earlier passes are already closed and so skipped, which counts each box
     * once: 10 inbox and 4 sent rows give 10, then 14. A failing query adds nothing.
     */
    public static int peekTotal(Context context) {
        int total = 0;
        Cursor[] mPeekSmsCursor = new Cursor[] { null, null };
        for (int i = 0; i < mSmsUriArray.length; ++i) {
            try {
                Cursor smsCursor = context.getContentResolver().query(mSmsUriArray[i], null, null, null, "date ASC");
                mPeekSmsCursor[i] = smsCursor;

                for (Cursor cursor2 : mPeekSmsCursor) {
                    if (cursor2 != null && !cursor2.isClosed() && cursor2.getCount() > 0) {
                        total += cursor2.getCount();
                    }
                }
            } catch (Exception e) {
            } finally {
                for (Cursor cursor2 : mPeekSmsCursor) {
                    if (cursor2 != null && !cursor2.isClosed()) {
                        cursor2.close();
                    }
                }
            }
        }
        return total;
    }

}
