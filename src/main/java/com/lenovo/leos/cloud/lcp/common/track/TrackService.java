/*
 * Declares the tracking operations: initialization and enabling or disabling reporting, user id
 * setup, page and app resume or pause, and event overloads that take labels, counts, result codes
 * or a TrackParamMap.
 */
package com.lenovo.leos.cloud.lcp.common.track;

public interface TrackService {

	void initialize();

	void disableReport();

	void enableReport();

	String getApplicationToken();

	void setUserId(String lenovoId);

	void setUserId(String lenovoId, String lenovoEmail);

	void trackPagePause(String str);

	void trackPageResume(String str);

	void trackPageResume(String pageName, TrackParamMap paramMap);

	void trackResume();

	void trackPause();

	void trackEvent(String event, String label, int value, TrackParamMap trackParamMap);

	void trackClickEvent(String event, int resultCode);

	void trackClickEvent(String event, int resultCode, String... values);

	void trackEvent(String event, String label, TrackParamMap trackParamMap);

	/**
	 * Takes the same fields as AsyncTaskEventTrackUtil.track apart from the URL and root cause.
	 */
	void trackTaskEvent(String event, int resultCode, int cost, int number);

	/**
	 * Takes the fields of AsyncExternalTrackUtil.track apart from the root cause message.
	 */
	void tractExternalEvent(String event, int resultCode, int cost, int number, String urlStr, String fileSize);

	void trackUserAction(String title, String content);

	void trackEvent(String event, String label, int value, int userCount);

	void trackUserAdvice(String eMail, String advice);

	boolean isTrackerInitialized();
}
