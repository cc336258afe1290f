/*
 * Sends analytics events, page views, session pause/resume and feedback through the
 * AnalyticsTracker singleton, adding fixed version and channel fields to each custom event. A
 * lazily created single instance checks once, at construction, whether the host package is in
 * PhotoSettingManager.LENOVO_SYNC_PACKAGE_NAME, and that choice shapes the added fields.
 * TrackParamMap-based calls run on V5TraceEx's background deputy, merge common fields, convert to
 * a ParamMap and then reach the synchronous trackEvent. Task and external events are handed to
 * async helpers after BackgroundTaskUtil's counter is increased.
 */
package com.lenovo.leos.cloud.lcp.common.track;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.base.lib.uss.sdac.DeviceDataImpl;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRollerUtil;
import com.lenovo.leos.cloud.lcp.common.util.BackgroundTaskUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.PhotoSettingManager;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.net.URI;

public final class TrackServiceImpl implements TrackService{
	private static final String TAG = "TrackServiceImpl";
	/**
	 * Set only by checkLesyncApp; if no context exists when the instance is built, packageName()
	 * is null and this stays false for the life of the instance.
	 */
	private boolean isLeSyncApp = false;
	private TrackServiceImpl(){
		checkLesyncApp();
	}
	private void checkLesyncApp(){
		String packageName = packageName();
		for(String name:PhotoSettingManager.LENOVO_SYNC_PACKAGE_NAME){
			if(name.equals(packageName)){
				isLeSyncApp = true;
				break;
			}
		}
	}
	
	private static TrackServiceImpl instance;
	
	/**
	 * The first call builds the instance, so a context should already be available through
	 * ContextUtil for the package check to work.
	 */
	public static TrackServiceImpl getInstance(){
		if(instance==null){
			instance=new TrackServiceImpl();
		}
		return instance;
	}
	
	@Override
	public String getApplicationToken(){
		LogUtil.d(TAG, "getApplicationToken");
		return AnalyticsTracker.getInstance().getApplicationToken();
	}
	
	@Override
	public void initialize(){
		Context context = ContextUtil.getContext();
		try {
			LogUtil.d(TAG, "initialize");
			// Below Android Q the tracker is set up from the context alone; from Q on it needs an
			// explicit device id and type, and the setup is skipped if DeviceDataImpl returns
			// null.
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
				AnalyticsTracker.getInstance().initialize(context);
			}else{
				String[] types = DeviceDataImpl.getDeviceIdAndType(context);
				if(types != null){
					AnalyticsTracker.getInstance().initializeWithDeviceID(context, types[0], types[1]);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}
	@Override
	public void setUserId(String type,String MEID){
		try {
			LogUtil.d(TAG, "setUserId1");
			AnalyticsTracker.getInstance().setUserId(type, MEID);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}
	@Override
	public void setUserId(String advertisingId){
		try {
			LogUtil.d(TAG, "setUserId");
			AnalyticsTracker.getInstance().setUserId(advertisingId);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}
	/**
	 * Reuses the caller's map, or a new one when null, and never returns null. For the sync app
	 * the version name comes from verName(); for any other package it becomes getOtherAppName(),
	 * and the package name is added as the channel.
	 */
	private ParamMap getParamMap(ParamMap extraParam) {
		if(extraParam == null){
			extraParam=new ParamMap();
		}
		extraParam.putExtra("SPECIAL_TOKEN", "PJPRUFMX2B3H");
		String versionName = null;
		if(!TextUtils.isEmpty(verName())){
			versionName = verName();
		}
		if(!isLeSyncApp){
			versionName=getOtherAppName();
		}
		if(!TextUtils.isEmpty(versionName)){
			extraParam.putExtra("SPECIAL_V_NAME", versionName);
		}
		if(!TextUtils.isEmpty(verCode())){
			extraParam.putExtra("SPECIAL_V_CODE", verCode());
		}
		if(!TextUtils.isEmpty(packageName())&&!isLeSyncApp){
			extraParam.putExtra("SPECIAL_CHANNEL", packageName());
		}
		return extraParam;
	}
	/**
	 * Builds the text after the last dot of the package name plus a fixed suffix, for example
	 * "com.example.app" gives "app_2.2.1"; with no dot or no package name only "2.2.1" is
	 * returned.
	 */
	private String getOtherAppName(){
		StringBuffer sb=new StringBuffer();
		String packageName = packageName();
		if(!TextUtils.isEmpty(packageName)){
			int i = packageName.lastIndexOf(".");
			if(i!=-1){
				sb.append(packageName.substring(i+1));
				sb.append("_");
			}
		}
		sb.append("2.2.1");
		return sb.toString();
	}
	
	/**
	 * Puts the count at slot 4 and sends it with an empty action and a value of 0.
	 */
	public void TrackEvent(String eventId, int number) {
		ParamMap paramMap = new ParamMap();
		paramMap.put(4,"dataNumber", String.valueOf(number));
		trackEvent(eventId, "", 0, paramMap);
	}
	
	/**
	 * Every custom event passes through here, so the fixed extras from getParamMap are always
	 * present before the tracker is called.
	 */
	void trackEvent(String category, String action, int value, ParamMap extraParam){
		extraParam = getParamMap(extraParam);
		AnalyticsTracker.getInstance().trackEvent("SYNCit", category, action, value, extraParam);
		LogUtil.devDebug("SYNCit",category+","+action+","+value+","+(extraParam==null?"null":extraParam.getExtraParams().toString())
				+",index1,[key:"+extraParam.getName(1)+",value:"+extraParam.getValue(1)+"]"
				+",index2,[key:"+extraParam.getName(2)+",value:"+extraParam.getValue(2)+"]"
				+",index3,[key:"+extraParam.getName(3)+",value:"+extraParam.getValue(3)+"]"
				+",index4,[key:"+extraParam.getName(4)+",value:"+extraParam.getValue(4)+"]"
				+",index5,[key:"+extraParam.getName(5)+",value:"+extraParam.getValue(5));
	}

	@Override
	public void trackTaskEvent(String category, int position, int resultCode, int retCount) {
		// The background task counter is increased before the async helper is started.
		BackgroundTaskUtil.getInstance().increaseBackgroundTask();
		AsyncTaskEventTrackUtil.track(category, position, resultCode, retCount, getFailedUrl(), TrackExceptionUtil.getRootCauseMessage());
	}
	@Override
	public void trackEvent(final String category,final String action,final TrackParamMap trackParamMap){
		// Runs on the background deputy, so common fields are added and the event is sent after
		// this method returns; the label is "t" and the value is the process CPU time cast to int.
		V5TraceEx.INSTANCE.getBackgroundDeputy().handle(new Runnable() {
			
			@Override
			public void run() {
				V5TraceEx.INSTANCE.addTrackCommon(trackParamMap);
				AnalyticsTracker.getInstance().trackEvent(category,action,"t",  (int)getTick(), getSanityParamMap(trackParamMap));
				LogUtil.devDebug(TAG, category+","+action);					
			}
		});
		
	}
	
	@Override
	public void trackPageResume(final String name,final TrackParamMap trackParamMap){
		// Records the page resume, then sends a "P"/"pageview" event, which queues a second
		// runnable that adds the common fields again.
		V5TraceEx.INSTANCE.getBackgroundDeputy().handle(new Runnable() {
			
			@Override
			public void run() {
				trackPageResume(name);
				V5TraceEx.INSTANCE.addTrackCommon(trackParamMap);
				trackEvent("P", "pageview", trackParamMap);					
			}
		});
		
	}
	
	/**
	 * A null TrackParamMap yields null here, which getParamMap then replaces with a map holding
	 * only the fixed extras.
	 */
	private ParamMap getSanityParamMap(TrackParamMap trackParamMap) {
		return getParamMap(getTrackParamMap(trackParamMap));
	}
	
	private static long getTick(){
		return android.os.Process.getElapsedCpuTime();
	}

	@Override
	public void tractExternalEvent(String category, int step, int resultCode, int retCount, String optErrCode, String optErrMsg) {
		BackgroundTaskUtil.getInstance().increaseBackgroundTask();
		AsyncExternalTrackUtil.track(category, step, resultCode, retCount, getFailedUrl(), optErrCode, optErrMsg);
	}

	/**
	 * Reports the URI currently selected by URIRollerUtil, or an empty string when there is none.
	 */
	private String getFailedUrl() {
		URI uri = URIRollerUtil.currentRolledUri();
		if(uri==null) return "";
		return uri.toString();
	}

	@Override
	public void trackClickEvent(String category, int areaFlag) {
		try {
			ParamMap extraParam=new ParamMap();			
			// Slot 1 is kept for the user name, so any extra pairs begin at slot 2.
			extraParam.put(1,"userName", LSFUtil.getUserName());			
			trackEvent(category, String.valueOf(areaFlag), 0,extraParam);
		} catch (NoClassDefFoundError e) {
			LogUtil.e(TAG, e.getMessage());
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}
	
	@Override
	public void trackClickEvent(String category, int areaFlag, String... param) {
		try {
			ParamMap extraParamList=new ParamMap();
			extraParamList.put(1,"userName", LSFUtil.getUserName());
			// Values alternate key then value. For {"a","1","b","2","c"}, "a" goes to slot 2, "b"
			// to slot 3, and the unpaired "c" is dropped because the loop stops before the last
			// odd item.
			if(param!=null){
				// params are key/value pairs, stored from index 2 on
				for(int i=0;i<param.length-1;i+=2){				
					extraParamList.put((i/2)+2,param[i],param[i+1]);
				}
			}
			trackEvent(category, String.valueOf(areaFlag), 0,extraParamList);
		} catch (NoClassDefFoundError e) {
			LogUtil.e(TAG, e.getMessage());
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}

	@Override
	public void trackPause() {
		Context context = ContextUtil.getContext();
		try {
			AnalyticsTracker.getInstance().trackPause(context);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}

	@Override
	public void trackResume() {
		Context context = ContextUtil.getContext();
		try {
			AnalyticsTracker.getInstance().trackResume(context);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}

	@Override
	public void trackPagePause(String pageName) {
		try {
			AnalyticsTracker.getInstance().trackPagePause(pageName);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}

	@Override
	public void trackPageResume(String pageName) {
		try {
			AnalyticsTracker.getInstance().trackPageResume(pageName);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}

	@Override
	public void trackUserAction(String title, String content) {
		try {
			AnalyticsTracker.getInstance().trackUserAction(title, content);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}

	@Override
	public void trackUserAdvice(String eMail, String advice) {
		try {
			// The e-mail only gates the call; only the advice text goes to the tracker.
			if(!TextUtils.isEmpty(eMail)&&!TextUtils.isEmpty(advice)){
				AnalyticsTracker.getInstance().trackFeedback(advice);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(),e);
		}
	}
	
	@Override
	public boolean isTrackerInitialized() {
		return AnalyticsTracker.getInstance().isTrackerInitialized();
	}
	String versionName = null;
	/**
	 * The cached value is looked up again on each call while it is still empty; with no context,
	 * null is returned and nothing is cached.
	 */
	String verName() {
		if(TextUtils.isEmpty(versionName)){
			Context mContext = ContextUtil.getContext();
			if(mContext != null) {
				try {
					PackageInfo packageInfo = mContext.getPackageManager()
							.getPackageInfo(mContext.getPackageName(), 0);
					if(packageInfo != null) {
						versionName = packageInfo.versionName;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return versionName;
	}
	
	String versionCode = null;
	/**
	 * Same lazy caching as verName, but the numeric versionCode is stored as a string.
	 */
	String verCode() {
		if(TextUtils.isEmpty(versionCode)){
			Context mContext = ContextUtil.getContext();
			if(mContext != null) {
				try {
					PackageInfo packageInfo = mContext.getPackageManager()
							.getPackageInfo(mContext.getPackageName(), 0);
					if(packageInfo != null) {
						versionCode = String.valueOf(packageInfo.versionCode);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return versionCode;
	}
	
	String packageName = null;
	/**
	 * Cached once a context supplies a name; until then each call tries again and may return null.
	 */
	String packageName() {
		if(TextUtils.isEmpty(packageName)){
			Context mContext = ContextUtil.getContext();
			if(mContext != null) {
				packageName = mContext.getPackageName();
			}
		}
		return packageName;
	}

	@Override
	public void trackEvent(final String category, final String action, final int value, final int number) {
		// Same slot-4 "dataNumber" layout as TrackEvent, but the caller sets the action and value.
		ParamMap paramMap = new ParamMap();
		paramMap.put(4,"dataNumber", String.valueOf(number));		
		trackEvent(category, action, value, paramMap);		
	}

	@Override
	public void trackEvent(final String category, final String action, final int value, final TrackParamMap trackParamMap) {
		// Work is deferred to the background deputy; the conversion and send happen inside the
		// runnable after common fields are merged.
		V5TraceEx.INSTANCE.getBackgroundDeputy().handle(new Runnable() {
			
			@Override
			public void run() {
				V5TraceEx.INSTANCE.addTrackCommon(trackParamMap);	
				ParamMap extraParam=getTrackParamMap(trackParamMap);
				trackEvent(category,action,value,extraParam);				
			}
		});
		
	}
	/**
	 * Copies the free-form extras, then places each key/value pair at slot i+1, skipping pairs
	 * where both are empty and sending a null value as "". paramValue must hold at least as many
	 * entries as paramKey.
	 */
	private ParamMap getTrackParamMap(TrackParamMap trackParamMap) {
		if(trackParamMap==null){
			return null;
		}
		ParamMap extraParam=new ParamMap();
		extraParam.putExtras(trackParamMap.getExtraParam());
		String[] paramKey = trackParamMap.getParamKey();
		String[] paramValue = trackParamMap.getParamValue();
		for(int i=0;i<paramKey.length;i++){
			String k=paramKey[i];
			String v=paramValue[i];
			if(!TextUtils.isEmpty(k)||!TextUtils.isEmpty(v)){
				extraParam.put(i+1,k, v==null?"":v);
			}
		}
		return extraParam;
	}

	@Override
	public void enableReport() {
		LogUtil.d(TAG, "enableReport");
		AnalyticsTracker.getInstance().enableReport();
	}

	@Override
	public void disableReport() {
		LogUtil.d(TAG, "disableReport");
		AnalyticsTracker.getInstance().disableReport();
	}
}
