package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar.CalendarItem;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar.CalendarManager;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar.FileOperationHelper;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar.component.VCalendar;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupport;

import java.io.File;
import java.io.IOException;

/**
 * Restores the events CalendarBackupComposer wrote to Calendar/calendar.vcs (or the file a
 * subclass names) into the phone's first calendar, one VEVENT per entity.
 */
public class CalendarRestoreComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/CalendarRestoreComposer";

    private FileOperationHelper mFileHelper;
    private final CalendarManager mManager = new CalendarManager();
    private String mCalendarId;
    private int mCount = 0;

    public CalendarRestoreComposer(Context context) {
        super(context);
        AppFeatrue.initSupportCalendar(context);
    }

    protected String getFileName() {
        return mParentFolderPath + File.separator + "Calendar" + File.separator + "calendar.vcs";
    }

    @Override
    public int getModuleType() {
        return 8;
    }

    /**
     * False when the file is missing or is no vCalendar file; no events are restored then.
     */
    @Override
    public boolean init() {
        mCount = 0;
        File file = new File(getFileName());
        if (!file.isFile()) {
            MyLogger.logE(CLASS_TAG, "init(): no file " + file);
            return false;
        }
        try {
            mFileHelper = new FileOperationHelper(Uri.fromFile(file), mContext);
        } catch (IOException e) {
            MyLogger.logE(CLASS_TAG, "init(): cannot read " + file + ": " + e.getMessage());
            mFileHelper = null;
            return false;
        }
        mCount = mFileHelper.getVEventsCount();
        mCalendarId = findCalendarId();
        MyLogger.logD(CLASS_TAG, "init(): count " + mCount + ", calendar " + mCalendarId);
        return true;
    }

    /**
     * The id of the phone's first calendar; null lets CalendarManager use its default.
     */
    private String findCalendarId() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(CalendarSupport.CALENDER_CONTENT_URI,
                    new String[] {CalendarSupport._ID}, null, null, CalendarSupport._ID + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtil.w(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean isAfterLast() {
        return mFileHelper == null || mFileHelper.isClosed() || !mFileHelper.hasNextVEvent();
    }

    @Override
    protected boolean implementComposeOneEntity() {
        if (isAfterLast() || isCancel()) {
            return false;
        }
        String vEvent = mFileHelper.getNextVEventString();
        if (vEvent == null) {
            return false;
        }
        CalendarItem item = new CalendarItem();
        item.setVCalendar(VCalendar.getVCalendarHead() + vEvent + VCalendar.getVCalendarTrail() + "\r\n");
        if (mCalendarId != null) {
            item.setCalendarId(mCalendarId);
        }
        return mManager.addItem(item, mContext.getContentResolver());
    }

    @Override
    public void onEnd() {
        super.onEnd();
        if (mFileHelper != null) {
            mFileHelper.close();
            mFileHelper = null;
        }
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }
}
