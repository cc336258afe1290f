/*
 * Runs a one-key SD-card backup or restore over up to seven modules (contacts, SMS, call log, MMS,
 * calendar, apps and app data), keeping each module's state in a fixed TaskInfo array. startTasks
 * gets a manager for each checked module from a Builder, starts its LCP task with a progress
 * listener and stores the handle through taskStart. The listeners write progress into the array
 * and forward it to one activity listener. taskFinish copies each module's counters; once no
 * module is running it reports an overall finish, writes a user operation log and sets step to 3.
 * Callers set operationType (1 means backup) and the checked flags before starting.
 */
package com.lenovo.leos.cloud.sync.sdcard.manager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.manager.SDCardAppManagerImpl;
import com.lenovo.leos.cloud.sync.calendar.manager.SDCardCalendarManagerImpl;
import com.lenovo.leos.cloud.sync.calllog.manager.impl.SDCardCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.AppTaskInfo;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskRunningKeeper;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;
import com.lenovo.leos.cloud.sync.common.task.builder.SDCardTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.manager.impl.SdcardContactManagerImpl;
import com.lenovo.leos.cloud.sync.mms.manager.SDCardMmsManagerImpl;
import com.lenovo.leos.cloud.sync.smsv2.manager.impl.SDCardSmsManagerImpl;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 一键任务管理
 */
public class OnekeyTaskManager implements TaskRunningKeeper {
	/**
	 * Step value: 0 after construction or reset, 1 once any task is running, 2 after cancel, 3
	 * after the overall finish; read through getStep.
	 */
	private int step = 0;
	/**
	 * Set by cancel and cleared by each three-argument startTasks; it is sent to the listener as
	 * task_iscanceled and selects the cancelled wording in the log.
	 */
	private boolean isCancel = false;
	/**
	 * Slots 0 to 6 hold task ids 0, 1, 2, 6, 8, 3, 12. getTaskPosition maps an id to its slot, so
	 * this order must match that switch, the order of setChecked's flags and operationPathes
	 * indexes 0 to 5. The two AppTaskInfo slots share one LCP task.
	 */
	private TaskInfo[] taskInfos = new TaskInfo[] {
			new TaskInfo(0, TASK_TITLE_CONTACT),
			new TaskInfo(1, TASK_TITLE_SMS),
			new TaskInfo(2, TASK_TITLE_CALLLOG),
			new TaskInfo(6, TASK_TITLE_MMS),
			new TaskInfo(8, TASK_TITLE_CALENDAR),
			new AppTaskInfo(3, TASK_TITLE_APP),
			new AppTaskInfo(12, TASK_TITLE_APP_DATA)
			};
	/**
	 * Taken at each three-argument start and passed to every manager; cancel uses it to find this
	 * run's backup files.
	 */
	private long taskTime;
	/**
	 * Set only by the startTasks overloads that take a listener; recordOperationLog reads it, so a
	 * run must begin through one of them.
	 */
	private Context mContext = null;
	/**
	 * When true and no non-app module is checked, startTasks sends a finish at once so the
	 * listener still gets an end signal.
	 */
	private boolean isReplacement = false;
	public Builder builder;
	/**
	 * Stays 0 until the summary finish is reported and is then 1, so the summary fires once per
	 * run; clearTaskInfo sets it back to 0.
	 */
	private int recordCount;
	private Lock recordLogLock;
	
	public OnekeyTaskManager(Builder builder){
		this.builder = builder;
		this.recordLogLock = new ReentrantLock();
	}
	
	/**
	 * Drops both task handles, marks every slot idle with result -1, the value getTotalResult
	 * ignores, and re-arms the summary finish. Checked flags and progress are left as they are.
	 */
	public void clearTaskInfo(){
		for(TaskInfo t:taskInfos){
			t.task = null;
			t.lcptask = null;
			t.isRuning = false;
			t.result = -1;
			recordCount = 0;
		}
	}
	
	/**
	 * isChecks is indexed by slot, not by task id: isChecks[3] selects MMS (id 6) and isChecks[5]
	 * selects apps (id 3). It needs at least seven entries.
	 */
	public void setChecked(boolean[] isChecks){
		for(int i=0;i<taskInfos.length;i++){
			taskInfos[i].checked = isChecks[i];
		}
	}
	
	/**
	 * The id goes through getTaskPosition; an unmapped id of 7 or more is used directly as a slot
	 * and falls outside the array.
	 */
	public void setTaskProgress(int taskId, int progress) {		
		taskInfos[getTaskPosition(taskId)].progress = progress;
	}
	
	/**
	 * Returns null for negative ids and for ids whose slot is past the end. For example, 12 maps
	 * to slot 6 and returns the app-data entry, while 7 stays 7 and returns null.
	 */
	public TaskInfo getTaskInfo(int taskId) {
		return taskId>=0&&getTaskPosition(taskId)<taskInfos.length?
				taskInfos[getTaskPosition(taskId)]:null;
	}
	
	/**
	 * Returns the live array, so callers' changes affect this manager.
	 */
	public TaskInfo[] getTaskList(){
		return this.taskInfos;
	}
	
	@Override
	public boolean isTaskChecked(int taskId) {
		// Uses the same bounds check as getTaskInfo, so an unknown id reads as unchecked instead
		// of throwing.
		return taskId >= 0 && getTaskPosition(taskId) < taskInfos.length && taskInfos[getTaskPosition(taskId)].checked;
	}
	
	/**
	 * A result of 1 counts as cancelled; the scan stops at the first such slot.
	 */
	public boolean hasCancelledTask(){
		boolean hasCancelledTask = false;
		for(TaskInfo t:taskInfos){
			if(t!=null && t.result == 1){
				hasCancelledTask = true;
				break;
			}
		}
		return hasCancelledTask;
	}
	/**
	 * Single sink for every module's start, progress and finish events; when it is null, progress
	 * is only stored in the array.
	 */
	protected ProgressListener activityListener;
	/**
	 * Called once per module from the listeners. It marks the slot idle, copies the result and
	 * counters out of the bundle, then decides whether this was the last module and whether to
	 * report the overall finish.
	 */
	public synchronized void taskFinish(int moduleType, Bundle data) {
		TaskInfo taskInfo = taskInfos[getTaskPosition(moduleType)];
		taskInfo.isRuning = false;
		// Bundle.getInt returns 0 for absent keys, so an empty bundle gives result 0 and zero
		// counts.
		taskInfo.result = data.getInt("result");
		taskInfo.gzipFlow = data.getLong("flow");
		taskInfo.realFlow = data.getLong("realFlow");
		taskInfo.countOfAdd = data.getInt("countOfAdd");
		taskInfo.otherCountOfAdd = data.getInt("otherCountOfAdd");
		taskInfo.addFailed = data.getInt("countOfFailed");
		taskInfo.countOfUpdate = data.getInt("countOfUpdate");
		taskInfo.countOfDel = data.getInt("countOfDel");
		taskInfo.countOfLocalMerge = data.getInt("result_local_merge");
		taskInfo.countOfCloudMerge = data.getInt("countOfCloudMerge");
		
		
		// Progress is forced to 100 whatever the module last reported, so a finished module always
		// shows complete.
		setTaskProgress(moduleType, 100);
		
		data.putInt("moduleKey", moduleType);
		data.putInt("taskModIntKey", moduleType);
		if (activityListener != null) {
			activityListener.onProgress(100, 100, data);
		}
		
		// With a backup file path in the bundle, onFinish is forwarded on every module's
		// completion. The finish flags, log and step 3 are applied only when no module is still
		// running.
		if(data.containsKey("key_backup_file_path")){
			if (!hasRuningTask()) {
				data.putBoolean("task_isFinish", true);
				data.putBoolean("task_iscanceled", isCancel);
				recordOperationLog(isCancel, taskInfos);
				step = 3;
			}
			
			if (activityListener != null) {
				activityListener.onFinish(data);
			}
			return;
		}
		
		// Without a file path, only the completion that leaves nothing running produces the
		// combined finish.
		if (!hasRuningTask() && activityListener != null) {
			if(recordLogLock.tryLock()){
				//避免重复记录本地日志
				if(recordCount == 0){
					recordCount = 1;
					
					// The module's own result in the bundle is replaced by the combined result of
					// all slots.
					int totalResult = getTotalResult();
					data.putInt("result", totalResult);
					data.putBoolean("task_isFinish", true);
					data.putBoolean("task_iscanceled", isCancel);
					recordOperationLog(isCancel, taskInfos);
					if (activityListener != null) {
						activityListener.onFinish(data);
					}
					step = 3;
				}
				recordLogLock.unlock();
			}
		}
	}

	/**
	 * operationType 1 picks the SD-card backup label; any other value picks the restore label.
	 */
	private int getUserLogActionType(){
		return (operationType == 1) ? R.string.backup_sdcard
				: R.string.regain_sdcard;
	}
	
	/**
	 * Builds one user log entry for the whole run. The status text is the action label followed by
	 * the outcome. The operate text joins the per-module descriptions of checked slots, or holds
	 * the cancelled or failed wording.
	 */
	private void recordOperationLog(boolean isCancelled,TaskInfo... taskInfos) {
		UserLog userLog = new UserLog();
		boolean isSuccess = false;
		userLog.setSuccess(isSuccess);
		userLog.setFlux("0");
		//设置操作
		StringBuilder status=new StringBuilder();
		Utility.appendLog(mContext, status, getUserLogActionType());
		
		StringBuilder logText = new StringBuilder();
		SDCardTaskMessageBuilder taskMessageBuilder = new SDCardTaskMessageBuilder(mContext,operationType);
		// Success starts true; the first checked slot whose built log has flag 0 turns it false
		// and stops collecting text.
		isSuccess=true;
		int checkedItemCount = 0;
		for (TaskInfo taskInfo : taskInfos) {
			if (taskInfo == null || !taskInfo.checked) {
				continue;
			}
			UserLog tmpUserLog = taskMessageBuilder.buildUserLog(taskInfo, null);
			if (tmpUserLog.getFlag() == 0) {
				isSuccess=false;
				break;
			}
			// Joins descriptions with commas, e.g. contacts then SMS give "contacts text,SMS
			// text".
			if (checkedItemCount != 0) {
				logText.append(",");
			}
			logText.append(tmpUserLog.getOperate());
			checkedItemCount++;
		}
		// Cancellation overrides the module outcomes and the entry is saved as unsuccessful.
		if(isCancelled){
			String canceled = mContext.getString(R.string.result_cancel);
			Utility.appendLog(mContext, status, canceled);
			userLog.setOperate(canceled);
			isSuccess = false;
		}else{
			if (isSuccess) {
				// 设置状态信息
				Utility.appendLog(mContext, status, R.string.result_success);
				userLog.setOperate(logText.toString());
			} else {
				String failed = mContext.getString(R.string.result_failed);
				Utility.appendLog(mContext, status, failed);
				userLog.setOperate(failed);
			}
		}
		userLog.setStatusDescription(status.toString());
		//设置是否成功
		userLog.setSuccess(isSuccess);
		OperateLogTools.save(mContext, userLog);
	}

	/**
	 * Stores the listener and context before starting, so progress and logging have somewhere to
	 * go.
	 */
	public synchronized void startTasks(final Context context,
			final String[] operationPathes,final List<AppInfo>appInfos, ProgressListener progresslistener) {
		this.activityListener = progresslistener;
		this.mContext = context;
		startTasks(context,operationPathes,appInfos);
	}
	
	/**
	 * Sets the replacement flag, then continues through the listener overload.
	 */
	public synchronized void startTasks(final Context context,
			final String[] operationPathes,final List<AppInfo>appInfos, ProgressListener progresslistener,boolean isReplacement) {
		this.isReplacement = isReplacement;
		startTasks(context,operationPathes,appInfos,progresslistener);
	}
	
	/**
	 * Starts a run: new taskTime, cancel flag cleared, non-app modules started first, then one
	 * shared task for apps and app data.
	 */
	public synchronized void startTasks(final Context context, final String[] operationPathes, final List<AppInfo>appInfos) {
		taskTime = System.currentTimeMillis();
		isCancel = false;
		startTasks(context, operationPathes);
		String trackBackupStart = "";
		String trackBackupFinish = "";
		String appdataTrackBackupStart = "";
		String appdataTrackBackupFinish = "";
		String apkTrackBackupStart = "";
		String apkTrackBackupFinish = "";
		boolean isBackup = operationType == 1;
		// Slots 5 and 6 are apps (id 3) and app data (id 12).
		boolean hasAppCheckTask = taskInfos[5].checked;
		boolean hasAppdataCheckTask = taskInfos[6].checked;
		//app and app data
		if (hasAppCheckTask || hasAppdataCheckTask) {
			appdataTrackBackupStart = isBackup ? "V1_APP_DATA_SDCARD_BACKUP_ONEKEY_CLICK"
					: "V1_APP_DATA_SDCARD_RESTORE_ONEKEY_CLICK";
			appdataTrackBackupFinish = isBackup ? "V1_APP_DATA_SDCARD_BACKUP_ONEKEY_FINISH"
					: "V1_APP_DATA_SDCARD_RESTORE_ONEKEY_FINISH";
			apkTrackBackupStart = isBackup ? "V1_APP_SDCARD_BACKUP_ONEKEY_CLICK"
					: "V1_APP_SDCARD_RESTORE_ONEKEY_CLICK";
			apkTrackBackupFinish = isBackup ? "V1_APP_SDCARD_BACKUP_ONEKEY_FINISH"
					: "V1_APP_SDCARD_RESTORE_ONEKEY_FINISH";
			// When app data is checked, its tracking names are used even if apps are checked too.
			if (hasAppdataCheckTask) {
				trackBackupStart = appdataTrackBackupStart;
				trackBackupFinish = appdataTrackBackupFinish;
			}else{
				trackBackupStart = apkTrackBackupStart;
				trackBackupFinish = apkTrackBackupFinish;
			}
			try {
				// One manager and one LCP task serve both app modules; operationPathes must have
				// an entry at index 5.
				LcpSyncManager appManager = builder.getAppManager(taskTime, operationPathes[5], appInfos);
				LCPSyncAPI sdcardAppTask;
				if (isBackup) {
					sdcardAppTask = appManager.startBackup(context, new AppLCPTaskProgressListener(isBackup),
							TrackResolverUtil.buildResolver(trackBackupFinish));
				} else {
					sdcardAppTask = appManager.startRestore(context, new AppLCPTaskProgressListener(isBackup),
							TrackResolverUtil.buildResolver(trackBackupFinish));
				}
				// The same handle is stored under both ids, so both slots read as running and
				// cancel reaches the task.
				if (hasAppCheckTask) {
					taskStart(3, sdcardAppTask);
				}
				if (hasAppdataCheckTask) {
					taskStart(12, sdcardAppTask );
				} 
				// Tracking code 0 follows a successful start; both exception paths report 15 and
				// leave the slots idle.
				trackClickEvent(trackBackupStart, 0);
			} catch (UnSupportedTaskTypeException e) {
				trackClickEvent(trackBackupStart, 15);
				e.printStackTrace();
			} catch(DuplicateTaskException e){
				trackClickEvent(trackBackupStart, 15);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An empty event name is skipped, so nothing is tracked when no name was chosen.
	 */
	protected void trackClickEvent(String trackEvnetName,int trackContent){
		if(TextUtils.isEmpty(trackEvnetName)){
			return;
		}
		LcpConfigHub.init().getTrackService()
				.trackClickEvent(trackEvnetName, trackContent);
	}
	
	/**
	 * Handles slots 0 to 4 in fixed order. Each checked module gets its own listener carrying its
	 * task id. An exception from one module is logged and tracked, and the next module still
	 * starts.
	 */
	public synchronized void startTasks(final Context context, final String[] operationPathes) {
		boolean isBackup = (operationType == 1);
		boolean hasTasks = false;
		if (taskInfos[0].checked) {
			hasTasks = true;
			String trackBackupStart = "";
			String trackBackupFinish="";
			trackBackupStart = isBackup ? "V1_CONTACT_SDCARD_BACKUP_ONEKEY_CLICK"
					: "V1_CONTACT_SDCARD_RESTORE_ONEKEY_CLICK";
			trackBackupFinish = isBackup ? "V1_CONTACT_SDCARD_BACKUP_ONEKEY_FINISH"
					: "V1_CONTACT_SDCARD_RESTORE_ONEKEY_FINISH";
			try {
				LCPSyncAPI contactTask;
				if (isBackup) {
					contactTask = builder.getContactManager(taskTime, operationPathes[0])
							.startBackup(context, new LCPTaskProgressListener(0, isBackup),
									TrackResolverUtil.buildResolver(trackBackupFinish));
				} else {
					contactTask = builder.getContactManager(taskTime, operationPathes[0]).startRestore(context,
							new LCPTaskProgressListener(0, isBackup),
									TrackResolverUtil.buildResolver(trackBackupFinish));
				}
				taskStart(0, contactTask);
				trackClickEvent(trackBackupStart, 0);
			}catch (UnSupportedTaskTypeException e) {
				trackClickEvent(trackBackupStart, 15);
				LogUtil.e(e);
			}catch (DuplicateTaskException e) {
				trackClickEvent(trackBackupStart, 15);
				LogUtil.e(e);
			}
		}
		if (taskInfos[1].checked) {
			hasTasks = true;
			String trackBackupStart = "";
			String trackBackupFinish="";
			trackBackupStart = isBackup ? "V1_SMS_SDCARD_BACKUP_ONEKEY_CLICK"
					: "V1_SMS_SDCARD_RESTORE_ONEKEY_CLICK";
			trackBackupFinish = isBackup ? "V1_SMS_SDCARD_BACKUP_ONEKEY_FINISH"
					: "V1_SMS_SDCARD_RESTORE_ONEKEY_FINISH";
			try {
				LCPSyncAPI smsTask;
				if (isBackup) {
					smsTask = builder.getSmsManager(taskTime, operationPathes[1]).startBackup(context,
							new LCPTaskProgressListener(1, isBackup),
									TrackResolverUtil.buildResolver(trackBackupFinish));
				} else {
					smsTask = builder.getSmsManager(taskTime, operationPathes[1]).startRestore(context,
							new LCPTaskProgressListener(1, isBackup),
									TrackResolverUtil.buildResolver(trackBackupFinish));
				}
				taskStart(1, smsTask);
				trackClickEvent(trackBackupStart, 0);
			}catch (UnSupportedTaskTypeException e) {
				trackClickEvent(trackBackupStart, 15);
				LogUtil.e(e);
			}catch (DuplicateTaskException e) {
				trackClickEvent(trackBackupStart, 15);
				LogUtil.e(e);
			}
		}
		if (taskInfos[2].checked) {
			hasTasks = true;
			String trackBackupStart = "";
			String trackBackupFinish="";
			trackBackupStart = isBackup ? "V1_CALLLOG_SDCARD_BACKUP_ONEKEY_CLICK"
					: "V1_CALLLOG_SDCARD_RESTORE_ONEKEY_CLICK";
			trackBackupFinish = isBackup ? "V1_CALLLOG_SDCARD_BACKUP_ONEKEY_FINISH"
					: "V1_CALLLOG_SDCARD_RESTORE_ONEKEY_FINISH";
			try {
				LCPSyncAPI calllogTask;
				if (isBackup) {
					calllogTask = builder.getCalllogManager(taskTime, operationPathes[2]).startBackup(context,
							new LCPTaskProgressListener(2, isBackup),
									TrackResolverUtil.buildResolver(trackBackupFinish));
				} else {
					calllogTask = builder.getCalllogManager(taskTime, operationPathes[2]).startRestore(context,
							new LCPTaskProgressListener(2, isBackup),
									TrackResolverUtil.buildResolver(trackBackupFinish));
				}
				taskStart(2, calllogTask);
				trackClickEvent(trackBackupStart, 0);
			}catch (UnSupportedTaskTypeException e) {
				trackClickEvent(trackBackupStart, 15);
				LogUtil.e(e);
			}catch (DuplicateTaskException e) {
				trackClickEvent(trackBackupStart, 15);
				LogUtil.e(e);
			}
		}
		if (taskInfos[3].checked) {
			hasTasks = true;
			String trackBackupStart = "";
			String trackBackupFinish="";
			trackBackupStart = isBackup ? "V1_MMS_SDCARD_BACKUP_ONEKEY_CLICK"
					: "V1_MMS_SDCARD_RESTORE_ONEKEY_CLICK";
			trackBackupFinish = isBackup ? "V1_MMS_SDCARD_BACKUP_ONEKEY_FINISH"
					: "V1_MMS_SDCARD_RESTORE_ONEKEY_FINISH";
			try {
				LCPSyncAPI mmsTask;
				if (isBackup) {
					// MMS uses task id 6 for its listener and taskStart, but slot and path index
					// 3.
					mmsTask = builder.getMmsManager(taskTime, operationPathes[3]).startBackup(context,
							new LCPTaskProgressListener(6, isBackup),
									TrackResolverUtil.buildResolver(trackBackupFinish));
				} else {
					mmsTask = builder.getMmsManager(taskTime, operationPathes[3]).startRestore(context,
							new LCPTaskProgressListener(6, isBackup),
									TrackResolverUtil.buildResolver(trackBackupFinish));
				}
				taskStart(6, mmsTask);
				trackClickEvent(trackBackupStart, 0);
			}catch (UnSupportedTaskTypeException e) {
				trackClickEvent(trackBackupStart, 15);
				LogUtil.e(e);
			}catch (DuplicateTaskException e) {
				trackClickEvent(trackBackupStart, 15);
				LogUtil.e(e);
			}
		}
		if (taskInfos[4].checked) {
			hasTasks = true;
			String trackBackupStart = "";
			String trackBackupFinish="";
			trackBackupStart = isBackup ? "V1_CALENDAR_SDCARD_BACKUP_ONEKEY_CLICK"
					: "V1_CALENDAR_SDCARD_RESTORE_ONEKEY_CLICK";
			trackBackupFinish = isBackup ? "V1_CALENDAR_SDCARD_BACKUP_ONEKEY_FINISH"
					: "V1_CALENDAR_SDCARD_RESTORE_ONEKEY_FINISH";
			try {
				LCPSyncAPI calendarTask;
				if (isBackup) {
					// Calendar uses task id 8 with path index 4.
					calendarTask = builder.getCalendarManager(taskTime, operationPathes[4])
							.startBackup(context, new LCPTaskProgressListener(8, isBackup),
									TrackResolverUtil.buildResolver(trackBackupFinish));
				} else {
					calendarTask = builder.getCalendarManager(taskTime, operationPathes[4])
							.startRestore(context, new LCPTaskProgressListener(8, isBackup),
									TrackResolverUtil.buildResolver(trackBackupFinish));
				}
				taskStart(8, calendarTask);
				trackClickEvent(trackBackupStart, 0);
			} catch (UnSupportedTaskTypeException e) {
				trackClickEvent(trackBackupStart, 15);
				LogUtil.e(e);
			} catch (DuplicateTaskException e) {
				trackClickEvent(trackBackupStart, 15);
				LogUtil.e(e);
			}
		}
		//替换时若没有任务，发送一个结束标识
		if(!hasTasks && isReplacement){
			// The empty bundle marks the contact slot finished with result 0 and has no file path,
			// so the combined finish fires if a listener is set.
			taskFinish(0, new Bundle());
		}
	}

	/**
	 * A null handle leaves the slot idle; step becomes 1 only when a real task is stored.
	 */
	private void taskStart(int taskId, LCPSyncAPI lcptask) {
		taskInfos[getTaskPosition(taskId)].lcptask = lcptask; 
		taskInfos[getTaskPosition(taskId)].isRuning = lcptask != null;
		if (taskInfos[getTaskPosition(taskId)].isRuning) {
			step = 1;
		}
	}
	
	/**
	 * Resets each slot through TaskInfo.reset and returns to step 0. operationType 0 reads as
	 * restore in the isBackup checks until it is set again.
	 */
	public void reset() {
		for (TaskInfo taskInfo : taskInfos) {
			taskInfo.reset();
		}
		operationType = 0;
		step = 0;
	}

	public boolean hasRuningTask() {
		boolean hasRuningTask = false;

		for (TaskInfo taskInfo : taskInfos) {
			if (taskInfo.isRuning) {
				hasRuningTask = true;
				break;
			}
		}

		return hasRuningTask;
	}

	/**
	 * Returns the result of the last slot, in array order, whose result is neither 0 nor -1. For
	 * example, results 0, 1, -1, -1, -1, 2, -1 give 2; all 0 or -1 give 0.
	 */
	private int getTotalResult() {
		int result = 0;

		for (TaskInfo taskInfo : taskInfos) {
			int taskResult = taskInfo.result;
			if (taskResult != 0 && taskResult != -1) {
				if (taskResult != 0) {
					result = taskResult;
				}
			}
		}
		return result;
	}

	/**
	 * True only when no slot holds a task handle and none is running, i.e. nothing has started
	 * since the last clear.
	 */
	public boolean isInitStatus() {
		boolean isInit = true;
		for (TaskInfo task : taskInfos) {
			if (task.task != null || task.lcptask != null) {
				isInit = false;
				break;
			}
		}
		return isInit && !hasRuningTask();
	}

	/**
	 * Marks the run cancelled at once, then cancels tasks and deletes files on a separate thread
	 * so the caller does not wait for them.
	 */
	public synchronized void cancel() {
		step = 2;
		isCancel = true;
		new Thread("OnekeyTaskRunningKeeper.cancel") {
			@Override
			public void run() {
				for (TaskInfo taskInfo : taskInfos) {
					// Only checked slots are cancelled, and task is preferred over lcptask. Both
					// app slots hold the same handle, so it may be cancelled twice.
					if (taskInfo.task != null && taskInfo.checked) {
						taskInfo.task.cancel();
					}else if (taskInfo.lcptask != null && taskInfo.checked){
						taskInfo.lcptask.cancel();
					}
				}
				// Only a backup deletes the files that SDCardBackupUtil finds for this run's
				// taskTime.
				if(operationType==1){
					File [] files = SDCardBackupUtil.getTaskFileName(taskTime);
					if(files!=null && files.length>0){
						for(File f:files) {
							FileUtil.deleteFile(f);
						}
					}
				}
			};
		}.start();
	}

	/**
	 * Listener for one task id. It stores progress and forwards it with moduleKey set, and routes
	 * finish into taskFinish; start and sub-progress are ignored.
	 */
	public class TaskProgressListener implements ProgressListener {

		private int taskId;

		public TaskProgressListener(int taskId) {
			this.taskId = taskId;
		}

		@Override
		public void onSubProgress(long progress, long allsize, Bundle data) {
		}

		@Override
		public void onProgress(long progress, long allsize, Bundle data) {
			// Progress is cast to int and stored before it is forwarded.
			setTaskProgress(taskId, (int) progress);
			synchronized (this) {
				if (activityListener != null) {
					data.putInt("moduleKey", taskId);
					activityListener.onProgress(progress, allsize, data);
				}
			}
		}

		@Override
		public void onStart(Bundle data) {
		}

		@Override
		public void onFinish(Bundle data) {
			taskFinish(taskId, data);
		}
		
	}

	/**
	 * Listener given to each non-app module. It tags every event with both moduleKey and
	 * taskModIntKey so the activity can tell modules apart.
	 */
	public class LCPTaskProgressListener implements ProgressListener{
	
		private long start;

		private final String uuid = UUID.randomUUID().toString();
		private final int taskId; // 任务type
		private final boolean isBackup; // 备份/恢复
		
		public LCPTaskProgressListener(int taskId, boolean isBackup) {
			this.taskId = taskId;
			this.isBackup = isBackup;
		}

		/**
		 * Maps ids 0 to 3 to type names; ids 6, 8 and 12 fall through to "unknown".
		 */
		private String generateType() {
			String type = "unknown";
			switch (taskId) {
			case 0:
				type = "addressbook";
				break;
			case 1:
				type = "message";
				break;
			case 2:
				type = "calllogs";
				break;
			case 3:
				type = "app";
				break;
			default:
				break;
			}
			return type;
		}

		@Override
		public void onStart(Bundle data) {
			// Resets the slot to 0 and sends the listener both onStart and a 0-of-100 progress, so
			// the module shows as begun before real progress arrives.
			start = System.currentTimeMillis();
			setTaskProgress(taskId, 0);
			synchronized (this) {
				if (activityListener != null) {
					data.putInt("moduleKey", taskId);
					data.putInt("taskModIntKey", taskId);
					activityListener.onStart(data);
					activityListener.onProgress(0, 100, data);
				}
			}
		}

		@Override
		public void onProgress(long progress, long allsize, Bundle data) {
			setTaskProgress(taskId, (int) progress);
			synchronized (this) {
				if (activityListener != null) {
					data.putInt("moduleKey", taskId);
					data.putInt("taskModIntKey", taskId);
					activityListener.onProgress(progress, allsize, data);
				}
			}
		}

		@Override
		public void onSubProgress(long progress, long allsize, Bundle data) {
			
		}
		
		@Override
		public void onFinish(Bundle data) {
			taskFinish(taskId, data);
		}
		
	}
	
	/**
	 * Fans the single shared app task's events out to ids 3 and 12, according to which of slots 5
	 * and 6 are checked.
	 */
	public class AppLCPTaskProgressListener implements ProgressListener{
		
		private long start;
		
		private final String uuid = UUID.randomUUID().toString();
		private final boolean isBackup; // 备份/恢复
		
		public AppLCPTaskProgressListener(boolean isBackup) {
			this.isBackup = isBackup;
		}
		
		@Override
		public void onStart(Bundle data) {
			start = System.currentTimeMillis();
			// The apps slot only announces the start; only the app-data slot has its progress
			// reset to 0.
			if(taskInfos[5].checked && activityListener != null){
				data.putInt("moduleKey", 3);
				activityListener.onStart(data);
			}
			if(taskInfos[6].checked){
				setTaskProgress(12, 0);
				if (activityListener != null) {
					data.putInt("moduleKey", 12);
					activityListener.onStart(data);
				}
			}
		}

		@Override
		public void onProgress(long progress, long allsize, Bundle data) {
			// The same progress value is applied to both checked app slots.
			if(taskInfos[5].checked){
				doProgress(3, progress, allsize, data);
			}
			if(taskInfos[6].checked){
				doProgress(12, progress, allsize, data);
			}
		}

		@Override
		public void onSubProgress(long progress, long allsize, Bundle data) {
		}
		
		private void doProgress(int taskId,long progress,long allsize,Bundle data){
			setTaskProgress(taskId, (int) progress);
			synchronized (this) {
				if (activityListener != null) {
					data.putInt("moduleKey", taskId);
					activityListener.onProgress(progress, allsize, data);
				}
			}
		}

		/**
		 * Finishes id 3, then id 12, with the same bundle. While 12 is still running, the first
		 * call cannot trigger the combined finish, so it fires on the second.
		 */
		@Override
		public void onFinish(Bundle data) {
			if(taskInfos[5].checked){
				taskFinish(3, data);
			}
			if(taskInfos[6].checked){
				taskFinish(12, data);
			}
		}
		
	}

	/**
	 * 1 means backup and other values mean restore in this class's checks; setOperationType also
	 * copies it into every slot.
	 */
	public int operationType;
	
	public int getOperationType() {
		return operationType;
	}
	
	public void setOperationType(int operationType) {
		this.operationType = operationType;
		for(TaskInfo t:taskInfos){
			t.operationType = operationType;
		}
	}
	
	@Override
	public int getStep() {
		return step;
	}

	/**
	 * String resource ids used as the titles of the slots in taskInfos.
	 */
	public static final int TASK_TITLE_CONTACT = R.string.contact_text;
	public static final int TASK_TITLE_SMS = R.string.sms_text;
	public static final int TASK_TITLE_CALLLOG = R.string.calllog_text;
	public static final int TASK_TITLE_APP_DATA = R.string.app_and_data;
	public static final int TASK_TITLE_APP = R.string.app_text;
	public static final int TASK_TITLE_MMS = R.string.mms_text;
	public static final int TASK_TITLE_CALENDAR = R.string.calendar_text;
	/**
	 * Converts a task id to its slot in taskInfos: 6 to 3, 8 to 4, 3 to 5, 12 to 6; ids 0, 1 and 2
	 * and unmapped ids are returned unchanged.
	 */
	private int getTaskPosition(int taskId) {
		switch (taskId) {
		case 6:
			return 3;
		case 3:
			return 5;
		case 12:
			return 6;
		case 8:
			return 4;
		}
		return taskId;
	}
	
	/**
	 * Supplies the manager for each module from the run's taskTime and that module's path;
	 * startTasks then calls startBackup or startRestore on it.
	 */
	public static interface Builder {
		LcpSyncManager getAppManager(long taskTime, String operationPath, List<AppInfo> appInfos);

		LcpSyncManager getContactManager(long taskTime, String operationPath);

		LcpSyncManager getSmsManager(long taskTime, String operationPath);

		LcpSyncManager getCalllogManager(long taskTime, String operationPath);

		LcpSyncManager getMmsManager(long taskTime,String operationPath);

		LcpSyncManager getCalendarManager(long taskTime,String operationPath);
	}

	/**
	 * Builder that returns the SD-card implementations through their getInstance methods.
	 */
	public static class SDCardBuilder implements Builder {

		@Override
		public LcpSyncManager getAppManager(long taskTime, String operationPath, List<AppInfo> appInfos) {
			return SDCardAppManagerImpl.getInstance(taskTime, operationPath, appInfos);
		}

		@Override
		public LcpSyncManager getContactManager(long taskTime, String operationPath) {
			return SdcardContactManagerImpl.getInstance(taskTime, operationPath);
		}

		@Override
		public LcpSyncManager getSmsManager(long taskTime, String operationPath) {
			return SDCardSmsManagerImpl.getInstance(taskTime, operationPath);
		}

		@Override
		public LcpSyncManager getCalllogManager(long taskTime, String operationPath) {
			return SDCardCalllogManagerImpl.getInstance(taskTime, operationPath);
		}

		@Override
		public LcpSyncManager getMmsManager(long taskTime, String operationPath) {
			return SDCardMmsManagerImpl.getInstance(taskTime, operationPath);
		}

		@Override
		public LcpSyncManager getCalendarManager(long taskTime, String operationPath) {
			return SDCardCalendarManagerImpl.getInstance(taskTime, operationPath);
		}
	}
	
}
