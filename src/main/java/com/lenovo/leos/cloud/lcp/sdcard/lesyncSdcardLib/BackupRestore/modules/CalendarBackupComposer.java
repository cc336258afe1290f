/*
 * Backs up non-deleted calendar events into a single vCalendar file, Calendar/calendar.vcs, under
 * the parent folder, and then writes reminder, birthday and sync-metadata archives beside it. The
 * calls must run in order. init queries the events, positions the cursor, creates the VCalComposer
 * and computes the total. onStart creates the folder and file and writes the header. Each
 * implementComposeOneEntity call appends one event. onEnd writes the trailer, closes the file and
 * runs the support tasks. Progress from those tasks flows back through the listener, so the
 * reporter sees them as extra entities within the same total.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.BirthdaySDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.ReminderSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.SyncSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar.VCalComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupport;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.SyncMetadataDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.SyncMetadataDaoImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CalendarBackupComposer extends Composer {
    private static final String CLASS_TAG = "BackupRestore/CalendarBackupComposer";
    private Cursor mCursor;
    private static final Uri CALANDER_EVENT_URI = CalendarSupport.CALANDEREVENTURI;
    private VCalComposer mVCalComposer;
    private int totalCount = 0;
    private LeReminderDao reminderDao = null;
    private BirthDayDao birthDayDao = null;
    private SyncMetadataDao syncDao = null;
    /**
     * Opened only in onStart; it stays null when there is nothing to back up or opening fails.
     */
    BufferedWriter mOut;
    /**
     * Passed to the reminder and birthday tasks. Each callback ignores its arguments, counts one
     * entity and reports it as a success. These are the items that calcTotalCount adds to the
     * event count.
     */
    CalendarSupportListenr listenr = new CalendarSupportListenr() {
		
		@Override
		public void progress(int current, int total) {
			addComposeredCount();
			if (mReporter != null)
				mReporter.onOneFinished(CalendarBackupComposer.this, true);
		}
	};
	
    public CalendarBackupComposer(Context context) {
        super(context);
        this.reminderDao = new LeReminderDaoImp();
        this.birthDayDao = new BirthDayDaoImp();
        this.syncDao = new SyncMetadataDaoImpl();
        AppFeatrue.initSupportCalendar(context);
    }

    @Override
    public int getCount() {
        return totalCount;
    }

    @Override
    public boolean init() {
        try {
            // A failed query leaves mCursor null, so init returns false and isAfterLast reports
            // true.
            mCursor = mContext.getContentResolver().query(CALANDER_EVENT_URI, null, CalendarSupport.DELETED + "!=1", null, null);
        } catch (Exception e) {
            LogUtil.d("CalendarBackupComposer", "init exception", e);
        }
        boolean result = false;
        if (mCursor != null) {
            // On an empty cursor this leaves isAfterLast true, so no entities are composed.
            mCursor.moveToFirst();
            mVCalComposer = new VCalComposer(mContext);
            result = true;
        }

        MyLogger.logD(CLASS_TAG,"init(),result:" + result + ", count:" + (mCursor != null?mCursor.getCount():0));
        // Computed even when the query failed, so the total can still hold the support counts.
        // Example: 10 events, 3 birthdays and 2 reminders give 15 when sync is available, or 10
        // otherwise.
        totalCount = calcTotalCount();
        return result;
    }

    private int calcTotalCount() {
        int count = 0;
        if(mCursor != null && !mCursor.isClosed()){
            count = mCursor.getCount();
        }
        if(CalendarSupportUtils.isSyncAvailable()){
            count += birthDayDao.getTotalCount();
            count += reminderDao.getTotalCount();
        }
        MyLogger.logD(CLASS_TAG,"getCount():" + count);
        return count;
    }

    @Override
    public boolean isAfterLast() {
        boolean result = true;
        if (mCursor != null) {
            result = mCursor.isAfterLast();
        }
        MyLogger.logD(CLASS_TAG,"isAfterLast():" + result);
        return result;
    }

    @Override
    public boolean implementComposeOneEntity() {
        boolean result = false;
        if (mCursor != null && !mCursor.isAfterLast()) {
            int rIndex = mCursor.getColumnIndex("_id");
            int id = mCursor.getInt(rIndex);
            MyLogger.logD(CLASS_TAG,"implementComposeOneEntity id:" + id);
            // The cursor moves before the event is built, so a failed build or write skips that
            // row instead of looping on it.
            mCursor.moveToNext();

            // Without an open writer every call returns false, while the cursor still advances to
            // the end.
            if (mVCalComposer != null && mOut != null) {
                try {
                	if(isCancel()){
	    				return false;
	    			}
                    String vCal = mVCalComposer.buildVEventString(id);
    			    // Cancellation is checked again after the slow build, so nothing is written
    			    // once a cancel arrives.
    			    if(vCal!=null && !isCancel()){
    			    	mOut.write(vCal);
    			    	result = true;
    			    }
                } catch (IOException e) {
                    MyLogger.logD(CLASS_TAG, "VCAL: implementComposeOneEntity() write file failed");
                } catch (Exception e) {
                    MyLogger.logD(CLASS_TAG, "VCAL: implementComposeOneEntity() write file failed");
                }
            }
        }
        return result;
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }
    protected String getFilePath(){
        return this.mParentFolderPath + File.separator + "Calendar";
    }

    protected String getFileName(File folderFile) {
        return folderFile.getAbsolutePath() + File.separator + "calendar.vcs";
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Nothing is created when the total is zero or init failed, and mOut then stays null.
        if (mVCalComposer != null && getCount() > 0) {
            File folderFile = new File(getFilePath());
            // Folder creation is serialized on the shared Composer class lock. A mkdirs failure is
            // only logged, and the file steps below then report the error.
            synchronized (Composer.class) {
                if (!folderFile.exists()) {
                    if (!folderFile.mkdirs()) {
                        LogUtil.d("mkdirs fail." + folderFile.getAbsolutePath());
                    }
                }
            }

            File f = new File(getFileName(folderFile));
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    MyLogger.logE(CLASS_TAG,"onStart():create file failed");
                    if(mReporter != null){
                        mReporter.onErr(e);
                    }
                } catch (Exception e) {
                    MyLogger.logE(CLASS_TAG,"onStart():create file failed");
                    if(mReporter != null){
                        // Non-IO failures are wrapped in an IOException so the reporter always
                        // receives one exception type.
                        mReporter.onErr(new IOException(e.getMessage()));
                    }
                }
            }

            try {
                // FileWriter truncates any existing calendar.vcs, so each backup starts a fresh
                // file.
                FileWriter fstream = new FileWriter(f);
                mOut = new BufferedWriter(fstream);

                String vCal = mVCalComposer.getVCalHead();
                if (vCal != null) {
                    mOut.write(vCal);
                }
            } catch (IOException e) {
                MyLogger.logD(CLASS_TAG, "VCAL: onStart() write file failed");
                if(mReporter != null){
                    mReporter.onErr(e);
                }
            } catch (Exception e) {
                MyLogger.logD(CLASS_TAG, "VCAL: onStart() write file failed");
                if(mReporter != null){
                    mReporter.onErr(new IOException(e.getMessage()));
                }
            }
        }
    }

    @Override
    public void onEnd() {
        // The cursor is closed first; a later isAfterLast call sees null and returns true.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        MyLogger.logD(CLASS_TAG,"onEnd");
        if (mVCalComposer != null && mOut != null) {
            try {
                String vCal = mVCalComposer.getVCalEnd();
                if(vCal != null){
                    mOut.write(vCal);
                }
            }catch (IOException e) {
                MyLogger.logD(CLASS_TAG,"VCAL: onEnd() write file failed");
            }catch (Exception e) {
                MyLogger.logD(CLASS_TAG,"VCAL: onEnd() write file failed");
            } finally{
                // Closing in finally flushes the buffered events even if the trailer write failed.
                try{
                    mOut.close();
                } catch (IOException e) {
                    LogUtil.w(e);
                }
            }
        }
        // Runs after the main file is closed and before super.onEnd, whether or not any event was
        // written.
        startBackupSupport();
        super.onEnd();
    }

    private void startBackupSupport() {
        if(CalendarSupportUtils.isSyncAvailable()){
            startReminder();
            startBirthday();
            startSync();
        }
    }

    private void startSync() {
        String calendarSync = getFilePath() + File.separator + "calendarSupportSync.zip";
        SyncSDcardBackupTask task = new SyncSDcardBackupTask(calendarSync);
        try {
            // Failures, including a user cancel, are printed and swallowed, so one failing task
            // does not stop the others.
            task.startTask();
        } catch (UserCancelException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startBirthday() {
        String calendarBirthday = getFilePath() + File.separator + "calendarSupportBirthday.zip";
        BirthdaySDcardBackupTask task = new BirthdaySDcardBackupTask(calendarBirthday,listenr);
        try {
            task.startTask();
        } catch (UserCancelException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startReminder() {
        String calendarReminder = getFilePath() + File.separator + "calendarSupportReminder.zip";
        ReminderSDcardBackupTask task = new ReminderSDcardBackupTask(calendarReminder,listenr);
        try {
            task.startTask();
        } catch (UserCancelException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts all events without the DELETED filter, so the figure can be larger than what init
     * processes. Any failure yields 0, and the cursor is always closed.
     */
    public static int peekTotal(Context context) {
        int total = 0;
        Cursor tempCursor = null;
        try {
            tempCursor = context.getContentResolver().query(CALANDER_EVENT_URI, null, null, null, null);
            if(tempCursor != null && !tempCursor.isClosed()){
                total = tempCursor.getCount();
            }
        } catch (Exception e) {

        } finally {
            if (null != tempCursor && !tempCursor.isClosed()) {
                tempCursor.close();
            }
        }

        return total;
    }
    
    @Override
    public int getModuleType(){
    	return 8;
    }

    public interface CalendarSupportListenr{
		public void progress(int current, int total);
	}
}
