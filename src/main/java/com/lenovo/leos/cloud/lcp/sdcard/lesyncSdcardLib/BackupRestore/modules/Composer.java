/*
 * Defines the shared lifecycle for one backup or restore module that processes data one entity at
 * a time. A caller sets the folder, reporter and parameters, calls init() and onStart(), then
 * calls composeOneEntity() repeatedly until isAfterLast() is true, and finally calls onEnd(). Each
 * successful entity raises a private counter. onEnd() compares that counter with the subclass's
 * getCount() to choose the result it reports. The cancel flag is read and written under the
 * instance lock, so another thread can stop a running loop.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.BackupEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.ProgressReporter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;

import java.util.List;
import java.util.concurrent.CancellationException;

public abstract class Composer {
    protected Context mContext = null;
    //备份文件的文件名全路径
    protected String mZipFileName;
    //备份文件的目录
    protected String mParentFolderPath;
    protected ProgressReporter mReporter = null;
    protected boolean mIsCancel = false;
    /**
     * Counts successful entities only. It is raised by increaseComposed, composeOneEntity and
     * addComposeredCount, and read by onEnd, getComposed and getAddCount.
     */
    private int mComposeredCount = 0;
    //备份数据的接口
    protected BackupZip mZipHandler;
    protected List<String> mParams;
    protected List<String> mSmsInboxParams;
    protected List<String> mSmsSentboxParams;
    protected List<String> mMmsInboxParams;
    protected List<String> mMmsSentboxParams;
    protected List<String> mSmsParams;
    protected List<String> mMmsParams;

    public Composer(Context c){
        this.mContext = c;
    }

    /**
     * This also overwrites mZipFileName with the folder path, so setZipFileName must be called
     * afterwards if the backup file should differ from the folder.
     */
    public void setParentFolderPath(String parentFolderPath){
        this.mParentFolderPath = parentFolderPath;
        this.mZipFileName = parentFolderPath;
    }

    public void setZipFileName(String path){
        this.mZipFileName = path;
    }

    public void setReporter(ProgressReporter reporter){
        this.mReporter = reporter;
    }

    public synchronized void setCancel(boolean isCancel){
        this.mIsCancel = isCancel;
    }

    public synchronized boolean isCancel(){
        return mIsCancel;
    }

    public int getComposed(){
        return mComposeredCount;
    }

    /**
     * The count is raised before the cancel check, so a success still counts after cancellation.
     * Only the reporter call is skipped. If the reporter throws CancellationException, it is
     * turned into the cancel flag so the processing loop can stop.
     */
    public void increaseComposed(boolean isSucc){
        if(isSucc){
            mComposeredCount++;
        }
        if(isCancel()){
            return ;
        }

        if (mReporter != null) {
            try {
                mReporter.onOneFinished(this, isSucc);
            } catch (CancellationException e) {
                setCancel(true);
            }
        }
    }
    
    public void onStart(){
        if (mReporter != null) {
            mReporter.onStart(this);
        }
    }
    
    public void onEnd(){
        if (mReporter != null) {
            // Example with count 10: 10 or more successes report Success, 0 successes report
            // EmptyData, and 7 successes report PartSuccess.
            int count = getCount();
            if((count == mComposeredCount || count < mComposeredCount) && mComposeredCount > 0){
                //发起后处理
                mReporter.onEnd(this, BackupEngine.BackupResultType.Success);
            }else if(mComposeredCount <= 0){
                //无数据处理
                mReporter.onEnd(this, BackupEngine.BackupResultType.EmptyData);
            } else if(count != mComposeredCount){
                //部分备份处理
                mReporter.onEnd(this, BackupEngine.BackupResultType.PartSuccess);
            }else{
                //完全失败处理
                mReporter.onEnd(this, BackupEngine.BackupResultType.Fail);
            }
        }
    }

    public abstract boolean init();
    public abstract int getCount();
    public abstract boolean isAfterLast();
    protected abstract boolean implementComposeOneEntity();
    public abstract void sendStartBroadcast();
    public abstract void sendFinishBroadcast();
    public abstract int getModuleType();
    public void onUninit(){
    	
    }

    public void setParams(List<String> params){
    	mParams = params;
    }

    public void setBackupMsgParams(List<String> smsInboxParams, List<String> smsSentboxParams, List<String> mmsInboxParams, List<String> mmsSentboxParams){
    	this.mSmsInboxParams = smsInboxParams;
    	this.mSmsSentboxParams = smsSentboxParams;
    	this.mMmsInboxParams = mmsInboxParams;
    	this.mMmsSentboxParams = mmsSentboxParams;    	
    }

    public void setRestoreMsgParams(List<String> smsParams, List<String> mmsParams){
        this.mSmsParams = smsParams;
        this.mMmsParams = mmsParams;
    }

    /**
     * 备份一条数据，成功则计数，并通知进度
     */
    public boolean composeOneEntity(){
        // Any exception from the subclass is logged and treated as a failed entity. The reporter
        // is still told about it, and unlike increaseComposed this does not check the cancel flag
        // first.
        boolean result = false;
        try{
            result = implementComposeOneEntity();
        }catch(Exception e){
            LogUtil.e("Composer", "composeOneEntity", e);
        }
        
        if(result){
            mComposeredCount++;
        }
        
        if (mReporter != null) {
            mReporter.onOneFinished(this, result);
        }

        return result;
    }

    public int getAddCount(){
    	return mComposeredCount;
    }

    public void addComposeredCount(){
    	mComposeredCount++;
    }

    public void setZipHandler(BackupZip zipHandler){
    	this.mZipHandler = zipHandler;
    }
}
