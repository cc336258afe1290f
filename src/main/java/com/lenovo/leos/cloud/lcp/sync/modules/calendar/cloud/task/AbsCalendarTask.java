/*
 * Runs one calendar backup or restore as a CloudTask, in a fixed order of steps that subclasses
 * implement. startTask first initialises, then runs the birthday and reminder step (whose Bundle
 * is kept for getParams), then calendar accounts, then main events. Sub-events run only while
 * result is still 0, and the cloud version is then fetched. In the finally block the cid/sid
 * mapping is persisted, TaskCache is cleared, and finishing progress is reported. The class also
 * serves as the HttpProvider for steps, forwarding to CloudTask's HTTP helpers, and maps per-step
 * progress onto one overall percentage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackExceptionUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener.CalendarStepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 备份恢复日程
 */
public abstract class AbsCalendarTask extends CloudTask implements
		HttpProvider, CalendarStepListener {
	public static final String TAG = "LcpCalendarTask";
	/**
	 * Stays null until the support step returns; after that, its entries are merged into
	 * getParams.
	 */
	private Bundle calendarSupportBundle;

	/**
	 * Counts are reported through getParams and summed by getChangeNumber; nothing in this class
	 * increments them.
	 */
	protected int opAddCount = 0;
	protected int opUpdateCount = 0;
	protected int opDeleteCount = 0;


	public AbsCalendarTask(Context context) {
		super();
	}
	
	public AbsCalendarTask(TaskID id) {
		super(id);
	}



	@Override
	public boolean onStepProgress(int curStepProgress, int total, Bundle syncResult) {
		float progress = 0;
		// When total is zero or negative the fraction stays 0, which avoids a division by zero.
		if (total > 0) {
			progress = curStepProgress / (float) total;
		}
		
		// Switches on the inherited curProgressStep, not on the arguments, and each phase fills
		// its own band. For example, step 1003 with 7 of 10 gives 0.7 * 35 = 24.5, which truncates
		// to 24 and adds to 45 for 69.
		switch (curProgressStep) {
		case 1: // start
			notifyProgress(0.0F);
			break;
		case 1001: // 0-20%
			progress = progress * 20;
			notifyProgress((int) progress);
			break;
		case 1002: // 20-45%
			progress = progress * 25;
			notifyProgress((int) progress + 20);
			break;
		case 1003: // 45-80%
			progress = progress * 35;
			notifyProgress((int) progress + 45);
			break;
		case 1004: // 80-95%
			progress = progress * 15;
			notifyProgress((int) progress + 80);
			break;
		case 10000: // finish
			notifyProgress(100.0F);
			break;
		default:
			break;
		}
		
		// Always returns false.
		return false;
	}

	@Override
	public Bundle getParams() {
		Bundle result = super.getParams();
		result.putInt("countOfAdd", opAddCount);
		result.putInt("countOfUpdate", opUpdateCount);
		result.putInt("countOfDel", opDeleteCount);
		// Support keys are added last, so a key of the same name would overwrite a count above.
		if (calendarSupportBundle != null)
			result.putAll(calendarSupportBundle);
		return result;
	}
	
	
	@Override
	public HttpResponse getForHttpResponse(URIRoller roller) throws IOException {
		return get(roller);
	}

	@Override
	public String post(URIRoller roller, byte[] data, boolean compress) throws IOException {
		return postForText(roller, data, compress);
	}

	@Override
	public String post(URIRoller roller, MultipartEntity entity) throws IOException {
		return postForText(roller, entity);
	}

	@Override
	public String get(URIRoller roller, boolean accerate) throws IOException {
		return getForText(roller, accerate);
	}
	
	@Override
	public byte[] getB(URIRoller roller, boolean accerate) throws IOException {
		return getForBytes(roller, accerate);
	}
	
	@Override
	protected void startTask() throws BusinessException, IOException, ClientDbException {
		long startTime = System.currentTimeMillis();
		long s1;
		try {
			taskInitAction();


			s1 = System.currentTimeMillis();
			LogUtil.d(TAG, "===>开始同步生日和提醒");
			calendarSupportBundle = startCalendarSupportTask();
			LogUtil.d(TAG, "AbsCalendarTask.startCalendarSupportTask 同步生日和提醒:" + (System.currentTimeMillis() - s1));

			s1 = System.currentTimeMillis();
			long calendarStart = s1;
			LogUtil.d(TAG, "===>初始化日历calendar帐号");
			startCalendarTask();
			LogUtil.d(TAG, "AbsCalendarTask.startCalendarTask 日历calendar帐号:" + (System.currentTimeMillis() - s1));

			s1 = System.currentTimeMillis();
			LogUtil.d(TAG, "===>开始同步日程");
			startMainEventTask();
			LogUtil.d(TAG, "AbsCalendarTask.startMainEventTask 同步日程:" + (System.currentTimeMillis() - s1));

			// Sub-events are synced only when the main-event step left result at 0; the version
			// fetch runs regardless.
			if (result == 0) {
				s1 = System.currentTimeMillis();
				LogUtil.d(TAG, "===>开始同步子事件");
				startSubEventTask();
				LogUtil.d(TAG, "AbsCalendarTask.startSubEventTask 同步子事件:" + (System.currentTimeMillis() - s1));
			}

			s1 = System.currentTimeMillis();
			int version = CalendarUtil.getCalendarVersion();
			LogUtil.d(TAG, "AbsCalendarTask.getCalendarVersion 获取云端日程version:" + (System.currentTimeMillis() - s1));

			// A non-positive version leaves the stored "version" setting unchanged.
			if (version > 0){
				SettingTools.saveInt("version", version);
			}
			LogUtil.d(TAG, "===>保存同步后云端version=" + version);
			LogUtil.d(TAG, "===>同步日程结束，耗时:" + (System.currentTimeMillis() - calendarStart));
		} finally {
			// 持久化关系
			s1 = System.currentTimeMillis();
			// Because this runs in finally, any mappings gathered before a step threw are still
			// persisted.
			savePrivateData();
			LogUtil.d(TAG, "AbsCalendarTask.savePrivateData 持久化关系:" + (System.currentTimeMillis() - s1));


			taskFinishAction();

			LogUtil.d(TAG, "===>同步日历总耗时:" + (System.currentTimeMillis() - startTime));
		}
	}


	private void savePrivateData() {
		try {
			// A persistence failure is only logged, and TaskCache is emptied whether or not the
			// persist call succeeded.
			PrivateDBHelper.persist();
			LogUtil.d(TAG, "===>保存cid、sid对应关系");
		} catch (Exception ex) {
			LogUtil.e(TAG, "日程私有数据持久化失败");
		}
		TaskCache.clear();
	}


	@Override
	public void setProgressStatus(int step) {
		// Records the phase and then reports 0 of 1, so the phase's starting percentage is shown;
		// for example, step 1002 shows 20.
		super.setProgressStep(step);
		this.onStepProgress(0, 1, null);
	}

	// ===============> 子类实现============
	/**
	 * 子类必须初始化日历帐号
	 */
	protected abstract void startCalendarTask() throws ClientDbException;
	/**
	 * 子类必须处理生日、提醒同步
	 */
	protected abstract Bundle startCalendarSupportTask()
			throws AuthenticationException, UserCancelException, IOException, BusinessException;
	
	/**
	 * 子类必须处理日程同步
	 */
	protected abstract void startMainEventTask()
			throws AuthenticationException, UserCancelException,
			IOException, BusinessException;
	
	/**
	 * 子类必须处理日程同步中子日程同步
	 */
	protected abstract void startSubEventTask() throws AuthenticationException,
			UserCancelException, IOException, BusinessException;
	
	protected void taskInitAction() {
		this.getUserName();
		this.setProgressStatus(1);
	}
	
	protected void taskFinishAction() {
		// The last-sync time is saved only when the result counts as OK, but progress 100 is sent
		// in every case.
		if (TaskResultCodeUtil.isResultOk(result)) {
			long currentTimeMillis = System.currentTimeMillis();
			LogUtil.d(TAG, "记录成功同步时间：" + currentTimeMillis);
			SettingTools.saveLong("LAST_CALENDAR_SYNC_TIME",currentTimeMillis);
		}
		this.setProgressStatus(10000);
	}

	@Override
	protected int getChangeNumber() {
		return opAddCount + opUpdateCount + opDeleteCount;
	}

	@Override
	public void trackEvent() {
		String exceptionName = TrackExceptionUtil.getRootCauseException();
		// Reports the root-cause exception name and the elapsed time truncated to int, together
		// with the summed change count.
		LcpConfigHub.init().getTrackService().tractExternalEvent(trackType, getResult(), (int)getTimeCost(), getChangeNumber(),
				"", exceptionName);
	}
	
	@Override
	protected boolean isTrackEvent() {
		return true;
	}
}
