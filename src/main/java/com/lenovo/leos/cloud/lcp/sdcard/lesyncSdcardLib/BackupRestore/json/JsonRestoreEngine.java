/*
 * Restores phone data from one JSON backup file on the calling thread. startRestore records the
 * file path and runs execute, which reads the whole file and treats the first JSON value as a
 * header whose summary sizes seed one Iterpreter per selected module. It then walks the remaining
 * values, passing each object whose backup_type matches a selected module to the
 * IterpreterCollection between begin and end notifications. Other threads can pause, resume or
 * cancel the walk through a shared lock and volatile flags, and the listener receives Fail, Cancel
 * or Success once the walk stops. The module list and any per-module parameters must be set before
 * the restore starts.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.ProgressReporter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.app.AppIterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.app.InstallAppHandler;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar.CalendarIterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar.RestoreCalendar2PhoneHandler;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.callLog.CallLogIterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.callLog.RestoreCallLog2PhoneHandler;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.ContactIterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.RestoreContact2PhoneHandler;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.sms.RestoreSmss2PhoneHandler;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.sms.SmsIterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.Constants;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public  class JsonRestoreEngine{
    
    /**
     * Holds the path given to startRestore. execute reads it as the backup file, each interpreter
     * gets it as its parent folder path, and the app handler gets it with its extension removed.
     */
    private String mRestoreFolder;
    private Context                       mContext;
    private ProgressReporter              mReporter;
    private HeaderInfos                   mHeaderInfos;
    private IterpreterCollection          mItepreters;
    private BackableJSONToken             mJsonTokener;
    private OnJsonRestoreDoneListner      mRestoreDoneListner;                                                               

    /**
     * These flags are volatile because the control methods may set them from other threads while
     * execute reads them on the restore thread. mIsRunning is true from startRestore until execute
     * finishes.
     */
    private volatile boolean              mIsRunning              = false;
    private volatile boolean              mIsPause                = false;
    /**
     * Monitor for the pause wait in execute; continueRestore clears mIsPause and notifies it.
     */
    private Object                        mLock                   = new Object();
    private volatile boolean              mIsCancel               = false;
    /**
     * Module codes selected for restore: 1 contacts, 8 calendar, 16 apps, 64 SMS and 512 call log,
     * as isEntityTypeInBackupModule and setupItepreter map them.
     */
    private List<Integer>                 mModuleList;
    /**
     * Interpreters configured by addComposer for the current run; reset empties it.
     */
    private List<Iterpreter>              mComposerList;
    /**
     * Per-module parameters keyed by module code. reset does not clear this map, so entries carry
     * over to later restores until they are overwritten.
     */
    HashMap<Integer, List<String>>        mParasMap = new HashMap<Integer, List<String>>();
    /**
     * Type of the run of entities being consumed, tracked by isNewTypeCome. It starts as UNKOWN so
     * the first check adopts whatever type comes first.
     */
    private BackupEntity.EntityType       mCurEntityType = BackupEntity.EntityType.UNKOWN;

    private static final String           CLASS_TAG               = "BackupRestore/JsonRestoreEngine";
    
    public JsonRestoreEngine(Context context, ProgressReporter reporter){
        mContext = context;
        mReporter = reporter; 
        mComposerList = new ArrayList<Iterpreter>();
    }
    
    public  boolean isRunning(){
        return mIsRunning;
    }
    
    public  void pause(){
        mIsPause = true;
    }
    
    public  boolean isPaused(){
        return mIsPause;
    }

    /**
     * Acts only while paused. notify wakes one waiting thread, which is the restore thread blocked
     * in execute.
     */
    public  void continueRestore(){
        if (mIsPause){
            synchronized(mLock){
                mIsPause = false;
                mLock.notify();
            }
        }
    }
    
    /**
     * Acts only after setupItepreter has built the collection. Before that, no flag is set.
     * continueRestore wakes a paused restore thread so it can reach the cancel check.
     */
    public void cancel(){
        if(mItepreters != null && mItepreters.mIterpreters != null){
            for(Iterpreter it : mItepreters.mIterpreters){
                it.setCancel(true);
            }
            mIsCancel = true;
            continueRestore();
        }
    }
    
    public  void setOnRestoreEndListner(OnJsonRestoreDoneListner l){
        mRestoreDoneListner = l;
    }
    
    /**
     * reset clears the composers and the cancel and pause flags, so the new module list starts
     * from a fresh run state.
     */
    public void setRestoreModelList(List<Integer> moduleList){
        reset();
        mModuleList = moduleList;
    }
    
    /**
     * Takes effect only if called before execute builds the interpreters, because addComposer
     * looks the parameters up at that point.
     */
    public void setRestoreItemParam(int moduleType, List<String> paras){
        mParasMap.put(moduleType, paras);
    }
    
    /**
     * Expects a module list already set by setRestoreModelList. Unlike the overload below, it does
     * not reset. execute runs synchronously, so this returns only after the restore ends.
     */
    public void startRestore(String restoreFileName){
        if(restoreFileName != null  && mModuleList.size() > 0){
            mRestoreFolder = restoreFileName;
            mIsRunning = true;
            execute();
        }
    }

    /**
     * Resets run state and installs the given module list, then runs the whole restore
     * synchronously on this thread.
     */
    public void startRestore(String restoreFileName, List<Integer> modelList){
        reset();
        mModuleList = modelList;
        if(restoreFileName != null  && modelList.size() > 0){
            mRestoreFolder = restoreFileName;
            mIsRunning = true;
            execute();
        }
    }
    /**
     * Applies any parameters registered for the interpreter's module code, then the shared
     * reporter and the backup file path.
     */
    private void addComposer(Iterpreter ct){
        if(ct != null){
            int type = ct.getModuleType();
            List<String> params = mParasMap.get((Integer)type);
            if(params != null){
                ct.setParams(params);    
            }
            ct.setReporter(mReporter);
            ct.setParentFolderPath(mRestoreFolder);
            mComposerList.add(ct);
        }
    }
    
    private void reset(){
        if(mComposerList != null){
            mComposerList.clear();
        }
        mIsCancel = false;
        mIsPause = false;
    }
    
    /**
     * Maps each entity type to its module code. UNKOWN and unlisted types return false, so execute
     * skips those objects.
     */
    private boolean isEntityTypeInBackupModule(BackupEntity.EntityType type){
        switch(type){
        case SMS:
            return mModuleList.contains((Integer)64);
        case Contact:
            return mModuleList.contains((Integer)1);
        case CALENDAR:
            return mModuleList.contains((Integer)8);
        case APP:
            return mModuleList.contains((Integer)16);
        case CALL_LOG:
            return mModuleList.contains((Integer)512);
        default: return false;

        }
    } 
    

    /**
     * Blocks the caller for the whole restore, including a one-second sleep first. The thread runs
     * at foreground priority while restoring and is set back to default before the listener is
     * called.
     */
    public void execute() {
        MyLogger.logD(CLASS_TAG, "RestoreThread begin...");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LogUtil.w(e);
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        String content = readFromFile(mRestoreFolder);
        if(content != null){
            mJsonTokener = new BackableJSONToken(content);
            
            mHeaderInfos = new HeaderInfos();
            readHearderInfos(mJsonTokener, mHeaderInfos);
            setupItepreter(mHeaderInfos);
            // Each outer pass peeks at the next value. A selected type enters the inner loop,
            // which consumes objects until the type changes. An unselected type has one object
            // skipped before the next peek.
            while(!isReadEnd(mJsonTokener)){
                
                if(mItepreters.isCancel()){
                    break;
                }
                BackupEntity.EntityType type = getEntityTypeFromJsonToken(mJsonTokener);
                if(isEntityTypeInBackupModule(type)){
                    mItepreters.onNewEntityTypeBegin(type);
                    // The type check peeks before consuming, so the first object of a different
                    // type stays in the tokener for the next outer pass.
                    while(!isNewTypeCome(mJsonTokener)){
                        JSONObject obj = nextJsonObj(mJsonTokener);
                        if(obj != null && !mItepreters.isCancel()){
                            // Pause is honoured only between entities, so an entity already handed
                            // to the interpreters runs to completion first.
                            if(mIsPause){
                                synchronized(mLock){
                                    try {
                                        MyLogger.logD(CLASS_TAG, "RestoreThread wait...");
                                        while(mIsPause){
                                            // Looping on the flag guards against spurious wakeups.
                                            // An interrupt ends the wait, and the entity is still
                                            // delivered.
                                            mLock.wait();
                                        }
                                    } catch (InterruptedException e) {
                                        LogUtil.w(e);
                                    }
                                }
                            }
                             mItepreters.onOneEntity(new BackupEntity(obj));    
                        }else{
                            // A null object or a cancel ends this type's run. onNewEntityTypeEnd
                            // is still called for it.
                            break;
                        }
                    }
                    mItepreters.onNewEntityTypeEnd(type);
                }else{
                    // Consumes and discards one object of an unselected or unknown type.
                    nextJsonObj(mJsonTokener);
                }
            }
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        MyLogger.logD(CLASS_TAG,"JsonRestoreThread run finish");
        mIsRunning = false;
        Constants.RestoreResultType type = Constants.RestoreResultType.Fail;
        // A file that could not be read reports Fail; a cancelled run reports Cancel; any other
        // finished run reports Success.
        if (content != null) {
            type = mIsCancel ? Constants.RestoreResultType.Cancel : Constants.RestoreResultType.Success;
        }
        if (mRestoreDoneListner != null) {
            mRestoreDoneListner.onJsonFinishRestore(type);
        }
    }
    
    /**
     * Builds interpreters in a fixed order: call log, calendar, app, SMS, contact. Each expected
     * size comes from the header summary, and a missing or empty value gives 0.
     */
    private void setupItepreter(HeaderInfos infos){
        mItepreters = new IterpreterCollection(mContext);
        Iterpreter callLog;
        if(mModuleList.contains(512)){
            String value = infos.getSummaryValue("calllog_size");
            int size = 0;
            if(value != null && !value.equals("")){
                size = Integer.parseInt(value);
            }
            callLog  = new CallLogIterpreter(mContext, size);
            callLog.addHandler(new RestoreCallLog2PhoneHandler(mContext));
            mItepreters.add(callLog);
            addComposer(callLog);
            
        }
        Iterpreter calendar;
        if(mModuleList.contains(8)){
            String value = infos.getSummaryValue("calendar_size");
            int size = 0;
            if(value != null && !value.equals("")){
                size = Integer.parseInt(value);
            }
            calendar  = new CalendarIterpreter(mContext, size);
            calendar.addHandler(new RestoreCalendar2PhoneHandler(mContext));
            mItepreters.add(calendar);
            addComposer(calendar);
        }
        Iterpreter app;
        if(mModuleList.contains(16)){
            String value = infos.getSummaryValue("app_size");
            int size = 0;
            if(value != null && !value.equals("")){
                size = Integer.parseInt(value);
            }
            app  = new AppIterpreter(mContext, size);
            // Example: a backup path of "/sd/backup/data.json" passes "/sd/backup/data" to
            // InstallAppHandler.
            app.addHandler(new InstallAppHandler(mContext, mRestoreFolder.subSequence(0, mRestoreFolder.lastIndexOf('.')).toString(), null));
            mItepreters.add(app);
            addComposer(app);
        }
        Iterpreter sms;
        if(mModuleList.contains(64)){
            String value = infos.getSummaryValue("sms_size");
            int size = 0;
            if(value != null && !value.equals("")){
                size = Integer.parseInt(value);
            }
            sms  = new SmsIterpreter(mContext, size);
            sms.addHandler(new RestoreSmss2PhoneHandler(mContext));
            mItepreters.add(sms);
            addComposer(sms);
           
        }
        Iterpreter contact;
        if(mModuleList.contains(1)){
            String value = infos.getSummaryValue("contact_size");
            int size = 0;
            if(value != null && !value.equals("")){
                size = Integer.parseInt(value);
            }
            contact  = new ContactIterpreter(mContext, size);
            contact.addHandler(new RestoreContact2PhoneHandler(mContext));
            mItepreters.add(contact);
            addComposer(contact);
        }
    }
    
    /**
     * A failed peek counts as end of input, so malformed trailing data stops the walk instead of
     * throwing.
     */
    private boolean isReadEnd(BackableJSONToken token){
        Object obj = null;
        try {
            obj = token.peekValue();
        } catch (JSONException e) {
        }
        return obj == null;
    }
    
    /**
     * Peeks without consuming. If backup_type is missing, getString throws, and the exception is
     * caught here, giving UNKOWN.
     */
    private BackupEntity.EntityType getEntityTypeFromJsonToken(BackableJSONToken token){
        BackupEntity.EntityType entityType = BackupEntity.EntityType.UNKOWN;
        try{
            if(token.peekValue()!=null){
                JSONObject object = (JSONObject) token.peekValue();
                if(object != null){
                    String typeString = object.getString("backup_type");
                    entityType = BackupEntity.Utils.trans2EntityType(typeString);
                }
            }            
        } catch (JSONException e) {
            
        }
        return entityType;
    }
    
    /**
     * A JSONException is logged and null is returned, which execute treats as the end of the
     * current type's run.
     */
    private JSONObject nextJsonObj(BackableJSONToken token){
        JSONObject obj = null;
        try {
            return (JSONObject) token.nextValue();
        } catch (JSONException e) {
            LogUtil.w(e);
        }
        return obj;
    }

    // Returns true when the next entity belongs to a different type than the one being restored.
    private boolean isNewTypeCome(BackableJSONToken token){        
        // Example: during an SMS run the next object is Contact, so this returns true and stores
        // Contact. The following check inside the Contact run then compares equal and returns
        // false. At end of input the peek gives UNKOWN, which also ends a run.
        BackupEntity.EntityType curentType = getEntityTypeFromJsonToken(token);
        if(BackupEntity.EntityType.UNKOWN == mCurEntityType){
            mCurEntityType = curentType;
            return false;
        }else{
            if(curentType.equals(mCurEntityType)){
                return false;    
            }else{
                mCurEntityType = curentType;
                return true;
            }
        }
    }
    
    /**
     * Reads the first value of the file as the header. On a parse error it logs, and the header
     * stays empty, so every module size defaults to 0.
     */
    private void readHearderInfos(BackableJSONToken token, HeaderInfos infos){
        try {
            JSONObject obj =  (JSONObject) token.nextValue();
            if(obj != null) {
                infos.unpack(obj.toString());
            }
        } catch (JSONException e) {
            LogUtil.w(e);
        }
    }
    
    /**
     * readLine drops line terminators, so the lines are joined with nothing between them. A null
     * result comes from a stream that cannot be opened or a failed read, and execute reports it as
     * Fail.
     */
    private  String readFromFile(String path) {
        BufferedReader br = null;
        String content = null;
        try {
            FileInputStream fin = FileUtils.openAppSdFileInputStream(path);
            if (fin == null) {
                return null;
            }
            br = new BufferedReader(new InputStreamReader(fin));
            String temp = null;
            StringBuilder sb = new StringBuilder();
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
            }
            content = sb.toString();
        } catch (IOException e) {
            LogUtil.w(e);
        } finally {
            IOUtil.close(br);
        }
        return content;
    }

    /**
     * Called once at the end of execute, on the thread that ran the restore.
     */
    public interface OnJsonRestoreDoneListner {
        void onJsonFinishRestore(Constants.RestoreResultType result);
    }

}
