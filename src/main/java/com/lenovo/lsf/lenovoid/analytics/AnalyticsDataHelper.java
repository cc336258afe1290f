/*
 * Static helpers that send events through the AnalyticsTracker singleton. Calls with a non-null
 * ParamMap get fixed SDK version extras added before sending, and trackEventFail also records the
 * label under DataAnalyticsTracker.FAIL_RESULT. The short overloads pass a value of 1 and a new
 * ParamMap, so they always take the extras path.
 */
package com.lenovo.lsf.lenovoid.analytics;

import android.content.Context;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

public class AnalyticsDataHelper {

	public static void initAnalyticsTracker(Context context) {
		Log.i("LenovoID:", "AnalyticsTracker initAnalyticsTracker::");
		// Guards against initializing the shared tracker a second time.
		if(!AnalyticsTracker.getInstance().isTrackerInitialized()) {
			AnalyticsTracker.getInstance().initialize(context);
		}
	}

	public static void trackEvent(String category, String action, String label, int value, ParamMap params) {
		Log.i("LenovoID_sdk_version", "**********LenovoID_sdk_version:************V4.2.2");
		// With null params the event goes out through the four-argument overload, without any of
		// the extras.
		if(params!=null){
			params.putExtra("SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
			params.putExtra("SPECIAL_V_NAME", "SDK.V4.2.2");
			params.putExtra("SPECIAL_V_CODE", "20140806");
			AnalyticsTracker.getInstance().trackEvent(category, action, label, value,
					params);
		}else{
			AnalyticsTracker.getInstance().trackEvent(category, action, label, value);
		}
	}

	public static void trackEvent(String category, String action) {
		trackEvent(category, action, null, 1,new ParamMap());
	}


	public static void trackEvent(String category, String action, String label) {
		trackEvent(category, action, label, 1, new ParamMap());
	}
	
		public static void trackEventFail(String category, String action, String label, int value, ParamMap params) {
			Log.i("LenovoID_sdk_version", "**********LenovoID_sdk_version:************V4.2.2");
			if(params!=null){
				params.putExtra("SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
				params.putExtra("SPECIAL_V_NAME", "SDK.V4.2.2");
				params.putExtra("SPECIAL_V_CODE", "20140806");
				// Unlike trackEvent, the label is sent both as the event label and as a parameter
				// keyed by FAIL_RESULT.
				params.put(1, DataAnalyticsTracker.FAIL_RESULT, label);
				AnalyticsTracker.getInstance().trackEvent(category, action, label, value,
						params);
			}else{
				AnalyticsTracker.getInstance().trackEvent(category, action, label, value);
			}
		}


	public static void trackEventFail(String category, String action, String label) {
		trackEventFail(category, action, label, 1, new ParamMap());
	}

	/**
	 * Private so the class is used only through its static methods.
	 */
	private AnalyticsDataHelper(){
	}


}
