/*
 * Backs up the device call log into one XML file. init() queries every call log row and leaves the
 * shared cursor on the first one. onStart() prepares a "Calllog" folder under mParentFolderPath
 * and starts an XML composer, but only when rows exist. Each implementComposeOneEntity() call
 * turns the current row into a CallLogXmlInfo, appends it and advances the cursor. onEnd()
 * finishes the XML, writes calllog.xml when getComposed() is above zero, and closes the cursor, so
 * init() must run before onStart() and the row loop.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CallLogBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/CallLogBackupComposer";

    private CallLogXmlComposer mXmlComposer;
    private Cursor mCursor;

    public CallLogBackupComposer(Context ctx) {
        super(ctx);
    }

    @Override
    public final int getModuleType() {
        return 512;
    }

    @Override
    public final boolean init() {
        boolean ret = false;
        try {
            // Queries all columns with no filter and no sort order, so rows come in the provider's
            // default order, unlike peekTotal which passes DEFAULT_SORT_ORDER.
            this.mCursor = this.mContext.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, null,
                    null, null, null);
            if (null != this.mCursor) {
                ret = true;
                this.mCursor.moveToFirst();
            }
        } catch (Exception e) {
            this.mCursor = null;
            ret = false;
        }
        MyLogger.logD(CLASS_TAG, "init():" + ret + ",count::"
                + (null != this.mCursor ? this.mCursor.getCount() : 0));
        return ret;
    }

    @Override
    public final int getCount() {
        // A null or closed cursor counts as 0 rows, which is also what callers see after onEnd()
        // has closed it.
        int count = null != this.mCursor && !this.mCursor.isClosed() ? this.mCursor
                .getCount() : 0;
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    @Override
    public final boolean isAfterLast() {
        // A missing or closed cursor is treated as past the end, so a loop driven by this check
        // stops instead of reading.
        boolean isAfterLast = null != this.mCursor && !this.mCursor.isClosed() ? this.mCursor
                .isAfterLast() : true;
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + isAfterLast);
        return isAfterLast;
    }

    @Override
    public final boolean implementComposeOneEntity() {
        boolean ret = false;
        // The composer exists only if onStart() found rows, so with an empty call log every call
        // returns false here.
        if (null == this.mXmlComposer) {
            return ret;
        }
        if (null == this.mCursor || this.mCursor.isClosed()
                || this.mCursor.isAfterLast()) {
            return ret;
        }
        String nameVerify=null;
        String numlabel=null;
        String numtype=null;
        String itemdir=null;
        String listdir=null;
        String dateend=null;
        String desdate=null;
        String duration=null;
        String isread=null;
        String isnew=null;
        String number=null;
        String type=null;
        String simId=null;
        String vtCall=null;
        String subId=null;
        String rawContactId=null;
        String dataId=null;
        String ipPrefix=null;
        String presentation=null;


        try {
            nameVerify=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.CACHED_NAME);
            numlabel=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.CACHED_NUMBER_LABEL);
            numtype=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.CACHED_NUMBER_TYPE);
            itemdir=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.CONTENT_ITEM_TYPE);
            listdir=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.CONTENT_TYPE);
            dateend=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.DATE);
            desdate=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.DEFAULT_SORT_ORDER);
            duration=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.DURATION);
            isread=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.IS_READ);
            isnew=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.NEW);
            number=FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.NUMBER);
            type= FileUtils.getStringFromCursor(this.mCursor, CallLog.Calls.TYPE);
            // These columns are read through the integer helper, which yields a decimal string or
            // null.
            simId = getIntegerValueStringFromCursor(this.mCursor, "simid");
            vtCall = getIntegerValueStringFromCursor(this.mCursor, "vtcall");
            subId = getIntegerValueStringFromCursor(this.mCursor, "sub_id");
            rawContactId = getIntegerValueStringFromCursor(this.mCursor, "raw_contact_id");
            dataId = getIntegerValueStringFromCursor(this.mCursor, "data_id");
            ipPrefix = FileUtils.getStringFromCursor(this.mCursor, "ip_prefix");
            // The cancel check runs after the reads but before appending, and returns before
            // moveToNext(), so the cursor stays on this row.
            if (isCancel()) {
                // cancelled: leave the cursor where it is
                return false;
            } else {
                // The presentation column is read only above API 18; on older releases it stays
                // null in the record.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    presentation = getIntegerValueStringFromCursor(this.mCursor, "presentation");
                }
                // Note the argument order: subId is passed before simId, the reverse of the order
                // in which they were read.
                CallLogXmlInfo callLog = new CallLogXmlInfo(nameVerify,
                        numlabel, numtype, itemdir, listdir, dateend, desdate, duration,
                        isread, isnew, number, type, subId,simId, vtCall, rawContactId, dataId,ipPrefix,presentation);
                this.mXmlComposer.addOneMmsRecord(this.mContext, callLog);
                ret = true;
            }
        } catch (Exception e) {
            // A failing row is logged and yields false, but the cursor still advances below, so
            // one bad row is skipped rather than retried forever.
            LogUtil.w(e);
        }

        this.mCursor.moveToNext();
        return ret;
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.getCount() > 0) {
            String dstDir = this.mParentFolderPath + File.separator
                    + "Calllog";
            File parentDir = new File(dstDir);
            // Locking on Composer.class serializes the create-or-clear step with any other code
            // that holds the same lock.
            synchronized (Composer.class) {
                if (!parentDir.exists()) {
                    // A mkdirs failure is only logged; the later write in onEnd() then throws an
                    // IOException, which goes to the reporter.
                    if (!parentDir.mkdirs()) {
                        LogUtil.d("mkdirs fail." + parentDir.getAbsolutePath());
                    }
                } else {
                    // Only plain files are deleted, so a calllog.xml left from an earlier run goes
                    // away while subfolders are kept.
                    File[] children = parentDir.listFiles();
                    if (children != null && children.length > 0) {
                        for (File file : children) {
                            if (file != null && file.isFile()) {
                                if (!file.delete()) {
                                    LogUtil.d("delete fail." + file.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }

            this.mXmlComposer = new CallLogXmlComposer();
            if (null != this.mXmlComposer) {
                this.mXmlComposer.startCompose();
            }
        }
    }

    @Override
    public void onEnd() {
        super.onEnd();
        if (null != this.mXmlComposer) {
            // endCompose() runs first so the text read next is the finished document.
            this.mXmlComposer.endCompose();
            String xmlinfo = this.mXmlComposer.getXmlInfo();
            if (this.getComposed() > 0 && null != xmlinfo) {
                try {
                    this.writeToFile(xmlinfo);
                } catch (IOException e) {
                    // An IOException from the write goes to the reporter when one is set, and is
                    // logged either way.
                    if (mReporter != null) {
                        mReporter.onErr(e);
                    }
                    LogUtil.w(e);
                }
            }
        }
        // Nulling the cursor after closing makes getCount() return 0 and isAfterLast() return true
        // from then on.
        if (null != this.mCursor) {
            this.mCursor.close();
            this.mCursor = null;
        }
    }

    private void writeToFile(String str) throws IOException {
        FileOutputStream fd = null;
        try {
            // Opens calllog.xml inside the Calllog folder and replaces any existing content.
            fd = new FileOutputStream(this.mParentFolderPath + File.separator
                    + "Calllog" + File.separator + "calllog.xml");
            // getBytes() with no argument encodes with the platform default charset.
            byte[] data = str.getBytes();
            fd.write(data, 0, data.length);
            fd.flush();
            // Closing here and then nulling fd keeps the finally block from closing the stream a
            // second time; on an early failure the finally block closes it instead.
            fd.close();
            fd = null;
        } catch (IOException e) {
            // IOExceptions are rethrown so onEnd() can report them; any other exception is only
            // logged and the method returns normally.
            throw e;
        } catch (Exception e) {
            LogUtil.w(e);
        } finally {
            IOUtil.close(fd);
        }
    }

    /**
     * Counts call log rows with its own short-lived cursor, without touching an instance; it
     * returns 0 when the query throws or returns null.
     */
    public static int peekTotal(Context ctx) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, null,
                    null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            if (null != cursor
                    && !cursor.isClosed()) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            // query failed: report what was counted so far
        } finally {
            // The cursor is closed on both paths, including after a failed getCount().
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    private String getIntegerValueStringFromCursor(Cursor cursor,
                                                   String columnName) {
        // Returns null without touching the cursor when it is null or closed, or when the column
        // name is empty.
        if (cursor == null || cursor.isClosed() || StringUtil.isEmpty(columnName))
            return null;
        Integer values = null;
        values = FileUtils.getIntegerFromCursor(cursor, columnName);
        // An Integer 2 becomes "2", and a null value stays null rather than becoming the text
        // "null".
        return values==null?null:String.valueOf(values.intValue());
    }
}
