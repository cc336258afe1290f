/*
 * Shared base for cloud tasks that process a chosen list of apps. resolveData picks a storage
 * directory and a BackupUtils on it, loads the selected apps, and seeds counters, possibly from a
 * previous run's LastTaskCount. Subclasses then report per-app sub-progress, which is folded into
 * an overall percentage that never moves backwards and is mirrored into progressBundle for
 * listeners. Failures are tallied per error code so the most frequent can be reported. resolveData
 * must run before any progress call, because initParams creates progressBundle.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.NoneDataRuntimrException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.persist.AppSelectIemDBUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.BackupUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.LastTaskCount;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

public abstract class AbsAppTask extends CloudTask {
	
	public static final int STEP_ONGOING = 100;
	public static final int ONGOING_CHECKSUM_PRE = 101;
	public static final int ONGOING_CHECKSUM_NET = 102;
	/**
	 * The restore checksum steps reuse the values 101 and 102, so a step code alone does not tell
	 * backup from restore.
	 */
	public static final int ONGOING_CHECKSUM_RESTORE_PRE = 101;
	public static final int ONGOING_CHECKSUM_RESTORE_NET = 102;
    public static final int ONGOING_MOCK_ENCRPYT = 103;
    public static final int ONGOING_MOCK_GZIP = 104;
	
	public static final String KEY_CHILD_CURRENT = "KEY_CHILD_CURRENT";
	public static final String KEY_RESULT_CURRENT_APP = "currentApp";
	public static final String KEY_IS_INSTALLING = "KEY_IS_INSTALLING";
	public static final String KEY_IS_HIGHSPEED = "KEY_IS_HIGHSPEED";

	public static final String APP_LAST_TASK_TIME = "APP_LAST_TASK_TIME";

	protected long realFlow;
	protected long fakeTotalFlow ;
	protected long start;
	protected long cost;
	protected long totalSize;
	protected long currentSize;
	protected long previousDownloadedSize;
	protected int failedNum;
	protected int notInstallCount;
	
	public static final String PROBLEM_RETURN_STORAGE = "PROBLEM_RETURN_STORAGE";
	protected String operationStorage;
	protected BackupUtils backupUtil;
	
	protected String breakFilePath = "";
	
	private AppInfo tempAppInfo;
	/**
	 * Last overall percentage sent, kept so that progress never decreases.
	 */
	private int tempCurrent = 0;
	/**
	 * Together with tempAppInfo, the last sub-progress sent for one package, used to clamp
	 * repeated reports for that app.
	 */
	private int tempChildCurrent;
	
	protected AppSelectIemDBUtil appTaskDBUtil = AppSelectIemDBUtil.getInstance();
	protected Map<Integer, Integer> errorCodeMap = new HashMap<Integer, Integer>();
	
	/**
	 * 记录各个不同错误码的数量，返回出现次数最多的错误码
	 */
	protected int checkErrorResult(){
		
		Iterator<Map.Entry<Integer, Integer>> iterator = errorCodeMap.entrySet().iterator();

		int result = 0;
		int mostResult = 0;
		StringBuilder builder = new StringBuilder();
		builder.append("checkErrorResult:");
		while(iterator.hasNext()){
			Map.Entry<Integer, Integer> entry = iterator.next();
			builder.append("(code=");
			builder.append(entry.getKey());
			builder.append(",num=");
			builder.append(entry.getValue());
			builder.append("),");
			// The comparison is strict, so on a tie the first entry in HashMap iteration order
			// wins. An empty map returns 0.
			if (entry.getValue() > mostResult) {
				result = entry.getKey();
				mostResult = entry.getValue();
			}
		}
		
		LogUtil.w(builder.toString());
		
		return result;
	}
	
	protected void addErrorCode(int errorCode) {
		Integer num = errorCodeMap.get(errorCode);
		if (null != num) {
			errorCodeMap.put(errorCode, num + 1);
		} else {
			errorCodeMap.put(errorCode, 1);
		}
	}
	
	protected void checkThrowCancelException(){
		if(isCancelled()){
			// Setting a non-zero result keeps notifyFinish from saving the last task time.
			result = 1;
			throw new CancellationException();
		}
	}
	
	public AbsAppTask(TaskID id) {
		super(id);
	}
	
	protected Object getParamList(String identifier){
		// Returns null when no resolver is set, and callers treat that as "no answer".
		if(problemResolver != null){
			return problemResolver.resolve(identifier, null);
		}
		return null;
	}
	
	@Override
	protected void notifyStart() {
		super.notifyStart();
		setProgressStep(STEP_ONGOING);
		notifyProgress(countOfTotal, 0, 0L);
	}
	
	@Override
	protected void notifyFinish() {
		if (result == 0) {
			// Only a run that ends with result 0 stamps APP_LAST_TASK_TIME.
			SettingTools.saveLong(APP_LAST_TASK_TIME, System.currentTimeMillis());
		}
		super.notifyFinish();
	}
	
	@Override
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		bundle.putInt("countOfTotal", countOfTotal);
		bundle.putInt("countOfFailed", failedNum);
		bundle.putInt("countOfNotInstall", notInstallCount);
		// gzip_flow must be computed before real_flow is overwritten on the next line. Swapped,
		// gzip_flow would add realFlow twice.
		bundle.putLong("gzip_flow", realFlow + bundle.getLong("real_flow"));
		bundle.putLong("real_flow", realFlow + bundle.getLong("real_flow"));
		bundle.putLong("fake_total_flow", fakeTotalFlow);
		// Entries from progressBundle, such as countOfTotal, the current app and the child
		// progress, overwrite any earlier keys with the same name.
		if (null != progressBundle) {
			bundle.putAll(progressBundle);
		}
		bundle.putInt("countOfAdd", countOfAdd);
		return bundle;
	}
	
	@Override
	public void cancel() {
		super.cancel();
		if (null != backupUtil) {
			backupUtil.abort();
		}
	}
	
	
	protected void notifyProgress(int countOfTotal, int countOfAdd, long childProgress) {
		// Finishing every app reports 99 here rather than 100. A zero total with zero added also
		// lands here, which avoids the division below.
		if (countOfAdd == countOfTotal) {
			super.notifyProgress(99.0F);
		} else {
			// childProgress is 0 to 100 for the current app, so it is scaled by the total. For
			// example, a total of 4, 1 added and a child value of 60 gives 25 + 15 = 40.
			int current = countOfAdd * 100 / countOfTotal + (int) (childProgress / countOfTotal);
			if (current < tempCurrent) {
				current = tempCurrent;
			}
			tempCurrent = current;
			notifyProgress(tempCurrent);
		}
	}
	
	/**
	 * The child value is clamped only while the package name matches the previous call, so a new
	 * app may start again from a lower value.
	 */
	protected void notifySubProgress(AppInfo currentApp, int child_current) {
		if (null != tempAppInfo && tempAppInfo.getPackageName().equals(currentApp.getPackageName())) {
			if (child_current < tempChildCurrent) {
				child_current = tempChildCurrent;
			}
		}
		
		tempAppInfo = currentApp;
		tempChildCurrent = child_current;
		// progressBundle is created in initParams, so this needs resolveData to have run first.
		progressBundle.putParcelable(KEY_RESULT_CURRENT_APP, currentApp);
		progressBundle.putInt(KEY_CHILD_CURRENT, child_current);
		
		notifyProgress(countOfTotal, countOfAdd, child_current);
		if (null != progressListener) {
			progressListener.onSubProgress(child_current, 100L, getParams());
		}
	}
	
	@Override
	protected Bundle getSubParams() {
		return progressBundle;
	}
	protected abstract void setTrackFinishEventByData(AppInfo appInfo);
	
	@Override
	protected boolean isTrackEvent() {
		return true;
	}
	
	@Override
	protected int getChangeNumber() {
		return countOfAdd;
	}
	
	
	protected abstract void initAppList(List<AppInfo> appInfoList);
	
	protected Collection<? extends AppInfo> applist;
	protected Bundle progressBundle;
	
	protected void resolveStorage() {
		Object obj = getParamList(PROBLEM_RETURN_STORAGE);
		if (null != obj && obj instanceof String) {
			operationStorage = (String) obj;
		}
		// Falls back to the shell output path when the resolver gave no string or an empty one.
		if (TextUtils.isEmpty(operationStorage)) {
			operationStorage = ShellUtils.getShellOutputPath();
		}
		backupUtil = new BackupUtils(operationStorage);
	}
	
	protected void checkListIsNull(Collection<? extends AppInfo> appList) {
		if (appList == null || appList.size() == 0) {
			throw new NoneDataRuntimrException("argument appList is null");
		}
	}
	
	@Override
	protected void resolveData() {
		resolveStorage();
		List<AppInfo> appList = AppChooserUtils.getAppList();
		checkListIsNull(appList);
		// checkListIsNull guarantees at least one element, so get(0) has an app to pass for event
		// tracking.
		initParams(appList.size(), appList.get(0));
		initAppList(appList);
	}
	
	protected void initParams(int size, AppInfo appInfo) {
		
		// A LastTaskCount resumes the total, the success count and the flow of an earlier run.
		// Without one, the total is the list size.
		Object lastCountObj = problemResolver.resolve("PROBLEM_RESOVLER_LAST_COUNT", null);
		if(lastCountObj != null) {
			LastTaskCount lastTaskCount = (LastTaskCount)lastCountObj;
			countOfTotal = lastTaskCount.getTotalCount();
			countOfAdd = lastTaskCount.getSuccessCount();
			realFlow = lastTaskCount.getFlow();
		} else {
			this.countOfTotal = size;
		}
		// Replaced on each call, which drops any earlier progress keys.
		progressBundle = new Bundle();
		progressBundle.putInt("countOfTotal", countOfTotal);
		
		setTrackFinishEventByData(appInfo);
	}
	
	protected void updateProgressBundle(boolean isInstalling, boolean isHighSpeed) {
		progressBundle.putBoolean(KEY_IS_INSTALLING, isInstalling);
		progressBundle.putBoolean(KEY_IS_HIGHSPEED, isHighSpeed);
	}
}
