/*
 * Runs an SD-card backup: callers pick modules by numeric code and give per-module parameters and
 * message selections. startBackup(String) then builds one Composer per code and drives them one
 * after another on the calling thread, feeding each one entity at a time until it reaches its end
 * or is cancelled. pause, continueBackup and cancel come from other threads and meet the worker
 * through volatile flags and wait/notify on mLock. When all composers are done, a cancelled run
 * deletes the backup folder unless only the app module was chosen, and the done listener receives
 * Cancel or Success.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.AppBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CalendarBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CallLogBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.ContactBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.MessageBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.MmsBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.MusicBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.NoteBookBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.PictureBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.SmsBackupComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.SDCardUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BackupEngine {
    public enum BackupResultType {
        Success,  //备份成功
        Fail, //备份失败
        Error, // 备份过程中出错
        Cancel, // 备份取消
        EmptyData, // 未进行备份的数据
        PartSuccess, // 部分备份成功
    }

    public interface OnBackupDoneListner {
        void onFinishBackup(BackupResultType result);
    }

    private Context mContext;

    /**
     * Shared between the worker thread and callers of pause, continueBackup and cancel; mLock
     * guards the pause wait and its notify.
     */
    private volatile boolean mIsRunning = false;
    private volatile boolean mIsPause = false;
    private volatile boolean mIsCancel = false;
    private Object mLock = new Object();

    /*
     * 一个Composer为一个备份模块工作，因此考虑些模块作为Composer
     */
    private List<Composer> mComposerList; // Composer集合
    private String mBackupFolder; // 备份目录
    private ProgressReporter mProgressReporter;
    private OnBackupDoneListner mBackupDoneListner;
    ArrayList<Integer> mModuleList;
    /**
     * Parameters keyed by module code and applied in addComposer; reset clears them, so
     * setBackupItemParam must come after setBackupModelList.
     */
    HashMap<Integer, List<String>> mParasMap = new HashMap<Integer, List<String>>(); // 各个模块的参数。
    private ArrayList<String> mSelectSmsInboxMsgs = null; // 已经选择备份的短信收件箱

    private ArrayList<String> mSelectSmsSentboxMsgs = null;// 已经选择备份的短信发件箱
    private ArrayList<String> mSelectMmsInboxMsgs = null; // 已经选择备份的彩信收件箱
    private ArrayList<String> mSelectMmsSentboxMsgs = null; // 已经选择备份的彩信发件箱
    private ArrayList<Integer> mMsgModuleList = null;// 短信和彩信sms/mms


    public BackupEngine(Context context, ProgressReporter progressReporter) {
        mContext = context;
        mProgressReporter = progressReporter;
        mComposerList = new ArrayList<Composer>();
    }

    public void setBackupModelList(ArrayList<Integer> moduleMaps) {
        // Clears the composers, the parameters and the pause and cancel flags before the new list
        // is stored; the list itself is kept by reference.
        reset();
        mModuleList = moduleMaps;
    }

    /**
     * 设置备份的短信彩信参数
     *
     */
    public void setBackupMsgList(ArrayList<Integer> msgModuleMaps) {
        // Read only when module 64 is set up, so it must be set before startBackup(String).
        mMsgModuleList = msgModuleMaps;
    }

    public void setBackupItemParam(int type, List<String> param) {
        mParasMap.put(type, param);
    }

    public void setBackupItemMsgs(ArrayList<String> SmsInbox, ArrayList<String> SmsSentbox,
            ArrayList<String> MmsInbox, ArrayList<String> MmsSentbox) {
        mSelectSmsInboxMsgs = SmsInbox;
        mSelectSmsSentboxMsgs = SmsSentbox;
        mSelectMmsInboxMsgs = MmsInbox;
        mSelectMmsSentboxMsgs = MmsSentbox;
    }

    /**
     * Runs the whole backup synchronously and returns only after every composer has finished and
     * the listener was called. It returns false at once if the module list holds an unknown code,
     * and then no composer runs. mModuleList must be set first, since setupComposer iterates it
     * directly.
     */
    public boolean startBackup(String backupFolder) {
        mBackupFolder = backupFolder;
        LogUtil.d("back7", "#startBackup " + backupFolder);

        LogUtil.d("B&R", "backupEngine" + "startBackup():" + backupFolder);
        boolean startSuccess = setupComposer(mModuleList);
        if (startSuccess) {
            mIsRunning = true;
            startBackup();

            LogUtil.d("B&R", "backupEngine" + "startBackup()->mComposerList" + mComposerList
                    + ",mModuleList:" + mModuleList);
        }

        LogUtil.d("B&R", "backupEngine" + "startBackup()->startSuccess" + startSuccess);
        return startSuccess;
    }

    public final boolean isRunning() {
        return mIsRunning;
    }

    public final void pause() {
        mIsPause = true;
    }

    public final boolean isPaused() {
        return mIsPause;
    }

    public final void continueBackup() {
        // The flag is checked without the lock; clearing it and notifying under mLock wakes the
        // worker blocked in mLock.wait.
        if (mIsPause) {
            synchronized (mLock) {
                mIsPause = false;
                mLock.notify();
            }
        }
    }

    public final void cancel() {
        // Does nothing before composers exist, so a cancel issued before startBackup has no
        // effect.
        if (mComposerList != null && mComposerList.size() > 0) {
            for (Composer composer : mComposerList) {
                composer.setCancel(true);
            }
            mIsCancel = true;
            // Releases a paused worker so it can see the cancel and leave its loops.
            continueBackup();
        }
    }

    public final void setOnBackupDoneListner(OnBackupDoneListner listner) {
        mBackupDoneListner = listner;
    }

    /*
     * 设置参数
     */
    private void addComposer(Composer composer) {
        // Each composer is set up in this order: module parameters, message selections for 64, the
        // reporter, then the target folder.
        if (null != composer) {
            int type = composer.getModuleType();
            List<String> param = mParasMap.get(type);
            if (param != null) {
                composer.setParams(param);
            }
            // 64: message module
            if (64 == type) {
                composer.setBackupMsgParams(mSelectSmsInboxMsgs, mSelectSmsSentboxMsgs,
                        mSelectMmsInboxMsgs, mSelectMmsSentboxMsgs);
            }

            composer.setReporter(mProgressReporter);

            // 16: app module
            if (16 != type) {
                composer.setParentFolderPath(mBackupFolder);
            } else {
                LogUtil.d("back9", "#addComposer 1");
                if(AppFeatrue.isCmcc()) {
                    composer.setParentFolderPath(SDCardUtils.getAppsBackupPath(mContext));
                } else { 
                    composer.setParentFolderPath(mBackupFolder + File.separator + "App");
                    LogUtil.d("back9", "#addComposer " + mBackupFolder + File.separator
                            + "App");
                }
            }
            mComposerList.add(composer);
        }
    }

    /*
     * 恢复到初始话状态
     */
    private void reset() {
        // 清空
        if (mComposerList != null) {
            mComposerList.clear();
        }
        if (mParasMap != null) {
            mParasMap.clear();
        }
        mIsPause = false;
        mIsCancel = false;
    }

    /**
     * Protected factory, so a subclass can supply a different calendar composer for module 8.
     */
    protected CalendarBackupComposer getCalendarComposer(Context context) {
        return new CalendarBackupComposer(context);
    }

    /*
     * 创建Composers
     */
    private boolean setupComposer(ArrayList<Integer> list) {
        LogUtil.d("B&R", "backupEngine" + "setupComposer begin...");
        // Turns false once any unknown code is seen, yet the loop continues and composers for
        // known codes are still added. For example, [1, 32, 16] adds ContactBackupComposer,
        // PictureBackupComposer and AppBackupComposer in that order and returns true, while [1,
        // 1000] adds ContactBackupComposer and returns false.
        boolean hasAddComposer = true;
        for (Integer i : list) {
            switch (i) {
            case 32:
                addComposer(new PictureBackupComposer(mContext));
                break;
            case 128:
                addComposer(new MusicBackupComposer(mContext));
                break;
            case 256:
                addComposer(new NoteBookBackupComposer(mContext));
                break;
            case 512:
                addComposer(new CallLogBackupComposer(mContext));
                break;
            case 1:

                addComposer(new ContactBackupComposer(mContext));
                break;
            case 2:
                addComposer(new SmsBackupComposer(mContext));
                break;
            case 4:
                addComposer(new MmsBackupComposer(mContext));
                break;
            case 64: {
                int msgType = -1;
                // msgType is set only for a single-element list: [0] gives 0, [1] or any other
                // single value gives 1, and a null list or [0, 1] leaves -1.
                if (mMsgModuleList != null && mMsgModuleList.size() == 1) {
                    if (0 == mMsgModuleList.get(0)) {
                        msgType = 0; // sms
                    }else {
                        msgType = 1; // mms
                    }
                }
                addComposer(new MessageBackupComposer(mContext, msgType));
                break;
            }
            case 8:
                addComposer(getCalendarComposer(mContext));
                break;
            case 16:
                addComposer(new AppBackupComposer(mContext));
                break;
            default:
                hasAddComposer = false;
                break;
            }
        }
        LogUtil.d("B&R", "backupEngine" + "setupComposer finish");
        return hasAddComposer;
    }

    /**
     * The worker loop runs at foreground thread priority, which is restored to the default
     * afterwards.
     */
    public void startBackup() {
        BackupResultType result = BackupResultType.Fail;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

        for (Composer composer : mComposerList) {
            LogUtil.d("B&R", "backupEngine" +"BackupThread->composer:"
                    + composer.getModuleType() + " start...");

            // A composer cancelled before its turn is not initialised or started, but it still
            // waits 200 ms and gets onEnd like the others.
            if (!composer.isCancel()) {
                composer.init();
                composer.onStart();
                while (!composer.isAfterLast() && !composer.isCancel()) {
                    // Pause is checked between entities, so the entity in progress finishes first;
                    // the inner while keeps waiting through wakeups that come while still paused.
                    if (mIsPause) {
                        synchronized (mLock) {
                            try {
                                LogUtil.d("B&R", "backupEngine" +"BackupThread wait...");
                                while (mIsPause) {
                                    mLock.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    composer.composeOneEntity();
                }
            }

            // wait for 200 ms for next composing
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            composer.onEnd();
            LogUtil.d("B&R", "backupEngine" +"BackupThread-> composer:" + composer.getModuleType()
                    + " finish");
        }

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

        LogUtil.d("B&R", "backupEngine" +"BackupThread run finish, result:" + result);
        // Cleared before the listener runs, so isRunning is already false inside onFinishBackup.
        mIsRunning = false;

        // Only Cancel or Success reach the listener. On cancel, the folder is deleted unless the
        // app module is the only one: [16] keeps it, while [16, 1] or [1] deletes it.
        if (mIsCancel) {
            result = BackupResultType.Cancel;

            if (mModuleList.contains(16) == false) {
                deleteFolder(new File(mBackupFolder));
            } else {
                if (true == mModuleList.contains(16)) {
                    if (mModuleList.size() > 1) {
                        deleteFolder(new File(mBackupFolder));
                    }
                }
            }
        } else {
            result = BackupResultType.Success;
        }

        if (mBackupDoneListner != null) {
            // A pause still pending at the end holds back the listener until continueBackup; this
            // check waits once rather than in a loop.
            if (mIsPause) {
                synchronized (mLock) {
                    try {
                        if (mIsPause) {
                            LogUtil.d("B&R", "backupEngine" +"BackupThread wait before end...");
                            mLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            mBackupDoneListner.onFinishBackup(result);
        }
    }

    /**
     * Works depth first, removing children before their directory, since File.delete fails on a
     * non-empty directory. A null path, a missing path and a null listing are all tolerated.
     */
    private void deleteFolder(File oldPath) {
        if (null == oldPath) {
            return;
        }
        if (!oldPath.exists()) {
            return;
        }
        if (oldPath.isDirectory()) {
            File[] files = oldPath.listFiles();
            if ((files != null) && (files.length > 0)) {
                for (int i = 0; i < files.length; i++) {
                    deleteFolder(files[i]);
                }
            }
        }
        oldPath.delete();
    }
}
