package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.AppRestoreComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CalendarRestoreComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CallLogRestoreComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.ContactRestoreComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.MmsRestoreComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.NoteBookRestoreComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.SmsRestoreComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.Constants;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.VCardInterpreter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Restores the modules of a plain backup folder (the one BackupEngine writes: Contact/contact.vcf,
 * Sms/sms.vmsg, Calllog/calllog.xml, Calendar/calendar.vcs, ...) on the calling thread, one
 * composer per module. pause(), continueRestore() and cancel() are meant for other threads.
 */
public class RestoreEngine {
    private static final String CLASS_TAG = "BackupRestore/RestoreEngine";

    public interface OnRestoreDoneListner {
        void onFinishRestore(Constants.RestoreResultType result);
    }

    private Context mContext;
    private ProgressReporter mReporter;
    private OnRestoreDoneListner mRestoreDoneListner;
    private VCardInterpreter mVCardInterpreter;

    private volatile boolean mIsRunning = false;
    private volatile boolean mIsPause = false;
    private volatile boolean mIsCancel = false;
    private final Object mLock = new Object();

    private List<Composer> mComposerList;
    private String mRestoreFolder;
    private ArrayList<Integer> mModuleList;
    private ArrayList<Integer> mMsgModuleList;
    private ArrayList<String> mSmsInboxList;
    private ArrayList<String> mSmsSentList;
    HashMap<Integer, ArrayList<String>> mParasMap = new HashMap<Integer, ArrayList<String>>();

    public RestoreEngine(Context context, ProgressReporter reporter) {
        mContext = context;
        mReporter = reporter;
        mComposerList = new ArrayList<Composer>();
    }

    public void setvCardInterpreter(VCardInterpreter vCardInterpreter) {
        mVCardInterpreter = vCardInterpreter;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void pause() {
        mIsPause = true;
    }

    public boolean isPaused() {
        return mIsPause;
    }

    public void continueRestore() {
        if (mIsPause) {
            synchronized (mLock) {
                mIsPause = false;
                mLock.notify();
            }
        }
    }

    /**
     * Has no effect before composers are set up; wakes a paused run so it sees the cancel.
     */
    public void cancel() {
        if (mComposerList != null && mComposerList.size() > 0) {
            for (Composer composer : mComposerList) {
                composer.setCancel(true);
            }
            mIsCancel = true;
            continueRestore();
        }
    }

    public void setOnRestoreEndListner(OnRestoreDoneListner listner) {
        mRestoreDoneListner = listner;
    }

    /**
     * Clears the composers and flags of an earlier run; item parameters are kept.
     */
    public void setRestoreModelList(ArrayList<Integer> moduleList) {
        reset();
        mModuleList = moduleList;
    }

    public void setRestoreMsgList(ArrayList<Integer> msgList) {
        mMsgModuleList = msgList;
    }

    public void setRestoreItemParam(int model, ArrayList<String> params) {
        mParasMap.put(model, params);
    }

    /**
     * The selected SMS ids of the inbox and of the sent box; the SMS composer restores only those.
     */
    public void setRestoreItemMsgs(ArrayList<String> inboxList, ArrayList<String> sendList) {
        mSmsInboxList = inboxList;
        mSmsSentList = sendList;
    }

    /**
     * Synchronous: returns after every module ran and the listener was called. Nothing runs when
     * the folder or the module list is missing.
     */
    public void startRestore(String folder) {
        if (folder == null || mModuleList == null || mModuleList.isEmpty()) {
            MyLogger.logE(CLASS_TAG, "startRestore: nothing to restore from " + folder);
            return;
        }
        mRestoreFolder = folder;
        if (!setupComposer(mModuleList)) {
            MyLogger.logE(CLASS_TAG, "startRestore: unknown module in " + mModuleList);
        }
        mIsRunning = true;
        execute();
    }

    protected CalendarRestoreComposer getCalendarComposer(Context context) {
        return new CalendarRestoreComposer(context);
    }

    private void reset() {
        if (mComposerList != null) {
            mComposerList.clear();
        }
        mIsPause = false;
        mIsCancel = false;
    }

    private void addComposer(Composer composer) {
        if (composer == null) {
            return;
        }
        ArrayList<String> params = mParasMap.get(composer.getModuleType());
        if (params != null) {
            composer.setParams(params);
        }
        if (composer.getModuleType() == 2 && (mSmsInboxList != null || mSmsSentList != null)) {
            ArrayList<String> selected = new ArrayList<String>();
            if (mSmsInboxList != null) {
                selected.addAll(mSmsInboxList);
            }
            if (mSmsSentList != null) {
                selected.addAll(mSmsSentList);
            }
            composer.setRestoreMsgParams(selected, null);
        }
        composer.setReporter(mReporter);
        composer.setParentFolderPath(mRestoreFolder);
        mComposerList.add(composer);
    }

    /**
     * Returns false if a module type has no composer here; the known ones are still added.
     */
    private boolean setupComposer(List<Integer> moduleList) {
        boolean flag = true;
        for (Integer module : moduleList) {
            switch (module) {
                case 1:
                    addComposer(new ContactRestoreComposer(mContext, mVCardInterpreter));
                    break;
                case 2:
                    addComposer(new SmsRestoreComposer(mContext));
                    break;
                case 4:
                    addComposer(new MmsRestoreComposer(mContext));
                    break;
                case 64:
                    // The message module restores SMS (entry 0) and/or MMS (entry 1); with no list
                    // both.
                    if (mMsgModuleList == null || mMsgModuleList.contains(0)) {
                        addComposer(new SmsRestoreComposer(mContext));
                    }
                    if (mMsgModuleList == null || mMsgModuleList.contains(1)) {
                        addComposer(new MmsRestoreComposer(mContext));
                    }
                    break;
                case 8:
                    addComposer(getCalendarComposer(mContext));
                    break;
                case 16:
                    addComposer(new AppRestoreComposer(mContext));
                    break;
                case 256:
                    addComposer(new NoteBookRestoreComposer(mContext));
                    break;
                case 512:
                    addComposer(new CallLogRestoreComposer(mContext));
                    break;
                default:
                    flag = false;
                    break;
            }
        }
        return flag;
    }

    private void execute() {
        for (Composer composer : mComposerList) {
            if (!composer.isCancel()) {
                composer.init();
                composer.sendStartBroadcast();
                try {
                    composer.onStart();
                    while (!composer.isAfterLast() && !composer.isCancel()) {
                        if (mIsPause) {
                            synchronized (mLock) {
                                try {
                                    while (mIsPause) {
                                        mLock.wait();
                                    }
                                } catch (InterruptedException e) {
                                    MyLogger.logE(CLASS_TAG, "interrupted while paused");
                                }
                            }
                        }
                        composer.composeOneEntity();
                    }
                } finally {
                    composer.sendFinishBroadcast();
                }
            }
            composer.onEnd();
            composer.onUninit();
        }
        mIsRunning = false;

        Constants.RestoreResultType result = mIsCancel ? Constants.RestoreResultType.Cancel
                : Constants.RestoreResultType.Success;
        if (mRestoreDoneListner != null) {
            mRestoreDoneListner.onFinishRestore(result);
        }
    }
}
