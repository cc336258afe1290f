/*
 * Runs an SD-card backup or restore for one data module, choosing the route from the task ID and
 * from parameters fetched through problemResolver. startTask records the start time, reports 0%
 * and checks free space. It then either hands off to a subclass's startLeSyncTask or runs the
 * standard engine path. That path resolves a target folder for backups or a source file for
 * restores, and picks a restore engine by file extension. The engines report back through one
 * shared progressReporter, which updates progress, failure and add counts and checks for
 * cancellation on every item; cancel stops whatever engines or DB task were created.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.NoneEnoughSpaceException;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.BackupEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.RestoreEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.JsonRestoreEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.VCardEntryConstructor;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.VCardInterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.ZipRestoreEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfoType;
import com.lenovo.leos.cloud.lcp.sdcard.task.contact.SdcardContactRestoreTaskForDB;
import com.lenovo.leos.cloud.lcp.sdcard.task.sms.SdcardSmsRestoreTaskForDB;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

public abstract class SDCardLocalTask extends LocalTask {
	
	/**
	 * Keys passed to problemResolver.resolve to fetch per-task inputs: the source file or backup
	 * folder, item parameters, the backup info type, the app list for app restores, and a custom
	 * vCard interpreter.
	 */
	public static final String SDCARD_RESOLVE_FILE_NAME = "SDCARD_RESOLVE_FILE_NAME";
	public static final String SDCARD_RESOLVE_ITEM_PARAM = "SDCARD_RESOLVE_ITEM_PARAM";
	public static final String SDCARD_RESOLVE_INFO_TYPE = "SDCARD_RESOLVE_INFO_TYPE";
    public static final String SDCARD_RESOLVE_APP_LIST = "SDCARD_RESOLVE_APP_LIST";
    public static final String SDCARD_RESOLVE_RESTORE_VCARD_INTERPRETER = "SDCARD_RESOLVE_RESTORE_VCARD_INTERPRETER";
    /**
     * Key for an Integer that overrides the calendar module code on restore; it is private, so
     * only getCalendarType reads it.
     */
    private static final String SDCARD_RESOLVE_RESTORE_CALENDAR_TYPE = "SDCARD_RESOLVE_RESTORE_CALENDAR_TYPE"; 


    private static final String TAG = "SDCardLocalTask";
	/**
	 * Subfolder under the storage root where timestamped backup folders are created when no folder
	 * is supplied.
	 */
	private static final String DFT_EXPORT_PATH = "/backup/Data/";
    /**
     * Extensions compared case-insensitively in findEngineAndStart to choose the restore engine.
     */
    private static final String ZIP_FILE_SUFFIX = "zip";
    private static final String JSON_FILE_SUFFIX = "bk";
    private static final String DB_FILE_SUFFIX = "db";
	/**
	 * Set at task start and again in startStandardTask; it names the backup folder and is the base
	 * for costTime and getTimeCost.
	 */
	protected long startTime = 0;
	
	/**
	 * At most one engine of each kind is created per run; cancelEngine cancels any that are
	 * non-null.
	 */
	private BackupEngine mBackupEngine;
    private RestoreEngine mRestoreEngine;
    private ZipRestoreEngine mZipRestoreEngine;
    private JsonRestoreEngine mJsonRestoreEngine;
    
    /**
     * Passed to each engine created here. Only the Composer callbacks and onErr are overridden, so
     * the Iterpreter callbacks stay no-ops.
     */
    private DefProgressReporter progressReporter = new DefProgressReporter() {

        @Override
        public void onOneFinished(Composer composer,boolean jsonFinish) {
            // Checking here lets a cancel stop an engine between items, by throwing
            // CancellationException out of the callback.
            checkCancellationException();
            if (jsonFinish == false) {
                opFailCount++;
            }
            // Integer percentage of items processed: for example, 3 of 12 gives 300 / 12 = 25. A
            // count of zero throws ArithmeticException.
            int progress = composer.getComposed() * 100 / composer.getCount();
            notifyProgress(progress);
        }

        @Override
        public void onEnd(Composer composer, BackupEngine.BackupResultType cancel) {
            countOfAdd = composer.getAddCount();
        }

        @Override
        public void onErr(IOException e) {
            // Records result 7, then cancel() stops every running engine and any DB restore task.
            result = 7;
            cancel();
        }
        
    };

    /**
     * Set only for .db restores of contacts or SMS; cancelDB checks it for null.
     */
    private LocalTask dbRestoreTask = null;

    public SDCardLocalTask(TaskID taskId) {
        super(taskId);
    }

	@Override
	protected void beforeTask() throws IOException {
	}

    @Override
    protected void startTask() throws BusinessException, IOException {
        // Recorded first so that getParams and getTimeCost measure from here even when the space
        // check throws.
        startTime = System.currentTimeMillis();
        notifyProgress(0);
        checkSDCardSpace();
        // The LeSync route is taken only when the option is on and isLeSyncInfoType agrees; every
        // other case runs the standard engines.
        if (LCPOptions.I().isLeSyncSdcard()) {
            if (isLeSyncInfoType()) {
                startLeSyncTask();
            } else {
                startStandardTask();
            }
        } else {
            startStandardTask();
        }
    }

    protected abstract void startLeSyncTask() throws BusinessException, IOException;

    /**
     * Returns true when the info type parameter is LCPSYNC or is not a BackupInfoType at all,
     * including null; only another BackupInfoType value returns false.
     */
    private boolean isLeSyncInfoType() {
        Object obj = resolverParamter(SDCARD_RESOLVE_INFO_TYPE);
        if(obj instanceof BackupInfoType){
            return (BackupInfoType)obj == BackupInfoType.LCPSYNC ? true : false;
        }
        return true;
    }

    protected void startStandardTask() throws NoneEnoughSpaceException, FileNotFoundException {
        checkCancellationException();
        // Resets startTime, which getFileRoot then uses to name a new backup folder.
        startTime = System.currentTimeMillis();
        startEngineTask();
    }

    private void startEngineTask() throws FileNotFoundException {
        checkCancellationException();
        boolean startSucc = false;
        // Backups need a folder, which is created here if missing; restores need an existing file.
        // A taskId of neither kind leaves startSucc false.
        if (taskId instanceof TaskID.BackupTaskID) {
            String backupPath = resolverBackupFileName();
            File file = new File(backupPath);
            if(!file.exists()){
                // Re-checking under the class lock keeps two tasks from racing to create the same
                // folder. A failed mkdirs is only logged, and the engine still gets the path.
                synchronized (SDCardLocalTask.class) {
                    boolean isExist = file.exists();
                    LogUtil.d("butnet", "backup dir: " + file + " exists:" + isExist + " " + getTaskId());
                    if(!isExist){
                        boolean isMkDir = file.mkdirs();
                        LogUtil.d("butnet", "backup dir: " + file + " mkdir:" + isMkDir + " " + getTaskId());
                    }
                }
            }
            startSucc = startBackupEngine(backupPath);
        } else if (taskId instanceof TaskID.RestoreTaskID) {
            String fileName = resolverFileName();
            startSucc = startResotreEngine(fileName);
        }
        // The result follows the engine's start outcome. Restores that reach this point always
        // count as started, because startResotreEngine either returns true or throws.
        if(startSucc){
           result = 0; 
        }else{
           result = 2;
        }
    }

	/**
	 * 按照如下顺序解决具体路径： <br/>
	 * 1. 尝试解决SDCARD_RESOLVE_FILE_NAME 参数<br/>
	 * 2. 如果失败，选择标准的备份路径<br/>
     */
    private String resolverBackupFileName() throws FileNotFoundException {
        Object fileObj = resolverParamter(SDCARD_RESOLVE_FILE_NAME);
        String file = "";
        if (fileObj instanceof String) {
            file = (String) fileObj;
        }
        // An empty or non-string parameter falls back to a new timestamped folder from
        // getFileRoot, which can throw FileNotFoundException.
        file = TextUtils.isEmpty(file) ? getFileRoot().getAbsolutePath() : file;
        return file;
    }

    public void checkSDCardSpace() throws NoneEnoughSpaceException {
        // Throws when the first available external storage reports fewer than 2 * 1024 * 1024 =
        // 2,097,152 free units.
        if (ExternalStorage.getFirstAvailableSize() < 2 * 1024 * 1024) {
            throw new NoneEnoughSpaceException("SDCard is full:");
        }
    }

	/**
	 * problemResolver must be set before the task starts. resolve is called with a null second
	 * argument, and its result may be null.
	 */
	protected Object resolverParamter(String paramName) {
		if (problemResolver == null) {
			throw new IllegalArgumentException("problemResolver is null!");
		}
		return problemResolver.resolve(paramName, null);
	}

	protected String resolverFileName() throws FileNotFoundException {

		Object fileObj = resolverParamter(SDCARD_RESOLVE_FILE_NAME);
        String file = "";
        if (fileObj instanceof String) {
            file = (String) fileObj;
        }

		// Restores have no default source: a null, non-string or empty value throws, rather than
		// falling back as resolverBackupFileName does.
		if (TextUtils.isEmpty(file)) {
			throw new FileNotFoundException("resolve File is not a string!");
		}
		return file;
	}

    private boolean startBackupEngine(String file) {
        checkCancellationException();
		// The engine is built through an overridable factory, so subclasses can substitute their
		// own BackupEngine.
		mBackupEngine = getBackupEngine(progressReporter);
        setBakcupModeList();
        return mBackupEngine.startBackup(file);
	}

    protected BackupEngine getBackupEngine(DefProgressReporter reporter) {
        return new BackupEngine(mContext, reporter );
    }

	private void setBakcupModeList() {

        ArrayList<Integer> modeList = new ArrayList<Integer>();

        int param;
        // Maps the backup task to the engine's module code. Task IDs without a mapping return
        // early, which leaves the engine's mode list unset before startBackup.
        switch ((TaskID.BackupTaskID)taskId) {
            case APP:
                param = 16;
                break;
            case CALENDAR:
                param = 8;
                break;
            case CALLLOG:
                param = 512;
                break;
            case CONTACT:
                param = 1;
                break;
            case SMS:
                param = 2;
                break;
            case MMS:
                param = 4;
                break;
            default:
                return;
        }
        modeList.add(param);
        mBackupEngine.setBackupModelList(modeList);
        // Item parameters are passed as an unchecked List keyed by the same module code; a null
        // value skips the call.
        Object paramsObj = resolverParamter(SDCARD_RESOLVE_ITEM_PARAM);
        if(paramsObj != null){
            mBackupEngine.setBackupItemParam(param, (List) paramsObj);
        }
    }

	private boolean startResotreEngine(String file) throws FileNotFoundException {
        checkCancellationException();

        // A missing file throws FileNotFoundException before any engine is created.
        checkFileExists(file);

        String ext = FileUtils.getExt(file);
        findEngineAndStart(file, ext);
        
        return true;
	}

    private void findEngineAndStart(String file, String ext) {
        // The JSON, zip and vCard engines receive the folder two levels above the file, while the
        // DB task gets the file path itself.
        String folderPath = getFolderName(file);
        if (JSON_FILE_SUFFIX.equalsIgnoreCase(ext)) {
            mJsonRestoreEngine = new JsonRestoreEngine(mContext, progressReporter);
            mJsonRestoreEngine.setRestoreModelList((ArrayList<Integer>) getRestoreModeList());
            mJsonRestoreEngine.startRestore(folderPath);
        } else if (ZIP_FILE_SUFFIX.equalsIgnoreCase(ext)) {
            mZipRestoreEngine = new ZipRestoreEngine(mContext, progressReporter);
            mZipRestoreEngine.setRestoreModelList((ArrayList<Integer>) getRestoreModeList());
            mZipRestoreEngine.startRestore(folderPath);
        } else if(DB_FILE_SUFFIX.equalsIgnoreCase(ext)){
            startDBRestore(file);
        } else {
            // Any other extension is treated as vCard data; the interpreter and app list are set
            // before the mode list and startRestore.
            mRestoreEngine = getRestoreEngine(progressReporter);
            mRestoreEngine.setvCardInterpreter(resolverVCardInterpreter());
            setParam();
            mRestoreEngine.setRestoreModelList((ArrayList<Integer>) getRestoreModeList());
            mRestoreEngine.startRestore(folderPath);
        }
    }
    
    protected RestoreEngine getRestoreEngine(DefProgressReporter reporter) {
        return new RestoreEngine(mContext, progressReporter);
    }

    private void startDBRestore(String file) {
        // Only CONTACT and SMS have DB restore tasks; other modules leave dbRestoreTask null, and
        // nothing runs.
        if((TaskID.RestoreTaskID)taskId == TaskID.RestoreTaskID.CONTACT){
            dbRestoreTask = new SdcardContactRestoreTaskForDB(file);
        }else if((TaskID.RestoreTaskID)taskId == TaskID.RestoreTaskID.SMS){
            dbRestoreTask = new SdcardSmsRestoreTaskForDB(file);
        }
        if(dbRestoreTask != null){
            dbRestoreTask.setProgressListener(getProgressListener());
            dbRestoreTask.start();
        }
    }

    private void setParam(){
		int moduleType = findModuleType();
		// Only the app module (code 16) takes extra parameters: the resolved app list, when it is
		// an ArrayList.
		if(moduleType == 16){
			Object appList = resolverParamter(SDCARD_RESOLVE_APP_LIST);
			if(appList instanceof ArrayList<?>){
				mRestoreEngine.setRestoreItemParam(moduleType,(ArrayList<String>)appList);
			}
		}
	}

    /**
     * Strips the last two path segments. For "/a/b/c/f.vcf" the first cut gives "/a/b/c" and the
     * second gives "/a/b". With fewer than two separators, as in "/f.vcf", the name is returned
     * unchanged.
     */
    private String getFolderName(String fileName) {
        int lastIndex = fileName.lastIndexOf(File.separator);
        String folder = fileName;
        if (lastIndex != -1) {
            String tempPath = fileName.substring(0, lastIndex);
            int folderLastIndex = tempPath.lastIndexOf(File.separator);
            if (folderLastIndex != -1) {
                folder = tempPath.substring(0, folderLastIndex);
            }
        }
        return folder;
    }

    private void checkFileExists(String file) throws FileNotFoundException {
        boolean exists = new File(file).exists();
        if (!exists) {
            throw new FileNotFoundException(file);
        }
    }

    private VCardInterpreter resolverVCardInterpreter() {
        VCardInterpreter vCardInterpreter = null;
        Object obj = resolverParamter(SDCARD_RESOLVE_RESTORE_VCARD_INTERPRETER);
        // A caller-supplied interpreter takes precedence; otherwise contacts are built into a
        // local phone account.
        if(obj instanceof VCardInterpreter){
            vCardInterpreter = (VCardInterpreter)obj;
        }else{
            Account account = new Account("Phone", "Local Phone Account");
            // default vCard type flags
            vCardInterpreter = new VCardEntryConstructor(-1073741824, account);
        }
        return vCardInterpreter;
    }

    /**
     * Always a single-element list; an unmapped task yields a list holding 0.
     */
    private List<Integer> getRestoreModeList() {
        List<Integer> modeList = new ArrayList<Integer>();
        int param = findModuleType();
        modeList.add(param);
        return modeList;
    }

    private int findModuleType() {
        int param = 0;
        // Uses the same codes as setBakcupModeList, except that CALENDAR can be overridden through
        // getCalendarType.
        switch ((TaskID.RestoreTaskID)taskId) {
            case APP:
                param = 16;
                break;
            case CALENDAR:
                param = getCalendarType();
                break;
            case CALLLOG:
                param = 512;
                break;
            case CONTACT:
               param = 1;
                break;
            case SMS:
                param = 2;
                break;
            case MMS:
                param = 4;
                break;
            default:
                break;
            }
        return param;
    }

    /**
     * Falls back to the backup calendar code 8 when the parameter is absent or is not an Integer.
     */
    private Integer getCalendarType() {
        Object obj = resolverParamter(SDCARD_RESOLVE_RESTORE_CALENDAR_TYPE);
        if(obj instanceof Integer){
            return (Integer)obj;
        }
        return 8;
    }
	
	@Override
	public Bundle getParams() {
		// Adds this task's counters to the base bundle. costTime is measured at call time, so
		// repeated calls give growing values.
		Bundle params = super.getParams();
		params.putInt("countOfAdd", countOfAdd);
		params.putInt("countOfUpdate", countOfUpdate);
		params.putInt("countOfFailed", opFailCount);
		params.putLong("costTime", System.currentTimeMillis() - startTime);
		return params;
	}
	
	@Override
	public void cancel() {
	    // Engines are cancelled before the base cancel, and the DB task after it; each step skips
	    // components that were never created.
	    cancelEngine();
		super.cancel();
		cancelDB();
	}

    private void cancelDB() {
        if(dbRestoreTask != null){
            dbRestoreTask.cancel();
        }
    }

    private void cancelEngine() {
	    if(mBackupEngine != null){
	        mBackupEngine.cancel();
	    }
	    if(mJsonRestoreEngine != null){
	        mJsonRestoreEngine.cancel();
	    }
	    if(mZipRestoreEngine != null){
	        mZipRestoreEngine.cancel();
	    }
	    if(mRestoreEngine != null){
	        mRestoreEngine.cancel();
	    }
	}
	
	protected void checkCancellationException(){
		// Called before each stage and after every item, so a cancel takes effect at the next
		// check, which records result 1 and throws CancellationException out of the task.
		if (isCancelled()) {
			result = 1;
			throw new CancellationException();
		}
	}

    /**
     * Builds <root>/backup/Data/<startTime as yyyyMMddHHmmss>, with the root taken from settings
     * or else from the external storage directory.
     */
    private File getFileRoot() throws FileNotFoundException {
        File dir;
        String rootPath = SDCardBackupUtil.getRootPathFromSetting();
        if (rootPath == null) {
            File sdcard = Environment.getExternalStorageDirectory();
            dir = new File(sdcard, DFT_EXPORT_PATH);
        } else {
            dir = new File(rootPath, DFT_EXPORT_PATH);
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date(startTime);
        String time = df.format(date);
        File file = new File(dir, String.valueOf(time));
        if (!file.exists()) {
            synchronized (SDCardLocalTask.class) {
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        LogUtil.w(TAG + " getFileRoot, make root directory failed!");
                    }
                }
            }
        }
        // Re-checked outside the lock, so a folder made by another task is accepted, while a
        // failed mkdirs becomes FileNotFoundException.
        if (!file.exists()) {
            throw  new FileNotFoundException("sdcard is readonly!");
        }
        return file;
    }

    @Override
    public long getTimeCost() {
        // Same measure as costTime in getParams, taken from the most recent startTime.
        return System.currentTimeMillis() - startTime;
    }

    @Override
    protected boolean isTrackEvent() {
        return true;
    }

}
