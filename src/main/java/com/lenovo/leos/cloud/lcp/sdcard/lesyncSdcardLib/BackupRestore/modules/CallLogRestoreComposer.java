/*
 * Restores call-log records from a backup folder into the device call log. init reads
 * Calllog/calllog.xml under mParentFolderPath, turns it into a list of CallLogXmlInfo with
 * CallLogXmlParser, and probes which optional columns the call-log provider has. onStart deletes
 * every existing call-log row. Each implementComposeOneEntity call then inserts the record at mIdx
 * and advances it, while isAfterLast and getCount report progress over the same list. init must
 * run before implementComposeOneEntity, because that method reads mRecordList without a null
 * check.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CallLogRestoreComposer extends Composer {
    /**
     * @Ignore TAG for Logging.
     */
    private static final String CLASS_TAG = "BackupRestore/CallLogRestoreComposer";

    /**
     * @Ignore the cache record list to store the calllog info.
     */
    private List<CallLogXmlInfo> mRecordList;

    /**
     * Index of the next record to insert. It starts at 0, is advanced only by
     * implementComposeOneEntity and is compared against the list size by isAfterLast.
     */
    private int mIdx;

    /**
     * Set by initCallLogTagFromDB to true only when the provider's cursor has a "simid" column.
     * Each optional value is written only when its flag is set, so inserts never name a column the
     * provider lacks.
     */
    private boolean bSimid = false;

    /**
     * True when the provider exposes "vtcall".
     */
    private boolean bVtcall = false;

    /**
     * True when the provider exposes "sub_id".
     */
    private boolean bSubId = false;

    /**
     * True when the provider exposes "raw_contact_id".
     */
    private boolean bRawContactId = false;

    /**
     * True when the provider exposes "data_id".
     */
    private boolean bDataId = false;

    /**
     * True when the provider exposes "ip_prefix".
     */
    private boolean bIpPrefix = false;

    public CallLogRestoreComposer(Context context) {
        super(context);
    }

    /**
     * @Ignore get the count of the calllog records.
     */
    @Override
    public int getCount() {
        // Stays 0 before init has built the list.
        int count = 0;

        if (null != mRecordList) {
            count = mRecordList.size();
        }
        MyLogger.logD(CLASS_TAG, "getCount():" + count);
        return count;
    }

    /**
     * @Ignore read the calllog.xml and parse to memory for separately restore.
     */
    @Override
    public boolean init() {
        // Get file path of "Calllog/calllog.xml";
        StringBuilder mFilePathBuilder = new StringBuilder();
        // For example, a parent path of /sdcard/backup gives /sdcard/backup/Calllog/calllog.xml.
        mFilePathBuilder.append(mParentFolderPath).append(File.separator).append("Calllog")
                .append(File.separator).append("calllog.xml");
        String mFilePath = mFilePathBuilder.toString();

        // Read file
        String mFileContent = readFileContent(mFilePath);
        // Parse
        if (null != mFileContent) {
            // On a parse error the parser returns whatever records it had finished, possibly none.
            mRecordList = CallLogXmlParser.parse(mContext, mFileContent);
        } else {
            // A missing or unreadable file yields an empty list, so init still succeeds and the
            // restore inserts nothing.
            mRecordList = new ArrayList<CallLogXmlInfo>();
        }

        // Must run before any insert so the optional-column flags are known.
        initCallLogTagFromDB();

        MyLogger.logD(CLASS_TAG, "init():true,count:" + mRecordList.size());
        return true;
    }

    /**
     * @Ignore check whether the calllog records have been restored over.
     */
    @Override
    public boolean isAfterLast() {
        // Reports finished when the list was never built.
        boolean isAfterLast = true;
        if (mRecordList != null) {
            isAfterLast = (mIdx >= mRecordList.size());
        }
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + isAfterLast);
        return isAfterLast;
    }

    /**
     * @Ignore restore one calllog record to the call log provider.
     */
    @Override
    protected boolean implementComposeOneEntity() {
        boolean value = false;
        // Returns false without inserting once every record is used or the job is cancelled.
        if (mIdx < mRecordList.size() && !isCancel()) {
            // Post-increment advances the index before the insert, so a record whose insert fails
            // or is cancelled is skipped, not retried.
            CallLogXmlInfo info = mRecordList.get(mIdx++);
            ContentValues values = new ContentValues();
            // Only non-null fields are put, leaving the provider's defaults for the rest. The keys
            // match the attribute names that CallLogXmlComposer writes and CallLogXmlParser reads.
            if (info.getCachedName() != null) {
                values.put("name", info.getCachedName());
            }
            if (info.getmCachedNumberLabel() != null) {
                values.put("numberlabel", info.getmCachedNumberLabel());
            }
            if (info.getCachedNumberType() != null) {
                values.put("numbertype", info.getCachedNumberType());
            }
            if (info.getContentItemType() != null) {
                values.put("vnd.android.cursor.item/calls", info.getContentItemType());
            }
            if (info.getContentType() != null) {
                values.put("vnd.android.cursor.dir/calls", info.getContentType());
            }
            if (info.getDate() != null) {
                values.put("date", info.getDate());
            }
            if (info.getDefaultSortOrder() != null) {
                values.put("date DESC", info.getDefaultSortOrder());
            }
            if (info.getDuration() != null) {
                values.put("duration", info.getDuration());
            }
            if (info.getIsRead() != null) {
                values.put("is_read", info.getIsRead());
            }
            if (info.getCallLogNew() != null) {
                values.put("new", info.getCallLogNew());
            }
            if (info.getNumber() != null) {
                values.put("number", info.getNumber());
            }
            if (info.getType() != null) {
                values.put("type", info.getType());
            }
            // Presentation is written only on API levels above 18. A missing or empty value
            // becomes "1", so a record backed up without it still gets one.
            if (Build.VERSION.SDK_INT > 18) {
            	String presentation=info.getPresentation();
            	if(presentation==null||presentation.length()==0){
            		presentation=String.valueOf(1);
            	}
                values.put("presentation", presentation);
            }
            // Cancellation is checked again here and just before the insert. Returning false still
            // leaves mIdx advanced past this record.
            if (isCancel()) {
                return false;
            }
            // A simid that is not a number, such as "abc", is logged and left out; "2" is stored
            // as the integer 2.
            if (bSimid) {
                Integer simid = null;
                String sSimid = info.getSimId();
                if (sSimid != null) {
                    try {
                        simid = Integer.valueOf(sSimid);
                    } catch (NumberFormatException e) {
                        LogUtil.w(e);
                    }
                    if (simid != null) {
                        values.put("simid", simid);
                    }
                }
            }

            // Written as an Integer, and only when the provider has a vtcall column and the record
            // carries a value.
            if (bVtcall) {
                Integer vtcall = null;
                String sVtcall = info.getVtcall();
                if (sVtcall != null) {
                    vtcall = Integer.valueOf(sVtcall);
                    if (vtcall != null) {
                        values.put("vtcall", vtcall);
                    }
                }
            }

            // Same pattern as simid: an unparsable value is logged and dropped.
            if (bSubId) {
                Integer subId = null;
                String sSubId = info.getSubId();
                if (sSubId != null) {
                    try {
                        subId = Integer.valueOf(sSubId);
                    } catch (NumberFormatException e) {
                        LogUtil.w(e);
                    }
                    if (subId != null) {
                        values.put("sub_id", subId);
                    }
                }
            }

            // Same pattern as simid, for raw_contact_id.
            if (bRawContactId) {
                Integer rawContactId = null;
                String sRawContactId = info.getRawContactId();
                if (sRawContactId != null) {
                    try {
                        rawContactId = Integer.valueOf(sRawContactId);
                    } catch (NumberFormatException e) {
                        LogUtil.w(e);
                    }
                    if (rawContactId != null) {
                        values.put("raw_contact_id", rawContactId);
                    }
                }
            }

            // Same pattern as simid, for data_id.
            if (bDataId) {
                Integer dataId = null;
                String sDataId = info.getDataId();
                if (sDataId != null) {
                    try {
                        dataId = Integer.valueOf(sDataId);
                    } catch (NumberFormatException e) {
                        LogUtil.w(e);
                    }
                    if (dataId != null) {
                        values.put("data_id", dataId);
                    }
                }
            }

            // Unlike the numeric columns, ip_prefix is copied as the raw string.
            if (bIpPrefix) {
                String sIpPrefix = info.getIpPrefix();
                if (sIpPrefix != null) {
                    values.put("ip_prefix", sIpPrefix);
                }
            }

            if (isCancel()) {
                return false;
            }
            try {
                // Any provider failure is logged and leaves the result false, so one bad record
                // does not stop later calls.
                mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                value = true;
            } catch (Exception e) {
                LogUtil.w(e);
            }
        }

        MyLogger.logD(CLASS_TAG, "NoteBook: implementComposeOneEntity():" + value);
        return value;
    }

    /**
     * A null selection deletes every row in the call log. Errors are logged and swallowed, so the
     * restore goes ahead on top of existing rows.
     */
    private void deleteAllCallLog() {
        try {
            ContentResolver resolver = mContext.getContentResolver();
            resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        } catch (IllegalArgumentException e) {
            LogUtil.w(e);
        } catch (Exception e) {
            LogUtil.w(e);
        }
    }

    /**
     * @Ignore clear the existing call log before restoring.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs after the base start handling and before any record is inserted, so the restore
        // replaces the call log instead of merging into it.
        deleteAllCallLog();
    }

    /**
     * @Ignore read all content of one calllog.xml file.
     */
    private String readFileContent(String filePath) {
        // Returns null when the file is missing (silently) or cannot be opened or read (logged).
        // init treats null as "no records".
        String fileContent = null;
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            inputStream = null;
            return null;
        } catch (Exception e) {
            LogUtil.w(e);
            return null;
        }

        ByteArrayOutputStream mArrayOutputStream = new ByteArrayOutputStream();

        try {
            /**
             * @Ignore read xml info by step 512
             */
            final int BUFFER_LEN = 512;
            byte[] buffer = new byte[BUFFER_LEN];
            int len = 0;

            // Copies the stream in 512-byte chunks until read returns -1 at end of file.
            while ((len = inputStream.read(buffer, 0, BUFFER_LEN)) != -1) {
                mArrayOutputStream.write(buffer, 0, len);
            }
            // ByteArrayOutputStream.toString decodes with the platform default charset.
            fileContent = mArrayOutputStream.toString();
        } catch (IOException e) {
            LogUtil.w(e);
        } catch (Exception e) {
            LogUtil.w(e);
        } finally {
            /**
             * @Ignore close inputStream.
             */
            if (null != inputStream) {
                try {
                    // Closed in finally so the file handle is released even after a read error.
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.w(e);
                }
            }
        }
        return fileContent;
    }

    private void initCallLogTagFromDB() {
        Cursor cursor = null;

        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            // A null projection returns every column. Only the column names are inspected, and no
            // rows are read.
            cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                // getColumnIndex returns -1 for a column the provider does not have.
                bSimid = (-1 != cursor.getColumnIndex("simid"));
                bVtcall = (-1 != cursor.getColumnIndex("vtcall"));
                bSubId = (-1 != cursor.getColumnIndex("sub_id"));
                bRawContactId = (-1 != cursor.getColumnIndex("raw_contact_id"));
                bDataId = (-1 != cursor.getColumnIndex("data_id"));
                bIpPrefix = (-1 != cursor.getColumnIndex("ip_prefix"));
            }
        } catch (Exception e) {
            // optional columns stay disabled when the provider can't be queried
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @Ignore send start broadcast.
     */
    @Override
    public void sendStartBroadcast() {
        // The broadcast carries no extras, only the action.
        Intent intent = new Intent("com.lenovo.leos.cloud.sync.CalllogRestore.Start");
        mContext.sendBroadcast(intent);
    }

    /**
     * @Ignore send finish broadcast.
     */
    @Override
    public void sendFinishBroadcast() {
        Intent intent = new Intent("com.lenovo.leos.cloud.sync.CalllogRestore.Finish");
        mContext.sendBroadcast(intent);
    }

    /**
     * @Ignore get module type.
     */
    @Override
    public int getModuleType() {
        return 512;
    }
}
